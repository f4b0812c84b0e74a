/*
 * Root-locale resource bundle holding the descriptions and parameter names for the
 * appender-attachable MBean interface and its operations and attributes. Keys follow the scheme
 * built by MBeanRBUtility: the operation name, then each parameter class name after "__" with dots
 * turned into underscores, then "__descr" for a description, or "__param_N__name" and
 * "__param_N__descr" for parameter N.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class AppenderAttachableMonitorMBeanResource extends ListResourceBundle {
	/**
	 * The two addAppender overloads need separate keys because the prefix includes the parameter
	 * types, e.g. (String,String) gives addAppender__java_lang_String__java_lang_String.
	 */
	static final Object[][] contents = {
		//MBean description
		{"AppenderAttachableMonitorMBean__descr",
			"Mix-in interface defining attributes and operations common to " +
			"all log4j AppenderAttachable objects"},
		//MBean operations: description and parameter info
		{"addAppender__java_lang_String__descr", "Add an existing appender to this object"},
		{"addAppender__java_lang_String__param_0__descr", "Name of appender"},
		{"addAppender__java_lang_String__param_0__name", "appenderName"},
		{"addAppender__java_lang_String__java_lang_String__descr",
			"Add an appender to this object; creating it if necessary"},
		{"addAppender__java_lang_String__java_lang_String__param_0__descr",
			"Classname of appender"},
		{"addAppender__java_lang_String__java_lang_String__param_0__name",
			"appenderClassname"},
		{"addAppender__java_lang_String__java_lang_String__param_1__descr",
			"Name of appender"},
		{"addAppender__java_lang_String__java_lang_String__param_1__name",
			"appenderName"},
		{"removeAppender__java_lang_String__descr", "Remove an appender from this object"},
		{"removeAppender__java_lang_String__param_0__descr", "Name of appender"},
		{"removeAppender__java_lang_String__param_0__name", "appenderName"},
		{"removeAllAppenders__descr", "Remove all appenders from this object"},
		//MBean attributes: description
		{"getAppenderNames__descr", "Names of appenders attached to this object"},
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
