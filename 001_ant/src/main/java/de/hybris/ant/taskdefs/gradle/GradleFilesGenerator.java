/*
 * Renders three Velocity templates from the classpath into build.gradle, settings.gradle and
 * gradle.properties in the platform home directory. The constructor initialises Velocity through
 * VelocityHelper before any rendering, and the one-argument generate passes the same context map
 * to each template in turn through the three-argument form.
 */
package de.hybris.ant.taskdefs.gradle;

import de.hybris.ant.taskdefs.GenerateTomcatContexts;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.util.VelocityHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Generates <b>build.gradle</b>, <b>settings.gradle</b> and <b>gradle.properties</b>.
 */
public class GradleFilesGenerator
{
	private static final String GRADLE_BUILD_TEMPLATE_PATH = "/gradle/build_gradle.tmpl";
	private static final String GRADLE_BUILD_NAME = "build.gradle";
	private static final String GRADLE_SETTINGS_TEMPLATE_PATH = "/gradle/settings_gradle.tmpl";
	private static final String GRADLE_SETTINGS_NAME = "settings.gradle";
	private static final String GRADLE_PROPERTIES_TEMPLATE_PATH = "/gradle/gradle_properties.tmpl";
	private static final String GRADLE_PROPERTIES_NAME = "gradle.properties";
	private final PlatformConfig platformConfig;

	GradleFilesGenerator(final PlatformConfig platformConfig)
	{
		this.platformConfig = platformConfig;
		// Velocity is set up here so that every later evaluate call in this class finds it
		// initialised.
		VelocityHelper.init();
	}

	public void generate(final Map<String, Object> context)
	{
		generate(context, GRADLE_BUILD_TEMPLATE_PATH, GRADLE_BUILD_NAME);
		generate(context, GRADLE_SETTINGS_TEMPLATE_PATH, GRADLE_SETTINGS_NAME);
		generate(context, GRADLE_PROPERTIES_TEMPLATE_PATH, GRADLE_PROPERTIES_NAME);

	}

	public void generate(final Map<String, Object> context, final String template, final String outputFilename)
	{
		final Path generatedBuildFile = platformConfig.getPlatformHome().toPath().resolve(outputFilename);

		// Both resources are closed when rendering ends or fails; the output file is opened before
		// rendering, so a failing template still leaves a truncated file behind.
		try (Reader reader = getBuildFileReader(template);
				Writer fileWriter = getBuildFileWriter(generatedBuildFile))
		{

			final VelocityContext velocityContext = new VelocityContext(context);
			// The Tomcat contexts class name serves only as the log tag that Velocity attaches to
			// messages from this evaluation.
			Velocity.evaluate(velocityContext, fileWriter, GenerateTomcatContexts.class.getName(), reader);

		}
		catch (final IOException e)
		{
			// Only I/O failures are wrapped with the output file name; runtime exceptions from
			// Velocity pass through unchanged.
			throw new BuildException(String.format("Failed to generate %s file", outputFilename), e);
		}

	}

	private BufferedWriter getBuildFileWriter(final Path generatedBuildFile) throws IOException
	{
		// An existing file is overwritten from the start; the platform default charset is used
		// here and also when reading the template.
		return Files.newBufferedWriter(generatedBuildFile, Charset.defaultCharset(), StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING);
	}

	private Reader getBuildFileReader(final String template)
	{
		return new BufferedReader(
				new InputStreamReader(getClass().getResourceAsStream(template), Charset.defaultCharset()));
	}

}
