/*
 * Runs the DBHelper calls in sequence on one connection: it creates the item table if absent,
 * inserts one row per command-line argument, then prints all rows, the first row, the count and
 * the update count from upper-casing every name.
 */
package com.dalteria.helper;

import java.sql.Connection;
import java.sql.DriverManager;

import com.dalteria.helper.common.ConfigurationLoader;

/**
 * A caller of DBHelper: it opens the connection, runs each call once and closes the connection.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Connection conn = DriverManager.getConnection(ConfigurationLoader.getProperty("db.url"),
				ConfigurationLoader.getProperty("db.user"), ConfigurationLoader.getProperty("db.password"));
		DBHelper db = DBHelper.getInstance();
		// A real table, unlike the tests' temporary one, so rows from earlier runs remain and are
		// counted.
		db.executeDml("CREATE TABLE IF NOT EXISTS item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100))", conn);
		for (String name : args) {
			System.out.println("inserted " + name + ": " + db.insert("INSERT INTO item (name) VALUES (?)", conn, name));
		}
		System.out.println("rows: " + db.query("SELECT id, name FROM item ORDER BY id", conn));
		System.out.println("first row: " + db.firstRow("SELECT id, name FROM item ORDER BY id", conn));
		System.out.println("count: " + db.singleResult("SELECT COUNT(*) FROM item", Long.class, conn));
		System.out.println("updated: " + db.executeDml("UPDATE item SET name = UPPER(name) WHERE id > ?", conn, 0));
		db.close(conn);
	}

}
