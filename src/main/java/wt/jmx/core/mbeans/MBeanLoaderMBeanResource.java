/*
 * Supplies the default-locale text for the MBeanLoaderMBean management interface: a description of
 * the interface, its attribute accessors and its operations, plus display names and descriptions
 * for operation parameters. All strings sit in one static two-column table that getContents hands
 * to ListResourceBundle, which builds its key map from it the first time any key is requested. The
 * empty _en, _en_GB and _en_US bundles hold nothing of their own, so lookups for those locales
 * fall back through the ResourceBundle parent chain to this table. A key missing everywhere makes
 * ResourceBundle.getString throw MissingResourceException rather than return null.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Base bundle of the MBeanLoaderMBeanResource family; ResourceBundle.getBundle finds the
 * locale-suffixed subclasses from the same base name, and their empty tables leave every key to
 * this one. A translation would be a sibling class whose contents reuse the keys below and list
 * only the entries whose text differs, because any key it leaves out still resolves here.
 */
public class MBeanLoaderMBeanResource extends ListResourceBundle
{
    /**
     * Returns the shared static array itself rather than a copy. ListResourceBundle reads it once
     * to build its own map, so changes made to the array after a bundle's first lookup are not
     * seen by that bundle.
     */
    @Override
    public Object[][] getContents() {
        // No row may have a null key or value: ListResourceBundle throws NullPointerException
        // while building its map from this array, so the first lookup of any key would fail.
        return contents;
    }

    /**
     * Each row is {key, text}. A key joins the method name and each parameter type, with dots in
     * type names turned into underscores, using double underscores, then ends in __descr,
     * __param_N__descr or __param_N__name, where N counts parameters from zero. For example,
     * addAndNameMBean(String, String) gives
     * addAndNameMBean__java_lang_String__java_lang_String__param_1__name, which maps to
     * relativeObjectName. A method with no parameters ends right after its name, as in
     * getName__descr. Because each key spells out a full signature, overloads such as the two
     * removeObject methods get separate entries, and changing a signature means renaming its keys
     * to match.
     */
    static final Object[][] contents = { { "MBeanLoaderMBean__descr",
        "Provides persistence (load/store ability) for a set of JMX management beans" },
        { "addAndNameMBean__java_lang_String__java_lang_String__descr",
            "Instantiate an MBean and register it under an ObjectName relative to this loader's BaseObjectName." },
        { "addAndNameMBean__java_lang_String__java_lang_String__param_0__descr", "Name of class to instantiation" },
        { "addAndNameMBean__java_lang_String__java_lang_String__param_0__name", "classname" },
        { "addAndNameMBean__java_lang_String__java_lang_String__param_1__descr",
            "String to extend BaseObjectName by to obtain an ObjectName for the new MBean" },
        { "addAndNameMBean__java_lang_String__java_lang_String__param_1__name", "relativeObjectName" },
        { "addInjectionTargetMBean__javax_management_ObjectName__descr",
            "Add an ObjectName to this loader's set of injection targets" },
        { "addInjectionTargetMBean__javax_management_ObjectName__param_0__descr",
            "ObjectName to add to this loader's set of injection targets" },
        { "addInjectionTargetMBean__javax_management_ObjectName__param_0__name", "objectName" },
        { "addObject__java_lang_String__descr",
            "Instantiate an object of the specified classname and add it to the set of objects controlled (and saved) by this loader." },
        { "addObject__java_lang_String__java_lang_String__descr",
            "Instantiate an object of the specified classname and add it to the set of objects controlled (and saved) by this loader." },
        { "addObject__java_lang_String__java_lang_String__param_0__descr", "Name of class to instantiation" },
        { "addObject__java_lang_String__java_lang_String__param_0__name", "classname" },
        { "addObject__java_lang_String__java_lang_String__param_1__descr",
            "Single string to be passed to the class constructor" },
        { "addObject__java_lang_String__java_lang_String__param_1__name", "constructorStringArgument" },
        { "addObject__java_lang_String__param_0__descr", "Name of class to instantiation" },
        { "addObject__java_lang_String__param_0__name", "classname" },
        { "addSubloader__java_lang_String__descr",
            "Instantiate a loader with the given name and add it to the set of objects controlled (and saved) by this loader" },
        { "addSubloader__java_lang_String__param_0__descr",
            "Name to give new loader (must be unique amongst loaders directly managed by this loader)" },
        { "addSubloader__java_lang_String__param_0__name", "name" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__descr", "E-mail the raw MBean config file" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__descr",
            "E-mail the styled MBean config file" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_0__descr",
            "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_0__name",
            "addressesOrEmailList" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_1__descr",
            "Subject to give e-mail" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_1__name",
            "subject" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_2__descr",
            "Reference (URL, file, or resource) to XSLT stylesheet to apply" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_2__name",
            "xslt" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_3__descr",
            "Whether to apply XSLT or just insert a processing instruction for it" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_3__name",
            "applyXslt" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__param_0__descr",
            "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__param_0__name", "addressesOrEmailList" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__param_1__descr", "Subject to give e-mail" },
        { "emailMBeanConfigFile__java_lang_String__java_lang_String__param_1__name", "subject" },
        { "getBaseObjectName__descr",
            "Object name under which loaded (non-loader) objects will be located; null indicates that the default Windchill domain" },
        { "getInjectionTargetMBeans__descr",
            "ObjectNames that are targeted for injection by this loader. MBean attributes of such targets that are both readable and writable are saved and restored by this loader. This loader does not, however, control the lifecycle of these targets." },
        { "getLoadedObjectNames__descr", "Known ObjectNames of MBeans currently loaded by this loader" },
        { "getLoadedObjectNames__java_lang_String__descr",
            "Known ObjectNames of MBeans currently loaded by this loader that implement or extend the specified class" },
        { "getLoadedObjectNames__java_lang_String__param_0__descr",
            "Name of class which MBeans must implement or extend to be represented in the results" },
        { "getLoadedObjectNames__java_lang_String__param_0__name", "classname" },
        { "getMBeanConfigFileCheckInterval__descr",
            "Interval (in seconds) at which MBeanConfigFileRef will be checked for updates; disabled if non-positive" },
        { "getMBeanConfigFileRef__descr",
            "Reference (URL, file path, or resource path) of file from which MBeans will be loaded" },
        { "getMBeanConfigFileURLString__descr", "URL from which MBeans will be loaded" },
        { "getName__descr", "Name of loader" },
        { "getNumberOfObjectsLoaded__descr", "Number of objects currently loaded by this loader" },
        { "getTimeLoaded__descr", "Time MBean configuration completed loading; null during reload()" },
        { "getTimeStarted__descr", "Time MBean was last started; null if stopping or not started" },
        { "isInjectionTargetMBean__javax_management_ObjectName__descr",
            "Determines whether a given ObjectName is currently an injection target of this loader." },
        { "isInjectionTargetMBean__javax_management_ObjectName__param_0__descr",
            "ObjectName to determine injection target status of" },
        { "isInjectionTargetMBean__javax_management_ObjectName__param_0__name", "targetObjectName" },
        { "isStarted__descr",
            "Whether this MBean is currently started, i.e. start() has been called more recently than stop()." },
        { "reload__descr", "Reload MBeans from configuration file" },
        { "removeInjectionTargetMBean__javax_management_ObjectName__descr",
            "Remove an ObjectName from this loader's set of injection targets" },
        { "removeInjectionTargetMBean__javax_management_ObjectName__param_0__descr",
            "ObjectName to remove from this loader's set of injection targets" },
        { "removeInjectionTargetMBean__javax_management_ObjectName__param_0__name", "objectName" },
        { "removeObject__javax_management_ObjectName__boolean__descr",
            "Remove the object with the given object name from the set of objects controlled by this loader" },
        { "removeObject__javax_management_ObjectName__boolean__param_0__descr",
            "ObjectName of object to remove from control of this loader" },
        { "removeObject__javax_management_ObjectName__boolean__param_0__name", "objectName" },
        { "removeObject__javax_management_ObjectName__boolean__param_1__descr", "Whether the object should also be destroyed" },
        { "removeObject__javax_management_ObjectName__boolean__param_1__name", "destroy" },
        { "removeObject__javax_management_ObjectName__descr",
            "Remove the object with the given object name from the set of objects controlled by this loader but do not destroy the object" },
        { "removeObject__javax_management_ObjectName__param_0__descr",
            "ObjectName of object to remove from control of this loader" },
        { "removeObject__javax_management_ObjectName__param_0__name", "objectName" },
        { "saveACopyAs__java_lang_String__descr",
            "Save MBean configuration to a different file than that currently used (but leave MBeanConfigFileRef unchanged)" },
        { "saveACopyAs__java_lang_String__param_0__descr",
            "Reference (URL, file path, or resource path) of file to which MBeans will be saved" },
        { "saveACopyAs__java_lang_String__param_0__name", "mbeanConfigFileRef" },
        { "saveAs__java_lang_String__descr",
            "Save MBean configuration to a different file than that currently used and reset MBeanConfigFileRef to this new file" },
        { "saveAs__java_lang_String__param_0__descr",
            "Reference (URL, file path, or resource path) of file to which MBeans will be saved" },
        { "saveAs__java_lang_String__param_0__name", "mbeanConfigFileRef" }, { "save__descr", "Save MBean configuration to file" },
        { "sendMBeanConfigFileToSupport__long__java_lang_String__descr", "Send the raw MBean config file to support" },
        { "sendMBeanConfigFileToSupport__long__java_lang_String__param_0__descr",
            "Existing technical support call number to associate this data with" },
        { "sendMBeanConfigFileToSupport__long__java_lang_String__param_0__name", "callNumber" },
        { "sendMBeanConfigFileToSupport__long__java_lang_String__param_1__descr", "Description to give data" },
        { "sendMBeanConfigFileToSupport__long__java_lang_String__param_1__name", "description" },
        { "setMBeanConfigFileCheckInterval__int__descr",
            "Interval (in seconds) at which MBeanConfigFileRef will be checked for updates; disabled if non-positive" },
        { "setMBeanConfigFileCheckInterval__int__param_0__name", "mbeanConfigFileCheckIntervalInSeconds" },
        { "setMBeanConfigFileRef__java_lang_String__descr",
            "Reference (URL, file path, or resource path) of file from which MBeans will be loaded" },
        { "setMBeanConfigFileRef__java_lang_String__param_0__name", "mbeanConfigFileRef" },
        { "start__descr", "Initialize this loader (normally only used internally)" },
        { "stop__descr", "Stop this loader (normally only used internally)" },
        { "viewMBeanConfigFile__descr", "View the MBean config file" } };

}
