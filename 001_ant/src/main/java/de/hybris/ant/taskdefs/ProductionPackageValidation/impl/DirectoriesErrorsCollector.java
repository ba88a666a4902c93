/*
 * Flags each directory entry of the archive whose name ends with one of the excluded names. It
 * works entry by entry during collect, so finish has nothing left to do, and getErrors returns the
 * live list.
 */
package de.hybris.ant.taskdefs.ProductionPackageValidation.impl;

import de.hybris.ant.taskdefs.ProductionPackageValidation.ProductionZipEntriesErrorsCollector;
import de.hybris.platform.util.zip.SafeZipEntry;

import java.util.ArrayList;
import java.util.List;

public class DirectoriesErrorsCollector implements ProductionZipEntriesErrorsCollector
{
	private final List<String> includedDirNames = new ArrayList<String>();
	private final List<String> excludedDirNames = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();


	/**
	 * Both lists are copied, so later changes to the caller's lists do not affect the checks.
	 */
	public DirectoriesErrorsCollector(final List<String> includedDirNames, final List<String> excludedDirNames)
	{
		this.includedDirNames.addAll(includedDirNames);
		this.excludedDirNames.addAll(excludedDirNames);
	}

	@Override
	public void collect(final SafeZipEntry entry)
	{

		if (entry.isDirectory())
		{
			for (final String pattern : this.excludedDirNames)
			{
				// This is a plain suffix match on the entry name. If two excluded patterns both
				// match one directory, that directory gets two messages.
				if (entry.getName().endsWith(pattern))
				{
					this.errors.add(entry.getName() + " directory should NOT be included!");
				}
			}
		}
	}

	@Override
	public void finish()
	{

	}

	@Override
	public List<String> getErrors()
	{
		return this.errors;
	}

}
