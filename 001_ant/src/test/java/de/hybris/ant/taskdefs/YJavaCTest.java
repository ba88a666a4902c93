/*
 * Compiles a one-class source with YJavaC by writing a build.xml that taskdefs yjavac with a
 * classpath of this jar and the ecj jar. The build runs through an Ant Project loaded by a
 * separate URLClassLoader holding only the Ant and ant-launcher jars over the platform loader.
 * Because that Project class differs from the test's own, every call on it goes through
 * reflection. The tests cover the default and Eclipse compiler adapters and the failonerror
 * switch.
 */
package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.LoaderUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * The older YJavaC of this jar (the fuller one is tested in 002_taskdefs), run from a build file the way Ant does: Ant
 * alone on the class path, the task and ecj on the taskdef classpath.
 */
public class YJavaCTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void build(final String body, final String attributes) throws Throwable
	{
		// Each call overwrites Cart.java, so one folder serves repeated builds.
		final File source = new File(folder.getRoot(), "src/de/shop/Cart.java");
		source.getParentFile().mkdirs();
		Files.writeString(source.toPath(), "package de.shop; public class Cart { " + body + " }");
		final File buildFile = new File(folder.getRoot(), "build.xml");
		Files.writeString(buildFile.toPath(), "<project default='compile'><taskdef name='yjavac' classname='"
				+ YJavaC.class.getName() + "'><classpath><pathelement location='" + LoaderUtils.getClassSource(YJavaC.class)
				+ "'/><pathelement location='" + LoaderUtils.getClassSource(Class.forName("org.eclipse.jdt.core.JDTCompilerAdapter"))
				+ "'/></classpath></taskdef><target name='compile'><mkdir dir='classes'/>"
				+ "<yjavac srcdir='src' destdir='classes' includeantruntime='false' " + attributes + "/></target></project>");
		// With the platform loader as parent, the test class path stays invisible, so YJavaC and
		// ecj can come only from the taskdef classpath.
		try (URLClassLoader ant = new URLClassLoader(new URL[]
		{ LoaderUtils.getClassSource(Project.class).toURI().toURL(),
				LoaderUtils.getClassSource(Class.forName("org.apache.tools.ant.launch.AntMain")).toURI().toURL() },
				ClassLoader.getPlatformClassLoader()))
		{
			final Class<?> projectClass = ant.loadClass(Project.class.getName());
			final Object project = projectClass.getConstructor().newInstance();
			// init must precede configureProject.
			projectClass.getMethod("init").invoke(project);
			// the JVM's basedir property (set by the test runner) would win over the build file's folder
			projectClass.getMethod("setUserProperty", String.class, String.class).invoke(project, "basedir",
					folder.getRoot().getPath());
			ant.loadClass("org.apache.tools.ant.ProjectHelper").getMethod("configureProject", projectClass, File.class)
					.invoke(null, project, buildFile);
			projectClass.getMethod("executeTarget", String.class).invoke(project, "compile");
		}
		catch (final InvocationTargetException e)
		{
			// Rethrowing the cause hands callers the build's own exception rather than the
			// reflection wrapper.
			throw e.getCause();
		}
	}

	@Test
	public void compilesWithTheDefaultAndTheEclipseCompiler() throws Throwable
	{
		for (final String compiler : new String[]
		{ "", "compiler='org.eclipse.jdt.core.JDTCompilerAdapter'" })
		{
			build("int size;", compiler);
			// delete returns true only if the class file was produced, and removing it keeps the
			// next round's check meaningful.
			assertTrue(compiler, new File(folder.getRoot(), "classes/de/shop/Cart.class").delete());
		}
	}

	@Test
	public void aCompileErrorFailsTheBuildUnlessFailOnErrorIsOff() throws Throwable
	{
		try
		{
			// Assigning a String to an int is a compile error.
			build("int size = \"none\";", "compiler='org.eclipse.jdt.core.JDTCompilerAdapter'");
			fail("a source with an error compiled");
		}
		catch (final Exception e)
		{
			assertEquals("Compile failed; see the compiler error output for details.", e.getMessage());
		}
		// The same broken source with failonerror off must not throw.
		build("int size = \"none\";", "failonerror='false'");
	}
}
