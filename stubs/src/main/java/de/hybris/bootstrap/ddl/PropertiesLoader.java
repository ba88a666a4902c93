/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.ddl;

/**
 * A lookup of configuration properties.
 */
public interface PropertiesLoader
{
	String getProperty(String key);

	default String getProperty(final String key, final String defaultValue)
	{
		final String value = getProperty(key);
		return value == null ? defaultValue : value;
	}
}
