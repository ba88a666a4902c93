/*
 * Ant task that loads the PlatformConfig for the platformhome property, runs the dependencies
 * generator, and then renders the Gradle files from a context map. The map combines the extension
 * groups from one ExtensionAnalyzer, raw Ant build and Gradle properties, the JDK module exports
 * and the source-set catalog from GradleCatalogConfigAnalyzer. Each value goes in under the key by
 * which GradleFilesGenerator receives it.
 */
package de.hybris.ant.taskdefs.gradle;

import com.google.common.base.Splitter;

import de.hybris.bootstrap.config.ConfigUtil;
import de.hybris.bootstrap.config.PlatformConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.Task;

/**
 * Generates gradle configuration files.
 *
 * <p>
 * The project name is taken as passed, with one exception:
 * <ul>
 *  <li>if the passed name is the unresolved '${projectName}' placeholder, then name should be platform</li>
 *  <li>otherwise name should be the passed one</li>
 * </ul>
 */
public class GenerateGradleProjectTask extends Task
{
	private static final String DEFAULT_PROJECT_NAME = "platform";

	/**
	 * Splits only on the first '=', trims both parts and drops empty ones; for example the token
	 * --add-exports="java.base/sun.nio.ch=ALL-UNNAMED" gives --add-exports and
	 * "java.base/sun.nio.ch=ALL-UNNAMED".
	 */
	private static final Splitter EXPORTS_SPLITTER = Splitter.on('=').limit(2).trimResults().omitEmptyStrings();

	private String projectName;

	private boolean withGroupNames = false;

	@Override
	public void execute()
	{
		final PlatformConfig platformConfig = PlatformConfig.getInstance(ConfigUtil.getSystemConfig(getPlatformHome()));
        final GradleFilesGenerator gradleFilesGenerator = new GradleFilesGenerator(platformConfig);
		final GradleDependenciesGenerator dependenciesGenerator = new GradleDependenciesGenerator(platformConfig.getExtensionInfosInBuildOrder());
		// Dependency generation runs before the context is built and uses only the extension list,
		// not the analyzer.
		dependenciesGenerator.generate();

		final Map<String, Object> context = prepareContext(platformConfig);
		gradleFilesGenerator.generate(context);
	}

	private Map<String, Object> prepareContext(final PlatformConfig platformConfig)
	{
		final Map<String, Object> context = new HashMap<>();

		// One analyzer serves both the extension groups and the catalog analyzer, so the
		// project-name map is built only once.
		final ExtensionAnalyzer extensionAnalyzer = new ExtensionAnalyzer(platformConfig, withGroupNames);
		final GradleCatalogConfigAnalyzer gradleCatalogConfigAnalyzer = new GradleCatalogConfigAnalyzer(getProject().getProperties(), extensionAnalyzer);

		context.put("projectName", projectName);
		context.put("core", extensionAnalyzer.getCoreName());
		context.put("bootstrap", extensionAnalyzer.getBootstrapName());
		context.put("configRelativePath", extensionAnalyzer.getConfigRelativePath());
		context.put("bootstrapRelativePath", extensionAnalyzer.getBootstrapRelativePath());
		context.put("allExtensions", extensionAnalyzer.getAllExtensions());
		context.put("sourceBackofficeRelatedExtensions", extensionAnalyzer.getSourceBackofficeRelatedExtensions());
		context.put("coreExtensions", extensionAnalyzer.getCoreExtensions());
		context.put("bootstrapPlusCoreExtensions", extensionAnalyzer.getBootstrapPlusCoreExtensions());
		context.put("nonCoreExtensionsWithoutDependencies", extensionAnalyzer.getNonCoreExtensionsWithoutDependencies());
		context.put("commonWebAddonRelatedExtensions", extensionAnalyzer.getCommonWebAddonRelatedExtensions());
		context.put("accWebAddonRelatedExtensions", extensionAnalyzer.getAccWebAddonRelatedExtensions());
		context.put("extensionsWithDependencies", extensionAnalyzer.getExtensionsWithDependencies());
		context.put("webExtensions", extensionAnalyzer.getWebExtensions());
		context.put("binaryExtensions", extensionAnalyzer.getBinaryExtensions());
		// Values are passed through as raw Ant properties, so a property that is not set ends up
		// as null in the context.
		context.put("javaSource", getProperty("build.source"));
		context.put("javaTarget", getProperty("build.target"));
		context.put("gradleVersion", getProperty("gradle.version"));
		context.put("version", getProperty("build.version"));
		context.put("compileNoWarn", getProperty("build.nowarn"));
		context.put("addExports", getJdkModulesExports());

		context.put("daemon", getProperty("gradle.daemon.enabled"));
		context.put("parallel", getProperty("gradle.parallel.build"));
		context.put("configureondemand", getProperty("gradle.configureondemand.enabled"));
		context.put("jvmargs", getProperty("gradle.jvmargs"));

		context.put("catalogConfig", gradleCatalogConfigAnalyzer.getGradleExtensionConfigCatalog());
		return context;
	}

	private Object getProperty(final String key)
	{
		return getProject().getProperties().get(key);
	}

	private List<String> getJdkModulesExports()
	{
		final String exportsString = (String) getProject().getProperties().get("standalone.jdkmodulesexports");

		// An unset or whitespace-only property yields no exports.
		if (StringUtils.isBlank(exportsString)) {
			return Collections.emptyList();
		}

		// Splits on single spaces; the empty tokens from repeated spaces vanish because the
		// splitter omits empty strings, and each remaining part loses one leading and one trailing
		// double quote.
		return Arrays.stream(exportsString.split(" "))
						.map(EXPORTS_SPLITTER::splitToList)
						.flatMap(Collection::stream)
						.map(e -> StringUtils.removeEnd(StringUtils.removeStart(e, "\""), "\""))
						.collect(Collectors.toList());
	}

	private String getPlatformHome()
	{
		return getProject().getProperty("platformhome");
	}

	public void setWithGroupNames(final boolean withGroupNames)
	{
		this.withGroupNames = withGroupNames;
	}

    public void setProjectName(final String projectName)
    {
		this.projectName = "${projectName}".equals(projectName) ? DEFAULT_PROJECT_NAME : projectName;
    }

}
