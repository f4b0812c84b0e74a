package wt.log4j.jmx;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * MBean interface for a rolling File Appender.
 */

public interface RollingFileAppenderMonitorMBean
	extends FileAppenderMonitorMBean
{
	//
	// Operations
	//

	@MBeanOperationImpact(1)
	public void rollOver();
}
