/*
 * Empty bundle for this locale, so every lookup falls back to the base SummaryMBeanResource
 * entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class SummaryMBeanResource_en_GB extends ListResourceBundle
{
	@Override
	public Object[][] getContents()
	{
		return contents;
	}

	final static Object[][] contents = {};

}
