/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element of an items.xml file.
 */
@XmlRootElement(name = "items")
@XmlAccessorType(XmlAccessType.FIELD)
public class Items
{
	protected ItemtypesType itemtypes;
	protected RelationsType relations;

	public ItemtypesType getItemtypes()
	{
		return itemtypes;
	}

	public RelationsType getRelations()
	{
		return relations;
	}
}
