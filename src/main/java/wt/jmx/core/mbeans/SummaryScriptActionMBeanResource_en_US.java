/*
 * Empty US English bundle; lookups fall back through the English bundle to the default entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class SummaryScriptActionMBeanResource_en_US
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
