/*
 * Rewrites generated sources in two passes, first for the DTO path segment pair and then for the
 * resource pair. Each pass scans customsrc for files under a "from" directory segment and maps
 * each relative path to the "to" segment. If gensrc holds a file at the mapped path, the gensrc
 * file at the unmapped path is copied over it, and its "from" directory is queued for deletion.
 * Otherwise the unmapped gensrc file and any parents left empty are removed. The queue is emptied
 * at the end of each pass, and each scan replaces the shared scanner.
 */
package de.hybris.ant.taskdefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.resources.FileResource;

public class ReplaceDTOResource extends Task
{
	private boolean debug = false;
	private FileResource gensrc;
	private FileResource customsrc;
	private String replaceDtoPathSegFrom;
	private String replaceDtoPathSegTo;
	private String replaceResourcePathSegFrom;
	private String replaceResourcePathSegTo;

	private FileScanner dirScanner;
	private final List<String> toDeleteCustomDirs = new ArrayList<String>();

	@Override
	public void execute() throws BuildException
	{
		// The DTO pass finishes, including its deletions, before the resource pass starts.
		replace(replaceDtoPathSegFrom, replaceDtoPathSegTo);
		if (debug)
		{
			System.out.println("DTO from " + replaceDtoPathSegFrom + " to " + replaceDtoPathSegTo);
		}

		replace(replaceResourcePathSegFrom, replaceResourcePathSegTo);
		if (debug)
		{
			System.out.println("Resource from " + replaceResourcePathSegFrom + " to " + replaceResourcePathSegTo);
		}
	}

	private void replace(final String replacePathSegFrom, final String replacePathSegTo)
	{
		// Returns paths relative to customsrc for files with a "from" directory anywhere in their
		// path.
		String[] customPackages = scanDir(customsrc.getFile(), "**/" + replacePathSegFrom + "/**");
		for (int i = 0; i < customPackages.length; i++)
		{
			if (debug)
			{
				System.out.println("custom package :" + customPackages[i]);
			}

			// Only whole segments wrapped in separators are replaced: with from "dto" and to
			// "bean", "a/dto/b/X.java" becomes "a/bean/b/X.java". A path that begins with the
			// segment has no separator before it, so it stays unchanged.
			String packageReplaced = customPackages[i].replace(File.separator + replacePathSegFrom + File.separator,
					File.separator + replacePathSegTo + File.separator);

			if (debug)
			{
				System.out.println("package replaced  :" + packageReplaced);
			}

			// hasEquivalent rescans gensrc for every custom file.
			if (hasEquivalent(packageReplaced, replacePathSegTo))
			{
				// Everything after the first whole "from" segment is cut: "a/dto/b/X.java" gives
				// "a/dto", and "dto/X.java" gives "dto".
				String toDeleteDir = customPackages[i].substring(0,
						(File.separator + customPackages[i]).indexOf(File.separator + replacePathSegFrom + File.separator)
								+ replacePathSegFrom.length());

				// Both the copy source and the target are resolved under gensrc, using the custom
				// and mapped relative paths.
				File customFile = new File(gensrc.getFile().getAbsolutePath() + File.separator + customPackages[i]);
				File wsFile = new File(gensrc.getFile().getAbsolutePath() + File.separator + packageReplaced);

				try
				{
					copyFile(customFile, wsFile);
				}
				catch (IOException e)
				{
					// A failed copy fails the build before the directory is queued for deletion.
					throw new BuildException("Could not copy " + customFile + " to " + wsFile, e);
				}

				// The same directory can be queued more than once. The exists check below skips it
				// after the first deletion.
				toDeleteCustomDirs.add(gensrc.getFile().getAbsolutePath() + File.separator + toDeleteDir);
			}
			else
			{
				// With no generated equivalent, the gensrc file is removed together with any
				// parent directories left empty, up to gensrc itself.
				deleteIncorrectDtoDir(customPackages[i]);
			}
		}

		//delete custom dto dirs
		for (String toDeletePath : toDeleteCustomDirs)
		{
			File toDeleteDir = new File(toDeletePath);
			if (toDeleteDir.exists())
			{
				deleteDir(toDeleteDir);
			}
		}

		// Cleared so the next pass starts with an empty queue.
		toDeleteCustomDirs.clear();
	}

	private String[] scanDir(final File baseDir, final String include)
	{

		String[] includes = new String[]
		{ include };
		// A new scanner is made on every call, and the field keeps only the latest one.
		dirScanner = new DirectoryScanner();
		dirScanner.setBasedir(baseDir);
		dirScanner.setIncludes(includes);
		dirScanner.scan();

		return dirScanner.getIncludedFiles();
	}

	private boolean hasEquivalent(final String customPath, final String replacePathSegTo)
	{

		String[] dtoPackages = scanDir(gensrc.getFile(), "**/" + replacePathSegTo + "/**");
		for (int i = 0; i < dtoPackages.length; i++)
		{
			// Exact string match of relative paths, so separators must agree with the platform's.
			if (customPath.compareTo(dtoPackages[i]) == 0)
			{
				return true;
			}
		}

		return false;
	}

	private void deleteIncorrectDtoDir(final String customPath)
	{

		File dir = new File(gensrc.getFile().getAbsolutePath() + File.separator + customPath);
		boolean deleted = dir.delete();

		// remove the file and then every parent directory below gensrc that became empty
		while (deleted)
		{
			dir = dir.getParentFile();
			// The walk up stops at gensrc itself or at the first parent that still has content,
			// because delete then returns false.
			deleted = !dir.equals(gensrc.getFile().getAbsoluteFile()) && dir.delete();
		}
	}

	/**
	 * The output file is opened, and so created or truncated, before the input is opened. Both
	 * channels are closed by the nested try blocks.
	 */
	public static void copyFile(final File in, final File out) throws IOException
	{
		try (FileOutputStream fileOutputStream = new FileOutputStream(out))
		{
			FileChannel outChannel = fileOutputStream.getChannel();
			try (FileInputStream fileInputStream = new FileInputStream(in))
			{
				FileChannel inChannel = fileInputStream.getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}
		}

	}

	/**
	 * Deletes depth-first, children before their directory. It returns false at the first child
	 * that cannot be deleted, leaving the remaining siblings and the directory in place.
	 */
	public static boolean deleteDir(final File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	public void setReplaceResourcePathSegFrom(final String replaceResourcePathSegFrom)
	{
		this.replaceResourcePathSegFrom = replaceResourcePathSegFrom;
	}

	public String getReplaceResourcePathSegFrom()
	{
		return replaceResourcePathSegFrom;
	}

	public void setReplaceResourcePathSegTo(final String replaceResourcePathSegTo)
	{
		this.replaceResourcePathSegTo = replaceResourcePathSegTo;
	}

	public String getReplaceResourcePathSegTo()
	{
		return replaceResourcePathSegTo;
	}

	public void setGensrc(final FileResource gensrc)
	{
		this.gensrc = gensrc;
	}

	public void setCustomsrc(final FileResource customsrc)
	{
		this.customsrc = customsrc;
	}

	public void setReplaceDtoPathSegFrom(final String replaceDtoPathSegFrom)
	{
		this.replaceDtoPathSegFrom = replaceDtoPathSegFrom;
	}

	public void setReplaceDtoPathSegTo(final String replaceDtoPathSegTo)
	{
		this.replaceDtoPathSegTo = replaceDtoPathSegTo;
	}

	public void setDebug(final boolean debug)
	{
		this.debug = debug;
	}
}
