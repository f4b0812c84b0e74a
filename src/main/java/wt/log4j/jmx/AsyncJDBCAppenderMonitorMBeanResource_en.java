/*
 * Empty English bundle, so ResourceBundle lookups for English locales fall back to the base
 * bundle's strings.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
Resource data for {@link AsyncJDBCAppenderMonitorMBean}.
**/

public class AsyncJDBCAppenderMonitorMBeanResource_en extends ListResourceBundle {

	static final Object[][] contents = { };

	public AsyncJDBCAppenderMonitorMBeanResource_en() {}

	public Object[][] getContents() { return contents; }
}
