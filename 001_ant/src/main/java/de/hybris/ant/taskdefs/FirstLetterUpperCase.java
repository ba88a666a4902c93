/*
 * Ant task that rewrites the project property named by its property attribute with the first
 * character upper-cased, so "core" becomes "Core". Nothing happens when the attribute is missing
 * or the property is unset or empty.
 */
package de.hybris.ant.taskdefs;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class FirstLetterUpperCase extends Task {

    String property;

    @Override
    public void init() {
        super.init();
    }

    public void setProperty(final String property) throws BuildException {
        this.property = property;
    }

    @Override
    public void execute() throws BuildException {

        if (property != null) {
            String propertyValue = getProject().getProperty(property);
            if (propertyValue != null && !propertyValue.isEmpty()) {
                String newValue = propertyValue.substring(0, 1).toUpperCase() + propertyValue.substring(1);
                getProject().setProperty(property, newValue);
            }
        }
    }
}
