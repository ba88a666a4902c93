/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The itemtypes element: type groups and item types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemtypesType
{
	protected List<TypeGroupType> typegroup = new ArrayList<>();
	protected List<ItemtypeType> itemtype = new ArrayList<>();

	public List<TypeGroupType> getTypegroup()
	{
		return typegroup;
	}

	public List<ItemtypeType> getItemtype()
	{
		return itemtype;
	}
}
