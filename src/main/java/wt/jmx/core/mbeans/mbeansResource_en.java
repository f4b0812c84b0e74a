/*
 * Empty English bundle: it has no entries, so every lookup falls through to the base
 * mbeansResource.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class mbeansResource_en extends ListResourceBundle {
	static final Object[][] contents = new Object[0][];
	public Object[][] getContents() {
		return contents;
	}
}
