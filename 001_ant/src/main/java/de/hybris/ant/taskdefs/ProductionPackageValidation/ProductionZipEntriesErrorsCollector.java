/*
 * Contract for checks that are fed the entries of a package archive one at a time and then report
 * problems as text messages.
 */
package de.hybris.ant.taskdefs.ProductionPackageValidation;

import de.hybris.platform.util.zip.SafeZipEntry;

import java.util.List;

public interface ProductionZipEntriesErrorsCollector
{
	void collect(SafeZipEntry entry);

	void finish();

	List<String> getErrors();

}
