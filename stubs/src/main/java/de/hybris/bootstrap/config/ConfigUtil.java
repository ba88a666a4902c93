/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;

/**
 * Reads the system config of a platform home and its runtime properties.
 */
public final class ConfigUtil
{
	private ConfigUtil()
	{
	}

	public static SystemConfig getSystemConfig(final String platformHome)
	{
		if (platformHome == null)
		{
			throw new BootstrapConfigException("property 'platformhome' is not set");
		}
		return SystemConfig.getInstanceByProps(Collections.singletonMap("platformhome", platformHome));
	}

	/**
	 * Platform project.properties, then each extension's project.properties in build order, then local.properties of the
	 * config dir; a later file overrides an earlier one.
	 */
	public static void loadRuntimeProperties(final Properties props, final PlatformConfig platformConfig)
	{
		load(props, new File(platformConfig.getPlatformHome(), "project.properties"));
		for (final ExtensionInfo info : platformConfig.getExtensionInfosInBuildOrder())
		{
			if (!info.isExternalExtension())
			{
				load(props, new File(info.getExtensionDirectory(), "project.properties"));
			}
		}
		load(props, new File(platformConfig.getSystemConfig().getConfigDir(), "local.properties"));
	}

	static void load(final Properties props, final File file)
	{
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
			catch (final IOException e)
			{
				throw new BootstrapConfigException("cannot read " + file, e);
			}
		}
	}

	/**
	 * Resolves the backslash escapes of a .properties value: \t, \n, \r, \f, \\uXXXX, and a backslash before any
	 * other character stands for that character.
	 */
	public static String unescapeProperty(final String value)
	{
		if (value == null || value.indexOf('\\') < 0)
		{
			return value;
		}
		final StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
			{
				c = value.charAt(++i);
				if (c == 'u' && i + 4 < value.length())
				{
					c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
					i += 4;
				}
				else
				{
					c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c;
				}
			}
			result.append(c);
		}
		return result.toString();
	}
}
