/*
 * Empty en_US layer whose lookups fall through to LoggerMonitorMBeanResource_en and then to the
 * base English texts.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * US English resources for LoggerMonitorMBean.
 */

public class LoggerMonitorMBeanResource_en_US extends ListResourceBundle
{
	@Override
    public Object[][] getContents() { return contents; }

	static final Object[][] contents= { };
}
