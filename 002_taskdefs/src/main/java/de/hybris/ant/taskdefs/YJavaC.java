package de.hybris.ant.taskdefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapterFactory;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.LoaderUtils;

/**
 * Javac task that avoids the Eclipse compiler adapter and UTF encodings on IBM JVMs and splits compiler arguments of
 * the form "-name=value" into separate arguments.
 */
public class YJavaC extends Javac {
    private static final String ORG_ECLIPSE_JDT_CORE_JDTCOMPILER_ADAPTER = "org.eclipse.jdt.core.JDTCompilerAdapter";
    private static final String FAIL_MSG = "Compile failed; see the compiler error output for details.";
    private static final Class<?> eclipseAdapterClass;
    /**
     * Static, so each warning is printed at most once per JVM, across all task instances.
     */
    private static boolean warnedBecauseOfJavac = false;
    private static boolean warnedBecauseOfEncoding = false;

    static {
        // The Eclipse adapter class must be on this class's classpath: if it is missing, loading
        // YJavaC fails with a BuildException before any task runs.
        try {
            eclipseAdapterClass = Class.forName(ORG_ECLIPSE_JDT_CORE_JDTCOMPILER_ADAPTER);
        } catch (ClassNotFoundException e) {
            throw new BuildException(e);
        }
    }

    @Override
    public void setCompiler(String compilerName) {
        String compiler = compilerName;
        // Matching ignores case here, so any spelling of the adapter name is replaced on IBM JVMs.
        if (ORG_ECLIPSE_JDT_CORE_JDTCOMPILER_ADAPTER.equalsIgnoreCase(compiler) && isIBMJvm()) {
            if (!warnedBecauseOfJavac) {
                warnedBecauseOfJavac = true;
                System.out
                        .println("You are using an IBM JDK and try to use the Eclipse JDTCompilerAdapter. Switching to default 'javac' modern compiler");
            }
            // switch back to default modern compiler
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
        Path path = super.createCompilerClasspath();
        if (ORG_ECLIPSE_JDT_CORE_JDTCOMPILER_ADAPTER.equals(getCompiler())) {
            path.setLocation(LoaderUtils.getClassSource(eclipseAdapterClass));
        }
        return path;
    }

    @Override
    public void setEncoding(String encoding) {
        // The check ignores case, so "utf-8" is skipped too. A null encoding is passed on to
        // super.
        if (isIBMJvm() && encoding != null && encoding.toUpperCase().contains("UTF")) {
            if (!warnedBecauseOfEncoding) {
                warnedBecauseOfEncoding = true;
                System.out
                        .println("You are using an IBM JDK and try to use UTF8 encoding for java files. Because this leads to problems, we switch back to default.");
            }
            // skip setting UTF encoding
            return;
        }
        super.setEncoding(encoding);
    }

    private boolean isIBMJvm() {
        // Matches "IBM" anywhere in the vendor string, ignoring case.
        return System.getProperty("java.vendor").toUpperCase().contains("IBM");
    }

    @Override
    public String[] getCurrentCompilerArgs() {
        String[] currentCompilerArgs = super.getCurrentCompilerArgs();
        // Null or empty arguments are returned as they are, not replaced by a new array.
        if (currentCompilerArgs == null || currentCompilerArgs.length == 0) {
            return currentCompilerArgs;
        }
        // Each argument expands to one or two entries, and the lists are flattened in their
        // original order.
        List<String> collect = Arrays.stream(currentCompilerArgs)//
                .map(this::splitOnEqualsIfArgument)//
                .collect( //
                        ArrayList<String>::new, //
                        List<String>::addAll, //
                        List<String>::addAll);
        return collect.toArray(new String[0]);
    }

    /**
     * @return list which is guaranteed to be non-empty. If splitting, returns [prefix, rest beyond first '=' if
     *         non-empty]
     */
    private List<String> splitOnEqualsIfArgument(String arg) {
        List<String> argsAfterSplit = new ArrayList<String>(1);
        int indexOfEquals = arg.indexOf("=");
        if ((arg.startsWith("-") || arg.startsWith("--")) // is an argument
                && indexOfEquals != -1) { // should split, else won't modify
            argsAfterSplit.add(arg.substring(0, indexOfEquals));
            String afterEquals = arg.substring(indexOfEquals + 1);
            if (afterEquals.length() > 0) { // can be zero-length beyond equals
                argsAfterSplit.add(afterEquals);
            }
        } else {
            argsAfterSplit.add(arg);
        }
        return argsAfterSplit;
    }

    @Override
    protected void compile() {
        String compilerImpl = getCompiler();
        // With no stale sources there is no log output, and no adapter is created.
        if (compileList.length > 0) {
            logCompilationDetails();
            CompilerAdapter adapter = getAndBindCompilerAdapter(compilerImpl);
            executeCompilerAdapter(adapter);
        }
    }

    private void logCompilationDetails() {
        log("Compiling " + compileList.length + " source file" + (compileList.length == 1 ? "" : "s")
                + (getDestdir() != null ? " to " + getDestdir() : ""));

        if (listFiles) {
            for (int i = 0; i < compileList.length; i++) {
                String filename = compileList[i].getAbsolutePath();
                log(filename);
            }
        }
    }

    private CompilerAdapter getAndBindCompilerAdapter(String compilerImpl) {
        CompilerAdapter adapter = null;
        try {
            adapter = CompilerAdapterFactory.getCompiler(compilerImpl, this);
        } catch (BuildException e) {
            // Fallback for when the factory cannot load the Eclipse adapter by name. The class
            // resolved at class load is instantiated directly instead. This applies only when the
            // configured name matches exactly, case included.
            if (e.getCause() instanceof ClassNotFoundException //
                    && getCompiler().equals(ORG_ECLIPSE_JDT_CORE_JDTCOMPILER_ADAPTER)) {
                adapter = getNewEclipseAdapter();
            }
            if (adapter == null) {
                throw e;
            }
        }
        // The adapter reads sources and options from the bound task, so binding has to happen
        // before executeCompilerAdapter.
        if (adapter != null) {
            adapter.setJavac(this);
        }
        return adapter;
    }

    private CompilerAdapter getNewEclipseAdapter() {
        try {
            return (CompilerAdapter) eclipseAdapterClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new BuildException(e);
        }
    }

    private void executeCompilerAdapter(CompilerAdapter adapter) {
        if (adapter != null) {
            if (!adapter.execute()) {
                failOnError(FAIL_MSG);
            }
        } else {
            throw new BuildException("CompilerAdapter is null", getLocation());
        }
    }

    /**
     * Throw an ant build exception with the specified message if "failOnError" was set to true. Otherwise, just print
     * the error and return.
     *
     * @param msg
     *            the error message for the exception if one is generated.
     */
    private void failOnError(String msg) {
        if (failOnError) {
            throw new BuildException(msg, getLocation());
        } else {
            // We add a (0) priority to this error such that
            // it shows up even when not in verbose mode (the default).
            log(msg, Project.MSG_ERR);
        }
    }
}
