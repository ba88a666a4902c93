package de.hybris.ant.taskdefs.metadata;

import de.hybris.bootstrap.config.ConfigUtil;
import de.hybris.bootstrap.config.PlatformConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that generates json file with information about platform, bootstrap or requested extensions. File with
 * metadata should be provided as property with name <code>file</code>.
 */
public class GenerateProjectMetadataTask extends Task {

  /**
   * Ant property that contains path to the platform home
   */
  public static final String PLATFORMHOME = "platformhome";
  private static final String EXTENSIONS_PROPERTY = "extensions";
  private static final String DELIMITER = "\\s*,\\s*";
  private static final String COMPONENTS_PROPERTY = "components";
  private static final String FILE = "file";

  /**
   * The builder arguments are evaluated in order, so a blank file property fails here, before
   * generate() collects or writes any metadata.
   */
  @Override
  public void execute() throws BuildException {
    final MetadataCollector metadataCollector = MetadataCollector.newBuilder()
                                                .withPlatformConfig(getPlatformConfig())
                                                .withAntProject(getProject())
                                                .withComponents(obtainRequestedComponents())
                                                .withExtensions(obtainRequestedExtensions())
                                                .withSaveFilePath(obtainSaveFile())
                                                .build();
    metadataCollector.generate();
  }

  private PlatformConfig getPlatformConfig() {
    return PlatformConfig.getInstance(ConfigUtil.getSystemConfig(getPlatformHome()));
  }
  private String getPlatformHome() {
    return getProject().getProperty(PLATFORMHOME);
  }

  /**
   * The value is trimmed and split at commas with any spaces around them. For example, "a, b,"
   * yields ["a", "b"]: split drops trailing empty entries.
   */
  private List<String> obtainRequestedExtensions() {
    final String extensions = getProject().getProperty(EXTENSIONS_PROPERTY);
    if (StringUtils.isBlank(extensions)) {
      return Collections.emptyList();
    }
    return Arrays.asList(extensions.trim().split(DELIMITER));
  }

  /**
   * Split like the extensions, so an entry such as " platform" still passes the exact name check
   * in Component.lookUp.
   */
  private List<String> obtainRequestedComponents() {
    final String components = getProject().getProperty(COMPONENTS_PROPERTY);
    if (StringUtils.isBlank(components)) {
      return Collections.emptyList();
    }
    return Arrays.asList(components.trim().split(DELIMITER));
  }

  /**
   * A missing or blank property is rejected with IllegalArgumentException.
   */
  private String obtainSaveFile() {
    final String savePath = getProject().getProperty(FILE);
    if (StringUtils.isBlank(savePath)) {
      throw new IllegalArgumentException("Provided path to file where metadata should be generated is corrupted");
    }
    return savePath;
  }
}
