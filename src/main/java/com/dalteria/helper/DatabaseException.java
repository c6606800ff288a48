/*
 * A checked exception whose message comes from a fixed table of numeric codes, optionally followed
 * by a newline and the failing action, with the underlying exception kept as its cause.
 */
package com.dalteria.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseException extends Exception {
	private static final long serialVersionUID = -3284805967606706202L;
	
	public static final int DB_DRIVER_LOAD_FAILED = 5;
	public static final int DB_INFO_FIND_FAILED = 7;
	public static final int DB_CONNECTION_FAILED = 10;
	public static final int QUERY_FAILED = 15;
	public static final int DML_FAILED = 20;
	public static final int USER_NOT_FOUND = 30;
	
	/**
	 * An unknown code maps to null, which gives a null message in the first two constructors and
	 * the text null before the action in the third.
	 */
	private static final Map<Integer, String> ERRORS_MAP = Collections.unmodifiableMap(new HashMap<Integer, String>() {
		private static final long serialVersionUID = 3955188657739976283L;
		{
			put(DB_DRIVER_LOAD_FAILED, "Unable to load Database driver.");
			put(DB_INFO_FIND_FAILED, "Unable to locate Database info.");
			put(DB_CONNECTION_FAILED, "Unable to connect to Database.");
			put(QUERY_FAILED, "Database query failed.");
			put(DML_FAILED, "DML operation failed.");
			put(USER_NOT_FOUND, "User not found.");
		}
	});
	
	public DatabaseException(int errorCode) {
		super(ERRORS_MAP.get(errorCode));
	}
	
	public DatabaseException(Exception e, int errorCode) {
		super(ERRORS_MAP.get(errorCode), e);
	}

	public DatabaseException(Exception e, int errorCode, String action) {
		// For example, QUERY_FAILED with action "SELECT 1, [5]" yields "Database query failed.", a
		// newline, then "SELECT 1, [5]".
		super(ERRORS_MAP.get(errorCode) + (action != null ? "\n" + action : ""), e);
	}

}
