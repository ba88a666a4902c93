/*
 * An Ant property task that rewrites marker values before storing them and logs a deprecation
 * notice on every use. The execute method reports whether the property is new, unchanged or
 * overridden, then calls Property.execute, which reaches addProperty. The Object form of
 * addProperty converts its value to a String, so the markers apply to both forms. "{NOTSET}"
 * removes the property, "{RANDOM}" becomes a random prime, and a "{JAVAOPTS}" prefix expands into
 * numbered wrapper option lines.
 */
package de.hybris.ant.util;

import java.math.BigInteger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Property;

@Deprecated
public class HybrisProperty extends Property
{
	/**
	 * Ant passes a value attribute through this form; the placeholders are resolved in the String form below.
	 */
	@Override
	protected void addProperty(String propName, Object propValue)
	{
		addProperty(propName, String.valueOf(propValue));
	}

	@Override
	protected void addProperty(String propName, String propValue)
	{
		String resolvedPropValue = propValue;
		if("{NOTSET}".equals(resolvedPropValue))
		{
			getProject().getUserProperties().remove(propName);
			getProject().getProperties().remove(propName);
		}
		else
		{
			if("{RANDOM}".equals(resolvedPropValue))
			{
				BigInteger bi;
				do
				{
					// Gives an int from 2000 to 1001999. The loop repeats until the primality test
					// passes, with an error chance of at most 2^-100.
					bi = BigInteger.valueOf((int) (Math.random() * 1E06 + 2000.0));
				} while(!bi.isProbablePrime(100));
				resolvedPropValue = bi.toString();
			}

			if(resolvedPropValue.startsWith("{JAVAOPTS}"))
			{
				// Removes every occurrence of the marker, not only the leading one.
				resolvedPropValue = resolvedPropValue.replace("{JAVAOPTS}", "");
				resolvedPropValue = buildWrapperJavaOptions(resolvedPropValue);
			}
			if(userProperty)
			{
				getProject().setUserProperty(propName, resolvedPropValue);
			}
			else
			{
				getProject().setProperty(propName, resolvedPropValue);
			}
		}
	}

	@Override
	public void execute() throws BuildException
	{
		if(userProperty)
		{
			String oldValue = getProject().getUserProperty(name);
			if(oldValue != null)
			{
				if(!oldValue.equals(value))
				{
					handleErrorFlush("ATTENTION! Deprecated! Trying to override user property '" + name + "'=\n'" + oldValue
					+ "' with value=\n'" + value + "'. Use ant-contrib's <var /> task instead!");
				}
				else
				{
					handleErrorFlush(
							"ATTENTION! Deprecated! " + "YProperty used to set same value to user property '" + name + "'=\n'" + oldValue
							+ "'. Use ant-contrib's <var /> task instead!");
				}
			}
			else
			{
				handleErrorFlush(
						"ATTENTION! Deprecated! " + "YProperty used to set user property '" + name + "'='" + value + "'.");
			}
		}
		else
		{
			String oldValue = getProject().getProperty(name);
			if(oldValue != null)
			{
				if(!oldValue.equals(value))
				{
					handleErrorFlush("ATTENTION! Deprecated! Trying to override property '" + name + "'=\n'" + oldValue
					+ "' with value=\n'" + value + "'. Use ant-contrib's <var /> task instead!");
				}
				else
				{
					handleErrorFlush(
							"ATTENTION! Deprecated! " + "YProperty used to set same value to property '" + name + "'='" + oldValue
							+ "'. Use ant-contrib's <var /> task instead!");
				}
			}
			else
			{
				handleErrorFlush("ATTENTION! Deprecated! " + "YProperty used to set property '" + name + "'='" + value + "'.");
			}
		}
		// The task location is logged after the notice so the build file line can be found.
		if(getLocation() != null)
		{
			handleErrorFlush(getLocation().toString());
		}
		// The notices only report; the actual storing happens here.
		super.execute();
	}

	/**
	 * Turns a space separated list of JVM options into numbered wrapper.java.additional entries.
	 */
	private static String buildWrapperJavaOptions(String value)
	{
		StringBuilder ret = new StringBuilder();
		// For " -Xmx1g -Dx=1" the split gives "", "Xmx1g" and "Dx=1". The empty part is skipped,
		// and the other two become entries 1 and 2 with their dash restored.
		String[] args = value.split(" -");
		int i = 1;
		for(String arg : args)
		{
			if(!arg.trim().isEmpty())
			{
				ret.append("wrapper.java.additional." + i + "=-" + arg + "\r\n");
				// An option containing quotes gets a stripquotes flag under the same number.
				if(arg.indexOf('"') != -1 || arg.indexOf('\'') != -1)
				{
					ret.append("wrapper.java.additional." + i + ".stripquotes=TRUE\r\n");
				}
				i++;
			}
		}
		return ret.toString();
	}
}
