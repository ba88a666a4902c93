/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import org.w3c.dom.Element;

/**
 * The coremodule of an extension.
 */
public class CoreExtensionModule extends AbstractExtensionModule
{
	CoreExtensionModule(final ExtensionInfo extension, final Element element)
	{
		super(extension, element);
	}

	/**
	 * @return the generated attribute
	 */
	public boolean isGenerate()
	{
		return Boolean.parseBoolean(getAttribute("generated"));
	}

	public boolean isSourceAvailable()
	{
		return exists("src");
	}
}
