/*
 * Builds the metadata record for one extension: its folder, the existing resource, source,
 * test-source and class folders relative to it, the names of all required extensions as
 * dependencies, and a classpath map. The map has up to three entries, core, web and backoffice,
 * and each is put only when it is non-empty. The inner collector builds them from Ant properties
 * whose keys embed the extension name and from scans of fixed subfolders of this extension and of
 * the backoffice extension. ClasspathUtils collapses jars to their folders. As a non-static inner
 * class, the collector reads the outer extensionInfo and project.
 */
package de.hybris.ant.taskdefs.metadata;

import de.hybris.bootstrap.config.ExtensionInfo;

import java.io.File;
import java.io.FilenameFilter;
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

public class ExtensionMetadataCollector extends MetadataCollectorBase {

  public static final String DELIMITER = ",";

  /**
   * Keys of the classpath map returned in the metadata.
   */
  private static final String CORE_CLASSPATH = "core";
  private static final String WEB_CLASSPATH = "web";
  private static final String BACKOFFICE_CLASSPATH = "backoffice";

  private final ExtensionInfo extensionInfo;
  private final ExtensionClasspathCollector classpathCollector = new ExtensionClasspathCollector();

  public ExtensionMetadataCollector(ExtensionInfo extensionInfo, Project antProject) {
    super(antProject);
    this.extensionInfo = extensionInfo;
  }

  public MetadataInfo collectMetadata() {
    return MetadataInfo.newBuilder()
        .withType(EXTENSION)
        .withDirectory(directory())
        .withResources(obtainResources())
        .withSources(obtainSources())
        .withTestSources(obtainTestSources())
        .withClasses(obtainClasses())
        .withDependencies(obtainDependencies())
        .withClasspath(obtainClasspath())
        .build();
  }

  /**
   * This is a HashMap, so the key order in the result is not fixed.
   */
  private Map<String, Set<String>> obtainClasspath() {
    Map<String, Set<String>> classpath = new HashMap<>();
    adjustClasspath(classpath, CORE_CLASSPATH, classpathCollector.getCoreClasspath());
    adjustClasspath(classpath, WEB_CLASSPATH, classpathCollector.getWebClasspath());
    adjustClasspath(
        classpath, BACKOFFICE_CLASSPATH, classpathCollector.getBackofficeClasspath());
    return classpath;
  }

  /**
   * Null or empty sets are skipped, so a missing key means an empty classpath.
   */
  private void adjustClasspath(
      Map<String, Set<String>> classpath, String classpathName, Set<String> classpathValue) {
    if (CollectionUtils.isEmpty(classpathValue)) {
      return;
    }
    classpath.put(classpathName, classpathValue);
  }

  /**
   * Fills the %s of a key pattern: for example, ext.%s.classpath for extension core becomes
   * ext.core.classpath. Ant returns null for an undefined property.
   */
  private String getExtensionPropertyValue(String key) {
    return getProject().getProperty(String.format(key, extensionInfo.getName()));
  }

  private Set<String> obtainDependencies() {
    return extensionInfo.getAllRequiredExtensionNames();
  }

  private Set<String> obtainClasses() {
    return collectRelativesPathToDirsIfExist(MetadataConsts.EXT_CLASSES);
  }

  private Set<String> obtainTestSources() {
    return collectRelativesPathToDirsIfExist(MetadataConsts.EXT_TEST_SOURCES);
  }

  private Set<String> obtainSources() {
    return collectRelativesPathToDirsIfExist(MetadataConsts.EXT_SOURCES);
  }

  private Set<String> obtainResources() {
    return collectRelativesPathToDirsIfExist(MetadataConsts.EXT_RESOURCES);
  }

  private String name() {
    return extensionInfo.getName();
  }

  private String directory() {
    return extensionInfo.getExtensionDirectory().toString();
  }

  /**
   * Example: for folder /e and the entries src and gen, where only /e/src exists, the result is
   * just src. Order follows the input list.
   */
  private Set<String> collectRelativesPathToDirsIfExist(List<String> dirs) {
    return dirs.stream()
        .map(b -> new File(directory(), b))
        .filter(File::exists)
        .map(file -> buildRelativePathToExt(file.toPath()))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private String buildRelativePathToExt(Path path) {
    return extensionInfo.getExtensionDirectory().toPath().relativize(path).toString();
  }

  /**
   * Each getter returns an empty set rather than null when its part does not apply.
   */
  private class ExtensionClasspathCollector {

    private static final String CLASSPATH = "ext.%s.classpath";
    private static final String ADDITIONAL_CLASSPATH_LOOKUP =
        "ext.%s.additionalclasspath";
    /**
     * Unlike the patterns, this key is global and holds the backoffice extension folder that
     * lookUpInBackoffice scans.
     */
    private static final String BACKOFFICE_PATH = "ext.backoffice.path";
    private static final String BACKOFFICE_RELATED =
        "ext.%s.extension.meta.backoffice-module";

    private static final String RESOURCES_BACKOFFICE_DIR = "resources/backoffice";
    private static final String BACKOFFICE_DIR = "backoffice";
    private static final String WEB_INF_LIB_DIR = "web/webroot/WEB-INF/lib";
    private static final String WEB_INF_DIR = "web/webroot/WEB-INF";
    private static final String BIN_DIR = "bin";
    private static final String JAR_EXT = ".jar";
    private static final String CLASSES_NAME = "classes";
    private static final String BOF_JAR = "_bof.jar";

    /**
     * The declared classpath plus any entry in the extension root named by its additionalclasspath
     * property.
     */
    Set<String> getCoreClasspath() {
      return ClasspathUtils.asSingleClasspath(classpath(), additionalClasspath());
    }

    /**
     * Order: the declared classpath, WEB-INF/lib with its jars collapsed to that folder, bin in
     * the same way, then WEB-INF/classes.
     */
    Set<String> getWebClasspath() {
      if (!extensionInfo.isWebExtension()) {
        return Collections.emptySet();
      }
      return ClasspathUtils.asSingleClasspath(
          classpath(), webInfLib(), bin(), webInfClasses());
    }

    /**
     * Applies only to extensions whose backoffice-module meta property parses as true. It adds the
     * backoffice extension's WEB-INF lib and classes, this extension's backoffice/classes folder,
     * and the folder that holds its _bof.jar files.
     */
    Set<String> getBackofficeClasspath() {
      if (!backOfficeRelated()) {
        return Collections.emptySet();
      }
      return ClasspathUtils.asSingleClasspath(
          classpath(),
          backofficeWebInfLib(),
          backofficeWebInfClasses(),
          currentExtBackofficeClasses(),
          bof());
    }

    private Set<String> bof() {
      return lookUpInExt(RESOURCES_BACKOFFICE_DIR, (file, name) -> name.endsWith(BOF_JAR));
    }

    private Set<String> currentExtBackofficeClasses() {
      return lookUpInExt(BACKOFFICE_DIR, (file, name) -> CLASSES_NAME.equals(name));
    }

    private Set<String> backofficeWebInfLib() {
      return lookUpInBackoffice(WEB_INF_LIB_DIR, (file, name) -> name.endsWith(JAR_EXT));
    }

    private Set<String> backofficeWebInfClasses() {
      return lookUpInBackoffice(WEB_INF_DIR, (file, name) -> CLASSES_NAME.equals(name));
    }

    /**
     * Boolean.parseBoolean gives false for null or for any text other than true, ignoring case.
     */
    private boolean backOfficeRelated() {
      String isBackoffice = getExtensionPropertyValue(BACKOFFICE_RELATED);
      return Boolean.parseBoolean(isBackoffice);
    }

    /**
     * The property is read again for each listed name, and when it is unset, equals(null) matches
     * nothing. A matched jar maps to the extension folder itself.
     */
    private Set<String> additionalClasspath() {
      return lookUpInExt(
          "",
          (file, name) -> name.equals(getExtensionPropertyValue(ADDITIONAL_CLASSPATH_LOOKUP)));
    }

    /**
     * Splits the property value by the OS delimiter and collapses jars to their folders, so the
     * property value must not be null.
     */
    private Set<String> classpath() {
      return ClasspathUtils.classpathAsDirSet(getExtensionPropertyValue(CLASSPATH));
    }

    private Set<String> webInfLib() {
      return lookUpInExt(WEB_INF_LIB_DIR, (file, name) -> name.endsWith(JAR_EXT));
    }

    private Set<String> bin() {
      return lookUpInExt(BIN_DIR, (file, name) -> name.endsWith(JAR_EXT));
    }

    private Set<String> webInfClasses() {
      return lookUpInExt(WEB_INF_DIR, (file, name) -> CLASSES_NAME.equals(name));
    }

    /**
     * An empty relative path scans the extension root.
     */
    private Set<String> lookUpInExt(String relativeToExtPath, FilenameFilter filter) {
      return ClasspathUtils.lookUpForDirectories(directory(), relativeToExtPath, filter);
    }

    private Set<String> lookUpInBackoffice(
        String relativeToBackofficeExtPath, FilenameFilter filter) {
      return ClasspathUtils.lookUpForDirectories(
          backofficePath(), relativeToBackofficeExtPath, filter);
    }

    private String backofficePath() {
      return getProject().getProperty(BACKOFFICE_PATH);
    }
  }
}
