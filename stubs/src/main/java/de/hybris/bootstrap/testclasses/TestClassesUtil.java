/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.testclasses;

import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.ExtensionModule;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.config.TestClassesXmlSerializer;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Selects test classes: those saved per extension module (see TestClassesXmlSerializer), loaded from the extensions'
 * class folders and narrowed by filters.
 */
public class TestClassesUtil
{
	public enum FILTER
	{
		/** a collection of annotation classes: keep classes carrying one of them */
		FILTER_BY_ANNOTATION,
		/** a collection of extension names: keep the classes of those extensions */
		FILTER_BY_EXTENSION,
		/** a collection of packages: keep classes whose name starts with one of them */
		FILTER_BY_PACKAGE,
		/** a collection of packages: drop classes whose name starts with one of them */
		FILTER_BY_PACKAGE_NEGATIVE,
		/** Boolean.TRUE: drop a class that another selected class extends */
		REPLACED,
		/** "k/n": of the name sorted classes keep every n-th, starting at the k-th */
		SPLIT_FILTER
	}

	private final PlatformConfig platformConfig;
	private final Map<FILTER, Object> filters = new EnumMap<>(FILTER.class);
	private boolean logging;
	private boolean webRelated;

	private TestClassesUtil(final PlatformConfig platformConfig)
	{
		this.platformConfig = platformConfig;
	}

	public static TestClassesUtil createBootstrapInstance(final PlatformConfig platformConfig)
	{
		return new TestClassesUtil(platformConfig);
	}

	public void setLogging(final boolean logging)
	{
		this.logging = logging;
	}

	/**
	 * @param webRelated
	 *           true to select the web module test classes instead of the core ones
	 */
	public void setWebRelated(final boolean webRelated)
	{
		this.webRelated = webRelated;
	}

	public void addFilter(final FILTER filter, final Object value)
	{
		filters.put(filter, value);
	}

	/**
	 * @return the selected classes, sorted by name
	 */
	@SuppressWarnings("unchecked")
	public Collection<Class> getFilteredTestClasses()
	{
		final ExtensionModule module = webRelated ? ExtensionModule.WEB : ExtensionModule.CORE;
		final List<URL> folders = new ArrayList<>();
		final Map<String, String> extensionOfClass = new HashMap<>();
		for (final ExtensionInfo info : platformConfig.getExtensionInfosInBuildOrder())
		{
			if (info.isExternalExtension())
			{
				continue;
			}
			folders.add(url(new File(info.getExtensionDirectory(), "classes")));
			if (webRelated)
			{
				folders.add(url(new File(info.getExtensionDirectory(), "web/testclasses")));
			}
			if (module.exists(info))
			{
				new TestClassesXmlSerializer().loadModuleTests(info, module).forEach(name -> extensionOfClass.put(name,
						info.getName()));
			}
		}
		final ClassLoader loader = new URLClassLoader(folders.toArray(new URL[0]), TestClassesUtil.class.getClassLoader());
		List<Class> classes = new ArrayList<>();
		for (final Map.Entry<String, String> entry : extensionOfClass.entrySet())
		{
			final Class testClass = load(entry.getKey(), loader);
			if (testClass != null && keep(testClass, entry.getValue()))
			{
				classes.add(testClass);
			}
		}
		classes.sort(Comparator.comparing(Class::getName));
		if (Boolean.TRUE.equals(filters.get(FILTER.REPLACED)))
		{
			final List<Class> selected = classes;
			classes = selected.stream().filter(c -> selected.stream().noneMatch(other -> other != c && c.isAssignableFrom(other)))
					.toList();
		}
		if (filters.containsKey(FILTER.SPLIT_FILTER))
		{
			final String[] split = filters.get(FILTER.SPLIT_FILTER).toString().split("/");
			final int start = Integer.parseInt(split[0].trim()) - 1;
			final int step = Integer.parseInt(split[1].trim());
			final List<Class> part = new ArrayList<>();
			for (int i = start; i >= 0 && i < classes.size(); i += step)
			{
				part.add(classes.get(i));
			}
			classes = part;
		}
		if (logging)
		{
			classes.forEach(c -> System.out.println("test class: " + c.getName()));
		}
		return classes;
	}

	@SuppressWarnings("unchecked")
	private boolean keep(final Class testClass, final String extension)
	{
		final Collection<Class<? extends Annotation>> annotations = (Collection<Class<? extends Annotation>>) filters
				.get(FILTER.FILTER_BY_ANNOTATION);
		final Collection<String> extensions = (Collection<String>) filters.get(FILTER.FILTER_BY_EXTENSION);
		final Collection<String> packages = (Collection<String>) filters.get(FILTER.FILTER_BY_PACKAGE);
		final Collection<String> excluded = (Collection<String>) filters.get(FILTER.FILTER_BY_PACKAGE_NEGATIVE);
		return (annotations == null || annotations.stream().anyMatch(testClass::isAnnotationPresent))
				&& (extensions == null || extensions.contains(extension))
				&& (packages == null || packages.stream().anyMatch(testClass.getName()::startsWith))
				&& (excluded == null || excluded.stream().noneMatch(testClass.getName()::startsWith));
	}

	private static Class load(final String name, final ClassLoader loader)
	{
		try
		{
			return Class.forName(name, false, loader);
		}
		catch (final ClassNotFoundException | LinkageError e)
		{
			return null;
		}
	}

	private static URL url(final File folder)
	{
		try
		{
			return folder.toURI().toURL();
		}
		catch (final MalformedURLException e)
		{
			throw new BootstrapConfigException("bad folder " + folder, e);
		}
	}
}
