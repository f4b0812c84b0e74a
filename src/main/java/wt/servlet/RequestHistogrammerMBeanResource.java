/*
 * Supplies English text that describes the histogram MBean to management clients: a description of
 * the bean, of each attribute getter, and of each operation with its parameter names and
 * descriptions. Entries are found by key through the standard ResourceBundle lookup. The
 * locale-specific subclasses have no entries, so their lookups fall back to this bundle.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * MBean info support for MBean operations and fields.
 */
public class RequestHistogrammerMBeanResource extends ListResourceBundle {

	/**
	 * Returns the shared static array itself rather than a copy, and ListResourceBundle reads it
	 * to build its key lookup.
	 */
	@Override
	public Object[][] getContents() {
			return contents;
	}
	/**
	 * Each key is built from a member signature. A bean key is the interface name plus "__descr",
	 * and a getter key is the method name plus "__descr". An operation key joins the method name
	 * and each parameter type, with dots turned into underscores, using double underscores. For
	 * example, addURIGroupingExpression(int, String) becomes
	 * "addURIGroupingExpression__int__java_lang_String". Its parameters are numbered from zero in
	 * declared order, so param_0 is the index and param_1 the expression. The setters carry only
	 * parameter names, with no parameter descriptions.
	 */
	static final Object[][] contents = {

		// MBean description
		{"RequestHistogrammerMBean__descr",
		"Produce histogram statistics for servlet requests."},

		// Getter descriptions
		{"getAutoResetIntervalSeconds__descr",
		"Interval (in seconds) between automatic calls to resetData() operation"},
		{"getDataAsStrings__descr",
		"Histogram data for servlet requests as array of strings"},
		{"getData__descr",
		"Histogram data for servlet requests as structured CompositeData"},
		{"isLogOnReset__descr",
		"Whether data is logged (to logger indicated by LoggerName attribute) on invocations of resetData() operation"},
		{"getLoggerName__descr",
		"Name of logger this MBean uses for normal logging of data and errors; data output to this logger is controlled by the LogOnReset attribute"},
		{"getName__descr",
		"Name of this MBean"},
		{"getStructuredDataLoggerName__descr",
		"Name of logger this MBean uses for structured data logging; structured data logging is only performed when the verbosity level of this logger is at least INFO"},
		{"getURIGroupingExpressions__descr",	
		"Regular expressions under which requests with matching context relative URIs are grouped; expressions containing \"/?\" are matched against the context relative request URL instead"},

		// Operation descriptions
		{"addURIGroupingExpression__int__java_lang_String__descr",
		"Add to URIGroupingExpressions list; see URIGroupingExpressions for more information"},
		{"addURIGroupingExpression__int__java_lang_String__param_1__name",
		"uriGroupingExpression"},
		{"addURIGroupingExpression__int__java_lang_String__param_1__descr",
		"Regular expression to add to URIGroupingExpressions attribute"},
		{"addURIGroupingExpression__int__java_lang_String__param_0__name",
		"index"},
		{"addURIGroupingExpression__int__java_lang_String__param_0__descr",
		"Zero-based index at which the regular expression is to be inserted"},

		{"addURIGroupingExpression__java_lang_String__descr",
		"Add to URIGroupingExpressions list; see URIGroupingExpressions for more information"},
		{"addURIGroupingExpression__java_lang_String__param_0__name",
		"uriGroupingExpression"},
		{"addURIGroupingExpression__java_lang_String__param_0__descr",
		"Regular expression to add to URIGroupingExpressions attribute"},

		{"removeURIGroupingExpression__java_lang_String__descr",
		"Remove entry from URIGroupingExpressions list; see URIGroupingExpressions for more information"},
		{"removeURIGroupingExpression__java_lang_String__param_0__name",
		"uriGroupingExpression"},
		{"removeURIGroupingExpression__java_lang_String__param_0__descr",
		"Regular expression to remove from URIGroupingExpressions attribute"},

		{"resetData__descr",
		"Reset collected data, starting aggregation of data afresh. Logs data collected to this point when LogOnReset is true."},

		{"setAutoResetIntervalSeconds__int__descr",
		"Interval (in seconds) between automatic calls to resetData() operation"},
		{"setAutoResetIntervalSeconds__int__param_0__name",
		"autoResetIntervalSeconds"},

		{"setLogOnReset__boolean__descr",
		"Whether data is logged (to logger indicated by LoggerName attribute) on invocations of resetData() operation"},
		{"setLogOnReset__boolean__param_0__name",
		"logOnReset"},

	};

}
