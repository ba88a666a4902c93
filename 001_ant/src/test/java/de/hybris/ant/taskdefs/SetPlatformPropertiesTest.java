package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.hybris.ant.PlatformLayout;

import java.io.File;

import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class SetPlatformPropertiesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PlatformLayout layout;

	@Before
	public void setUp() throws Exception
	{
		layout = new PlatformLayout(folder.getRoot());
	}

	private Project run(final Project project)
	{
		final SetPlatformProperties task = new SetPlatformProperties();
		task.setProject(project);
		task.execute();
		return project;
	}

	@Test
	public void setsPlatformAndExtensionProperties()
	{
		final Project project = run(layout.project());

		assertEquals(layout.platformHome.getPath(), project.getProperty("platformhome"));
		assertEquals(new File(layout.bin, "custom/shop").getPath(), project.getProperty("ext.shop.path"));
		assertEquals(new File(layout.bin, "custom/basic").getPath(), project.getProperty("ext.basic.path"));
		assertEquals(new File(layout.platformHome, "ext/core").getPath(), project.getProperty("ext.core.path"));
		assertEquals("core;basic;shop", project.getProperty("extension.names.parallel"));
		assertTrue(project.getProperty("extensions.webmodules").contains("<context-root>/shop</context-root>"));
		final String classpath = project.getProperty("build.classpath");
		for (final String ext : new String[]
		{ "platform/ext/core", "custom/basic", "custom/shop" })
		{
			assertTrue(classpath, classpath.contains(new File(layout.bin, ext + "/classes").getPath()));
		}
	}
}
