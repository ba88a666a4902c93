/*
 * Ant task that collects every property named local.property.X, first from JVM system properties
 * and then from Ant project properties, and appends each one as X=value to local.properties in the
 * platform config directory. execute loads the platform config, makes sure the file exists, and
 * then writes. Nothing is written when no prefixed property is found.
 */
package de.hybris.ant.util;

import de.hybris.ant.taskdefs.PlatformConfigAntUtils;
import de.hybris.bootstrap.config.PlatformConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AppendToLocalProperties extends Task
{
	private static final String PREFIX = "local.property.";

	@Override
	public void execute() throws BuildException
	{
		try
		{
			appendProperties(openLocalPropertiesFileForAppending(PlatformConfigAntUtils.getOrLoadPlatformConfig(this)),
					readProperties());

		}
		catch (final IOException e)
		{
			throw new BuildException("Error appending to local.properties:" + e.getMessage(), e);
		}

	}

	/**
	 * Opens the file in append mode so existing content stays, and writes a marker comment line
	 * before the entries. Keys and values are written exactly as given.
	 */
	void appendProperties(final File localPropertiesFile, final Map<String, String> props) throws IOException
	{
		if ((props != null) && !props.isEmpty())
		{
			try (final FileWriter fw = new FileWriter(localPropertiesFile, true))
			{
				fw.write("\n# added via ant\n");
				for (final Map.Entry<String, String> entry : props.entrySet())
				{
					fw.write(entry.getKey() + '=' + entry.getValue() + '\n');
					System.out.println("appending " + entry.getKey() + '=' + entry.getValue());
				}
			}
		}
	}

	File openLocalPropertiesFileForAppending(final PlatformConfig platformConfig) throws IOException
	{
		final File configDir = platformConfig.getSystemConfig().getConfigDir();
		if (!configDir.exists())
		{
			throw new BuildException("Config dir " + configDir + " doesnt exist!");
		}

		final File localProperties = new File(configDir, "local.properties");
		// createNewFile does nothing when the file already exists, so an existing local.properties
		// is kept and appended to.
		localProperties.createNewFile();

		return localProperties;
	}

	/**
	 * Will read any pairs like local.property.X=Y and write entry X=Y into local properties; config is preferred over
	 * system props if both are given
	 */
	Map<String, String> readProperties()
	{

		final Map<String, String> props = new LinkedHashMap<String, String>();

		Set<Map.Entry<String, String>> entrySet = (Set) System.getProperties().entrySet();

		for (final Map.Entry<String, String> entry : entrySet)
		{
			if (entry.getKey().startsWith(PREFIX))
			{
				// Strips the prefix, so local.property.db.url=x is stored under the key db.url.
				props.put(entry.getKey().substring(PREFIX.length()), entry.getValue());
			}
		}


		// Project properties are read second, so a key found in both sources ends up with the
		// project value. LinkedHashMap keeps the key at the position where the system property
		// first inserted it.
		entrySet = (Set) getProject().getProperties().entrySet();
		for (final Map.Entry<String, String> entry : entrySet)
		{
			if (entry.getKey().startsWith(PREFIX))
			{
				props.put(entry.getKey().substring(PREFIX.length()), entry.getValue());
			}
		}


		return props;
	}

}
