/*
 * Empty US English bundle, so its lookups fall back through the English bundle to the base
 * resource strings.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
Resource data for {@link AsyncJDBCAppenderMonitorMBean}.
**/

public class AsyncJDBCAppenderMonitorMBeanResource_en_US extends ListResourceBundle {

	static final Object[][] contents = { };

	public AsyncJDBCAppenderMonitorMBeanResource_en_US() {}

	public Object[][] getContents() { return contents; }
}
