/*
 * Runs real Ant builds of a one-class source tree and checks that the yjavac task compiles with
 * both Ant's default compiler and the JDT adapter. The Ant project is loaded in its own class
 * loader that holds only Ant's jars on top of the platform class loader. So the taskdef must find
 * YJavaC and ecj through its own classpath entries. source must run before build. build creates
 * build.xml with TemporaryFolder.newFile, which fails if the file already exists, so a test that
 * builds twice deletes it in between.
 */
package de.hybris.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.LoaderUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * Runs a build file the way Ant does: Ant alone on the class path, YJavaC and ecj on the taskdef classpath.
 */
public class YJavaCTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by every build of one test through the logger's output and error streams; the second
	 * test reads what the lenient build logged.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	private void build(final String target, final String failOnError) throws Throwable
	{
		// Target default uses Ant's default compiler and target jdt names the JDT adapter. Both
		// pass the encoding as a single name=value compilerarg, and only failonerror changes
		// between calls.
		Files.writeString(folder.newFile("build.xml").toPath(), "<project default='default'>"
				+ "<taskdef name='yjavac' classname='de.hybris.ant.taskdefs.YJavaC'><classpath><pathelement location='"
				+ LoaderUtils.getClassSource(YJavaC.class) + "'/><pathelement location='"
				+ LoaderUtils.getClassSource(Class.forName("org.eclipse.jdt.core.JDTCompilerAdapter")) + "'/></classpath></taskdef>"
				+ "<target name='default'><mkdir dir='classes'/><yjavac srcdir='src' destdir='classes' includeantruntime='false'"
				+ " failonerror='" + failOnError + "'><compilerarg value='-encoding=UTF-8'/></yjavac></target>"
				+ "<target name='jdt'><mkdir dir='classes'/><yjavac srcdir='src' destdir='classes' includeantruntime='false'"
				+ " compiler='org.eclipse.jdt.core.JDTCompilerAdapter' failonerror='" + failOnError + "'>"
				+ "<compilerarg value='-encoding=UTF-8'/></yjavac></target></project>");
		// The platform class loader as parent hides the test class path, so JUnit and YJavaC are
		// not visible to Ant. AntMain's jar is added because it may differ from the jar holding
		// Project.
		try (URLClassLoader ant = new URLClassLoader(new URL[]
		{ LoaderUtils.getClassSource(Project.class).toURI().toURL(),
				LoaderUtils.getClassSource(Class.forName("org.apache.tools.ant.launch.AntMain")).toURI().toURL() },
				ClassLoader.getPlatformClassLoader()))
		{
			// Everything from here on goes through reflection, because this Project class is not
			// the one the test code was compiled against.
			final Class<?> projectClass = ant.loadClass(Project.class.getName());
			final Object project = projectClass.getConstructor().newInstance();
			projectClass.getMethod("init").invoke(project);
			// the JVM's basedir property (set by the test runner) would win over the build file's folder
			projectClass.getMethod("setUserProperty", String.class, String.class).invoke(project, "basedir",
					folder.getRoot().getPath());
			final Object logger = ant.loadClass("org.apache.tools.ant.DefaultLogger").getConstructor().newInstance();
			// MSG_INFO is a compile-time int, so reading it from the test's own Project class is
			// fine.
			logger.getClass().getMethod("setMessageOutputLevel", int.class).invoke(logger, Integer.valueOf(Project.MSG_INFO));
			logger.getClass().getMethod("setOutputPrintStream", PrintStream.class).invoke(logger, new PrintStream(log, true));
			logger.getClass().getMethod("setErrorPrintStream", PrintStream.class).invoke(logger, new PrintStream(log, true));
			projectClass.getMethod("addBuildListener", ant.loadClass("org.apache.tools.ant.BuildListener")).invoke(project, logger);
			ant.loadClass("org.apache.tools.ant.ProjectHelper").getMethod("configureProject", projectClass, File.class)
					.invoke(null, project, new File(folder.getRoot(), "build.xml"));
			projectClass.getMethod("executeTarget", String.class).invoke(project, target);
		}
		catch (final InvocationTargetException e)
		{
			// Unwraps the reflective wrapper so callers see Ant's BuildException and can check its
			// message.
			throw e.getCause();
		}
	}

	private void source(final String body) throws Exception
	{
		final File file = new File(folder.getRoot(), "src/de/shop/Greeting.java");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("package de.shop; public class Greeting { " + body + " }").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void compilesWithBothCompilersAndSplitsNameValueArguments() throws Throwable
	{
		source("String text = \"Grüße\";");
		for (final String target : new String[]
		{ "default", "jdt" })
		{
			build(target, "true");
			// delete returns true only if the file existed, so this proves the current target
			// wrote the class.
			assertTrue(target, new File(folder.getRoot(), "classes/de/shop/Greeting.class").delete());
			new File(folder.getRoot(), "build.xml").delete();
		}
	}

	@Test
	public void aCompileErrorFailsTheBuildUnlessFailOnErrorIsOff() throws Throwable
	{
		source("int x = \"text\";");
		try
		{
			build("jdt", "true");
			fail("a source with an error compiled");
		}
		catch (final Exception e)
		{
			// With failonerror on, the javac task throws this message as a BuildException.
			assertEquals("Compile failed; see the compiler error output for details.", e.getMessage());
		}
		new File(folder.getRoot(), "build.xml").delete();
		build("default", "false");
		// With failonerror off, the same message is only logged, and it must be the last line of
		// the shared log.
		assertTrue(log.toString(), log.toString().endsWith("Compile failed; see the compiler error output for details."
				+ System.lineSeparator()));
	}
}
