/*
 * Base Ant task that loads a set of items.xml files with JAXB and passes their item types and
 * relation types to hook methods that subclasses override. execute turns the semicolon-separated
 * extension names and the path pattern into file paths and unmarshals each existing file. It then
 * runs the hooks chosen by the constructor flags, and only afterwards fails the build once if any
 * hook called registerError. Both setExtensionNames and setPattern must be called before execute.
 */
package de.hybris.ant.taskdefs.compiling.checkitemsxml;

import de.hybris.bootstrap.typesystem.jaxb.Items;
import de.hybris.bootstrap.typesystem.jaxb.ItemtypeType;
import de.hybris.bootstrap.typesystem.jaxb.RelationType;
import de.hybris.bootstrap.typesystem.jaxb.TypeGroupType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

public abstract class AbstractCheckItemsXml extends Task {

    /**
     * Resolved paths of the files to check; they are also the keys of the unmarshalled map, so
     * hooks receive the file path as their first argument.
     */
    private final List<String> filenames = new ArrayList<>();
    private String extensionNames;
    private String pattern;
    /**
     * Messages collected by registerError during checking; they are reported together after all
     * files are checked rather than failing at the first one.
     */
    private final List<String> errors = new ArrayList<>();
    private final boolean itemTypesShouldBeChecked;
    private final boolean relationTypesShouldBeChecked;

    /**
     * The two flags pick which hook methods execute calls; a subclass passes the combination it
     * implements.
     */
    public AbstractCheckItemsXml(final boolean itemTypesShouldBeChecked, final boolean relationTypesShouldBeChecked) {
        this.itemTypesShouldBeChecked = itemTypesShouldBeChecked;
        this.relationTypesShouldBeChecked = relationTypesShouldBeChecked;
    }

    @Override
    public void execute() {
        try {
            /* Build the existing items.xml paths from extension names and pattern, resolving properties */
            final PropertyHelper propertyHelper = PropertyHelper.getPropertyHelper(getProject());
            // For each name, "@{extname}" in the pattern is replaced by the name and an escaped
            // "\${" becomes "${", so replaceProperties can then resolve the Ant property. For
            // example, names "a;b" and pattern "x/@{extname}-items.xml" give "x/a-items.xml" and
            // "x/b-items.xml". Paths that do not exist are dropped silently.
            final var itemsXmlPaths = Arrays.stream(extensionNames.split(";"))
                                            .map(extName -> pattern
                                                            .replaceAll("@\\{extname}", extName)
                                                            .replaceAll("\\\\\\$\\{", "\\$\\{")
                                            )
                                            .map(propertyHelper::replaceProperties)
                                            .filter(path -> Files.exists(Path.of(path)))
                                            .collect(Collectors.toList());
            // Adds to the list instead of replacing it, so paths from an earlier execute on the
            // same instance remain.
            filenames.addAll(itemsXmlPaths);

            final var items = unmarshalItemsXmlFile();
            check(items);
        }
        catch (final JAXBException jaxbException) {
            throw new BuildException(jaxbException);
        }

        // Runs outside the try, so errors registered by the hooks are reported only after all
        // checks have finished without a JAXB failure.
        handleRegisteredErrors();
    }

    public List<String> getFilenames() {
        return filenames;
    }

    public void setExtensionNames(final String extensionNames) {
        this.extensionNames = extensionNames;
    }

    public void setPattern(final String pattern) {
        this.pattern = pattern;
    }

    /**
     * Hook called once per file that has a relations element; the default does nothing.
     */
    protected void checkRelationTypes(final String extname, final Iterable<RelationType> relations) {
        /* no default implementation */
    }

    /**
     * Hook called for each file, first with the item types of each type group and then with the
     * top-level item types; the default does nothing.
     */
    protected void checkItemTypes(final String extname, final Iterable<ItemtypeType> itemtypes) {
        /* no default implementation */
    }

    protected void registerError(final String error) {
        errors.add(error);
    }

    private void check(final Map<String, Items> items) {
        if (itemTypesShouldBeChecked) {
            checkItemTypes(items);
        }
        if (relationTypesShouldBeChecked) {
            checkRelationTypes(items);
        }
    }

    /**
     * Runs the relation type checks for each items.xml file.
     */
    private void checkRelationTypes(final Map<String, Items> items) {
        for (final Map.Entry<String, Items> extItems : items.entrySet()) {
            if (extItems.getValue().getRelations() != null) {
                checkRelationTypes(extItems.getKey(), extItems.getValue().getRelations().getRelation());
            }
        }
    }

    /**
     * Runs the item type checks for each items.xml file, including the item types of type groups.
     */
    private void checkItemTypes(final Map<String, Items> items) {
        for (final Map.Entry<String, Items> extItems : items.entrySet()) {
            log("checking file: " + extItems.getKey());
            if (extItems.getValue().getItemtypes() != null) {
                // Each type group's list is passed in a separate call, before the top-level list.
                for (final TypeGroupType typeGroupType : extItems.getValue().getItemtypes().getTypegroup()) {
                    checkItemTypes(extItems.getKey(), typeGroupType.getItemtype());
                }
                checkItemTypes(extItems.getKey(), extItems.getValue().getItemtypes().getItemtype());
            }
        }
    }

    private Map<String, Items> unmarshalItemsXmlFile() throws JAXBException {
        if ((getFilenames() != null) && !getFilenames().isEmpty()) {
            // The context is built from the package of the generated Items class and loaded
            // through that class's loader.
            final JAXBContext jaxbContext = JAXBContext.newInstance(Items.class.getPackage().getName(), Items.class.getClassLoader());
            final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // A HashMap, so the files are checked in no defined order.
            final Map<String, Items> extItems = new HashMap<>();
            for (final String name : getFilenames()) {
                extItems.put(name, (Items) jaxbUnmarshaller.unmarshal(new File(name)));
            }
            return extItems;
        }
        // Reached when no candidate path existed, so a wrong pattern or unknown extension names
        // fail here.
        throw new BuildException("No filename set");
    }

    private void handleRegisteredErrors() {
        if (!errors.isEmpty()) {
            for (final String error : errors) {
                log(error, Project.MSG_ERR);
            }
            throw new BuildException("Errors occured while checking *-items.xml");
        }
    }
}
