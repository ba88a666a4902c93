/*
 * Value object for one entry of the metadata JSON. It is built through its nested Builder and
 * serialized by Jackson through its getters. Every field is optional, and the NON_EMPTY rule
 * leaves a field out of the JSON when it is null or empty. equals and hashCode cover all eight
 * fields.
 */
package de.hybris.ant.taskdefs.metadata;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * NON_EMPTY omits null values, empty strings, and empty sets or maps. So a platform entry with no
 * jars found has no classpath key at all, rather than an empty object.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class MetadataInfo {

  private final String type;
  private final String directory;
  private final Set<String> sources;
  private final Set<String> resources;
  private final Set<String> testSources;
  private final Set<String> classes;
  private final Set<String> dependencies;
  private final Map<String, Set<String>> classpath;

  /**
   * The constructor copies references, not contents. A set the caller changes after build changes
   * inside this object too, and so does its hash code.
   */
  private MetadataInfo(final Builder builder) {
    this.type = builder.type;
    this.directory = builder.directory;
    this.sources = builder.sources;
    this.resources = builder.resources;
    this.testSources = builder.testSources;
    this.classes = builder.classes;
    this.dependencies = builder.dependencies;
    this.classpath = builder.classpath;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MetadataInfo that = (MetadataInfo) o;

    return new EqualsBuilder()
      .append(type, that.type)
      .append(directory, that.directory)
      .append(sources, that.sources)
      .append(resources, that.resources)
      .append(testSources, that.testSources)
      .append(classes, that.classes)
      .append(dependencies, that.dependencies)
      .append(classpath, that.classpath)
      .isEquals();
  }

  @Override
  public int hashCode() {
    // HashCodeBuilder requires both seeds to be odd and non-zero, and 17 and 37 satisfy that.
    // Every field that equals compares is hashed, so equal objects always get equal codes.
    return new HashCodeBuilder(17, 37)
      .append(type)
      .append(directory)
      .append(sources)
      .append(resources)
      .append(testSources)
      .append(classes)
      .append(dependencies)
      .append(classpath)
      .toHashCode();
  }

  /**
   * Maps a classpath group name, such as platform, to that group's entries.
   */
  public Map<String, Set<String>> getClasspath() {
    return classpath;
  }

  public Set<String> getDependencies() {
    return dependencies;
  }

  public String getType() {
    return type;
  }

  public String getDirectory() {
    return directory;
  }

  public Set<String> getSources() {
    return sources;
  }

  public Set<String> getResources() {
    return resources;
  }

  public Set<String> getTestSources() {
    return testSources;
  }

  public Set<String> getClasses() {
    return classes;
  }

  /**
   * Setters may be called in any order or skipped. Unset fields stay null and are left out of the
   * JSON.
   */
  public static final class Builder {
    private String type;
    private String directory;
    private Set<String> sources;
    private Set<String> resources;
    private Set<String> testSources;
    private Set<String> classes;
    private Set<String> dependencies;
    private Map<String, Set<String>> classpath;

    private Builder() {
    }

    public Builder withType(final String type) {
      this.type = type;
      return this;
    }

    public Builder withClasspath(final Map<String, Set<String>> classpath) {
      this.classpath = classpath;
      return this;
    }

    public Builder withDependencies(final Set<String> dependencies) {
      this.dependencies = dependencies;
      return this;
    }

    public Builder withDirectory(final String directory) {
      this.directory = directory;
      return this;
    }

    public Builder withSources(final Set<String> sources) {
      this.sources = sources;
      return this;
    }

    public Builder withResources(final Set<String> resources) {
      this.resources = resources;
      return this;
    }

    public Builder withTestSources(final Set<String> testSources) {
      this.testSources = testSources;
      return this;
    }

    public Builder withClasses(final Set<String> classes) {
      this.classes = classes;
      return this;
    }

    public MetadataInfo build() {
      return new MetadataInfo(this);
    }
  }
}
