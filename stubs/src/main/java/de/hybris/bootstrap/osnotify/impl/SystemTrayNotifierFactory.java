/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 * It stands in for the desktop tray: its notifier prints "header: message" to the console.
 */
package de.hybris.bootstrap.osnotify.impl;

import de.hybris.bootstrap.osnotify.SystemTrayNotifier;

import java.io.File;

/**
 * Creates the notifier of a platform.
 */
public class SystemTrayNotifierFactory
{
	public SystemTrayNotifier createNotifier(final File baseDir)
	{
		return (header, message, level) -> (level == SystemTrayNotifier.NotificationLevel.ERROR ? System.err : System.out)
				.println(header + ": " + message);
	}
}
