/*
 * Ant's summary JUnit formatter, switched on at construction to also report the tests' standard
 * output and error.
 */
package de.hybris.ant.taskdefs.yunit;

import org.apache.tools.ant.taskdefs.optional.junit.SummaryJUnitResultFormatter;

public class OutErrSummaryJUnitResultFormatter extends SummaryJUnitResultFormatter
{

	public OutErrSummaryJUnitResultFormatter()
	{
		super();
		setWithOutAndErr(true);
	}
}
