/*
 * Supplies the default English text for JMX descriptions, notification messages and validation
 * errors as a ListResourceBundle. Each public constant is a lookup key, which is a short numeric
 * string, and the contents table pairs every one of those keys with its text. Callers therefore
 * pass a constant to ResourceBundle.getString rather than a literal. Some messages hold numbered
 * placeholders such as {0} and {1} that callers fill in. The empty locale-specific subclasses in
 * this package inherit all of these entries through the ResourceBundle parent chain.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class jmxResource extends ListResourceBundle {
   /**
    * Keys are plain numeric strings, and the numbers 8 to 16 are unused. A new constant needs a
    * matching, unused key in the contents table, or ResourceBundle.getString throws
    * MissingResourceException for it.
    */
   public static final String ACTIVATE_OPTIONS_OPERATION_DESCRIPTION = "0";
   public static final String APPENDER_ADDED_NOTIF_DETAIL_MSG = "5";
   public static final String APPENDER_NOTIF_USER_DATA_TYPE_APPENDER_ITEM_DESCR = "19";
   public static final String APPENDER_NOTIF_USER_DATA_TYPE_DESCR = "17";
   public static final String APPENDER_NOTIF_USER_DATA_TYPE_LOGGER_ITEM_DESCR = "18";
   public static final String APPENDER_REMOVED_NOTIF_DETAIL_MSG = "49";
   public static final String CONF_RESET_MSG = "48";
   /**
    * The text for this key takes two arguments: {0} is the setting being changed and {1} is the
    * rejected level value.
    */
   public static final String INVALID_LOG4J_LEVEL_ATTR_VAL_MSG = "20";
   public static final String JMX_APDR_MDC_MAP_TYPE_DESCR = "33";
   public static final String JMX_APDR_NOTIF_INFO_DESCR = "25";
   public static final String JMX_APDR_NOTIF_UDT_LEVEL_ITEM_DESCR = "27";
   public static final String JMX_APDR_NOTIF_UDT_LOGGER_ITEM_DESCR = "29";
   public static final String JMX_APDR_NOTIF_UDT_MDC_ITEM_DESCR = "37";
   public static final String JMX_APDR_NOTIF_UDT_MESSAGE_ITEM_DESCR = "30";
   public static final String JMX_APDR_NOTIF_UDT_NDC_ITEM_DESCR = "32";
   public static final String JMX_APDR_NOTIF_UDT_THREAD_ITEM_DESCR = "28";
   public static final String JMX_APDR_NOTIF_UDT_THROWABLE_ITEM_DESCR = "31";
   public static final String JMX_APDR_NOTIF_USER_DATA_TYPE_DESCR = "26";
   public static final String JMX_APDR_STRING_MAP_ENTRY_KEY_ITEM_DESCR = "35";
   public static final String JMX_APDR_STRING_MAP_ENTRY_TYPE_DESCR = "34";
   public static final String JMX_APDR_STRING_MAP_ENTRY_VALUE_ITEM_DESCR = "36";
   /**
    * The text for this key takes three arguments, in order: the logger name, the old level and the
    * new level.
    */
   public static final String LEVEL_CHANGED_NOTIF_DETAIL_MSG = "21";
   public static final String LEVEL_CHANGED_NOTIF_USER_DATA_TYPE_DESCR = "22";
   public static final String LEVEL_CHANGED_NOTIF_USER_DATA_TYPE_LOGGER_ITEM_DESCR = "23";
   public static final String LEVEL_CHANGED_NOTIF_USER_DATA_TYPE_NEW_LEVEL_ITEM_DESCR = "38";
   public static final String LEVEL_CHANGED_NOTIF_USER_DATA_TYPE_OLD_LEVEL_ITEM_DESCR = "24";
   public static final String LOGGER_INFOS_TYPE_DESCR = "44";
   public static final String LOGGER_INFO_ADDITIVITY_ITEM_DESCR = "42";
   public static final String LOGGER_INFO_APPENDER_NAMES_ITEM_DESCR = "43";
   public static final String LOGGER_INFO_LEVEL_ITEM_DESCR = "41";
   public static final String LOGGER_INFO_NAME_ITEM_DESCR = "40";
   public static final String LOGGER_INFO_PARENT_ITEM_DESCR = "45";
   public static final String LOGGER_INFO_TYPE_DESCR = "39";
   public static final String LOGGER_LEVELS_DATA_TYPE_DESCR = "51";
   public static final String LOGGER_LEVEL_DATA_TYPE_DESCR = "50";
   public static final String LOGGER_REPOSITORY_NOTIF_INFO_DESCRIPTION = "2";
   public static final String MUST_SPECIFY_APPENDER_CLASSNAME = "7";
   public static final String MUST_SPECIFY_APPENDER_NAME = "6";
   public static final String MUST_SPECIFY_LOGGER_NAME = "3";
   public static final String RECONFING_NOTIF_MSG = "46";
   public static final String RECONF_NOTIF_MSG = "4";
   public static final String RESETTING_CONF_MSG = "47";
   public static final String SUCCESSFUL_INVOKE_MESSAGE = "1";
   /**
    * Entries are ordered as strings, so "17" comes before "2". This order does not affect lookup,
    * because ListResourceBundle builds a map from the pairs. Keys must stay unique, since a
    * repeated key would replace the earlier text. Keys "18" and "23" share the same text, as do
    * "33" and "37".
    */
   static final Object[][] contents = new Object[][]{{"0", "Activate the options that were previously set with calls to option setters"}, {"1", "Success"}, {"17", "Related data for log4j appender addition notification"}, {"18", "Name of log4j logger"}, {"19", "Name of log4j appender"}, {"2", "Various log4j configuration change events"}, {"20", "Could not set '{0}'; '{1}' is not a valid log4j log level"}, {"21", "Level of logger {0} changed from \"{1}\" to \"{2}\"."}, {"22", "Related data for log4j logger level change notification"}, {"23", "Name of log4j logger"}, {"24", "Previous level of log4j logger"}, {"25", "Log4j JMX appender logging event notifications"}, {"26", "Data pertaining to log4j logging event"}, {"27", "Level of logging event"}, {"28", "Name of thread"}, {"29", "Name of logger"}, {"3", "Must specify 'loggerName'"}, {"30", "Message of logging event"}, {"31", "Throwable of logging event"}, {"32", "NDC (Nested Diagnostic Context) of logging event"}, {"33", "MDC (Mapped Diagnostic Context) of logging event"}, {"34", "Key and corresponding value"}, {"35", "String key"}, {"36", "String representation of value"}, {"37", "MDC (Mapped Diagnostic Context) of logging event"}, {"38", "New level of log4j logger"}, {"39", "Configuration information for a log4j logger"}, {"4", "log4j reconfigured based on: {0}"}, {"40", "Name of logger"}, {"41", "Level of logger"}, {"42", "Additivity of logger"}, {"43", "Names of appenders attached to logger"}, {"44", "Configuration information for log4j loggers"}, {"45", "Name of parent logger"}, {"46", "Reconfiguring log4j based on: {0}"}, {"47", "Resetting log4j configuration"}, {"48", "log4j configuration reset"}, {"49", "Appender removed - Logger: {0}; Appender: {1}"}, {"5", "Appender added - Logger: {0}; Appender: {1}"}, {"50", "Logger level setting"}, {"51", "Logger level settings"}, {"6", "Must specify 'appenderName'"}, {"7", "Must specify 'appenderClassname'"}};

   /**
    * Returns the shared array itself, which ListResourceBundle uses to build its key lookup.
    */
   public Object[][] getContents() {
      return contents;
   }
}
