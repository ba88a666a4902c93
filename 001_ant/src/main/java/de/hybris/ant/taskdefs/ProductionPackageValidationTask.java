/*
 * Validates production zip packages in an Ant build. A settings file fills four lists of included
 * and excluded extension and directory names. Two collectors are built from those lists, every
 * entry of each listed zip is passed to both, and the build fails if a zip is missing or any
 * collector reports errors. The settings must be loaded before the collectors are created, and
 * each collector's finish is called only after every zip has been read.
 */
package de.hybris.ant.taskdefs;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import de.hybris.ant.taskdefs.ProductionPackageValidation.ProductionZipEntriesErrorsCollector;
import de.hybris.ant.taskdefs.ProductionPackageValidation.impl.DirectoriesErrorsCollector;
import de.hybris.ant.taskdefs.ProductionPackageValidation.impl.ProductionExtensionErrorsCollector;
import de.hybris.platform.util.zip.SafeZipEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ProductionPackageValidationTask extends Task
{
	/**
	 * Splits the zip list on semicolons, trimming and dropping blanks: "a.zip; ;b.zip " gives
	 * "a.zip" and "b.zip".
	 */
	private static final Splitter FILE_NAMES_SPLITTER = Splitter.on(';').trimResults().omitEmptyStrings();

	private final List<String> includedExtensionNames = new ArrayList<>();
	private final List<String> excludedExtensionNames = new ArrayList<>();
	private final List<String> includedDirNames = new ArrayList<>();
	private final List<String> excludedDirNames = new ArrayList<>();
	private String settingsFileName;
	/**
	 * Stays empty unless setFilesToValidate is called, in which case no zip is opened.
	 */
	private Iterable<String> filesToValidate = ImmutableList.of();

	@Override
	public void execute()
	{
		try
		{
			// Runs first because the collectors below are constructed from the four lists this
			// call fills.
			loadSettings(settingsFileName);

			final List<File> zipFilesToValidate = new ArrayList<File>();
			for (final String fileName : this.filesToValidate)
			{
				zipFilesToValidate.add(new File(fileName));
			}

			final DirectoriesErrorsCollector dirErrorsCollector = new DirectoriesErrorsCollector(includedDirNames, excludedDirNames);
			final ProductionExtensionErrorsCollector extensionErrorsCollector = new ProductionExtensionErrorsCollector(
					includedExtensionNames, excludedExtensionNames);

			// Both collectors are shared by all zips, so their errors accumulate across every
			// package.
			if (!isValid(zipFilesToValidate, dirErrorsCollector, extensionErrorsCollector))
			{
				throw new BuildException("ant production package validation failed");
			}
		}
		catch (final IOException e)
		{
			// IO errors from reading the settings file or opening a zip also end the build, with
			// the cause attached.
			throw new BuildException(e);
		}
	}

	protected String getPlatformHome()
	{
		return getProject().getProperty("platformhome");
	}

	private boolean isValid(final List<File> zipFiles, final ProductionZipEntriesErrorsCollector... errorCollectors)
			throws IOException
	{
		final List<String> errors = new ArrayList<String>();

		for (final File zipFile : zipFiles)
		{
			// we validate only existing files!
			if (zipFile.exists())
			{
				validateZipContent(zipFile, errorCollectors);
			}
			else
			{
				// A missing zip returns at once, so later zips are not read and finish is not
				// called on any collector.
				System.out.println("ERROR: zipFile: " + zipFile.getName()  + " does Not exist!");
				return false;
			}
		}

		for (final ProductionZipEntriesErrorsCollector collector : errorCollectors)
		{
			// finish is called once, after all entries of all zips, and before that collector's
			// errors are read.
			collector.finish();
			errors.addAll(collector.getErrors());
		}

		System.out.println("done with " + errors.size() + " errors");
		if (!errors.isEmpty())
		{
			printErrors(errors);
			return false;
		}

		return true;
	}

	private void validateZipContent(final File file, final ProductionZipEntriesErrorsCollector... errorCollectors)
			throws IOException
	{
		System.out.println("Validating: " + file.getName());

		try (ZipFile zipFile = new ZipFile(file))
		{

			final Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements())
			{
				// Each entry is wrapped together with the platformhome property, and every
				// collector then sees it in turn.
				final SafeZipEntry entry = new SafeZipEntry(entries.nextElement(), getPlatformHome());

				for (final ProductionZipEntriesErrorsCollector collector : errorCollectors)
				{
					collector.collect(entry);
				}
			}

		}

	}

	private void printErrors(final List<String> errors)
	{
		System.out.println("ERRORS:");
		for (final String error : errors)
		{
			System.out.println(error);
		}
	}

	/**
	 * Lines starting with "#" are skipped. A line exactly matching a section header, ignoring
	 * case, switches the current section. Other lines starting with ";" leave the section
	 * unchanged, and lines before any header are ignored. Under ";include ext", "MyExt" is stored
	 * as "myext". Under ";include dir", "bin" is stored as "/bin/". Headers are compared against
	 * the whole line, so trailing spaces stop a match.
	 */
	private void loadSettings(final String filePath) throws IOException
	{
		final File file = new File(filePath);
		boolean includeExt = false;
		boolean excludeExt = false;
		boolean includeDir = false;
		boolean excludeDir = false;

		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{

			String line;

			while ((line = br.readLine()) != null)
			{

				if (line.startsWith("#"))
				{
					continue;
				}

				if (line.startsWith(";"))
				{
					if (line.equalsIgnoreCase(";include ext"))
					{
						includeExt = true;
						excludeExt = false;
						includeDir = false;
						excludeDir = false;
					}
					else if (line.equalsIgnoreCase(";exclude ext"))
					{
						includeExt = false;
						excludeExt = true;
						includeDir = false;
						excludeDir = false;
					}
					else if (line.equalsIgnoreCase(";include dir"))
					{
						includeExt = false;
						excludeExt = false;
						includeDir = true;
						excludeDir = false;
					}
					else if (line.equalsIgnoreCase(";exclude dir"))
					{
						includeExt = false;
						excludeExt = false;
						includeDir = false;
						excludeDir = true;
					}
				}
				else if (includeExt)
				{
					this.includedExtensionNames.add(line.toLowerCase());
				}
				else if (excludeExt)
				{
					this.excludedExtensionNames.add(line.toLowerCase());
				}
				else if (includeDir)
				{
					this.includedDirNames.add("/" + line + "/");
				}
				else if (excludeDir)
				{
					this.excludedDirNames.add("/" + line + "/");
				}
			}

		}
	}

	public void setFilesToValidate(final String filesToValidate)
	{
		// A null argument is treated as an empty list.
		this.filesToValidate = FILE_NAMES_SPLITTER.split(MoreObjects.firstNonNull(filesToValidate, ""));
	}

	public void setSettingsFileName(final String settingsFileName)
	{
		this.settingsFileName = settingsFileName;
	}
}
