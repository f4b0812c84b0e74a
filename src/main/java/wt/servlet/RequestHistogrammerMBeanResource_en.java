/*
 * Empty English bundle, so every lookup falls back to the base resource entries.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class RequestHistogrammerMBeanResource_en extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = new Object[0][];

}
