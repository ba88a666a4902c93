/*
 * Runs the duplicate reserved typecode check on one list without and one list with a repeated
 * typecode, each written into a temporary folder.
 */
package de.hybris.ant.taskdefs.compiling.checktypecodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.tools.ant.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * The reserved list is read from the class path the build gives the task, so each case loads the task through a
 * class loader of its own: the task classes, Ant, and a folder holding core/unittest/reservedTypecodes.txt.
 */
public class CheckDuplicateReservedTypecodesTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the list and then calls execute by reflection on a task built from a new loader. That
	 * loader's parent is the platform class loader, so the test's own class path adds no classes
	 * or resources to the task.
	 */
	private void runWithReservedList(final String reservedTypecodes) throws Throwable
	{
		final File list = new File(folder.getRoot(), "core/unittest/reservedTypecodes.txt");
		list.getParentFile().mkdirs();
		Files.writeString(list.toPath(), reservedTypecodes);
		try (URLClassLoader loader = new URLClassLoader(new URL[]
		{ CheckDuplicateReservedTypecodesTask.class.getProtectionDomain().getCodeSource().getLocation(),
				Task.class.getProtectionDomain().getCodeSource().getLocation(), folder.getRoot().toURI().toURL() },
				ClassLoader.getPlatformClassLoader()))
		{
			// The loaded class differs from the CheckDuplicateReservedTypecodesTask known to this
			// test, so no cast is possible and construction and execute go through reflection.
			final Object task = loader.loadClass(CheckDuplicateReservedTypecodesTask.class.getName()).getConstructor()
					.newInstance();
			task.getClass().getMethod("execute").invoke(task);
		}
		catch (final InvocationTargetException e)
		{
			// Unwraps the reflective wrapper so callers see the exception the task itself threw.
			throw e.getCause();
		}
	}

	@Test
	public void passesWithoutDuplicates() throws Throwable
	{
		// The list also holds a '#' comment line, which must not count as an entry.
		runWithReservedList("1=Item\n2=Product\n# comment\n3=Order\n");
	}

	@Test
	public void failsOnADuplicateTypecode() throws Throwable
	{
		try
		{
			runWithReservedList("1=Item\n2=Product\n1=OtherItem\n");
			fail("a duplicate typecode passed");
		}
		catch (final Exception e)
		{
			// Compared by class name: the BuildException comes from the separate loader, so it is
			// a different class from the one the test's loader would see.
			assertEquals("org.apache.tools.ant.BuildException", e.getClass().getName());
		}
	}
}
