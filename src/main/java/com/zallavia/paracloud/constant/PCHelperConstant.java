package com.zallavia.paracloud.constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Values read from the property file paracloud.properties on the classpath.
 */
public final class PCHelperConstant {
	private static final String PROPERTY_FILE = "/paracloud.properties";
	private static final String SCRIPTS_FOLDER_KEY = "paracloud.scripts.folder";
	/**
	 * Read once at class load, so a system property set afterwards is ignored; a failed read
	 * surfaces as ExceptionInInitializerError.
	 */
	private static final String SCRIPTS_FOLDER = readProperty(SCRIPTS_FOLDER_KEY);

	private PCHelperConstant() {
	}

	/**
	 * @return the folder, ending in '/', that holds the device scripts
	 */
	public static String getPropertyFileValueParacloudScriptsFolder() {
		return SCRIPTS_FOLDER;
	}

	/**
	 * A JVM system property of the same key, when set, takes the property file's place.
	 */
	private static String readProperty(String key) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		Properties properties = new Properties();
		try (InputStream inputStream = PCHelperConstant.class.getResourceAsStream(PROPERTY_FILE)) {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Null when neither the system property nor the file has the key.
		return properties.getProperty(key);
	}
}
