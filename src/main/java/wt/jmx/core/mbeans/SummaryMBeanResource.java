/*
 * Default English descriptions and parameter names for SummaryMBean's interface, attributes and
 * operations. A key is the method name; for a method with parameters, the parameter types follow
 * with dots turned into underscores, and then comes __descr, or __param_N__name or
 * __param_N__descr, where N is the zero-based position. For example,
 * setFirstDelaySeconds__int__param_0__name gives firstDelaySeconds. The interface itself uses
 * SummaryMBean__descr.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class SummaryMBeanResource extends ListResourceBundle
{
	/**
	 * Returns the shared static array itself, not a copy.
	 */
	@Override
	public Object[][] getContents()
	{
		return contents;
	}

	/**
	 * Getters have no parameters, so they carry only a __descr key; each setter repeats its
	 * getter's text under its own signature key, plus a parameter name. Only
	 * addCustomDelegateFactory gives its parameters descriptions as well as names. A new attribute
	 * needs entries under both the getter and setter keys, and changing a parameter type changes
	 * its keys.
	 */
	final static Object[][] contents =
	{
		{"SummaryMBean__descr", "Provides configurable periodic \"summary\" logging of JMX attributes"},
			{"addCustomDelegateFactory__java_lang_String__java_lang_String__param_0__name", "factoryName"},
			{"addCustomDelegateFactory__java_lang_String__java_lang_String__param_0__descr", "Name to associate with custom delegate factory; will use factoryClass if this is null"},
			{"addCustomDelegateFactory__java_lang_String__java_lang_String__param_1__name", "factoryClass"},
			{"addCustomDelegateFactory__java_lang_String__java_lang_String__param_1__descr", "Name of custom delegate factory class; class must implement SummaryDelegateFactory"},
			{"addCustomDelegateFactory__java_lang_String__java_lang_String__descr", "Add custom delegate factory instance and associate it with the given name."},
		{"getFirstDelaySeconds__descr", "Delay, in seconds, prior to first logging; when negative, the IntervalSeconds value is used instead"},
		{"getFormatString__descr", "Low-level (java.util.Formatter) log format string; if specified, overrides UseShortFormat and SeparatorString"},
		{"getIntervalSeconds__descr", "Interval, in seconds, at which logging will be done"},
		{"getLogMessage__descr", "Return the message string that would be sent to a logger based on this MBeans' current configuration"},
		{"getLoggerLevel__descr", "Logging level; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); must be INFO (or DEBUG when LogAsDebug is true) for log messages to be produced"},
		{"getLoggerName__descr", "Name of logger to which this bean logs"},
		{"getSeparatorString__descr", "Item separator string used in log format"},
		{"isGCFirst__descr", "Whether a garbage collection should be explicitly performed immediately to querying the JMX attributes to log"},
		{"isLogAsDebug__descr", "Whether log messages should be generated as DEBUG or INFO level messages; see also LoggerLevel"},
		{"isMultiLineFormat__descr", "Whether multi-line format is used"},
		{"isUseShortFormat__descr", "Whether short format (which contains only attribute values, not names) is used for logging"},
		{"remove__descr", "Disable this summary and remove it from the management console"},
			{"setFirstDelaySeconds__int__param_0__name", "firstDelaySeconds"},
			{"setFirstDelaySeconds__int__descr", "Delay, in seconds, prior to first logging; when negative, the IntervalSeconds value is used instead"},
			{"setFormatString__java_lang_String__param_0__name", "formatString"},
			{"setFormatString__java_lang_String__descr", "Low-level (java.util.Formatter) log format string; if specified, overrides UseShortFormat and SeparatorString"},
			{"setGCFirst__boolean__param_0__name", "gcFirst"},
			{"setGCFirst__boolean__descr", "Whether a garbage collection should be explicitly performed immediately to querying the JMX attributes to log"},
			{"setIntervalSeconds__int__param_0__name", "intervalSeconds"},
			{"setIntervalSeconds__int__descr", "Interval, in seconds, at which logging will be done"},
			{"setLogAsDebug__boolean__param_0__name", "logAsDebug"},
			{"setLogAsDebug__boolean__descr", "Whether log messages should be generated as DEBUG or INFO level messages; see also LoggerLevel"},
			{"setLoggerLevel__java_lang_String__param_0__name", "level"},
			{"setLoggerLevel__java_lang_String__descr", "Logging level; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); must be INFO (or DEBUG when LogAsDebug is true) for log messages to be produced"},
			{"setMultiLineFormat__boolean__param_0__name", "multiLineFormat"},
			{"setMultiLineFormat__boolean__descr", "Whether multi-line format is used"},
			{"setSeparatorString__java_lang_String__param_0__name", "separatorString"},
			{"setSeparatorString__java_lang_String__descr", "Item separator string used in log format"},
			{"setUseShortFormat__boolean__param_0__name", "useShortFormat"},
			{"setUseShortFormat__boolean__descr", "Whether short format (which contains only attribute values, not names) is used for logging"},

	};

}
