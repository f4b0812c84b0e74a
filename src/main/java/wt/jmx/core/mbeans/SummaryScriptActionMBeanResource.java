/*
 * Default-locale text for the SummaryScriptAction MBean, which the standard ListResourceBundle
 * lookup returns by key.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

// Default resource bundle.

public class SummaryScriptActionMBeanResource
	extends ListResourceBundle
{
	/**
	 * Holds one key-value pair: the MBean interface name plus a __descr suffix, mapped to its
	 * description text.
	 */
	final static Object[][] contents = new Object[][] {
		{
		"SummaryScriptActionMBean__descr",
		"SummaryDelegateFactory that calls a specified script" +
		" before and after any logging that the parent Summary MBean would normally perform." +
		" The script can be specified by a text string(via the Script attribute) and/or by" +
		" one or more files. The files are evaluated first (and in order) followed by the" +
		" string, if one is specified.",
		}
	};

	@Override
    public Object[][] getContents( )
	{
		return contents;
	}
}
