/*
 * Declares the four operations a JMX client can run on an AsyncJDBCAppender monitor. Each is
 * marked with ACTION impact, so clients treat it as changing state. Attributes are inherited from
 * AppenderMonitorMBean.
 */
package wt.log4j.jmx;

import java.sql.SQLException;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

/**
Monitoring interface for {@link AsyncJDBCAppender}. 
**/

public interface AsyncJDBCAppenderMonitorMBean extends AppenderMonitorMBean
{
	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	void clearBacklog();
	
  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
	void purge(int ageThresholdInDays) throws SQLException;
	
	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	void flush();
	
  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
	void flushAll();
}
