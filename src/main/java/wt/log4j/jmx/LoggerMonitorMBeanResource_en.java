/*
 * Empty English layer, so every key lookup falls through to LoggerMonitorMBeanResource.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * English resources for LoggerMonitorMBean.
 */

public class LoggerMonitorMBeanResource_en extends ListResourceBundle
{
	@Override
    public Object[][] getContents() { return contents; }

	static final Object[][] contents=
	{
	};

}
