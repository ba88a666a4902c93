/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.util;

import org.apache.velocity.app.Velocity;

/**
 * Initialises the Velocity singleton once.
 */
public final class VelocityHelper
{
	private static boolean initialized = false;

	private VelocityHelper()
	{
	}

	public static synchronized void init()
	{
		if (!initialized)
		{
			Velocity.init();
			initialized = true;
		}
	}
}
