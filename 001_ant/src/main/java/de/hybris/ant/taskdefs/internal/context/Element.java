/*
 * Chainable node for building nested elements, where grouped addition defaults to plain
 * addElement.
 */
package de.hybris.ant.taskdefs.internal.context;

public interface Element {

  Element setAttribute(String attribute, String value);

  default Element addElementInGroup(String elementName) {
    return addElement(elementName);
  }

  Element addElement(String elementName);
}
