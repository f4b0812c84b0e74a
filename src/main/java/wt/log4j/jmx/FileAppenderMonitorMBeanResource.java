/*
 * Supplies the default descriptive text for wt.log4j.jmx.FileAppenderMonitorMBean as a
 * ListResourceBundle: one static table of key/text pairs that getContents hands to the bundle
 * machinery. The locale variants _en, _en_GB and _en_US declare empty tables, so a lookup for any
 * of those locales finds nothing locally and falls through the parent chain to this base bundle.
 * Each key encodes one full operation signature plus a suffix, so overloaded operations such as
 * emailLog (two forms) and searchLog (four forms) each get their own descriptions. Adding,
 * renaming or retyping an operation parameter means adding or renaming the matching keys here.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * Resource bundle for wt.log4j.jmx.FileAppenderMonitorMBean MBean.
 *
 */
public class FileAppenderMonitorMBeanResource extends ListResourceBundle
{
	/**
	 * Returns the resource entries of this bundle, each a pair of resource key and
	 * localized text. Keys are built from the MBean operation name and its parameter
	 * types, e.g. <tt>viewLog__long__long__param_0__name</tt>.
	 */
	@Override
	public Object[][] getContents()
	{
		// Returns the same static array on every call rather than a copy. ListResourceBundle reads
		// it on first lookup to build its key table. There a null key or value raises
		// NullPointerException, and a repeated key keeps the later text. Entry order therefore
		// does not affect lookup, only readability.
		return contents;
	}

	/**
	 * Key layout: the operation name, then each parameter type with dots turned into underscores,
	 * all joined by double underscores. That is followed by either __descr for the operation
	 * itself or __param_N__name and __param_N__descr for parameter N, counted from zero. For
	 * example, emailLog(String, String, long, long) gives
	 * emailLog__java_lang_String__java_lang_String__long__long__param_2__name for its third
	 * parameter, mapped to maxLines. A no-argument operation has just its name, as in
	 * viewLog__descr, so it cannot collide with viewLog__long__long__descr. The class-level entry
	 * is the interface name plus __descr.
	 */
	static final Object[][] contents = new Object[][]
	{
		/* MBean class description: */
		{"FileAppenderMonitorMBean__descr", "Log4j file appender"},

		/* Description of MBean operations: */

		{"emailLog__java_lang_String__java_lang_String__boolean__descr", "E-mail entire log file as attachment, optionally compressing it"},
		{"emailLog__java_lang_String__java_lang_String__boolean__param_0__name", "addressesOrEmailList"},
		{"emailLog__java_lang_String__java_lang_String__boolean__param_0__descr", "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to"},
		{"emailLog__java_lang_String__java_lang_String__boolean__param_1__name", "subject"},
		{"emailLog__java_lang_String__java_lang_String__boolean__param_1__descr", "Subject to give e-mail"},
		{"emailLog__java_lang_String__java_lang_String__boolean__param_2__name", "compress"},
		{"emailLog__java_lang_String__java_lang_String__boolean__param_2__descr", "Whether to compress file attachment"},

		{"emailLog__java_lang_String__java_lang_String__long__long__descr", "E-mail last portion of a log file"},
		{"emailLog__java_lang_String__java_lang_String__long__long__param_0__name", "addressesOrEmailList"},
		{"emailLog__java_lang_String__java_lang_String__long__long__param_0__descr", "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to"},
		{"emailLog__java_lang_String__java_lang_String__long__long__param_1__name", "subject"},
		{"emailLog__java_lang_String__java_lang_String__long__long__param_1__descr", "Subject to give e-mail"},
		{"emailLog__java_lang_String__java_lang_String__long__long__param_2__name", "maxLines"},
		{"emailLog__java_lang_String__java_lang_String__long__long__param_2__descr", "Maximum number of lines to include; non-positive numbers imply no limit"},
		{"emailLog__java_lang_String__java_lang_String__long__long__param_3__name", "maxChars"},
		{"emailLog__java_lang_String__java_lang_String__long__long__param_3__descr", "Maximum number of characters to include; non-positive numbers imply no limit"},

		{"sendLogToSupport__long__java_lang_String__descr", "Send log file to technical support"},
		{"sendLogToSupport__long__java_lang_String__param_0__name", "callNumber"},
		{"sendLogToSupport__long__java_lang_String__param_0__descr", "Existing technical support call number to associate this data with"},
		{"sendLogToSupport__long__java_lang_String__param_1__name", "description"},
		{"sendLogToSupport__long__java_lang_String__param_1__descr", "Description to give data"},

		{"viewLog__descr", "View log file (or rather last \"reasonable\" portion thereof)"},

		{"viewLog__long__long__descr", "View last portion of log file"},
		{"viewLog__long__long__param_0__name", "maxLines"},
		{"viewLog__long__long__param_0__descr", "Maximum number of lines to include; non-positive numbers imply no limit"},
		{"viewLog__long__long__param_1__name", "maxChars"},
		{"viewLog__long__long__param_1__descr", "Maximum number of characters to include; non-positive numbers imply no limit"},

		{"searchLog__java_lang_String__boolean__descr", "View all lines of this log file that match a specified regular expression."},
		{"searchLog__java_lang_String__boolean__param_0__name", "searchRegexp"},
		{"searchLog__java_lang_String__boolean__param_0__descr", "Regular expression to search with"},
		{"searchLog__java_lang_String__boolean__param_1__name", "numberLines"},
		{"searchLog__java_lang_String__boolean__param_1__descr", "Whether resulting lines should include original line numbers"},

		{"searchLog__java_lang_String__boolean__int__descr", "View all lines of this log file that match a specified regular expression."},
		{"searchLog__java_lang_String__boolean__int__param_0__name", "searchRegexp"},
		{"searchLog__java_lang_String__boolean__int__param_0__descr", "Regular expression to search with"},
		{"searchLog__java_lang_String__boolean__int__param_1__name", "numberLines"},
		{"searchLog__java_lang_String__boolean__int__param_1__descr", "Whether resulting lines should include original line numbers"},
		{"searchLog__java_lang_String__boolean__int__param_2__name", "maxLines"},
		{"searchLog__java_lang_String__boolean__int__param_2__descr", "Maximum lines to return from any given file (not including elision line); negative values imply no limit"},

		{"searchLog__java_lang_String__java_lang_String__boolean__descr", "View all \"entries\" from this log file that match a specified regular expression."},
		{"searchLog__java_lang_String__java_lang_String__boolean__param_0__name", "searchRegexp"},
		{"searchLog__java_lang_String__java_lang_String__boolean__param_0__descr", "Regular expression to search with"},
		{"searchLog__java_lang_String__java_lang_String__boolean__param_1__name", "newEntryRegexp"},
		{"searchLog__java_lang_String__java_lang_String__boolean__param_1__descr", "Regular expression which indicate the first line of an \"entry\"; if null or empty, the value of the Dumper MBean's DefaultNewEntryRegexp is used"},
		{"searchLog__java_lang_String__java_lang_String__boolean__param_2__name", "numberLines"},
		{"searchLog__java_lang_String__java_lang_String__boolean__param_2__descr", "Whether resulting lines should include original line numbers"},

		{"searchLog__java_lang_String__java_lang_String__boolean__int__descr", "View all \"entries\" from this log file that match a specified regular expression."},
		{"searchLog__java_lang_String__java_lang_String__boolean__int__param_0__name", "searchRegexp"},
		{"searchLog__java_lang_String__java_lang_String__boolean__int__param_0__descr", "Regular expression to search with"},
		{"searchLog__java_lang_String__java_lang_String__boolean__int__param_1__name", "newEntryRegexp"},
		{"searchLog__java_lang_String__java_lang_String__boolean__int__param_1__descr", "Regular expression which indicate the first line of an \"entry\"; if null or empty, the value of the Dumper MBean's DefaultNewEntryRegexp is used"},
		{"searchLog__java_lang_String__java_lang_String__boolean__int__param_2__name", "numberLines"},
		{"searchLog__java_lang_String__java_lang_String__boolean__int__param_2__descr", "Whether resulting lines should include original line numbers"},
		{"searchLog__java_lang_String__java_lang_String__boolean__int__param_3__name", "maxLines"},
		{"searchLog__java_lang_String__java_lang_String__boolean__int__param_3__descr", "Maximum lines to return from any given file (not including elision line); negative values imply no limit"},
	};

}
