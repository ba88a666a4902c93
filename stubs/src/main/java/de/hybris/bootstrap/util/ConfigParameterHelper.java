/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Selects configuration parameters by key.
 */
public final class ConfigParameterHelper
{
	private ConfigParameterHelper()
	{
	}

	/**
	 * @return the entries whose key matches the regex as a whole; with strip the key becomes the regex's first group
	 */
	public static Map<String, String> getParametersMatching(final Map<String, String> parameters, final String regex,
			final boolean strip)
	{
		final Pattern pattern = Pattern.compile(regex);
		final Map<String, String> result = new LinkedHashMap<>();
		for (final Map.Entry<String, String> entry : parameters.entrySet())
		{
			final Matcher matcher = pattern.matcher(entry.getKey());
			if (matcher.matches())
			{
				result.put(strip ? matcher.group(1) : entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
}
