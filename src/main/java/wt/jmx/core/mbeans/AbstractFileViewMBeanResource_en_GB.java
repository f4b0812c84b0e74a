/*
 * Empty "en_GB" bundle; lookups fall through to "en" and then the base bundle.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class AbstractFileViewMBeanResource_en_GB extends ListResourceBundle {
	final static Object[][] contents = new Object[][]{};

	public Object[][] getContents() {
		return contents;
	}
}
