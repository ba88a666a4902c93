/*
 * Runs Ant's junit task in-process on PrintingSample with OutErrSummaryJUnitResultFormatter
 * attached, and checks that the logged summary holds the test counts and both captured streams.
 */
package de.hybris.ant.taskdefs.yunit;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.junit.FormatterElement;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTask;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.junit.Test;


public class OutErrSummaryJUnitResultFormatterTest
{
	@Test
	public void summaryShowsTheCountsAndTheCapturedOutput() throws Exception
	{
		final Project project = new Project();
		project.init();
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		final DefaultLogger logger = new DefaultLogger();
		// Info level lets the formatter's summary lines into the buffer.
		logger.setMessageOutputLevel(Project.MSG_INFO);
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		project.addBuildListener(logger);

		final JUnitTask junit = new JUnitTask();
		junit.setProject(project);
		junit.setTaskName("junit");
		// The class path is the location of the compiled test classes that contain PrintingSample.
		junit.createClasspath().setLocation(new File(PrintingSample.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()));
		final FormatterElement formatter = new FormatterElement();
		formatter.setClassname(OutErrSummaryJUnitResultFormatter.class.getName());
		// With useFile false the formatter writes its output to the log instead of a report file.
		formatter.setUseFile(false);
		junit.addFormatter(formatter);
		junit.addTest(new JUnitTest(PrintingSample.class.getName()));
		// as Ant's launcher does, so that the junit task receives what the test prints
		final PrintStream out = System.out;
		final PrintStream err = System.err;
		// DemuxOutputStream passes anything printed to the project's logging, with the second
		// argument marking stderr.
		System.setOut(new PrintStream(new DemuxOutputStream(project, false), true));
		System.setErr(new PrintStream(new DemuxOutputStream(project, true), true));
		try
		{
			// perform fires the task start and finish events around execute.
			junit.perform();
		}
		finally
		{
			// Restored in finally so a failing run cannot leave later tests writing into the
			// project.
			System.setOut(out);
			System.setErr(err);
		}

		final String summary = log.toString();
		// The elapsed time varies between runs, so only the text before it is checked.
		assertTrue(summary, summary.contains("Tests run: 1, Failures: 0, Errors: 0, Skipped: 0, Time elapsed: "));
		assertTrue(summary, summary.contains("Output:"));
		assertTrue(summary, summary.contains("printed to out"));
		assertTrue(summary, summary.contains("Error:"));
		assertTrue(summary, summary.contains("printed to err"));
	}
}
