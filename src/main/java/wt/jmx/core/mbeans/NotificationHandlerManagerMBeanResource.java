/*
 * Base resource bundle of descriptive texts and parameter names for the
 * NotificationHandlerManagerMBean interface and its operations. Keys join the operation name with
 * its parameter types, dots turned into underscores and parts separated by double underscores,
 * then end in __descr, or in __param_N__descr and __param_N__name for the parameter at zero-based
 * index N. The en, en_GB and en_US variants are empty, so lookups for those locales fall back to
 * these entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class NotificationHandlerManagerMBeanResource extends ListResourceBundle {
   /**
    * For example the key ending in ObjectName__boolean__param_2__name gives "addIfNotExists", the
    * third parameter of the three-argument addNotificationHandler; each overload has its own key
    * set because the parameter types form part of the key.
    */
   static final Object[][] contents = {
//LOCALIZE THIS
      {"NotificationHandlerManagerMBean__descr", "Provides management of e-mail notification MBeans"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__descr", "Add a NotificationHandler MBean and returns its ObjectName"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_0__descr", "Name of new NotificationHandler, must be unique"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_0__name", "handlerName"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_1__descr", "ObjectName (or ObjectName pattern) of MBean(s) to listen to for notifications"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_1__name", "targetMBeanObjectName"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_2__descr", "Whether to produce a notification handler or produce an exception when no MBean matching the specified 'targetMBeanObjectName' parameter is found"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__boolean__param_2__name", "addIfNotExists"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__descr", "Add a NotificationHandler MBean and returns its ObjectName"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__param_0__descr", "Name of new NotificationHandler, must be unique"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__param_0__name", "handlerName"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__param_1__descr", "ObjectName (or ObjectName pattern) of MBean(s) to listen to for notifications; handler is only created if at least one matching MBean is found, else an exception is thrown"},
      {"addNotificationHandler__java_lang_String__javax_management_ObjectName__param_1__name", "targetMBeanObjectName"},
      {"getNotificationHandlerNames__descr", "Names of NotificationHandler MBeans registered with this manager"},
      {"removeNotificationHandler__java_lang_String__descr", "Remove the NotificationHandler MBean with the given name"},
      {"removeNotificationHandler__java_lang_String__param_0__descr", "Name of new NotificationHandler"},
      {"removeNotificationHandler__java_lang_String__param_0__name", "handlerName"},
   };
   public Object[][] getContents() {
      return contents;
   }
}
