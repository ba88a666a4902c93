/*
 * Checks that each jalo-only item type declaring a jaloclass names a class assignable to
 * JaloOnlyItem. Classes are loaded through this task's class loader without being initialized, and
 * only item types are checked.
 */
package de.hybris.ant.taskdefs.compiling.checkitemsxml;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.hybris.bootstrap.typesystem.jaxb.ItemtypeType;

public class CheckJaloTypes extends AbstractCheckItemsXml {

    public CheckJaloTypes() {
        super(true, false);
    }


    @Override
    protected void checkItemTypes(final String extname, final Iterable<ItemtypeType> itemTypes) {
        // Lazy filtered view that keeps only types with jaloonly true and a jaloclass set.
        final Iterable<ItemtypeType> itemsToCheck = Iterables.filter(itemTypes, toItemsWithOnlyJaloFlagAndProvidedJaloClass);
        // Loaded on every call, empty lists included, so a missing base class registers one error
        // per item type list.
        final Class baseClass = loadClass("de.hybris.platform.jalo.JaloOnlyItem");

        for (final ItemtypeType itemtypeType : itemsToCheck) {
            final Class jaloClass = loadClass(itemtypeType.getJaloclass());
            if (jaloClass != null && baseClass != null && !baseClass.isAssignableFrom(jaloClass)) {
                registerError("Jaloclass " + itemtypeType.getJaloclass() + " does NOT implement JaloOnlyItem interface for jalo only itemType " + itemtypeType.getCode() + " in file: " + extname);
            }
        }
    }

    /**
     * When the class is not found, registers an error and returns null, which makes the caller
     * skip the assignability check for that type.
     */
    private Class loadClass(final String classToLoad) {
        Class resultClass = null;
        try {
            resultClass = Class.forName(classToLoad, false, CheckJaloTypes.class.getClassLoader());
        } catch (final ClassNotFoundException e) {
            registerError("Error loading class: " + classToLoad + ".");
        }
        return resultClass;
    }

    private static final Predicate<ItemtypeType> toItemsWithOnlyJaloFlagAndProvidedJaloClass = new Predicate<ItemtypeType>() {
        @Override
        public boolean apply(final ItemtypeType itemtypeType) {
            return itemtypeType.isJaloonly() != null && itemtypeType.isJaloonly() && itemtypeType.getJaloclass() != null;
        }
    };
}
