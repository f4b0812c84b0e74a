/*
 * Empty "en" bundle; every lookup falls through to the base bundle.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class AbstractFileViewMBeanResource_en extends ListResourceBundle {
	final static Object[][] contents = new Object[][]{};

	public Object[][] getContents() {
		return contents;
	}
}
