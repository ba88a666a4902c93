package de.hybris.ant.taskdefs.compiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.hybris.ant.PlatformLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;


public class CodeGeneratorTaskTest
{
	@Rule
	public final PlatformLayout layout = new PlatformLayout();

	@Test
	public void generatesTheConstantsOfGeneratingExtensions() throws Exception
	{
		layout.extension("bin/custom/shop", "shop", "<requires-extension name=\"basic\"/><coremodule generated=\"true\"/>");
		final String items = "<items><itemtypes><typegroup name='g'><itemtype code='Cart'/></typegroup>"
				+ "<itemtype code='OrderEntry'/></itemtypes><relations><relation code='Cart2Entry'/></relations></items>";
		layout.write("bin/custom/shop/resources/shop-items.xml", items);
		layout.write("bin/custom/basic/resources/basic-items.xml", items);
		final CodeGeneratorTask task = new CodeGeneratorTask();
		task.setProject(layout.project());
		task.execute();

		assertEquals("package shop.constants;\n\n/**\n * Generated from shop-items.xml: do not edit.\n */\n"
				+ "public class GeneratedSHOPConstants\n{\n\tpublic static final String EXTENSIONNAME = \"shop\";\n"
				+ "\tpublic static final String CART = \"Cart\";\n\tpublic static final String ORDERENTRY = \"OrderEntry\";\n"
				+ "\tpublic static final String CART2ENTRY = \"Cart2Entry\";\n}\n", Files.readString(new File(layout.bin,
				"custom/shop/gensrc/shop/constants/GeneratedSHOPConstants.java").toPath()));
		assertFalse(new File(layout.bin, "custom/basic/gensrc").exists());
	}
}
