/*
 * Renders Velocity templates from a template directory, or from a single file, into a target
 * directory. It also copies the template's other files and any extra paths. copyFromTemplate sets
 * the order: check the template, then resolve default.properties beside it. It lists the .tmpl
 * files, validates the extra paths, and merges properties from the default file, then custom
 * files, then inline pairs. After printing the summary it renders the templates, which first
 * creates or cleans the target directory, and only then copies files. Copying after rendering
 * matters because the clean step would otherwise delete copied files.
 */
package de.hybris.ant.taskdefs.docker;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import de.hybris.bootstrap.util.VelocityHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Spliterator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class TemplateCopier
{
	/**
	 * Trims each piece and drops empty ones, so "a, ,b" yields "a" and "b".
	 */
	private static final Splitter COMA_SPLITTER = Splitter.on(",").trimResults().omitEmptyStrings();
	private static final String DEFAULT_PROPERTIES = "default.properties";
	private static final String TEMPLATE_FILE_EXTENSION = ".tmpl";
	/**
	 * When false, printInfo returns at once and nothing is printed.
	 */
	private final boolean printInfo;

	TemplateCopier()
	{
		this(false);
	}

	public TemplateCopier(final boolean printInfo)
	{
		VelocityHelper.init();
		this.printInfo = printInfo;
	}

	public void copyFromTemplate(final CopyParams params)
	{
		Preconditions.checkNotNull(params, "params cannot be null");

		if (!params.templateExists())
		{
			throw new BuildException("Template: " + params.template.getPath() + " doesn't exist.");
		}
		final File defaultPropertiesFile = getDefaultProperties(params);
		/*
		 * Files to process by velocity, i.e. files with .tmpl extension or simply one .tmpl file to process, then add remaining files
		 */
		final List<File> templates = getTemplateFiles(params);
		/*
		 * External files to be copied in addition to the template
		 */
		final Collection<File> additionalFilesToCopy = getAdditionalFilesToCopy(params);
		final Properties properties = loadAndMergeProperties(defaultPropertiesFile, params.customPropertyFiles,
				params.commaSeparatedProperties);
		printInfo(params.template, params.targetDir, params.customPropertyFiles, defaultPropertiesFile, templates, properties,
				additionalFilesToCopy);
		processTemplates(templates, params, properties);
		copyFiles(getNonTemplateFilesToCopy(params.template), params.targetDir);
		// Extra paths are copied last, so a file of the same name overwrites a rendered or copied
		// one.
		copyFiles(additionalFilesToCopy, params.targetDir);
	}

	/**
	 * @return collection of files to be copied no matter if they were already processed by velocity templater or not.
	 */
	private Collection<File> getAdditionalFilesToCopy(final CopyParams params)
	{
		final String filesToCopy = params.filesToCopy;
		if (filesToCopy == null)
		{
			return Collections.emptyList();
		}

		final List<File> additionalFilesToCopy = new ArrayList<>();
		for (final String fileToCopy : COMA_SPLITTER.split(filesToCopy))
		{
			final File f = new File(fileToCopy);
			if (!f.exists())
			{
				throw new BuildException("Path with additional file to copy: " + fileToCopy + " doesn't exists!");
			}
			additionalFilesToCopy.add(f);
		}

		return additionalFilesToCopy;
	}

	/**
	 * A directory is copied as a subdirectory: "conf" lands at targetDir/conf with its contents.
	 */
	private void copyFiles(final Collection<File> nonTemplateFiles, final File targetDir)
	{
		try
		{
			for (final File f : nonTemplateFiles)
			{

				if (f.isDirectory())
				{
					FileUtils.copyDirectoryToDirectory(f, targetDir);
				}
				else
				{
					FileUtils.copyFileToDirectory(f, targetDir);
				}
			}
		}
		catch (final IOException e)
		{
			// An IOException ends the loop and fails the build.
			throw new BuildException("Failed to copy files to " + targetDir, e);
		}
	}

	/**
	 * Later putAll calls win. For a key "a" set to 1 in the default file, 2 in a custom file and 3
	 * inline, the merged value is 3. Custom files apply in the order they were added.
	 */
	private Properties loadAndMergeProperties(final File defaultProperties, final Iterable<File> customProperties,
			final Map<String, String> fromCommaSeparatedProperties)
	{
		final Properties mergedProperties = new Properties();
		if (defaultProperties != null)
		{
			mergedProperties.putAll(loadProperties(defaultProperties));
		}

		for (final File propertiesFile : customProperties)
		{
			if (propertiesFile != null)
			{
				mergedProperties.putAll(loadProperties(propertiesFile));
			}
		}
		if (MapUtils.isNotEmpty(fromCommaSeparatedProperties))
		{
			mergedProperties.putAll(fromCommaSeparatedProperties);
		}

		return mergedProperties;
	}

	private void printInfo(final File template, final File targetDir, final Iterable<File> customProperties,
			final File defaultProperties, final List<File> templates, final Properties properties,
			final Collection<File> additionalFilesToCopy)
	{
		if (!printInfo)
		{
			return;
		}
		System.out.println("");
		System.out.println("Copying template:");
		System.out.println("");
		System.out.println("Template " + (template.isFile() ? "file" : "dir") + ": " + template);
		System.out.println("Target dir: " + targetDir);
		System.out.println("Default properties: " + defaultProperties);
		System.out.println("Custom properties: ");
		for (final File f : customProperties)
		{
			System.out.println("\t" + f);
		}
		System.out.println();
		System.out.println("Templates:");
		for (final File t : templates)
		{
			System.out.println("\t" + t);
		}
		System.out.println();
		System.out.println("Properties:");
		for (final Map.Entry<Object, Object> e : properties.entrySet())
		{
			System.out.println("\t" + e.getKey() + " : " + e.getValue());
		}
		System.out.println();
		System.out.println("Additional paths to be copied:");
		for (final File f : additionalFilesToCopy)
		{
			System.out.println("\t" + f);
		}

		System.out.println("");
	}

	private Properties loadProperties(final File file)
	{
		final Properties properties = new Properties();
		// A missing file yields empty properties. A read error fails the build.
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				properties.load(in);
			}
			catch (final IOException e)
			{
				throw new BuildException("Failed to read properties file " + file, e);
			}
		}
		return properties;
	}

	/**
	 * Both branches point at the same place: for template /t/x.tmpl or directory /t the result is
	 * /t/default.properties. The file may not exist; loadProperties then yields nothing.
	 */
	private File getDefaultProperties(final CopyParams params)
	{
		final File template = params.template;
		if (template.isFile())
		{
			return Paths.get(template.getPath()).resolveSibling(DEFAULT_PROPERTIES).toFile();
		}
		else
		{
			return Paths.get(template.getPath(), DEFAULT_PROPERTIES).toFile();
		}
	}

	/**
	 * The extension match ignores case, and a directory is scanned one level deep only.
	 * Subdirectories are not rendered.
	 */
	private List<File> getTemplateFiles(final CopyParams params)
	{
		final File template = params.template;
		if (template.isFile())
		{
			if (template.getName().toLowerCase().endsWith(TEMPLATE_FILE_EXTENSION))
			{
				return Collections.singletonList(template);
			}
			else
			{
				return Collections.emptyList();
			}
		}
		else
		{
			final File[] files = template.listFiles((dir, name) -> name.toLowerCase().endsWith(TEMPLATE_FILE_EXTENSION));
			return Arrays.asList(files);
		}
	}

	/**
	 * Complement of getTemplateFiles. A directory's default.properties (exact name) is excluded
	 * because it only feeds the merge. A single non-.tmpl file template is copied unchanged.
	 */
	private List<File> getNonTemplateFilesToCopy(final File template)
	{
		if (template.isFile())
		{
			if (!template.getName().toLowerCase().endsWith(TEMPLATE_FILE_EXTENSION))
			{
				return Collections.singletonList(template);
			}
			else
			{
				return Collections.emptyList();
			}
		}
		else
		{
			final File[] files = template
					.listFiles((dir, name) -> !name.toLowerCase().endsWith(TEMPLATE_FILE_EXTENSION)
							&& !DEFAULT_PROPERTIES.equals(name));
			return Arrays.asList(files);
		}
	}

	private void processTemplates(final List<File> files, final CopyParams params, final Map templateProperties)
	{
		// Called even with no templates, so the target directory is always created or cleaned
		// before the copy steps.
		assureFolderCreated(params);
		for (final File f : files)
		{
			final VelocityContext context = new VelocityContext(templateProperties);
			final Path path = f.toPath();
			// Strips the extension to name the output, e.g. "app.conf.tmpl" becomes
			// targetDir/app.conf.
			final String targetName = path.getFileName().toString().replace(TEMPLATE_FILE_EXTENSION, "");
			final Path generatedFilePath = Paths.get(params.targetDir.getPath(), targetName);
			writeToFileInImageDir(generatedFilePath, f, context);
		}
	}


	/**
	 * Creates missing parent directories too. An existing directory keeps itself but loses its
	 * contents when cleanTargetDir is set. Failure surfaces as RuntimeException, not
	 * BuildException.
	 */
	private void assureFolderCreated(final CopyParams params)
	{

		final File targetDir = params.targetDir;
		try
		{
			if (!targetDir.exists())
			{
				Files.createDirectories(targetDir.toPath());
			}
			else
			{
				if (params.cleanTargetDir)
				{
					FileUtils.cleanDirectory(targetDir);
				}
			}
		}
		catch (final IOException e)
		{
			throw new RuntimeException("Failed to create target directory", e);
		}
	}


	/**
	 * The FileWriter opens before evaluation, so the target file is created or truncated even if
	 * rendering fails. Output is buffered in memory and written in one call. Reader and writer use
	 * the platform default charset.
	 */
	private void writeToFileInImageDir(final Path filePath, final File template, final VelocityContext context)
	{
		final StringWriter sw = new StringWriter();

		try (Reader reader = new FileReader(template);
				FileWriter fw = new FileWriter(filePath.toFile()))
		{
			Velocity.evaluate(context, sw, TemplateCopier.class.getName(), reader);
			fw.write(sw.toString());
		}
		catch (final IOException e)
		{
			throw new IllegalStateException("could not load file: " + template.getAbsolutePath(), e);
		}
	}

	/**
	 * Immutable snapshot of a builder; customPropertyFiles becomes an ImmutableList in insertion
	 * order.
	 */
	public static final class CopyParams
	{
		private final File template;
		private final File targetDir;
		private final List<File> customPropertyFiles;
		private final Map<String, String> commaSeparatedProperties;
		private final String filesToCopy;
		private final boolean cleanTargetDir;

		private CopyParams(final Builder builder)
		{
			this.template = builder.template;
			this.targetDir = builder.targetDir;
			this.customPropertyFiles = builder.customPropertyFiles.build();
			this.commaSeparatedProperties = builder.commaSeparatedProperties;
			this.filesToCopy = builder.filesToCopy;
			this.cleanTargetDir = builder.cleanTargetDir;
		}

		/**
		 * Rechecked at copy time because the file may vanish after the builder validated it.
		 */
		private boolean templateExists()
		{
			return template.exists();
		}

		/**
		 * Requires an existing directory up front; builderForSingleFile requires an existing
		 * regular file.
		 */
		public static Builder builderForDirectory(final File templateDir, final File targetDir)
		{
			Objects.requireNonNull(templateDir, "templateDir mustn't be null");
			Objects.requireNonNull(targetDir, "targetDir mustn't be null");
			Preconditions.checkArgument(templateDir.isDirectory(), "templateDir must be a directory");
			return new Builder(templateDir, targetDir);
		}

		public static Builder builderForSingleFile(final File fileTemplate, final File targetDir)
		{
			Objects.requireNonNull(fileTemplate, "fileTemplate mustn't be null");
			Objects.requireNonNull(targetDir, "targetDir mustn't be null");
			Preconditions.checkArgument(fileTemplate.isFile(), "fileTemplate must be a file");
			return new Builder(fileTemplate, targetDir);
		}


		public static final class Builder
		{
			/**
			 * Defaults to cleaning an existing target directory; doNotCleanTargetDir switches this
			 * off.
			 */
			private boolean cleanTargetDir = true;
			private String filesToCopy;
			private final ImmutableList.Builder<File> customPropertyFiles = ImmutableList.builder();
			private Map<String, String> commaSeparatedProperties;
			private final File targetDir;
			private final File template;

			private Builder(final File template, final File targetDir)
			{
				Objects.requireNonNull(template, "template mustn't be null");
				Objects.requireNonNull(targetDir, "targetDir mustn't be null");
				this.targetDir = targetDir;
				this.template = template;
			}

			public Builder withAdditionalFilesToCopy(final String filesToCopy)
			{
				Objects.requireNonNull(filesToCopy, "filesToCopy mustn't be null");
				this.filesToCopy = filesToCopy;
				return this;
			}

			public Builder withCustomPropertiesFile(final File customPropertiesFile)
			{
				Objects.requireNonNull(customPropertiesFile, "customPropertiesFile mustn't be null");
				this.customPropertyFiles.add(customPropertiesFile);
				return this;
			}

			/**
			 * A null or empty argument leaves any earlier map in place. A non-empty one replaces
			 * it rather than merging.
			 */
			public Builder withCommaSeparatedProperties(final String commaSeparatedProperties)
			{
				if (StringUtils.isNotEmpty(commaSeparatedProperties))
				{
					final Spliterator<String> spliterator = COMA_SPLITTER.split(commaSeparatedProperties).spliterator();
					// Example: "a=1, b=2" gives {a=1, b=2}. A piece without "=" throws
					// ArrayIndexOutOfBoundsException. "k=x=y" gives the value "x=y" and "k=" an empty
					// one. A repeated key makes toMap throw IllegalStateException.
					this.commaSeparatedProperties = StreamSupport.stream(spliterator, false) //
							.map(e -> e.split("=", 2)) //
							.collect(Collectors.toMap(e -> e[0], e -> e[1]));
				}
				return this;
			}

			public Builder doNotCleanTargetDir()
			{
				this.cleanTargetDir = false;
				return this;
			}


			public CopyParams build()
			{
				return new CopyParams(this);
			}

		}
	}

}
