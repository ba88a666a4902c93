/*
 * Merges the main hmc.xml of the extension named "hmc" with the hmc.xml files of other extensions
 * that declare an HMC module, producing one configuration document. execute first lets
 * searchForHMCXmls fill main_hmc and hmc_files from the platform configuration. buildMainHMC then
 * keeps the main file's body, appends each extension file's body without its own root element,
 * closes the root and writes the result to filename. setFileName must be called before execute,
 * since the output path comes from filename.
 */
package de.hybris.ant.taskdefs.compiling;

import de.hybris.ant.taskdefs.PlatformConfigAntUtils;
import de.hybris.bootstrap.config.AbstractExtensionModule;
import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.HMCExtensionModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class BuildHMCXml extends Task
{
	/**
	 * Stays null when no extension is named exactly "hmc", which execute reports as a build error.
	 * The file's existence is not checked here, so a missing file shows up as an IOException while
	 * reading and is wrapped in a BuildException.
	 */
	private File main_hmc = null;
	/**
	 * Maps each extension name to its hmc.xml; the linked map keeps build order, so fragments are
	 * merged in that order.
	 */
	private final Map<String, File> hmc_files = new LinkedHashMap<String, File>();

	/**
	 * The filename of the target file.
	 */
	private String filename;

	/**
	 * Sets the filename of the target file.
	 * 
	 * @param filename
	 */
	public void setFileName(final String filename)
	{
		this.filename = filename;
	}

	@Override
	public void execute() throws BuildException
	{
		searchForHMCXmls();
		if (this.main_hmc == null)
		{
			throw new BuildException("could not find the main hmc.xml");
		}
		try
		{
			buildMainHMC();
		}
		catch (final IOException e)
		{
			throw new BuildException(e);
		}
	}

	protected void searchForHMCXmls()
	{
		final Collection<ExtensionInfo> extensionInfos = PlatformConfigAntUtils.getOrLoadPlatformConfig(this)
				.getExtensionInfosInBuildOrder();
		for (final Iterator<ExtensionInfo> it = extensionInfos.iterator(); it.hasNext();)
		{
			final ExtensionInfo info = it.next();
			// Exact, case-sensitive match; if several extensions matched, the last one in build
			// order would win.
			if (info.getName().equals("hmc"))
			{
				this.main_hmc = new File(new File(info.getExtensionDirectory(), "resources"), "hmc.xml");

			}
			else
			{
				for (final Iterator<AbstractExtensionModule> modit = info.getModules().iterator(); modit.hasNext();)
				{
					final AbstractExtensionModule mod = modit.next();
					// An extension with more than one HMC module puts the same key and file again,
					// which leaves its position in the map unchanged.
					if (mod instanceof HMCExtensionModule)
					{
						final File hmcXml = new File(new File(new File(info.getExtensionDirectory(), "hmc"), "resources"), "hmc.xml");
						// Only existing files are collected, so an HMC module without
						// hmc/resources/hmc.xml is skipped silently.
						if (hmcXml.exists())
						{
							this.hmc_files.put(info.getName(), hmcXml);
						}
					}

				}

			}
		}

	}

	/**
	 * Rewrites the given file in place, wrapping its current content in an XML declaration and a
	 * configuration root element.
	 */
	protected void setHeaderAndRootNode(final File file) throws IOException
	{
		final StringBuilder tempHMC = new StringBuilder();
		tempHMC.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");

		tempHMC
				.append("<configuration xmlns=\"hybris.de/schemas/hmc/generic\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"hmc.xsd\">\n");

		tempHMC.append(readFromFile(file) + "\n");
		tempHMC.append("</configuration>\n");
		writeToFile(file, tempHMC.toString());
	}

	protected void buildMainHMC() throws IOException
	{
		final StringBuilder hmc = new StringBuilder();

		final String mainhmc = readFromFile(this.main_hmc);


		// Cutting at the last closing tag keeps everything before it, so extension fragments land
		// inside the main root. Without the tag the whole file is kept, and a closing tag is still
		// appended at the end.
		final int endTagPosition = mainhmc.lastIndexOf("</configuration>");
		if (endTagPosition != -1)
		{
			hmc.append(mainhmc.substring(0, endTagPosition));
		}
		else
		{
			hmc.append(mainhmc);
		}
		hmc.append("\n<!-- =================== end main hmc.xml=========================== -->\n");

		for (final Iterator<String> iter = this.hmc_files.keySet().iterator(); iter.hasNext();)
		{
			final String key = iter.next();
			String extHmc = readFromFile(this.hmc_files.get(key));

			// The body starts after the first '>' following "<configuration", so an XML
			// declaration before the root is dropped as well; for example "<?xml
			// ...?>\n<configuration ...>\n<x/>\n</configuration>\n" becomes "\n<x/>\n".
			final int openingTagStart = extHmc.indexOf("<configuration");
			if (openingTagStart != -1)
			{
				final int openingTagEnd = extHmc.indexOf('>', openingTagStart);
				if (openingTagEnd != -1)
				{
					final int closingTagStart = extHmc.lastIndexOf("</configuration>");
					if (closingTagStart != -1)
					{
						extHmc = extHmc.substring(openingTagEnd + 1, closingTagStart);
					}
					else
					{
						extHmc = extHmc.substring(openingTagEnd + 1);
					}
				}
			}
			else
			{
				// no configuration tag found: only strip the xml declaration
				final int declarationStart = extHmc.indexOf("<?xml");
				if (declarationStart != -1)
				{
					final int declarationEnd = extHmc.indexOf('>', declarationStart);
					if (declarationEnd != -1)
					{
						extHmc = extHmc.substring(declarationEnd + 1);
					}
				}

			}

			hmc.append("\n<!-- =================== extension hmc.xml for " + key + " =========================== -->\n");
			hmc.append(extHmc);
		}

		// Closes the single root element opened by the main file's start tag.
		hmc.append("\n</configuration>");

		writeToFile(new File(this.filename), hmc.toString());


	}

	/**
	 * reads given file into a string
	 * 
	 * @param file
	 *           the file to read from
	 * @throws IOException
	 *            if any error occurs during reading
	 */
	protected String readFromFile(final File file) throws IOException
	{
		final StringBuilder buffer = new StringBuilder();
		// Reads with the platform default charset and ends every line, the last one included, with
		// "\n", so line separators are normalized.
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String line = reader.readLine();
			while (line != null)
			{
				buffer.append(line);
				buffer.append("\n");
				line = reader.readLine();
			}
			return buffer.toString();
		}
	}

	/**
	 * writes given string to given file
	 * 
	 * @param file
	 *           the file to write into
	 * @param string
	 *           the string to write
	 * @throws IOException
	 *            if any error occurs during writing
	 */
	protected void writeToFile(final File file, final String string) throws IOException
	{
		// FileWriter replaces any existing content of the file and writes with the default
		// charset.
		try (PrintWriter writer = new PrintWriter(new FileWriter(file)))
		{
			writer.print(string);
		}
	}
}
