package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * English resources for RollingFileAppenderMonitorMBean; this is the default /
 * reference resource.
 */

public class RollingFileAppenderMonitorMBeanResource extends ListResourceBundle
{
	@Override
    public Object[][] getContents() { return contents; }

	/**
	 * No parameters, so the rollOver key is simply "rollOver__descr".
	 */
	static final Object[][] contents=
	{
		{ "RollingFileAppenderMonitorMBean__descr" , "Log4j rolling file appender" },
		{ "rollOver__descr" , "Rollover the log file" }
	};

}
