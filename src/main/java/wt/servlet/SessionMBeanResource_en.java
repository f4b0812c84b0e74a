/*
 * Holds no entries, so every English-locale lookup falls back to the base SessionMBeanResource
 * bundle.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class SessionMBeanResource_en extends ListResourceBundle {
	/** The localized contents. */
	static final Object[][] contents = {
	};

	/** {@inheritDoc} */
	public Object[][] getContents() { return contents; }
}
