package de.hybris.ant.taskdefs;

import com.google.common.base.Charsets;

import de.hybris.ant.taskdefs.ExtensionTomcatContextInfoProvider.TomcatContextInfo;
import de.hybris.ant.taskdefs.internal.VelocityTemplate;
import de.hybris.ant.taskdefs.internal.context.Properties;
import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.util.VelocityHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Generates tomcat contexts for the extensions
 * 
 * 
 */
public class GenerateTomcatContexts extends Task
{
	private static final String TOMCAT_WEBAPPS = "tomcat.webapps";
	private static final String TOMCAT_MINIMAL_WEBAPPS = "tomcat.minimal.webapps";

	private String outputPath;
	private String contextTemplate;

	public void setOutputPath(final String outputPath)
	{
		this.outputPath = outputPath;
	}

	public String getOutputPath()
	{
		return outputPath;
	}

	public void setContextTemplate(final String contextTemplate)
	{
		this.contextTemplate = contextTemplate;
	}

	public String getContextTemplate()
	{
		return contextTemplate;
	}


	/**
	 * Validation comes first, and the output directory, when given, is created and cleared before
	 * either mode runs.
	 */
	@Override
	public void execute()
	{
		try
		{
			validateParameters();
			// outputPath is optional in legacy mode.
			if (outputPath != null)
			{
				assureExistenceOfOutputDirectory();

				// Only top-level *.xml files are removed, which drops contexts of extensions that are
				// no longer generated.
				clearOutputDirectory();
			}

			// In separated mode each context goes to its own file and tomcat.webapps is emptied,
			// so the contexts are not also inlined. Otherwise they are inlined into that property.
			if (tomcatContextsShouldBeSeparated())
			{
				generateContexts();
				clearWebAppProperty();
			}
			else
			{
				setWebAppProperty();
			}
			// tomcat.minimal.webapps is set in both modes and holds only the contexts marked
			// isAdmin.
			setAdminWebAppProperty();
		}
		catch (final IOException e)
		{
			throw new BuildException(e);
		}
	}

	/**
	 * make sure the output directory exists
	 * 
	 * @throws IOException
	 */
	private void assureExistenceOfOutputDirectory() throws IOException
	{
		Files.createDirectories(Paths.get(outputPath));
	}

	/**
	 * remove all the xml from output dir
	 * 
	 * @throws IOException
	 */
	private void clearOutputDirectory() throws IOException
	{
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(outputPath), "*.xml"))
		{
			for (final Path path : stream)
			{
				Files.deleteIfExists(path);
			}
		}
	}

	private List<TomcatContextInfo> getTomcatContextData(PlatformConfig platformConfig)
	{
		final ExtensionTomcatContextInfoProvider ctxGenerator = new ExtensionTomcatContextInfoProvider(getProject(),
				platformConfig);

		return ctxGenerator.getExtensionsTomcatContextInfo(true, Collections.emptyMap());

	}


	/**
	 * generate all the tomcat contexts. This method is called only if the generation of each context will be
	 * done into separated file
	 * 
	 */
	private void generateContexts()
	{
		try
		{
			VelocityHelper.init();

			final PlatformConfig platformConfig = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);
			final List<TomcatContextInfo> ctxes = getTomcatContextData(platformConfig);
			final List<ExtensionContextData> extContextData = fillContextInfoTemplate(ctxes);

			for (final ExtensionContextData info : extContextData)
			{
				final String webRootFileName = info.getWebRootFileName();
				final String contextContent = info.getContextContent();
				// CREATE with TRUNCATE_EXISTING replaces any earlier file completely.
				Files.write(Paths.get(outputPath, webRootFileName), contextContent.getBytes(Charsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			}
		}
		catch (final IOException e)
		{
			throw new BootstrapConfigException("Error during Velocity initialization", e);
		}
	}

	/**
	 * generates a context for each entry in context information list. Each context is written to file specified by file
	 * name inside given output directory.
	 * 
	 * @param ctxInfos
	 *           list of context information to be processed during generation
	 * @param outputDir
	 *           context will be written here
	 */
	public void generateWebAppContextsForAspect(final List<TomcatContextInfo> ctxInfos, final Path outputDir)
	{
		final List<ExtensionContextData> extensionContextData = fillContextInfoTemplate(ctxInfos);

		for (ExtensionContextData info : extensionContextData)
		{
			try
			{
				Files.write(outputDir.resolve(info.getWebRootFileName()), info.getContextContent().getBytes(Charsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			}
			catch (IOException e)
			{
				throw new BootstrapConfigException("Failed to generate webapp context for ", e);
			}
		}
	}


	/**
	 * This method generates data for each extensions based on input params. Generated list of extension contet data
	 * will contain extension name (for logging purpose) webrootfile name (based on extension name and context path)
	 * context content (context coma encoded using specified velocity template)
	 * 
	 * 
	 * @param ctxInfos
	 *           extension tomcat context info objects
	 * @return list of ExtensionContextData objects, each containing all the data necessary for creation of ROOT*.xml
	 *         files
	 * */
	private List<ExtensionContextData> fillContextInfoTemplate(final List<TomcatContextInfo> ctxInfos)
	{
		List<ExtensionContextData> extensionContexts = new ArrayList<>();
		try
		{
			VelocityHelper.init();

			for (final TomcatContextInfo inf : ctxInfos)
			{

				// extract all the data objects
				final Map<String, Object> context = inf.getTomcatContext().getContextData();
				final String webRoot = (String) context.get("contextPath");
				final String webRootFileName = translateContextPathToWebRootFile(webRoot);
				StringWriter contextContent = new StringWriter();
				String extensionName = (String) context.get("contextExtensionName");

				VelocityContext velocityContext = new VelocityContext(context);

				// The template comes from the tomcat.context.template project property, not from
				// the contextTemplate attribute checked in validateParameters. A fresh reader is
				// opened, and closed, for each context.
				try (Reader templateReader = getVelocityTemplateReader())
				{
					Velocity.evaluate(velocityContext, contextContent, GenerateTomcatContexts.class.getName(), templateReader);
				}
				extensionContexts.add(new ExtensionContextData(extensionName, webRootFileName, contextContent.toString()));
			}

			return extensionContexts;
		}
		catch (final IOException e)
		{
			throw new BootstrapConfigException("Error during Velocity initialization", e);
		}
	}

	/**
	 * produces valid file name from tomcat context
	 * 
	 * @param webRoot
	 *           context path
	 * @return context path adjusted as file name
	 */
	private String translateContextPathToWebRootFile(final String webRoot)
	{
		if (StringUtils.countMatches(webRoot, "/") > 1)
		{
			return webRoot.substring(1).replace("/", "#") + ".xml";
		}
		return (webRoot != null && webRoot.length() >= 2 ? webRoot.substring(1) : "ROOT") + ".xml";
	}

	/**
	 * Sets the property to the contexts marked as admin contexts only.
	 */
	private void setAdminWebAppProperty()
	{
		getProject().setProperty(TOMCAT_MINIMAL_WEBAPPS, getWebAppsString(true));
	}

	private void setWebAppProperty()
	{
		getProject().setProperty(TOMCAT_WEBAPPS, getWebAppsString(false));
	}

	/**
	 * clear the property
	 */
	private void clearWebAppProperty()
	{
		getProject().setProperty(TOMCAT_WEBAPPS, "");
	}

	/**
	 * reader for velocity template
	 * 
	 * @return reader for velocity template
	 * @throws FileNotFoundException
	 *            in case template doesn't exists
	 */
	private Reader getVelocityTemplateReader() throws FileNotFoundException
	{
		final String tplPath = getProject().getProperty(Properties.TOMCAT_CONTEXT_TEMPLATE);
		if (tplPath == null)
		{
			throw new BuildException(String.format("Please specify value of '%s' property", Properties.TOMCAT_CONTEXT_TEMPLATE));
		}

		return new FileReader(tplPath);
	}

	/**
	 * 
	 * @return contexts of installed extensions
	 */
	private Iterable<Map<String, Object>> getTomcatContexts()
	{
		try
		{
			// The cast is unchecked. A reference that is not a List is logged and treated as if
			// there were no contexts.
			final List<Map<String, Object>> result = (List<Map<String, Object>>) getProject().getReference(Properties.TOMCAT_CONTEXTS);
			if (result != null)
			{
				return result;
			}

			log(String.format("Property %s is not set.", Properties.TOMCAT_CONTEXTS));
			return Collections.<Map<String, Object>> emptyList();
		}
		catch (final ClassCastException cce)
		{
			log(cce.getMessage());
			return Collections.<Map<String, Object>> emptyList();
		}
	}

	/**
	 * outputPath is required only in separated mode. contextTemplate must name an existing regular
	 * file.
	 */
	private void validateParameters()
	{
		if (tomcatContextsShouldBeSeparated() && outputPath == null)
		{
			throw new BuildException("outputPath is required");
		}

		if (contextTemplate == null)
		{
			throw new BuildException("contextTemplate is required");
		}

		final File contextTemplateFile = new File(contextTemplate);

		if (!contextTemplateFile.exists())
		{
			throw new BuildException(String.format("contextTemplateFile '%s' doesn't exist", contextTemplate));
		}
		else if (!contextTemplateFile.isFile())
		{
			throw new BuildException(String.format("contextTemplateFile '%s' must be a file", contextTemplate));
		}
	}

	private String getWebAppsString(final boolean onlyAdminContext)
	{
		final StringBuilder result = new StringBuilder();

		final VelocityTemplate ctxTemplate = getTomcatContextTemplate();
		for (final Map<String, Object> context : getTomcatContexts())
		{
			// Every context map must hold an isAdmin entry. Only "true", in any case, marks an
			// admin context.
			final boolean isAdminContext = Boolean.parseBoolean(context.get("isAdmin").toString());

			if (onlyAdminContext && !isAdminContext)
			{
				continue;
			}
			result.append("\n").append(ctxTemplate.fillWith(context));
		}
		// The trim drops the leading newline, so contexts end up separated by single newlines.
		return result.toString().trim();
	}

	/**
	 * Returns <code>true</code> when the platform property named <code>tomcat.legacy.deployment</code> is set to a
	 * value other than true. Otherwise <code>false</code> is returned.
	 * 
	 * @return <code>true</code> if <code>tomcat.legacy.deployment</code> is set and not <code>true</code>
	 */
	private boolean tomcatContextsShouldBeSeparated()
	{
		final String value = getProject().getProperty(Properties.TOMCAT_ALL_CONTEXTS_IN_ONE);
		return value != null && !Boolean.parseBoolean(value);
	}

	private VelocityTemplate getTomcatContextTemplate()
	{
		final String tplPath = getProject().getProperty(Properties.TOMCAT_CONTEXT_TEMPLATE);
		if (tplPath == null)
		{
			throw new BuildException(String.format("Please specify value of '%s' property", Properties.TOMCAT_CONTEXT_TEMPLATE));
		}

		return new VelocityTemplate(Paths.get(tplPath));
	}

	/**
	 * holds relations between target file name and extension name (for loggins)
	 */
	private static class ExtensionContextData
	{
		private final String extension;
		private final String webRootFileName;
		private final String contextContent;

		public ExtensionContextData(final String extension, final String webRootFileName, final String contextContent)
		{
			super();
			this.extension = extension;
			this.webRootFileName = webRootFileName;
			this.contextContent = contextContent;
		}

		public String getExtension()
		{
			return extension;
		}

		public String getWebRootFileName()
		{
			return webRootFileName;
		}

		public String getContextContent()
		{
			return contextContent;
		}
	}
}
