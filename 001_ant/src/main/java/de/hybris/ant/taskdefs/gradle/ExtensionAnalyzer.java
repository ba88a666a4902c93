/*
 * Turns the platform's extension list, taken in build order, into GradleProject models grouped the
 * ways the Gradle file generation needs them: all, core, bootstrap plus core, binary, web,
 * backoffice and addon groups, and groups split by whether they depend on non-core extensions. The
 * constructor builds an extension-to-project-name map once, and every dependency list is
 * translated through it with getGradleProjectName. The binary, backoffice and addon flags come
 * from checking the disk for folders under each extension directory, so results reflect the
 * filesystem when each method runs. Core extensions take their binary flag from the extension
 * named core, and getCoreExtension throws a RuntimeException if that extension is missing.
 */
package de.hybris.ant.taskdefs.gradle;

import com.google.common.collect.Sets;

import de.hybris.ant.taskdefs.SetPlatformProperties;
import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Analyzes {@link ExtensionInfo} and converts to {@link GradleProject} models.
 */
class ExtensionAnalyzer
{
	private static final String CORE_EXT = "core";
	private static final String BOOTSTRAP = "bootstrap";
	private static final String BIN_DIR = "bin";

	private static final String BACKOFFICE = "backoffice";

	private static final String ACCELERATORSTOREFRONTCOMMONS = "acceleratorstorefrontcommons";

	private static final String COMMONWEB_DIR_NAME = "commonweb";
	private static final String ACCELERATORADDON_DIR_NAME = "acceleratoraddon";
	private final PlatformConfig platformConfig;
	/**
	 * Extension name to Gradle project name; the project name is the group prefix plus the
	 * extension name when withGroupNames is set, otherwise just the extension name.
	 */
	private final Map<String, String> extToProjectName;
	private final boolean withGroupNames;

	ExtensionAnalyzer(final PlatformConfig platformConfig, final boolean withGroupNames)
	{
		this.platformConfig = platformConfig;
		this.withGroupNames = withGroupNames;
		// Must run after withGroupNames is assigned, because extractGradleProjectNames reads that
		// field to decide whether to add group prefixes.
		this.extToProjectName = extractGradleProjectNames(platformConfig.getExtensionInfosInBuildOrder());
	}

	private Map<String, String> extractGradleProjectNames(final List<ExtensionInfo> extensions)
	{
		final HashMap<String, String> projectNames = new HashMap<>();
		for (final ExtensionInfo extension : extensions) {
			final String relativePath = determineExtensionRelativePath(extension);
			// isBinaryExtension is only evaluated when group names are on, and for a core
			// extension it looks up the core extension, which throws if none is named core.
			final String groupName = withGroupNames ? GradleHelper.extractGradleProjectGroupName(relativePath, isBinaryExtension(extension)) : "";
			// If two extensions share a name, the one later in build order overwrites the earlier
			// entry.
			projectNames.put(extension.getName(),groupName + extension.getName());
		}
		return projectNames;
	}

	protected List<ExtensionInfo> getExtensionInfosInBuildOrder()
	{
		return platformConfig.getExtensionInfosInBuildOrder();
	}

	List<GradleProject> getAllExtensions()
	{
		// Passing true keeps core extension names in each project's dependency list.
		return getExtensionInfosInBuildOrder().stream().map(i -> convertToGradleProject(i, true)).collect(Collectors.toList());
	}

	List<GradleProject> getExtensionsWithDependencies()
	{
		final List<GradleProject> extensionsWithDependencies = new ArrayList<>();
		// Core entries come first, then non-core ones, both in build order.
		extensionsWithDependencies.addAll(getCoreExtensionsWithDependencies());
		extensionsWithDependencies.addAll(getNonCoreExtensionsWithDependencies());
		return extensionsWithDependencies;
	}

	List<GradleProject> getBootstrapPlusCoreExtensions()
	{
		final List<GradleProject> bootstrapPlusCoreExtensions = new ArrayList<>();
		// Bootstrap is built from the system config rather than from an ExtensionInfo, so it gets
		// no dependencies and false for every web, backoffice and addon flag; only its binary flag
		// varies, following the core extension's bin folder.
		bootstrapPlusCoreExtensions.add(
				GradleProject.newBuilder()
						.withName(getBootstrapName())
						.withIsWithGroupName(withGroupNames)
						.withDependencies(Collections.emptyList())
						.withIsBinary(isPlatformBinary())
						.withRelativePath(getBootstrapRelativePath())
						.withIsWebExtension(false)
						.withIsBackofficeDependent(false)
						.withIsBackofficeRelated(false)
						.withIsAccAddon(false)
						.withIsCommonWebDependent(false)
						.withIsCommonWebAddon(false)
						.build()
		);
		bootstrapPlusCoreExtensions.addAll(getCoreExtensions());
		return bootstrapPlusCoreExtensions;
	}

	List<GradleProject> getCoreExtensions()
	{
		return getExtensionInfosInBuildOrder().stream()
				.filter(ExtensionInfo::isCoreExtension)
				.map(i -> convertToGradleProject(i, true))
				.collect(Collectors.toList());
	}

	private List<GradleProject> getCoreExtensionsWithDependencies()
	{
		// The extension named core (any letter case) is dropped, keeping the other core
		// extensions.
		final List<ExtensionInfo> coreExtensionsExceptCore = getExtensionInfosInBuildOrder().stream()
				.filter(i -> !CORE_EXT.equalsIgnoreCase(i.getName()))
				.filter(ExtensionInfo::isCoreExtension)
				.collect(Collectors.toList());
		
		final List<GradleProject> result = new ArrayList<>();
		for (final ExtensionInfo extension : coreExtensionsExceptCore)
		{
			final List<String> dependenciesExceptCore = getExtDependenciesExceptCore(extension);
			// Core extensions that require nothing besides core are left out, so this list holds
			// only those with another requirement.
			if (!dependenciesExceptCore.isEmpty())
			{
				// Only name, dependencies, path and the binary and backoffice flags are set here;
				// the web, addon and common-web flags stay at whatever the builder defaults to.
				final GradleProject gradleProject = GradleProject.newBuilder()
						.withName(extension.getName())
						.withIsWithGroupName(withGroupNames)
						.withDependencies(dependenciesExceptCore)
						.withRelativePath(determineExtensionRelativePath(extension))
						.withIsBinary(isBinaryExtension(extension))
						.withIsBackofficeRelated(isBackofficeRelated(extension))
						.withIsBackofficeDependent(isBackofficeDependent(extension))
						.build();
				result.add(gradleProject);
			}
		}
		return result;
	}


	List<GradleProject> getBinaryExtensions()
	{
		final List<GradleProject> binaryExtensions = new ArrayList<>();
		// Bootstrap and the core extensions are binary only as a whole, decided by whether the
		// core extension has a bin folder.
		if (isPlatformBinary())
		{
			binaryExtensions.addAll(getBootstrapPlusCoreExtensions());
		}
		binaryExtensions.addAll(getNonCoreBinaryExtensions());
		return binaryExtensions;
	}

	private List<GradleProject> getNonCoreBinaryExtensions()
	{
		return getExtensionInfosInBuildOrder().stream()
				.filter(i -> !i.isCoreExtension())
				.filter(this::isBinaryExtension)
				.map(i -> convertToGradleProject(i, true))
				.collect(Collectors.toList());
	}

	List<GradleProject> getNonCoreExtensionsWithoutDependencies()
	{
		// An extension lands here when every extension it requires is a core extension, or when it
		// requires nothing.
		return getExtensionInfosInBuildOrder().stream()
				.filter(i -> !i.isCoreExtension())
				.filter(i -> !hasNonCoreDependency(i))
				.map(i -> convertToGradleProject(i, true))
				.collect(Collectors.toList());
	}

	private List<GradleProject> getNonCoreExtensionsWithDependencies()
	{
		// Passing false removes core extension names from each dependency list, leaving only the
		// non-core requirements.
		return getExtensionInfosInBuildOrder().stream()
				.filter(i -> !i.isCoreExtension())
				.filter(this::hasNonCoreDependency)
				.map(i -> convertToGradleProject(i, false))
				.collect(Collectors.toList());
	}

	List<GradleProject> getWebExtensions()
	{
		return getExtensionInfosInBuildOrder().stream()
				.filter(ExtensionInfo::isWebExtension)
				.map(i -> convertToGradleProject(i, true))
				.collect(Collectors.toList());
	}

	List<GradleProject> getSourceBackofficeRelatedExtensions()
	{
		// Each extension is converted first and then filtered on the built project's flags:
		// backoffice folder present and no bin folder.
		return getExtensionInfosInBuildOrder().stream()
				.map(i -> convertToGradleProject(i, false))
				.filter(GradleProject::isBackofficeRelated)
				.filter(i -> !i.isBinary())
				.collect(Collectors.toList());
	}

	List<GradleProject> getCommonWebAddonRelatedExtensions()
	{
		return getExtensionInfosInBuildOrder().stream()
				.map(i -> convertToGradleProject(i, false))
				.filter(GradleProject::isCommonWebAddon)
				.collect(Collectors.toList());
	}

	List<GradleProject> getAccWebAddonRelatedExtensions()
	{
		return getExtensionInfosInBuildOrder().stream()
				.map(i -> convertToGradleProject(i, false))
				.filter(GradleProject::isAccAddon)
				.collect(Collectors.toList());
	}

	private boolean hasNonCoreDependency(final ExtensionInfo i)
	{
		// Example: requirements {core, platformservices, myext} minus core names {core,
		// platformservices} leaves {myext}, so the result is true; an empty difference means
		// false.
		return !Sets.difference(i.getAllRequiredExtensionNames(), getCoreExtensionNames()).isEmpty();
	}

	private boolean containsBinDirectory(final ExtensionInfo extensionInfo)
	{
		// Any existing entry named bin counts, because exists() does not check whether it is a
		// directory.
		return extensionInfo.getExtensionDirectory().toPath().resolve(BIN_DIR).toFile().exists();
	}

	private boolean isPlatformBinary()
	{
		return containsBinDirectory(getCoreExtension());
	}

	private boolean isBinaryExtension(final ExtensionInfo extensionInfo)
	{
		// Every core extension shares one binary flag, taken from the extension named core.
		if (extensionInfo.isCoreExtension())
		{
			return isPlatformBinary();
		}
		else
		{
			return containsBinDirectory(extensionInfo);
		}
	}

	boolean isBackofficeRelated(final ExtensionInfo extension)
	{
		// Backoffice-related means the extension has its own backoffice entry on disk;
		// isBackofficeDependent instead checks whether it requires the extension named backoffice.
		return extension.getExtensionDirectory().toPath().resolve(BACKOFFICE).toFile().exists();
	}

	boolean isBackofficeDependent(final ExtensionInfo extension)
	{
		return extension.getAllRequiredExtensionNames().contains(BACKOFFICE);
	}

	boolean isCommonWebExtension(final ExtensionInfo info)
	{
		return info.getExtensionDirectory().toPath().resolve(COMMONWEB_DIR_NAME).toFile().exists();
	}

	boolean isCommonWebDependent(final ExtensionInfo info)
	{
		return info.getAllRequiredExtensionNames().contains(ACCELERATORSTOREFRONTCOMMONS);
	}

	boolean isAccAddon(final ExtensionInfo info)
	{
		return info.getExtensionDirectory().toPath().resolve(ACCELERATORADDON_DIR_NAME).toFile().exists();
	}

	private ExtensionInfo getCoreExtension()
	{
		// The name is matched ignoring case, and the first match in build order is used.
		return getExtensionInfosInBuildOrder().stream()
				.filter(i -> CORE_EXT.equalsIgnoreCase(i.getName()))
				.findFirst()
				.orElseThrow(() -> new RuntimeException("core extension not found in extension list"));
	}

	String getConfigRelativePath()
	{
		// The config directory expressed relative to platform home.
		return SetPlatformProperties.buildRelativePath
				(
						platformConfig.getSystemConfig().getPlatformHome(),
						platformConfig.getSystemConfig().getConfigDir()
				);
	}

	String getBootstrapRelativePath()
	{
		// The parent of the bootstrap bin directory, relative to platform home, serves as the
		// bootstrap project path.
		return SetPlatformProperties.buildRelativePath
				(
						platformConfig.getSystemConfig().getPlatformHome(),
						platformConfig.getSystemConfig().getBootstrapBinDir().getParentFile()
				);
	}

	String getBootstrapName()
	{
		return BOOTSTRAP;
	}

	String getCoreName()
	{
		return CORE_EXT;
	}

	private String determineExtensionRelativePath(final ExtensionInfo extension)
	{
		// The absolute extension directory is made relative to platform home, so every project
		// path shares that base.
		return SetPlatformProperties.buildRelativePath(
				platformConfig.getSystemConfig().getPlatformHome(),
				extension.getExtensionDirectory().getAbsoluteFile()
		);
	}

	private GradleProject convertToGradleProject(
			final ExtensionInfo info,
			final boolean includeCoreExtensions
	)
	{
		// Sets every flag the builder offers, unlike the hand-built projects in
		// getCoreExtensionsWithDependencies and getBootstrapPlusCoreExtensions.
		return GradleProject.newBuilder()
				.withName(info.getName())
				.withIsWithGroupName(withGroupNames)
				.withDependencies(getExtensionDependencies(info, includeCoreExtensions))
				.withRelativePath(determineExtensionRelativePath(info))
				.withIsBinary(isBinaryExtension(info))
				.withIsBackofficeRelated(isBackofficeRelated(info))
				.withIsBackofficeDependent(isBackofficeDependent(info))
				.withIsCommonWebAddon(isCommonWebExtension(info))
				.withIsCommonWebDependent(isCommonWebDependent(info))
				.withIsAccAddon(isAccAddon(info))
				.withIsWebExtension(info.isWebExtension())
				.withIsHasWebExternalDependencies(hasWebExternalDependenciesFile(info))
				.build();
	}

	private boolean hasWebExternalDependenciesFile(final ExtensionInfo info)
	{
		// Without a web module the file is never looked for, even if it exists on disk.
		if (info.getWebModule() == null)
		{
			return false;
		}

		final Path path = info.getExtensionDirectory().toPath()
							  .resolve("web")
							  .resolve("webroot")
							  .resolve("WEB-INF")
							  .resolve("external-dependencies.xml");
		return path.toFile().exists();
	}

	private List<String> getExtDependenciesExceptCore(final ExtensionInfo extension)
	{
		return extension.getAllRequiredExtensionNames()
				.stream()
				.filter(i -> !CORE_EXT.equals(i))
				.map(this::getGradleProjectName)
				.collect(Collectors.toList());
	}

	private List<String> getExtensionDependencies(final ExtensionInfo info, final boolean includeCoreExtensions)
	{
		// With includeCoreExtensions true all requirements are kept; otherwise any name in the
		// core set is dropped before mapping.
		Set<String> allRequiredExtensionNames = info.getAllRequiredExtensionNames();
		if (includeCoreExtensions)
		{
			return allRequiredExtensionNames.stream().map(this::getGradleProjectName).collect(Collectors.toList());
		}
		else
		{
			final Set<String> coreExtensions = getCoreExtensionNames();
			return allRequiredExtensionNames.stream()
					.filter(i -> !coreExtensions.contains(i))
					.map(this::getGradleProjectName)
					.collect(Collectors.toList());
		}
	}
	
	String getGradleProjectName(final String extName)
	{
		// Map.get yields null for a name that is not in the build-order list.
		return extToProjectName.get(extName);
	}

	private Set<String> getCoreExtensionNames()
	{
		// Recomputed from the extension list on every call, including once per extension inside
		// the dependency filters.
		return getExtensionInfosInBuildOrder().stream()
				.filter(ExtensionInfo::isCoreExtension)
				.map(ExtensionInfo::getName)
				.collect(Collectors.toSet());
	}

}
