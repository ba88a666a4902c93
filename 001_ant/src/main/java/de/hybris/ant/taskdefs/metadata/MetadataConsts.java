/*
 * Holds relative directory names that metadata collectors resolve against a base directory. They
 * are grouped by extension, bootstrap and platform, and by the kind of content they hold.
 */
package de.hybris.ant.taskdefs.metadata;

import java.util.List;

public final class MetadataConsts {
  /**
   * List.of makes each list immutable and keeps its order, so anyone iterating a list sees the
   * entries in the order shown.
   */
  public static final List<String> EXT_CLASSES = List.of(
    "classes",
    "web/webroot/WEB-INF/classes",
    "web/testclasses",
    "web/webroot/WEB-INF/generated"
  );

  public static final List<String> EXT_RESOURCES = List.of(
    "resources",
    "web/webroot",
    "backoffice/resources",
    "acceleratoraddon/web/webroot"
  );

  public static final List<String> EXT_TEST_SOURCES = List.of(
    "testsrc",
    "web/testsrc",
    "backoffice/testsrc",
    "acceleratoraddon/web/testsrc",
    "groovytestsrc",
    "web/groovytestsrc"
  );

  public static final List<String> EXT_SOURCES = List.of(
    "src",
    "web/src",
    "acceleratoraddon/web/src",
    "groovysrc",
    "web/groovysrc",
    "gensrc"
  );

  public static final List<String> BOOTSTRAP_CLASSES = List.of(
    "antclasses",
    "classes",
    "modelclasses",
    "tomcatclasses"
  );

  public static final List<String> BOOTSTRAP_SOURCES = List.of(
    "antsrc",
    "tomcatsrc"
  );

  /**
   * These are single names rather than lists. PlatformMetadataCollector resolves
   * PLATFORM_RESOURCES under the platform home directory.
   */
  public static final String BOOTSTRAP_RESOURCES = "resources";
  public static final String BOOTSTRAP_TEST_SOURCES = "testsrc";

  public static final String PLATFORM_RESOURCES = "resources";

  private MetadataConsts() {
  }
}
