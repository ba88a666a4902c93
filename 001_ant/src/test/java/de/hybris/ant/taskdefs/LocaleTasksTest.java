package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class LocaleTasksTest
{
	/**
	 * The byte order mark, written as three bytes at the start of a UTF-8 file.
	 */
	private static final String BOM = "\uFEFF";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(final String name, final String content) throws Exception
	{
		final File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(final File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Each task gets a fresh project of its own, since these tests share no properties.
	 */
	private static <T extends Task> T withProject(final T task)
	{
		final Project project = new Project();
		project.init();
		task.setProject(project);
		return task;
	}

	@Test
	public void exportConvertsEscapesAndAddsBomToPropertiesFiles() throws Exception
	{
		final File properties = write("locales/de/text.properties", "key=Gr\\u00FC\\u00dfe\\tund\\\\\n");
		final File other = write("locales/list.txt", "x=\\u00e4");

		final LocaleExport task = withProject(new LocaleExport());
		task.setPath(folder.getRoot().getPath() + "/locales");
		task.setAddBom(true);
		task.execute();

		assertEquals(BOM + "key=Grüße\\tund\\\\\r\n", read(properties));
		assertEquals("x=ä\r\n", read(other));
	}

	@Test
	public void importRemovesBomAndConvertsEscapes() throws Exception
	{
		final File properties = write("import/text.properties", BOM + "key=\\u00e4\nnext=b\\u00F6");

		final LocaleImport task = withProject(new LocaleImport());
		task.setPath(folder.getRoot().getPath() + "/import");
		task.execute();

		// Bytes are compared so a leftover mark would show; the last line had no newline and still
		// ends with \r\n.
		assertArrayEquals("key=ä\r\nnext=bö\r\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(properties.toPath()));
	}

	@Test
	public void pathMustNameADirectory() throws Exception
	{
		// An empty path and a folder that does not exist are both refused, by each of the two
		// tasks.
		for (final String path : new String[]
		{ "", folder.getRoot().getPath() + "/missing" })
		{
			for (final Task task : new Task[]
			{ new LocaleExport(), new LocaleImport() })
			{
				try
				{
					// setPath is declared on each task class and not on Task, so the loop has to
					// cast.
					if (task instanceof LocaleExport export)
					{
						export.setPath(path);
					}
					else
					{
						((LocaleImport) task).setPath(path);
					}
					withProject(task).execute();
					fail(task.getClass().getSimpleName() + " accepted path '" + path + "'");
				}
				catch (final BuildException expected)
				{
					// the path is refused
				}
			}
		}
	}

	@Test
	public void aFileThatFailsPartwayIsLeftAsItWas() throws Exception
	{
		final File bad = write("bad/a.properties", "first=\\u00e4\npath=C:\\users\\me\nlast=x\n");
		final LocaleExport export = withProject(new LocaleExport());
		export.setPath(folder.getRoot().getPath() + "/bad");
		export.execute();

		// The run ends without a BuildException, the file stays exactly as it was, and no second
		// file remains next to it in the folder.
		assertEquals("first=\\u00e4\npath=C:\\users\\me\nlast=x\n", read(bad));
		assertEquals(1, bad.getParentFile().list().length);
	}
}
