/*
 * Loads application.properties from the classpath once, when the class is first initialized, and
 * answers lookups from it. If loading fails for any reason, config becomes null and every getter
 * returns null.
 */
package com.dalteria.helper.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigurationLoader {
    protected static Logger logger = Logger.getLogger(ConfigurationLoader.class);

    private static Properties config;

    static {
        try {
            config = new Properties();
            // If the resource is missing, the stream is null, so load throws and the generic catch
            // below sets config to null.
            try (InputStream stream = ConfigurationLoader.class.getClassLoader().getResourceAsStream("application.properties")) {
                config.load(stream);
            }
            logger.info("successfully config loaded");
        } catch (IOException e) {
            logger.error("Error loading config", e);
            config = null;
        } catch (Exception e) {
            logger.error("Error loading config", e);
            config = null;
        }
    }

    public static String getProperty(String key) {
        if (config == null)
            return null;
        return config.getProperty(key);
    }

    /**
     * The default applies only when the file loaded but lacks the key. With no file loaded this
     * returns null, not defaultValue.
     */
    public static String getProperty(String key, String defaultValue) {
        if (config == null)
            return null;
        return config.getProperty(key, defaultValue);
    }

    public static Properties getConfig() {
        return config;
    }

    public static void main(String[] args) {
        System.out.println(getProperty("db.user"));
    }

}
