/*
 * Ant task that finds test classes of the loaded platform configuration and publishes their names
 * as a project property. execute builds a TestClassesUtil and turns each non-empty string
 * attribute into a filter on it. These filters cover annotation keywords, extensions, included and
 * excluded packages, a replaced flag and a split value. It then joins the names of the filtered
 * classes with commas. Ant fills the attributes through the setters before execute runs. The
 * logging flag decides whether the steps are written to the Ant log.
 */
package de.hybris.ant.taskdefs;

import de.hybris.bootstrap.annotations.BugProofTest;
import de.hybris.bootstrap.annotations.DemoTest;
import de.hybris.bootstrap.annotations.IntegrationTest;
import de.hybris.bootstrap.annotations.ManualTest;
import de.hybris.bootstrap.annotations.PerformanceTest;
import de.hybris.bootstrap.annotations.UnitTest;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.testclasses.TestClassesUtil;
import de.hybris.bootstrap.testclasses.TestClassesUtil.FILTER;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.Task;

public class TestClassesUtilTask extends Task
{
	/**
	 * This is the name of the project property that receives the result, and it defaults to
	 * "testclasses" when unset.
	 */
	private String property;
	private String extensions;
	private String annotations;
	private String packages;
	private String packages_negative;

	/**
	 * This is treated as true only when it equals "true", ignoring case. Any other value,
	 * including null, adds no filter.
	 */
	private String replaced;
	private String split;
	private boolean logging = true;
	private boolean webTests = false;

	@Override
	public void execute()
	{
		final PlatformConfig platformConfig = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);

		// The default is written back into the field, so a later getProperty returns "testclasses"
		// as well.
		if (this.property == null)
		{
			this.property = "testclasses";
		}

		writeLog("Starting TestClassesUtil : ");

		final TestClassesUtil testClassesUtil = TestClassesUtil.createBootstrapInstance(platformConfig);

		testClassesUtil.setLogging(this.logging);
		testClassesUtil.setWebRelated(this.webTests);

		// Keywords are found by substring search in the lowercased text, so "UnitTest,DemoTest"
		// selects both types. Any text that contains a keyword also matches it. If no keyword
		// matches, an empty annotation set is still passed as a filter.
		if (this.annotations != null && !this.annotations.isEmpty())
		{
			this.annotations = this.annotations.toLowerCase();
			final Set<Class> annotationList = new HashSet<Class>();

			// "alltests" stands for unit, integration and demo tests only. Performance, manual and
			// bug-proof tests must be named separately.
			if (this.annotations.contains("alltests"))
			{
				writeLog("|-- Adding Filter for UnitTests");
				annotationList.add(UnitTest.class);

				writeLog("|-- Adding Filter for IntegrationTests");
				annotationList.add(IntegrationTest.class);

				writeLog("|-- Adding Filter for Demotests");
				annotationList.add(DemoTest.class);
			}

			if (this.annotations.contains("unittest"))
			{
				writeLog("|-- Adding Filter for UnitTests");
				annotationList.add(UnitTest.class);
			}

			if (this.annotations.contains("integrationtest"))
			{
				writeLog("|-- Adding Filter for IntegrationTests");
				annotationList.add(IntegrationTest.class);
			}

			if (this.annotations.contains("demotest"))
			{
				writeLog("|-- Adding Filter for DemoTests");
				annotationList.add(DemoTest.class);
			}

			if (this.annotations.contains("performancetest"))
			{
				writeLog("|-- Adding Filter for PerformanceTests");
				annotationList.add(PerformanceTest.class);
			}

			if (this.annotations.contains("manualtest"))
			{
				writeLog("|-- Adding Filter for ManualTests");
				annotationList.add(ManualTest.class);
			}

			if (this.annotations.contains("bugprooftest"))
			{
				writeLog("|-- Adding Filter for BugProofTests");
				annotationList.add(BugProofTest.class);
			}

			testClassesUtil.addFilter(FILTER.FILTER_BY_ANNOTATION, annotationList);
		}

		if (this.extensions != null && !"".equals(this.extensions))
		{
			// For "core, ,platform" the blank middle entry is skipped after trimming, leaving
			// {"core", "platform"}. If every entry is blank, no extension filter is added.
			final String[] exts = this.extensions.split(",");
			final Set<String> extList = new HashSet<String>();
			for (String extension : exts)
			{
				extension = extension.trim();
				if (!"".equals(extension))
				{
					writeLog("|-- Adding Filter for extension '" + extension + "'");
					extList.add(extension);
				}
			}
			if (!extList.isEmpty())
			{
				testClassesUtil.addFilter(FILTER.FILTER_BY_EXTENSION, extList);
			}
		}

		if (this.packages != null && !"".equals(this.packages))
		{
			// Entries are trimmed but not checked for blanks, so "a,,b" adds an empty string. The
			// log line shows each entry before trimming. The set can only be empty when the text
			// is only commas, because split drops trailing empty strings; for example,
			// ",,".split(",") has length 0.
			final String[] packs = this.packages.split(",");
			final Set<String> packageList = new HashSet<String>();
			for (String packageString : packs)
			{
				writeLog("|-- Adding Package Filter : " + packageString);
				packageString = packageString.trim();
				packageList.add(packageString);
			}
			if (!packageList.isEmpty())
			{
				testClassesUtil.addFilter(FILTER.FILTER_BY_PACKAGE, packageList);
			}
		}

		if (this.packages_negative != null && !"".equals(this.packages_negative))
		{
			final String[] packs = this.packages_negative.split(",");
			final Set<String> packageList = new HashSet<String>();
			for (String packageString : packs)
			{
				writeLog("|-- Adding Negative Package Filter : " + packageString);
				packageString = packageString.trim();
				packageList.add(packageString);
			}
			if (!packageList.isEmpty())
			{
				testClassesUtil.addFilter(FILTER.FILTER_BY_PACKAGE_NEGATIVE, packageList);
			}
		}

		if (this.replaced != null && "true".equalsIgnoreCase(this.replaced))
		{
			writeLog("|-- Adding Replaced Filter");
			testClassesUtil.addFilter(FILTER.REPLACED, true);
		}

		// The split text is handed to the filter unchanged, with no parsing here.
		if (this.split != null && !"".equals(this.split))
		{
			writeLog("|-- Adding Split Filter : " + this.split);
			testClassesUtil.addFilter(FILTER.SPLIT_FILTER, this.split);
		}

		writeLog("Scanning for test classes...");

		// The names are joined in the iteration order of the returned collection. If no class
		// matches, the property is set to an empty string.
		final Collection<Class> classes = testClassesUtil.getFilteredTestClasses();
		final StringBuilder testClassesProperty = new StringBuilder();
		for (final Class clazz : classes)
		{
			if (testClassesProperty.length() != 0)
			{
				testClassesProperty.append(',');
			}
			testClassesProperty.append(clazz.getName());
		}
		// Project.setProperty overwrites any existing value of the property, unlike Ant's property
		// task.
		getProject().setProperty(this.property, testClassesProperty.toString());
	}

	public boolean isWebTests()
	{
		return this.webTests;
	}

	public void setWebTests(final boolean webTests)
	{
		this.webTests = webTests;
	}

	public String getProperty()
	{
		return this.property;
	}

	public void setProperty(final String property)
	{
		this.property = property;
	}

	public String getExtensions()
	{
		return this.extensions;
	}

	public void setExtensions(final String extensions)
	{
		this.extensions = extensions;
	}

	public void setAnnotations(final String annotations)
	{
		this.annotations = annotations;
	}

	public String getAnnotations()
	{
		return this.annotations;
	}

	public String getReplaced()
	{
		return this.replaced;
	}

	public void setReplaced(final String replaced)
	{
		this.replaced = replaced;
	}

	public String getSplit()
	{
		return this.split;
	}

	public void setSplit(final String split)
	{
		this.split = split;
	}

	public void setPackages(final String packages)
	{
		this.packages = packages;
	}


	public String getPackages_negative()
	{
		return this.packages_negative;
	}

	public void setPackages_negative(final String packages_negative)
	{
		this.packages_negative = packages_negative;
	}

	public String getPackages()
	{
		return this.packages;
	}

	public void setLogging(final boolean logging)
	{
		this.logging = logging;
	}

	/**
	 * Messages go through Task.log at Ant's default level, and only while logging is enabled.
	 */
	private void writeLog(final String message)
	{
		if (this.logging)
		{
			log(message);
		}
	}

}
