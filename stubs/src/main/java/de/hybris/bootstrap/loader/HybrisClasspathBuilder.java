/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.loader;

import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the platform's class path.
 */
public final class HybrisClasspathBuilder
{
	private HybrisClasspathBuilder()
	{
	}

	/**
	 * @return the bootstrap bin jars, then per extension in build order its existing classes folder, lib jars and
	 *         resources folder, joined with the path separator
	 */
	public static String getClassPathAsString(final PlatformConfig platformConfig)
	{
		final List<String> entries = new ArrayList<>();
		addJars(entries, platformConfig.getSystemConfig().getBootstrapBinDir());
		for (final ExtensionInfo info : platformConfig.getExtensionInfosInBuildOrder())
		{
			addIfExists(entries, new File(info.getExtensionDirectory(), "classes"));
			addJars(entries, new File(info.getExtensionDirectory(), "lib"));
			addIfExists(entries, new File(info.getExtensionDirectory(), "resources"));
		}
		return String.join(File.pathSeparator, entries);
	}

	private static void addJars(final List<String> entries, final File dir)
	{
		final File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
		if (jars != null)
		{
			Arrays.sort(jars);
			for (final File jar : jars)
			{
				entries.add(jar.getAbsolutePath());
			}
		}
	}

	private static void addIfExists(final List<String> entries, final File file)
	{
		if (file.exists())
		{
			entries.add(file.getAbsolutePath());
		}
	}
}
