/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The folders of a platform installation: platform home, bin, config, temp and bootstrap bin dir.
 */
public class SystemConfig
{
	private final File platformHome;
	private final File binDir;
	private final File configDir;
	private final File tempDir;
	private final File bootstrapBinDir;

	private SystemConfig(final File platformHome, final String binDir, final String configDir, final String tempDir)
	{
		this.platformHome = canonical(platformHome);
		this.binDir = canonical(binDir == null ? this.platformHome.getParentFile() : new File(binDir));
		this.configDir = canonical(configDir == null ? new File(this.binDir, "../config") : new File(configDir));
		this.tempDir = canonical(tempDir == null ? new File(this.binDir, "../temp/hybris") : new File(tempDir));
		this.bootstrapBinDir = canonical(new File(this.platformHome, "bootstrap/bin"));
	}

	/**
	 * Reads platformhome (required) and the optional HYBRIS_BIN_DIR, HYBRIS_CONFIG_DIR and HYBRIS_TEMP_DIR.
	 */
	public static SystemConfig getInstanceByProps(final Map<String, ?> props)
	{
		final Object platformHome = props.get("platformhome");
		if (platformHome == null)
		{
			throw new BootstrapConfigException("property 'platformhome' is not set");
		}
		return new SystemConfig(new File(platformHome.toString()), value(props, "HYBRIS_BIN_DIR"), value(props,
				"HYBRIS_CONFIG_DIR"), value(props, "HYBRIS_TEMP_DIR"));
	}

	private static String value(final Map<String, ?> props, final String key)
	{
		final Object value = props.get(key);
		return value == null ? null : value.toString();
	}

	private static File canonical(final File file)
	{
		try
		{
			return file.getCanonicalFile();
		}
		catch (final IOException e)
		{
			throw new BootstrapConfigException("cannot resolve " + file, e);
		}
	}

	public File getPlatformHome()
	{
		return platformHome;
	}

	public File getBinDir()
	{
		return binDir;
	}

	public File getConfigDir()
	{
		return configDir;
	}

	public File getTempDir()
	{
		return tempDir;
	}

	public File getBootstrapBinDir()
	{
		return bootstrapBinDir;
	}
}
