/*
 * Supplies the JMX description texts for the InfoMBean interface as a ListResourceBundle, keyed by
 * one string per interface description, operation, attribute and parameter. Each entry pairs a key
 * that encodes a method's name and parameter types with the text or parameter name to show for it.
 * The three locale subclasses add no entries of their own, so lookups for English locales fall
 * back through the standard ResourceBundle parent chain to the entries here.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Extending ListResourceBundle means the platform calls getContents and builds the key-to-value
 * map from the returned pairs, so lookups need no file on the class path and each value here is a
 * String.
 */
public class InfoMBeanResource extends ListResourceBundle {
    /**
     * Keys spell a method's name followed by each parameter type with dots turned into
     * underscores, all joined by double underscores; for example addInfoItem(ObjectName, String,
     * String) becomes
     * addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String. A suffix then
     * picks the text: __descr for the operation or attribute, and __param_N__name or
     * __param_N__descr for parameter N counted from 0. Attribute getters and setters use their own
     * method names, such as getInfoItemsPreview__descr, and InfoMBean__descr describes the
     * interface itself. Changing a signature in InfoMBean changes its key, so the entries here
     * must be renamed with it.
     */
    static final Object[][] contents = new Object[][] {
            { "InfoMBean__descr",
              "Allows a set of MBean object names and attribute names to be specified for purposes of "
                      + "obtaining these later, e.g. to output to logs, e-mail, etc." },
            { "addCustomDelegateFactory__java_lang_String__java_lang_String__descr",
              "Add custom delegate factory instance and associate it with the given name." },
            { "addCustomDelegateFactory__java_lang_String__java_lang_String__param_0__name", "factoryName" },
            { "addCustomDelegateFactory__java_lang_String__java_lang_String__param_0__descr",
              "Name to associate with custom delegate factory; will use factoryClass if this is null" },
            { "addCustomDelegateFactory__java_lang_String__java_lang_String__param_1__name", "factoryClass" },
            { "addCustomDelegateFactory__java_lang_String__java_lang_String__param_1__descr",
              "Name of custom delegate factory class; class must implement InfoDelegateFactory" },
            { "addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__descr",
              "Add item to end of list of those to be obtained" },
            { "addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_0__name",
              "mbeanObjectName" },
            { "addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_0__descr",
              "ObjectName (or ObjectNamePattern) of MBean(s) from which to obtain data" },
            { "addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_1__name",
              "mbeanAttributeName" },
            { "addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_1__descr",
              "Name of attribute in 'mbeanObjectName' to obtain; can use .itemName-style suffixes to select "
                      + "CompositeData fields" },
            { "addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_2__name",
              "displayName" },
            { "addInfoItem__javax_management_ObjectName__java_lang_String__java_lang_String__param_2__descr",
              "Display name to use for this item; used when UseShortFormat is false and FormatString is "
                      + "unspecified" },
            { "changeInfoItemDisplayName__int__java_lang_String__descr",
              "Add item to end of list of those to be obtained" },
            { "changeInfoItemDisplayName__int__java_lang_String__param_0__name", "infoItemIdx" },
            { "changeInfoItemDisplayName__int__java_lang_String__param_0__descr", "Index of item to change" },
            { "changeInfoItemDisplayName__int__java_lang_String__param_1__name", "displayName" },
            { "changeInfoItemDisplayName__int__java_lang_String__param_1__descr",
              "Display name to use for this item; used when UseShortFormat is false and FormatString is "
                      + "unspecified" },
            { "getCustomDelegateFactoryClass__descr",
              "THIS ATTRIBUTE IS OBSOLETE (since one can now have multiple custom delegate factories) and is "
                      + "retained purely for backwards compatibility." },
            { "getCustomDelegateFactoryData__descr", "Names and class of custom delegates" },
            { "getCustomDelegateFactoryNames__descr", "Names of custom delegate factories attached to this MBean" },
            { "getInfoItemsAsOpenData__descr",
              "Structured representation of items to be obtained; see InfoItemsAsStrings for alternate string "
                      + "representation" },
            { "getInfoItemsAsStrings__descr",
              "String representation of items to be obtained; format is: "
                      + "[index] mbeanObjectName mbeanAttributeName (displayName)" },
            { "getInfoItemsPreview__descr", "String preview representation of data currently selected by info items" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__descr",
              "Insert item into list of those to be obtained" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_0__name",
              "infoItemIdx" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_0__descr",
              "Index of item to insert in front of" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_1__name",
              "mbeanObjectName" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_1__descr",
              "ObjectName (or ObjectNamePattern) of MBean(s) from which to obtain data" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_2__name",
              "mbeanAttributeName" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_2__descr",
              "Name of attribute in 'mbeanObjectName' to obtain; can use .itemName-style suffixes "
                      + "to select CompositeData fields" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_3__name",
              "displayName" },
            { "insertInfoItem__int__javax_management_ObjectName__java_lang_String__java_lang_String__param_3__descr",
              "Display name to use for this item; used when UseShortFormat is false and FormatString is "
                      + "unspecified" },
            { "removeCustomDelegateFactory__java_lang_String__descr",
              "Remove the custom delegate factory with the specified name" },
            { "removeCustomDelegateFactory__java_lang_String__param_0__name", "factoryName" },
            { "removeCustomDelegateFactory__java_lang_String__param_0__descr",
              "Name of custom delegate factory to remove" },
            { "removeInfoItem__int__descr", "Remove item from list of those to be obtained" },
            { "removeInfoItem__int__param_0__name", "infoItemIdx" },
            { "removeInfoItem__int__param_0__descr", "Index of item to remove" },
            { "removeInfoItems__descr", "Remove all items from list of those to be obtained" },
            { "setCustomDelegateFactoryClass__java_lang_String__descr",
              "THIS ATTRIBUTE IS OBSOLETE (since one can now have multiple custom delegate factories) "
                      + "and is retained purely for backwards compatibility" },
            { "setCustomDelegateFactoryClass__java_lang_String__param_0__name", "customDelegateFactoryClassname" },
    };

    /**
     * Returns the shared static array itself rather than a copy; ListResourceBundle reads it when
     * it first loads its contents.
     */
    public Object[][] getContents() {
        return contents;
    }
}
