/*
 * Supplies the base English texts describing the logger MBean and its attributes as key/value
 * pairs. The empty _en, _en_GB and _en_US bundles fall back to it through the standard
 * ResourceBundle parent chain. Each key joins a member name, its parameter types with dots turned
 * into underscores, and a suffix. For example, setLevel(String) gives
 * setLevel__java_lang_String__descr, and its first parameter name sits under
 * setLevel__java_lang_String__param_0__name.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * English resources for LoggerMonitorMBean; this is the default / reference
 * resource.
 */

public class LoggerMonitorMBeanResource extends ListResourceBundle
{
	/**
	 * Returns the static table itself rather than a copy; ListResourceBundle loads it into its key
	 * map the first time a key is requested.
	 */
	@Override
    public Object[][] getContents() { return contents; }

	/**
	 * Each row is a {key, text} pair. A null key or text makes ListResourceBundle throw
	 * NullPointerException when it loads the table.
	 */
	static final Object[][] contents=
	{
		{ "LoggerMonitorMBean__descr" , "Log4j logger" },
		{ "getAdditivity__descr" , "Whether log output is set to parent loggers' appenders or just to this logger's apppenders" },
		{ "getEffectiveLevel__descr" , "Logging level below which log events are ignored" },
		{ "getLevel__descr" , "Logging level below which log events are ignored (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); if blank/unspecified, level is inherited from parent logger as per EFfectiveLevel." },
		{ "getName__descr" , "Name of logger" },
		{ "getParent__descr" , "Name of parent logger" },
		{ "setAdditivity__boolean__descr" , "Whether log output is set to parent loggers' appenders or just to this logger's apppenders" },
		{ "setAdditivity__boolean__param_0__name" , "additivity" },
		{ "setLevel__java_lang_String__descr" , "Logging level below which log events are ignored (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified); if blank/unspecified, level is inherited from parent logger as per EFfectiveLevel." },
		{ "setLevel__java_lang_String__param_0__name" , "level" }
	};

}
