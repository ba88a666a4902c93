package de.hybris.ant.taskdefs.yunit;

public class OutErrSummaryJUnitResultFormatter extends SummaryJUnitResultFormatter
{

	public OutErrSummaryJUnitResultFormatter()
	{
		super();
		// The only difference from SummaryJUnitResultFormatter is that the with-out-and-err flag
		// is switched on.
		setWithOutAndErr(true);
	}
}
