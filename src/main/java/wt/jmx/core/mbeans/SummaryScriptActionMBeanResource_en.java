/*
 * Empty English bundle, so each lookup falls back to the default SummaryScriptActionMBeanResource
 * entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class SummaryScriptActionMBeanResource_en
	extends ListResourceBundle
{
	final static Object[][] contents = new Object[][] {

	};

	@Override
    public Object[][] getContents( )
	{
		return contents;
	}
}
