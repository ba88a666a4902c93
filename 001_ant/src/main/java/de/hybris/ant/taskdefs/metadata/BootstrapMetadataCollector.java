/*
 * Builds the metadata record for the bootstrap component. Its directory is the parent of the
 * bootstrap bin folder. The resource, source, test-source and class folders from MetadataConsts
 * are kept only if they exist, and each is given relative to that directory. The classpath map
 * gets one bootstrap entry built from the jars in the bin folder, which ClasspathUtils collapses
 * to their folder.
 */
package de.hybris.ant.taskdefs.metadata;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.tools.ant.Project;

public class BootstrapMetadataCollector extends MetadataCollectorBase {

  private static final String BOOTSTRAP_CLASSPATH = "bootstrap";

  private static final String JAR_EXT = ".jar";

  public BootstrapMetadataCollector(Project antProject) {
    super(antProject);
  }

  public MetadataInfo collectMetadata() {
    return MetadataInfo.newBuilder()
        .withType(COMPONENT)
        .withDirectory(bootstrapDir())
        .withResources(obtainResources())
        .withSources(obtainSources())
        .withTestSources(obtainTestSources())
        .withClasses(obtainClasses())
        .withClasspath(obtainClasspath())
        .build();
  }

  /**
   * The bootstrap key is left out when no jar is found, so the returned map may be empty.
   */
  private Map<String, Set<String>> obtainClasspath() {
    Map<String, Set<String>> classpath = new HashMap<>();
    Set<String> bootstrapClasspath = getBootstrapClasspath();
    if (CollectionUtils.isNotEmpty(bootstrapClasspath)) {
      classpath.put(BOOTSTRAP_CLASSPATH, bootstrapClasspath);
    }
    return classpath;
  }

  /**
   * Jars such as bin/a.jar and bin/b.jar both map to the bin folder, so the set holds just that
   * folder path. It is empty when the folder is missing or holds no jar.
   */
  private Set<String> getBootstrapClasspath() {
    return ClasspathUtils.lookUpForDirectories(
        getPlatformConfig().getSystemConfig().getBootstrapBinDir().getPath(),
        "",
        (file, name) -> name.endsWith(JAR_EXT));
  }

  private Set<String> obtainClasses() {
    return collectRelativesPathToDirsIfExist(MetadataConsts.BOOTSTRAP_CLASSES);
  }

  private Set<String> obtainTestSources() {
    return collectRelativesPathToDirsIfExist(MetadataConsts.BOOTSTRAP_TEST_SOURCES);
  }

  private Set<String> obtainResources() {
    return collectRelativesPathToDirsIfExist(MetadataConsts.BOOTSTRAP_RESOURCES);
  }

  private Set<String> obtainSources() {
    return collectRelativesPathToDirsIfExist(MetadataConsts.BOOTSTRAP_SOURCES);
  }

  private Set<String> collectRelativesPathToDirsIfExist(String dir) {
    return collectRelativesPathToDirsIfExist(Collections.singletonList(dir));
  }

  /**
   * Order follows the input list, and folders that do not exist are dropped.
   */
  private Set<String> collectRelativesPathToDirsIfExist(List<String> dirs) {
    return dirs.stream()
        .map(b -> new File(bootstrapDir(), b))
        .filter(File::exists)
        .map(file -> buildRelativePathToBootstrap(file.toPath()))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private String bootstrapDir() {
    return getPlatformConfig().getSystemConfig().getBootstrapBinDir().getParentFile().toString();
  }

  /**
   * Example: with directory /p/bootstrap, the file /p/bootstrap/resources becomes resources.
   */
  private String buildRelativePathToBootstrap(Path path) {
    return getPlatformConfig()
        .getSystemConfig()
        .getBootstrapBinDir()
        .getParentFile()
        .toPath()
        .relativize(path)
        .toString();
  }
}
