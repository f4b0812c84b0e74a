/*
 * Empty en_GB bundle; lookups fall back through mbeansResource_en to the base mbeansResource
 * table.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class mbeansResource_en_GB extends ListResourceBundle {
	static final Object[][] contents = new Object[0][];
	public Object[][] getContents() {
		return contents;
	}
}
