/*
 * Writes a jar manifest whose Class-Path lists the licence jar, every jar in the EAR's libs
 * folder, and each non-external extension's lib jars, resources folder and server jar. Extensions
 * are added in build order. Paths are relative to the EAR root, with a "../" prefix when the
 * appserver property is weblogic. The single long line is wrapped to manifest line limits before
 * it is written to the manifest path. Any failure, including a BuildException, reaches the caller
 * as a RuntimeException after its stack trace is printed.
 */
package de.hybris.ant.taskdefs.assembling;

import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.config.SystemConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AppendJars2Manifest extends Task
{
	private String earPath;
	private String manifest;

	public String getEarPath()
	{
		return this.earPath;
	}

	public void setEarPath(final String earpath)
	{
		this.earPath = earpath;
	}

	public String getManifest()
	{
		return this.manifest;
	}

	public void setManifest(final String manifest)
	{
		this.manifest = manifest;
	}

	@Override
	public void execute() throws BuildException
	{
		try
		{
			final PlatformConfig platformConfig;
			// A failure while loading the configuration is rethrown as a BuildException. The outer
			// catch then turns it into a RuntimeException.
			try
			{
				final SystemConfig systemConfig = SystemConfig.getInstanceByProps(getProject().getProperties());
				platformConfig = PlatformConfig.getInstance(systemConfig);
			}
			catch (final Exception e)
			{
				throw new BuildException(e.getMessage(), e);
			}

			final StringBuilder fileContent = new StringBuilder();

			// creating manifest file...
			fileContent.append("Manifest-Version: 1.0\n");
			fileContent.append("Created-By: hybris Platform (hybris AG)\n");

			// All Class-Path entries are separated by spaces on this one line, which is wrapped
			// when the file is written.
			fileContent.append("Class-Path: ");
			//get the ear root path (for weblogic it is "../")
			String earRootPath = "";
			// The appserver property is compared without regard to case. Only weblogic changes the
			// path prefix.
			if (getProject().getProperty("appserver").equalsIgnoreCase("weblogic"))
			{
				earRootPath = "../";
			}

			// The licence jar must exist under the EAR path, or the build stops before anything is
			// written.
			final File licence = new File(getEarPath(), "config/licence/hybrislicence.jar");
			if (!licence.exists())
			{
				throw new BuildException("Can not find licence file at config folder");
			}
			fileContent.append(" " + earRootPath + "config/licence/hybrislicence.jar");

			final File libPath = new File(getEarPath(), "libs");
			// Only names ending in ".jar" are added, in the order File.list returns them, which is
			// not guaranteed to be sorted.
			for (final String jar : libPath.list())
			{
				if (jar.endsWith(".jar"))
				{
					fileContent.append(" " + earRootPath + "libs/" + jar);
				}
			}

			for (final ExtensionInfo ext : platformConfig.getExtensionInfosInBuildOrder())
			{
				if (ext.isExternalExtension())
				{
					continue;
				}

				final String extDir = getExtensionDirInEar(ext, platformConfig);
				// This lib folder is read from the extension's source directory, while the
				// Class-Path entry uses the folder's location inside the EAR.
				final File libDir = new File(ext.getExtensionDirectory(), "lib");
				if (libDir.exists())
				{
					for (final String jar : libDir.list())
					{
						if (jar.endsWith(".jar"))
						{
							fileContent.append(" " + earRootPath + extDir + "/lib/" + jar);
						}
					}
				}

				if (new File(ext.getExtensionDirectory(), "resources").exists())
				{
					fileContent.append(" " + earRootPath + extDir + "/resources");
				}

				if (new File(ext.getExtensionDirectory(), "bin").exists())
				{
					// The server jar entry depends only on whether a bin folder exists; the jar
					// file itself is not checked.
					fileContent.append(" " + earRootPath + extDir + "/bin/" + ext.getName() + "server.jar");
				}

			}

			fileContent.append("\n");

			// getBytes uses the platform's default charset.
			writeFile(new File(this.manifest).getAbsolutePath(), wrapManifestLines(fileContent.toString()).getBytes());
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * With bin dir /opt/h/bin and extension dir /opt/h/bin/custom/foo, removing the bin prefix
	 * leaves "/custom/foo", so the result is "bin/custom/foo". For an extension outside bin, such
	 * as /ext/foo, nothing is removed and the length stays the same, so the name is used and the
	 * result is "bin/foo". Backslashes are normalised first so Windows paths compare correctly.
	 */
	private String getExtensionDirInEar(final ExtensionInfo ext, final PlatformConfig config)
	{
		final File binDir = config.getSystemConfig().getBinDir();
		final File extDir = ext.getExtensionDirectory();
		final String binDirNorm = binDir.getAbsolutePath().replace('\\', '/');
		final String extDirNorm = extDir.getAbsolutePath().replace('\\', '/');
		String extensionDirInEar = extDirNorm.replace(binDirNorm, "");
		if (extensionDirInEar.length() == extDirNorm.length())
		{
			// replacement not successful; thus, use extension name
			extensionDirInEar = "/" + ext.getName();
		}
		return "bin" + extensionDirInEar;
	}

	/**
	 * A manifest line holds at most 72 characters; the rest of a longer line goes on in continuation lines that start with
	 * a space.
	 */
	private static String wrapManifestLines(final String content)
	{
		final StringBuilder wrapped = new StringBuilder();
		for (final String line : content.split("\n"))
		{
			wrapped.append(line, 0, Math.min(72, line.length()));
			// For a 150-character line, the first output line holds characters 0–71. Continuation
			// lines then hold 72–142 and 143–149, each after a leading space, so no output line is
			// longer than 72 characters.
			for (int start = 72; start < line.length(); start += 71)
			{
				wrapped.append("\n ").append(line, start, Math.min(start + 71, line.length()));
			}
			wrapped.append("\n");
		}
		return wrapped.toString();
	}

	private final void writeFile(final String file, final byte[] data) throws IOException
	{
		// The output file is created or truncated even when data is empty, so an empty input
		// leaves an empty file.
		try (BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file), 32768))
		{
			if (data.length > 0)
				outStream.write(data, 0, data.length);
		}
	}

}
