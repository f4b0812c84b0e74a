/*
 * Supplies the default texts for the DeluxeStatsMonitorMBean management interface as a Java
 * ListResourceBundle. Each key names the interface itself, an attribute getter, a setter or an
 * operation, and ends either in __descr for a description or in __param_0__name for the name of
 * the first parameter. The _en, _en_GB and _en_US bundles in this package add no entries. Under
 * ResourceBundle's parent chain, English lookups of these keys therefore resolve to the entries
 * here. Every lookup reads the single static contents table through getContents.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by its fully qualified name, which serves as the base
 * name. Renaming or moving it changes the name that callers must pass. The locale-suffixed classes
 * must keep the same prefix and package to stay its children in the fallback chain.
 */
public class DeluxeStatsMonitorMBeanResource extends ListResourceBundle {

    /**
     * ListResourceBundle builds its lookup from the pairs returned here. Each element must be a
     * two-element array holding a String key and its value.
     */
    @Override
    public Object[][] getContents() {
        // Hands back the same static array on every call rather than building a new one.
        return contents;
    }

    /**
     * Keys are built from the member name, then for setters the parameter type with dots turned
     * into underscores, then the suffix. For example, java.lang.String becomes java_lang_String
     * while int stays int, so setRecentIntervalSeconds__int__param_0__name maps to
     * recentIntervalSeconds. Each getter and setter pair holds its own literal copy of the same
     * description, and the logger-level text is repeated for the baseline, recent and summary
     * loggers. Editing one copy leaves the others unchanged until each is updated.
     */
    static final Object[][] contents = new Object[][] {
        {"DeluxeStatsMonitorMBean__descr",
            "Encapsulation of common interface for monitoring MBeans with \"deluxe\" statistics, "
                  + "i.e. those with a common approach to extensive baseline "
                  + "and interval statistics."},
        {"getBaselineStatisticsLoggerLevel__descr",
            "Baseline statistics logging level "
                  + "(not persisted with MBean); valid values are "
                  + "ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
        {"getBaselineStatisticsLoggerName__descr", "Name of baseline statistics logger"},
        {"getBaselineStatistics__descr", "Statistics since last baseline (see resetBaselineStatistics())"},
        {"getRecentIntervalSeconds__descr", "Length of \"recent\" statistics interval in seconds"},
        {"getRecentStatisticsLoggerLevel__descr",
            "\"Recent\" statistics logging level "
                  + "(not persisted with MBean); valid values are "
                  + "ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
        {"getRecentStatisticsLoggerName__descr", "Name of \"recent\" statistics logger"},
        {"getRecentStatistics__descr",
            "Statistics during last \"recent\" time interval (see RecentIntervalSeconds)"},
        {"getStatisticsLoggerFormatString__descr",
            "Low-level (java.util.Formatter) statistics log format string; "
                  + "if specified, overrides StatisticsLoggerUseShortFormat and StatisticsLoggerSeparatorString"},
        {"getStatisticsLoggerOutputAttributesSupported__descr",
            "List of attributes supported for use in StatisticsLoggerOutputAttributes"},
        {"getStatisticsLoggerOutputAttributes__descr", "List of statistics to be output to statistics logs"},
        {"getStatisticsLoggerSeparatorString__descr", "Item separator string used in statistics log format"},
        {"getSummaryIntervalSeconds__descr", "Length of \"summary\" statistics interval in seconds"},
        {"getSummaryStatisticsLoggerLevel__descr",
            "\"Summary\" statistics logging level "
                  + "(not persisted with MBean); valid values are "
                  + "ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
        {"getSummaryStatisticsLoggerName__descr", "Name of \"summary\" statistics logger"},
        {"isStatisticsLoggerMultiLineFormat__descr",
            "Whether multi-line format is used for statistics logging"},
        {"isStatisticsLoggerUseShortFormat__descr",
            "Whether short format (which contains only attribute values, not names) "
                  + "is used for statistics logging"},
        {"resetBaselineStatistics__descr",
            "Logs current baseline statistics and then resets them "
                  + "(establishes a new baseline)"},

        {"setBaselineStatisticsLoggerLevel__java_lang_String__descr",
            "Baseline statistics logging level "
                  + "(not persisted with MBean); valid values are "
                  + "ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
        {"setBaselineStatisticsLoggerLevel__java_lang_String__param_0__name",
            "baselineStatisticsLoggerLevel"},
        {"setRecentIntervalSeconds__int__descr", "Length of \"recent\" statistics interval in seconds"},
        {"setRecentIntervalSeconds__int__param_0__name", "recentIntervalSeconds"},
        {"setRecentStatisticsLoggerLevel__java_lang_String__descr",
            "\"Recent\" statistics logging level "
                  + "(not persisted with MBean); valid values are "
                  + "ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
        {"setRecentStatisticsLoggerLevel__java_lang_String__param_0__name",
            "recentStatisticsLoggerLevel"},
        {"setStatisticsLoggerFormatString__java_lang_String__descr",
            "Low-level (java.util.Formatter) statistics log format string; "
                  + "if specified, overrides StatisticsLoggerUseShortFormat and StatisticsLoggerSeparatorString"},
        {"setStatisticsLoggerFormatString__java_lang_String__param_0__name",
            "statisticsLoggerFormatString"},
        {"setStatisticsLoggerMultiLineFormat__boolean__descr",
            "Whether multi-line format is used for statistics logging"},
        {"setStatisticsLoggerMultiLineFormat__boolean__param_0__name",
            "statisticsLoggerMultiLineFormat"},
        {"setStatisticsLoggerOutputAttributes__java_lang_String__descr",
            "List of statistics to be output to statistics logs"},
        {"setStatisticsLoggerOutputAttributes__java_lang_String__param_0__name",
            "statisticsLoggerOutputAttributes"},
        {"setStatisticsLoggerSeparatorString__java_lang_String__descr",
            "Item separator string used in statistics log format"},
        {"setStatisticsLoggerSeparatorString__java_lang_String__param_0__name",
            "statisticsLoggerSeparatorString"},
        {"setStatisticsLoggerUseShortFormat__boolean__descr",
            "Whether short format (which contains only attribute values, not names) "
                  + "is used for statistics logging"},
        {"setStatisticsLoggerUseShortFormat__boolean__param_0__name",
            "statisticsLoggerUseShortFormat"},
        {"setSummaryIntervalSeconds__int__descr", "Length of \"summary\" statistics interval in seconds"},
        {"setSummaryIntervalSeconds__int__param_0__name", "summaryIntervalSeconds"},
        {"setSummaryStatisticsLoggerLevel__java_lang_String__descr",
            "\"Summary\" statistics logging level "
                  + "(not persisted with MBean); valid values are "
                  + "ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)"},
        {"setSummaryStatisticsLoggerLevel__java_lang_String__param_0__name",
            "summaryStatisticsLoggerLevel"}
    };
}
