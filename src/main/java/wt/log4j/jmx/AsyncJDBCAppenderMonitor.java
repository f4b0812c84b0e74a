/*
 * Exposes an AsyncJDBCAppender as an MBean by passing each management operation straight to the
 * appender given at construction. AppenderMonitor handles all attribute handling.
 */
package wt.log4j.jmx;

import java.sql.SQLException;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.spi.LoggerRepository;

/**
Monitors {@link AsyncJDBCAppender}. 
**/

final class AsyncJDBCAppenderMonitor extends AppenderMonitor 
	implements AsyncJDBCAppenderMonitorMBean
{
	AsyncJDBCAppenderMonitor(LoggerRepositoryMonitor loggerRepositoryMonitor,LoggerRepository loggerRepository,
		final AsyncJDBCAppender appender) throws NotCompliantMBeanException
	{
		super(loggerRepositoryMonitor,loggerRepository,appender,AsyncJDBCAppenderMonitorMBean.class);
		// Holds the appender as AsyncJDBCAppender so the forwarding methods below can call it
		// without a cast.
		this.appender = appender;
	}
	
	public void clearBacklog()
	{
		this.appender.clearBacklog();
	}
	
	/**
	 * Any SQLException from the appender's purge goes unchanged to the JMX caller.
	 */
	public void purge(final int ageThresholdInDays) throws SQLException
	{
		this.appender.purge(ageThresholdInDays);
	}
	
	public void flush()
	{
		this.appender.flush();
	}
	
	public void flushAll()
	{
		this.appender.flushAll();
	}
	
	private final AsyncJDBCAppender appender;
}
