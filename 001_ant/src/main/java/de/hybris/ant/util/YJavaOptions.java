/*
 * Ant task that turns a string of JVM options into numbered wrapper.java.additional lines,
 * numbered from 1 and ending in CRLF, and stores them in the named project property. Options are
 * split at " -" except inside double quotes. Each option that contains a single or double quote
 * gets an extra stripquotes=TRUE line.
 */
package de.hybris.ant.util;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class YJavaOptions extends Task
{

	String value;
	String name;


	public void setValue(final String value)
	{
		this.value = value;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	@Override
	public void execute() throws BuildException
	{
		final String rebuiltValue = buildWrapperJavaOptions(" " + value);// separate as in wrapper java.conf file
		getProject().setProperty(name, rebuiltValue);
		super.execute();
	}

	/**
	 * Builds wrapper.java.additional entries; " -" inside quotes is kept within the same option.
	 */
	private String buildWrapperJavaOptions(final String opts)
	{
		final StringBuilder result = new StringBuilder();
		String replacedOptions;
		if ((opts != null) && opts.contains("\""))
		{
			// odd segments lie inside quotes; mask their " -" so the split below keeps them together
			final String[] options = opts.split("\"");
			replacedOptions = options[0];
			for (int i = 1; i < options.length; i++)
			{
				if ((i % 2) == 0)
				{
					replacedOptions += "\"" + options[i];
				}
				else
				{
					replacedOptions += "\"" + options[i].replace(" -", "@replacement@");
				}
			}

			// split drops trailing empty strings, so a closing quote at the very end is lost and
			// has to be added back here.
			if (opts.endsWith("\""))
			{
				replacedOptions += "\"";
			}
		}
		else
		{
			replacedOptions = opts;
		}
		// Example: " -Xmx1g -Da=\"x -y\"" is first masked to " -Xmx1g -Da=\"x@replacement@y\"" and
		// then split. The leading empty piece is skipped, which gives 1=-Xmx1g and 2=-Da="x -y"
		// plus 2.stripquotes=TRUE.
		final String optArray[] = replacedOptions.split(" -");
		int i = 1;
		String option;
		for (int j = 0; j < optArray.length; j++)
		{
			option = optArray[j];
			if (option.trim().isEmpty())
			{
				continue;
			}

			result.append("wrapper.java.additional." + i + "=-" + option + "\r\n");
			if ((option.indexOf('\"') != -1) || (option.indexOf('\'') != -1))
			{
				result.append("wrapper.java.additional." + i + ".stripquotes=TRUE\r\n");
			}
			i++;
		}
		// Turns the masked " -" sequences from inside quotes back into their original text.
		return result.toString().replace("@replacement@", " -");
	}
}
