package de.hybris.ant.taskdefs.yunit;

import junit.framework.TestCase;


/**
 * Fixture run by Ant's junit task in OutErrSummaryJUnitResultFormatterTest (not a test of its own).
 */
public class PrintingSample extends TestCase
{
	public void testPrints()
	{
		System.out.println("printed to out");
		System.err.println("printed to err");
	}
}
