/*
 * Ant task that walks a directory tree level by level and pairs files in the same directory whose
 * paths differ only in their last extension, such as A.java and A.class. It copies the
 * modification time of one file in each pair onto the other. When the file seen second is the
 * .java file, its time goes to the first. Otherwise the first-seen file's time goes to the second.
 * The task runs only when the target directory is set and is a directory.
 */
package de.hybris.ant.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class UnifyClassTimestampsTask extends Task
{
	private File jspCompileTargetDir;

	public File getJspCompileTargetDir()
	{
		return jspCompileTargetDir;
	}

	/**
	 * the root dir, where all java and class files are.
	 */
	public void setJspCompileTargetDir(final File jspCompileTargetDir)
	{
		this.jspCompileTargetDir = jspCompileTargetDir;
	}

	@Override
	public void execute() throws BuildException
	{

		if ((this.jspCompileTargetDir != null) && this.jspCompileTargetDir.isDirectory())
		{
			scanAndUnifyTimestamps();
		}

	}

	protected void scanAndUnifyTimestamps()
	{
		int counter = 0;
		final Map<String, File> jspFilesMap = new HashMap<>();
		// Each pass lists the files of one level and collects its subdirectories for the next
		// pass. The loop ends when a level has no subdirectories.
		List<File> rootDirs = Collections.singletonList(this.jspCompileTargetDir);
		do
		{
			final List<File> newRootDirs = new ArrayList<>();
			for (final File rootDir : rootDirs)
			{
				for (final File file : rootDir.listFiles())
				{
					if (file.isDirectory())
					{
						newRootDirs.add(file);
					}
					else
					{
						final String fullName = getFullNameSafe(file);
						if (fullName.contains("."))
						{
							final boolean isJavaFile = fullName.endsWith(".java");
							// The key is the path without its last extension: /out/A.java and
							// /out/A.class both give /out/A. Names that contain no dot are
							// skipped.
							final String key = fullName.substring(0, fullName.lastIndexOf('.'));
							final File knownFile = jspFilesMap.get(key);
							if (knownFile == null)
							{
								jspFilesMap.put(key, file);
							}
							else
							{
								if (isJavaFile)
								{
									unifyTimeStamp(file, knownFile);
								}
								else
								{
									unifyTimeStamp(knownFile, file);
								}
								counter++;
								// Removing the matched key lets a third file with the same stem
								// start a new pair instead of matching the old one again.
								jspFilesMap.remove(key);
							}
						}
					}
				}
			}
			rootDirs = newRootDirs;
		}
		while (!rootDirs.isEmpty());
		System.out.println("adjusted " + counter + " java/class timestamps");
	}

	/**
	 * Falls back to the plain path when the canonical path cannot be resolved, so a bad path does
	 * not stop the scan.
	 */
	protected String getFullNameSafe(final File file)
	{
		String fullName;
		try
		{
			fullName = file.getCanonicalPath();
		}
		catch (final IOException e)
		{
			fullName = file.getPath();
		}
		return fullName;
	}

	protected void unifyTimeStamp(final File javaFile, final File classFile)
	{
		classFile.setLastModified(javaFile.lastModified());
	}

}
