/*
 * Static helpers that turn folder listings and classpath strings into ordered sets of paths
 * without duplicates. lookUp lists the matching files in a folder. lookUpForDirectories and
 * classpathAsDirSet replace each jar path by its folder, and asSingleClasspath merges several sets
 * while dropping blank entries. Classpath strings are split by the host OS delimiter, with a
 * Windows rewrite that keeps drive-letter colons.
 */
package de.hybris.ant.taskdefs.metadata;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public final class ClasspathUtils {

  public static final char UNIX_CLASSPATH_DELIMITER = ':';

  public static final char WINDOWS_CLASSPATH_DELIMITER = ';';

  // using LinkedHashSet to maintain collection order
  private static final Collector<String, ?, LinkedHashSet<String>> CLASSPATH_COLLECTOR =
      Collectors.toCollection(LinkedHashSet::new);

  private ClasspathUtils() {
    // preventing to instantiate utility class
  }

  /**
   * Several jars in one folder collapse into one entry, so the result can be smaller than the
   * listing.
   */
  static Set<String> lookUpForDirectories(
      String directory, String relativeToExtPath, FilenameFilter filter) {
    Set<String> files = lookUp(directory, relativeToExtPath, filter);
    return files.stream().map(FilepathMapper::mapToDir).collect(CLASSPATH_COLLECTOR);
  }

  /**
   * Returns an empty set when the folder is missing or when listFiles yields null, as it does for
   * a non-folder or an I/O error.
   */
  static Set<String> lookUp(String directory, String relativeToExtPath, FilenameFilter filter) {
    File dir = new File(directory, relativeToExtPath);
    if (!dir.exists()) {
      return Collections.emptySet();
    }
    File[] dirFiles = dir.listFiles(filter);
    return dirFiles != null
        ? Arrays.stream(dirFiles).map(File::toString).collect(CLASSPATH_COLLECTOR)
        : Collections.emptySet();
  }

  /**
   * The first occurrence of a path keeps its place, and later duplicates are dropped.
   */
  static Set<String> asSingleClasspath(Set<String>... classpath) {
    return Stream.of(classpath)
        .flatMap(Collection::stream)
        .filter(StringUtils::isNotBlank)
        .collect(CLASSPATH_COLLECTOR);
  }

  static Set<String> classpathAsDirSet(String classpath) {
    Set<String> classpathAsSet = classpathAsSet(classpath);
    return classpathAsSet.stream().map(FilepathMapper::mapToDir).collect(CLASSPATH_COLLECTOR);
  }

  /**
   * Expects a non-null string. An empty one yields a set holding only the empty string, which
   * asSingleClasspath later drops as blank.
   */
  static Set<String> classpathAsSet(String classpath) {
    return Arrays.stream(splitClasspath(classpath)).collect(CLASSPATH_COLLECTOR);
  }

  private static String[] splitClasspath(String classpath) {
    if (SystemUtils.IS_OS_WINDOWS) {
      return adjustToWindowsClasspathDelimiter(classpath)
          .split(String.valueOf(WINDOWS_CLASSPATH_DELIMITER));
    }
    return classpath.split(String.valueOf(UNIX_CLASSPATH_DELIMITER));
  }

  // every second ':' is a path delimiter, the others belong to drive letters
  static String adjustToWindowsClasspathDelimiter(String classpath) {

    // Example: C:\a.jar:D:\b has three colons. The first toggles the flag to false and stays, the
    // second toggles it back to true and becomes ';', and the third stays, giving C:\a.jar;D:\b.
    boolean evenOccurence = true;
    char[] classpathCharArray = classpath.toCharArray();

    for (int i = 0; i < classpathCharArray.length; i++) {
      if (classpathCharArray[i] == UNIX_CLASSPATH_DELIMITER) {
        evenOccurence = !evenOccurence;
        if (evenOccurence) {
          classpathCharArray[i] = WINDOWS_CLASSPATH_DELIMITER;
        }
      }
    }

    return new String(classpathCharArray);
  }

  static final class FilepathMapper {

    private static final String JAR_EXT = "jar";

    private FilepathMapper() {
      // preventing to instantiate utility class
    }

    /**
     * Example: /x/lib/a.jar becomes /x/lib, while /x/classes is returned as is. The extension
     * check is case-sensitive, so A.JAR is kept unchanged.
     */
    static String mapToDir(String path) {
      if (returnPath(path)) {
        return path;
      }
      return FilenameUtils.getFullPathNoEndSeparator(path);
    }

    private static boolean returnPath(String path) {
      return !StringUtils.equals(JAR_EXT, FilenameUtils.getExtension(path));
    }
  }
}
