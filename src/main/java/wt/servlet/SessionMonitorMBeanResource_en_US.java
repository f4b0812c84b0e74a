/*
 * Holds no entries; US English lookups fall back through SessionMonitorMBeanResource_en to the
 * base bundle.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class SessionMonitorMBeanResource_en_US extends ListResourceBundle {
	/** The localized contents. */
	static final Object[][] contents = {
	};

	/** {@inheritDoc} */
	public Object[][] getContents() { return contents; }
}
