/*
 * Tests the deployment check and the jalo class check for items.xml files. Each test writes items
 * files into a temporary folder, sets one ext.<name>.path property per extension, and runs a task
 * over a semicolon-separated list of extension names. A DefaultLogger sends the task's error-level
 * messages to an in-memory buffer, so a test can assert both the text and the number of reported
 * errors, one per log line. itemsXml must run before check for every extension whose file the task
 * is meant to find.
 */
package de.hybris.ant.taskdefs.compiling.checkitemsxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.hybris.platform.jalo.JaloOnlyItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * Both nested classes are loaded by name from jaloclass attributes in
 * checkJaloTypesLoadsEachJaloClassOfAJaloOnlyType; only GoodJalo implements JaloOnlyItem.
 */
public class ItemsXmlChecksTest
{
	/** a jalo class of a jalo-only type */
	public static class GoodJalo implements JaloOnlyItem
	{
		// fixture
	}

	/** a jalo class that misses the interface */
	public static class BadJalo
	{
		// fixture
	}

	/**
	 * Gives every test a fresh root folder, so extension folders from one test are never seen by
	 * another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit 4 builds a new test object for every test method, so each test gets its own project,
	 * its own properties and its own log buffer.
	 */
	private final Project project = new Project();
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@Before
	public void setUp()
	{
		project.init();
		final DefaultLogger logger = new DefaultLogger();
		// Error level keeps informational output out of the buffer, so the line count in
		// assertFails equals the number of reported errors.
		logger.setMessageOutputLevel(Project.MSG_ERR);
		// Autoflush makes every logged message reach the buffer at once, before the assertions
		// read it.
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		project.addBuildListener(logger);
	}

	/**
	 * Writes <root>/<ext>/resources/<ext>-items.xml inside an items root that carries the schema
	 * attributes, then points ext.<ext>.path at <root>/<ext>. For example, ext "core" yields
	 * core/resources/core-items.xml and sets ext.core.path to <root>/core.
	 */
	private File itemsXml(final String ext, final String itemtypes, final String relations) throws Exception
	{
		final File file = new File(folder.getRoot(), ext + "/resources/" + ext + "-items.xml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<items xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
				+ "xsi:noNamespaceSchemaLocation='items.xsd'><itemtypes>" + itemtypes + "</itemtypes><relations>" + relations
				+ "</relations></items>");
		// Without this property the pattern cannot lead to the file;
		// checkDeploymentsReportsEveryMissingDeploymentOfSeveralExtensions relies on that for
		// "unknown".
		project.setProperty("ext." + ext + ".path", new File(folder.getRoot(), ext).getPath());
		return file;
	}

	private void check(final AbstractCheckItemsXml task, final String extensionNames)
	{
		task.setProject(project);
		task.setExtensionNames(extensionNames);
		// The pattern follows the layout that itemsXml creates and names the same ext.<name>.path
		// property, with @{extname} standing for each name in the list.
		task.setPattern("\\${ext.@{extname}.path}/resources/@{extname}-items.xml");
		task.execute();
	}

	/**
	 * Expects the generic BuildException message, then requires each expected error text to appear
	 * in the log.
	 */
	private void assertFails(final AbstractCheckItemsXml task, final String extensionNames, final String... errors)
	{
		try
		{
			check(task, extensionNames);
			fail("the check passed");
		}
		catch (final BuildException e)
		{
			assertEquals("Errors occured while checking *-items.xml", e.getMessage());
		}
		for (final String error : errors)
		{
			assertTrue(log.toString(), log.toString().contains(error));
		}
		// Also requires exactly as many log lines as expected errors, so any extra error report
		// fails the test.
		assertEquals(log.toString(), errors.length, log.toString().split("\n").length);
	}

	@Test
	public void checkDeploymentsPassesWhenEveryTypeThatNeedsOneHasADeployment() throws Exception
	{
		// The check must accept each of these types and relations. A has a nested deployment and B
		// a deployment attribute. C is abstract, D is jalo-only, E extends Product, and F has
		// autocreate false. R1 is one-to-many, while R2 and R3 are many-to-many with a nested
		// deployment and a deployment attribute.
		itemsXml("core", "<typegroup name='g'><itemtype code='A' extends='GenericItem'><deployment table='a' typecode='10'/>"
				+ "</itemtype></typegroup><itemtype code='B' deployment='x.B'/><itemtype code='C' abstract='true'/>"
				+ "<itemtype code='D' jaloonly='true'/><itemtype code='E' extends='Product'/><itemtype code='F' autocreate='false'/>",
				"<relation code='R1'><sourceElement type='A' cardinality='one'/><targetElement type='B' cardinality='many'/>"
						+ "</relation><relation code='R2'><deployment table='r2' typecode='11'/>"
						+ "<sourceElement type='A' cardinality='many'/><targetElement type='B' cardinality='many'/></relation>"
						+ "<relation code='R3' deployment='x.R3'><sourceElement type='A' cardinality='many'/>"
						+ "<targetElement type='B' cardinality='many'/></relation>");
		check(new CheckDeployments(), "core");
	}

	@Test
	public void checkDeploymentsReportsEveryMissingDeploymentOfSeveralExtensions() throws Exception
	{
		// A has no deployment and is reported even though it extends genericitem in lower case.
		final File core = itemsXml("core", "<itemtype code='A' extends='genericitem'/>", "");
		// S sits inside a typegroup and is still checked. M2M is many-to-many and has no
		// deployment, so both are reported against the shop file.
		final File shop = itemsXml("shop", "<typegroup name='g'><itemtype code='S'/></typegroup>",
				"<relation code='M2M'><sourceElement type='A' cardinality='many'/><targetElement type='S' cardinality='many'/>"
						+ "</relation>");
		// No ext.unknown.path property exists, and the expected count of three lines shows that
		// "unknown" adds no error-level line of its own.
		assertFails(new CheckDeployments(), "core;shop;unknown", "No deployment defined for non-abstract itemType A in file: "
				+ core.getPath(), "No deployment defined for non-abstract itemType S in file: " + shop.getPath(),
				"No deployment defined for relation M2M in file: " + shop.getPath());
	}

	@Test
	public void noExistingItemsXmlFails()
	{
		try
		{
			// When no listed extension resolves to an existing items.xml, the task fails with "No
			// filename set" instead of passing with nothing checked.
			check(new CheckDeployments(), "nothing");
			fail("no items.xml passed");
		}
		catch (final BuildException e)
		{
			assertEquals("No filename set", e.getMessage());
		}
	}

	@Test
	public void checkJaloTypesLoadsEachJaloClassOfAJaloOnlyType() throws Exception
	{
		// Nested classes have binary names joined by '$', and that form is needed for the task to
		// load GoodJalo and BadJalo by name.
		final String prefix = ItemsXmlChecksTest.class.getName() + "$";
		// NotJaloOnly points at BadJalo but is not jalo-only, so the check leaves it alone and
		// core passes.
		itemsXml("core", "<itemtype code='Good' jaloonly='true' jaloclass='" + prefix + "GoodJalo'/>"
				+ "<itemtype code='NotJaloOnly' jaloclass='" + prefix + "BadJalo'/>", "");
		check(new CheckJaloTypes(), "core");

		// The same project and log are reused. The core run logged nothing at error level, so only
		// the shop errors count below.
		final File shop = itemsXml("shop", "<itemtype code='Bad' jaloonly='true' jaloclass='" + prefix + "BadJalo'/>"
				+ "<itemtype code='Missing' jaloonly='true' jaloclass='x.Missing'/>", "");
		// Two errors are expected: BadJalo lacks the JaloOnlyItem interface, and x.Missing cannot
		// be loaded at all.
		assertFails(new CheckJaloTypes(), "shop", "Jaloclass " + prefix + "BadJalo does NOT implement JaloOnlyItem interface "
				+ "for jalo only itemType Bad in file: " + shop.getPath(), "Error loading class: x.Missing.");
	}
}
