/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One extension: the contents of its extensioninfo.xml, or a &lt;webapp&gt; entry of localextensions.xml for an
 * external extension.
 */
public class ExtensionInfo
{
	private final String name;
	private final File extensionDirectory;
	private final File configFile;
	private final Element extension;
	private final boolean coreExtension;
	private final boolean externalExtension;
	private final List<AbstractExtensionModule> modules = new ArrayList<>();
	private final Map<String, String> meta = new LinkedHashMap<>();
	private final List<String> configuredRequiredNames = new ArrayList<>();
	/** filled by PlatformConfig once every extension is known, in build order */
	final Set<ExtensionInfo> allRequired = new LinkedHashSet<>();

	ExtensionInfo(final File extensionDirectory, final Element extension, final boolean coreExtension)
	{
		this.name = extension.getAttribute("name");
		this.extensionDirectory = extensionDirectory;
		this.configFile = new File(extensionDirectory, PlatformConfig.EXTENSIONINFO_XML);
		this.extension = extension;
		this.coreExtension = coreExtension;
		this.externalExtension = false;
		final NodeList children = extension.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			final Node node = children.item(i);
			if (node instanceof Element child)
			{
				switch (child.getTagName())
				{
					case "requires-extension" -> configuredRequiredNames.add(child.getAttribute("name"));
					case "coremodule" -> modules.add(new CoreExtensionModule(this, child));
					case "webmodule" -> modules.add(new WebExtensionModule(this, child));
					case "hmcmodule" -> modules.add(new HMCExtensionModule(this, child));
					case "meta" -> meta.put(child.getAttribute("key"), child.getAttribute("value"));
					default ->
					{
						// other elements carry nothing the tasks read
					}
				}
			}
		}
	}

	/**
	 * An external extension: a web application given by its context root and path.
	 */
	ExtensionInfo(final String contextRoot, final File path)
	{
		this.name = contextRoot.startsWith("/") ? contextRoot.substring(1) : contextRoot;
		this.extensionDirectory = path;
		this.configFile = null;
		this.extension = null;
		this.coreExtension = false;
		this.externalExtension = true;
		meta.put("war", path.getPath());
	}

	public String getName()
	{
		return name;
	}

	public File getExtensionDirectory()
	{
		return extensionDirectory;
	}

	public File getConfigFile()
	{
		return configFile;
	}

	public String getClassPrefix()
	{
		return attribute("classprefix");
	}

	public String getManagerName()
	{
		return attribute("managername");
	}

	public String getManagerSuperclass()
	{
		final String superclass = attribute("managersuperclass");
		return superclass == null ? "" : superclass;
	}

	private String attribute(final String attribute)
	{
		return extension != null && extension.hasAttribute(attribute) ? extension.getAttribute(attribute) : null;
	}

	public List<AbstractExtensionModule> getModules()
	{
		return Collections.unmodifiableList(modules);
	}

	public CoreExtensionModule getCoreModule()
	{
		return module(CoreExtensionModule.class);
	}

	public WebExtensionModule getWebModule()
	{
		return module(WebExtensionModule.class);
	}

	public HMCExtensionModule getHMCModule()
	{
		return module(HMCExtensionModule.class);
	}

	private <T extends AbstractExtensionModule> T module(final Class<T> type)
	{
		return modules.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	public Map<String, String> getMetaMap()
	{
		return Collections.unmodifiableMap(meta);
	}

	public String getMeta(final String key)
	{
		return meta.get(key);
	}

	List<String> getConfiguredRequiredNames()
	{
		return configuredRequiredNames;
	}

	/**
	 * @return the directly required extensions, comma separated
	 */
	public String getAllConfiguredRequiredExtensionsString()
	{
		return String.join(",", configuredRequiredNames);
	}

	/**
	 * @return all required extensions, direct and indirect, comma separated in build order
	 */
	public String getAllRequiredExtensionsString()
	{
		return String.join(",", getAllRequiredExtensionNames());
	}

	public Set<ExtensionInfo> getAllRequiredExtensionInfos()
	{
		return Collections.unmodifiableSet(allRequired);
	}

	public Set<String> getAllRequiredExtensionNames()
	{
		return allRequired.stream().map(ExtensionInfo::getName).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * @return true for an extension in a folder under &lt;platformhome&gt;/ext
	 */
	public boolean isCoreExtension()
	{
		return coreExtension;
	}

	public boolean isWebExtension()
	{
		return getWebModule() != null;
	}

	public boolean isCorePlusExtension()
	{
		return Boolean.parseBoolean(attribute("coreplus"));
	}

	public boolean isOldStyleExtension()
	{
		return Boolean.parseBoolean(attribute("oldstyle"));
	}

	public boolean isExternalExtension()
	{
		return externalExtension;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
