package de.hybris.ant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.rules.TemporaryFolder;


/**
 * A JUnit rule that builds, in a temporary folder, the small platform layout the bootstrap stand-in reads:
 * 
 * <pre>
 * bin/platform              project.properties, ext/core
 * bin/custom/basic          requires core
 * bin/custom/shop           requires basic, web module /shop
 * config                    localextensions.xml naming shop and basic
 * temp/hybris
 * </pre>
 */
public final class PlatformLayout extends TemporaryFolder
{
	public File root;
	public File bin;
	public File platformHome;

	@Override
	protected void before() throws Throwable
	{
		super.before();
		this.root = getRoot().getCanonicalFile();
		this.bin = new File(this.root, "bin");
		this.platformHome = new File(bin, "platform");
		write("bin/platform/project.properties", "bundled.tomcat.home=" + new File(platformHome, "tomcat").getPath()
				+ "\nappserver=tomcat\nadminserver.privileged.extensions=hac\n");
		extension("bin/platform/ext/core", "core", "<coremodule generated=\"true\"/>");
		extension("bin/custom/basic", "basic", "<requires-extension name=\"core\"/><coremodule/>");
		extension("bin/custom/shop", "shop", "<requires-extension name=\"basic\"/><coremodule/><webmodule webroot=\"/shop\"/>");
		localExtensions("<extension dir=\"${HYBRIS_BIN_DIR}/custom/shop\"/><extension name=\"basic\"/>");
		new File(this.root, "temp/hybris").mkdirs();
	}

	/**
	 * Writes an extensioninfo.xml for extension name into dir, with the given extension element content.
	 */
	public File extension(final String dir, final String name, final String content) throws IOException
	{
		return write(dir + "/extensioninfo.xml", "<extensioninfo><extension name=\"" + name + "\" classprefix=\""
				+ name.toUpperCase() + "\" managername=\"" + name + "Manager\">" + content + "</extension></extensioninfo>");
	}

	public File localExtensions(final String entries) throws IOException
	{
		return write("config/localextensions.xml", "<hybrisconfig><extensions>" + entries + "</extensions></hybrisconfig>");
	}

	public File write(final String path, final String content) throws IOException
	{
		final File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public String read(final String path) throws IOException
	{
		return Files.readString(new File(root, path).toPath());
	}

	/**
	 * @return an initialised Ant project whose platformhome points at this layout
	 */
	public Project project()
	{
		final Project project = new Project();
		project.init();
		project.setBaseDir(root);
		project.setProperty("platformhome", platformHome.getPath());
		return project;
	}
}
