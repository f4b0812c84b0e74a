/*
 * Supplies this package's default English texts as a ListResourceBundle; each numeric key maps to
 * a message pattern, some with a {0} placeholder for one argument.
 */
package wt.jmx.core;

import java.util.ListResourceBundle;

/**
 * Base bundle of the English texts for wt.jmx.core.
 */
public class coreResource extends ListResourceBundle {
	static final Object[][] contents = new Object[][]{
		{"0", "Dynamic attribute of an introspected bean"},
		{"3", "File reference '{0}' cannot be resolved to a URL"},
		{"4", "Output to '{0}' is not supported; only file, http and https URLs can be written to"}};
	public Object[][] getContents() {
		return contents;
	}
}
