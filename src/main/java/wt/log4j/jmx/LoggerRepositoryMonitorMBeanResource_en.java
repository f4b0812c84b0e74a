/*
 * Empty English layer; every lookup falls through to LoggerRepositoryMonitorMBeanResource.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class LoggerRepositoryMonitorMBeanResource_en extends ListResourceBundle
{
	@Override
    public Object[][] getContents() { return contents; }

	static final Object[][] contents= {	};
}
