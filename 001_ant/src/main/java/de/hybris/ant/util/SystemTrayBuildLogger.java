/*
 * Ant logger based on DefaultLogger that shows OS tray notifications when the build starts and
 * when it finishes, at error level when the build fails. The notifier is made by a factory for the
 * given base directory. When the factory returns null, every notification is skipped.
 */
package de.hybris.ant.util;

import de.hybris.bootstrap.osnotify.SystemTrayNotifier;
import de.hybris.bootstrap.osnotify.impl.SystemTrayNotifierFactory;

import java.io.File;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;

public class SystemTrayBuildLogger extends DefaultLogger
{

	private static final String NOTIFY_HEADER = "Platform build";
	private static final String STARTED_MSG = "Build has started";
	private static final String FINISHED_SUCCESSFULL_MSG = "Build has finished successfully";
	private static final String FINISHED_FAILED_MSG = "Build has failed";

	private final SystemTrayNotifier notifier;

	public SystemTrayBuildLogger(final File baseDir)
	{
		final SystemTrayNotifierFactory factory = new SystemTrayNotifierFactory();
		this.notifier = factory.createNotifier(baseDir);
		// The start notice is sent from the constructor, so buildStarted is called here with a
		// null event. It is safe only because buildStarted never reads its argument.
		this.buildStarted(null);
	}

	@Override
	public void buildStarted(final BuildEvent event)
	{
		if (notifier != null)
		{
			notifier.notify(NOTIFY_HEADER, STARTED_MSG, SystemTrayNotifier.NotificationLevel.NOTICE);
		}
	}


	@Override
	public void buildFinished(final BuildEvent event)
	{
		if (notifier != null)
		{
			// A non-null exception on the finish event marks the build as failed.
			final Throwable error = event.getException();
			if (error == null)
			{
				notifier.notify(NOTIFY_HEADER, FINISHED_SUCCESSFULL_MSG, SystemTrayNotifier.NotificationLevel.NOTICE);
			}
			else
			{
				notifier.notify(NOTIFY_HEADER, FINISHED_FAILED_MSG, SystemTrayNotifier.NotificationLevel.ERROR);
			}
		}
	}



}
