/*
 * Checks items.xml files for item types and many-to-many relations that have no deployment of
 * their own. A deployment counts as present when it is given either as the deployment attribute or
 * as a deployment child element in the JAXB content. Each offending type or relation is registered
 * as an error naming its code and file path.
 */
package de.hybris.ant.taskdefs.compiling.checkitemsxml;

import de.hybris.bootstrap.typesystem.jaxb.ItemtypeType;
import de.hybris.bootstrap.typesystem.jaxb.RelationElementType;
import de.hybris.bootstrap.typesystem.jaxb.RelationType;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.JAXBElement;

public class CheckDeployments extends AbstractCheckItemsXml {

    public CheckDeployments() {
        super(true, true);
    }

    @Override
    protected void checkRelationTypes(final String extName, final Iterable<RelationType> relations) {
        for (final RelationType relationType : relations) {
            // Relations without content have no source or target elements to inspect, so they are
            // skipped.
            if (relationType.getContent() != null) {
                checkRelationType(extName, relationType);
            }
        }
    }

    private void checkRelationType(final String extName, final RelationType relationType) {
        boolean sourceIsMany = false;
        boolean targetIsMany = false;
        for (final Serializable s : relationType.getContent()) {
            // Only JAXB-wrapped children carry an element name. The relation counts as
            // many-to-many only when both sourceElement and targetElement have cardinality "many",
            // so one-to-many relations are never reported.
            if (s instanceof JAXBElement element) {
                if ("sourceElement".equals(element.getName().getLocalPart())
                        && "many".equals(((RelationElementType) element.getValue()).getCardinality())) {
                    sourceIsMany = true;
                }
                if ("targetElement".equals(element.getName().getLocalPart())
                        && "many".equals(((RelationElementType) element.getValue()).getCardinality())) {
                    targetIsMany = true;
                }
            }
        }
        if (sourceIsMany && targetIsMany) {
            registerErrorWhenNoDeployment(relationType, extName);
        }
    }

    private void registerErrorWhenNoDeployment(final RelationType relationType, final String extName) {
        final boolean deployment = relationType.getDeployment() != null;
        final boolean deploymentInContent = searchForDeploymentInContent(relationType.getContent());
        if (!deploymentInContent && !deployment) {
            registerError("No deployment defined for relation " + relationType.getCode() + " in file: " + extName);
        }
    }

    @Override
    protected void checkItemTypes(final String extname, final Iterable<ItemtypeType> itemTypes) {
        for (final ItemtypeType itemtypeType : itemTypes) {
            // A deployment is required only for autocreated, non-jalo-only types whose abstract
            // flag is absent or false.
            if (isTypeNotJaloOnly(itemtypeType)  && itemtypeType.isAutocreate() && (itemtypeType.isAbstract() == null || !itemtypeType.isAbstract()) ) {
                final boolean deployment = itemtypeType.getDeployment() != null;
                boolean deploymentInContent = false;
                if (itemtypeType.getContent() != null) {
                    deploymentInContent = searchForDeploymentInContent(itemtypeType.getContent());
                }

                // A type with no extends, a blank extends, or one extending GenericItem in any
                // letter case is flagged. For example, extends="Product" is never reported,
                // whatever its deployment.
                final boolean extendsGenericItem = checkIfTypeExtendsGenericItem(itemtypeType);

                if (extendsGenericItem && !deploymentInContent && !deployment) {
                    registerError("No deployment defined for non-abstract itemType " + itemtypeType.getCode() + " in file: " + extname);
                }

            }
        }
    }

    private boolean isTypeNotJaloOnly(final ItemtypeType type) {
        // An absent jaloonly flag counts as false.
        return type.isJaloonly() == null || type.isJaloonly() == Boolean.FALSE;
    }

    private boolean checkIfTypeExtendsGenericItem(final ItemtypeType itemtypeType) {
        return "GenericItem".equalsIgnoreCase(itemtypeType.getExtends()) || itemtypeType.getExtends() == null || itemtypeType.getExtends().trim().isEmpty();
    }

    private boolean searchForDeploymentInContent(final List<Serializable> content) {
        boolean deploymentInContent = false;
        for (final Serializable o : content) {
            // Stops at the first child element named "deployment"; its content is not inspected.
            if (o instanceof JAXBElement && "deployment".equals(((JAXBElement) o).getName().getLocalPart())) {
                deploymentInContent = true;
                break;
            }
        }
        return deploymentInContent;
    }

}
