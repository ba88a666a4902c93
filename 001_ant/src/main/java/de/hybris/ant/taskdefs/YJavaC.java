/*
 * Ant javac task that steers compiler selection toward the Eclipse JDT adapter class loaded
 * alongside it, and away from that adapter and UTF source encodings when the JVM vendor contains
 * "IBM". setCompiler and setEncoding filter attribute values before Javac stores them.
 * createCompilerClasspath adds the adapter's own location. compile() asks Ant's factory for an
 * adapter and falls back to instantiating the preloaded class directly. The warning flags are
 * static, so each message prints at most once per JVM across all task instances.
 */
package de.hybris.ant.taskdefs;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapterFactory;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.LoaderUtils;

public class YJavaC extends Javac {
	
	static Class eclipseAdapterClass;
	static {
		try {
			// If this class is absent, class initialization fails and the task cannot be loaded at
			// all.
			eclipseAdapterClass = Class.forName("org.eclipse.jdt.core.JDTCompilerAdapter");
		} catch (ClassNotFoundException e) {
			throw new BuildException(e);
		}
	}
	
	static boolean warnedBecauseofJavac =false;
	@Override
	public void setCompiler(final String compilerName) {
		String compiler = compilerName;
		// The vendor string is uppercased first, so a vendor such as "IBM Corporation" matches.
		if ( "org.eclipse.jdt.core.JDTCompilerAdapter".equals(compiler) && System.getProperty("java.vendor").toUpperCase().contains("IBM")){
			if(!warnedBecauseofJavac){
				warnedBecauseofJavac = true;
				System.out.println("You are using an IBM JDK and try to use the Eclipse JDTCompilerAdapter. Switching to default 'javac' modern compiler");
			}
			// "modern" selects Ant's built-in javac adapter.
			compiler = "modern";
		}
		super.setCompiler(compiler);
	}
	
	/**
	 * Ant 1.8 and later also load the compiler adapter by name, through this path, before compile() runs: the Eclipse
	 * adapter is then found where this task found it.
	 */
	@Override
	public Path createCompilerClasspath() {
		final Path path = super.createCompilerClasspath();
		if ("org.eclipse.jdt.core.JDTCompilerAdapter".equals(getCompiler())) {
			// Adds the jar or directory from which the adapter class was actually loaded.
			path.setLocation(LoaderUtils.getClassSource(eclipseAdapterClass));
		}
		return path;
	}

	static boolean warnedBecauseofEncoding =false;
	@Override
	public void setEncoding(final String encoding) {
		// Any encoding containing "UTF" in any case, e.g. "utf-8", is dropped and never passed to
		// super, so the default encoding remains.
		if ( System.getProperty("java.vendor").toUpperCase().contains("IBM") && encoding != null && encoding.toUpperCase().contains("UTF")){
			if(!warnedBecauseofEncoding){
				warnedBecauseofEncoding = true;
				System.out.println("You are using an IBM JDK and try to use UTF8 encoding for java files. Because this leads to problems, we switch back to default.");
			}
		}else{
			super.setEncoding(encoding);
		}
		
	}

	private static final String FAIL_MSG 
    = "Compile failed; see the compiler error output for details.";
	/**
     * Does the actual compile.
     *
     * @exception BuildException if there is a problem in the compiling process.
     */
	@Override
	protected void compile() {
		final String compilerImpl = getCompiler();
		if (compileList.length > 0) {
			// For example, 3 files with destdir build/classes log "Compiling 3 source files to
			// build/classes".
			log(new StringBuilder("Compiling ")
			.append(compileList.length)
			.append(" source file")
			.append(compileList.length == 1?"":"s")
			.append(getDestdir() != null?new StringBuilder(" to ").append(getDestdir()).toString() : "")
			.toString());

			
			
			if (listFiles) {
				for (int i = 0; i < compileList.length; i++) {
					final String filename = compileList[i].getAbsolutePath();
					log(filename);
				}
			}

			CompilerAdapter adapter = null;
			
			try {
				adapter = CompilerAdapterFactory
				.getCompiler(compilerImpl, this);
			} catch ( BuildException e ){
				// The fallback applies only when the cause is ClassNotFoundException and the
				// Eclipse adapter was requested; any other failure rethrows the original
				// exception.
				if(e.getCause() instanceof ClassNotFoundException){
					if(getCompiler().equals("org.eclipse.jdt.core.JDTCompilerAdapter")){
						adapter = getNewEclipseAdapter();
					}
				}
				if ( adapter == null ){
					throw e;
				}
			}
			adapter.setJavac(this);

			if (!adapter.execute()) {
				if (failOnError) {
					throw new BuildException(FAIL_MSG, getLocation());
				} else {
					// The build continues.
					log(FAIL_MSG, Project.MSG_ERR);
				}
			}
		}
	}
	public CompilerAdapter getNewEclipseAdapter() {
		try {
			// This needs an accessible no-argument constructor, and any reflective failure is
			// wrapped in BuildException.
			return (CompilerAdapter) eclipseAdapterClass.newInstance();
		}catch (Exception e){
			throw new BuildException(e);
		}
	}
	
}
