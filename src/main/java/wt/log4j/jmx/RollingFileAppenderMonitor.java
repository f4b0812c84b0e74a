/*
 * Exposes a log4j RollingFileAppender as an MBean, reusing FileAppenderMonitor for the file
 * appender features and adding a rollOver operation.
 */
package wt.log4j.jmx;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggerRepository;

final class RollingFileAppenderMonitor
	extends FileAppenderMonitor implements RollingFileAppenderMonitorMBean
{
	RollingFileAppenderMonitor(	LoggerRepositoryMonitor loggerRepositoryMonitor,
												LoggerRepository loggerRepository,
												RollingFileAppender appender) throws NotCompliantMBeanException
	{
		super(loggerRepositoryMonitor,loggerRepository,appender,RollingFileAppenderMonitorMBean.class);
	}

	private RollingFileAppender getRollingFileAppender()
	{
		// The cast holds because the constructor only accepts a RollingFileAppender, provided
		// getAppender returns that same appender.
		return((RollingFileAppender) super.getAppender());
	}

	@Override
	public void rollOver()
	{
		getRollingFileAppender().rollOver();
	}
}
