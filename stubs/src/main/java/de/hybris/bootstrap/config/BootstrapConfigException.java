/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.config;

/**
 * Thrown when the platform configuration cannot be read.
 */
public class BootstrapConfigException extends RuntimeException
{
	public BootstrapConfigException(final String message)
	{
		super(message);
	}

	public BootstrapConfigException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
