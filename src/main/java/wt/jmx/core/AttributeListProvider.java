package wt.jmx.core;

import javax.management.AttributeList;

/**
 * A class implementing this interface provides access to an AttributeList.
 */
public interface AttributeListProvider {
    /**
     * Returns the attribute list this provider gives access to.
     */
    public AttributeList getAttributeList();
}
