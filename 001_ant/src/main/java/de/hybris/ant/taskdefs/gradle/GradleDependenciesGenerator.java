/*
 * Turns each extension's external-dependencies.xml, parsed as a Maven POM model, into a Groovy
 * dependencies.gradle beside it, and does the same under web/webroot/WEB-INF for extensions that
 * have a web module. generate walks the extension list, and both convert methods only pick the
 * input and output paths before handing them to one conversion step. That step writes an ext block
 * built from the POM properties, then appends one libraries line per dependency, so the list is
 * declared before it is filled.
 */
package de.hybris.ant.taskdefs.gradle;

import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.WebExtensionModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.CaseUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.tools.ant.BuildException;

/**
 * Generates <b>dependencies.gradle</b> from <b>external-dependencies.xml</b>.
 */
public class GradleDependenciesGenerator
{

	private static final String EXTERNAL_DEPS_FILENAME = "external-dependencies.xml";
	private static final String GRADLE_DEPS_FILENAME = "dependencies.gradle";
	/**
	 * Formats group, artifact and version into a line that appends a coordinate string to the
	 * libraries list declared in the ext block.
	 */
	private static final String DEP_LINE_TEMPLATE = "libraries << \"{0}:{1}:{2}\"";
	private static final String VERSION_VARIABLE_TEMPLATE = "{0} = \"{1}\"";

	private final List<ExtensionInfo> extensions;

	public GradleDependenciesGenerator(final List<ExtensionInfo> extensions)
	{
		this.extensions = extensions;
	}

	/**
	 * Generates <b>dependencies.gradle</b> from <b>external-dependencies.xml</b> for each extension.
	 */
	public void generate()
	{
		// Main and web conversion run in this order for each extension; the first BuildException
		// stops the loop and leaves the remaining extensions unconverted.
		extensions.forEach(e -> {
			convertMainDependencies(e);
			convertWebDependencies(e);
		});
	}

	private void convertMainDependencies(final ExtensionInfo extensionInfo)
	{
		final File extensionDirectory = extensionInfo.getExtensionDirectory();
		final Path externalDependencies = extensionDirectory.toPath().resolve(EXTERNAL_DEPS_FILENAME);
		final Path gradleDependencies = extensionDirectory.toPath().resolve(GRADLE_DEPS_FILENAME);
		convertToDependenciesGradle(externalDependencies, gradleDependencies);
	}

	private void convertWebDependencies(final ExtensionInfo extensionInfo)
	{
		final WebExtensionModule webModule = extensionInfo.getWebModule();
		// Without a web module the WEB-INF paths are never resolved, so only the main conversion
		// applies.
		if (webModule == null)
		{
			return;
		}
		final File extensionDirectory = extensionInfo.getExtensionDirectory();
		final Path webInfDir = extensionDirectory.toPath().resolve("web").resolve("webroot").resolve("WEB-INF");
		final Path externalDependencies = webInfDir.resolve(EXTERNAL_DEPS_FILENAME);
		final Path gradleDependencies = webInfDir.resolve(GRADLE_DEPS_FILENAME);
		convertToDependenciesGradle(externalDependencies, gradleDependencies);
	}

	private void convertToDependenciesGradle(final Path inputFile, final Path outputFile)
	{

		// A missing input file is skipped silently, and any existing output file is left
		// untouched.
		if(!inputFile.toFile().exists())
		{
			return;
		}
		try (final InputStream is = new FileInputStream(inputFile.toFile()))
		{
			final MavenXpp3Reader mavenReader = new MavenXpp3Reader();
			final Model model = mavenReader.read(is);

			Collection<String> ext = toGradle(model.getProperties());
			Collection<String> dependencies = toGradle(model.getDependencies());

			// The first write replaces the output file and the second appends to it; changing
			// either append flag would lose the ext block or keep stale lines.
			FileUtils.writeLines(outputFile.toFile(), "UTF-8", ext);
			FileUtils.writeLines(outputFile.toFile(), "UTF-8", dependencies, true);

		}
		catch (final Exception exc)
		{
			throw new BuildException(exc.getMessage(), exc);
		}

	}

	private Collection<String> toGradle(final Properties properties)
	{
		final List<String> result = new ArrayList<>();

		result.add("ext {");
		result.add("\tlibraries = []");

		// Keys are camel-cased, so spring.version yields springVersion = "..."; entries follow the
		// iteration order of Properties, not the order in the file.
		properties.forEach((key, value) -> result.add("\t"
				+ MessageFormat.format(VERSION_VARIABLE_TEMPLATE, toCamelCase((String) key), value)));

		result.add("}");

		return result;
	}

	private Collection<String> toGradle(final List<Dependency> dependencies)
	{
		final List<String> result = new ArrayList<>();
		dependencies.forEach(d -> {
			// A version such as ${spring.version} becomes ${springVersion}, a Groovy reference to
			// the matching ext variable; plain versions are copied unchanged.
			String version = d.getVersion().startsWith("$") ? toCamelCase(d.getVersion()) : d.getVersion();
			result.add(MessageFormat.format(DEP_LINE_TEMPLATE, d.getGroupId(), d.getArtifactId(), version));
		});

		return result;
	}

	private String toCamelCase(final String input)
	{
		return CaseUtils.toCamelCase(input, false, '.', '-');
	}
}
