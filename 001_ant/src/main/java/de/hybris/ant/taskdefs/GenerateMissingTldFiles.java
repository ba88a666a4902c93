/*
 * Ant task that supplies missing implicit.tld files and, on WebLogic, copies extra TLDs. execute
 * walks the directory tree named by ext.tempwar.tagspath and copies the implicitTldTemplate file
 * into each directory that has .tag files but no implicit.tld. When the appserver property is
 * weblogic, it also copies each TLD listed in <extname>.weblogic.copy-tld-files from the
 * template's directory into the ext.tempwar.webinf directory, replacing existing files. Both steps
 * read the template path, so it must be set whenever either step has work to do.
 */
package de.hybris.ant.taskdefs;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Checks each directory below the extension's tags path and if a directory with tag files doesn't contain an
 * implicit.tld file, a default one will be provided.
 */
public class GenerateMissingTldFiles extends Task
{

	private static final String                     EXTENSION_TAGS_PATH_PROPERTY = "ext.tempwar.tagspath";

	private static final String                     IMPLICIT_TLD_FILE            = "implicit.tld";
	private static final String                     TAG_EXTENSION                = ".tag";

	private static final String						EXTENSION_WEB_INF_DIR = "ext.tempwar.webinf";
	private static final String 				COPY_TLD_FILES_PROP_SUFFIX = ".weblogic.copy-tld-files";
	
	/**
	 * Path of the implicit.tld copied into tag directories; its parent directory is also where the
	 * WebLogic TLDs are read from.
	 */
	private String											   implicitTldTemplate = null;

	/**
	 * @return the implicitTldTemplate
	 */
	public String getImplicitTldTemplate()
	{
		return implicitTldTemplate;
	}

	/**
	 * @param implicitTldTemplate
	 *           the implicitTldTemplate to set
	 */
	public void setImplicitTldTemplate(final String implicitTldTemplate)
	{
		this.implicitTldTemplate = implicitTldTemplate;
	}

	boolean dirContainsTagFiles(final Path dir)
	{
		File files[] = dir.toFile().listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// Matches the suffix case-insensitively, so Foo.TAG also counts as a tag file.
				return name.toLowerCase().endsWith(TAG_EXTENSION);
			}
		});

		return files.length > 0;
	}

	boolean noImplicitTldInDir(final Path dir)
	{
		// Only a regular file counts, so a directory named implicit.tld is treated as missing.
		Path implicitTldPath = dir.resolve(IMPLICIT_TLD_FILE);
		return !Files.isRegularFile(implicitTldPath);
	}

	void copyMissingTldFiles(final Path extensionTags) throws IOException
	{
		// preVisitDirectory runs for the root and for each subdirectory, so every level is checked
		// on its own. The copy has no replace option because the check just before it makes one
		// unneeded.
		Files.walkFileTree(extensionTags, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
			{
				if (dirContainsTagFiles(dir) && noImplicitTldInDir(dir))
				{
					Path implicitTldPath = Paths.get(getImplicitTldTemplate());
					Files.copy(implicitTldPath, dir.resolve(IMPLICIT_TLD_FILE));
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	@Override
	public void execute() throws BuildException
	{
		super.execute();

		String extensionTagsLocation = getProject().getProperty(EXTENSION_TAGS_PATH_PROPERTY);
		Path extensionTagsPath = Paths.get(extensionTagsLocation);

		// A tags path that is missing or is not a directory skips the walk without error.
		if (Files.isDirectory(extensionTagsPath))
		{
			try
			{
				copyMissingTldFiles(extensionTagsPath);
			}
			catch (IOException e)
			{
				throw new BuildException(e);
			}
		}
		
		if(isWebLogic()) {
			Path extensionWebInfDir = Paths.get(getProject().getProperty(EXTENSION_WEB_INF_DIR));
			copyTLDsRequiredByWebLogic(extensionWebInfDir);
		}
		
	}

	/**
	 * Overwrites any copy already in WEB-INF; the first failed copy stops the loop with a
	 * BuildException.
	 */
	void copyTLDsRequiredByWebLogic(final Path extensionWebInfDir)
	{
		for (final String tld : getRequiredTLDs())
		{
			try
			{
				Files.copy(getSourceTLDPath(tld), extensionWebInfDir.resolve(tld), StandardCopyOption.REPLACE_EXISTING);
				
			}
			catch (IOException e)
			{
				throw new BuildException(
						"Could not copy " + getSourceTLDPath(tld) + " resource from bootstrap.jar to " + extensionWebInfDir);
			}

		}
	}

	/**
	 * The property name is built from the extname project property. An unset list yields an empty
	 * list; entries are split on commas and not trimmed, so 'a.tld, b.tld' gives ' b.tld' with a
	 * leading space.
	 */
	List<String> getRequiredTLDs()
	{
		final String extension = getProject().getProperty("extname");
		final String csvOfTLDs = getProject()
				.getProperty(extension + COPY_TLD_FILES_PROP_SUFFIX);
		if (csvOfTLDs == null)
		{
			return ImmutableList.of();
		}

		return ImmutableList.copyOf(csvOfTLDs.split(","));
	}

	private boolean isWebLogic()
	{
		final String appServer = getProject().getProperty("appserver");
		// Case-insensitive, so WebLogic also matches; an unset property means not WebLogic.
		return appServer != null && appServer.equalsIgnoreCase("weblogic");
	}

	/**
	 * Example: template /x/tags/implicit.tld and name c.tld give /x/tags/c.tld.
	 */
	private Path getSourceTLDPath(final String tld)
	{
		return Paths.get(getImplicitTldTemplate()).getParent().resolve(tld);
	}
}
