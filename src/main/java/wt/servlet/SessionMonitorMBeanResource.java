/*
 * Supplies the default English descriptions and parameter names for the session monitor's
 * management interface as a ListResourceBundle. Each key begins with a member name. If the member
 * takes parameters, their JVM type names follow, with dots turned into underscores, so a String[]
 * appears as "[Ljava_lang_String;" and overloads stay apart because their type lists differ. A key
 * then ends in "__descr" for the member's text, or in "__param_N__descr" or "__param_N__name" for
 * its zero-based N-th parameter. "SessionMonitorMBean__descr" describes the whole bean, and each
 * getter and setter of one attribute carries the same text under its own key.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * For example,
 * "getActiveSessionAttributes__[Ljava_lang_String;__wt_servlet_SessionMBeanFilter__param_1__name"
 * resolves to "filter", the second parameter of the overload taking a String array and a
 * SessionMBeanFilter. Keys are matched as exact strings, so renaming a member or changing a
 * parameter type requires renaming its keys here too, or lookups stop finding them. The
 * SessionMonitorMBeanResource_en, _en_GB and _en_US bundles hold no entries, so English-locale
 * lookups land here.
 */
public class SessionMonitorMBeanResource extends ListResourceBundle {
	/** The localized contents. */
	static final Object[][] contents = {
		{ "SessionMonitorMBean__descr", "Monitors servlet sessions", },
		{ "estimateAttributeSizes__descr", "Estimates in memory size (in bytes) of sessions' attributes by"
			+ " serializing them.", },
		{ "estimateTotalSize__descr", "Estimates in memory size (in bytes) of sessions by serializing them.", },
		{ "getActiveSessionAttributes__[Ljava_lang_String;__descr", "Returns array of AttributeLists containing"
			+ " requested attributes, one for each active session.", },
		{ "getActiveSessionAttributes__[Ljava_lang_String;__param_0__descr", "Names of JMX (not servlet API)"
			+ " attributes (of wt.servlet.SessionMBean) to retrieve; null implies all attributes", },
		{ "getActiveSessionAttributes__[Ljava_lang_String;__param_0__name", "attributeNames", },
		{ "getActiveSessionAttributes__[Ljava_lang_String;__wt_servlet_SessionMBeanFilter__descr", "Returns array of"
			+ " AttributeLists containing requested attributes, one for each active session that passes the"
			+ " specified filter.", },
		{ "getActiveSessionAttributes__[Ljava_lang_String;__wt_servlet_SessionMBeanFilter__param_0__descr", "Names of"
			+ " JMX (not servlet API) attributes (of wt.servlet.SessionMBean) to retrieve; null implies all"
			+ " attributes", },
		{ "getActiveSessionAttributes__[Ljava_lang_String;__wt_servlet_SessionMBeanFilter__param_0__name",
			 "attributeNames", },
		{ "getActiveSessionAttributes__[Ljava_lang_String;__wt_servlet_SessionMBeanFilter__param_1__descr", "Filter that"
			+ " determines which sessions to include data for; if null, data is included for all active sessions", },
		{ "getActiveSessionAttributes__[Ljava_lang_String;__wt_servlet_SessionMBeanFilter__param_1__name", "filter", },
		{ "getActiveSessionAttributes__java_lang_String__[Ljava_lang_String;__descr", "Returns AttributeList"
			+ " containing requested attributes for specified active session.", },
		{ "getActiveSessionAttributes__java_lang_String__[Ljava_lang_String;__param_0__descr",
			"Id of session to get attributes of", },
		{ "getActiveSessionAttributes__java_lang_String__[Ljava_lang_String;__param_0__name", "sessionId", },
		{ "getActiveSessionAttributes__java_lang_String__[Ljava_lang_String;__param_1__descr", "Names of JMX (not"
			+ " servlet API) attributes (of wt.servlet.SessionMBean) to retrieve; null implies all attributes", },
		{ "getActiveSessionAttributes__java_lang_String__[Ljava_lang_String;__param_1__name", "attributeNames", },
		{ "getActiveSessions__descr", "Number of currently active sessions", },
		{ "getActiveUserCount__descr", "Number of unique users known to have currently active sessions", },
		{ "getActiveUsers__descr", "Names of users known to have currently active sessions", },
		{ "getAveSecondsSinceSessionAccessed__descr", "Average period (in seconds) since currently active sessions"
			+ " have been accessed", },
		{ "getMaxAverageActiveSessionsThreshold__descr", "Maximum average session concurrency before log messages"
			+ " become warnings and notifications are sent when this statistic is maintained for a summary interval", },
		{ "getMaxSecondsSinceSessionAccessed__descr", "Period (in seconds) since the longest idle active session"
			+ " was accessed", },
		{ "getSessionLoggerFormatString__descr", "Low-level (java.util.Formatter) session log format string;"
			+ " if specified, overrides SessionLoggerUseShortFormat and SessionLoggerSeparatorString", },
		{ "getSessionLoggerLevel__descr", "Session logging level (not persisted with MBean); valid values are"
			+ " ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)", },
		{ "getSessionLoggerName__descr", "Name of session logger", },
		{ "getSessionLoggerOutputAttributesSupported__descr",
			"List of attributes supported for use in SessionLoggerOutputAttributes", },
		{ "getSessionLoggerOutputAttributes__descr", "List of SessionMBean attributes to be output to request log", },
		{ "getSessionLoggerSeparatorString__descr", "Item separator string used in session log format", },
		{ "isSessionLoggerMultiLineFormat__descr", "Whether multi-line format is used for session logging", },
		{ "isSessionLoggerUseShortFormat__descr", "Whether short format (which contains only attribute values,"
			+ " not names) is used for session logging", },
		{ "isSessionRegistrationEnabled__descr", "Whether sessions are automatically registered and unregistered"
			+ " as JMX MBeans as they are received and completed; enabling this can adversely affect performance", },
		{ "setMaxAverageActiveSessionsThreshold__int__descr", "Maximum average session concurrency before log"
			+ " messages become warnings and notifications are sent when this statistic is maintained for a summary"
			+ " interval", },
		{ "setMaxAverageActiveSessionsThreshold__int__param_0__name", "maxAverageActiveRequestThreshold", },
		{ "setSessionLoggerFormatString__java_lang_String__descr", "Low-level (java.util.Formatter) session log"
			+ " format string; if specified, overrides SessionLoggerUseShortFormat and SessionLoggerSeparatorString",
			},
		{ "setSessionLoggerFormatString__java_lang_String__param_0__name", "sessionLoggerFormatString", },
		{ "setSessionLoggerLevel__java_lang_String__descr", "Session logging level (not persisted with MBean);"
			+ " valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)", },
		{ "setSessionLoggerLevel__java_lang_String__param_0__name", "level", },
		{ "setSessionLoggerMultiLineFormat__boolean__descr",
			 "Whether multi-line format is used for session logging", },
		{ "setSessionLoggerMultiLineFormat__boolean__param_0__name", "sessionLoggerMultiLineFormat", },
		{ "setSessionLoggerOutputAttributes__java_lang_String__descr",
			"List of SessionMBean attributes to be output to request log", },
		{ "setSessionLoggerOutputAttributes__java_lang_String__param_0__name", "sessionLoggerOutputAttributes", },
		{ "setSessionLoggerSeparatorString__java_lang_String__descr", "Item separator string used in session"
			+ " log format", },
		{ "setSessionLoggerSeparatorString__java_lang_String__param_0__name", "sessionLoggerSeparatorString", },
		{ "setSessionLoggerUseShortFormat__boolean__descr", "Whether short format (which contains only attribute"
			+ " values, not names) is used for session logging", },
		{ "setSessionLoggerUseShortFormat__boolean__param_0__name", "sessionLoggerUseShortFormat", },
		{ "setSessionRegistrationEnabled__boolean__descr", "Whether sessions are automatically registered and"
			+ " unregistered as JMX MBeans as they are received and completed; enabling this can adversely affect"
			+ " performance", },
		{ "setSessionRegistrationEnabled__boolean__param_0__name", "sessionRegistrationEnabled", },
	};

	/** {@inheritDoc} */
	public Object[][] getContents() { return contents; }
}
