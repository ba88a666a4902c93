/*
 * Reads the Ant properties that start with gradle.sourceset. and turns each into folder entries on
 * a GradleCatalogConfig keyed by Gradle project name. All parsing runs once in the constructor,
 * and getGradleExtensionConfigCatalog returns that same mutable map. Properties for unknown
 * extensions are skipped silently, malformed keys for known ones are reported on stderr and
 * skipped, and an unsupported mark kind aborts with an IllegalArgumentException.
 */
package de.hybris.ant.taskdefs.gradle;

import de.hybris.bootstrap.util.ConfigParameterHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

class GradleCatalogConfigAnalyzer
{
    private final static String SPACE_CHAR_PATTERN = "\\s";
    private final static String GRADLE_LOOKOUT_PATTERN = "gradle.sourceset.(.*?)"; // example: gradle.sourceset.wishlist.mark.src=folder,folder,file-pattern
    private final static String SUB_PROJECT_PATTERN = "[a-z]+_[a-z]+"; // example: esd_web

    private final Map<String, GradleCatalogConfig> extConfiguration = new HashMap<>();
    private final ExtensionAnalyzer extensionAnalyzer;

    GradleCatalogConfigAnalyzer(final Hashtable<String, Object> properties, final ExtensionAnalyzer extensionAnalyzer)
    {
        this.extensionAnalyzer = extensionAnalyzer;
        extractGradleProperties(getPropertiesAsMap(properties));
    }

    Map<String, GradleCatalogConfig> getGradleExtensionConfigCatalog()
    {
        return extConfiguration;
    }

    private void extractGradleProperties(final Map<String, String> properties) {
        // The code treats the first dot-separated part of each returned key as the extension name.
        final Map<String, String> extractedProperties = ConfigParameterHelper.getParametersMatching(properties, GRADLE_LOOKOUT_PATTERN, true);
        extractedProperties.forEach((key, value) -> {
            // Keys are lower-cased and split on dots; for example wishlist.mark.src gives
            // [wishlist, mark, src], and the value "src, gensrc" loses its whitespace and gives
            // [src, gensrc].
            final List<String> splitKey = Arrays.asList(key.toLowerCase(Locale.ROOT).split(Pattern.quote(".")));
            final List<String> splitValue = Arrays.asList(value.replaceAll(SPACE_CHAR_PATTERN, "").split(Pattern.quote(",")));

            final String extension = splitKey.get(0);
            // True when the first key part contains any extension's name without group prefix, so
            // mywishlist matches an extension named wishlist.
            final boolean exists = extExists(extension);

            // gradle.sourceset.$ext.mark.[src | testsrc | resource | exclude]=[folder | folder/filePattern],...
            if (splitKey.size() == 3 && exists) {
                // The second and third key parts become the enum name, for example MARK_SRC; a
                // part such as mark.foo produces MARK_FOO, which valueOf rejects.
                final String catalogValue = String.format("%s_%s", splitKey.get(1), splitKey.get(2)).toUpperCase(Locale.ROOT);
                setGradleExtensionConfigCatalog(getGradleProjectName(extension),catalogValue, splitValue);
            } else if (exists) {
                final String errMsg = "Ignored: 'gradle.sourceset." + key + "' property is invalid";
                System.err.println(errMsg);
            }
        });
    }

    private void setGradleExtensionConfigCatalog(final String extension, final String catalogValue, final List<String> folders)
    {
        final GradleCatalogConfig gradleConfigCatalog;
        // Several properties for the same project merge into one config.
        if (extConfiguration.containsKey(extension)) {
            gradleConfigCatalog = extConfiguration.get(extension);
        } else {
            // The config takes the mapped project name, so its _web suffix check runs on that
            // name.
            gradleConfigCatalog = new GradleCatalogConfig(extension);
            extConfiguration.put(extension, gradleConfigCatalog);
        }

        try {
            switch (Catalog.valueOf(catalogValue)) {
                case MARK_SRC:
                    gradleConfigCatalog.addSrcConfig(folders);
                    break;
                case MARK_TESTSRC:
                    gradleConfigCatalog.addTestSrcConfig(folders);
                    break;
                case MARK_RESOURCE:
                    gradleConfigCatalog.addResourceConfig(folders);
                    break;
                case MARK_EXCLUDE:
                    gradleConfigCatalog.addExConfig(folders);
                    break;
            }
        } catch (IllegalArgumentException e) {
            final String errMsg = "Unsupported custom gradle source set configuration";
            System.err.println(errMsg);
            // Rethrowing stops the whole task rather than skipping the one property.
            throw new IllegalArgumentException(errMsg);
        }
    }

    private String getGradleProjectName(final String extName)
    {
        // gradle subproject names such as the '_web' ones are returned as is
        if (extName.matches(SUB_PROJECT_PATTERN)) return extName;

        final String projectName = extensionAnalyzer.getGradleProjectName(extName);
        // Falls back to the raw name when the analyzer has no mapping for it.
        return projectName == null ? extName : projectName;
    }

    private boolean extExists(final String extName)
    {
        // Rebuilds every GradleProject for each property checked, then strips the group name part
        // from each project name before matching.
        return extensionAnalyzer.getAllExtensions().stream()
                .map(e -> e.getName().replace(e.getGroupName(), ""))
                .anyMatch(extName::contains);
    }

    private Map<String, String> getPropertiesAsMap(final Hashtable<String, Object> properties)
    {
        final Map<String, String> mapProperties = new HashMap<>();
        // Every property value is cast to String, so a non-String value throws ClassCastException.
        properties.forEach((key, value) -> mapProperties.put(key, (String) value));
        return mapProperties;
    }

    private enum Catalog
    {
        MARK_SRC,
        MARK_TESTSRC,
        MARK_RESOURCE,
        MARK_EXCLUDE
    }
}
