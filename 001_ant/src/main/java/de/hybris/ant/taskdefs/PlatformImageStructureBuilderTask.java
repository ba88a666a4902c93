/*
 * Builds a container image directory tree from a production packages directory and an external
 * Tomcat. execute wipes and recreates the target, fills a shared "binaries" area, expands the
 * Docker base templates into the root, and then builds the "default" aspect. Further aspects are
 * derived from the default aspect as copies. Those aspects are listed in an optional properties
 * file that maps each aspect name to a source folder. Each aspect gets its own Tomcat context
 * files and a merged 50-local.properties. initContextGenerators must run before any aspect is
 * built, because the context provider it creates is read by the extension lookups.
 */
package de.hybris.ant.taskdefs;

import com.google.common.base.Splitter;

import de.hybris.ant.taskdefs.ExtensionTomcatContextInfoProvider.TomcatContextInfo;
import de.hybris.ant.taskdefs.docker.TemplateCopier;
import de.hybris.ant.taskdefs.docker.TemplateCopier.CopyParams;
import de.hybris.ant.taskdefs.docker.TemplateCopier.CopyParams.Builder;
import de.hybris.bootstrap.config.PlatformConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class PlatformImageStructureBuilderTask extends Task
{
	/**
	 * Resolved under the Ant property platformhome by getPlatformImageResourceDir; it holds the
	 * dockerbasics templates and the ytools folder.
	 */
	private static final String PLATFORM_IMAGE_RESOURCE_DIR = "/bootstrap/resources/containerization/platformimage";
	private static final String ADMIN_ASPECT_NAME = "admin";
	/**
	 * Splits on commas, trims each piece and drops empty pieces, so " a, ,b " yields [a, b].
	 */
	private static final Splitter ASPECTS_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();
	/**
	 * Set from the Ant task attributes; execute reads these paths without checking them for null.
	 */
	protected String productionPackagesDir;
	protected String platformImageDir;
	protected String externalTomcatDir;
	protected String serverXmlTemplate;
	protected String loggingPropertiesTemplate;
	protected String customTomcatFiles;
	protected String platformImageAspects;
	protected String templatesProperties;

	/**
	 * Shared by every template expansion in this task: Docker basics, server.xml and logging
	 * properties.
	 */
	private final TemplateCopier templateCopier = new TemplateCopier(true);
	private final GenerateTomcatContexts generateTomcatContexts = new GenerateTomcatContexts();
	/**
	 * Created in initContextGenerators from the PlatformConfig cached on the project; null until
	 * then.
	 */
	private ExtensionTomcatContextInfoProvider extensionTomcatContextInfoProvider;

	@Override
	public void execute() throws BuildException
	{
		try
		{
			initContextGenerators();
			final Path srcPath = Paths.get(productionPackagesDir);

			// The previous image directory is removed first because Files.createDirectory below
			// throws if the directory already exists.
			FileUtils.deleteDirectory(new File(platformImageDir));

			final Path baseTargetPath = Files.createDirectory(Paths.get(platformImageDir));
			System.out.println("Creating platform image structure under: " + baseTargetPath.toString());
			System.out.println("Using tomcat from: " + externalTomcatDir);

			// Binaries must be prepared before the aspects, since prepareAspects moves
			// hybris/config/local.properties out of this tree.
			final Path binariesPath = Files.createDirectory(Paths.get(platformImageDir, "binaries"));
			prepareBinaries(srcPath, binariesPath);

			prepareDockerBasics(baseTargetPath);
			final Path aspectsPath = Files.createDirectory(Paths.get(platformImageDir, "aspects"));

			prepareAspects(srcPath, aspectsPath, binariesPath);
		}
		catch (final IOException exc)
		{
			System.out.println("Problem during copying production packages");
			exc.printStackTrace();
			// Only the message is kept; the stack trace is printed to stdout just above.
			throw new BuildException(exc.getMessage());
		}
	}

	protected void initContextGenerators()
	{
		generateTomcatContexts.setProject(getProject());
		// Reuses the PlatformConfig stored as project reference "platform.config" when a previous
		// task already loaded it, otherwise loads and stores it.
		final PlatformConfig platformConfig = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);
		extensionTomcatContextInfoProvider = new ExtensionTomcatContextInfoProvider(this.getProject(), platformConfig);
	}

	private void prepareAspects(final Path srcPath, final Path aspectsPath, final Path binariesPath) throws IOException
	{
		// The default aspect is the template for every other aspect. It receives juli, the
		// external Tomcat conf, a temp folder and the Catalina context files from the production
		// packages.
		final Path defaultAspectPath = Files.createDirectory(aspectsPath.resolve("default"));

		Files.createDirectory(Paths.get(platformImageDir, "aspects", "default", "hybris"));
		Files.createDirectory(Paths.get(platformImageDir, "aspects", "default", "tomcat"));

		FileUtils.copyFileToDirectory(Paths.get(externalTomcatDir, "bin", "tomcat-juli.jar").toFile(),
				defaultAspectPath.resolve(Paths.get("tomcat", "bin")).toFile());
		FileUtils.copyDirectory(Paths.get(externalTomcatDir, "conf").toFile(),
				defaultAspectPath.resolve(Paths.get("tomcat", "conf")).toFile());
		FileUtils.forceMkdir(defaultAspectPath.resolve(Paths.get("tomcat", "temp")).toFile());

		FileUtils.copyDirectory(srcPath.resolve(Paths.get("tomcat", "conf", "Catalina")).toFile(),
				defaultAspectPath.resolve(Paths.get("tomcat", "conf", "Catalina")).toFile());

		// Templates are expanded after the external conf is copied, so the expanded server.xml and
		// logging properties replace any copied files of the same name.
		expandServerXmlToAspect(defaultAspectPath);
		expandLoggingPropertiesToAspect(defaultAspectPath);

		//move local.properties into the default aspect and rename it
		FileUtils.moveFile(binariesPath.resolve(Paths.get("hybris", "config", "local.properties")).toFile(),
				defaultAspectPath.resolve(Paths.get("hybris", "conf", "50-local.properties")).toFile());

		//creating non default aspects
		if (StringUtils.isNotBlank(platformImageAspects))
		{
			// Keys are aspect names and values are source folders; an aspect named "default" would
			// make createDirectory throw because that folder already exists.
			final Map<String, String> aspectsMap = fetchAspectsMap();

			for (final Entry<String, String> entry : aspectsMap.entrySet())
			{
				final String aspect = entry.getKey();
				final Path customAspectSourceDir = Paths.get(entry.getValue());
				if (!customAspectSourceDir.toFile().exists())
				{
					throw new BuildException("The folder " + customAspectSourceDir + " defined for the aspect: " + aspect
							+ " does not exist!");
				}

				final Path customAspectPath = Files.createDirectory(aspectsPath.resolve(aspect));
				// The name match ignores case, so "Admin" and "ADMIN" also take the admin path,
				// which copies only the hybris subtree.
				if (aspect.equalsIgnoreCase(ADMIN_ASPECT_NAME))
				{
					generateAdminAspect(defaultAspectPath, customAspectSourceDir, customAspectPath);
				}
				else
				{
					generateAspect(defaultAspectPath, customAspectSourceDir, customAspectPath);
				}

			}
		}
	}

	/**
	 * Adds the global templates properties file first and then any aspect-specific files to one
	 * copy request. doNotCleanTargetDir keeps the conf files already copied into the directory.
	 */
	private void expandLoggingPropertiesToAspect(final Path aspectPath, final File... customProprtyFiles)
	{
		final File aspectTomcatConfDir = aspectPath.resolve(Paths.get("tomcat", "conf")).toFile();
		final Builder paramsBuilder = CopyParams
				.builderForSingleFile(new File(getLoggingPropertiesTemplate()), aspectTomcatConfDir).doNotCleanTargetDir();
		if (StringUtils.isNotBlank(templatesProperties))
		{
			final File propertiesFile = new File(templatesProperties);
			System.out.println("Using template properties: " + propertiesFile);
			paramsBuilder.withCustomPropertiesFile(propertiesFile);
		}

		for (final File f : customProprtyFiles)
		{
			paramsBuilder.withCustomPropertiesFile(f);
		}

		templateCopier.copyFromTemplate(paramsBuilder.build());
	}

	/**
	 * Same assembly as expandLoggingPropertiesToAspect but for the server.xml template; the two
	 * are called as a pair for the default aspect and for any aspect with templates.properties.
	 */
	private void expandServerXmlToAspect(final Path aspectPath, final File... customProprtyFiles)
	{
		final File aspectTomcatConfDir = aspectPath.resolve(Paths.get("tomcat", "conf")).toFile();
		final Builder paramsBuilder = CopyParams
				.builderForSingleFile(new File(getServerXmlTemplate()), aspectTomcatConfDir).doNotCleanTargetDir();

		if (StringUtils.isNotBlank(templatesProperties))
		{
			final File propertiesFile = new File(templatesProperties);
			System.out.println("Using template properties: " + propertiesFile);
			paramsBuilder.withCustomPropertiesFile(propertiesFile);
		}

		for (final File f : customProprtyFiles)
		{
			paramsBuilder.withCustomPropertiesFile(f);
		}

		templateCopier.copyFromTemplate(paramsBuilder.build());
	}

	/**
	 * The admin aspect gets no tomcat folder and no context generation. Its 50-local.properties is
	 * the default one overlaid with the aspect's localProperties.properties, where later maps win
	 * on equal keys.
	 */
	private void generateAdminAspect(final Path defaultAspectPath, final Path customAspectSourceDir,
			final Path customAspectPath) throws IOException
	{
		FileUtils.copyDirectory(defaultAspectPath.resolve("hybris").toFile(), customAspectPath.resolve("hybris").toFile());

		final Map<String, String> aspectDefaultProperties = fetchAspectSpecificProperties(defaultAspectPath
				.resolve(Paths.get("hybris", "conf", "50-local.properties")));
		final Map<String, String> aspectLocalProperties = fetchAspectSpecificProperties(customAspectSourceDir
				.resolve("localProperties.properties"));

		mergeIntoAspectLocalProperties(customAspectPath, aspectDefaultProperties, aspectLocalProperties);
	}

	/**
	 * Starts from a full copy of the default aspect. It then rebuilds Catalina/localhost from
	 * scratch so only enabled web apps get context files.
	 */
	private void generateAspect(final Path defaultAspectPath, final Path customAspectSourceDir, final Path customAspectPath)
			throws IOException
	{
		FileUtils.copyDirectory(defaultAspectPath.toFile(), customAspectPath.toFile());

		final Map<String, String> aspectEnabledWebAppsProperties = fetchAspectSpecificProperties(customAspectSourceDir
				.resolve("enabledWebApps.properties"));
		final Map<String, String> aspectLocalProperties = fetchAspectSpecificProperties(customAspectSourceDir
				.resolve("localProperties.properties"));

		final Path outputDir = customAspectPath.resolve(Paths.get("tomcat", "conf", "Catalina", "localhost"));

		// Cleaning removes the contexts copied from the default aspect; without it disabled web
		// apps would still be deployed.
		FileUtils.cleanDirectory(outputDir.toFile());

		final List<TomcatContextInfo> enabledExtensionsCtxInfo = getEnabledExtensions(aspectLocalProperties,
				aspectEnabledWebAppsProperties);
		generateTomcatContexts.generateWebAppContextsForAspect(enabledExtensionsCtxInfo, outputDir);

		final Map<String, String> aspectDefaultProperties = fetchAspectSpecificProperties(defaultAspectPath
				.resolve(Paths.get("hybris", "conf", "50-local.properties")));

		final File templatePropertiesFile = customAspectSourceDir.resolve("templates.properties").toFile();
		// templates.properties is optional per aspect; when present it re-expands server.xml and
		// logging properties over the copied ones.
		if (templatePropertiesFile.exists())
		{
			expandServerXmlToAspect(customAspectPath, templatePropertiesFile);
			expandLoggingPropertiesToAspect(customAspectPath, templatePropertiesFile);
		}

		final Map<String, String> disabledWebRoots = buildDisabledWebRootsProperties(aspectLocalProperties,
				aspectEnabledWebAppsProperties);
		// Merge order is default, aspect local, then disabled roots. For example, a local
		// "x.webroot=/x" is replaced by "<disabled>" when x is not enabled.
		mergeIntoAspectLocalProperties(customAspectPath, aspectDefaultProperties, aspectLocalProperties, disabledWebRoots);
	}

	/**
	 * Keeps only non-external contexts of tenant "master". If enableAllWebApps is not true, it
	 * further keeps those whose extension is listed in enabledWebApps.
	 */
	private List<TomcatContextInfo> getEnabledExtensions(final Map<String, String> aspectLocalProperties,
			final Map<String, String> aspectEnabledWebAppsProperties)
	{
		final List<TomcatContextInfo> allExtensionsContexts = getRelativeTomcatContextInfoForAllExtensions(aspectLocalProperties);
		final List<TomcatContextInfo> allMasterExts = allExtensionsContexts.stream()
				.filter(i -> !i.isExternal() && "master".equals(i.getTenantId())).collect(Collectors.toList());

		if (isEnableAllWebAppsInactive(aspectEnabledWebAppsProperties))
		{
			final List<String> enabledWebApps = getEnabledWebApps(aspectEnabledWebAppsProperties);

			return allMasterExts.stream().filter(i -> enabledWebApps.contains(i.getExtension())).collect(Collectors.toList());
		}

		return allMasterExts;
	}

	public List<TomcatContextInfo> getRelativeTomcatContextInfoForAllExtensions(
			final Map<String, String> aspectLocalProperties)
	{
		// The aspect's local properties are passed so the provider can resolve context information
		// with the aspect's own settings.
		return extensionTomcatContextInfoProvider.getExtensionsTomcatContextInfo(false, aspectLocalProperties);
	}

	/**
	 * Produces one "<extension>.webroot" = "<disabled>" entry per disabled extension; the map is
	 * empty when all web apps are enabled.
	 */
	public Map<String, String> buildDisabledWebRootsProperties(final Map<String, String> aspectLocalProperties,
			final Map<String, String> aspectEnabledWebAppsProperties)
	{
		final Map<String, String> disabledWebRoots = new HashMap<>();
		final List<String> disabledExtensions = getDisabledExtensions(aspectLocalProperties, aspectEnabledWebAppsProperties);

		for (final String disabledExtension : disabledExtensions)
		{
			disabledWebRoots.put(disabledExtension + ".webroot", "<disabled>");
		}
		return disabledWebRoots;
	}

	/**
	 * Unlike getEnabledExtensions, this does not filter by tenant or external flag. Every
	 * extension missing from enabledWebApps is reported, so with enabledWebApps="a" and extensions
	 * a, b, c it returns [b, c].
	 */
	public List<String> getDisabledExtensions(final Map<String, String> aspectLocalProperties,
			final Map<String, String> aspectEnabledWebAppsProperties)
	{
		final List<TomcatContextInfo> extsCtxInfo = getRelativeTomcatContextInfoForAllExtensions(aspectLocalProperties);

		if (isEnableAllWebAppsInactive(aspectEnabledWebAppsProperties))
		{
			final List<String> enabledWebApps = getEnabledWebApps(aspectEnabledWebAppsProperties);
			return extsCtxInfo.stream().filter(i -> !enabledWebApps.contains(i.getExtension())).map(i -> i.getExtension())
					.collect(Collectors.toList());
		}
		// if all webapps are enabled - disabled list is empty
		return Collections.emptyList();
	}

	/**
	 * A missing key gives null, and parseBoolean(null) is false, so an aspect without
	 * enabledWebApps.properties is treated as not enabling all web apps.
	 */
	private boolean isEnableAllWebAppsInactive(final Map<String, String> aspectEnabledWebAppsProperties)
	{
		final String enableAllWebApps = aspectEnabledWebAppsProperties.get("enableAllWebApps");

		return !Boolean.parseBoolean(enableAllWebApps);
	}

	/**
	 * A blank or missing value yields an empty list, which then disables every extension of the
	 * aspect.
	 */
	private List<String> getEnabledWebApps(final Map<String, String> aspectEnabledWebAppsProperties)
	{
		final String enabledWebApps = aspectEnabledWebAppsProperties.get("enabledWebApps");
		if (StringUtils.isBlank(enabledWebApps))
		{
			return Collections.emptyList();
		}
		return ASPECTS_SPLITTER.splitToList(enabledWebApps);
	}

	/**
	 * putAll overwrites earlier keys, so the argument order decides precedence. The result
	 * replaces any 50-local.properties already copied into the aspect.
	 */
	@SuppressWarnings("unchecked")
	private void mergeIntoAspectLocalProperties(final Path customAspectPath,
			final Map<String, String>... propertiesToMerge) throws IOException
	{
		final Properties mergedProperties = new Properties();
		for (final Map<String, String> properties : propertiesToMerge)
		{
			mergedProperties.putAll(properties);
		}

		try (FileOutputStream output = new FileOutputStream(customAspectPath.resolve(Paths.get("hybris", "conf",
				"50-local.properties")).toFile()))
		{
			mergedProperties.store(output, null);
		}
		catch (final Exception exc)
		{
			// Any failure, including one from opening the file, surfaces as BuildException with
			// only the message.
			throw new BuildException(exc.getMessage());
		}
	}

	/**
	 * Properties keys are unique, so toMap cannot hit a duplicate key; the resulting map has no
	 * defined order, so aspects are built in no fixed order.
	 */
	private Map<String, String> fetchAspectsMap() throws IOException
	{
		try (FileInputStream inputStream = new FileInputStream(platformImageAspects))
		{
			final Properties props = new Properties();
			props.load(inputStream);

			return props.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));
		}
		catch (final Exception exc)
		{
			throw new BuildException(exc.getMessage());
		}

	}

	/**
	 * A missing file is not an error and yields an empty map, which makes the merge fall back to
	 * the default values.
	 */
	private Map<String, String> fetchAspectSpecificProperties(final Path aspectProperties) throws IOException
	{
		Map<String, String> result = new HashMap<String, String>();

		if (!aspectProperties.toFile().exists())
		{
			System.out.println("property file: " + aspectProperties.toString()
					+ " doesn't exist. Default properties will be used for given aspect");
			return result;
		}

		try (FileInputStream inputStream = new FileInputStream(aspectProperties.toFile()))
		{
			final Properties props = new Properties();
			props.load(inputStream);

			result = props.entrySet().stream()
					.collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));
		}
		catch (final Exception exc)
		{
			throw new BuildException(exc.getMessage());
		}

		return result;
	}

	/**
	 * Fills binaries/hybris with bin and config. It fills binaries/tomcat with the external
	 * Tomcat's bin and lib, its LICENSE, the packaged tomcat/lib, and any custom Tomcat files,
	 * then adds ytools.
	 */
	private void prepareBinaries(final Path srcPath, final Path binariesPath) throws IOException
	{
		final Path binariesHybrisPath = binariesPath.resolve("hybris");
		FileUtils.copyDirectory(srcPath.resolve("bin").toFile(), binariesHybrisPath.resolve("bin").toFile());
		FileUtils.copyDirectory(srcPath.resolve("config").toFile(), binariesHybrisPath.resolve("config").toFile());

		// Path.resolve returns externalTomcatDir itself when it is absolute, otherwise resolves it
		// under the production packages directory.
		FileUtils.copyDirectory(srcPath.resolve(Paths.get(externalTomcatDir, "bin")).toFile(),
				binariesPath.resolve(Paths.get("tomcat", "bin")).toFile());
		FileUtils.copyDirectory(srcPath.resolve(Paths.get(externalTomcatDir, "lib")).toFile(),
				binariesPath.resolve(Paths.get("tomcat", "lib")).toFile());
		FileUtils.copyFileToDirectory(Paths.get(externalTomcatDir, "LICENSE").toFile(),
				binariesPath.resolve(Paths.get("tomcat")).toFile());

		// Copied after the external lib, so same-named jars from the production packages overwrite
		// the external ones.
		FileUtils.copyDirectory(srcPath.resolve(Paths.get("tomcat", "lib")).toFile(),
				binariesPath.resolve(Paths.get("tomcat", "lib")).toFile());

		// Resolved against the production packages directory; when that folder is missing the step
		// is skipped without a message.
		final File customTomcatFilesDir = srcPath.resolve(Paths.get(customTomcatFiles)).toFile();
		if (customTomcatFilesDir.exists())
		{
			FileUtils.copyDirectory(srcPath.resolve(Paths.get(customTomcatFiles)).toFile(),
					binariesPath.resolve(Paths.get("tomcat")).toFile());
		}

		FileUtils.copyDirectory(new File(getPlatformImageResourceDir(), "ytools"),
				binariesPath.resolve(Paths.get("ytools")).toFile());
	}

	/**
	 * Expands the whole dockerbasics template directory into the image root while keeping the
	 * binaries folder already there.
	 */
	private void prepareDockerBasics(final Path targetPath)
	{
		final CopyParams.Builder paramsBuilder = CopyParams
				.builderForDirectory(new File(getPlatformImageResourceDir(), "dockerbasics"), targetPath.toFile())
				.doNotCleanTargetDir();

		if (StringUtils.isNotBlank(templatesProperties))
		{
			final File propertiesFile = new File(templatesProperties);
			System.out.println("Using template properties: " + propertiesFile);
			paramsBuilder.withCustomPropertiesFile(propertiesFile);
		}

		templateCopier.copyFromTemplate(paramsBuilder.build());
	}

	private File getPlatformImageResourceDir()
	{
		// File(parent, child) joins the constant's leading slash under platformhome rather than
		// treating it as an absolute path.
		return new File(getPlatformHome(), PLATFORM_IMAGE_RESOURCE_DIR);
	}

	protected String getPlatformHome()
	{
		// Returns null when the Ant property platformhome is not set.
		return getProject().getProperty("platformhome");
	}

	public String getProductionPackagesDir()
	{
		return productionPackagesDir;
	}

	public void setProductionPackagesDir(final String productionPackagesDir)
	{
		this.productionPackagesDir = productionPackagesDir;
	}

	public String getPlatformImageDir()
	{
		return platformImageDir;
	}

	public void setPlatformImageDir(final String platformImageDir)
	{
		this.platformImageDir = platformImageDir;
	}

	public String getExternalTomcatDir()
	{
		return externalTomcatDir;
	}

	public void setExternalTomcatDir(final String externalTomcatDir)
	{
		this.externalTomcatDir = externalTomcatDir;
	}

	public String getServerXmlTemplate()
	{
		return serverXmlTemplate;
	}

	public void setServerXmlTemplate(final String serverXmlTemplate)
	{
		this.serverXmlTemplate = serverXmlTemplate;
	}

	public String getLoggingPropertiesTemplate()
	{
		return loggingPropertiesTemplate;
	}

	public void setLoggingPropertiesTemplate(final String loggingPropertiesTemplate)
	{
		this.loggingPropertiesTemplate = loggingPropertiesTemplate;
	}

	public String getPlatformImageAspects()
	{
		return platformImageAspects;
	}

	public void setPlatformImageAspects(final String platformImageAspects)
	{
		this.platformImageAspects = platformImageAspects;
	}

	public String getCustomTomcatFiles()
	{
		return customTomcatFiles;
	}

	public void setCustomTomcatFiles(final String customTomcatFiles)
	{
		this.customTomcatFiles = customTomcatFiles;
	}

	public String getTemplatesProperties()
	{
		return templatesProperties;
	}

	public void setTemplatesProperties(final String templatesProperties)
	{
		this.templatesProperties = templatesProperties;
	}
}
