package de.hybris.ant.taskdefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.tools.ant.Task;

/**
 * Subtract one {@code String} choice list from another - return the positional list of items in the minuend that are
 * not also present in the subtrahend
 */
public class SubtractListTask extends Task
{
	private String minuend; // list to subtract from
	private String subtrahend; // list to subtract
	private String delimiter; // list item delimiter
	private String difference; // result property name

	@Override
	public void execute()
	{
		// A value still starting with '$' or '@' is an unexpanded property reference, so no
		// property is set.
		if (this.difference != null && !this.difference.startsWith("$") && !this.difference.startsWith("@"))
		{
			try
			{
				// make sure list is mutable; the delimiter is taken literally, as in the join below
				final List<String> minuendList = new ArrayList<String>(Arrays.asList(this.minuend.split(Pattern.quote(this.delimiter))));
				final List<String> subtrahendList = new ArrayList<String>(Arrays.asList(this.subtrahend.split(Pattern.quote(this.delimiter))));

				minuendList.removeAll(subtrahendList);

				getProject().setProperty(this.difference, String.join(this.delimiter, minuendList));
			}
			catch (NullPointerException | PatternSyntaxException exception)
			{
				// unchanged
				getProject().setProperty(this.difference, this.minuend);
			}
		}
	}

	public String getMinuend()
	{
		return minuend;
	}

	public void setMinuend(final String minuend)
	{
		this.minuend = minuend;
	}

	public String getSubtrahend()
	{
		return subtrahend;
	}

	public void setSubtrahend(final String subtrahend)
	{
		this.subtrahend = subtrahend;
	}

	public String getDelimiter()
	{
		return delimiter;
	}

	public void setDelimiter(final String delimiter)
	{
		this.delimiter = delimiter;
	}

	public String getDifference()
	{
		return difference;
	}

	public void setDifference(final String difference)
	{
		this.difference = difference;
	}
}
