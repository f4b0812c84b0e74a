/*
 * Base-locale bundle of description strings for the file-view MBean interface and its attributes.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class AbstractFileViewMBeanResource extends ListResourceBundle {
	/**
	 * Keys are the member name plus "__descr".
	 */
	final static Object[][] contents = new Object[][]{
		{"AbstractFileViewMBean__descr", "Base interface for file viewing MBeans"},
		{"getLastModifiedTime__descr", "Time at which file was last modified"},
		{"getName__descr", "Name of file"},
		{"getPath__descr", "Full path of file"},
		{"isExists__descr", "Whether file currently exists"}};

	public Object[][] getContents() {
		return contents;
	}
}
