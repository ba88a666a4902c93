/*
 * Builds the component entry for the platform: its home directory, the resources folder when it
 * exists, and one classpath group of jar files. The jar lookups take the platform home from the
 * Ant property. The directory and relative paths instead come from a PlatformConfig that is
 * rebuilt from that property on each call.
 */
package de.hybris.ant.taskdefs.metadata;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.tools.ant.Project;

public class PlatformMetadataCollector extends MetadataCollectorBase {
  private static final String DELIMITER = ",";
  private static final String JAR_EXT = ".jar";
  private static final String LIB_DIR = "lib";
  private static final String TOMCAT_BIN_DIR = "tomcat/bin";
  private static final String TOMCAT_LIB_DIR = "tomcat/lib";
  private static final String GRADLE_WRAPPER_DIR = "gradle/wrapper";
  private static final String LIB_DBDRIVER_DIR = "lib/dbdriver";
  private static final String PLATFORM_CLASSPATH = "platform";

  public PlatformMetadataCollector(final Project antProject) {
    super(antProject);
  }

  public MetadataInfo collectMetadata() {
    return MetadataInfo.newBuilder()
           .withType(COMPONENT)
           .withDirectory(directory())
           .withResources(obtainResources())
           .withClasspath(obtainClasspath())
           .build();
  }

  /**
   * The platform group is added only when at least one jar was found. Otherwise the map stays
   * empty, and MetadataInfo's NON_EMPTY rule drops classpath from the JSON.
   */
  private Map<String, Set<String>> obtainClasspath() {
    final Map<String, Set<String>> classpath = new LinkedHashMap<>();

    final Set<String> platformClasspath = getPlatformClasspath();
    if (CollectionUtils.isNotEmpty(platformClasspath)) {
      classpath.put(PLATFORM_CLASSPATH, platformClasspath);
    }
    return classpath;
  }

  /**
   * Joins five lookups under the platform home into one set, each with the same .jar filter.
   */
  private Set<String> getPlatformClasspath() {
    return ClasspathUtils.asSingleClasspath(lib(),
                                            tomcatBin(),
                                            tomcatLib(),
                                            gradleWrapper(),
                                            libDbDriver());
  }

  /**
   * The filter matches names ending in .jar exactly, so a file named DRIVER.JAR is skipped. lib
   * and lib/dbdriver are looked up separately.
   */
  private Set<String> lib() {
    return ClasspathUtils.lookUpForDirectories(
      getPlatformHome(),
      LIB_DIR,
             (file, name) -> name.endsWith(JAR_EXT));
  }

  private Set<String> tomcatBin() {
    return ClasspathUtils.lookUpForDirectories(
      getPlatformHome(),
      TOMCAT_BIN_DIR,
      (file, name) -> name.endsWith(JAR_EXT));
  }

  private Set<String> tomcatLib() {
    return ClasspathUtils.lookUpForDirectories(
      getPlatformHome(),
      TOMCAT_LIB_DIR,
      (file, name) -> name.endsWith(JAR_EXT));
  }

  private Set<String> gradleWrapper() {
    return ClasspathUtils.lookUpForDirectories(
        getPlatformHome(),
        GRADLE_WRAPPER_DIR,
        (file, name) -> name.endsWith(JAR_EXT));
  }

  private Set<String> libDbDriver() {
    return ClasspathUtils.lookUpForDirectories(
        getPlatformHome(),
        LIB_DBDRIVER_DIR,
        (file, name) -> name.endsWith(JAR_EXT));
  }

  private Set<String> obtainResources() {
    return collectRelativesPathToPlatformIfExist(MetadataConsts.PLATFORM_RESOURCES);
  }

  private Set<String> collectRelativesPathToPlatformIfExist(final String dir) {
    return collectRelativesPathToPlatformIfExist(Collections.singletonList(dir));
  }

  /**
   * File.exists is true for a plain file as well as a directory. Missing names are dropped, so the
   * result may be empty. Example: with platform home /work/platform and an existing
   * /work/platform/resources, the result is the set {"resources"}.
   */
  private Set<String> collectRelativesPathToPlatformIfExist(final List<String> dirs) {
    return dirs.stream()
                        .map(b -> new File(directory(), b))
                        .filter(File::exists)
                        .map(file -> buildRelativePathToPlatformHome(file.toPath()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Relativizing against the platform home turns the absolute path back into a name relative to
   * it, so the JSON does not depend on where the platform is installed.
   */
  private String buildRelativePathToPlatformHome(final Path path) {
    return getPlatformConfig().getPlatformHome().toPath().relativize(path).toString();
  }

  private String directory() {
    return getPlatformConfig().getPlatformHome().toString();
  }
}
