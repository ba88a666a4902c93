/*
 * Builds WebLogic's prefer-application-packages fragment from per-extension settings and stores it
 * in the weblogic.prefer-application-packages project property. For each extension in build order,
 * execute reads <name>.weblogic.prefer-application-packages from the project properties. It splits
 * each value on commas, trims every entry and merges all of them into one sorted set without
 * duplicates. That set is rendered as a tab-indented element with one package-name child per
 * package.
 */
package de.hybris.ant.taskdefs;

import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GeneratePreferredPackagesForWeblogic extends Task
{

	private static final String PREFER_APPLICATION_PACKAGE_SUFFIX   = ".weblogic.prefer-application-packages";
	private static final String PREFER_APPLICATION_PACKAGE_PROPERTY = "weblogic.prefer-application-packages";

	@Override
	public void execute() throws BuildException
	{
		super.execute();

		PlatformConfig config = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);

		final List<ExtensionInfo> extensions = config.getExtensionInfosInBuildOrder();

		Hashtable<String, Object> properties = getProject().getProperties();

		Set<String> preferredPackages = extractAndMergePreferredPackages(extensions, properties);
		String preferApplicationPackages = renderPreferredApplicationPackages(preferredPackages);

		getProject().setProperty(PREFER_APPLICATION_PACKAGE_PROPERTY, preferApplicationPackages);
	}

	/**
	 * Emits package-name lines in the set's iteration order, which is sorted for the TreeSet built
	 * below. An empty set still yields the opening and closing tags.
	 */
	public String renderPreferredApplicationPackages(final Set<String> packages)
	{
		StringBuilder preferredApplication = new StringBuilder();

		preferredApplication.append("\t<prefer-application-packages>\n");
		for (String pack : packages)
		{
			preferredApplication.append("\t\t<package-name>");
			preferredApplication.append(pack);
			preferredApplication.append("</package-name>\n");
		}
		preferredApplication.append("\t</prefer-application-packages>");
		return preferredApplication.toString();
	}

	public Set<String> extractAndMergePreferredPackages(final List<ExtensionInfo> extensions,
			final Hashtable<String, Object> properties)
	{
		// The TreeSet removes packages named by several extensions and sorts the rest: 'b.*, a.*'
		// and 'a.*' merge to [a.*, b.*].
		Set<String> preferredPackages = new TreeSet<>();
		for (ExtensionInfo info : extensions)
		{
			String extName = info.getName();
			String propertyName = extName + PREFER_APPLICATION_PACKAGE_SUFFIX;
			if (properties.get(propertyName) != null)
			{
				final String extPreferredPackages = properties.get(propertyName).toString();
				preferredPackages.addAll(extractPackagesFromProperty(extPreferredPackages));
			}
		}
		return preferredPackages;
	}


	/**
	 * Null or empty input gives an empty set. Blank tokens trim to '' and are kept, so 'a,,b'
	 * yields ['', a, b].
	 */
	Set<String> extractPackagesFromProperty(final String preferredPackageProperty)
	{
		Set<String> extPreferredPackages = new TreeSet<>();
		if (preferredPackageProperty == null || preferredPackageProperty.length() == 0)
		{
			return extPreferredPackages;
		}
		else
		{
			final String[] tokens = preferredPackageProperty.split(",");
			for (String token : tokens)
			{
				extPreferredPackages.add(token.trim());
			}
			return extPreferredPackages;
		}
	}
}
