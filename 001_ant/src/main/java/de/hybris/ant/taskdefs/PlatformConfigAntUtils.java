package de.hybris.ant.taskdefs;

import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.config.SystemConfig;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Utility class providing convenience methods to load {@link PlatformConfig} instances in the ant build process with
 * respect to the system properties provided for the build itself.
 * 
 */
public class PlatformConfigAntUtils
{
	/** Key to store the {@link PlatformConfig} instance loaded by an ant task as ant reference. */
	private static final String REF_KEY = "platform.config";

	/**
	 * Load a {@link PlatformConfig} instance for the provided {@link Task}. The resulting instance will be globally
	 * stored in the context of its parent {@link Project} and will be re-used in further calls.
	 * 
	 * @param antTask
	 *           task instance to load (or reuse) {@link PlatformConfig} for
	 * @return {@link PlatformConfig} instance for the project the provided task is running in
	 */
	public static PlatformConfig getOrLoadPlatformConfig(final Task antTask)
	{
		// The config is kept as a project reference under REF_KEY, so every task in the same
		// project reuses one instance and loading runs once per project.
		PlatformConfig cachedRef = getCachedConfig(antTask);
		if (cachedRef == null)
		{
			cachedRef = loadPlatformConfig(antTask);
			// A reference of another type under the same key counts as absent and is replaced
			// here.
			antTask.getProject().addReference(REF_KEY, cachedRef);
		}
		return cachedRef;
	}

	private static PlatformConfig getCachedConfig(final Task antTask)
	{
		final Object o = antTask.getProject().getReference(REF_KEY);
		try
		{
			return (PlatformConfig) o;
		}
		catch (final ClassCastException e)
		{
			return null;
		}
	}

	private static PlatformConfig loadPlatformConfig(final Task antTask) throws BootstrapConfigException
	{
		// This must run before the SystemConfig is built, so the copied extension settings are
		// already JVM system properties. They stay set for the rest of the JVM.
		enablePropertyExtensionConfigIfAvailable(antTask);
		final SystemConfig systemConfig = SystemConfig.getInstanceByProps(antTask.getProject().getProperties());
		return PlatformConfig.getInstance(systemConfig);
	}

	private static String[] SYSTEM_PROPS_TO_ENABLE =
	{ "platform.extensions", "platform.extensions.scan.dirs",
			"platform.extensions.autoload", "platform.extensions.scan.maxdepth",
			"platform.extensions.hmc.recursion.limit", };

	private static void enablePropertyExtensionConfigIfAvailable(final Task antTask)
	{
		final Project project = antTask.getProject();
		for (final String prop : SYSTEM_PROPS_TO_ENABLE)
		{
			final String value = project.getProperty(prop);
			// Properties the project does not define are skipped, leaving any existing system
			// property as it is.
			if (value != null)
			{
				System.setProperty(prop, value);
				// print the setting so it is visible in the ant output
				System.out.println("setting " + prop + "=" + value);
			}
		}
	}
}
