/*
 * Runs tasks against the temporary layout of PlatformLayout, where shop requires basic and basic
 * requires core, each test starting from a project whose platformhome points at that layout.
 * Several tests first run SetPlatformProperties so the extension properties are set before the
 * task under test. Tests that change the layout after setUp build a new project and bind the task
 * to it again before the run that should see the change.
 */
package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.hybris.ant.PlatformLayout;
import de.hybris.ant.taskdefs.assembling.AppendJars2Manifest;
import de.hybris.ant.taskdefs.compiling.BuildHMCScripts;
import de.hybris.ant.taskdefs.compiling.BuildHMCXml;
import de.hybris.ant.util.AppendToLocalProperties;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;


/**
 * Tasks that read the platform configuration of a layout.
 */
public class PlatformTasksTest
{
	/**
	 * The rule writes the layout before each test and deletes it afterwards.
	 */
	@Rule
	public final PlatformLayout layout = new PlatformLayout();

	private Project project;

	@Before
	public void setUp() throws Exception
	{
		project = layout.project();
	}

	private <T extends Task> T task(final T task)
	{
		task.setProject(project);
		return task;
	}

	private void setPlatformProperties()
	{
		task(new SetPlatformProperties()).execute();
	}

	/**
	 * Passes only when the task throws a BuildException whose message contains the text; a task
	 * that succeeds fails the test, and any other exception type propagates and fails it too.
	 */
	private static void assertFails(final Task task, final String message)
	{
		try
		{
			task.execute();
			fail("the task passed");
		}
		catch (final BuildException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * local.property.* keys from system and project properties are appended to
	 * config/local.properties after the existing content and a "# added via ant" line, with the
	 * prefix cut off; for a key set in both places the project value wins.
	 */
	@Test
	public void appendToLocalPropertiesTakesProjectOverSystemProperties() throws Exception
	{
		layout.write("config/local.properties", "kept=1");
		System.setProperty("local.property.from.system", "s");
		System.setProperty("local.property.both", "system");
		project.setProperty("local.property.both", "project");
		// The system properties are cleared in finally so no later test in the same JVM sees them.
		try
		{
			task(new AppendToLocalProperties()).execute();
		}
		finally
		{
			System.clearProperty("local.property.from.system");
			System.clearProperty("local.property.both");
		}
		final String local = layout.read("config/local.properties");
		assertTrue(local, local.startsWith("kept=1\n# added via ant\n"));
		assertTrue(local, local.contains("from.system=s\n") && local.contains("both=project\n"));
		assertFalse(local, local.contains("both=system"));
	}

	/**
	 * The bootstrap jar comes first, then the extensions in dependency order, basic before shop;
	 * core has no classes, resources or lib folder and adds nothing, and the entries are joined
	 * with File.pathSeparator.
	 */
	@Test
	public void hybrisClasspathTask() throws Exception
	{
		layout.write("bin/platform/bootstrap/bin/ybootstrap.jar", "");
		layout.write("bin/custom/shop/lib/shoplib.jar", "");
		layout.write("bin/custom/shop/classes/A.class", "");
		layout.write("bin/custom/basic/resources/basic.properties", "");
		final HybrisClasspathTask task = task(new HybrisClasspathTask());
		task.setProperty("cp");
		task.execute();

		final String bin = layout.bin.getPath();
		assertEquals(String.join(File.pathSeparator, bin + "/platform/bootstrap/bin/ybootstrap.jar", bin
				+ "/custom/basic/resources", bin + "/custom/shop/classes", bin + "/custom/shop/lib/shoplib.jar"),
				project.getProperty("cp"));
	}

	/**
	 * The generated file lists basic before shop although only shop is named, leaves out
	 * platform/ext/core, writes the webapp's context root "/legacy" as "legacy" and uses single
	 * quotes.
	 */
	@Test
	public void generateExtensionsXml() throws Exception
	{
		layout.write("config/localextensions.xml", "<hybrisconfig><extensions><extension name=\"shop\"/>"
				+ "<webapp contextroot=\"/legacy\" path=\"${HYBRIS_BIN_DIR}/custom/legacy.war\"/></extensions></hybrisconfig>");
		setPlatformProperties();
		task(new GenerateExtensionsXMLTask()).execute();

		final String generated = layout.read("config/localextensions-generated.xml");
		assertTrue(generated, generated.contains("<extensions>"));
		assertFalse(generated, generated.contains("ext/core"));
		final int basic = generated.indexOf("<extension dir='${HYBRIS_BIN_DIR}/custom/basic'/>");
		final int shop = generated.indexOf("<extension dir='${HYBRIS_BIN_DIR}/custom/shop'/>");
		final int legacy = generated.indexOf("<webapp contextroot='legacy' path='${HYBRIS_BIN_DIR}/custom/legacy.war'/>");
		assertTrue(generated, basic > 0 && shop > basic && legacy > shop);

		// platform.extensionsgen.filename only changes the file name inside config; the content is
		// identical.
		project.setProperty("platform.extensionsgen.filename", "named.xml");
		task(new GenerateExtensionsXMLTask()).execute();
		assertEquals(generated, layout.read("config/named.xml"));
	}

	@Test
	public void generateExtensionsXmlWithoutAutoloadAndForProduction() throws Exception
	{
		layout.localExtensions("<extension name=\"shop\"/>");
		// This write replaces the one just before, so the file holds the autoload='false' version.
		layout.write("config/localextensions.xml", "<hybrisconfig><extensions autoload='false'><extension name=\"shop\"/>"
				+ "</extensions></hybrisconfig>");
		project.setProperty("production.output.path", new File(layout.root, "prod").getPath());
		setPlatformProperties();
		final GenerateExtensionsXMLTask task = task(new GenerateExtensionsXMLTask());
		task.setProduction(true);
		task.execute();

		// For production the file goes to temp/hybris, keeps autoload='false', carries "
		// production=true", and also lists core from platform/ext.
		final String generated = layout.read("temp/hybris/localextensions-production.xml");
		assertTrue(generated, generated.contains("<extensions autoload='false'>") && generated.contains(" production=true"));
		assertTrue(generated, generated.contains("<extension dir='${HYBRIS_BIN_DIR}/platform/ext/core'/>")
				&& generated.contains("<extension dir='${HYBRIS_BIN_DIR}/custom/basic'/>"));
	}

	/**
	 * Each extension's list is split on commas with spaces trimmed, "org.a" from both extensions
	 * appears once, and the names are sorted into one tab-indented XML block.
	 */
	@Test
	public void preferredPackagesForWeblogicAreMergedAndSorted()
	{
		project.setProperty("shop.weblogic.prefer-application-packages", "org.b , org.a");
		project.setProperty("basic.weblogic.prefer-application-packages", "org.a");
		task(new GeneratePreferredPackagesForWeblogic()).execute();

		assertEquals("\t<prefer-application-packages>\n\t\t<package-name>org.a</package-name>\n"
				+ "\t\t<package-name>org.b</package-name>\n\t</prefer-application-packages>",
				project.getProperty("weblogic.prefer-application-packages"));
	}

	/**
	 * Without the licence jar in config the task throws a RuntimeException whose cause holds the
	 * message, and no manifest file is written.
	 */
	@Test
	public void appendJars2ManifestNeedsTheLicenceJar() throws Exception
	{
		project.setProperty("appserver", "tomcat");
		final AppendJars2Manifest task = task(new AppendJars2Manifest());
		task.setEarPath(layout.newFolder("ear").getPath());
		task.setManifest(new File(layout.root, "MANIFEST.MF").getPath());
		try
		{
			task.execute();
			fail("a manifest was written without the licence jar");
		}
		catch (final RuntimeException e)
		{
			assertEquals("Can not find licence file at config folder", e.getCause().getMessage());
			assertFalse(new File(layout.root, "MANIFEST.MF").exists());
		}
	}

	/**
	 * Adds hmc under platform/ext and rewrites shop and basic so the chain is core, hmc, basic,
	 * shop, with both custom extensions declaring an hmc module.
	 */
	private void hmcLayout() throws Exception
	{
		layout.extension("bin/platform/ext/hmc", "hmc", "<requires-extension name=\"core\"/><webmodule/>");
		layout.extension("bin/custom/shop", "shop", "<requires-extension name=\"basic\"/><hmcmodule/>");
		layout.extension("bin/custom/basic", "basic", "<requires-extension name=\"hmc\"/><hmcmodule/>");
	}

	@Test
	public void buildHmcXmlMergesTheExtensionFiles() throws Exception
	{
		final BuildHMCXml task = task(new BuildHMCXml());
		task.setFileName(new File(layout.root, "hmc.xml").getPath());
		// The first run has no hmc extension in the layout and fails.
		assertFails(task, "could not find the main hmc.xml");

		hmcLayout();
		layout.write("bin/platform/ext/hmc/resources/hmc.xml", "<configuration><main/></configuration>\n");
		layout.write("bin/custom/shop/hmc/resources/hmc.xml", "<?xml version='1.0'?><configuration a='b'><shop/></configuration>");
		// The layout changed, so a new project is built and the same task, keeping its file name,
		// is bound to it.
		project = layout.project();
		task(task).execute();

		// The main file is kept up to its closing tag, followed by an end marker and a section for
		// shop whose XML declaration and configuration wrapper are stripped; basic has no hmc.xml
		// and gets no section.
		assertEquals("<configuration><main/>\n<!-- =================== end main hmc.xml=========================== -->\n"
				+ "\n<!-- =================== extension hmc.xml for shop =========================== -->\n<shop/>\n"
				+ "</configuration>", layout.read("hmc.xml"));
	}

	@Test
	public void buildHmcScriptsConcatenatesInBuildOrder() throws Exception
	{
		final BuildHMCScripts task = task(new BuildHMCScripts());
		// The checks fail in this order: no file type, then no hmc extension, then no js files.
		assertFails(task, "No filetype set");
		task.setFiletype("js");
		assertFails(task, "Can not find HMC extension");

		hmcLayout();
		project = layout.project();
		task(task);
		assertFails(task, "hmc.js will be empty, no js files found");

		layout.write("bin/platform/ext/hmc/web/webroot/js/src/lib/b.js", "var b;");
		layout.write("bin/platform/ext/hmc/web/webroot/js/src/a.js", "var a;");
		layout.write("bin/platform/ext/hmc/web/webroot/ext/shop/js/shop.js", "var shop;");
		layout.write("bin/platform/ext/hmc/web/webroot/ext/basic/js/basic.css", "none");
		task.execute();

		final String js = layout.read("bin/platform/ext/hmc/web/webroot/js/hmc.js");
		assertTrue(js, js.startsWith("/* ---"));
		final int b = js.indexOf("Start Extension:hmc File:lib/b.js");
		final int a = js.indexOf("Start Extension:hmc File:a.js");
		final int shop = js.indexOf("var shop;");
		// Files from hmc's js/src come first, lib/b.js before a.js, then shop's js under
		// webroot/ext; basic.css is skipped because the file type is js.
		assertTrue(js, b > 0 && a > b && shop > a && !js.contains("none"));
	}
}
