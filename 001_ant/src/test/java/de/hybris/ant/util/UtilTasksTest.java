/*
 * Tests small Ant utility tasks on one initialized project: YJavaOptions and HybrisProperty set
 * properties from option strings and placeholders, GenerateMediaLocationHashTask sets a salt only
 * once, and UnifyClassTimestampsTask copies the timestamp of each compiled JSP's java file onto
 * its class file.
 */
package de.hybris.ant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class UtilTasksTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Project project = new Project();

	{
		// Runs for every test instance, so each test gets a fresh initialized project.
		project.init();
	}

	@Test
	public void yJavaOptionsNumbersOptionsAndKeepsQuotedDashes()
	{
		final YJavaOptions task = new YJavaOptions();
		task.setProject(project);
		task.setName("opts");
		// The quoted part " -b" does not start a new option. Options are numbered from 1, lines
		// end in CRLF, and the quoted option gets an extra stripquotes line.
		task.setValue("-Xmx1g -Dx=\"a -b\"");
		task.execute();

		assertEquals("wrapper.java.additional.1=-Xmx1g\r\nwrapper.java.additional.2=-Dx=\"a -b\"\r\n"
				+ "wrapper.java.additional.2.stripquotes=TRUE\r\n", project.getProperty("opts"));
	}

	/**
	 * Runs a HybrisProperty task and returns the resulting property, or null if the task left it
	 * unset.
	 */
	private String hybrisProperty(final String name, final String value)
	{
		final HybrisProperty task = new HybrisProperty();
		task.setProject(project);
		task.setName(name);
		task.setValue(value);
		task.execute();
		return project.getProperty(name);
	}

	@Test
	public void hybrisPropertyResolvesItsPlaceholders()
	{
		assertEquals("plain", hybrisProperty("a", "plain"));
		// {NOTSET} leaves the property unset.
		assertNull(hybrisProperty("b", "{NOTSET}"));
		final BigInteger random = new BigInteger(hybrisProperty("c", "{RANDOM}"));
		// {RANDOM} yields a probable prime with intValue at least 2000.
		assertTrue(random + " is a prime of at least 2000", random.intValue() >= 2000 && random.isProbablePrime(100));
		// {JAVAOPTS} produces the same numbered format as YJavaOptions; single quotes also produce
		// the stripquotes line.
		assertEquals("wrapper.java.additional.1=-Xmx1g\r\nwrapper.java.additional.2=-Dq='x'\r\n"
				+ "wrapper.java.additional.2.stripquotes=TRUE\r\n", hybrisProperty("d", "{JAVAOPTS} -Xmx1g -Dq='x'"));
	}

	@Test
	public void mediaLocationHashIsSetOnce()
	{
		final GenerateMediaLocationHashTask task = new GenerateMediaLocationHashTask();
		task.setProject(project);
		task.execute();
		final String salt = project.getProperty("media.location.hash.salt");
		// The salt is 33 lower-case hex digits.
		assertTrue(salt, salt.matches("[0-9a-f]{33}"));

		// A second run keeps the salt that is already set.
		task.execute();
		assertEquals(salt, project.getProperty("media.location.hash.salt"));
	}

	@Test
	public void classFilesTakeTheTimestampOfTheirJavaFile() throws Exception
	{
		final File dir = folder.newFolder("jsp", "org", "apache");
		final File java = new File(dir, "index_jsp.java");
		final File clazz = new File(dir, "index_jsp.class");
		final File lone = new File(dir, "other_jsp.class");
		for (final File file : new File[]
		{ clazz, java, lone })
		{
			Files.writeString(file.toPath(), "x");
		}
		// The java file gets an old timestamp, which its class file must take over.
		// other_jsp.class has no java file and must keep its own time.
		java.setLastModified(1_000_000_000_000L);
		lone.setLastModified(2_000_000_000_000L);

		final UnifyClassTimestampsTask task = new UnifyClassTimestampsTask();
		task.setProject(project);
		// The files sit three folders below the given directory, so the task must find them in
		// nested folders.
		task.setJspCompileTargetDir(folder.getRoot());
		task.execute();

		assertEquals(java.lastModified(), clazz.lastModified());
		assertEquals(2_000_000_000_000L, lone.lastModified());
	}
}
