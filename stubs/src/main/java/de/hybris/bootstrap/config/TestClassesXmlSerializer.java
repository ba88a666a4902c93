/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Saves and reads the test class names of an extension module: &lt;module base path&gt;/&lt;test class file name&gt;.
 */
public class TestClassesXmlSerializer
{
	/**
	 * Writes the sorted class names as &lt;testclasses&gt;&lt;testclass&gt;name&lt;/testclass&gt;...
	 */
	public void saveModuleTests(final ExtensionInfo info, final ExtensionModule module, final Collection<String> testClasses)
	{
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testclasses extension=\"")
				.append(info.getName()).append("\" module=\"").append(module).append("\">\n");
		for (final String testClass : new TreeSet<>(testClasses))
		{
			xml.append("\t<testclass>").append(testClass).append("</testclass>\n");
		}
		xml.append("</testclasses>\n");
		final File file = new File(module.getBasePath(info), module.getTestClassFileName());
		try
		{
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (final IOException e)
		{
			throw new BootstrapConfigException("cannot write " + file, e);
		}
	}

	/**
	 * @return the class names saved for the module, empty when it has no file
	 */
	public List<String> loadModuleTests(final ExtensionInfo info, final ExtensionModule module)
	{
		final List<String> testClasses = new ArrayList<>();
		final File file = new File(module.getBasePath(info), module.getTestClassFileName());
		if (file.isFile())
		{
			final NodeList nodes = PlatformConfig.parse(file).getElementsByTagName("testclass");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				testClasses.add(((Element) nodes.item(i)).getTextContent().trim());
			}
		}
		return testClasses;
	}
}
