/*
 * Ant task that writes every project property whose key starts with a configured prefix into a
 * properties-style file at a target directory. execute delegates to process, which first checks
 * that targetPath, targetFileName and propertyFilter were all set. It then strips the prefix from
 * each matching key, writes key=value lines to a temp file and copies that file to
 * targetPath/targetFileName. Backslashes in property values are turned into forward slashes before
 * writing.
 */
package de.hybris.ant.taskdefs;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CorePropertiesExposer extends Task {

    private static final Logger LOG = Logger.getLogger(CorePropertiesExposer.class);

    private static final String ENCODING = "UTF-8";
    private String targetPath;
    private String targetFileName;
    private String propertyFilter;

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public void setPropertyFilter(String propertyFilter) {
        this.propertyFilter = propertyFilter;
    }

    @Override
    public void execute() throws BuildException {

        try {
            // Write and copy errors are caught inside process, so an IOException here can only
            // come from creating the temp file. It is rethrown as a BuildException so the build
            // fails.
            process(CorePropertiesExposer.class);
        } catch (IOException e) {
            throw new BuildException(e);
        }

    }

    void process(Class clazz) throws IOException {
        // Each missing attribute raises IllegalArgumentException before anything is logged or
        // written.
        Preconditions.checkArgument(targetPath != null);
        Preconditions.checkArgument(propertyFilter != null);
        Preconditions.checkArgument(targetFileName != null);


        logInfo("#==============================================================================================");
        logInfo("Copying platform properties with mask [" + propertyFilter + "] to target core+ artifact  " + targetPath + "/"
                + targetFileName);
        logInfo("#==============================================================================================");

        Map<String, Object> props = getProperties();

        File tempFile = createTempFile();

        List<String> result = new ArrayList<>(props.size());

        // Output order follows the property map's iteration order. Example with filter "core.":
        // key "core.data.dir" and value "C:\data" become the line "data.dir=C:/data". A key equal
        // to the filter yields an empty key.
        for (String key : props.keySet()) {
            if (key.startsWith(propertyFilter)) {
                result.add(Joiner.on("=").join(key.substring(propertyFilter.length()), decorateValue((String) props.get(key))));
            }
        }

        // The lines go to a temp file first, and only that file is copied to the target, then removed.
        // Write and copy failures are only logged, so the build carries on.
        try {
            FileUtils.writeLines(tempFile, ENCODING, result);
        } catch (IOException e) {
            logError("Error while writing properties into temp file ", e);
        }

        try {
            File targetFile = createTargetFile();
            FileUtils.copyFile(tempFile, targetFile);
            LOG.info("Successfully written " + targetFile);
        } catch (IOException e) {
            logError("Error while coping target file <" + targetFileName + "> file to <" + targetPath + "> ", e);
        }
        FileUtils.deleteQuietly(tempFile);

    }

    File createTargetFile()
    {
        return new File(targetPath, targetFileName);
    }

    File createTempFile() throws IOException {
        // File.createTempFile needs a prefix of at least three characters, so a target file name
        // shorter than that throws IllegalArgumentException. The suffix is appended without a dot.
        return File.createTempFile(targetFileName, "coremodule-props");
    }

    private String decorateValue(String value) {
        return FilenameUtils.separatorsToUnix(value);
    }

    Map<String, Object> getProperties() {
        return getProject().getProperties();
    }

    private void logError(String s, IOException e) {
        LOG.error(s, e);
    }

    private void logInfo(String s) {
        LOG.info(s);
    }
}
