/*
 * Lays out a platform with annotated test sources in several shop folders and a basic extension,
 * runs TestClassesScannerTask to save each module's test class list, then runs TestClassesUtilTask
 * to read those lists back through filters. setUp writes every source and the local extension list
 * before it builds the Project. The selector test scans, then compiles into each module's class
 * folder, then selects. Each select call returns the sorted, comma-joined class names the task
 * stores in its result property.
 */
package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.hybris.ant.PlatformLayout;
import de.hybris.bootstrap.annotations.UnitTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;


/**
 * Scans the test sources of a layout, compiles them, and selects from what was saved.
 */
public class TestClassesTasksTest
{
	@Rule
	public final PlatformLayout layout = new PlatformLayout();

	private Project project;

	@Before
	public void setUp() throws Exception
	{
		// Shop holds three unit tests, an integration test and a performance test in a subpackage;
		// basic holds a single DemoTest.
		testClass("bin/custom/shop/testsrc", "de.shop.CartTest", "UnitTest", "");
		testClass("bin/custom/shop/testsrc", "de.shop.OrderIntegrationTest", "IntegrationTest", "");
		testClass("bin/custom/shop/testsrc", "de.shop.slow.PerfTest", "PerformanceTest", "");
		testClass("bin/custom/shop/testsrc", "de.shop.BaseTest", "UnitTest", "");
		testClass("bin/custom/shop/backoffice/testsrc", "de.shop.ExtendedBaseTest", "UnitTest", " extends BaseTest");
		// The web test goes to webtestclasses.xml rather than testclasses.xml, as the first test
		// checks.
		testClass("bin/custom/shop/web/testsrc", "de.shop.web.WebTest", "UnitTest", "");
		testClass("bin/custom/basic/testsrc", "de.basic.BasicTest", "DemoTest", "");
		// The Groovy file carries no annotation yet is listed by the scanner; notes.txt does not
		// match the "java, groovy" file extensions and is not listed.
		layout.write("bin/custom/shop/testsrc/de/shop/Helper.groovy", "class Helper {}");
		layout.write("bin/custom/shop/testsrc/de/shop/notes.txt", "");
		layout.localExtensions("<extension name=\"shop\"/><webapp contextroot=\"/legacy\" path=\"${HYBRIS_BIN_DIR}/legacy\"/>");
		project = layout.project();
	}

	private void testClass(final String folder, final String name, final String annotation, final String more)
			throws Exception
	{
		// For "de.shop.slow.PerfTest" the package is "de.shop.slow" and the file is
		// de/shop/slow/PerfTest.java, containing "@de.hybris.bootstrap.annotations.PerformanceTest
		// public class PerfTest {}".
		final int dot = name.lastIndexOf('.');
		layout.write(folder + "/" + name.replace('.', '/') + ".java", "package " + name.substring(0, dot) + ";\n"
				+ "@de.hybris.bootstrap.annotations." + annotation + " public class " + name.substring(dot + 1) + more + " {}\n");
	}

	private void scan(final String extension)
	{
		final TestClassesScannerTask task = new TestClassesScannerTask();
		task.setProject(project);
		task.setExtension(extension);
		task.setTestSourceFolders("testsrc");
		task.setFileExtensions("java, groovy");
		task.execute();
	}

	private void compile(final String target, final String... sourceFolders) throws Exception
	{
		// Classes go to bin/<target>, and the class path is the location holding the UnitTest
		// annotation, so the annotated sources resolve their annotations.
		final List<String> arguments = new ArrayList<>(List.of("-d", new File(layout.bin, target).getPath(), "-cp",
				new File(UnitTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		for (final String sourceFolder : sourceFolders)
		{
			try (var files = Files.walk(new File(layout.bin, sourceFolder).toPath()))
			{
				// Only .java files are passed, so Helper.groovy is never compiled.
				files.filter(f -> f.toString().endsWith(".java")).forEach(f -> arguments.add(f.toString()));
			}
		}
		// A javac exit code of 0 means success; the nulls send compiler I/O to the standard
		// streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
	}

	/**
	 * Attributes come as name/value pairs, so the array length must be even. Any unlisted name,
	 * such as "property", names the result property, and "webTests" ignores its value.
	 */
	private String select(final String... attributes)
	{
		final TestClassesUtilTask task = new TestClassesUtilTask();
		task.setProject(project);
		task.setLogging(false);
		for (int i = 0; i < attributes.length; i += 2)
		{
			switch (attributes[i])
			{
				case "annotations" -> task.setAnnotations(attributes[i + 1]);
				case "extensions" -> task.setExtensions(attributes[i + 1]);
				case "packages" -> task.setPackages(attributes[i + 1]);
				case "packages_negative" -> task.setPackages_negative(attributes[i + 1]);
				case "replaced" -> task.setReplaced(attributes[i + 1]);
				case "split" -> task.setSplit(attributes[i + 1]);
				case "webTests" -> task.setWebTests(true);
				default -> task.setProperty(attributes[i + 1]);
			}
		}
		task.execute();
		return project.getProperty(task.getProperty());
	}

	@Test
	public void scannerSavesTheTestClassesOfEachModule() throws Exception
	{
		scan("shop");
		final String core = Files.readString(new File(layout.bin, "custom/shop/testclasses.xml").toPath());
		// Splitting on "<testclass>" yields one piece more than the number of entries, so 7 pieces
		// means six classes.
		assertEquals(core, 7, core.split("<testclass>").length);
		for (final String name : new String[]
		{ "de.shop.BaseTest", "de.shop.CartTest", "de.shop.ExtendedBaseTest", "de.shop.Helper", "de.shop.OrderIntegrationTest",
				"de.shop.slow.PerfTest" })
		{
			assertTrue(core, core.contains("<testclass>" + name + "</testclass>"));
		}
		final String web = Files.readString(new File(layout.bin, "custom/shop/web/webtestclasses.xml").toPath());
		assertTrue(web, web.contains("<testclass>de.shop.web.WebTest</testclass>") && !web.contains("CartTest"));
	}

	@Test
	public void scannerRefusesUnknownAndBlankExtensionsAndSkipsExternalOnes()
	{
		// Each row pairs an extension name with the exact BuildException message expected for it.
		for (final String[] extension : new String[][]
		{
				{ "nosuch", "Extension 'nosuch' could not be found via platformconfig!" },
				{ " ", "Attribute 'extension' was not set!" } })
		{
			try
			{
				scan(extension[0]);
				fail("extension '" + extension[0] + "' passed");
			}
			catch (final BuildException e)
			{
				assertEquals(extension[1], e.getMessage());
			}
		}
		// "legacy" is registered only as a webapp path; scanning it leaves its folder empty.
		new File(layout.bin, "legacy").mkdirs();
		scan("legacy");
		assertEquals(0, new File(layout.bin, "legacy").list().length);
	}

	@Test
	public void selectorFiltersTheSavedTestClasses() throws Exception
	{
		scan("shop");
		scan("basic");
		compile("custom/shop/classes", "custom/shop/testsrc", "custom/shop/backoffice/testsrc");
		compile("custom/shop/web/testclasses", "custom/shop/web/testsrc");
		compile("custom/basic/classes", "custom/basic/testsrc");

		// With no filter, every non-web class from both modules is returned, but not the
		// uncompiled Helper.
		assertEquals("de.basic.BasicTest,de.shop.BaseTest,de.shop.CartTest,de.shop.ExtendedBaseTest,"
				+ "de.shop.OrderIntegrationTest,de.shop.slow.PerfTest", select());
		assertEquals("de.shop.BaseTest,de.shop.CartTest,de.shop.ExtendedBaseTest", select("annotations", "UnitTest"));
		// "alltests" keeps the unit, integration and demo tests but drops the performance test.
		assertEquals("de.basic.BasicTest,de.shop.BaseTest,de.shop.CartTest,de.shop.ExtendedBaseTest,de.shop.OrderIntegrationTest",
				select("annotations", "alltests"));
		// Annotation names match regardless of case: "integrationtest" selects the IntegrationTest
		// class.
		assertEquals("de.shop.OrderIntegrationTest,de.shop.slow.PerfTest", select("annotations", "integrationtest,performancetest"));
		// When nothing matches, the named property is still set, to an empty string.
		assertEquals("", select("annotations", "nosuchkind", "property", "none"));
		assertEquals("", project.getProperty("none"));
		// Blank and empty entries in the extension list are ignored.
		assertEquals("de.basic.BasicTest", select("extensions", " basic,,"));
		// A package prefix with no matches ("de.none") adds nothing.
		assertEquals("de.shop.slow.PerfTest", select("packages", "de.shop.slow, de.none"));
		assertEquals("de.shop.BaseTest,de.shop.CartTest,de.shop.ExtendedBaseTest,de.shop.OrderIntegrationTest",
				select("extensions", "shop", "packages_negative", "de.shop.slow"));
		// With replaced set ("TRUE" in any case), BaseTest is dropped because ExtendedBaseTest
		// extends it.
		assertEquals("de.shop.CartTest,de.shop.ExtendedBaseTest", select("annotations", "unittest", "replaced", "TRUE"));
		// Part 2 of a two-way split holds three of the six classes.
		assertEquals("de.shop.BaseTest,de.shop.ExtendedBaseTest,de.shop.slow.PerfTest", select("split", "2/2"));
		// webTests reads only the web list.
		assertEquals("de.shop.web.WebTest", select("webTests", "true"));
	}
}
