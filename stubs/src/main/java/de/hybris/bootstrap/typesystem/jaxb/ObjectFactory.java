/*
 * Stand-in for the platform's bootstrap library (not part of this repository): only what the Ant tasks call.
 */
package de.hybris.bootstrap.typesystem.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Lets JAXBContext.newInstance find the items.xml classes by package, and declares the elements that reach the content
 * lists as JAXBElements.
 */
@XmlRegistry
public class ObjectFactory
{
	private static final QName DEPLOYMENT = new QName("", "deployment");
	private static final QName SOURCE_ELEMENT = new QName("", "sourceElement");
	private static final QName TARGET_ELEMENT = new QName("", "targetElement");

	public Items createItems()
	{
		return new Items();
	}

	@XmlElementDecl(namespace = "", name = "deployment", scope = ItemtypeType.class)
	public JAXBElement<DeploymentType> createItemtypeTypeDeployment(final DeploymentType value)
	{
		return new JAXBElement<>(DEPLOYMENT, DeploymentType.class, ItemtypeType.class, value);
	}

	@XmlElementDecl(namespace = "", name = "deployment", scope = RelationType.class)
	public JAXBElement<DeploymentType> createRelationTypeDeployment(final DeploymentType value)
	{
		return new JAXBElement<>(DEPLOYMENT, DeploymentType.class, RelationType.class, value);
	}

	@XmlElementDecl(namespace = "", name = "sourceElement", scope = RelationType.class)
	public JAXBElement<RelationElementType> createRelationTypeSourceElement(final RelationElementType value)
	{
		return new JAXBElement<>(SOURCE_ELEMENT, RelationElementType.class, RelationType.class, value);
	}

	@XmlElementDecl(namespace = "", name = "targetElement", scope = RelationType.class)
	public JAXBElement<RelationElementType> createRelationTypeTargetElement(final RelationElementType value)
	{
		return new JAXBElement<>(TARGET_ELEMENT, RelationElementType.class, RelationType.class, value);
	}
}
