/*
 * Turns the platform configuration into Ant build properties and references that later targets
 * read. The first execute on a project sets a marker property and runs setAllProperties, which
 * loads runtime properties and a chain of property files, then walks the extensions in build order
 * to publish paths, metadata, web module XML fragments, Tomcat AJP connector snippets and the
 * build classpath. Any later execute on the same project only recomputes build.classpath. Two
 * instance maps carry state between helpers: usedWebroots rejects web roots that are claimed
 * twice, and extensionClassPathMap caches per-extension classpath entries for strict compilation
 * mode.
 */
package de.hybris.ant.taskdefs;

import static de.hybris.ant.taskdefs.internal.context.Properties.TOMCAT_CONTEXTS;

import com.google.common.base.Joiner;

import de.hybris.ant.util.SystemTrayBuildLogger;
import de.hybris.bootstrap.config.AbstractExtensionModule;
import de.hybris.bootstrap.config.BootstrapConfigException;
import de.hybris.bootstrap.config.ConfigUtil;
import de.hybris.bootstrap.config.CoreExtensionModule;
import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.HMCExtensionModule;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.config.TenantInfo;
import de.hybris.bootstrap.config.WebExtensionModule;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.taskdefs.XmlProperty;

/**
 * this task interprets own description files and sets the info as build properties
 */
@SuppressWarnings("deprecation")
public class SetPlatformProperties extends Task
{
	/**
	 * Key suffix used to read the deployment mode property of a core plus extension (&lt;extension&gt;.deployment.mode)
	 * 
	 * @see de.hybris.bootstrap.config.ExtensionInfo
	 */
	public static final String COREPLUS_EXTENSION_MODE = ".deployment.mode";
	/**
	 * Key suffix used to read the endpoint property of a core plus extension (&lt;extension&gt;.endpoint)
	 * 
	 * @see de.hybris.bootstrap.config.ExtensionInfo
	 */
	public static final String COREPLUS_EXTENSION_ENDPOINT = ".endpoint";
	public static final String PRODUCTION_GENERATE_CONTEXTES = "production.generate.contextes";

	/**
	 * Property holding a comma-separated list of target names. If any of these names occurs in the
	 * invoked targets, dbDriverValidationEnabled becomes "true".
	 */
	private final static String TARGETS_WITH_DBDRIVER_VALIDATION = "targets.required.dbdriver.validation";
	/**
	 * Static, so it is shared by every instance of this task in the JVM and stays true after the
	 * first full run.
	 */
	private static boolean alreadyWroteHJProperties = false;

	/**
	 * Maps each claimed web root to the name of the extension that claimed it.
	 * checkDuplicateAndRegisterWebRoot fills it and checkDefaultWebroot reads it. An empty web
	 * root is stored under "/".
	 */
	private final Map<String, String> usedWebroots = new HashMap<String,String>();
	/**
	 * Classpath entries per extension, filled in strict compilation mode by buildClassPath. The
	 * null key holds the combined JSP compilation classpath of extensions that have an HMC module.
	 */
	private final Map<ExtensionInfo, List<String>> extensionClassPathMap = new HashMap<ExtensionInfo, List<String>>();
	/**
	 * Ant stores the targets named on the command line under this property, and isInCommandLine
	 * searches its value.
	 */
	private static final String ANT_PROJECT_INVOKED_TARGETS = "ant.project.invoked-targets";

	/**
	 * The marker property makes the full setup run once per project. A BootstrapConfigException
	 * becomes a BuildException that carries only its message. Any other exception, including the
	 * BuildExceptions thrown inside setAllProperties, is printed with its stack trace and then
	 * wrapped.
	 */
	@SuppressWarnings("boxing")
	public void execute() throws BuildException
	{

		if (getProject().getProperty("setplatformprops_executed") == null)
		{
			// The marker is set before any work starts, so a second call in the same project
			// always takes the refresh branch.
			getProject().setProperty("setplatformprops_executed", "true");
			getProject().setProperty("ytasksloaded", "true");

			// This is decided before any configuration file is loaded, so only a
			// targets.required.dbdriver.validation value that already exists at this point counts.
			// If the property is unset, the result is "false".
			getProject().setProperty("dbDriverValidationEnabled", isDbDriverValidationNecessary() ? "true" : "false");

			try
			{
				// The match is a substring test, so any invoked target whose name contains
				// "extgen" turns this mode on. The flag is set both as an Ant property and as a
				// JVM system property.
				if (isInCommandLine("extgen"))
				{
					System.out.println("Starting platform in extgen mode...");
					getProject().setProperty("extgen.mode", "true");
					System.setProperty("extgen.mode", "true");

					// HYBRIS_BIN_DIR is only a default. A scan directory that was already given is
					// kept.
					if (getProject().getProperty("platform.extensions.scan.dirs") == null)
					{
						getProject().setProperty("platform.extensions.scan.dirs", getProject().getProperty("HYBRIS_BIN_DIR"));
					}
				}

				if (isInCommandLine("modulegen"))
				{
					System.out.println("Starting platform in modulegen mode...");
					getProject().setProperty("modulegen.mode", "true");
					System.setProperty("modulegen.mode", "true");
					if (getProject().getProperty("platform.extensions.scan.dirs") == null)
					{
						getProject().setProperty("platform.extensions.scan.dirs", getProject().getProperty("HYBRIS_BIN_DIR"));
					}
				}

				// log4j.properties is only chosen when the root logger has no appenders yet, so a
				// log4j setup that is already in place is left untouched.
				if (!isLog4jConfigSet())
				{
					System.setProperty("log4j.configuration", "log4j.properties");
				}

				setAllProperties();
			}
			catch (final BootstrapConfigException e)
			{
				throw new BuildException(e.getMessage());
			}

			catch (final Exception e)
			{
				System.err.println(e.getMessage());

				e.printStackTrace(System.err);
				throw new BuildException(e);
			}
		}
		else
		{
			System.err.println("######################################### ----------- ###################################");
			// Later runs skip all property loading and only bring build.classpath up to date with
			// the current extension set.
			resfreshClassPath();
		}
	}

	/**
	 * Finds ant.project.invoked-targets among the project properties and checks whether its String
	 * value contains arg. Example: with invoked targets "clean,all", arg "all" gives true, and so
	 * does "al". If the property is absent, the result is false. A null arg throws
	 * NullPointerException.
	 */
	protected boolean isInCommandLine(final String arg)
	{
		Objects.requireNonNull(arg);
		return getProject().getProperties()//
				.entrySet()//
				.stream()//
				.filter(e -> ANT_PROJECT_INVOKED_TARGETS.equals(e.getKey()))//
				.filter(e -> e.getValue() instanceof String)//
				.anyMatch(e -> ((String) e.getValue()).contains(arg));
	}

	/**
	 * Refreshes the classpath. This is required when changes in extensions have occurred and the build classpath has to be
	 * updated.
	 */
	void resfreshClassPath()
	{
		final PlatformConfig platformConfig = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);

		final String oldClassPath = getProject().getProperty("build.classpath");
		final String newClassPath = buildClassPath(platformConfig);

		// Paths are compared ignoring case. The property is only replaced, and the message only
		// logged, when there was no classpath before or the new one differs.
		if (null == oldClassPath || !oldClassPath.equalsIgnoreCase(newClassPath))
		{
			log("Refreshing classpath after changes...");
			getProject().setProperty("build.classpath", newClassPath);
		}
	}

	/**
	 * Order matters throughout. Values set through Project.setProperty replace earlier ones,
	 * except user properties given on the command line. The Ant property and xmlproperty tasks
	 * never overwrite an existing property, so whatever was set first wins. The method sets
	 * runtime properties and the computed paths first, then loads the property files, then the
	 * per-extension data, and finally the derived XML fragments, the connectors and the classpath.
	 * Web root conflicts and an unknown core plus deployment mode abort the build through
	 * exceptions.
	 */
	void setAllProperties() throws BootstrapConfigException
	{
		final PlatformConfig platformConfig = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);

		// add extensionsinfo xml as string
		getProject().setProperty("extensions.info",
				platformConfig.getExtensionSetupInfo(getProject().getProperty("hybris.build.version")));

		// Without an explicit tenant the master tenant is used.
		if (getProject().getProperty("tenant") == null)
		{
			getProject().setProperty("tenant", "master");
		}

		final Properties props = new Properties();
		ConfigUtil.loadRuntimeProperties(props, platformConfig);
		// These values go in through Project.setProperty before any property file is read. The
		// property files loaded later cannot override them.
		for (final Object key : props.keySet())
		{
			getProject().setProperty((String) key, (String) props.get(key));
		}


		// get the java home, stripping a trailing jre folder to reach the jdk
		final String javahome = System.getProperty("java.home"); // <jdk>/jre
		// jdk.home receives the raw java.home value. Only the tools.jar path below uses the
		// stripped JDK directory.
		getProject().setProperty("jdk.home", javahome);
		String jdkhome = javahome;
		// Removing four characters drops the separator as well. Example: "/opt/jdk/jre" becomes
		// "/opt/jdk", so tools.jar resolves to "/opt/jdk/lib/tools.jar". The file's existence is
		// not checked.
		if (javahome.endsWith("jre"))
		{
			jdkhome = javahome.substring(0, javahome.length() - 4); // <jdk>
		}
		getProject().setProperty("tools.jar", new File(new File(jdkhome, "lib"), "tools.jar").getAbsolutePath());

		// the default way to get the platform home
		String jakartahome = null;
		String jakartahomeurl = null;
		try
		{
			// The canonical path resolves ".." and symbolic links. If that fails with IOException,
			// the catch block below falls back to the absolute path. The URL form comes from
			// File.toURI, for example "file:/opt/platform/", with a trailing slash when the
			// directory exists.
			jakartahome = platformConfig.getPlatformHome().getCanonicalPath();
			jakartahomeurl = platformConfig.getPlatformHome().getCanonicalFile().toURI().toURL().toString();
			getProject().setProperty("platformhome", jakartahome);
			// Backslashes become forward slashes. Example: "C:\p\platform" becomes
			// "C:/p/platform".
			getProject().setProperty("platformhome_unix_slash", jakartahome.replace('\\', '/'));
			getProject().setProperty("platformhome.url", jakartahomeurl);
		}
		catch (final IOException e)
		{
			jakartahome = platformConfig.getPlatformHome().getAbsolutePath();
			getProject().setProperty("platformhome", jakartahome);
			getProject().setProperty("platformhome_unix_slash", jakartahome.replace('\\', '/'));
			try
			{
				jakartahomeurl = platformConfig.getPlatformHome().getAbsoluteFile().toURI().toURL().toString();
				getProject().setProperty("platformhome.url", jakartahomeurl);
			}
			catch (final MalformedURLException mfe)
			{
				// Only a malformed URL for the absolute path stops the build here. The
				// canonical-path failure itself is tolerated.
				throw new BuildException(mfe.getMessage());
			}
		}
		// read properties from build.number
		Property prop = (Property) getProject().createTask("property");
		// The files are loaded in this order: build.number, bootstrap/project.properties, the
		// local config, resources/advanced.properties and the platform project.properties. Because
		// the property task keeps existing values, a key defined in several of them takes its
		// value from the earliest file.
		prop.init();
		prop.setFile(new File(platformConfig.getPlatformHome(), "build.number"));
		prop.execute();

		// Load bootstrap config.
		prop = (Property) getProject().createTask("property");
		prop.init();
		prop.setFile(new File(new File(platformConfig.getPlatformHome(), "bootstrap"), "project.properties"));
		prop.execute();

		// Load local config.
		String config = getProject().getProperty("useconfig");
		// useconfig picks the file local<useconfig>.properties in the config directory. Example:
		// useconfig=dev loads localdev.properties, and without useconfig local.properties is
		// loaded.
		if (config == null)
		{
			config = "";
		}
		final File f = new File(platformConfig.getSystemConfig().getConfigDir(), "local" + config + ".properties");
		// Only a missing named config fails the build. A missing default local.properties is still
		// handed to the property task.
		if (!f.exists() && !"".equals(config))
		{
			System.out.println("***");
			System.out.println("you have given the 'useconfig' parameter, but the file " + f.getAbsolutePath()
					+ " does not exist.");
			System.out
					.println("make sure it exist, use a different config, or don't give the useconfig parameter and use the default local.properties.");
			System.out.println("***");
			throw new BuildException("see error below");
		}
		prop = (Property) getProject().createTask("property");
		prop.init();
		prop.setFile(f);
		prop.execute();

		// Load advanced properties
		prop = (Property) getProject().createTask("property");
		prop.init();
		prop.setFile(new File(new File(platformConfig.getPlatformHome(), "resources"), "advanced.properties"));
		prop.execute();

		// Load platform config
		prop = (Property) getProject().createTask("property");
		prop.init();
		prop.setFile(new File(platformConfig.getPlatformHome(), "project.properties"));
		prop.execute();

		// set again to ensure the right value
		getProject().setProperty("platformhome", jakartahome);
		getProject().setProperty("platformhome.url", jakartahomeurl);

		if (getProject().getProperty("platformhome") == null)
		{
			throw new BuildException("environment variable 'platformhome' is not set. check your project.properties");
		}

		final String tomcatHome = getProject().getProperty("bundled.tomcat.home");
		// The generic bundled.server.* keys mirror the Tomcat ones. The base falls back to the
		// home when bundled.tomcat.base is unset, and the config dir is <configDir>/tomcat.
		getProject().setProperty("bundled.server.home", tomcatHome);
		final String tomcatBase = getProject().getProperty("bundled.tomcat.base");
		getProject().setProperty("bundled.server.base", tomcatBase == null ? tomcatHome : tomcatBase);
		getProject().setProperty("bundled.server.config", platformConfig.getSystemConfig().getConfigDir() + "/tomcat");

		// Read in extension info
		for (final ExtensionInfo info : platformConfig.getExtensionInfosInBuildOrder())
		{
			// External extensions only contribute meta properties. For the others, extension.xml
			// is read with its root element dropped, its attributes treated like nested elements
			// and every key prefixed with ext.<name>. Example: an attribute name on an extension
			// element becomes ext.<name>.extension.name.
			if (info.isExternalExtension())
			{ // is it an external extension?
				setMetaProperties(info);
			}
			else
			{
				final XmlProperty xp = (XmlProperty) getProject().createTask("xmlproperty");
				xp.init();
				xp.setFile(info.getConfigFile());
				xp.setKeeproot(false);
				xp.setPrefix("ext." + info.getName());
				xp.setCollapseAttributes(true);
				xp.execute();

				// Properties from extension.xml which are not already existent
				// (as xmlproperty places in first-win mode)
				setMetaProperties(info);
			}
		}

		// Builds groups separated by ";" with the names in each group separated by ",". Trace for
		// groups [a,b] and [c]: "a,b," becomes "a,b" and then "a,b;". Next, "a,b;c," becomes
		// "a,b;c;", and the final trim gives "a,b;c".
		String extNamesParallel = ""; // contains extension groups, separated
		// by ";"
		// Parallel extensions.
		for (final List<ExtensionInfo> group : platformConfig.getExtensionInfosInBuildOrderParallel())
		{
			for (final ExtensionInfo info : group)
			{
				extNamesParallel += info.getName() + ",";
			}
			if (extNamesParallel.endsWith(","))
			{
				extNamesParallel = extNamesParallel.substring(0, extNamesParallel.length() - 1);
			}
			extNamesParallel += ";";
		}
		if (extNamesParallel.endsWith(";"))
		{
			extNamesParallel = extNamesParallel.substring(0, extNamesParallel.length() - 1);
		}


		final Collection<ExtensionInfo> extensionInfos = platformConfig.getExtensionInfosInBuildOrder();
		String extensionwebmodules = "";
		String extensionearwebmodules = "";
		String extensionearwebmoduleswithoutmedia = "";

		// The path from the bundled server home to the platform home is prefixed with
		// "${catalina.home}/". Example: server home /p/platform/tomcat and platform home
		// /p/platform give "${catalina.home}/..".
		final String platformhome_relative = buildRelativePathFromTomcatBinToPathFromProperty("platformhome");
		// Accumulates one <extension class="..."/> line per HMC class. Classes from
		// hmc.additional.extensionclasses come first, trimmed, followed by those of extensions
		// with an HMC module in build order.
		String hmcextensions = "<extensions>\n";

		// set additional classes, found in property
		// hmc.additional.extensionclasses
		final String additonalClassNames = project.getProperty("hmc.additional.extensionclasses");
		if (additonalClassNames != null && additonalClassNames.length() > 0)
		{
			for (final String className : additonalClassNames.split(","))
			{
				hmcextensions += "\n<extension class=\"" + className.trim() + "\"/>";
			}
		}

		for (final Iterator<ExtensionInfo> it = extensionInfos.iterator(); it.hasNext();)
		{
			final ExtensionInfo info = it.next();

			if (info.isExternalExtension())
			{

				// An external extension always claims "/<name>" as its web root and is marked as a
				// war extension. Its production path is relative to the bin dir. Example: bin dir
				// /b and name x give "custom/x".
				checkDuplicateAndRegisterWebRoot(info, "/" + info.getName());

				getProject().setProperty("ext." + info.getName() + ".warextension", "true");
				getProject().setProperty("ext." + info.getName() + ".path", info.getMeta("war"));
				getProject().setProperty(
						"ext." + info.getName() + ".productionpath",
						buildRelativePath(platformConfig.getSystemConfig().getBinDir(),
								new File(platformConfig.getSystemConfig().getBinDir(), "/custom/" + info.getName())));
			}
			else
			{
				// create project properties from extension
				prop = (Property) getProject().createTask("property");
				prop.init();
				// The extension's own project.properties is loaded after the platform and local
				// files, so its values only fill keys that are still unset.
				prop.setFile(new File(info.getExtensionDirectory(), "project.properties"));
				prop.execute();

				// add a property for each extensions install status
				getProject().setProperty("ext." + info.getName() + ".installed", "true");

				// all extensions path
				getProject().setProperty("ext." + info.getName() + ".path", info.getExtensionDirectory().getAbsolutePath());

				// create some initial production properties
				final String path = buildRelativePath(platformConfig.getSystemConfig().getBinDir(), info.getExtensionDirectory());

				// ".." segments are removed from the bin-relative path before it is placed under
				// the production output bin. Example: "custom/shop" gives <out>/bin/custom/shop,
				// and "../ext/x" gives <out>/bin/ext/x.
				final File earPath = new File(new File(getProject().getProperty("production.output.path"), "bin"), path.replace("..",
						""));
				// Extensions whose directory lies outside the platform bin dir get a production
				// path of <out>/bin/<package>/<name> when ext.<name>.package is set, or
				// <out>/bin/custom/<name> otherwise.
				if (isExtensionOutsidePlatform(platformConfig, info))
				{
					final File productionPlatformHome = getTargetProductionBinDir(getProject());
					final File targetExtLocation = new File(productionPlatformHome, getRelativeTargetDirForExtension(info.getName()));
					getProject().setProperty("ext." + info.getName() + ".productionpath", targetExtLocation.getAbsolutePath());
				}
				else
				{
					getProject().setProperty("ext." + info.getName() + ".productionpath", earPath.getAbsolutePath());
				}

				// create module properties
				CoreExtensionModule coremod = null;
				WebExtensionModule webmod = null;
				HMCExtensionModule hmcmod = null;

				// Only the last module of each kind is kept when an extension lists more than one.
				for (final Iterator<AbstractExtensionModule> moduleIterator = info.getModules().iterator(); moduleIterator.hasNext();)
				{
					final Object module = moduleIterator.next();
					if (module instanceof CoreExtensionModule)
					{
						coremod = (CoreExtensionModule) module;
					}
					else if (module instanceof WebExtensionModule)
					{
						webmod = (WebExtensionModule) module;
					}
					else if (module instanceof HMCExtensionModule)
					{
						hmcmod = (HMCExtensionModule) module;
					}
				}

				// generate core module properties
				if ((coremod != null) && coremod.isGenerate())
				{
					getProject().setProperty("ext." + info.getName() + ".extension.classprefix", info.getClassPrefix());
					getProject().setProperty("ext." + info.getName() + ".extension.managername", info.getManagerName());
					getProject().setProperty("ext." + info.getName() + ".extension.managersuperclass", info.getManagerSuperclass());
				}

				// get configured required extensions
				getProject().setProperty("required.extensions.for." + info.getName(), info.getAllConfiguredRequiredExtensionsString());
				// get all required extensions
				getProject().setProperty("all.required.extensions.for." + info.getName(), info.getAllRequiredExtensionsString());

				getProject().setProperty("ext." + info.getName() + ".extension.isoldstyleextension",
						Boolean.toString(info.isOldStyleExtension()));

				// core module
				if (coremod != null)
				{
					getProject().setProperty("ext." + info.getName() + ".coremodule.available", "available");
				    final File coreSrc = new File(info.getExtensionDirectory(), "src");
				    // Without a src folder the extension counts as binary. The expected client and
				    // server jars under bin are published as <name>client.jar and
				    // <name>server.jar, whether or not they exist.
				    if(!coreSrc.exists()) {
					// binary mode
					final File clientloc = new File(new File(info.getExtensionDirectory(), "bin"), info.getName() + "client.jar");
					final File serverloc = new File(new File(info.getExtensionDirectory(), "bin"), info.getName() + "server.jar");
					getProject().setProperty(info.getName() + "server.jar", serverloc.getAbsolutePath());
					getProject().setProperty(info.getName() + "client.jar", clientloc.getAbsolutePath());
				    }
				    
					getProject().setProperty("ext." + info.getName() + ".extension.coremodule.generated",
							Boolean.toString(coremod.isGenerate()));
					getProject().setProperty("ext." + info.getName() + ".extension.coremodule.sourceavailable",
							Boolean.toString(coremod.isSourceAvailable()));

				}

				if (hmcmod != null)
				{
					getProject().setProperty("ext." + info.getName() + ".hmcmodule.available", "available");
					getProject().setProperty("ext." + info.getName() + ".extension.hmcmodule.sourceavailable",
							Boolean.toString(hmcmod.isSourceAvailable()));
					hmcextensions += "\n<extension class=\"" + hmcmod.getExtensionClassName() + "\"/>";
				}

				// web module :)
				if (webmod != null)
				{
					// The master tenant always comes first. Core plus extensions stay on master
					// only, while other extensions also get one web root per configured tenant,
					// taken from that tenant's web mapping.
					final Map<String, TenantInfo> tenantInfos = platformConfig.getTenantInfos();
					final List<String> tenantIds = new ArrayList<>(tenantInfos.size() + 1);
					tenantIds.add("master");
					if (!info.isCorePlusExtension()) {
						tenantIds.addAll(tenantInfos.keySet());
					}
					for (final String tenantId : tenantIds) {
						final TenantInfo tenantInfo = tenantInfos.get(tenantId);
						final String webroot = getMappedWebrootIfAvailable(info, webmod, tenantInfo, tenantId);
						// A null web root means there is no mapping for this tenant or the web
						// root is disabled, so no module entry is written for it.
						if (webroot == null) {
							continue;
						}
						// For core plus extensions, shouldCreateWebContextEntry may skip the
						// context or throw IllegalArgumentException, which execute turns into a
						// BuildException.
						if (info.isCorePlusExtension() && !shouldCreateWebContextEntry(info.getName())) {
							log("Skipping creating servlet context (" + webroot + ") for extension <" + info.getName() + ">"
									, Project.MSG_WARN);
							continue;
						}
						// The web root is registered before anything is published, so a duplicate
						// stops the build before its module fragments are added.
						checkDuplicateAndRegisterWebRoot(info, webroot);
						getProject().setProperty("ext." + info.getName() + ".extension.webmodule.sourceavailable",
								Boolean.toString(webmod.isSourceAvailable()));

						getProject().setProperty("ext." + info.getName() + ".webmodule.available", "available");

						// extension web modules
						extensionwebmodules = buildExtensionWebModules(extensionwebmodules, info, webroot);

						//extension ear web modules
						extensionearwebmodules = buildExtensionEarWebModules(extensionearwebmodules, info, webroot);

						// generate ear file for all locations but not media
						if (!"/medias".equals(webroot)) {
							extensionearwebmoduleswithoutmedia = buildExtensionEarWebModulesWithoutMedia(extensionearwebmoduleswithoutmedia, info, webroot);
						}
					}
				}
			}
		}

		// check default webroot
		checkDefaultWebroot();

		// set properties
		hmcextensions += "\n</extensions>";
		getProject().setProperty("platformhome.relative", platformhome_relative);
		getProject().setProperty("extension.names.parallel", extNamesParallel);

		getProject().setProperty("extensions.hmcextensions", hmcextensions);

		getProject().setProperty("extensions.webmodules", extensionwebmodules);
		getProject().setProperty("extensions.ear.webmodules", extensionearwebmodules);
		getProject().setProperty("extensions.ear.webmodules.withoutmedia", extensionearwebmoduleswithoutmedia);

		// register the tomcat context data of all extensions
		getProject().addReference(TOMCAT_CONTEXTS, getTomcatContextData(platformConfig));

		getProject().setProperty("tomcat.webapps.insight", "");

		// build some AJP connector specific stuff
		getProject().setProperty("tomcat.connectors.ajp.secure", buildSecureAJPConnector());
		getProject().setProperty("tomcat.connectors.ajp.plain", buildPlainAJPConnector());

		getProject().setProperty("build.classpath", buildClassPath(platformConfig));

		// escape database url in order to prevent xml syntax errors
		final String dbUrl = getProject().getProperty("db.url");
		if (dbUrl != null)
		{
			// Example: "&" in the URL becomes "&amp;".
			getProject().setProperty("db.url.XMLENCODED", StringEscapeUtils.escapeXml(dbUrl));
		}

		//escape database password in order to prevent xml syntax errors
		final String dbPassword = getProject().getProperty("db.password");
		if (dbPassword != null)
		{
			//first unescape the password to circumvent the case where the password was read from the local.properties which already escapes it
			final String unescapedDbPassword = ConfigUtil.unescapeProperty(dbPassword);
			getProject().setProperty("db.password.XMLENCODED", StringEscapeUtils.escapeXml(unescapedDbPassword));
			getProject().setProperty("db.password", unescapedDbPassword);
		}

		//set absolute path for the media.read.dir property
		final String origMediaReadDir = getProject().getProperty("media.read.dir");
		if (origMediaReadDir != null)
		{
			// ${...} references are expanded before the path is made absolute. A relative result
			// resolves against the JVM's working directory.
			final String mediaReadDir = getProject().replaceProperties(origMediaReadDir);
			getProject().setProperty("media.read.dir", new File(mediaReadDir).getAbsolutePath());
		}

		if (!alreadyWroteHJProperties)
		{
			alreadyWroteHJProperties = true;
		}

		// growl listener
		final SystemTrayBuildLogger growlListener = new SystemTrayBuildLogger(platformConfig.getPlatformHome());
		// redirect to system err and system out
		growlListener.setErrorPrintStream(System.err);
		growlListener.setOutputPrintStream(System.out);

		getProject().addBuildListener(growlListener);

	}

	/**
	 * Returns <production.output.path>/bin. If that property is unset, the File constructor
	 * receives null and throws NullPointerException.
	 */
	public static File getTargetProductionBinDir(final Project project)
	{
		final String outputPath = project.getProperty("production.output.path");
		return new File(new File(outputPath), "bin");
	}

	/**
	 * Path.startsWith compares whole name elements and does not resolve links. Example:
	 * /b/binx/shop is not under /b/bin, so it counts as outside the platform.
	 */
	private boolean isExtensionOutsidePlatform(final PlatformConfig platformConfig, final ExtensionInfo info)
	{
		final Path extensionPath = info.getExtensionDirectory().toPath();
		final Path platformBinPath = platformConfig.getSystemConfig().getBinDir().toPath();
		return !extensionPath.startsWith(platformBinPath);
	}

	/**
	 * Returns a path with a leading slash that is used as a child of the production bin dir.
	 * Example: package "vendor" and extension "shop" give "/vendor/shop", and with no package
	 * "/custom/shop".
	 */
	private String getRelativeTargetDirForExtension(final String extName)
	{
	   final String packageProperty = getProject().getProperty("ext." + extName + ".package");
	   if (StringUtils.isNotBlank(packageProperty))
	   {
	      return "/"+packageProperty+"/"+extName; //NOSONAR
	   }
	   return "/custom/" + extName; //NOSONAR
   }

	/**
	 * Each meta entry becomes ext.<name>.extension.meta.<key> and is set with Project.setProperty,
	 * replacing earlier values of the same key.
	 */
	private void setMetaProperties(final ExtensionInfo info)
	{
		for (final Map.Entry<String, String> metaEntry : info.getMetaMap().entrySet())
		{
			// we use ".path" to identify existing extensions so we have to be
			// sure not to alter
			// this property with meta-properties
			getProject().setProperty("ext." + info.getName() + ".extension.meta." + metaEntry.getKey(), metaEntry.getValue());
		}
	}


	/**
	 * Checks webroots
	 */
	private void checkDefaultWebroot()
	{
		if (!usedWebroots.containsKey("/"))
		{
			log("There is no extension with web root set to \"/\".");
		}
	}

	/**
	 * Asks the context provider for the context info of all extensions and keeps only each
	 * context's data map, in the provider's order.
	 */
	private List<Map<String, Object>> getTomcatContextData(final PlatformConfig platformConfig)
	{
		final ExtensionTomcatContextInfoProvider ctxGenerator = new ExtensionTomcatContextInfoProvider(getProject(), platformConfig);
		final List<ExtensionTomcatContextInfoProvider.TomcatContextInfo> ctxes = ctxGenerator.getExtensionsTomcatContextInfo(true,
				Collections.emptyMap());
		return ctxes.stream()//
				.map(i -> i.getTomcatContext())//
				.map(i -> i.getContextData())//
				.collect(Collectors.toList());
	}
	/**
	 * Decides whether a servlet context entry is created for a core plus extension, depending on its deployment mode and
	 * endpoint.
	 */
	private boolean shouldCreateWebContextEntry(final String platformExtensioName)
	{
		// The deployment mode is read from <ext>.deployment.mode and compared ignoring case. For
		// "ondemand", a non-blank <ext>.endpoint returns false and a missing one throws. For
		// "onpremise", a non-blank endpoint returns false, otherwise true. "embedded" always
		// returns true. Any other value, including an unset mode, throws IllegalArgumentException.
		final String mode = getProject().getProperty(platformExtensioName + SetPlatformProperties.COREPLUS_EXTENSION_MODE);
		if ("ondemand".equalsIgnoreCase(mode))
		{
			final String endpoint = getProject().getProperty(platformExtensioName + SetPlatformProperties.COREPLUS_EXTENSION_ENDPOINT);
			if (StringUtils.isNotBlank(endpoint))
			{
				log(" Core plus client mode for extension <" + platformExtensioName + "> is 'ondemand', however there was end point defined. There will be no context configured (in server.xml) for it on behalf of platform", Project.MSG_DEBUG);
				return false;
			}
			else
			{
				throw new IllegalArgumentException("There should be defined external end point <" + platformExtensioName + SetPlatformProperties.COREPLUS_EXTENSION_ENDPOINT + "> since extension is in mode 'ondemand'");
			}
		}
		else if ("onpremise".equalsIgnoreCase(mode))
		{
			final String endpoint = getProject().getProperty(platformExtensioName + SetPlatformProperties.COREPLUS_EXTENSION_ENDPOINT);
			if (StringUtils.isNotBlank(endpoint))
			{
				log(" Core plus client mode for extension <" + platformExtensioName + "> is 'onpremise', however there was end point defined. There will be no context configured (in server.xml) for it on behalf of platform", Project.MSG_DEBUG);
				return false;
			}
			else
			{
				return true;
			}
		}
		else if ("embedded".equalsIgnoreCase(mode))
		{
			return true;
		}
		else
		{
			throw new IllegalArgumentException("Unknown mode <" + mode + "> found for extension <" + platformExtensioName + ">");
		}
	}

	/**
	 * An empty web root is checked and registered as "/", so "" and "/" collide. Example: if A
	 * registers "/" and B then registers "", the recursive call fails with a message naming "/"
	 * and A. The first conflict throws BuildException.
	 */
	private void checkDuplicateAndRegisterWebRoot(final ExtensionInfo info, final String webroot)
	{
		if (usedWebroots.containsKey(webroot))
		{
			throw new BuildException(info.getName() + ".webroot '" + webroot + "' is already used by extension '"
					+ usedWebroots.get(webroot) + "'!");
		}
		if (webroot.isEmpty())
		{
			checkDuplicateAndRegisterWebRoot(info, "/");
		}
		else
		{
			usedWebroots.put(webroot, info.getName());
		}
	}


	/**
	 * For master, the property <ext>.webroot overrides the module's default. Any other tenant uses
	 * its own mapping for the extension. The value "<disabled>", in any case, is turned into null.
	 */
	private String getMappedWebrootIfAvailable(final ExtensionInfo info, final WebExtensionModule webmod, final TenantInfo tenantInfo,
			final String tenantId)
	{
		String webroot;
		if ("master".equals(tenantId))
		{
			webroot = getProject().getProperty(info.getName() + ".webroot");
			if (webroot == null)
			{
				webroot = webmod.getWebRoot();
			}
		}
		else
		{
			// Tenant ids other than master come from the key set of the tenant map, so the lookup
			// here finds an entry.
			webroot = tenantInfo.getWebMapping(info.getName());
		}
		if ("<disabled>".equalsIgnoreCase(webroot))
		{
			log("Web root <" + webmod.getName() + "> of the extension <" + info.getName() + "> has been explicitely disabled",
					Project.MSG_INFO);
			webroot = null;
		}
		return webroot;
	}



	/**
	 * Appends an EAR module entry that points at <name>.war, with the web root as the context
	 * root, to the accumulated fragment and returns the new string.
	 */
	private String buildExtensionEarWebModulesWithoutMedia(final String moduleWithouMedia, final ExtensionInfo info,  final String webroot)
	{
		final StringBuilder extensionEarWebModulesWithoutMedia = new StringBuilder(moduleWithouMedia);
		extensionEarWebModulesWithoutMedia.append("\n  <module>\n");
		extensionEarWebModulesWithoutMedia.append("     <web>\n");
		extensionEarWebModulesWithoutMedia.append("       <web-uri>" + info.getName() + ".war</web-uri>\n");
		extensionEarWebModulesWithoutMedia.append("       <context-root>" + webroot + "</context-root>\n");

		extensionEarWebModulesWithoutMedia.append("     </web>\n");
		extensionEarWebModulesWithoutMedia.append("  </module>\n");
		return extensionEarWebModulesWithoutMedia.toString();
	}


	/**
	 * Unlike the EAR variants, the web-uri here is the absolute path of the extension's
	 * web/webroot folder.
	 */
	private String buildExtensionWebModules(final String module, final ExtensionInfo info, final String webroot)
	{
		final StringBuilder extensionWebModules = new StringBuilder(module);
		extensionWebModules.append("\n  <module>\n");
		extensionWebModules.append("     <web>\n");

		extensionWebModules.append("       <web-uri>" + getAbsoluteWebrootPath(info) + "</web-uri>\n");
		extensionWebModules.append("       <context-root>" + webroot + "</context-root>\n");

		extensionWebModules.append("     </web>\n");
		extensionWebModules.append("  </module>\n");

		return extensionWebModules.toString();
	}

	/**
	 * The appserver property must be set when this runs, since its value is compared directly. On
	 * weblogic an empty web root is written as context root "/"; every other server gets the web
	 * root unchanged.
	 */
	private String buildExtensionEarWebModules(final String module, final ExtensionInfo info, final String webroot)
	{
		final StringBuilder extensionEarWebModules = new StringBuilder(module);
		extensionEarWebModules.append("\n  <module>\n");
		extensionEarWebModules.append("     <web>\n");
		extensionEarWebModules.append("       <web-uri>" + info.getName() + ".war</web-uri>\n");
		if (getProject().getProperty("appserver").equalsIgnoreCase("weblogic") && webroot.isEmpty())
		{
			extensionEarWebModules.append("       <context-root>/</context-root>\n");
		}
		else
		{
			extensionEarWebModules.append("       <context-root>" + webroot + "</context-root>\n"); // case for all
			// other app
			// servers
		}

		extensionEarWebModules.append("     </web>\n");
		extensionEarWebModules.append("  </module>\n");
		return extensionEarWebModules.toString();
	}

	/**
	 * Method builds the connector for tomcat based on : from project properties tomcat.ajp.secureport - port tomcat.ajp.useipv - useipv tomcat.ajp.secret -
	 * use ajp secured connection
	 */
	private String buildSecureAJPConnector()
	{
		// Without tomcat.ajp.secureport no secure connector is emitted, and the property becomes
		// an empty string.
		if (getProject().getProperty("tomcat.ajp.secureport") != null)
		{
			return buildAJPConnector(true);
		}
		return "";
	}

	private String buildPlainAJPConnector()
	{
		// Without tomcat.ajp.port no plain connector is emitted, and the property becomes an empty
		// string.
		if (getProject().getProperty("tomcat.ajp.port") != null)
		{
			return buildAJPConnector(false);
		}
		return "";
	}

	/**
	 * Example for the plain connector with tomcat.ajp.port=8009, proxy.http.port=80,
	 * proxy.ssl.port=443, no useipv and no secret: the output is a Connector with protocol
	 * AJP/1.3, URIEncoding UTF-8, port 8009, proxyPort 80, redirectPort 443, useIPVHosts false,
	 * secretRequired false, enableLookups false, connectionTimeout 20000, backlog 100 and executor
	 * hybrisExecutor, followed by a newline.
	 */
	private String buildAJPConnector(final boolean secure)
	{
		final StringBuilder ajpConnectorBuilder = new StringBuilder();
		ajpConnectorBuilder.append("\t<Connector ");
		ajpConnectorBuilder.append(" protocol=\"AJP/1.3\" ");

		ajpConnectorBuilder.append(" URIEncoding=\"UTF-8\" ");

		// The secure connector is flagged https/secure with useIPVHosts="true", while the plain
		// one gets useIPVHosts="false" and a redirectPort; tomcat.ajp.useipv replaces either default.
		final boolean defaultIPVHosts = getProject().getProperty("tomcat.ajp.useipv") == null;
		if (secure)
		{
			buildAttributeConditionally(ajpConnectorBuilder, "tomcat.ajp.secureport", "port");
			buildAttributeConditionally(ajpConnectorBuilder, "proxy.ssl.port", "proxyPort");

			ajpConnectorBuilder.append(" scheme=\"https\" secure=\"true\" ");
			ajpConnectorBuilder.append(defaultIPVHosts ? " useIPVHosts=\"true\" " : "");
		}
		else
		{
			buildAttributeConditionally(ajpConnectorBuilder, "tomcat.ajp.port", "port");
			buildAttributeConditionally(ajpConnectorBuilder, "proxy.http.port", "proxyPort");
			buildAttributeConditionally(ajpConnectorBuilder, "proxy.ssl.port", "redirectPort");

			ajpConnectorBuilder.append(defaultIPVHosts ? " useIPVHosts=\"false\" " : "");
		}

		// optional useIPVHosts setting
		buildAttributeConditionally(ajpConnectorBuilder, "tomcat.ajp.useipv", "useIPVHosts");
		// setup required secret connection
		buildAjpSecretProperties(ajpConnectorBuilder);

		ajpConnectorBuilder.append(" enableLookups=\"false\" ");
		ajpConnectorBuilder.append(" connectionTimeout=\"20000\" ");
		ajpConnectorBuilder.append(" backlog=\"100\"");
		ajpConnectorBuilder.append(" executor=\"hybrisExecutor\" ");

		ajpConnectorBuilder.append(" />").append("\n");
		return ajpConnectorBuilder.toString();
	}

	/**
	 * A non-blank tomcat.ajp.secret is written as the secret attribute. A blank or missing one
	 * produces secretRequired="false".
	 */
	private void buildAjpSecretProperties(final StringBuilder ajpConnectorBuilder)
	{
		final String ajpSecret = getProject().getProperty("tomcat.ajp.secret");
		if (StringUtils.isNotBlank(ajpSecret))
		{
			ajpConnectorBuilder.append(" secret=\"").append(ajpSecret).append("\" ");
		}
		else
		{
			ajpConnectorBuilder.append(" secretRequired=\"false\" ");
		}
	}

	/**
	 * The attribute is omitted entirely when the property is unset, and the property's value is
	 * inserted as is. Each call starts with a space, so consecutive attributes stay separated.
	 */
	private void buildAttributeConditionally(final StringBuilder ajpConnectorBuilder, final String propertyKeyName,
			final String attributeName)
	{
		if (getProject().getProperty(propertyKeyName) != null)
		{
			ajpConnectorBuilder.append(" " + attributeName + "=\"");
			ajpConnectorBuilder.append(getProject().getProperty(propertyKeyName)).append("\"");
		}
	}

	/**
	 * Both properties must be set. The result is always rooted at ${catalina.home}, unless the
	 * paths share no ancestor, in which case the absolute target is appended.
	 */
	private String buildRelativePathFromTomcatBinToPathFromProperty(final String property)
	{
		final File from = new File(getProject().getProperty("bundled.server.home"));
		final File to = new File(getProject().getProperty(property));
		return "${catalina.home}/" + buildRelativePath(from, to);
	}

	/**
	 * Builds the classpath in one of two modes. In strict mode each extension gets
	 * ext.<name>.classpath made of its own entries plus those of all required extensions, and
	 * extension.all_ext_classpath is their union in first-seen order. Only core's own entries go
	 * into the main list. Otherwise every ext.<name>.classpath is empty, and the main list holds
	 * all classes dirs and server jars, then all lib jars, then all resources dirs. Both modes
	 * then add the licence jar, the bootstrap jar and the db driver jars, all joined with ':'.
	 */
	private String buildClassPath(final PlatformConfig conf)
	{
		final List<ExtensionInfo> extensions = conf.getExtensionInfosInBuildOrder();
		final List<String> classPath = new ArrayList<String>();
		final Set<String> allExtensionsClassPath = new LinkedHashSet<String>();
		// Resetting the null key keeps the JSP classpath from growing across calls. Entries for
		// individual extensions stay cached between calls on the same task instance.
		extensionClassPathMap.put(null, new ArrayList());

		//if compilation mode build.strict.compilation.mode is enabled
		// createClasspaths for each extension and consolidated classpath 
		if (Boolean.valueOf(getProject().getProperty("build.strict.compilation.mode")).booleanValue())
		{
			List<String> expath = new ArrayList<String>();
			List<String> extensionsClassPath;
			for (final ExtensionInfo inf : extensions)
			{
				extensionsClassPath = buildExtensionClassPath(inf);
				extensionClassPathMap.put(inf, extensionsClassPath);

				// expath is reused across iterations. Its content is joined into the property and
				// copied into allExtensionsClassPath before the next clear.
				expath.clear();
				expath.addAll(buildExtensionClassPath(inf));
				// Entries of a required extension come from the cache when present. Otherwise they
				// are computed now, but they are not stored.
				for (final ExtensionInfo depInf : inf.getAllRequiredExtensionInfos())
				{
					expath.addAll(buildExtensionClassPath(depInf));
				}
				//hmc extensions
				buildJspCompilationClassPathForHMC(inf);

				getProject().setProperty("ext." + inf.getName() + ".classpath", getAsString(expath));

				allExtensionsClassPath.addAll(expath);
				// The name is compared ignoring case. Only this extension's own entries, not those
				// of its dependencies, reach the main classpath.
				if (inf.getName().equalsIgnoreCase("core"))
				{
					classPath.addAll(extensionsClassPath);
				}
			}

			getProject().setProperty("ext.hmc_jsp_compile.classpath", getAsString(extensionClassPathMap.get(null)));
			getProject().setProperty("extension.all_ext_classpath", getAsString(allExtensionsClassPath));
		}
		else
		{
			for (final ExtensionInfo inf : extensions)
			{
				getProject().setProperty("ext." + inf.getName() + ".classpath", "");

				if (inf.getCoreModule() != null)
				{
					File f = new File(inf.getExtensionDirectory(), "classes");
					classPath.add(f.getAbsolutePath());
					f = new File(inf.getExtensionDirectory(), "src");
					if (!f.exists())
					{
						// binary mode
						f = new File(new File(inf.getExtensionDirectory(), "bin"), inf.getName() + "server.jar");
						classPath.add(f.getAbsolutePath());
					}
				}

			}
			for (final ExtensionInfo inf : extensions)
			{
				// add custom libs
				File f = new File(inf.getExtensionDirectory(), "lib");
				if (f.exists())
				{
					// Jar order follows File.listFiles, which guarantees no particular order.
					for (final File lib : f.listFiles())
					{
						if (lib.getAbsolutePath().endsWith(".jar"))
						{
							classPath.add(lib.getAbsolutePath());
						}
					}
				}
			}
			for (final ExtensionInfo inf : extensions)
			{
				final File f = new File(inf.getExtensionDirectory(), "resources");
				if (f.exists())
				{
					classPath.add(f.getAbsolutePath());
				}
			}
		}

		// the licence must be kept in the config folder
		final File licenceJar = new File(conf.getPlatformHome() + "/licence/hybrislicence.jar");
		// if it exists there and it is not split out it is an error
		if (licenceJar.exists() && !conf.getSystemConfig().getConfigDir().equals(conf.getPlatformHome()))
		{
			throw new IllegalArgumentException(
					"Please move your hybrislicence.jar to a separate licence folder at hybris config folder "
							+ conf.getSystemConfig().getConfigDir());
		}

		// add configdir licence
		classPath.add(conf.getSystemConfig().getConfigDir() + "/licence/hybrislicence.jar:");

		// bootstrap libs
		classPath.add(conf.getPlatformHome() + "/bootstrap/bin/ybootstrap.jar:");

		//dbdriverlibs for database
		//adding dbdriver jars to buildclasspath
		classPath.addAll(addDbDriverLibsToClassPath(conf));

		return getAsString(classPath);
	}

	//jsp compilation fix, - add to classpath all related extensions jars
	private void buildJspCompilationClassPathForHMC(final ExtensionInfo inf)
	{
		if (inf.getHMCModule() != null)
		{
			extensionClassPathMap.get(null).addAll(extensionClassPathMap.get(inf));
			for (final ExtensionInfo depInf : inf.getAllRequiredExtensionInfos())
			{
				extensionClassPathMap.get(null).addAll(extensionClassPathMap.get(depInf));
			}
		}

	}

	/**
	 * Joins with ':' and drops nulls. Example: [a, null, b] becomes "a:b".
	 */
	private String getAsString(final Collection<String> extensionsClassPath)
	{
		final Joiner joiner = Joiner.on(':').skipNulls();
		return joiner.join(extensionsClassPath);
	}

	/**
	 * builds class path for extension
	 */
	private List<String> buildExtensionClassPath(final ExtensionInfo inf)
	{
		final List<String> result = new ArrayList<String>();
		if (extensionClassPathMap.containsKey(inf))
		{
			return extensionClassPathMap.get(inf);
		}
		if (inf.getCoreModule() != null)
		{
			File f = new File(inf.getExtensionDirectory(), "classes");
			result.add(f.getAbsolutePath());
			f = new File(inf.getExtensionDirectory(), "src");
			if (!f.exists())
			{
				// binary mode
				f = new File(new File(inf.getExtensionDirectory(), "bin"), inf.getName() + "server.jar");
				result.add(f.getAbsolutePath());
			}
		}
		// add custom libs
		File f = new File(inf.getExtensionDirectory(), "lib");
		if (f.exists())
		{
			for (final File lib : f.listFiles())
			{
				if (lib.getAbsolutePath().endsWith(".jar"))
				{
					result.add(lib.getAbsolutePath());
				}
			}
		}
		// add resources
		f = new File(inf.getExtensionDirectory(), "resources");
		if (f.exists())
		{
			result.add(f.getAbsolutePath());
		}

		return result;
	}


	/**
	 * collects the dbdriver jars found in the lib/dbdriver dir
	 */

	private List<String> addDbDriverLibsToClassPath(final PlatformConfig conf)
	{
		// Recursively collects the jars under <platformhome>/lib/dbdriver. If the folder is
		// missing, the walk fails and the result is an empty list.
		final File dbDriverDir = new File(conf.getPlatformHome() + "/lib/dbdriver");
		final LibFileVisitor libFileVisitor = new LibFileVisitor();
		walkFileTree(dbDriverDir.toPath(), libFileVisitor);

		return libFileVisitor.getPaths();
	}

	/**
	 * IOExceptions are swallowed. Paths the visitor collected before the failure are kept.
	 */
	private void walkFileTree(final Path path, final FileVisitor visitor)
	{
		try
		{
			Files.walkFileTree(path, visitor);
		}
		catch (final IOException e)
		{
			//empty is ok
		}
	}


	/**
	 * Example on Windows: "C:\ext\x" becomes "C:/ext/x", then the drive prefix is rewritten to
	 * "C:\" and the result is "C:\ext/x/web/webroot". A Unix path such as "/opt/x" has no ':' at
	 * index 1 and gives "/opt/x/web/webroot".
	 */
	private String getAbsoluteWebrootPath(final ExtensionInfo info)
	{
		String absolutePath = info.getExtensionDirectory().getAbsolutePath();
		// drive letter handling on windows
		absolutePath = absolutePath.replace('\\', '/');
		if (absolutePath.charAt(1) == ':')
		{
			absolutePath = absolutePath.charAt(0) + ":\\" + absolutePath.substring(3);
		}

		return absolutePath + "/web/webroot";
	}

	/**
	 * validation of dbdriver jars is only necessary for the configured targets
	 */
	private boolean isDbDriverValidationNecessary()
	{

		boolean isNecessary = false;
		final String targets = getProject().getProperty(TARGETS_WITH_DBDRIVER_VALIDATION);

		if (targets != null)
		{
			for (final String target : targets.split(","))
			{
				if (isInCommandLine(target))
				{
					isNecessary = true;
					break;
				}

			}
		}

		return isNecessary;

	}

	/**
	 * builds the relative path from fromDir to toFileOrDir
	 */
	public static String buildRelativePath(final File fromDir, final File toFileOrDir)
	{
		try
		{
			char sep = '/';
			String ofrom = fromDir.getCanonicalPath().replace('\\', sep);

			String oto = toFileOrDir.getCanonicalPath().replace('\\', sep);

			boolean needSepEndForDirs;

			if (!ofrom.endsWith(File.separator))
			{
				ofrom += sep;
				needSepEndForDirs = false;
			}
			else
			{
				needSepEndForDirs = true;
			}

			boolean otoEndsWithSep;
			if (!oto.endsWith(File.separator))
			{
				oto += sep;
				otoEndsWithSep = false;
			}
			else
			{
				otoEndsWithSep = true;
			}

			// lowercase for comparison:

			String from = ofrom.toLowerCase();
			String to = oto.toLowerCase();


			final StringBuilder path = new StringBuilder(oto.length());

			// Search the from and to paths for their nearest common ancestry.
			// This is done by looking for the next slash, and if they match
			// then continuing on, etc.
			for (int fromln = from.length(); true;)
			{
				// Check to see if the from and to paths match as of the last
				// slash. If so, we've got the common ancestry!
				if (to.regionMatches(0, from, 0, fromln))
				{
					// check for possible path separator at the end of given
					// file
					// to consider if it's 'file' or 'dir'
					File fromf = new File(ofrom.substring(0, needSepEndForDirs ? fromln : fromln - 1));
					File tof = new File(oto.substring(0, needSepEndForDirs ? fromln : fromln - 1));
					// Rebuilding File objects from the original-case strings confirms the
					// case-insensitive prefix match as a real directory match.
					if (fromf.equals(tof))
					{
						// Yup, that's it. We don't need to append to the path
						// anything, we can just pick up the remainder of the
						// "to"
						// path.
						path.append(oto.substring(fromln));

						// lets check if we deal with 'dir' then
						// remove trailing separator
						if ((!otoEndsWithSep) && (path.length() != 0))
						{
							path.setLength(path.length() - 1);
						}
						if (path.toString().endsWith("/"))
						{
							path.setLength(path.length() - 1);
						}

						return path.toString();
					}

				}

				// Ok, not the same from the beginning to the last slash. Back
				// up to the
				// last slash and then append outself one path level up.
				path.append("../");
				fromln--;

				while ((fromln > 0) && (from.charAt(fromln - 1) != '/'))
				{
					fromln--;
				}

				// Reached when no leading segment is shared, for example with different drive
				// letters. The absolute target path is then returned without a trailing slash.
				if (fromln == 0)
				{
					// Oops. There is no commonancestry
					if (to.endsWith("/"))
					{
						oto = oto.substring(0, oto.length() - 1);
					}

					return oto;
				}
			}
		}
		catch (final IOException e)
		{
			throw new RuntimeException(e);
		}
	}


	/**
	 * Collects the absolute path of every visited file whose name ends in "jar", in walk order.
	 * SimpleFileVisitor's defaults descend into all subdirectories.
	 */
	private static class LibFileVisitor extends SimpleFileVisitor<Path>
	{
		private static final Joiner CLASSPATH_JOINER = Joiner.on(":").skipNulls();
		private final List<String> libPaths = new ArrayList<String>();

		@Override
		public FileVisitResult visitFile(final Path path, final BasicFileAttributes attr)
		{
			if (path.getFileName().toString().endsWith("jar"))
			{
				libPaths.add(path.toFile().getAbsolutePath());
			}
			return FileVisitResult.CONTINUE;
		}

		public List<String> getPaths()
		{
			return libPaths;
		}

		public String expandPaths()
		{
			return CLASSPATH_JOINER.join(libPaths);
		}
	}

	/**
	 * True when the root logger already has at least one appender.
	 */
	private static boolean isLog4jConfigSet()
	{
		return Logger.getRootLogger().getAllAppenders().hasMoreElements();
	}
}
