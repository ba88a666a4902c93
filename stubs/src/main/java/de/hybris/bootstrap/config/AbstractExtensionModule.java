/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import java.io.File;

import org.w3c.dom.Element;

/**
 * A module element of an extensioninfo.xml (coremodule, webmodule, hmcmodule).
 */
public abstract class AbstractExtensionModule
{
	private final ExtensionInfo extension;
	private final Element element;

	protected AbstractExtensionModule(final ExtensionInfo extension, final Element element)
	{
		this.extension = extension;
		this.element = element;
	}

	/**
	 * @return the element name, for example "webmodule"
	 */
	public String getName()
	{
		return element.getTagName();
	}

	public ExtensionInfo getExtension()
	{
		return extension;
	}

	protected String getAttribute(final String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	protected boolean exists(final String relativePath)
	{
		return new File(extension.getExtensionDirectory(), relativePath).exists();
	}
}
