/*
 * Root-locale bundle holding only the async appender MBean's own description.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class AsyncAppenderMonitorMBeanResource extends ListResourceBundle {
	static final Object[][] contents = {
		//MBean description
		{"AsyncAppenderMonitorMBean__descr", "Log4j asynchronous appender"},
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
