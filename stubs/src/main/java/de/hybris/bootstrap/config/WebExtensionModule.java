/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import org.w3c.dom.Element;

/**
 * The webmodule of an extension.
 */
public class WebExtensionModule extends AbstractExtensionModule
{
	WebExtensionModule(final ExtensionInfo extension, final Element element)
	{
		super(extension, element);
	}

	/**
	 * @return the webroot attribute, by default "/" and the extension name
	 */
	public String getWebRoot()
	{
		final String webroot = getAttribute("webroot");
		return webroot == null ? "/" + getExtension().getName() : webroot;
	}

	public boolean isSourceAvailable()
	{
		return exists("web/src");
	}
}
