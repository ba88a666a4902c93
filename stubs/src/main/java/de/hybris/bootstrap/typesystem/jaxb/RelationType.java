/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;

/**
 * A relation element; its deployment, sourceElement and targetElement children arrive in the content list as
 * JAXBElements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationType
{
	@XmlElementRefs(
	{ @XmlElementRef(name = "deployment", type = JAXBElement.class, required = false),
			@XmlElementRef(name = "sourceElement", type = JAXBElement.class, required = false),
			@XmlElementRef(name = "targetElement", type = JAXBElement.class, required = false) })
	@XmlMixed
	protected List<Serializable> content = new ArrayList<>();
	@XmlAttribute
	protected String code;
	@XmlAttribute
	protected String deployment;

	public List<Serializable> getContent()
	{
		return content;
	}

	public String getCode()
	{
		return code;
	}

	public String getDeployment()
	{
		return deployment;
	}
}
