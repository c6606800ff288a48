/*
 * Exercises each DBHelper call against a live connection opened per test. open() seeds a fresh
 * temporary item table with apple and pear as ids 1 and 2, and the expected keys, counts and
 * messages below follow from that seed and from the connection staying open until close.
 */
package com.dalteria.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dalteria.helper.common.ConfigurationLoader;

/**
 * Runs against the MariaDB of application.properties; each test has its own connection and so its
 * own TEMPORARY table.
 */
public class DBHelperTest {
	private DBHelper db = DBHelper.getInstance();
	private Connection conn;

	@Before
	public void open() throws Exception {
		// multi-statement SQL lets one insert generate keys for several rows
		conn = DriverManager.getConnection(ConfigurationLoader.getProperty("db.url") + "?allowMultiQueries=true",
				ConfigurationLoader.getProperty("db.user"), ConfigurationLoader.getProperty("db.password"));
		// A temporary table is visible only to this connection and disappears when it closes, so
		// tests cannot see each other's rows.
		db.executeDml("CREATE TEMPORARY TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100))", conn);
		// Seeds ids 1 and 2, so the next insert into this fresh table is expected to get key 3.
		db.executeDml("INSERT INTO item (name) VALUES (?), (?)", conn, "apple", "pear");
	}

	@After
	public void close() {
		db.close(conn);
	}

	@Test
	public void queryReturnsOneMapPerRowKeyedByLabel() throws Exception {
		// The alias checks that row maps are keyed by column label, not the underlying column
		// name.
		List<Map<String, Object>> rows = db.query("SELECT id, name AS label FROM item ORDER BY id", conn);
		assertEquals(2, rows.size());
		assertEquals("apple", rows.get(0).get("label"));
		assertEquals("pear", rows.get(1).get("label"));
		assertTrue(db.query("SELECT id FROM item WHERE name = ?", conn, "fig").isEmpty());
	}

	@Test
	public void firstRowReturnsTheFirstRowOrNull() throws Exception {
		assertEquals("apple", db.firstRow("SELECT name FROM item ORDER BY id", conn).get("name"));
		assertNull(db.firstRow("SELECT name FROM item WHERE name = ?", conn, "fig"));
	}

	@Test
	public void singleResultReturnsTheFirstColumnOfTheFirstRow() throws Exception {
		// Name comes first so the value must come from column one; id 2 is pear.
		assertEquals("pear", db.singleResult("SELECT name, id FROM item WHERE id = ?", conn, 2));
		assertNull(db.singleResult("SELECT name FROM item WHERE name = ?", conn, "fig"));
		// COUNT(*) is expected as a Long, hence the typed overload with Long.class.
		assertEquals(Long.valueOf(2), db.singleResult("SELECT COUNT(*) FROM item", Long.class, conn));
	}

	@Test(expected = ClassCastException.class)
	public void typedSingleResultThrowsOnAMismatchedType() throws Exception {
		// name holds a string, so asking for Integer should fail with ClassCastException instead
		// of converting.
		db.singleResult("SELECT name FROM item", Integer.class, conn);
	}

	@Test
	public void insertReturnsTheGeneratedKeysOrNull() throws Exception {
		assertEquals("[3]", String.valueOf(db.insert("INSERT INTO item (name) VALUES (?)", conn, "fig")));
		// Two statements in one call rely on allowMultiQueries and should yield both keys, 4 and
		// 5.
		assertEquals("[4, 5]", String.valueOf(db.insert("INSERT INTO item (name) VALUES (?); INSERT INTO item (name) VALUES (?)",
				conn, "kiwi", "lime")));
		db.executeDml("CREATE TEMPORARY TABLE note (text VARCHAR(100))", conn);
		// note has no auto-increment column, so no key is generated and the result should be null,
		// not an empty list.
		assertNull(db.insert("INSERT INTO note (text) VALUES (?)", conn, "fig"));
	}

	@Test
	public void executeDmlReturnsTheUpdateCountOrTheGeneratedKey() throws Exception {
		assertEquals(Integer.valueOf(2), db.executeDml("UPDATE item SET name = ? WHERE id > ?", conn, "fig", 0));
		// For an INSERT the expected value is the generated key 3, not the update count 1.
		assertEquals(Integer.valueOf(3), db.executeDml("INSERT INTO item (name) VALUES (?)", conn, "plum"));
	}

	@Test
	public void badSqlGivesADatabaseExceptionNamingTheCall() throws Exception {
		try {
			db.query("SELECT nothing FROM item WHERE name IN (?, ?)", conn, "a", "b");
			fail();
		} catch (DatabaseException e) {
			// Message layout: a fixed prefix, a newline, the SQL, then the parameters bracketed
			// and comma-joined without spaces.
			assertEquals("Database query failed.\nSELECT nothing FROM item WHERE name IN (?, ?), [a,b]", e.getMessage());
			assertTrue(e.getCause() instanceof SQLException);
		}
		try {
			db.executeDml("DELETE FROM nothing", conn);
			fail();
		} catch (DatabaseException e) {
			assertTrue(e.getMessage().startsWith("DML operation failed.\n"));
		}
	}

	@Test
	public void callsLeaveTheConnectionOpenAndCloseClosesIt() throws Exception {
		db.query("SELECT id FROM item", conn);
		db.insert("INSERT INTO item (name) VALUES (?)", conn, "fig");
		assertFalse(conn.isClosed());
		db.close(conn);
		assertTrue(conn.isClosed());
	}

}
