/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.osnotify;

/**
 * Shows a notification to the person running the build.
 */
public interface SystemTrayNotifier
{
	enum NotificationLevel
	{
		NOTICE, ERROR
	}

	void notify(String header, String message, NotificationLevel level);
}
