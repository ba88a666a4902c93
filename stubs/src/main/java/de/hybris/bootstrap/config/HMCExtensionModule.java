/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import org.w3c.dom.Element;

/**
 * The hmcmodule of an extension.
 */
public class HMCExtensionModule extends AbstractExtensionModule
{
	HMCExtensionModule(final ExtensionInfo extension, final Element element)
	{
		super(extension, element);
	}

	public String getExtensionClassName()
	{
		return getAttribute("extensionclassname");
	}

	public boolean isSourceAvailable()
	{
		return exists("hmc/src");
	}
}
