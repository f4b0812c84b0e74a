/*
 * Holds the base English texts describing LoggerRepositoryMonitorMBean, its attributes, its
 * operations and their parameters. The empty _en, _en_GB and _en_US bundles reach these texts
 * through the standard ResourceBundle fallback. A key for a getter or is-method describes an
 * attribute, while an operation key adds its parameter types with dots replaced by underscores.
 * That type suffix keeps overloads apart, so getLoggerInfo() maps to getLoggerInfo__descr and
 * getLoggerInfo(boolean) maps to getLoggerInfo__boolean__descr. Suffixes __param_N__name and
 * __param_N__descr, with N counted from 0, name and describe the Nth parameter.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * English resources for LoggerRepositoryMonitorMBean; this is the default /
 * reference resource.
 */

public class LoggerRepositoryMonitorMBeanResource extends ListResourceBundle
{
	/**
	 * Hands back the shared static array rather than a copy. ListResourceBundle builds its lookup
	 * map from it once, on the first key request.
	 */
	@Override
    public Object[][] getContents() { return contents; }

	/**
	 * Rows are {key, text} pairs kept in ascending key order, which makes entries easy to find but
	 * does not affect lookup. Keys mirror the member signatures of LoggerRepositoryMonitorMBean,
	 * so renaming a member or changing a parameter type there calls for the matching keys here to
	 * change too. For example, setLevel(String loggerName, String level) uses
	 * setLevel__java_lang_String__java_lang_String__descr, with param_0 for loggerName and param_1
	 * for level. Attribute setters carry a description and a parameter name but no parameter
	 * description. A null key or text makes loading throw NullPointerException, and a key absent
	 * from every bundle in the chain raises MissingResourceException on lookup.
	 */
	static final Object[][] contents=
	{
		{ "LoggerRepositoryMonitorMBean__descr" , "Log4j logging configuration" },
		{ "addFilter__java_lang_String__java_lang_String__descr" , "Create and add a named wt.log4j.jmx.LoggingEventFilter instance to set of filters (as per the Filters attribute). When FiltersEnabled is true, these are applied to logging events prior to being handed to appenders." },
		{ "addFilter__java_lang_String__java_lang_String__param_0__descr" , "Name to give filter instance" },
		{ "addFilter__java_lang_String__java_lang_String__param_0__name" , "filterName" },
		{ "addFilter__java_lang_String__java_lang_String__param_1__descr" , "Classname of filter to add; must implement wt.log4j.jmx.LoggingEventFilter" },
		{ "addFilter__java_lang_String__java_lang_String__param_1__name" , "filterClassname" },
		{ "emailConfigurationFile__java_lang_String__java_lang_String__descr" , "E-mail the log4j configuration file" },
		{ "emailConfigurationFile__java_lang_String__java_lang_String__param_0__descr" , "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
		{ "emailConfigurationFile__java_lang_String__java_lang_String__param_0__name" , "addressesOrEmailList" },
		{ "emailConfigurationFile__java_lang_String__java_lang_String__param_1__descr" , "Subject to give e-mail" },
		{ "emailConfigurationFile__java_lang_String__java_lang_String__param_1__name" , "subject" },
		{ "getAppenderNames__descr" , "Names of all known appenders" },
		{ "getConfigurationCheckInterval__descr" , "Interval (in seconds) at which configuration file is checked for changes" },
		{ "getConfigurationFileContents__descr" , "The contents of the log4j configuration file" },
		{ "getConfigurationFileRef__descr" , "Reference to configuration file (via URL, file path, or resource path), if known/provided; this attribute is externally controlled and is not persisted with this MBean" },
		{ "getConfigurationURLString__descr" , "Configuration as an absolute URL reference" },
		{ "getEffectiveLevel__java_lang_String__descr" , "Get effective log level for a given logger." },
		{ "getEffectiveLevel__java_lang_String__param_0__descr" , "Name of logger" },
		{ "getEffectiveLevel__java_lang_String__param_0__name" , "loggerName" },
		{ "getFilters__descr" , "Names and classes of wt.log4j.jmx.LoggingEventFilter filter instances; when FiltersEnabled is true, these are applied to logging events prior to being handed to appenders" },
		{ "getLevel__java_lang_String__descr" , "Get log level for a given logger." },
		{ "getLevel__java_lang_String__param_0__descr" , "Name of logger" },
		{ "getLevel__java_lang_String__param_0__name" , "loggerName" },
		{ "getLoggerInfo__boolean__descr" , "Get basic configuration information on loggers registered with this logging hierarchy" },
		{ "getLoggerInfo__boolean__param_0__descr" , "Whether results should contain only those loggers which have a non-default configuration" },
		{ "getLoggerInfo__boolean__param_0__name" , "nonDefaultOnly" },
		{ "getLoggerInfo__descr" , "Basic configuration information on loggers registered with this logging hierarchy which have a non-default configuration" },
		{ "getLoggerNames__descr" , "Names of all loggers registered with this logging hierarchy" },
		{ "getMatchingLoggerNames__java_lang_String__descr" , "Returns the all logger names which match the given regular expression" },
		{ "getMatchingLoggerNames__java_lang_String__param_0__descr" , "Regular expression; logger names which match this will be returned" },
		{ "getMatchingLoggerNames__java_lang_String__param_0__name" , "matchingExpression" },
		{ "getRootLoggerLevel__descr" , "Verbosity level of root logger; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF" },
		{ "getThreshold__descr" , "Global logging level below which log events are immediately ignored; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF" },
		{ "isFiltersEnabled__descr" , "Whether wt.log4j.jmx.LoggingEventFilter instances in Filters are enabled" },
		{ "isHierarchicalLoggerDisplay__descr" , "Whether loggers MBeans use hierarchically displayable names" },
		{ "reconfigure__descr" , "Reapplies logging configuration when ConfigurationURL is known, else does nothing" },
		{ "registerLogger__java_lang_String__boolean__descr" , "Ensure set of logger management entries includes a particular existing logger, creating the logger as necessary" },
		{ "registerLogger__java_lang_String__boolean__param_0__descr" , "Name of logger" },
		{ "registerLogger__java_lang_String__boolean__param_0__name" , "loggerName" },
		{ "registerLogger__java_lang_String__boolean__param_1__descr" , "Whether to create logger if it does not already exist" },
		{ "registerLogger__java_lang_String__boolean__param_1__name" , "create" },
		{ "registerLogger__java_lang_String__descr" , "Ensure set of logger management entries includes a particular existing logger, if it exists" },
		{ "registerLogger__java_lang_String__param_0__descr" , "Name of logger" },
		{ "registerLogger__java_lang_String__param_0__name" , "loggerName" },
		{ "registerLoggers__descr" , "Ensure set of logger management entries matches current set of loggers" },
		{ "registerLoggers__java_lang_String__descr" , "Register all loggers whose names match the given regular expression" },
		{ "registerLoggers__java_lang_String__param_0__descr" , "Regular expression; MBeans will be registered for all loggers whose names match this" },
		{ "registerLoggers__java_lang_String__param_0__name" , "matchingExpression" },
		{ "removeFilter__java_lang_String__descr" , "Remove the wt.log4j.jmx.LoggingEventFilter instance with given name from set of filters. See the addFilter() operation and Filters attribute." },
		{ "removeFilter__java_lang_String__param_0__descr" , "Name to give filter instance" },
		{ "removeFilter__java_lang_String__param_0__name" , "filterName" },
		{ "resetAndReconfigure__descr" , "Resets and then reapplies logging configuration when ConfigurationURL is known, else does nothing; WARNING: this operation should be used with great caution as it resets (and does not restore) numerous settings which are applied dynamically under normal operation" },
		{ "searchConfigurationFile__java_lang_String__boolean__descr" , "View all lines of log4j configuration file that match a specified regular expression." },
		{ "searchConfigurationFile__java_lang_String__boolean__param_0__descr" , "Regular expression to search with" },
		{ "searchConfigurationFile__java_lang_String__boolean__param_0__name" , "searchRegexp" },
		{ "searchConfigurationFile__java_lang_String__boolean__param_1__descr" , "Whether resulting lines should include original line numbers" },
		{ "searchConfigurationFile__java_lang_String__boolean__param_1__name" , "numberLines" },
		{ "sendConfigurationFileToSupport__long__java_lang_String__descr" , "Send log4j configuration file to technical support" },
		{ "sendConfigurationFileToSupport__long__java_lang_String__param_0__descr" , "Existing technical support call number to associate this data with" },
		{ "sendConfigurationFileToSupport__long__java_lang_String__param_0__name" , "callNumber" },
		{ "sendConfigurationFileToSupport__long__java_lang_String__param_1__descr" , "Description to give data" },
		{ "sendConfigurationFileToSupport__long__java_lang_String__param_1__name" , "description" },
		{ "setConfigurationCheckInterval__int__descr" , "Interval (in seconds) at which configuration file is checked for changes" },
		{ "setConfigurationCheckInterval__int__param_0__name" , "configurationCheckInterval" },
		{ "setConfigurationFileRef__java_lang_String__descr" , "Reference to configuration file (via URL, file path, or resource path), if known/provided; this attribute is externally controlled and is not persisted with this MBean" },
		{ "setConfigurationFileRef__java_lang_String__param_0__name" , "configurationFileRef" },
		{ "setFiltersEnabled__boolean__descr" , "Whether wt.log4j.jmx.LoggingEventFilter instances in Filters are enabled" },
		{ "setFiltersEnabled__boolean__param_0__name" , "filtersEnabled" },
		{ "setHierarchicalLoggerDisplay__boolean__descr" , "Whether loggers MBeans use hierarchically displayable names" },
		{ "setHierarchicalLoggerDisplay__boolean__param_0__name" , "hierarchicalLoggerDisplay" },
		{ "setLevel__java_lang_String__java_lang_String__descr" , "Set log level for a given logger." },
		{ "setLevel__java_lang_String__java_lang_String__param_0__descr" , "Name of logger" },
		{ "setLevel__java_lang_String__java_lang_String__param_0__name" , "loggerName" },
		{ "setLevel__java_lang_String__java_lang_String__param_1__descr" , "Level to assign logger; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
		{ "setLevel__java_lang_String__java_lang_String__param_1__name" , "level" },
		{ "setRootLoggerLevel__java_lang_String__descr" , "Verbosity level of root logger; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF" },
		{ "setRootLoggerLevel__java_lang_String__param_0__name" , "rootLogLevel" },
		{ "setThreshold__java_lang_String__descr" , "Global logging level below which log events are immediately ignored; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF" },
		{ "setThreshold__java_lang_String__param_0__name" , "threshold" },
		{ "unregisterLoggers__descr" , "Unregister all loggers." },
		{ "viewConfigurationFile__descr" , "View the log4j configuration file" }
	};
}
