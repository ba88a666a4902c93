/*
 * Checks the validation of production zip packages against a settings file split into sections:
 * ";include ext" names extensions that must be present, ";exclude ext" those that must not be, and
 * ";exclude dir" directory endings that must not occur. The task prints its findings and the error
 * count to System.out, which each test captures and restores, and any error ends the run with one
 * fixed BuildException message.
 */
package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class ProductionPackageValidationTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	private File settings;

	@Before
	public void setUp() throws Exception
	{
		stdout = System.out;
		// Captures everything the task prints; tearDown puts the original stream back.
		System.setOut(new PrintStream(out, true));
		settings = folder.newFile("settings.txt");
		// Lines before the first section header are not read as rules; "Shop" still matches
		// bin/custom/shop and is reported as "shop", so extension names are compared without
		// regard to case.
		Files.writeString(settings.toPath(), String.join("\n", "# production package rules", "ignored before a section",
				";include ext", "Shop", ";exclude ext", "hac", ";exclude dir", "testsrc", ";exclude dir", "web/testsrc"));
	}

	@After
	public void tearDown()
	{
		System.setOut(stdout);
	}

	/**
	 * Every entry is written empty; names ending in "/" are directory entries.
	 */
	private File zip(final String name, final String... entries) throws Exception
	{
		final File zip = new File(folder.getRoot(), name);
		try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (final String entry : entries)
			{
				stream.putNextEntry(new ZipEntry(entry));
				stream.closeEntry();
			}
		}
		return zip;
	}

	private void validate(final File... zips)
	{
		final ProductionPackageValidationTask task = new ProductionPackageValidationTask();
		final Project project = new Project();
		project.init();
		project.setProperty("platformhome", folder.getRoot().getPath());
		task.setProject(project);
		task.setSettingsFileName(settings.getPath());
		// All zip paths go into one string, each followed by "; ", so the list ends with a
		// separator.
		final StringBuilder names = new StringBuilder();
		for (final File zip : zips)
		{
			names.append(zip.getPath()).append("; ");
		}
		task.setFilesToValidate(names.toString());
		task.execute();
	}

	private void assertFails(final File... zips)
	{
		try
		{
			validate(zips);
			fail("validation passed");
		}
		catch (final BuildException e)
		{
			assertEquals("ant production package validation failed", e.getMessage());
		}
	}

	@Test
	public void acceptsAPackageThatFollowsTheSettings() throws Exception
	{
		// Extensions may sit in different zips: shop in a.zip and core in b.zip together give 0
		// errors.
		validate(zip("a.zip", "bin/custom/shop/", "bin/custom/shop/extensioninfo.xml", "bin/custom/shop/src/"),
				zip("b.zip", "bin/platform/ext/core/extensioninfo.xml"));
		assertTrue(out.toString().contains("done with 0 errors"));
	}

	@Test
	public void reportsMissingAndExcludedExtensionsAndExcludedDirectories() throws Exception
	{
		assertFails(zip("bad.zip", "bin/ext/hac/extensioninfo.xml", "bin/custom/other/extensioninfo.xml",
				"bin/custom/other/testsrc/", "bin/custom/other/web/testsrc/", "bin/custom/other/testsrc/A.java"));
		final String printed = out.toString();
		// web/testsrc/ ends with both excluded patterns, so it is reported twice
		assertTrue(printed, printed.contains("done with 5 errors"));
		assertTrue(printed.contains("bin/custom/other/testsrc/ directory should NOT be included!"));
		assertTrue(printed.contains("bin/custom/other/web/testsrc/ directory should NOT be included!"));
		assertTrue(printed.contains("shop extension should be included!"));
		assertTrue(printed.contains("hac extension should NOT be included!"));
	}

	@Test
	public void aMissingZipFails() throws Exception
	{
		assertFails(zip("a.zip", "bin/custom/shop/extensioninfo.xml"), new File(folder.getRoot(), "missing.zip"));
		// Only the file name of the missing zip is printed, and the run still fails.
		assertTrue(out.toString().contains("ERROR: zipFile: missing.zip does Not exist!"));
	}
}
