/*
 * Root-locale texts for the appender MBean, keyed by the MBeanRBUtility scheme; setLayout's single
 * String parameter gets its name from the __param_0__name key, and each getter is described under
 * its method name.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class AppenderMonitorMBeanResource extends ListResourceBundle {
	static final Object[][] contents = {
		//MBean description
		{"AppenderMonitorMBean__descr", "Log4j appender"},
		//MBean operations: description and parameter info
		{"setLayout__java_lang_String__param_0__name", "layoutClassname"},
		{"setLayout__java_lang_String__descr", "Layout class used by this appender"},
		//MBean attributes: description
		{"getAppenderClassname__descr", "Name of appender class"},
		{"getLayout__descr", "Layout class used by this appender"},
		{"isFiltered__descr", "Whether any log4j filters are currently applied to this appender"},
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
