/*
 * Builds one JSON document that describes the requested extensions and platform components, then
 * writes it to a file. The builder gathers the inputs, and generate runs two passes. The extension
 * pass resolves each name through the platform config and adds the extensions it requires. The
 * component pass maps each name to platform or bootstrap metadata. Both results are merged by key,
 * pretty-printed with Jackson and written as UTF-8 to the save path.
 */
package de.hybris.ant.taskdefs.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;

public final class MetadataCollector {
  public static final String DELIMITER = ",";

  private final PlatformConfig platformConfig;
  private final List<String> extensions;
  private final List<String> components;
  private final String saveFilePath;
  private final Project antProject;

  private MetadataCollector(final Builder builder) {
    this.platformConfig = builder.platformConfig;
    this.extensions = builder.extensions;
    this.components = builder.components;
    this.saveFilePath = builder.saveFilePath;
    this.antProject = builder.antProject;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public void generate() {
    final Map<String, MetadataInfo> extensionsMetadata = collectExtensionMetadata();
    final Map<String, MetadataInfo> componentsMetadata = collectComponentsMetadata();
    // Keys are extension names and component names, so a string that appears in both makes toMap
    // throw IllegalStateException for the duplicate key. toMap also promises no ordering, so the
    // JSON key order need not follow the insertion order of the two LinkedHashMaps.
    final Map<String, MetadataInfo> metadata =
      Stream.concat(extensionsMetadata.entrySet().stream(), componentsMetadata.entrySet().stream())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    save(toJsonString(metadata));
  }

  private String toJsonString(final Object obj) {
    final ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
    try {
      return ow.writeValueAsString(obj);
    } catch (JsonProcessingException e) {
      throw new MetadataException(e);
    }
  }

  private void save(final String metadatas) {
    final File file = new File(saveFilePath);
    try {
      // The absolute file is used because a bare name such as project.json has no parent of its
      // own, and getParentFile would then return null. Creating the parent directories first lets
      // a path such as out/meta/project.json work when out does not exist yet.
      Files.createDirectories(Paths.get(file.getAbsoluteFile().getParentFile().getAbsolutePath()));
      file.createNewFile();
      // Files.write with no options creates or truncates the file, so an older, longer file leaves
      // no trailing bytes behind.
      Files.write(file.toPath(), metadatas.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new MetadataException(e);
    }
  }

  /**
   * Each requested name must match a component name exactly, or lookUp throws. A name given twice
   * is collected twice, and the later result replaces the earlier one under the same key.
   */
  private Map<String, MetadataInfo> collectComponentsMetadata() {
    final Map<String, MetadataInfo> metadataInfos = new LinkedHashMap<>();
    for (String c : components) {
      Component component = Component.lookUp(c);
      if (component == Component.PLATFORM) {
        metadataInfos.put(component.getComponentName(), collectPlatformMetadata());
      }
      else if (component == Component.BOOTSTRAP) {
        metadataInfos.put(component.getComponentName(), collectBootstrapMetadata());
      }
    }
    return metadataInfos;
  }

  private Map<String, MetadataInfo> collectExtensionMetadata() {
    final Map<String, MetadataInfo> metadata = new LinkedHashMap<>();
    for (ExtensionInfo extension : getValidatedExtensions()) {
      metadata.put(extension.getName(), new ExtensionMetadataCollector(extension, antProject).collectMetadata());
    }
    return metadata;
  }

  private MetadataInfo collectBootstrapMetadata() {
    return new BootstrapMetadataCollector(antProject).collectMetadata();
  }

  private MetadataInfo collectPlatformMetadata() {
    return new PlatformMetadataCollector(antProject).collectMetadata();
  }

  /**
   * Collects each requested extension plus whatever getAllRequiredExtensionInfos returns for it.
   * The HashSet keeps an extension shared by several requests only once, but its iteration order
   * is unspecified. One unknown name aborts the whole run before anything is written. The
   * extensions list must be non-null, because the builder does not default it.
   */
  private Set<ExtensionInfo> getValidatedExtensions() {
    final Set<ExtensionInfo> list = new HashSet<>();
    extensions.forEach(extension -> {
      final ExtensionInfo extensionInfo = platformConfig.getExtensionInfo(extension);
      if (extensionInfo == null) {
        throw new IllegalArgumentException(extension + " is not defined in project extensions");
      }
      list.add(extensionInfo);
      list.addAll(extensionInfo.getAllRequiredExtensionInfos());
    });
    return list;
  }

  private enum Component {
    PLATFORM("platform"), BOOTSTRAP("bootstrap");

    String componentName;
    Component(final String componentName) {
      this.componentName = componentName;
    }

    /**
     * Matching is case-sensitive against the lower-case names. For example, "bootstrap" passes and
     * becomes BOOTSTRAP by upper-casing, while "Bootstrap" is rejected. The fixed English locale
     * keeps the upper-casing of i the same whatever the default locale is.
     */
    static Component lookUp(final String component) {
      final Set<String> components =
        Arrays.stream(Component.values()).map(c -> c.componentName).collect(Collectors.toSet());
      if (!components.contains(component)) {
        throw new IllegalArgumentException(component + " component is not recognized as a valid one");
      }
      return Component.valueOf(StringUtils.upperCase(component, Locale.ENGLISH));
    }

    public String getComponentName() {
      return componentName;
    }
  }

  /**
   * Holds the inputs until build. No field is checked, so a setter that is never called leaves
   * null in the collector, and the lists are stored as given.
   */
  static final class Builder {
    private PlatformConfig platformConfig;
    private List<String> extensions;
    private Project antProject;
    private List<String> components;
    private String saveFilePath;

    private Builder() {
    }

    public Builder withAntProject(final Project antProject) {
      this.antProject = antProject;
      return this;
    }

    public Builder withPlatformConfig(final PlatformConfig platformConfig) {
      this.platformConfig = platformConfig;
      return this;
    }

    public Builder withExtensions(final List<String> extensions) {
      this.extensions = extensions;
      return this;
    }

    public Builder withComponents(List<String> components) {
      this.components = components;
      return this;
    }

    public Builder withSaveFilePath(final String saveFilePath) {
      this.saveFilePath = saveFilePath;
      return this;
    }

    public MetadataCollector build() {
      return new MetadataCollector(this);
    }
  }

  /**
   * Wraps Jackson and IO failures in an unchecked exception so that generate keeps a plain
   * signature; the original error is kept as the cause.
   */
  private static final class MetadataException extends RuntimeException {

    public MetadataException(final Throwable cause) {
      super(cause);
    }
  }
}
