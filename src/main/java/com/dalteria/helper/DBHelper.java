/*
 * Runs parameterized SQL on a JDBC Connection that the caller supplies, and turns the results into
 * plain Java values: lists of row maps, a single row, a single value, generated keys or an update
 * count. Each public method prepares a statement, binds the varargs parameters in order and logs
 * the query when debug is on. It closes its own result set and statement in a finally block but
 * leaves the connection open for the caller. Any SQLException is logged and rethrown as a
 * DatabaseException that carries the query and its parameters.
 */
package com.dalteria.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DBHelper {
	private Logger logger = Logger.getLogger(DBHelper.class);
	
	private static DBHelper instance = null;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static DBHelper getInstance () {
		if (instance == null) {
			instance = new DBHelper();
		}
		return instance;
	}

	/**
	 * Binds each element to the placeholder at the same position, counting from 1 as JDBC
	 * requires, so params[0] fills the first ?. A null array binds nothing, which suits queries
	 * without placeholders.
	 */
	private void bindParams(PreparedStatement statement, Object[] params) throws SQLException {
		if (params != null) {
			int i = 1;
			for (Object param : params) {
				statement.setObject(i++, param);
			}
		}
	}
 
	/**
	 * Formats parameters for log and error text: (5, "abc") becomes [5,abc], and a null or empty
	 * array becomes an empty string.
	 */
	private String toStringList(Object...params) {
		String toString = "";
		if (params != null && params.length > 0) {
			toString = "[";
			int i = 1;
			for (Object param : params) {
				if (i == 1) {
					toString += param;
				} else {
					toString += "," + param;
				}
				i++;
			}
			toString += "]";
		}
		return toString;
	}

	/**
	 * Reads every row into its own map through getFieldValueMap, and returns an empty list, not
	 * null, when nothing matches.
	 */
	public List<Map<String,Object>> query(String query, Connection conn, Object...params) throws DatabaseException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Map<String,Object>> records = new ArrayList<Map<String,Object>>();
		String toStringParams = toStringList(params);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Query: " + query + ", " + toStringParams);
			}
			stmt = conn.prepareStatement(query);
			bindParams(stmt, params);
			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				records.add(getFieldValueMap(rs, rsmd));
			}
		} catch (SQLException e) {
			logger.error(query + ", " + toStringParams, e);
			throw new DatabaseException(e, DatabaseException.QUERY_FAILED, query + ", " + toStringParams);
		} finally {
			// The result set is closed before the statement that produced it, and both calls
			// accept null, so a failure in prepareStatement adds no second exception here.
			close(rs);
			close(stmt);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Query Result Count = " + records.size());
		}
		return records;
	}

	/**
	 * Reads only the first row and returns null when the query matches nothing.
	 */
	public Map<String,Object> firstRow(String query, Connection conn, Object...params) throws DatabaseException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String,Object> record = null;
		String toStringParams = toStringList(params);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Query: " + query + ", " + toStringParams);
			}
			stmt = conn.prepareStatement(query);
			bindParams(stmt, params);
			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			if (rs != null && rs.next()) { 
				record = getFieldValueMap(rs, rsmd);
			}
		} catch (SQLException e) {
			logger.error(query + ", " + toStringParams, e);
			throw new DatabaseException(e, DatabaseException.QUERY_FAILED, query + ", " + toStringParams);
		} finally {
			close(rs);
			close(stmt);
		}
		return record;
	}

	/**
	 * Returns column 1 of the first row. A null result means either no rows or a SQL NULL in that
	 * column, and the caller cannot tell which. The finally block still closes both resources
	 * after either return.
	 */
	public Object singleResult(String query, Connection conn, Object... params) throws DatabaseException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String toStringParams = toStringList(params);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Query: " + query + ", " + toStringParams);
			}
			stmt = conn.prepareStatement(query);
			bindParams(stmt, params);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return rs.getObject(1);
		} catch (SQLException e) {
			logger.error(query + ", " + toStringParams, e);
			throw new DatabaseException(e, DatabaseException.QUERY_FAILED, query + ", " + toStringParams);
		} finally {
			close(rs);
			close(stmt);
		}
	}

	/**
	 * Class.cast passes null through and throws ClassCastException when the value has another
	 * type, for example a Long requested as Integer.
	 */
	public <T> T singleResult(String query, Class<T> classType, Connection conn, Object... params) throws DatabaseException {
		return classType.cast(singleResult(query, conn, params));
	}

	/**
	 * Collects column 1 of every generated-key row. Returns null, not an empty list, when the
	 * driver reports no keys.
	 */
	public List<Object> insert(String query, Connection conn, Object... params) throws DatabaseException {
		PreparedStatement stmt = null;
		ResultSet keys = null;
		List<Object> autoKeys = null;
		String toStringParams = toStringList(params);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Query: " + query + ", " + toStringParams);
			}
			stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			bindParams(stmt, params);
			stmt.executeUpdate();
			keys = stmt.getGeneratedKeys();
			if (keys != null && keys.next()) {
				autoKeys = new ArrayList<Object>();
				do {
					autoKeys.add(keys.getObject(1));
				} while (keys.next());
			}
		} catch (SQLException e) {
			logger.error(query + ", " + toStringParams, e);
			throw new DatabaseException(e, DatabaseException.DML_FAILED, query + ", " + toStringParams);
		} finally {
			close(keys);
			close(stmt);
		}
		return autoKeys;
	}

	public Integer executeDml(String dml, Connection conn, Object... params) throws DatabaseException {
		PreparedStatement stmt = null;
		String toStringParams = toStringList(params);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Query: " + dml + ", " + toStringParams);
			}
			stmt = conn.prepareStatement(dml, Statement.RETURN_GENERATED_KEYS);
			bindParams(stmt, params);
			int count = stmt.executeUpdate();
			// a generated key, when present, replaces the update count
			ResultSet genkey = stmt.getGeneratedKeys();
			// Inserting one row whose new key is 42 returns 42, while updating three rows with no
			// keys returns 3.
			if (genkey.next()) {
				count = genkey.getInt(1);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("DML Query Count = " + count);
			}
			return count;
		} catch (SQLException e) {
			logger.error(dml + ", " + toStringParams, e);
			throw new DatabaseException(e, DatabaseException.DML_FAILED, dml + ", " + toStringParams);
		} finally {
			close(stmt);
		}
	}

	/**
	 * Keys each value by its column label, so SELECT name AS n gives key n. If two columns share a
	 * label, the later one overwrites the earlier.
	 */
	private Map<String,Object> getFieldValueMap(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
		Map<String, Object> rec = new HashMap<String,Object>();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			rec.put(rsmd.getColumnLabel(i), rs.getObject(i));
		}
		return rec;
	}

	/**
	 * Each close overload ignores null and swallows SQLException, so cleanup in a finally block
	 * never replaces an exception already in flight. A connection is closed only if it is still
	 * open.
	 */
	public void close(Connection conn) {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			// ignored
		}
	}

	public void close(ResultSet resultSet) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException e) {
			// ignored
		}
	}

	public void close(PreparedStatement preparedStatement) {
		try {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		} catch (SQLException e) {
			// ignored
		}
	}

	public void close(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			// ignored
		}
	}

}
