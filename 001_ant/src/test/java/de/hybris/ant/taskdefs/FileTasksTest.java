/*
 * Exercises Ant tasks and one filter that need only project properties and plain files, each test
 * binding its task to one shared, initialised Project through task(...) and then checking the
 * properties it sets or the files it writes. The write and file helpers resolve paths against the
 * JUnit temporary folder, so everything a test creates is deleted after it. Several tests run one
 * task object more than once and change a single setter between runs, so each run also sees every
 * setting left by the earlier ones.
 */
package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.filters.TokenFilter;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.resources.FileResource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * Tasks that work on properties and files alone.
 */
public class FileTasksTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit 4 builds a new instance for each test method, so every test starts with its own
	 * project and no property set by another test.
	 */
	private final Project project = new Project();

	{
		// Instance initializer, so the project is initialised before any test binds a task to it.
		project.init();
	}

	/**
	 * Returns the task with its own type so its setters can follow directly; without setProject
	 * the task has no project to read properties from or write them to.
	 */
	private <T extends Task> T task(final T task)
	{
		task.setProject(project);
		return task;
	}

	/**
	 * Parent folders are created first because Files.writeString fails when the folder is missing;
	 * the text is written in UTF-8.
	 */
	private File write(final String path, final String content) throws Exception
	{
		final File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	private File file(final String path)
	{
		return new File(folder.getRoot(), path);
	}

	/**
	 * The property is rewritten in place ("core" becomes "Core"), and naming a property that is
	 * not set leaves it unset instead of creating it.
	 */
	@Test
	public void firstLetterUpperCase()
	{
		project.setProperty("ext", "core");
		final FirstLetterUpperCase task = task(new FirstLetterUpperCase());
		task.setProperty("ext");
		task.execute();
		assertEquals("Core", project.getProperty("ext"));

		task.setProperty("unset");
		task.execute();
		assertNull(project.getProperty("unset"));
	}

	/**
	 * Each subtrahend entry is removed from the minuend and the rest keeps its order:
	 * "core,basic,shop,hac" minus "basic,hac" gives "core,shop".
	 */
	@Test
	public void subtractList()
	{
		final SubtractListTask task = task(new SubtractListTask());
		task.setMinuend("core,basic,shop,hac");
		task.setSubtrahend("basic,hac");
		task.setDelimiter(",");
		task.setDifference("rest");
		task.execute();
		assertEquals("core,shop", project.getProperty("rest"));

		// A null subtrahend removes nothing, so the difference is the whole minuend.
		task.setSubtrahend(null);
		task.setDifference("unchanged");
		task.execute();
		assertEquals("core,basic,shop,hac", project.getProperty("unchanged"));

		// The property count stays the same, which shows that a difference name still holding an
		// unexpanded ${...} reference, or a null name, sets no property at all.
		final int properties = project.getProperties().size();
		task.setDifference("${unexpanded}");
		task.execute();
		task.setDifference(null);
		task.execute();
		assertEquals(properties, project.getProperties().size());

		// the delimiter is no regular expression
		task.setMinuend("core|basic|shop");
		// Read as a regular expression, "|" would match the empty string and split between
		// characters; taken literally it yields core, basic and shop, and removing basic leaves
		// "core|shop".
		task.setSubtrahend("basic");
		task.setDelimiter("|");
		task.setDifference("piped");
		task.execute();
		assertEquals("core|shop", project.getProperty("piped"));
	}

	/**
	 * Only keys starting with the filter "coreplus." are written, with that prefix cut off
	 * ("coreplus.name" becomes "name"), and backslashes in values become forward slashes, so
	 * C:\data\media is written as C:/data/media; "other.name" is left out, which is why the file
	 * has exactly two lines.
	 */
	@Test
	public void corePropertiesExposerWritesMatchingProperties() throws Exception
	{
		project.setProperty("coreplus.media.dir", "C:\\data\\media");
		project.setProperty("coreplus.name", "x");
		project.setProperty("other.name", "y");
		final CorePropertiesExposer task = task(new CorePropertiesExposer());
		task.setTargetPath(folder.getRoot().getPath());
		task.setTargetFileName("core.properties");
		task.setPropertyFilter("coreplus.");
		task.execute();

		final List<String> lines = Files.readAllLines(file("core.properties").toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.contains("media.dir=C:/data/media"));
		assertTrue(lines.contains("name=x"));
	}

	/**
	 * With no db.driver set the task passes, and it passes for the HSQLDB driver class; a class
	 * name that does not load fails with a BuildException whose message names that class.
	 */
	@Test
	public void dbDriverValidator()
	{
		final DbDriverValidator task = task(new DbDriverValidator());
		task.execute();
		project.setProperty("db.driver", "org.hsqldb.jdbc.JDBCDriver");
		task.execute();

		project.setProperty("db.driver", "com.example.MissingDriver");
		try
		{
			task.execute();
			fail("a driver class that does not load passed");
		}
		catch (final BuildException e)
		{
			assertTrue(e.getMessage().contains("com.example.MissingDriver"));
		}
	}

	/**
	 * The dto copy in gensrc replaces the file at the same place under data ("old data" gives way
	 * to "generated dto"), the dto folder is gone afterwards, and files outside that segment, such
	 * as Keep.java, stay.
	 */
	@Test
	public void replaceDtoResourceMovesGeneratedFilesToTheirTargetPackage() throws Exception
	{
		write("custom/de/shop/dto/Order.java", "custom");
		write("custom/de/shop/dto/Stale.java", "custom");
		write("gensrc/de/shop/dto/Order.java", "generated dto");
		write("gensrc/de/shop/dto/Stale.java", "stale");
		write("gensrc/de/shop/data/Order.java", "old data");
		write("gensrc/de/shop/Keep.java", "keep");
		// a folder whose name ends in the "from" segment is no such segment
		write("custom/de/mydto/dto/Item.java", "custom");
		write("gensrc/de/mydto/dto/Item.java", "generated dto");
		write("gensrc/de/mydto/data/Item.java", "old data");
		write("gensrc/de/mydto/Keep.java", "keep");
		final ReplaceDTOResource task = task(new ReplaceDTOResource());
		task.setCustomsrc(new FileResource(file("custom")));
		task.setGensrc(new FileResource(file("gensrc")));
		task.setReplaceDtoPathSegFrom("dto");
		task.setReplaceDtoPathSegTo("data");
		// No file in this test has a resource segment, so only the dto replacement is checked.
		task.setReplaceResourcePathSegFrom("resource");
		task.setReplaceResourcePathSegTo("resources");
		task.execute();

		assertEquals("generated dto", Files.readString(file("gensrc/de/shop/data/Order.java").toPath()));
		assertFalse(file("gensrc/de/shop/dto").exists());
		assertTrue(file("gensrc/de/shop/Keep.java").exists());
		// Only a whole path segment equal to "dto" is swapped, so the file ends under
		// de/mydto/data with the mydto folder name untouched.
		assertEquals("generated dto", Files.readString(file("gensrc/de/mydto/data/Item.java").toPath()));
		assertFalse(file("gensrc/de/mydto/dto").exists());
		assertTrue(file("gensrc/de/mydto/Keep.java").exists());
	}

	/**
	 * Every folder under the tags path holding a .tag file, matched without regard to case so
	 * line.TAG counts, gets the template as implicit.tld unless it already has one; cart keeps its
	 * own, a folder with no tag file gets none, and extra.tld is not copied while no appserver is
	 * set.
	 */
	@Test
	public void generateMissingTldFiles() throws Exception
	{
		final File template = write("tpl/implicit.tld", "<taglib/>");
		write("tpl/extra.tld", "<extra/>");
		write("tags/shop/button.tag", "tag");
		write("tags/cart/line.TAG", "tag");
		write("tags/cart/implicit.tld", "own");
		write("tags/empty/readme.txt", "none");
		project.setProperty("ext.tempwar.tagspath", file("tags").getPath());
		final GenerateMissingTldFiles task = task(new GenerateMissingTldFiles());
		task.setImplicitTldTemplate(template.getPath());
		task.execute();

		assertEquals("<taglib/>", Files.readString(file("tags/shop/implicit.tld").toPath()));
		assertEquals("own", Files.readString(file("tags/cart/implicit.tld").toPath()));
		assertFalse(file("tags/empty/implicit.tld").exists());
		assertFalse(file("webinf/extra.tld").exists());

		// Second run: with appserver WebLogic, still recognised in mixed case, and the extension's
		// weblogic.copy-tld-files naming extra.tld, that file is copied from the template's folder
		// into ext.tempwar.webinf.
		file("webinf").mkdirs();
		project.setProperty("appserver", "WebLogic");
		project.setProperty("extname", "shop");
		project.setProperty("shop.weblogic.copy-tld-files", "extra.tld");
		project.setProperty("ext.tempwar.webinf", file("webinf").getPath());
		task.execute();
		assertEquals("<extra/>", Files.readString(file("webinf/extra.tld").toPath()));
	}

	/**
	 * Used as a token filter inside Ant's Copy, the filter rewrites each line: with home at
	 * h/bin/platform, h/config becomes %PLATFORM_HOME%/../../config, h/bin/custom becomes
	 * %PLATFORM_HOME%/../custom, the home itself becomes %PLATFORM_HOME%, and the java command
	 * becomes %JAVA_HOME%/bin/java.
	 */
	@Test
	public void platformHomeReplaceFilterInACopyFilterChain() throws Exception
	{
		final String home = folder.getRoot().getPath() + "/h/bin/platform";
		final String config = folder.getRoot().getPath() + "/h/config";
		final File source = write("wrapper.conf", "wrapper.java.command=/usr/bin/java\nhome=" + home + "/tomcat\nconf=" + config
				+ "/local.properties\nbin=" + folder.getRoot().getPath() + "/h/bin/custom\n");
		final PlatformHomeReplaceFilter filter = new PlatformHomeReplaceFilter();
		filter.setFrom(home);
		filter.setTo("%PLATFORM_HOME%");
		filter.setConfigDir(config);
		filter.setDataDir(folder.getRoot().getPath() + "/h/data");
		filter.setLogDir(folder.getRoot().getPath() + "/h/log");
		filter.setTempDir(folder.getRoot().getPath() + "/h/temp");
		filter.setBootstrapBinDir(home + "/bootstrap/bin");
		filter.setRolesDir(folder.getRoot().getPath() + "/h/roles");
		filter.setBinDir(folder.getRoot().getPath() + "/h/bin");
		final TokenFilter tokenFilter = new TokenFilter();
		tokenFilter.add(filter);
		final Copy copy = task(new Copy());
		copy.setFile(source);
		copy.setTofile(file("out/wrapper.conf"));
		copy.createFilterChain().add(tokenFilter);
		copy.execute();

		assertEquals(List.of("wrapper.java.command=%JAVA_HOME%/bin/java", "home=%PLATFORM_HOME%/tomcat",
				"conf=%PLATFORM_HOME%/../../config/local.properties", "bin=%PLATFORM_HOME%/../custom"),
				Files.readAllLines(file("out/wrapper.conf").toPath()));
	}

	/**
	 * The text output method writes no XML declaration, so the file holds exactly "name=shop".
	 */
	@Test
	public void fastXsltTransformsWithTheTraxLiaison() throws Exception
	{
		write("in.xml", "<ext name='shop'/>");
		final File style = write("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/ext'>name=<xsl:value-of select='@name'/></xsl:template>"
				+ "</xsl:stylesheet>");
		final FastXSLT task = task(new FastXSLT());
		task.setIn(file("in.xml"));
		task.setOut(file("out.txt"));
		task.setStyle(style.getPath());
		task.execute();
		assertEquals("name=shop", Files.readString(file("out.txt").toPath()));
	}

	/**
	 * A document matching the schema passes; "three" is no xs:int, so the second run fails with a
	 * message naming both the file path and the rejected value.
	 */
	@Test
	public void xmlSchemaValidatorTask() throws Exception
	{
		final File xsd = write("count.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='count' type='xs:int'/></xs:schema>");
		final XMLSchemaValidatorTask task = task(new XMLSchemaValidatorTask());
		task.setXsdfile(xsd.getPath());
		task.setXmlfile(write("good.xml", "<count>3</count>").getPath());
		task.execute();

		final File bad = write("bad.xml", "<count>three</count>");
		task.setXmlfile(bad.getPath());
		try
		{
			task.execute();
			fail("an invalid file passed");
		}
		catch (final BuildException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(bad.getPath()) && e.getMessage().contains("three"));
		}
	}
}
