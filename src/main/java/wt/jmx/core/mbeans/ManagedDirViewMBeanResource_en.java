/*
 * Empty English bundle, so every lookup falls through to the base ManagedDirViewMBeanResource
 * entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class ManagedDirViewMBeanResource_en extends ListResourceBundle {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[][] getContents() {
		return contents;
	}
	
	static final Object[][] contents = {
	};
}
