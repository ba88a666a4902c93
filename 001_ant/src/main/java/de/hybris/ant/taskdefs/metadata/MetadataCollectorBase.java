/*
 * Shared base for metadata collectors. It holds the Ant project and, on each call, derives the
 * platform home and a PlatformConfig from the project's platformhome property.
 */
package de.hybris.ant.taskdefs.metadata;

import de.hybris.bootstrap.config.ConfigUtil;
import de.hybris.bootstrap.config.PlatformConfig;

import org.apache.tools.ant.Project;

class MetadataCollectorBase {

  /**
   * These are the values written into the type field of MetadataInfo.
   */
  protected static final String COMPONENT = "component";
  protected static final String EXTENSION = "extension";
  private final Project antProject;

  public MetadataCollectorBase(final Project antProject) {
    this.antProject = antProject;
  }

  protected Project getProject() {
    return antProject;
  }

  protected PlatformConfig getPlatformConfig() {
    return PlatformConfig.getInstance(ConfigUtil.getSystemConfig(getPlatformHome()));
  }

  protected String getPlatformHome() {
    return getProject().getProperty(GenerateProjectMetadataTask.PLATFORMHOME);
  }
}
