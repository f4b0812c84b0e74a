/*
 * Management interface of SummaryManager: it lists logger names and adds or removes summaries by
 * logger name, with both operations marked as actions.
 */
package wt.jmx.core.mbeans;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import wt.jmx.annotations.MBeanOperationImpact;

public interface SummaryManagerMBean extends SelfEmailingMBean
{
	public String[] getSummaryLoggerNames();

	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	public ObjectName addSummary(String loggerName);

	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	public void removeSummary(String loggerName);
}
