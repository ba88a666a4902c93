/*
 * Ant task that sets media.location.hash.salt to a random 33-character lowercase hex string. The
 * string is a random UUID with its four dashes removed, which leaves 32 hex digits, plus one
 * random hex digit.
 */
package de.hybris.ant.util;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GenerateMediaLocationHashTask extends Task
{
	private static final String DASH = "-";
	private static final String MEDIA_LOCATION_HASH = "media.location.hash.salt";

	@Override
	public void execute() throws BuildException
	{
		final String mediaLocationHash = generateMediaLocationHash();
		// setNewProperty leaves an already defined property untouched, so a salt set earlier in
		// the build is kept.
		getProject().setNewProperty(MEDIA_LOCATION_HASH, mediaLocationHash);
	}

	public String generateMediaLocationHash()
	{
		final String uuid = UUID.randomUUID().toString();
		final String trimUuid = trimUuid(uuid);
		return trimUuid + generateRandomHexChar();
	}

	private String generateRandomHexChar()
	{
		// The upper bound is exclusive, so the values 0 to 15 each map to a single hex digit from
		// 0 to f.
		final int number = ThreadLocalRandom.current().nextInt(0, 16);
		return Integer.toHexString(number);
	}

	private String trimUuid(final String uuid)
	{
		return uuid.replace(DASH, "");
	}
}
