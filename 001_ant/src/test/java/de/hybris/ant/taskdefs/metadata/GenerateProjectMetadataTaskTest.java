/*
 * Builds a platform layout with one custom extension, some jars and bootstrap resources, and fills
 * the project's properties with SetPlatformProperties. It then runs the metadata task with the
 * extensions, components and output file given as project properties, and reads the JSON back with
 * Jackson. Tests cover the entries written, trimming of the comma lists, and rejection of unknown
 * names or a blank path.
 */
package de.hybris.ant.taskdefs.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.hybris.ant.PlatformLayout;
import de.hybris.ant.taskdefs.SetPlatformProperties;

import java.io.File;
import java.util.Set;

import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;


public class GenerateProjectMetadataTaskTest
{
	@Rule
	public final PlatformLayout layout = new PlatformLayout();

	private Project project;
	private File json;

	@Before
	public void setUp() throws Exception
	{
		// All files are empty; only their existence and location matter.
		layout.write("bin/custom/shop/src/A.java", "");
		layout.write("bin/custom/shop/web/webroot/WEB-INF/lib/web.jar", "");
		layout.write("bin/platform/lib/platform.jar", "");
		layout.write("bin/platform/bootstrap/bin/ybootstrap.jar", "");
		layout.write("bin/platform/bootstrap/resources/r.txt", "");
		project = layout.project();
		// Runs before every task so that the project already holds the platform properties.
		final SetPlatformProperties setPlatformProperties = new SetPlatformProperties();
		setPlatformProperties.setProject(project);
		setPlatformProperties.execute();
		json = new File(layout.root, "out/metadata.json");
		// The task reads the output path from the "file" property.
		project.setProperty("file", json.getPath());
	}

	/**
	 * Sets both lists as properties, then runs a new task on the shared project.
	 */
	private void generate(final String extensions, final String components)
	{
		project.setProperty("extensions", extensions);
		project.setProperty("components", components);
		final GenerateProjectMetadataTask task = new GenerateProjectMetadataTask();
		task.setProject(project);
		task.execute();
	}

	@Test
	public void writesExtensionPlatformAndBootstrapEntries() throws Exception
	{
		generate("shop", "platform,bootstrap");

		final JsonNode metadata = new ObjectMapper().readTree(json);
		// Only shop is requested, yet basic and core also get entries, so the dependencies of the
		// requested extensions are included.
		assertEquals(Set.of("shop", "basic", "core", "platform", "bootstrap"), Set.copyOf(iterable(metadata)));
		final JsonNode shop = metadata.get("shop");
		assertEquals("extension", shop.get("type").asText());
		assertEquals(new File(layout.bin, "custom/shop").getPath(), shop.get("directory").asText());
		assertEquals("src", shop.get("sources").get(0).asText());
		// Dependencies are listed as core, then basic.
		assertEquals("[\"core\",\"basic\"]", shop.get("dependencies").toString());
		assertEquals(new File(layout.bin, "custom/shop/web/webroot/WEB-INF/lib").getPath(), shop.get("classpath").get("web")
				.get(0).asText());
		assertEquals(new File(layout.platformHome, "lib").getPath(), metadata.get("platform").get("classpath").get("platform")
				.get(0).asText());
		assertEquals("resources", metadata.get("bootstrap").get("resources").get(0).asText());
		// basic has no lib folder in this layout and gets no classpath key at all.
		assertFalse(metadata.get("basic").has("classpath"));
	}

	/**
	 * Collects the top-level field names in order; the tests turn them into a set.
	 */
	private static java.util.List<String> iterable(final JsonNode node)
	{
		final java.util.List<String> names = new java.util.ArrayList<>();
		node.fieldNames().forEachRemaining(names::add);
		return names;
	}

	@Test
	public void spacesAroundTheCommasAreIgnored() throws Exception
	{
		// Spaces around the names are ignored, and naming core again adds no further key.
		generate("shop, core ", " platform , bootstrap ");
		assertEquals(Set.of("shop", "basic", "core", "platform", "bootstrap"), Set.copyOf(iterable(new ObjectMapper().readTree(json))));
	}

	@Test
	public void unknownExtensionsAndComponentsFail()
	{
		// Each row holds the extensions, the components and the expected message. Component names
		// are case-sensitive, so Bootstrap is rejected.
		for (final String[] request : new String[][]
		{
				{ "shop,nosuch", "", "nosuch is not defined in project extensions" },
				{ "", "platform,Bootstrap", "Bootstrap component is not recognized as a valid one" } })
		{
			try
			{
				generate(request[0], request[1]);
				fail("metadata generated for " + String.join(" ", request));
			}
			catch (final IllegalArgumentException e)
			{
				assertEquals(request[2], e.getMessage());
				// A rejected request writes no file.
				assertFalse(json.exists());
			}
		}
		// A path of a single space is rejected.
		project.setProperty("file", " ");
		try
		{
			generate("shop", "");
			fail("a blank file passed");
		}
		catch (final IllegalArgumentException e)
		{
			assertTrue(e.getMessage().startsWith("Provided path to file"));
		}
	}
}
