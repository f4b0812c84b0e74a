package wt.jmx.core.mbeans;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * An MBean that holds a set of MBean object names and attribute names, for purposes of obtaining the
 * values of these attributes, e.g. for logging and e-mailing.
 */
public interface InfoMBean extends SelfEmailingMBean {
    /**
     * @return structured representation of items to be obtained; see {@link #getInfoItemsAsStrings}
     * for alternate string representation
     */
    public TabularData getInfoItemsAsOpenData() throws OpenDataException;

    /**
     * @return String representation of items to be obtained; format is:
     * <code>[index] mbeanObjectName mbeanAttributeName (displayName)</code>
     */
    public String[] getInfoItemsAsStrings();

    /**
     * @return String preview representation of data currently selected by info items
     */
    public String[] getInfoItemsPreview();

    /**
     * @return Name of custom delegate factory class. <b>This attribute is no longer used and its
     * functionality has been superseded by {@link #getCustomDelegateFactoryNames()}.</b>
     * @deprecated Use {@link #getCustomDelegateFactoryNames}
     */
    @Deprecated
    public String getCustomDelegateFactoryClass();

    /**
     * @param customDelegateFactoryClassname Name of custom delegate factory class; class must
     * implement {@link InfoDelegateFactory}; <b>this attribute is no longer used and its
     * functionality has been superseded by {@link #getCustomDelegateFactoryNames()}.</b>
     * @deprecated Use {@link #addCustomDelegateFactory}
     */
    @Deprecated
    public void setCustomDelegateFactoryClass(String customDelegateFactoryClassname)
            throws ClassCastException, ClassNotFoundException, IllegalAccessException, InstantiationException;

    /**
     * @return Names of custom delegate factories attached to this MBean
     */
    public String[] getCustomDelegateFactoryNames();

    /**
     * @return Names and class of custom delegates
     */
    public TabularData getCustomDelegateFactoryData() throws OpenDataException;

    /**
     * Add custom delegate factory instance and associate it with the given name
     * @param factoryName Name to associate with custom delegate factory; will use factoryClass if
     * this is {@code null}
     * @param factoryClass Name of custom delegate factory class; class must implement
     * {@link InfoDelegateFactory}
     * @throws ClassNotFoundException Thrown if factory class cannot be found
     * @throws InstantiationException Thrown if factory class cannot be instantiated
     * @throws IllegalAccessException Thrown if factory class cannot be instantiated
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void addCustomDelegateFactory(String factoryName, String factoryClass)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException;

    /**
     * Remove the custom delegate factory with the specified name
     * @param factoryName Name of custom delegate factory to remove
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void removeCustomDelegateFactory(String factoryName);

    /**
     * Add item to end of list of those to be obtained
     * @param mbeanObjectName ObjectName (or ObjectNamePattern) of MBean(s) from which to obtain data
     * @param mbeanAttributeName Name of attribute in 'mbeanObjectName' to obtain; can use
     * <code>.itemName</code>-style suffixes to select fields from composite values
     * @param displayName Display name to use for this item; used when <code>UseShortFormat</code> is
     * false and <code>FormatString</code> is {@code null}
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void addInfoItem(ObjectName mbeanObjectName, String mbeanAttributeName, String displayName);

    /**
     * Insert item into list of those to be obtained
     * @param infoItemIdx Index of item to insert in front of
     * @param mbeanObjectName ObjectName (or ObjectNamePattern) of MBean(s) from which to obtain data
     * @param mbeanAttributeName Name of attribute in 'mbeanObjectName' to obtain; can use
     * <code>.itemName</code>-style suffixes to select fields from composite values
     * @param displayName Display name to use for this item; used when <code>UseShortFormat</code> is
     * false and <code>FormatString</code> is {@code null}
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void insertInfoItem(
            int infoItemIdx,
            ObjectName mbeanObjectName,
            String mbeanAttributeName,
            String displayName);

    /**
     * Add item to end of list of those to be obtained
     * @param infoItemIdx Index of item to change
     * @param displayName Display name to use for this item; used when <code>UseShortFormat</code> is
     * false and <code>FormatString</code> is {@code null}
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void changeInfoItemDisplayName(int infoItemIdx, String displayName);

    /**
     * Remove item from list of those to be obtained
     * @param infoItemIdx Index of item to remove
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void removeInfoItem(int infoItemIdx);

    /**
     * Remove all items from list of those to be obtained
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void removeInfoItems();
}
