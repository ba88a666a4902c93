/*
 * Builds a platform with hac, storefront and deep web modules plus shop, then runs
 * SetPlatformProperties before each task under test. GenerateTomcatContexts is checked against the
 * main code's Velocity context template in separated mode, which writes one file per context, and
 * in legacy mode, which renders contexts into properties. Every local.properties is written before
 * SetPlatformProperties runs. PlatformImageStructureBuilderTask is checked assembling an image
 * folder from production packages, an external Tomcat, templates and per-aspect folders.
 */
package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.hybris.ant.PlatformLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;


/**
 * GenerateTomcatContexts and PlatformImageStructureBuilderTask with the context template of the main code.
 */
public class TomcatContextsTest
{
	/**
	 * The path is resolved against the working directory, so the tests must run from the module
	 * folder.
	 */
	private static final String TEMPLATE = new File("src/main/resources/tomcat/context.xml.vm").getAbsolutePath();

	@Rule
	public final PlatformLayout layout = new PlatformLayout();

	private Project project;

	@Before
	public void setUp() throws Exception
	{
		// The webroots "/" and "/a/b" exercise the ROOT.xml and a#b.xml file names.
		layout.extension("bin/platform/ext/hac", "hac", "<webmodule webroot=\"/hac\"/>");
		layout.extension("bin/custom/storefront", "storefront", "<webmodule webroot=\"/\"/>");
		layout.extension("bin/custom/deep", "deep", "<webmodule webroot=\"/a/b\"/>");
		layout.localExtensions("<extension name=\"shop\"/><extension name=\"storefront\"/><extension name=\"deep\"/>");
		project = layout.project();
		project.setProperty("tomcat.context.template", TEMPLATE);
	}

	private void setPlatformProperties()
	{
		final SetPlatformProperties task = new SetPlatformProperties();
		task.setProject(project);
		task.execute();
	}

	private void generate(final String template)
	{
		final GenerateTomcatContexts task = new GenerateTomcatContexts();
		task.setProject(project);
		task.setOutputPath(new File(layout.root, "contexts").getPath());
		task.setContextTemplate(template);
		task.execute();
	}

	@Test
	public void separatedModeWritesOneFilePerContext() throws Exception
	{
		// Setting legacy deployment to false selects separated mode. Tenant t1 overrides the shop
		// webroot, which adds a t1#shop.xml context.
		layout.write("config/local.properties", "installed.tenants=t1\ntomcat.legacy.deployment=false\n");
		layout.write("config/tenant_t1.properties", "shop.webroot=/t1/shop\n");
		setPlatformProperties();
		// stale.xml is missing from the listing afterwards, so the output folder is cleared before
		// writing.
		layout.write("contexts/stale.xml", "");
		generate(TEMPLATE);

		final String[] files = new File(layout.root, "contexts").list();
		Arrays.sort(files);
		// File names come from webroots: "/" becomes ROOT, and inner slashes become '#', so
		// "/t1/shop" gives t1#shop.xml.
		assertEquals("[ROOT.xml, a#b.xml, hac.xml, shop.xml, t1#shop.xml]", Arrays.toString(files));
		assertEquals("<!-- 'shop' extension's context for tenant 'master' -->\n<Context path=\"/shop\" docBase=\""
				+ new File(layout.bin, "custom/shop/web/webroot").getPath() + "\">\n\t<Loader platformHome=\""
				+ layout.platformHome.getPath() + "\" className=\"de.hybris.tomcat.HybrisWebappLoader\" deployName=\"default\"/>\n"
				+ "\t<JarScanner>\n\t\t<JarScanFilter defaultTldScan=\"true\" defaultPluggabilityScan=\"true\"/>\n"
				+ "\t</JarScanner>\n</Context>\n", layout.read("contexts/shop.xml"));
		assertTrue(layout.read("contexts/t1#shop.xml").contains("tenant 't1'"));
		// In separated mode tomcat.webapps is empty, while tomcat.minimal.webapps still holds the
		// hac context inline and none for shop.
		assertEquals("", project.getProperty("tomcat.webapps"));
		final String admin = project.getProperty("tomcat.minimal.webapps");
		assertTrue(admin, admin.startsWith("<!-- 'hac'") && !admin.contains("/shop"));
	}

	@Test
	public void legacyModeRendersAllContextsInline()
	{
		// No local.properties is written here, and inline rendering into tomcat.webapps is what
		// the assertions below expect.
		setPlatformProperties();
		// the legacy mode needs no output path
		final GenerateTomcatContexts task = new GenerateTomcatContexts();
		task.setProject(project);
		task.setContextTemplate(TEMPLATE);
		task.execute();

		final String webapps = project.getProperty("tomcat.webapps");
		for (final String path : new String[]
		{ "/hac", "/", "/a/b", "/shop" })
		{
			assertTrue(webapps, webapps.contains("<Context path=\"" + path + "\""));
		}
		assertTrue(project.getProperty("tomcat.minimal.webapps").contains("<Context path=\"/hac\""));
	}

	@Test
	public void contextSettingsFromProperties() throws Exception
	{
		// Value " true " still enables the diagnostic loader, and "yes" turns on the two JNDI
		// resource links. TLD scan lists append core then extension jars after Tomcat's jarsToScan
		// placeholder. Manager.* keys become attributes of a single Manager element, an empty
		// value included.
		layout.write("config/local.properties", "tomcat.legacy.deployment=false\nclassloader.monitor.enabled= true \n"
				+ "db.pool.fromJNDI=yes\nmail.fromJNDI=yes\nshop.tomcat.tld.default.scan.enabled=false\n"
				+ "tomcat.core.tld.scan=core.jar\nshop.tomcat.tld.scan=shop.jar\nshop.tomcat60.context.reloadable=true\n"
				+ "shop.tomcat.context.Manager.pathname=\nshop.tomcat.context.Manager.maxActive=5\n");
		setPlatformProperties();
		generate(TEMPLATE);

		final String shop = layout.read("contexts/shop.xml");
		assertTrue(shop, shop.contains(" reloadable=\"true\">"));
		assertTrue(shop, shop.contains("className=\"de.hybris.tomcat.DiagnosticHybrisWebappLoader\" deployName=\"default\" webAppName=\"shop\""));
		assertTrue(shop, shop.contains("<ResourceLink name=\"jdbc/hybrisDS\" global=\"hybrisDS\" type=\"javax.sql.DataSource\"/>"));
		assertTrue(shop, shop.contains("<ResourceLink name=\"mail/Session\" global=\"mail/Session\" type=\"javax.mail.Session\"/>"));
		assertTrue(shop, shop.contains("<JarScanFilter defaultTldScan=\"false\" "
				+ "tldScan=\"${tomcat.util.scan.StandardJarScanFilter.jarsToScan},core.jar,shop.jar\" defaultPluggabilityScan=\"true\"/>"));
		// Counting split pieces minus one gives the number of "<Manager " occurrences: exactly
		// one.
		assertEquals(1, shop.split("<Manager ").length - 1);
		assertTrue(shop, shop.contains("pathname=\"\"") && shop.contains("maxActive=\"5\""));
	}

	@Test
	public void theContextTemplateMustBeAFile() throws Exception
	{
		setPlatformProperties();
		// A missing path must fail with "doesn't exist" and a directory with "must be a file".
		for (final String[] template : new String[][]
		{
				{ new File(layout.root, "missing.vm").getPath(), "doesn't exist" },
				{ layout.root.getPath(), "must be a file" } })
		{
			try
			{
				generate(template[0]);
				fail("template " + template[0] + " passed");
			}
			catch (final BuildException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains(template[1]));
			}
		}
	}

	/**
	 * Builds the fixture and returns the task unexecuted, so a caller can run it or expect it to
	 * fail. Production packages supply the platform, a local.properties, an old context and a
	 * shop.jar that clashes with the external Tomcat's.
	 */
	private PlatformImageStructureBuilderTask platformImage(final String aspects) throws Exception
	{
		layout.write("prod/bin/platform/x.txt", "platform");
		layout.write("prod/config/local.properties", "local=1\n");
		layout.write("prod/tomcat/conf/Catalina/localhost/old.xml", "old");
		layout.write("prod/tomcat/lib/shop.jar", "production");
		layout.write("tomcat/bin/tomcat-juli.jar", "juli");
		layout.write("tomcat/conf/web.xml", "<web/>");
		layout.write("tomcat/lib/shop.jar", "tomcat");
		layout.write("tomcat/LICENSE", "licence");
		layout.write("custom/bin/setenv.sh", "custom");
		final String image = "bin/platform/bootstrap/resources/containerization/platformimage/";
		layout.write(image + "ytools/run.sh", "ytools");
		// Dockerfile template default "base=java" is overridden by templates.properties
		// ("temurin").
		layout.write(image + "dockerbasics/Dockerfile.tmpl", "FROM $base\n");
		layout.write(image + "dockerbasics/default.properties", "base=java\n");
		layout.write("templates/server.xml.tmpl", "<Server port=\"$port\"/>\n");
		layout.write("templates/logging.properties.tmpl", "level=$level\n");
		// Template defaults give port 8005 and level INFO, unless an aspect's templates.properties
		// overrides them.
		layout.write("templates/default.properties", "port=8005\nlevel=INFO\n");
		layout.write("templates.properties", "base=temurin\n");
		// aspects.properties maps each aspect name to its folder path.
		layout.write("aspects.properties", aspects);
		setPlatformProperties();
		final PlatformImageStructureBuilderTask task = new PlatformImageStructureBuilderTask();
		task.setProject(project);
		task.setProductionPackagesDir(new File(layout.root, "prod").getPath());
		task.setPlatformImageDir(new File(layout.root, "image").getPath());
		task.setExternalTomcatDir(new File(layout.root, "tomcat").getPath());
		task.setServerXmlTemplate(new File(layout.root, "templates/server.xml.tmpl").getPath());
		task.setLoggingPropertiesTemplate(new File(layout.root, "templates/logging.properties.tmpl").getPath());
		task.setCustomTomcatFiles(new File(layout.root, "custom").getPath());
		task.setTemplatesProperties(new File(layout.root, "templates.properties").getPath());
		task.setPlatformImageAspects(new File(layout.root, "aspects.properties").getPath());
		return task;
	}

	/**
	 * Parsed as Properties so assertions do not depend on line order or formatting.
	 */
	private Properties properties(final String path) throws Exception
	{
		final Properties properties = new Properties();
		properties.load(new java.io.StringReader(layout.read(path)));
		return properties;
	}

	@Test
	public void platformImageWithDefaultCustomAndAdminAspects() throws Exception
	{
		// The shop aspect enables the shop and deep webapps, adds a property, and raises the
		// server port to 9005.
		layout.write("aspect-shop/enabledWebApps.properties", "enabledWebApps=shop, deep\n");
		layout.write("aspect-shop/localProperties.properties", "shop.only=1\n");
		layout.write("aspect-shop/templates.properties", "port=9005\n");
		layout.write("aspect-admin/localProperties.properties", "local=2\n");
		platformImage("shop=" + new File(layout.root, "aspect-shop") + "\nadmin=" + new File(layout.root, "aspect-admin")).execute();

		// Binaries take the platform but not config/local.properties. The production shop.jar wins
		// over the external Tomcat's, and custom Tomcat files, ytools and the rendered Dockerfile
		// are added.
		assertEquals("platform", layout.read("image/binaries/hybris/bin/platform/x.txt"));
		assertFalse(new File(layout.root, "image/binaries/hybris/config/local.properties").exists());
		assertEquals("production", layout.read("image/binaries/tomcat/lib/shop.jar"));
		assertEquals("custom", layout.read("image/binaries/tomcat/bin/setenv.sh"));
		assertEquals("licence", layout.read("image/binaries/tomcat/LICENSE"));
		assertEquals("ytools", layout.read("image/binaries/ytools/run.sh"));
		assertEquals("FROM temurin\n", layout.read("image/Dockerfile"));

		// The default aspect gets the external Tomcat, templates rendered with default values, the
		// old production context, and local.properties as 50-local.properties.
		assertEquals("juli", layout.read("image/aspects/default/tomcat/bin/tomcat-juli.jar"));
		assertEquals("<Server port=\"8005\"/>\n", layout.read("image/aspects/default/tomcat/conf/server.xml"));
		assertEquals("level=INFO\n", layout.read("image/aspects/default/tomcat/conf/logging.properties"));
		assertEquals("old", layout.read("image/aspects/default/tomcat/conf/Catalina/localhost/old.xml"));
		assertEquals("local=1\n", layout.read("image/aspects/default/hybris/conf/50-local.properties"));

		// Only the enabled webapps get contexts, and docBase uses a ${PLATFORM_HOME} placeholder
		// instead of an absolute path.
		assertEquals("<Server port=\"9005\"/>\n", layout.read("image/aspects/shop/tomcat/conf/server.xml"));
		final String[] contexts = new File(layout.root, "image/aspects/shop/tomcat/conf/Catalina/localhost").list();
		Arrays.sort(contexts);
		assertEquals("[a#b.xml, shop.xml]", Arrays.toString(contexts));
		assertTrue(layout.read("image/aspects/shop/tomcat/conf/Catalina/localhost/shop.xml").contains(
				"docBase=\"${PLATFORM_HOME}/../custom/shop/web/webroot\""));
		// The merged file keeps production "local=1" and adds the aspect's property. Webapps not
		// enabled get webroot "<disabled>", while the enabled shop gets no webroot key.
		final Properties shop = properties("image/aspects/shop/hybris/conf/50-local.properties");
		assertEquals("1", shop.getProperty("local"));
		assertEquals("1", shop.getProperty("shop.only"));
		assertEquals("<disabled>", shop.getProperty("hac.webroot"));
		assertEquals("<disabled>", shop.getProperty("storefront.webroot"));
		assertEquals(null, shop.getProperty("shop.webroot"));

		// The admin aspect gets no tomcat folder; its local.properties value overrides the
		// production one.
		assertFalse(new File(layout.root, "image/aspects/admin/tomcat").exists());
		assertEquals("2", properties("image/aspects/admin/hybris/conf/50-local.properties").getProperty("local"));
	}

	@Test
	public void aMissingAspectFolderFails() throws Exception
	{
		try
		{
			platformImage("shop=" + new File(layout.root, "nowhere")).execute();
			fail("a missing aspect folder passed");
		}
		catch (final BuildException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("nowhere defined for the aspect: shop does not exist!"));
		}
	}
}
