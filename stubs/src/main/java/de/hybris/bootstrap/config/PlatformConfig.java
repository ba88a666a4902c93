/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The extensions of a platform installation, read from config/localextensions.xml (or the system property
 * platform.extensions), the platform's own ext folder and the required extensions they name.
 */
public class PlatformConfig
{
	static final String EXTENSIONINFO_XML = "extensioninfo.xml";

	private final SystemConfig systemConfig;
	private final File platformExtDir;
	private final Map<String, ExtensionInfo> found = new LinkedHashMap<>();
	private final List<ExtensionInfo> buildOrder = new ArrayList<>();
	private final List<List<ExtensionInfo>> parallelBuildOrder = new ArrayList<>();
	private Map<String, File> scanIndex;
	private Map<String, TenantInfo> tenantInfos;
	private Boolean autoLoad;

	private PlatformConfig(final SystemConfig systemConfig)
	{
		this.systemConfig = systemConfig;
		this.platformExtDir = new File(systemConfig.getPlatformHome(), "ext");
		final String extensions = System.getProperty("platform.extensions");
		if (extensions != null)
		{
			for (final String name : extensions.split(","))
			{
				if (!name.isBlank())
				{
					addByName(name.trim(), "platform.extensions");
				}
			}
		}
		else
		{
			readLocalExtensions(new File(systemConfig.getConfigDir(), "localextensions.xml"));
		}
		final String autoLoadProperty = System.getProperty("platform.extensions.autoload");
		if (autoLoadProperty != null)
		{
			autoLoad = Boolean.valueOf(autoLoadProperty);
		}
		if (autoLoad == null || autoLoad.booleanValue())
		{
			autoLoad = Boolean.TRUE;
			final File[] dirs = platformExtDir.listFiles(dir -> new File(dir, EXTENSIONINFO_XML).isFile());
			if (dirs != null)
			{
				Arrays.sort(dirs);
				for (final File dir : dirs)
				{
					addByDir(dir);
				}
			}
		}
		final List<ExtensionInfo> pending = new ArrayList<>(found.values());
		for (int i = 0; i < pending.size(); i++)
		{
			for (final String required : pending.get(i).getConfiguredRequiredNames())
			{
				if (!found.containsKey(required))
				{
					addByName(required, "extension " + pending.get(i).getName());
					pending.add(found.get(required));
				}
			}
		}
		final Map<ExtensionInfo, Integer> levels = new HashMap<>();
		for (final ExtensionInfo info : found.values())
		{
			visit(info, new LinkedHashSet<>(), levels);
		}
		for (final ExtensionInfo info : buildOrder)
		{
			for (final String required : info.getConfiguredRequiredNames())
			{
				final ExtensionInfo requiredInfo = found.get(required);
				info.allRequired.addAll(requiredInfo.allRequired);
				info.allRequired.add(requiredInfo);
			}
			final List<ExtensionInfo> sorted = new ArrayList<>(info.allRequired);
			sorted.sort(Comparator.comparingInt(buildOrder::indexOf));
			info.allRequired.clear();
			info.allRequired.addAll(sorted);
			final int level = levels.get(info).intValue();
			while (parallelBuildOrder.size() <= level)
			{
				parallelBuildOrder.add(new ArrayList<>());
			}
			parallelBuildOrder.get(level).add(info);
		}
	}

	public static PlatformConfig getInstance(final SystemConfig systemConfig)
	{
		return new PlatformConfig(systemConfig);
	}

	/**
	 * Depth first: every required extension goes into the build order before the extension itself. The level is the
	 * length of the longest chain of requirements.
	 */
	private int visit(final ExtensionInfo info, final Set<ExtensionInfo> path, final Map<ExtensionInfo, Integer> levels)
	{
		final Integer known = levels.get(info);
		if (known != null)
		{
			return known.intValue();
		}
		if (!path.add(info))
		{
			throw new BootstrapConfigException("cyclic extension requirement: extension '" + info.getName()
					+ "' requires itself through " + path);
		}
		int level = 0;
		for (final String required : info.getConfiguredRequiredNames())
		{
			level = Math.max(level, visit(found.get(required), path, levels) + 1);
		}
		path.remove(info);
		levels.put(info, Integer.valueOf(level));
		buildOrder.add(info);
		return level;
	}

	private void readLocalExtensions(final File file)
	{
		if (!file.isFile())
		{
			throw new BootstrapConfigException("cannot find " + file.getAbsolutePath());
		}
		final Element root = parse(file);
		final NodeList extensionsList = root.getElementsByTagName("extensions");
		if (extensionsList.getLength() == 0)
		{
			return;
		}
		final Element extensions = (Element) extensionsList.item(0);
		if (extensions.hasAttribute("autoload"))
		{
			autoLoad = Boolean.valueOf(extensions.getAttribute("autoload"));
		}
		final NodeList children = extensions.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i) instanceof Element child)
			{
				if ("extension".equals(child.getTagName()) && child.hasAttribute("dir"))
				{
					addByDir(expand(child.getAttribute("dir")));
				}
				else if ("extension".equals(child.getTagName()))
				{
					addByName(child.getAttribute("name"), file.getName());
				}
				else if ("webapp".equals(child.getTagName()))
				{
					final ExtensionInfo external = new ExtensionInfo(child.getAttribute("contextroot"), expand(child
							.getAttribute("path")));
					found.putIfAbsent(external.getName(), external);
				}
			}
		}
	}

	private File expand(final String path)
	{
		final String expanded = path.replace("${HYBRIS_BIN_DIR}", systemConfig.getBinDir().getPath())
				.replace("${HYBRIS_CONFIG_DIR}", systemConfig.getConfigDir().getPath())
				.replace("${platformhome}", systemConfig.getPlatformHome().getPath());
		final File file = new File(expanded);
		return file.isAbsolute() ? file : new File(systemConfig.getBinDir(), expanded);
	}

	private void addByName(final String name, final String requiredBy)
	{
		if (found.containsKey(name))
		{
			return;
		}
		final File dir = getScanIndex().get(name);
		if (dir == null)
		{
			throw new BootstrapConfigException("extension '" + name + "' (required by " + requiredBy
					+ ") not found in the scanned folders");
		}
		addByDir(dir);
	}

	private void addByDir(final File directory)
	{
		final File dir = canonical(directory);
		final File xml = new File(dir, EXTENSIONINFO_XML);
		if (!xml.isFile())
		{
			throw new BootstrapConfigException("cannot find " + xml.getAbsolutePath());
		}
		final Element extension = (Element) parse(xml).getElementsByTagName("extension").item(0);
		if (extension == null)
		{
			throw new BootstrapConfigException("no extension element in " + xml.getAbsolutePath());
		}
		final ExtensionInfo info = new ExtensionInfo(dir, extension, platformExtDir.equals(dir.getParentFile()));
		found.putIfAbsent(info.getName(), info);
	}

	/**
	 * Every extension folder below the scan dirs (system property platform.extensions.scan.dirs, else the bin dir), down
	 * to platform.extensions.scan.maxdepth levels (default 5), by extension name.
	 */
	private Map<String, File> getScanIndex()
	{
		if (scanIndex == null)
		{
			scanIndex = new HashMap<>();
			final String dirs = System.getProperty("platform.extensions.scan.dirs");
			final String maxDepth = System.getProperty("platform.extensions.scan.maxdepth");
			final int depth = maxDepth == null ? 5 : Integer.parseInt(maxDepth.trim());
			for (final String dir : dirs == null ? new String[]
			{ systemConfig.getBinDir().getPath() } : dirs.split(","))
			{
				if (!dir.isBlank())
				{
					scan(canonical(new File(dir.trim())), depth);
				}
			}
		}
		return scanIndex;
	}

	private void scan(final File dir, final int depth)
	{
		final File xml = new File(dir, EXTENSIONINFO_XML);
		if (xml.isFile())
		{
			final Element extension = (Element) parse(xml).getElementsByTagName("extension").item(0);
			if (extension != null)
			{
				scanIndex.putIfAbsent(extension.getAttribute("name"), dir);
			}
			return;
		}
		final File[] children = depth > 0 ? dir.listFiles(f -> f.isDirectory() && !f.getName().startsWith(".")) : null;
		if (children != null)
		{
			Arrays.sort(children);
			for (final File child : children)
			{
				scan(child, depth - 1);
			}
		}
	}

	static Element parse(final File xml)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		}
		catch (final ParserConfigurationException | SAXException | IOException e)
		{
			throw new BootstrapConfigException("cannot read " + xml.getAbsolutePath() + ": " + e.getMessage(), e);
		}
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

	public List<ExtensionInfo> getExtensionInfosInBuildOrder()
	{
		return Collections.unmodifiableList(buildOrder);
	}

	/**
	 * @return groups of extensions: group k holds those whose longest chain of requirements has length k
	 */
	public List<List<ExtensionInfo>> getExtensionInfosInBuildOrderParallel()
	{
		return Collections.unmodifiableList(parallelBuildOrder);
	}

	public ExtensionInfo getExtensionInfo(final String name)
	{
		return found.get(name);
	}

	/**
	 * @return one tenant per id of the runtime property installed.tenants, master left out
	 */
	public Map<String, TenantInfo> getTenantInfos()
	{
		if (tenantInfos == null)
		{
			tenantInfos = new LinkedHashMap<>();
			final Properties runtime = new Properties();
			ConfigUtil.loadRuntimeProperties(runtime, this);
			for (final String id : runtime.getProperty("installed.tenants", "").split(","))
			{
				if (!id.isBlank() && !"master".equals(id.trim()))
				{
					tenantInfos.put(id.trim(), new TenantInfo(id.trim(), systemConfig.getConfigDir()));
				}
			}
		}
		return tenantInfos;
	}

	/**
	 * @return an XML text listing every extension in build order with its path and requirements
	 */
	public String getExtensionSetupInfo(final String buildVersion)
	{
		final StringBuilder xml = new StringBuilder("<extensions");
		if (buildVersion != null)
		{
			xml.append(" buildversion=\"").append(escape(buildVersion)).append('"');
		}
		xml.append(">\n");
		for (final ExtensionInfo info : buildOrder)
		{
			xml.append("  <extension name=\"").append(escape(info.getName())).append("\" path=\"")
					.append(escape(info.getExtensionDirectory().getPath())).append("\" requires=\"")
					.append(escape(info.getAllConfiguredRequiredExtensionsString())).append("\"/>\n");
		}
		return xml.append("</extensions>").toString();
	}

	private static String escape(final String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public File getPlatformHome()
	{
		return systemConfig.getPlatformHome();
	}

	public SystemConfig getSystemConfig()
	{
		return systemConfig;
	}

	public boolean isAutoLoadPlatformExtensions()
	{
		return autoLoad.booleanValue();
	}
}
