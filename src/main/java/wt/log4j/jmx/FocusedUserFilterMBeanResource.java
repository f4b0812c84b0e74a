/*
 * Supplies default descriptive text for wt.log4j.jmx.FocusedUserFilterMBean from one static
 * key/text table, using the same operation-signature key layout as the FileAppenderMonitorMBean
 * bundle. The _en, _en_GB and _en_US variants are empty and fall back to it.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * Resource bundle for wt.log4j.jmx.FocusedUserFilterMBean MBean.
 *
 */
public class FocusedUserFilterMBeanResource extends ListResourceBundle
{
	/**
	 * Returns the resource entries of this bundle, each a pair of resource key and
	 * localized text. Keys are built from the MBean operation name and its parameter
	 * types, e.g. <tt>setFocusUser__java_lang_String__param_0__name</tt>.
	 */
	@Override
	public Object[][] getContents()
	{
		// The table is shared and returned as is; ListResourceBundle builds its lookup map from it
		// on first use.
		return contents;
	}

	/**
	 * Getters appear under the accessor method name (getName__descr, getFocusUser__descr), and
	 * setters carry their parameter type, as in setFocusUser__java_lang_String__param_0__name.
	 * Parameter entries here give only names, with no per-parameter __descr text; for instance,
	 * the second parameter of setOtherUserLogLevel is keyed with __param_1__name and maps to
	 * level.
	 */
	static final Object[][] contents = new Object[][]
	{
		/* MBean class description: */
		{"FocusedUserFilterMBean__descr", "wt.log4j.jmx.LoggingEventFilter for use with wt.log4j.jmx.LoggerRepositoryMonitorMBean. This filter allows the verbosity of all logging that is not unrelated to a specific user of interest to be reduced, thus allowing one to focus on a user of interest. Through the setOtherUserLogLevel() operation one can specify less verbose log levels to apply to various loggers for other users."},

		/* Description of MBean operations: */

		{"getName__descr", "Name of this filter instance"},

		{"getFocusUser__descr", "Name of user of interest to focus upon; no logging events are rejected when this is unspecified/null"},

		{"setFocusUser__java_lang_String__descr", "Name of user of interest to focus upon; no logging events are rejected when this is unspecified/null"},
		{"setFocusUser__java_lang_String__param_0__name", "focusUser"},

		{"getOtherUserLogLevelData__descr", "Log levels that are applied to users other than the focus user"},

		{"setOtherUserLogLevel__java_lang_String__java_lang_String__descr", "Names of appenders to which this filter is not applied"},
		{"setOtherUserLogLevel__java_lang_String__java_lang_String__param_0__name", "loggerName"},
		{"setOtherUserLogLevel__java_lang_String__java_lang_String__param_1__name", "level"},

		{"clearOtherUserLogLevels__descr", "Clear all log level settings for users other than the focus user"},

		{"getAppendersNotToFilter__descr", "Names of appenders to which this filter is not applied"},

		{"addAppenderNotToFilter__java_lang_String__descr", "Adds an appender to the set of appenders to which this filter is not applied"},
		{"addAppenderNotToFilter__java_lang_String__param_0__name", "appenderName"},

		{"removeAppenderNotToFilter__java_lang_String__descr", "Removes an appender from the set of appenders to which this filter is not applied"},
		{"removeAppenderNotToFilter__java_lang_String__param_0__name", "appenderName"},

		{"clearAppendersNotToFilter__descr", "Clears the set of appenders to which this filter is not applied"},
	};

}
