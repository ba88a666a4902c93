/*
 * Holds the source-set folders of one Gradle project: main source, test source, resources and
 * excludes. The defaults depend on whether the project name ends in _web, and folders from
 * properties are only ever added, never removed. The isCustom checks compare the current sets
 * against the defaults, so adding only a default folder still reports no customization.
 */
package de.hybris.ant.taskdefs.gradle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GradleCatalogConfig
{
    private final static String WEB = "_web";

    private final Set<String> defaultResource;
    private final Set<String> defaultSrc;
    private final Set<String> defaultTestSrc;

    private final Set<String> resourceConfig;
    private final Set<String> srcConfig;
    private final Set<String> testSrcConfig;
    private final Set<String> exConfig = new HashSet<>();

    private boolean main = false;

    GradleCatalogConfig(final String extension) {
        // _web projects use webroot for resources and are not main extensions; every other name
        // uses resources and is main.
        if (extension.endsWith(WEB)) {
            defaultResource = Set.of("webroot");
            defaultSrc = Set.of("src");
            defaultTestSrc = Set.of("testsrc");
        } else {
            defaultResource = Set.of("resources");
            defaultSrc = Set.of("src");
            defaultTestSrc = Set.of("testsrc");
            main = true;
        }
        // Copies the immutable defaults into mutable sets, so adds never change the defaults used
        // in the isCustom comparisons.
        resourceConfig = new HashSet<>(defaultResource);
        srcConfig = new HashSet<>(defaultSrc);
        testSrcConfig = new HashSet<>(defaultTestSrc);
    }

    public boolean isMainExt() { return main; }
    public boolean isCustomSrcConfig() { return !srcConfig.equals(defaultSrc); }
    public boolean isCustomTestSrcConfig() { return !testSrcConfig.equals(defaultTestSrc); }
    public boolean isCustomResourceConfig() { return !resourceConfig.equals(defaultResource); }
    /**
     * Excludes have no default, so any added entry counts as custom.
     */
    public boolean isCustomExConfig() { return !exConfig.isEmpty(); }

    public Set<String> getResourceConfig() { return resourceConfig; }
    void addResourceConfig(final List<String> resourceConfig) {
        this.resourceConfig.addAll(resourceConfig);
    }
    public Set<String> getSrcConfig() { return srcConfig; }
    void addSrcConfig(final List<String> srcConfig) {
        this.srcConfig.addAll(srcConfig);
    }
    void addExConfig(final List<String> srcConfig) {
        this.exConfig.addAll(srcConfig);
    }
    public Set<String> getTestSrcConfig() {  return testSrcConfig;  }
    void addTestSrcConfig(final List<String> testSrcConfig) {
        this.testSrcConfig.addAll(testSrcConfig);
    }

    public Set<String> getExConfig() { return exConfig; }
}
