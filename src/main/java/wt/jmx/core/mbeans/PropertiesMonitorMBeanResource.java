package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Root bundle of PropertiesMonitorMBean descriptions. Keys join method name and parameter types
 * with double underscores. Locale bundles with no rows fall back here.
 */
public class PropertiesMonitorMBeanResource extends ListResourceBundle 
{
   public PropertiesMonitorMBeanResource()
   {
   }

   @Override
   public Object[][] getContents()
   {
      return contents;
   }

   /**
    * param_N counts parameters from zero. The name shown for param_1 is "newValue", which differs
    * from the Java parameter name. Rows must not be null, and a duplicate key keeps the later row.
    */
   static final Object[][] contents =
   {
      // START GROUP 0
      
      // START GROUP - LOCALIZED Description for MBean
      { "PropertiesMonitorMBean__descr", "Exposes current properties settings" },
      // END GROUP - LOCALIZED Description for MBean

      // START GROUP - LOCALIZED Descriptions for MBean attributes

      // Attribute properties
      { "getProperties__descr", "Current properties represented as sorted key=value Strings" },
      // END GROUP - LOCALIZED Descriptions for MBean attributes

      // START GROUP - LOCALIZED Descriptions for MBean operations
      { "getProperty__java_lang_String__descr", "Retrieves the value of a specified property" },
      { "getProperty__java_lang_String__param_0__descr", "name of property to retrieve" },

      // Param getProperty(propertyName)
      { "getProperty__java_lang_String__param_0__name", "propertyName" },

      { "setProperty__java_lang_String__java_lang_String__descr", "Sets the value of a specified property. Fires attribute change notification against property name (rather than an attribute) if property value is changed." },
      { "setProperty__java_lang_String__java_lang_String__param_0__descr", "name of property to retrieve" },

      // Param setProperty(propertyName)
      { "setProperty__java_lang_String__java_lang_String__param_0__name", "propertyName" },

      { "setProperty__java_lang_String__java_lang_String__param_1__descr", "new value to aassign to property" },

      // Param setProperty(newPropertyValue)
      { "setProperty__java_lang_String__java_lang_String__param_1__name", "newValue" },
      // END GROUP - LOCALIZED Descriptions for MBean operations
      // END GROUP 0

      // START GROUP 1 - LOCALIZED Descriptions for MBean notifications
      // END GROUP 1

      // START GROUP 2 - LOCALIZED MBean Info
      // End Group 2
   };

}
