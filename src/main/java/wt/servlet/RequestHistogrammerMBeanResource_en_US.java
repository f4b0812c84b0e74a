/*
 * Empty US English bundle, so lookups fall through the en bundle to the base entries.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class RequestHistogrammerMBeanResource_en_US extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = new Object[0][];

}
