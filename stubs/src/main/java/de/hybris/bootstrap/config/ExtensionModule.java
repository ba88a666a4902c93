/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import java.io.File;

/**
 * The modules of an extension that hold test classes, with the file that lists them.
 */
public enum ExtensionModule
{
	CORE("testclasses.xml", true)
	{
		@Override
		public boolean exists(final ExtensionInfo info)
		{
			return info.getCoreModule() != null;
		}

		@Override
		public File getBasePath(final ExtensionInfo info)
		{
			return info.getExtensionDirectory();
		}
	},
	WEB("webtestclasses.xml", false)
	{
		@Override
		public boolean exists(final ExtensionInfo info)
		{
			return info.getWebModule() != null;
		}

		@Override
		public File getBasePath(final ExtensionInfo info)
		{
			return new File(info.getExtensionDirectory(), "web");
		}
	};

	private final String testClassFileName;
	private final boolean requiresBackoffice;

	ExtensionModule(final String testClassFileName, final boolean requiresBackoffice)
	{
		this.testClassFileName = testClassFileName;
		this.requiresBackoffice = requiresBackoffice;
	}

	public abstract boolean exists(ExtensionInfo info);

	public abstract File getBasePath(ExtensionInfo info);

	public String getTestClassFileName()
	{
		return testClassFileName;
	}

	/**
	 * @return true when the module's test classes include those of backoffice/testsrc
	 */
	public boolean requiresBackoffice()
	{
		return requiresBackoffice;
	}
}
