/*
 * Holds the descriptions and parameter names for NotificationHandlerMBean's attributes and
 * operations. Keys join parts with double underscores: the member name, then one segment per
 * parameter type (dots replaced by underscores), then a suffix. Example: addTargetInfoItem(String,
 * String) gives "addTargetInfoItem__java_lang_String__java_lang_String__descr", and its first
 * parameter's name key adds "__param_0__name". Getters take no parameters, so their keys are the
 * method name plus "__descr"; the interface itself uses "NotificationHandlerMBean__descr".
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class NotificationHandlerMBeanResource extends ListResourceBundle
{
    /**
     * Getter and setter of one attribute carry separate entries, so changing an attribute's
     * description means editing both keys. Primitive parameters appear by their type name, as in
     * "setMultiLineFormat__boolean__param_0__name" or "insertTargetInfoItem__int__...". Each key
     * must be unique and no key or value may be null, or ListResourceBundle fails when it builds
     * its lookup table.
     */
    static final Object contents[][] =
    {
        { "NotificationHandlerMBean__descr", "Listen for a specified notification and log and/or e-mail data whenever the notification in question occurs" },
        { "addCustomDelegateFactory__java_lang_String__java_lang_String__descr", "Add custom delegate factory instance and associate it with the given name." },
        { "addCustomDelegateFactory__java_lang_String__java_lang_String__param_0__descr", "Name to associate with custom delegate factory; will use factoryClass if this is null" },
        { "addCustomDelegateFactory__java_lang_String__java_lang_String__param_0__name", "factoryName" },
        { "addCustomDelegateFactory__java_lang_String__java_lang_String__param_1__descr", "Name of custom delegate factory class; class must implement NotificationHandlerDelegateFactory" },
        { "addCustomDelegateFactory__java_lang_String__java_lang_String__param_1__name", "factoryClass" },
        { "addTargetInfoItem__java_lang_String__java_lang_String__descr", "Add item to end of list of those to be obtained upon receipt of a notification; similar to addMBeanInfo(), but always targets the MBean from which the notification was received" },
        { "addTargetInfoItem__java_lang_String__java_lang_String__param_0__descr", "Name of attribute in 'mbeanObjectName' to obtain; can use .itemName-style suffixes to select CompositeData fields" },
        { "addTargetInfoItem__java_lang_String__java_lang_String__param_0__name", "mbeanAttributeName" },
        { "addTargetInfoItem__java_lang_String__java_lang_String__param_1__descr", "Display name to use for this item; used when UseShortFormat is false and FormatString is unspecified" },
        { "addTargetInfoItem__java_lang_String__java_lang_String__param_1__name", "displayName" },
        { "emailXsltStylesheet__java_lang_String__java_lang_String__descr", "E-mail XSLT stylesheet" },
        { "emailXsltStylesheet__java_lang_String__java_lang_String__param_0__descr", "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
        { "emailXsltStylesheet__java_lang_String__java_lang_String__param_0__name", "addressesOrEmailList" },
        { "emailXsltStylesheet__java_lang_String__java_lang_String__param_1__descr", "Subject to give e-mail" },
        { "emailXsltStylesheet__java_lang_String__java_lang_String__param_1__name", "subject" },
        { "getAttributeChangeTargets__descr", "Attributes for which this MBean will be notified upon an AttributeChangeNotification; if not specified, notification is performed for any attribute" },
        { "getEmailRecipientListName__descr", "Name of e-mail list to send e-mail to upon receipt of notification; no e-mail is sent if this is unspecified or invalid" },
        { "getEmailSendLimit__descr", "Maximum number of e-mails sent without a reset; unlimited if less than or equal to zero" },
        { "getEmailSubject__descr", "Subject of e-mail sent upon receipt of notification; if this is unspecified, then a default subject will be generated from the notification" },
        { "getEmailsSent__descr", "Number of e-mails sent since last reset" },
        { "getFormatString__descr", "Low-level (java.util.Formatter) log format string; if specified, overrides UseShortFormat and SeparatorString" },
        { "getIgnoredNotificationTypes__descr", "Notification types for which this MBean will not be notified; useful to listen to all but a few notification types" },
        { "getInfoItemsPreview__descr", "String preview representation of data currently selected by info items; for any items referencing the implicit target MBean a sample MBean matching TargetObjectName (if such an MBean is currently registered) is used for purposes of generating this preview" },
        { "getLogAsLevel__descr", "Level to assign to generated log messages; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); see LoggerLevel also" },
        { "getLoggerLevel__descr", "Cutoff level for logger; must be at least as high as LogAsLevel for log to be produced; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
        { "getLoggerOutputAttributesSupported__descr", "List of attributes always supported for use in LoggerOutputAttributes; all bean properties of the notification are exposed as well" },
        { "getLoggerOutputAttributes__descr", "List of data attributes to be output to log upon receipt of notification" },
        { "getLogger__descr", "Logger to output data to upon receipt of notification; if not specified, no such logging is performed" },
        { "getName__descr", "Name of NotificationHandlerMBean" },
        { "getNumberMBeansListenedTo__descr", "Number of MBeans currently being listened to" },
        { "getSeparatorString__descr", "Item separator string used in log format" },
        { "getTargetNotificationTypes__descr", "Notification types for which this MBean will be notified; if not specified, will be notified for all types not specified by IgnoredNotificationTypes" },
        { "getTargetObjectName__descr", "ObjectName (or ObjectName pattern) of MBean to listen to for notifications" },
        { "getTargetThresholdAttribute__descr", "Name of threshold attribute on target MBean to set as part of listener registration (optional)" },
        { "getTargetThreshold__descr", "Value of threshold attribute on target MBean to set as part of listener registration (optional)" },
        { "getXsltStylesheetURLString__descr", "XsltStylesheet as an absolute URL reference" },
        { "getXsltStylesheet__descr", "URL, file, or resource reference of XSLT stylesheet to apply to XML data to produce e-mail content" },
        { "insertTargetInfoItem__int__java_lang_String__java_lang_String__descr", "Insert item into list of those to be obtained upon receipt of a notification; similar to insertMBeanInfo(), but always targets the MBean from which the notification was received" },
        { "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_0__descr", "Index of item to insert in front of" },
        { "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_0__name", "infoItemIdx" },
        { "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_1__descr", "Name of attribute in 'mbeanObjectName' to obtain; can use .itemName-style suffixes to select CompositeData fields" },
        { "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_1__name", "mbeanAttributeName" },
        { "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_2__descr", "Display name to use for this item; used when UseShortFormat is false and FormatString is unspecified" },
        { "insertTargetInfoItem__int__java_lang_String__java_lang_String__param_2__name", "displayName" },
        { "isMultiLineFormat__descr", "Whether multi-line format is used" },
        { "isUseShortFormat__descr", "Whether short format (which contains only attribute values, not names) is used for logging" },
        { "remove__descr", "Disable this e-mail notifier and remove it from the management console" },
        { "resetEmailsSent__descr", "Resets EmailsSent" },
        { "setAttributeChangeTargets__java_lang_String__descr", "Attributes for which this MBean will be notified upon an AttributeChangeNotification; if not specified, notification is performed for any attribute" },
        { "setAttributeChangeTargets__java_lang_String__param_0__name", "attributeChangeTargets" },
        { "setEmailRecipientListName__java_lang_String__descr", "Name of e-mail list to send e-mail to upon receipt of notification; no e-mail is sent if this is unspecified or invalid" },
        { "setEmailRecipientListName__java_lang_String__param_0__name", "emailRecipientListName" },
        { "setEmailSendLimit__int__descr", "Maximum number of e-mails sent without a reset; unlimited if less than or equal to zero" },
        { "setEmailSendLimit__int__param_0__name", "emailSendLimit" },
        { "setEmailSubject__java_lang_String__descr", "Subject of e-mail sent upon receipt of notification; if this is unspecified, then a default subject will be generated from the notification" },
        { "setEmailSubject__java_lang_String__param_0__name", "emailSubject" },
        { "setFormatString__java_lang_String__descr", "Low-level (java.util.Formatter) log format string; if specified, overrides UseShortFormat and SeparatorString" },
        { "setFormatString__java_lang_String__param_0__name", "formatString" },
        { "setIgnoredNotificationTypes__java_lang_String__descr", "Notification types for which this MBean will be notified; useful to listen to all but a few notification types" },
        { "setIgnoredNotificationTypes__java_lang_String__param_0__name", "ignoredNotificationTypes" },
        { "setLogAsLevel__java_lang_String__descr", "Level to assign to generated log messages; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); see LoggerLevel also" },
        { "setLogAsLevel__java_lang_String__param_0__name", "logAsLevel" },
        { "setLoggerLevel__java_lang_String__descr", "Cutoff level for logger; must be at least as high as LogAsLevel for log to be produced; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
        { "setLoggerLevel__java_lang_String__param_0__name", "level" },
        { "setLoggerOutputAttributes__java_lang_String__descr", "List of data attributes to be output to log upon receipt of notification" },
        { "setLoggerOutputAttributes__java_lang_String__param_0__name", "loggerOutputAttributes" },
        { "setLogger__java_lang_String__descr", "Logger to output data to upon receipt of notification; if not specified, no such logging is performed" },
        { "setLogger__java_lang_String__param_0__name", "loggerName" },
        { "setMultiLineFormat__boolean__descr", "Whether multi-line format is used" },
        { "setMultiLineFormat__boolean__param_0__name", "multiLineFormat" },
        { "setSeparatorString__java_lang_String__descr", "Item separator string used in log format" },
        { "setSeparatorString__java_lang_String__param_0__name", "separatorString" },
        { "setTargetNotificationTypes__java_lang_String__descr", "Notification types for which this MBean will be notified; if not specified, will be notified for all types not specified by IgnoredNotificationTypes" },
        { "setTargetNotificationTypes__java_lang_String__param_0__name", "targetNotificationTypes" },
        { "setTargetThresholdAttribute__java_lang_String__descr", "Name of threshold attribute on target MBean to set as part of listener registration (optional)" },
        { "setTargetThresholdAttribute__java_lang_String__param_0__name", "targetThresholdAttribute" },
        { "setTargetThreshold__java_lang_Number__descr", "Value of threshold attribute on target MBean to set as part of listener registration (optional)" },
        { "setTargetThreshold__java_lang_Number__param_0__name", "targetThreshold" },
        { "setUseShortFormat__boolean__descr", "Whether short format (which contains only attribute values, not names) is used for logging" },
        { "setUseShortFormat__boolean__param_0__name", "useShortFormat" },
        { "setXsltStylesheet__java_lang_String__descr", "URL, file, or resource reference of XSLT stylesheet to apply to XML data to produce e-mail content" },
        { "setXsltStylesheet__java_lang_String__param_0__name", "xsltStylesheet" },
        { "viewXsltStylesheet__descr", "View XSLT stylesheet" }
    };

    /**
     * Returns the shared static array itself; ListResourceBundle reads it once, when it first
     * builds its lookup table.
     */
    @Override
    public Object[][] getContents() { return contents; }
}
