/*
 * English bundle with no entries; lookups fall through to the root bundle.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class AsyncAppenderMonitorMBeanResource_en extends ListResourceBundle {
	static final Object[][] contents = { };

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
