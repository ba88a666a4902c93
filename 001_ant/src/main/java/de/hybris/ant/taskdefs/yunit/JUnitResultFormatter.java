package de.hybris.ant.taskdefs.yunit;

import java.io.OutputStream;

import junit.framework.TestListener;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTaskMirror;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;

/**
 * Interface used for custom Tests that should be notified during Test execution.
 */
public interface JUnitResultFormatter extends TestListener, JUnitTaskMirror.JUnitResultFormatterMirror
{
	/**
	 * Notification of a test suite execution start.
	 */
	void startTestSuite(JUnitTest junitTest) throws BuildException;

	/**
	 * Notification of a test suite execution finish.
	 */
	void endTestSuite(JUnitTest junitTest) throws BuildException;

	/**
	 * Redeclares the method inherited from JUnitTaskMirror.JUnitResultFormatterMirror;
	 * implementations receive their target stream through this call.
	 */
	@Override
	void setOutput(OutputStream out);

	/**
	 * Notification of the standard error stream of the test runner.
	 */
	void setSystemError(String err);

	/**
	 * Notification of the standard output stream of the test runner.
	 */
	void setSystemOutput(String out);
}
