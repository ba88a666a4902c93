package de.hybris.platform.jalo;

/**
 * Test fixture: the interface CheckJaloTypes expects a jalo-only type's jaloclass to implement.
 */
public interface JaloOnlyItem
{
	// marker
}
