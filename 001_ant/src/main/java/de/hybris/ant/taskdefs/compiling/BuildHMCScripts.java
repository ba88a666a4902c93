package de.hybris.ant.taskdefs.compiling;

import de.hybris.ant.taskdefs.PlatformConfigAntUtils;
import de.hybris.bootstrap.config.ExtensionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Creates the combined hmc script file (hmc.&lt;filetype&gt;)
 * 
 */
public class BuildHMCScripts extends Task
{
	private String filetype;

	/**
	 * Default constructor
	 */
	public BuildHMCScripts()
	{
		super();
	}

	/**
	 * Set the filetype, which will be built
	 * 
	 * @param type
	 *           filetype
	 */
	public void setFiletype(final String type)
	{
		this.filetype = type;
	}

	@Override
	public void execute() throws BuildException
	{
		// Both the source folder names and the target name are built from filetype, so nothing can
		// be done without it.
		if (filetype == null)
		{
			throw new BuildException("No filetype set for buildhmcscripts target!");
		}

		try
		{
			File targetFile = null;
			final StringBuilder buffer = new StringBuilder();
			final Collection<ExtensionInfo> extensionInfos = PlatformConfigAntUtils.getOrLoadPlatformConfig(this)
					.getExtensionInfosInBuildOrder();
			// This throws when no extension is named "hmc", ignoring case, so hmcExtension is
			// never null below.
			final ExtensionInfo hmcExtension = getHMCExtension(extensionInfos);

			// collect all files in order of extensions
			for (final ExtensionInfo curExtension : extensionInfos)
			{
				// Identity comparison works because hmcExtension was taken from this same
				// collection.
				if (curExtension == hmcExtension)
				{
					// The target lives in the hmc extension, e.g. filetype "js" gives
					// web/webroot/js/hmc.js. The hmc's own sources come from web/webroot/js/src
					// and are placed at the hmc's position in build order.
					targetFile = new File(new File(hmcExtension.getExtensionDirectory(), "web/webroot/" + filetype), "hmc." + filetype);
					printFilesToBuffer(new File(hmcExtension.getExtensionDirectory(), "web/webroot/" + filetype + "/src"), curExtension,
							buffer);
				}
				else
				{
					if (curExtension.getHMCModule() != null)
					{
						// Other extensions' files are read from inside the hmc extension's
						// directory (web/webroot/ext/<name>/<filetype>), not from their own
						// directory. Only extensions with an HMC module contribute.
						printFilesToBuffer(new File(hmcExtension.getExtensionDirectory(), "web/webroot/ext/" + curExtension.getName() + "/"
								+ filetype), curExtension, buffer);
					}
				}
			}

			if (targetFile == null)
			{
				throw new BuildException("Can not create hmc." + filetype);
			}

			// An empty result fails the build rather than writing a file that holds only the
			// header.
			if (buffer.length() == 0)
			{
				throw new BuildException("hmc." + filetype + " will be empty, no " + filetype + " files found");
			}
			else
			{
				// The header is prepended only after the emptiness check, so that check sees file
				// contents alone.
				buffer.insert(
						0,
						"/* ----------------------------------------------------------------*/\n"
								+ "/* --- WARNING: THIS FILE IS GENERATED AND WILL BE OVERWRITTEN! ---*/\n"
								+ "/* ----------------------------------------------------------------*/\n");
				// write to file
				writeToFile(targetFile, buffer.toString());

			}
		}
		catch (final IOException e)
		{
			throw new BuildException(e);
		}
	}

	private ExtensionInfo getHMCExtension(final Collection<ExtensionInfo> extensionInfos) throws BuildException
	{
		for (final ExtensionInfo extension : extensionInfos)
		{
			if (extension.getName().equalsIgnoreCase("hmc"))
			{
				return extension;
			}
		}
		throw new BuildException("Can not find HMC extension");
	}

	/**
	 * collects path relative to the given root folder
	 * 
	 * @param file
	 *           the file to collect the path of
	 * @param root
	 *           the root folder
	 */
	private String getRelativePath(final File file, final File root)
	{
		final StringBuilder result = new StringBuilder();
		File temp = file;

		while (!temp.getParentFile().equals(root))
		{
			result.insert(0, "/" + temp.getName());
			temp = temp.getParentFile();
		}
		result.insert(0, temp.getName());
		return result.toString();
	}

	/**
	 * collects all files ending with the given filetype from the given folder and its subfolders
	 * 
	 * @param result
	 *           the list to collect the files in
	 * @param root
	 *           the folder to start collecting from
	 */
	private void collectAllFiles(final List<File> result, final File root)
	{
		// A missing or non-directory root contributes nothing and raises no error.
		if ((root != null) && root.isDirectory())
		{
			final File[] foundFiles = root.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(final File pathname)
				{
					// Directories are accepted whatever their name so the recursion can reach
					// nested files.
					return pathname.getName().endsWith("." + filetype) || pathname.isDirectory();
				}
			});

			// directories first, then by name
			Arrays.sort(foundFiles, new Comparator<File>()
			{
				@Override
				public int compare(final File file1, final File file2)
				{
					if (file1.isDirectory() && !file2.isDirectory())
					{
						return -1;
					}
					else if (file2.isDirectory() && !file1.isDirectory())
					{
						return 1;
					}
					// Sorting fixes the concatenation order whatever order listFiles returns.
					// Names compare case-sensitively, so "B.js" sorts before "a.js".
					return file1.getName().compareTo(file2.getName());
				}
			});

			for (final File file : foundFiles)
			{
				if (file.isDirectory())
				{
					collectAllFiles(result, file);
				}
				else
				{
					result.add(file);
				}
			}
		}
	}

	/**
	 * appends all files ending with the given filetype from the given root to the given buffer
	 * 
	 * @param root
	 *           the folder to start appending from
	 * @param extension
	 *           the extension ( used for marking files in buffer )
	 * @param builder
	 *           the buffer to append the files to
	 * @throws IOException
	 *            if any error occurs during file reading
	 */
	private void printFilesToBuffer(final File root, final ExtensionInfo extension, final StringBuilder builder) throws IOException
	{

		final List<File> files = new ArrayList<File>();

		collectAllFiles(files, root);

		for (final File file : files)
		{
			final String fileName = getRelativePath(file, root);
			// Each file is wrapped in start and end markers naming its extension and its path
			// relative to root.
			builder.append("\n/*=================== Start Extension:" + extension.getName() + " File:" + fileName
					+ " ===========================*/\n");
			builder.append(readFromFile(file));
			builder.append("\n/*=================== End Extension:" + extension.getName() + " File:" + fileName
					+ " ===========================*/\n");
		}

	}

	/**
	 * reads given file into a string
	 * 
	 * @param file
	 *           the file to read from
	 * @return String with the filecontent
	 * @throws IOException
	 *            if any error occurs during reading
	 */
	protected String readFromFile(final File file) throws IOException, FileNotFoundException
	{
		final StringBuilder buffer = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			// readLine drops line terminators and "\n" is appended to every line, so CRLF becomes
			// LF and a trailing newline is always present.
			String line = reader.readLine();
			while (line != null)
			{
				buffer.append(line);
				buffer.append("\n");
				line = reader.readLine();
			}
			return buffer.toString();
		}
	}

	/**
	 * writes given string to given file
	 * 
	 * @param file
	 *           the file to write into
	 * @param string
	 *           the string to write
	 * @throws IOException
	 *            if any error occurs during writing
	 */
	protected void writeToFile(final File file, final String string) throws IOException
	{
		// FileWriter truncates an existing file, so the previous output is replaced completely.
		try (PrintWriter writer = new PrintWriter(new FileWriter(file)))
		{
			writer.print(string);
		}
	}

}
