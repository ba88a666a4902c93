/*
 * Checks that required extensions are present in an archive and that forbidden ones are absent.
 * collect records an extension name for every file entry whose path ends in "/extensioninfo.xml".
 * finish then compares the recorded names with the included and excluded lists. getErrors is only
 * meaningful after finish, because no errors are produced before it runs.
 */
package de.hybris.ant.taskdefs.ProductionPackageValidation.impl;

import de.hybris.ant.taskdefs.ProductionPackageValidation.ProductionZipEntriesErrorsCollector;
import de.hybris.platform.util.zip.SafeZipEntry;

import java.util.ArrayList;
import java.util.List;

public class ProductionExtensionErrorsCollector implements ProductionZipEntriesErrorsCollector
{
	private final List<String> includedExtensionNames = new ArrayList<>();
	private final List<String> excludedExtensionNames = new ArrayList<>();
	/**
	 * These are the extension names found so far, in archive order. The same name can appear more
	 * than once if several matching entries exist.
	 */
	private final List<String> extensions = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();


	public ProductionExtensionErrorsCollector(final List<String> includedExtensionNames, final List<String> excludedExtensionNames)
	{
		this.includedExtensionNames.addAll(includedExtensionNames);
		this.excludedExtensionNames.addAll(excludedExtensionNames);
	}

	@Override
	public void collect(final SafeZipEntry entry)
	{

		if (!entry.isDirectory())
		{
			final String entryName = entry.getName();
			// Any file whose path ends in "/extensioninfo.xml" counts; its folder names the
			// extension.
			if (entryName.endsWith("/extensioninfo.xml"))
			{
				this.extensions.add(parseExtensionName(entryName));
			}
		}

	}

	/**
	 * Each call appends a fresh round of messages, so calling this twice duplicates every error.
	 */
	@Override
	public void finish()
	{
		collectErrors();
	}

	@Override
	public List<String> getErrors()
	{
		return this.errors;
	}

	/**
	 * An extension named in both lists gets a message from one of the two loops, whichever way the
	 * archive goes.
	 */
	private void collectErrors()
	{
		for (final String extName : this.includedExtensionNames)
		{
			if (!isNeededExtensionPresent(extName))
			{
				this.errors.add(extName + " extension should be included!");
			}
		}

		for (final String extName : this.excludedExtensionNames)
		{
			if (isNotNeededExtensionPresent(extName))
			{
				this.errors.add(extName + " extension should NOT be included!");
			}
		}
	}

	private boolean isNeededExtensionPresent(final String extName)
	{
		return this.extensions.contains(extName);
	}

	private boolean isNotNeededExtensionPresent(final String extName)
	{
		return this.extensions.contains(extName);
	}

	/**
	 * For "bin/ext/core/extensioninfo.xml" (30 characters), stop = 30 - 18 = 12, so the prefix is
	 * "bin/ext/core". Its last '/' is at index 7, giving start 8 and the result "core". With no
	 * slash, as in "core/extensioninfo.xml", lastIndexOf returns -1 and start becomes 0.
	 */
	private String parseExtensionName(final String entryName)
	{
		final int stop = entryName.length() - ("/extensioninfo.xml").length();
		final int start = entryName.substring(0, stop).lastIndexOf('/') + 1;
		return entryName.substring(start, stop);
	}
}
