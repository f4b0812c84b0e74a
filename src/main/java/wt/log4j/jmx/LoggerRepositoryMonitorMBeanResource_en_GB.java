/*
 * Empty en_GB layer whose lookups fall through to the _en bundle and then to the base texts.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class LoggerRepositoryMonitorMBeanResource_en_GB extends ListResourceBundle
{
	@Override
    public Object[][] getContents() { return contents; }

	static final Object[][] contents= {	};
}
