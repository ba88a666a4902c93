/*
 * Tests the CSV migration: an old extension folder holds cockpit XML resources and a CSV with a
 * Media block and a component configuration block. The task joins configuration rows to media rows
 * by media code. Each match has its XML copied to
 * <ext>-config/<principal>/<code>_<objectTemplateCode>.xml, or to the config root when the
 * principal is blank.
 */
package de.hybris.ant.taskdefs.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class MigrateCsvConfigurationTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void joinsMediaAndConfigurationSheetsByCode() throws Exception
	{
		final File old = folder.newFolder("old");
		Files.createDirectories(new File(old, "resources/cockpit").toPath());
		Files.writeString(new File(old, "resources/cockpit/list.xml").toPath(), "<list/>");
		// orphanMedia is never referenced by a configuration row, so its file is not copied.
		Files.writeString(new File(old, "resources/cockpit/orphan.xml").toPath(), "<orphan/>");
		Files.writeString(new File(old, "resources/cockpit/search.xml").toPath(), "<search/>");
		// The first media path starts with "jar:x&", and list.xml is still found, so that prefix
		// does not prevent the lookup of /cockpit/list.xml.
		Files.writeString(new File(old, "config.csv").toPath(), String.join("\n", //
				"# cockpit configuration", //
				"$lang=en", //
				"INSERT_UPDATE Media;code[unique=true];@media[translator=MediaTranslator];mime", //
				";listMedia;jar:x&/cockpit/list.xml;text/xml", //
				";orphanMedia;/cockpit/orphan.xml;text/xml", //
				";searchMedia;/cockpit/search.xml;text/xml", //
				"", //
				"INSERT_UPDATE CockpitUIComponentConfiguration;code[unique=true];objectTemplateCode;media(code);principal(uid)", //
				";listViewContentBrowser;Product;listMedia;cockpitgroup", //
				";editorArea;Product;unknownMedia;cockpitgroup", //
				// a blank last column: no principal, the file goes to the root folder
				";searchBox;Product;searchMedia;"));
		final File target = folder.newFolder("new");

		final MigrateCsvConfigurationTask task = new MigrateCsvConfigurationTask();
		final Project project = new Project();
		project.init();
		task.setProject(project);
		task.setArgOldPath(old.getPath());
		// the CSV path is taken below argOldPath
		task.setArgCsvPath("config.csv");
		// The new path is given with a trailing slash.
		task.setArgNewPath(target.getPath() + "/");
		// The extension name forms the output folder name, mycockpit-config.
		task.setExtName("mycockpit");
		task.execute();

		final File configRoot = new File(target, "mycockpit-config");
		// listViewContentBrowser with template Product and principal cockpitgroup lands in the
		// cockpitgroup subfolder.
		assertEquals("<list/>", Files.readString(new File(configRoot, "cockpitgroup/listViewContentBrowser_Product.xml").toPath()));
		assertEquals("<search/>", Files.readString(new File(configRoot, "searchBox_Product.xml").toPath()));
		// Exactly two entries: the cockpitgroup folder and the searchBox file.
		assertEquals(2, configRoot.list().length);
		assertEquals(1, new File(configRoot, "cockpitgroup").list().length);
		// editorArea refers to unknownMedia, which has no Media row, so no file is written for it.
		assertFalse(new File(configRoot, "cockpitgroup/editorArea_Product.xml").exists());
	}
}
