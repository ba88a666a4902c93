/*
 * Ant task that fails the build when the class named by the db.driver property cannot be loaded,
 * logging a hint to put the driver under platformhome/lib/dbdriver. With db.driver unset it does
 * nothing.
 */
package de.hybris.ant.taskdefs;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DbDriverValidator extends Task {

    private static final Logger LOG = Logger.getLogger(DbDriverValidator.class);

    @Override
    public void execute() throws BuildException {
        final String dbDriver = getProject().getProperty("db.driver");
        if(dbDriver == null){
            return;
        }

        try {
            // Passing false loads the class without running its static initializers, so only its
            // presence is checked.
            Class.forName(dbDriver, false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            final String dbDriverPath = getProject().getProperty("platformhome") + "/lib/dbdriver";
            LOG.error("Database driver - " + dbDriver + " could not be found. Make sure you have it under " + dbDriverPath);
            throw new BuildException(e.getMessage());
        }
    }
}
