/*
 * Tests the template copy task on a temporary folder holding a template directory, a custom
 * properties file and extra files. Top-level .tmpl files are rendered with property substitution
 * and lose their extension, other files are copied unchanged, and listed extra files are added to
 * the output directory. Property values come from three layers: the comma-separated list, then the
 * custom file, then the template's default.properties.
 */
package de.hybris.ant.taskdefs.docker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class CopyFromTemplateTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(final String path, final String content) throws Exception
	{
		final File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	/**
	 * Each call builds a task on its own initialized project. The custom file sets image=shop and
	 * port=8080, and the comma list sets port=9002 and tag=1.0.
	 */
	private CopyFromTemplateTask task(final String filesToCopy) throws Exception
	{
		final CopyFromTemplateTask task = new CopyFromTemplateTask();
		final Project project = new Project();
		project.init();
		task.setProject(project);
		task.setTemplateDir(new File(folder.getRoot(), "template").getPath());
		task.setOutputDir(new File(folder.getRoot(), "out").getPath());
		task.setProperties(write("custom.properties", "image=shop\nport=8080\n").getPath());
		task.setCommaSeparatedProperties("port=9002, tag=1.0");
		task.setFilesToCopy(filesToCopy);
		return task;
	}

	@Test
	public void rendersTemplatesAndCopiesTheOtherFiles() throws Exception
	{
		write("template/default.properties", "image=base\nport=80\nuser=root\n");
		// Trace of precedence: image goes from base to shop through the custom file. port goes
		// from 80 to 8080 to 9002 through the comma list. tag exists only in the list and user
		// only in the defaults, which gives "FROM shop:1.0 / USER root / EXPOSE 9002".
		write("template/Dockerfile.tmpl", "FROM $image:$tag\nUSER $user\nEXPOSE $port\n");
		// Not a .tmpl file, so $image stays literal.
		write("template/entrypoint.sh", "#!/bin/sh $image\n");
		// A .tmpl file in a subfolder is copied unchanged, name and content included.
		write("template/conf/app.tmpl", "raw $image\n");
		write("extra/licence.txt", "licence");
		// A leftover file in the output directory; the assertion below requires it to be gone
		// after the run.
		write("out/stale.txt", "old");

		task(new File(folder.getRoot(), "extra/licence.txt").getPath()).execute();

		final File out = new File(folder.getRoot(), "out");
		assertEquals("FROM shop:1.0\nUSER root\nEXPOSE 9002\n", Files.readString(new File(out, "Dockerfile").toPath()));
		assertEquals("#!/bin/sh $image\n", Files.readString(new File(out, "entrypoint.sh").toPath()));
		assertEquals("raw $image\n", Files.readString(new File(out, "conf/app.tmpl").toPath()));
		assertEquals("licence", Files.readString(new File(out, "licence.txt").toPath()));
		// The template's default.properties feeds substitution but is not copied to the output.
		assertFalse(new File(out, "default.properties").exists());
		assertFalse(new File(out, "stale.txt").exists());
	}

	@Test
	public void propertiesFileAndExtraFilesAreOptional() throws Exception
	{
		write("template/app.tmpl", "$url [$empty]");
		final CopyFromTemplateTask task = task(null);
		task.setProperties(null);
		// The url value contains '=' and '?' and must survive whole. empty= gives an empty value,
		// which renders as an empty string between the brackets.
		task.setCommaSeparatedProperties("url=http://h/?a=b, empty=");
		task.execute();

		assertEquals("http://h/?a=b []", Files.readString(new File(folder.getRoot(), "out/app").toPath()));
	}

	@Test
	public void missingDirectoriesAndExtraFilesFail() throws Exception
	{
		write("template/a.tmpl", "a");
		// The extra file does not exist.
		final CopyFromTemplateTask task = task(new File(folder.getRoot(), "missing.txt").getPath());
		try
		{
			task.execute();
			fail("a missing extra file passed");
		}
		catch (final BuildException e)
		{
			assertTrue(e.getMessage().contains("missing.txt"));
			// The missing file is detected before the output directory is created.
			assertFalse(new File(folder.getRoot(), "out").exists());
		}
		// A template directory of a single space counts as not specified.
		task.setTemplateDir(" ");
		try
		{
			task.execute();
			fail("a blank template dir passed");
		}
		catch (final BuildException e)
		{
			assertTrue(e.getMessage().startsWith("Template directory is not specified"));
		}
	}
}
