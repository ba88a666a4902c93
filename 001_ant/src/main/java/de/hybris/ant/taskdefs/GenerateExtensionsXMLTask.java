/*
 * Writes an extensions XML file that lists the platform's extensions, as an Ant task. execute
 * loads the platform config and resolves the target file against the config directory unless the
 * name is absolute. Through one writer it then emits a header with the discovery system
 * properties, one entry per extension and a footer. Extensions are ordered so non-external ones
 * come before external ones; external ones become webapp elements and the rest extension elements,
 * with core ones left out when platform extensions auto-load. The production flag moves the target
 * file into the temp directory and switches extension paths to their production paths.
 */
package de.hybris.ant.taskdefs;

import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GenerateExtensionsXMLTask extends Task
{
	private static final String TAB = "\t";
	/**
	 * Platform line separator, used only to end each line that getParameters builds; println
	 * supplies every other line end.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * Set from the build file through setProduction; when true, getTargetFileName, writeExtensions
	 * and getExtensionDir use production locations.
	 */
	private boolean production = false;
	/**
	 * Assigned at the start of execute and read by the private helpers, so those helpers must not
	 * run before execute.
	 */
	private PlatformConfig platformConfig;

	@Override
	public void execute() throws BuildException
	{
		platformConfig = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);
		final File configDir = platformConfig.getSystemConfig().getConfigDir();
		final boolean autoLoadPlatformExtensions = platformConfig.isAutoLoadPlatformExtensions();
		final String parameters = getParameters();
		// When the config directory is missing, the task writes no file and raises no error.
		if (configDir.exists())
		{
			final File generatedExtensionsXML;
			// In production the name is already an absolute path in the temp directory and is used
			// as is. A relative name such as localextensions-generated.xml resolves under the
			// config directory.
			if (new File(getTargetFileName()).isAbsolute())
			{
				generatedExtensionsXML = new File(getTargetFileName());
			}
			else
			{
				generatedExtensionsXML = new File(configDir, getTargetFileName());
			}
			// try-with-resources closes and flushes the writer once header, entries and footer are
			// written. PrintWriter does not throw from println, so the catch only sees failures to
			// open the file or to use UTF-8.
			try (PrintWriter wr = new PrintWriter(generatedExtensionsXML, "UTF-8"))
			{
				log("Generating " + generatedExtensionsXML + " ...");
				writerXMLHeader(wr, autoLoadPlatformExtensions, parameters);
				writeExtensions(wr, getExtensionInfosInBuildOrder(), platformConfig.getSystemConfig().getBinDir(),
						autoLoadPlatformExtensions);
				writerXMLFooter(wr);

			}
			catch (final IOException e)
			{
				throw new BuildException("Could not write " + generatedExtensionsXML, e);
			}

		}
	}

	/**
	 * Copies the platform build order and sorts it so every non-external extension precedes every
	 * external one. List.sort is stable, so the build order survives within each group:
	 * [a(external), b, c(external), d] becomes [b, d, a, c].
	 */
	private List<ExtensionInfo> getExtensionInfosInBuildOrder()
	{
		final List<ExtensionInfo> orderedExtensions = new ArrayList<>();
		orderedExtensions.addAll(platformConfig.getExtensionInfosInBuildOrder());
		orderedExtensions.sort(new Comparator<ExtensionInfo>()
		{

			@Override
			public int compare(final ExtensionInfo o1, final ExtensionInfo o2)
			{
				if (o1.isExternalExtension() && !o2.isExternalExtension())
				{
					return 1;
				}
				if (!o1.isExternalExtension() && o2.isExternalExtension())
				{
					return -1;
				}
				return 0;
			}
		});
		return orderedExtensions;
	}

	/**
	 * Rebuilds the five discovery -D options for the header's Parameters section. When none is set
	 * it returns null, and the header then prints production=true or n/a. Otherwise each set
	 * option gets its own line, led by a space and ended with NEWLINE, in fixed order.
	 */
	private String getParameters()
	{
		final String extensionsParam = System.getProperty("platform.extensions");
		final String scanDirsParam = System.getProperty("platform.extensions.scan.dirs");
		final String maxDepthParam = System.getProperty("platform.extensions.scan.maxdepth");
		final String autoLoad = System.getProperty("platform.extensions.autoload");
		final String hmcRecursionLimit = System.getProperty("platform.extensions.hmc.recursion.limit");

		if ((null == extensionsParam) && (null == scanDirsParam) && (null == maxDepthParam) && (null == autoLoad)
				&& (null == hmcRecursionLimit))
		{
			return null;
		}
		final StringBuffer parameters = new StringBuffer();
		if (extensionsParam != null)
		{
			parameters.append(" -Dplatform.extensions=" + extensionsParam + NEWLINE);
		}
		if (scanDirsParam != null)
		{
			parameters.append(" -Dplatform.extensions.scan.dirs=" + scanDirsParam + NEWLINE);
		}
		if (maxDepthParam != null)
		{
			parameters.append(
					" -Dplatform.extensions.scan.maxdepth=" + maxDepthParam + NEWLINE);
		}
		if (autoLoad != null)
		{
			parameters.append(" -Dplatform.extensions.autoload=" + autoLoad + NEWLINE);
		}
		if (hmcRecursionLimit != null)
		{
			parameters.append(
					" -Dplatform.extensions.hmc.recursion.limit=" + hmcRecursionLimit + NEWLINE);
		}
		return parameters.toString();
	}


	/**
	 * In production this is an absolute file in the temp directory. Otherwise it is the Ant
	 * property platform.extensionsgen.filename, or localextensions-generated.xml when that is
	 * unset.
	 */
	private String getTargetFileName()
	{
		if (isProduction())
		{
			return platformConfig.getSystemConfig().getTempDir().getAbsolutePath()
					+ "/localextensions-production.xml";
		}
		else
		{
			final String name = getProject().getProperty("platform.extensionsgen.filename");
			return name == null ? "localextensions-generated.xml" : name;
		}
	}

	/**
	 * Writes an XML comment that explains the autoload mode, then one element per extension in the
	 * order given.
	 */
	private void writeExtensions(final PrintWriter wr, final Collection<ExtensionInfo> info, final File platformBinDir,
			final boolean autoLoadPlatformExtensions)
	{

		if (autoLoadPlatformExtensions)
		{
			wr.println(TAB + TAB + "<!-- ");
			wr.println(
					TAB + TAB + "     Please note that all extensions in platform/ext/* have been omitted ");
			wr.println(
					TAB + TAB + "     because they're automatically loaded. Please use <extensions autoload='false'> ");
			wr.println(
					TAB + TAB + "     in case you want to configure them explicitly. ");
			wr.println(TAB + TAB + "  -->");
		}
		else
		{
			wr.println(TAB + TAB + "<!-- ");
			wr.println(
					TAB + TAB + "     Please be aware of <extensions autoload='false'> which requires");
			wr.println(
					TAB + TAB + "     explicit configuration even of extensions inside platform/ext/*. ");
			wr.println(
					TAB + TAB + "     Therefore they're listed below. ");
			wr.println(TAB + TAB + "  -->");
		}

		for (final ExtensionInfo i : info)
		{
			final String extensionPath;
			if (isProduction())
			{
				// In production the path comes from the ext.<name>.productionpath property and is
				// made relative to the target production bin directory.
				final File productionPlatformHome = SetPlatformProperties.getTargetProductionBinDir(getProject());
				final String extensionProdPath = getProject()
						.getProperty("ext." + i.getName() + ".productionpath");
				extensionPath = SetPlatformProperties.buildRelativePath(productionPlatformHome, new File(extensionProdPath));
			}
			else
			{
				// Otherwise the extension's directory is made relative to the platform bin
				// directory, so it can follow the ${HYBRIS_BIN_DIR} prefix below.
				extensionPath = SetPlatformProperties.buildRelativePath(platformBinDir, getExtensionDir(i, platformBinDir));
			}

			// External extensions become webapp entries in either autoload mode. Core extensions
			// are left out only when auto-loading, and all others become extension entries.
			if (i.isExternalExtension())
			{
				wr.println(TAB + TAB + "<webapp contextroot='" + i.getName() + "' path='${HYBRIS_BIN_DIR}/" + extensionPath + "'/>");
			}
			else if (!(i.isCoreExtension() && autoLoadPlatformExtensions))
			{
				wr.println(TAB + TAB + "<extension dir='${HYBRIS_BIN_DIR}/" + extensionPath + "'/>");
			}
		}
	}

	/**
	 * Reads ext.<name>.path, or ext.<name>.productionpath in production mode. An absolute value is
	 * returned as a File directly; a relative one is resolved under the platform bin directory.
	 */
	private File getExtensionDir(final ExtensionInfo info, final File platformBinDir)
	{
		final String fileName = getProject()
				.getProperty("ext." + info.getName() + (production ? ".productionpath" : ".path"));
		final Path path = Paths.get(fileName);
		if (path.isAbsolute())
		{
			return path.toFile();
		}
		else
		{
			return new File(platformBinDir, fileName);
		}
	}

	/**
	 * Writes the XML declaration and a comment holding the parameters, then opens hybrisconfig and
	 * extensions, with autoload='false' when platform extensions are not auto-loaded.
	 * writerXMLFooter closes both elements, so the two must be called as a pair.
	 */
	private void writerXMLHeader(final PrintWriter wr, final boolean autoLoadPlatformExtensions, final String parameters)
	{
		wr.println("<?xml version='1.0' encoding='UTF-8'?>");
		wr.println("<!-- Generated via ant extensionsxml - please be aware that this file get overwritten each time!");
		wr.println();
		wr.println("Parameters:");
		wr.println(parameters != null ? parameters : (isProduction() ? " production=true" : " n/a"));
		wr.println("");
		wr.println("-->");
		wr.println(
				"<hybrisconfig xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='resources/schemas/extensions.xsd'>");
		wr.println();

		if (autoLoadPlatformExtensions)
		{
			wr.println(TAB + "<extensions>");
		}
		else
		{
			wr.println(TAB + "<extensions autoload='false'>");
		}
	}

	private void writerXMLFooter(final PrintWriter wr)
	{
		wr.println(TAB + "</extensions>");
		wr.println();
		wr.println("</hybrisconfig>");
	}

	public boolean isProduction()
	{
		return production;
	}

	public void setProduction(final boolean production)
	{
		this.production = production;
	}

}
