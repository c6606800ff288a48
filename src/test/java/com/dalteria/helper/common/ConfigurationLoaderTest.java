/*
 * Checks that ConfigurationLoader reads db.user from application.properties, returns null for an
 * absent key, and returns the given default when one is passed.
 */
package com.dalteria.helper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigurationLoaderTest {

	@Test
	public void getPropertyReadsApplicationProperties() {
		assertEquals("backend", ConfigurationLoader.getProperty("db.user"));
		assertNull(ConfigurationLoader.getProperty("no.such.key"));
		assertEquals("fallback", ConfigurationLoader.getProperty("no.such.key", "fallback"));
	}

}
