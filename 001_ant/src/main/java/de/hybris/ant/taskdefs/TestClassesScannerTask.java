/*
 * Finds test classes in an extension's source tree and saves them per module. The task looks up
 * the named extension in the platform config and skips external extensions. For each existing
 * module it walks the configured test source folders under the module's base path, plus
 * backoffice/testsrc when the module requires backoffice. Files whose extension is in the
 * configured set become dotted class names. The serializer then saves the result, and the count
 * and time are logged. The folder and file-extension sets are filled by the setters and shared by
 * every module scan.
 */
package de.hybris.ant.taskdefs;

import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;

import de.hybris.bootstrap.config.ExtensionInfo;
import de.hybris.bootstrap.config.ExtensionModule;
import de.hybris.bootstrap.config.PlatformConfig;
import de.hybris.bootstrap.config.TestClassesXmlSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Custom ant task that scans the modules of an extension for test classes and saves them per module.
 */
public class TestClassesScannerTask extends Task
{
	/**
	 * Splits on commas and drops blanks: "java, groovy,," gives "java" and "groovy".
	 */
	private static final Splitter COMMA_SPLITTER = Splitter.on(',').omitEmptyStrings().trimResults();

	private String extension;
	private final Set<String> testSourceFolders = new HashSet<>();
	private final Set<String> fileExtensions = new HashSet<>();
	/**
	 * Shared by all modules; each module's result is saved through this one serializer.
	 */
	final TestClassesXmlSerializer serializer = new TestClassesXmlSerializer();

	@Override
	public void execute()
	{
		// A blank value is rejected as well as null.
		requireNotNull(this.extension, "Attribute 'extension' was not set!");

		final TestClassesScanner scanner = new TestClassesScanner();
		final ExtensionInfo extensionInfo = getExtensionInfo();

		// External extensions end the task before any scan or save.
		if (extensionInfo.isExternalExtension()) {
			return;
		}

		final Stopwatch stopwatch = Stopwatch.createStarted();

		// Covers every module value. executeForModules is protected, so a subset of modules can be
		// passed instead.
		executeForModules(extensionInfo, stopwatch, scanner, ExtensionModule.values());
	}

	protected void executeForModules(final ExtensionInfo extensionInfo, final Stopwatch stopwatch,
			final TestClassesScanner scanner, final ExtensionModule... modules)
	{
		for (final ExtensionModule module : modules)
		{
			//		 for each module of the extension
			if (module.exists(extensionInfo))
			{
				//       reset/start stopwatch
				stopwatch.reset();
				stopwatch.start();

				//       scan for module testclasses
				final Set<String> testClassesFound = scanner.scanForModuleTestClassesFromFilesystem(module, extensionInfo,
						testSourceFolders, fileExtensions);

				//       save module test classes
				serializer.saveModuleTests(extensionInfo, module, testClassesFound);

				stopwatch.stop();

				//        log number of found testclasses and elapsed time
				log(stopwatch, testClassesFound, module);
			}
		}
	}

	private void requireNotNull(final String input, final String message)
	{
		if (StringUtils.isBlank(input))
		{
			throw new BuildException(message);
		}
	}

	private ExtensionInfo getExtensionInfo()
	{
		// The platform config comes from PlatformConfigAntUtils, loaded there if not already
		// available.
		final PlatformConfig platformConfig = PlatformConfigAntUtils.getOrLoadPlatformConfig(this);
		final ExtensionInfo extensionInfo = platformConfig.getExtensionInfo(extension);

		if (extensionInfo == null)
		{
			throw new BuildException("Extension '" + extension + "' could not be found via platformconfig!");
		}

		return extensionInfo;
	}

	private void log(final Stopwatch stopwatch, final Set<String> testclassesFound, final ExtensionModule module)
	{

		if (testclassesFound != null && !testclassesFound.isEmpty())
		{
			// A null module gets the generic label; otherwise the module's test class file name is
			// used.
			final String testsKind = module == null ? " testclasses" : " " + module.getTestClassFileName();

			// Nothing is logged when no test classes were found.
			log("Found " + testclassesFound.size() + " " + extension + testsKind + " in " + stopwatch);
		}
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(final String extension)
	{
		this.extension = extension;
	}

	public void setTestSourceFolders(final String testSourceFolders)
	{
		// Values are added to the existing set, so repeated calls accumulate and duplicates
		// collapse.
		Iterables.addAll(this.testSourceFolders, COMMA_SPLITTER.split(testSourceFolders));
	}

	public void setFileExtensions(final String fileExtensions)
	{
		Iterables.addAll(this.fileExtensions, COMMA_SPLITTER.split(fileExtensions));
	}


	static class TestClassesScanner {

		public Set<String> scanForModuleTestClassesFromFilesystem(final ExtensionModule extensionModule,
				final ExtensionInfo extensionInfo, final Set<String> sourceFolders, final Set<String> fileExtensions)
		{
			// A HashSet, so the insertion order kept by scanForTestClasses is not preserved here.
			Set<String> result = new HashSet<>();

			for (final String sourceFolder : sourceFolders)
			{
				final File extensionModuleDir = extensionModule.getBasePath(extensionInfo);

				final File baseDir = new File(extensionModuleDir, sourceFolder);
				result.addAll(scanForTestClasses(baseDir, fileExtensions));

				// The backoffice folder is scanned once per source folder, but the set removes the
				// repeated names.
				if (extensionModule.requiresBackoffice()) {
					final File backofficeDir = new File(new File(extensionInfo.getExtensionDirectory(), "backoffice"), "testsrc");
					result.addAll(scanForTestClasses(backofficeDir, fileExtensions));
				}
			}

			return result;
		}

		private Set<String> scanForTestClasses(final File baseDir, final Set<String> fileExtensions)
		{
			final Set<String> ret = new LinkedHashSet<>();

			// A missing directory gives an empty set. An IO error fails the build, so no incomplete
			// list is saved.
			if (baseDir.exists() && baseDir.isDirectory())
			{
				try
				{
					final TestClassesVisitor visitor = new TestClassesVisitor(baseDir, fileExtensions);
					// Walks the tree recursively, calling visitFile for each regular file.
					Files.walkFileTree(baseDir.toPath(), visitor);
					ret.addAll(visitor.getClasses());
				}
				catch (final IOException e)
				{
					throw new BuildException("Could not scan " + baseDir, e);
				}
			}

			return ret;
		}

		private class TestClassesVisitor extends SimpleFileVisitor<Path> {
			final Set<String> classes = new HashSet<>();
			final File baseDir;
			final Set<String> fileExtensions;

			private TestClassesVisitor(final File baseDir, final Set<String> fileExtensions) {
				this.baseDir = baseDir;
				this.fileExtensions = fileExtensions;
			}
			@Override
			public FileVisitResult visitFile(final Path path, final BasicFileAttributes attr)
			{
				final File file = path.toFile();
				if (isTestFile(file))
				{
					classes.add(extractFullyQualifiedClassnameFromPath(path.toString()));
				}

				return FileVisitResult.CONTINUE;
			}

			private boolean isTestFile(final File classFile)
			{
				final String fileExt = FilenameUtils.getExtension(classFile.getName());

				// Extensions are matched without the dot and case-sensitively: "java" matches
				// "Foo.java", but ".java" or "JAVA" do not.
				return StringUtils.isNotBlank(fileExt) && fileExtensions.contains(fileExt);
			}

			private String extractFullyQualifiedClassnameFromPath(final String pathString)
			{
				String path = pathString;

				// With baseDir "/ext/testsrc", the path "/ext/testsrc/de/x/FooTest.java" becomes
				// "/de/x/FooTest.java", then "de/x/FooTest.java" after the next step. It then
				// loses the suffix to give "de/x/FooTest", and finally becomes "de.x.FooTest".
				path = path.replace(baseDir.getAbsolutePath(), ""); // remove first part so we have the directories under baseDir directory
				path = path.replaceFirst(".", ""); // remove the first character (the leading separator)

				// Uses the last dot in the remaining path. A name without a dot is kept whole.
				final int index = path.lastIndexOf('.');
				if (index > 0)
				{
					path = path.substring(0, index);
				}

				// Both separator styles are converted, so the class name looks the same on any
				// platform.
				path = path.replace("/", ".");
				path = path.replace("\\", ".");

				return path;
			}

			public Set<String> getClasses() {
				return classes;
			}
		}
	}
}
