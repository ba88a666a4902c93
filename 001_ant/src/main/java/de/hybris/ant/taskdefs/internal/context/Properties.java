/*
 * Constant property keys for Tomcat context generation; the final class carries no state, only
 * these names.
 */
package de.hybris.ant.taskdefs.internal.context;

public final class Properties {

  public static final String TOMCAT_CONTEXT_TEMPLATE =
      "tomcat.context.template";
  public static final String TOMCAT_CONTEXTS =
      "yinternal.tomcat.contexts";
  /**
   * The key is "tomcat.legacy.deployment".
   */
  public static final String TOMCAT_ALL_CONTEXTS_IN_ONE =
      "tomcat.legacy.deployment";
}
