/*
 * Runs SetPlatformProperties against PlatformLayout's core, basic and shop and checks the
 * properties it sets: extension paths and dependency order, classpaths, web modules per tenant,
 * connector, database and media settings, and a list of Tomcat contexts. run() always uses the
 * current project field, so tests that change files and run again first build a new project, apart
 * from the one that reuses a project on purpose. The extensions field mirrors
 * config/localextensions.xml so addExtension can append an entry and rewrite the whole file.
 */
package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.hybris.ant.PlatformLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;


public class SetPlatformPropertiesTest
{
	@Rule
	public final PlatformLayout layout = new PlatformLayout();

	private Project project;
	/**
	 * Starts with the same entries PlatformLayout writes, so rewriting the file keeps shop and
	 * basic.
	 */
	private String extensions = "<extension dir=\"${HYBRIS_BIN_DIR}/custom/shop\"/><extension name=\"basic\"/>";

	@Before
	public void setUp() throws Exception
	{
		project = layout.project();
	}

	@After
	public void tearDown()
	{
		// Cleared after every test so a value left in the JVM cannot reach the next one.
		for (final String key : new String[]
		{ "platform.extensions.scan.dirs", "extgen.mode", "modulegen.mode" })
		{
			System.clearProperty(key);
		}
	}

	/**
	 * The new extension is listed by its absolute folder, so it is found even outside bin.
	 */
	private void addExtension(final String dir, final String name, final String content) throws Exception
	{
		layout.extension(dir, name, content);
		extensions += "<extension dir=\"" + new File(layout.root, dir).getPath() + "\"/>";
		layout.localExtensions(extensions);
	}

	private void localProperties(final String content) throws Exception
	{
		layout.write("config/local.properties", content);
	}

	private Project run()
	{
		final SetPlatformProperties task = new SetPlatformProperties();
		task.setProject(project);
		task.execute();
		return project;
	}

	private String property(final String key)
	{
		return project.getProperty(key);
	}

	private void assertFails(final String message)
	{
		try
		{
			run();
			fail("the build passed");
		}
		catch (final BuildException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void setsPlatformAndExtensionProperties()
	{
		// extension.names.parallel groups extensions by dependency level with ";" between levels:
		// core;basic;shop because each requires the one before.
		run();

		assertEquals(layout.platformHome.getPath(), property("platformhome"));
		assertEquals(new File(layout.bin, "custom/shop").getPath(), property("ext.shop.path"));
		assertEquals(new File(layout.bin, "custom/basic").getPath(), property("ext.basic.path"));
		assertEquals(new File(layout.platformHome, "ext/core").getPath(), property("ext.core.path"));
		assertEquals("core;basic;shop", property("extension.names.parallel"));
		assertTrue(property("extensions.webmodules").contains("<context-root>/shop</context-root>"));
		final String classpath = property("build.classpath");
		for (final String ext : new String[]
		{ "platform/ext/core", "custom/basic", "custom/shop" })
		{
			assertTrue(classpath, classpath.contains(new File(layout.bin, ext + "/classes").getPath()));
		}
	}

	/**
	 * config/local.properties wins over build.number and bootstrap/project.properties for
	 * "shared", while keys found only in those files are still set; platformhome.url is the file
	 * URI and tools.jar lies under java.home.
	 */
	@Test
	public void runtimePropertiesWinOverThePropertyFiles() throws Exception
	{
		localProperties("shared=local\n");
		layout.write("bin/platform/build.number", "version=6.7\nshared=build\n");
		layout.write("bin/platform/bootstrap/project.properties", "bootstrap.only=yes\nshared=bootstrap\n");
		run();

		assertEquals("local", property("shared"));
		assertEquals("6.7", property("version"));
		assertEquals("yes", property("bootstrap.only"));
		assertEquals(layout.platformHome.toURI().toString(), property("platformhome.url"));
		assertEquals(new File(System.getProperty("java.home"), "lib/tools.jar").getPath(), property("tools.jar"));
	}

	/**
	 * useconfig=dev loads localdev.properties from config, not the one in platform home; a name
	 * with no such file fails the build.
	 */
	@Test
	public void useconfigLoadsThatLocalPropertiesFileOfTheConfigDir() throws Exception
	{
		layout.write("config/localdev.properties", "dev.only=from config\n");
		layout.write("bin/platform/localdev.properties", "dev.only=from platform home\n");
		project.setProperty("useconfig", "dev");
		run();
		assertEquals("from config", property("dev.only"));

		// A new project, since the first run already set the platform properties.
		project = layout.project();
		project.setProperty("useconfig", "missing");
		assertFails("see error below");
	}

	@Test
	public void extensionProperties() throws Exception
	{
		layout.extension("bin/custom/shop", "shop", "<requires-extension name=\"basic\"/><coremodule generated=\"true\"/>"
				+ "<webmodule webroot=\"/shop\"/><hmcmodule extensionclassname=\"a.b.ShopHMC\"/>"
				+ "<meta key=\"backoffice-module\" value=\"true\"/>");
		addExtension("outside/ext1", "ext1", "<coremodule/>");
		addExtension("outside/ext2", "ext2", "<requires-extension name=\"ext1\"/>");
		layout.write("bin/custom/shop/src/A.java", "");
		project.setProperty("production.output.path", "/prod");
		project.setProperty("ext.ext2.package", "pkg");
		project.setProperty("hmc.additional.extensionclasses", "x.Extra, y.More");
		run();

		// Production paths are production.output.path plus bin/custom/<name>, also for ext1
		// outside bin; ext.ext2.package "pkg" turns ext2's into /prod/bin/pkg/ext2.
		assertEquals("/prod/bin/custom/basic", property("ext.basic.productionpath"));
		assertEquals("/prod/bin/custom/ext1", property("ext.ext1.productionpath"));
		assertEquals("/prod/bin/pkg/ext2", property("ext.ext2.productionpath"));
		assertEquals("available", property("ext.shop.coremodule.available"));
		assertEquals("available", property("ext.shop.webmodule.available"));
		assertEquals("available", property("ext.shop.hmcmodule.available"));
		assertNull(property("ext.basic.webmodule.available"));
		assertEquals("true", property("ext.shop.extension.coremodule.sourceavailable"));
		assertEquals("SHOP", property("ext.shop.extension.classprefix"));
		assertEquals(new File(layout.bin, "custom/basic/bin/basicserver.jar").getPath(), property("basicserver.jar"));
		// required.extensions holds only the direct requirement, all.required.extensions the whole
		// chain in order, core before basic.
		assertEquals("basic", property("required.extensions.for.shop"));
		assertEquals("core,basic", property("all.required.extensions.for.shop"));
		assertEquals("true", property("ext.shop.extension.meta.backoffice-module"));
		// Levels: core and ext1 need nothing, basic and ext2 each need one of them, shop needs
		// basic, giving "core,ext1;basic,ext2;shop".
		assertEquals("core,ext1;basic,ext2;shop", property("extension.names.parallel"));
		// The comma-separated additional classes, trimmed, come before shop's own hmc extension
		// class.
		assertEquals("<extensions>\n\n<extension class=\"x.Extra\"/>\n<extension class=\"y.More\"/>\n"
				+ "<extension class=\"a.b.ShopHMC\"/>\n</extensions>", property("extensions.hmcextensions"));
	}

	@Test
	public void webModulesPerTenantWithDisabledAndEmptyWebroots() throws Exception
	{
		addExtension("bin/custom/medias", "medias", "<webmodule webroot=\"/medias\"/>");
		addExtension("bin/custom/store", "store", "<webmodule/>");
		// With tenants master and t1, shop gets /shop and /t1shop, and store's empty webroot
		// yields an empty context root.
		localProperties("installed.tenants=master,t1\nappserver=weblogic\nstore.webroot=\n");
		layout.write("config/tenant_t1.properties", "shop.webroot=/t1shop\nmedias.webroot=<disabled>\n");
		run();

		final String web = property("extensions.webmodules");
		assertTrue(web, web.contains("<context-root>/shop</context-root>") && web.contains("<context-root>/t1shop</context-root>"));
		assertTrue(web.contains("<web-uri>" + new File(layout.bin, "custom/shop").getPath() + "/web/webroot</web-uri>"));
		assertTrue(web.contains("<context-root></context-root>"));
		final String ear = property("extensions.ear.webmodules");
		// The EAR list names shop.war instead of the folder; medias is disabled for t1 and appears
		// once, and the withoutmedia list has no /medias at all.
		assertTrue(ear, ear.contains("<web-uri>shop.war</web-uri>") && ear.contains("<context-root>/</context-root>"));
		assertEquals(1, ear.split("/medias<").length - 1);
		assertFalse(property("extensions.ear.webmodules.withoutmedia").contains("/medias"));
	}

	@Test
	public void aWebrootUsedTwiceFailsTheBuild() throws Exception
	{
		// Tenant t1 gives shop the webroot /shop it already has, which fails the build with a
		// message naming the extension.
		localProperties("installed.tenants=t1\n");
		layout.write("config/tenant_t1.properties", "shop.webroot=/shop\n");
		assertFails("shop.webroot '/shop' is already used by extension 'shop'!");
	}

	@Test
	public void corePlusDeploymentModes() throws Exception
	{
		addExtension("bin/custom/cp", "cp", "<webmodule webroot=\"/cp\"/>");
		layout.extension("bin/custom/cp", "cp", "<webmodule webroot=\"/cp\"/>");
		// Three writes of cp's extensioninfo.xml; only the last one, marking cp as coreplus,
		// stays.
		layout.write("bin/custom/cp/extensioninfo.xml", "<extensioninfo><extension name=\"cp\" coreplus=\"true\">"
				+ "<webmodule webroot=\"/cp\"/></extension></extensioninfo>");
		// Each row is mode, endpoint and whether /cp stays a web module: embedded or onpremise
		// without an endpoint keep it, an endpoint or ondemand drops it.
		for (final String[] mode : new String[][]
		{
				{ "embedded", "", "true" },
				{ "onpremise", "", "true" },
				{ "onpremise", "http://cp", "false" },
				{ "ondemand", "http://cp", "false" } })
		{
			// A fresh project per row so the endpoint of an earlier row is not carried over.
			project = layout.project();
			project.setProperty("cp.deployment.mode", mode[0]);
			if (!mode[1].isEmpty())
			{
				project.setProperty("cp.endpoint", mode[1]);
			}
			run();
			assertEquals(String.join(" ", mode), Boolean.valueOf(mode[2]), Boolean.valueOf(property("extensions.webmodules")
					.contains("/cp<")));
		}
		project = layout.project();
		project.setProperty("cp.deployment.mode", "ondemand");
		// ondemand without cp.endpoint fails, and so does an unknown mode.
		assertFails("There should be defined external end point <cp.endpoint>");
		project = layout.project();
		project.setProperty("cp.deployment.mode", "somewhere");
		assertFails("Unknown mode <somewhere> found for extension <cp>");
	}

	@Test
	public void ajpConnectorsDatabaseAndMediaSettings() throws Exception
	{
		localProperties("tomcat.ajp.port=8009\nproxy.http.port=80\nproxy.ssl.port=443\ntomcat.ajp.secureport=8010\n"
				+ "tomcat.ajp.secret=s3cret\ndb.url=jdbc:hsqldb:file:data?a=1&b=2\ndb.password=p\\\\u0026<w\n"
				+ "media.read.dir=relative/media\n");
		run();

		final String plain = property("tomcat.connectors.ajp.plain");
		assertTrue(plain, plain.contains(" port=\"8009\"") && plain.contains(" proxyPort=\"80\"")
				&& plain.contains(" redirectPort=\"443\"") && plain.contains("useIPVHosts=\"false\""));
		final String secure = property("tomcat.connectors.ajp.secure");
		assertTrue(secure, secure.contains(" port=\"8010\"") && secure.contains("secret=\"s3cret\"")
				&& secure.contains("scheme=\"https\""));
		// The XMLENCODED copies escape & as &amp; and < as &lt;, leaving the plain values as they
		// were.
		assertEquals("jdbc:hsqldb:file:data?a=1&amp;b=2", property("db.url.XMLENCODED"));
		assertEquals("p&<w", property("db.password"));
		assertEquals("p&amp;&lt;w", property("db.password.XMLENCODED"));
		// A relative media.read.dir becomes an absolute path against the working directory.
		assertEquals(new File("relative/media").getAbsolutePath(), property("media.read.dir"));

		// tomcat.ajp.useipv replaces the default useIPVHosts of each connector
		localProperties("tomcat.ajp.port=8009\ntomcat.ajp.secureport=8010\ntomcat.ajp.useipv=true\n");
		project = layout.project();
		run();
		for (final String connector : new String[]
		{ property("tomcat.connectors.ajp.plain"), property("tomcat.connectors.ajp.secure") })
		{
			// Exactly one useIPVHosts attribute per connector, holding the configured value.
			assertEquals(connector, 1, connector.split("useIPVHosts=").length - 1);
			assertTrue(connector, connector.contains("useIPVHosts=\"true\""));
		}
	}

	/**
	 * In strict mode ext.shop.classpath holds the classes of shop and of every extension it needs,
	 * while build.classpath keeps core's classes but not shop's.
	 */
	@Test
	public void strictCompilationModeGivesEachExtensionItsClasspath() throws Exception
	{
		localProperties("build.strict.compilation.mode=true\n");
		run();

		final String shop = property("ext.shop.classpath");
		for (final String ext : new String[]
		{ "platform/ext/core", "custom/basic", "custom/shop" })
		{
			assertTrue(shop, shop.contains(new File(layout.bin, ext + "/classes").getPath()));
		}
		assertTrue(property("build.classpath").contains(new File(layout.bin, "platform/ext/core/classes").getPath()));
		assertFalse(property("build.classpath").contains(new File(layout.bin, "custom/shop/classes").getPath()));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void registersTheTomcatContexts()
	{
		run();
		// Each map carries the keys TomcatContext.getContextData produces; only shop has a web
		// module, and it is not among the privileged admin extensions, so isAdmin is false.
		final List<Map<String, Object>> contexts = (List<Map<String, Object>>) project.getReference("yinternal.tomcat.contexts");
		assertEquals(1, contexts.size());
		assertEquals("/shop", contexts.get(0).get("contextPath"));
		assertEquals(Boolean.FALSE, contexts.get(0).get("isAdmin"));
	}

	@Test
	public void extgenAndModulegenScanTheBinDir()
	{
		// Invoking extgen and modulegen sets both modes and makes HYBRIS_BIN_DIR the folder
		// scanned for extensions.
		project.setProperty("ant.project.invoked-targets", "clean,extgen,modulegen");
		project.setProperty("HYBRIS_BIN_DIR", layout.bin.getPath());
		run();
		assertEquals("true", property("extgen.mode"));
		assertEquals("true", property("modulegen.mode"));
		assertEquals(layout.bin.getPath(), property("platform.extensions.scan.dirs"));
	}

	/**
	 * The same project runs twice: the new jar reaches build.classpath, but the emptied
	 * localextensions.xml does not change the extension list.
	 */
	@Test
	public void aSecondCallOnlyRefreshesTheClasspath() throws Exception
	{
		run();
		final String parallel = property("extension.names.parallel");
		layout.write("bin/custom/shop/lib/new.jar", "");
		layout.write("config/localextensions.xml", "<hybrisconfig><extensions/></hybrisconfig>");
		run();
		assertTrue(property("build.classpath").contains(new File(layout.bin, "custom/shop/lib/new.jar").getPath()));
		assertEquals(parallel, property("extension.names.parallel"));
	}

	@Test
	public void trayNotifierTellsStartAndEndOfTheBuild()
	{
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			run();
			// Finishing with a null error counts as a successful build, so the end message is
			// printed.
			project.fireBuildFinished(null);
		}
		finally
		{
			// Restored in finally so later tests print to the real stdout even when the run
			// throws.
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("Platform build: Build has started"));
		assertTrue(out.toString(), out.toString().contains("Platform build: Build has finished successfully"));
	}
}
