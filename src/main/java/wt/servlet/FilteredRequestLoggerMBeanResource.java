/*
 * Supplies the default English descriptions and parameter names for FilteredRequestLoggerMBean
 * members, keyed the same way as the other MBean bundles in this package: method name, then
 * parameter types with dots as underscores, then a suffix. Its _en, _en_GB and _en_US subclasses
 * are empty, so all those locales read these values.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * Base bundle of its family; locale subclasses with no entries defer every key to it.
 */
public class FilteredRequestLoggerMBeanResource extends ListResourceBundle
{
    // @see ListResourceBundle
    @Override
    public Object[][] getContents()
    {
        // Hands back the static array directly; ListResourceBundle builds its lookup table from
        // these pairs on first use.
        return contents;
    }

    /**
     * Each getter and its setter carry the same description text, so changing one wording usually
     * means changing both entries. Setters also map param_0 to a name, for example
     * setURIPatternToLog__java_lang_String__param_0__name gives uriPatternToLog; no parameter here
     * has a __param_0__descr entry, and zero-argument getters have only __descr. The level
     * descriptions list the log4j level names, with blank or unspecified as a further choice. The
     * first pair, keyed by the interface name, describes the MBean itself.
     */
    static final Object[][] contents =
    {
        {"FilteredRequestLoggerMBean__descr",
            "Allows selective logging of servlet requests that match specific criteria."},
        {"getLoggerLevel__descr",
            "Logging level; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
        {"getLoggerName__descr",
            "Name of logger this MBean uses"},
        {"getName__descr",
            "Name of this MBean"},
        {"getURIPatternToLog__descr",
            "Regular expression which request's ContextRelativeRequestURI must match in order to be logged; when this is null/empty no request URI filter is applied"},
        {"getUserNamesToLog__descr",
            "User names for which requests should be logged; when this is null/empty, no user name filter is applied"},
        {"isEnabled__descr",
            "Whether this MBean is enabled; when disabled this MBean will not log, irrespective of the LoggerLevel setting"},
        {"isLogAsDynamicMBean__descr",
            "Whether servlet request data should be logged as a wt.servlet.RequestMBean or instead formatted as specified by the ServletRequestMonitor MBean's RequestLogger* attributes (and thus as an AttributeListWrapper). Normally the latter approach is useful in order to allow selection of servlet request data to log and formatting thereof, but in cases one might wish to log as a RequestMBean in order to allow a log4j Appender like wt.log4j.jmx.AsyncJDBCAppender to independently select the data of interest."},
        {"setEnabled__boolean__descr",
            "Whether this MBean is enabled; when disabled this MBean will not log, irrespective of the LoggerLevel setting"},
        {"setEnabled__boolean__param_0__name",
            "enabled"},
        {"setLogAsDynamicMBean__boolean__descr",
            "Whether servlet request data should be logged as a wt.servlet.RequestMBean or instead formatted as specified by the ServletRequestMonitor MBean's RequestLogger* attributes (and thus as an AttributeListWrapper). Normally the latter approach is useful in order to allow selection of servlet request data to log and formatting thereof, but in cases one might wish to log as a RequestMBean in order to allow a log4j Appender like wt.log4j.jmx.AsyncJDBCAppender to independently select the data of interest."},
        {"setLogAsDynamicMBean__boolean__param_0__name",
            "logAsDynamicMBean"},
        {"setLoggerLevel__java_lang_String__descr",
            "Logging level; valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
        {"setLoggerLevel__java_lang_String__param_0__name",
            "level"},
        {"setURIPatternToLog__java_lang_String__descr",
            "Regular expression which request's ContextRelativeRequestURI must match in order to be logged; when this is null/empty no request URI filter is applied"},
        {"setURIPatternToLog__java_lang_String__param_0__name",
            "uriPatternToLog"},
        {"setUserNamesToLog__java_lang_String__descr",
            "User names for which requests should be logged; when this is null/empty, no user name filter is applied"},
        {"setUserNamesToLog__java_lang_String__param_0__name",
            "userNames"},
    };
}
