/*
 * Declares the management interface of a session monitor, on top of the inherited statistics
 * members. It covers live counts and idle times for active sessions, a
 * maximum-average-active-sessions threshold, the settings of a session logger, and a switch for
 * registering individual sessions. It also declares operations that estimate session sizes or
 * return per-session attribute lists. The three getActiveSessionAttributes overloads differ in
 * scope: all sessions, the sessions a SessionMBeanFilter accepts, or one session chosen by id.
 */
package wt.servlet;

import javax.management.AttributeList;
import javax.management.MBeanOperationInfo;
import javax.management.openmbean.TabularData;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.DeluxeStatsMonitorMBean;
import wt.jmx.core.mbeans.RawStatisticsProviderMBean;

public interface SessionMonitorMBean extends DeluxeStatsMonitorMBean, RawStatisticsProviderMBean {
	/**
	 * Notification type built from this interface's fully qualified name, giving
	 * "wt.servlet.SessionMonitorMBean.maxAverageActiveSessionsThreshold.exceeded"; listeners must
	 * match that exact string.
	 */
	public static final String MAX_AVG_SESSIONS_NOTIF_TYPE =
		SessionMonitorMBean.class.getName() + ".maxAverageActiveSessionsThreshold.exceeded";

	public int getActiveSessions();
	public int getActiveUserCount();
	public String[] getActiveUsers();
	public double getMaxSecondsSinceSessionAccessed();
	public double getAveSecondsSinceSessionAccessed();

	public int getMaxAverageActiveSessionsThreshold();
	public void setMaxAverageActiveSessionsThreshold(int maxAverageActiveRequestThreshold);

	public String getSessionLoggerName();
	public String getSessionLoggerLevel();
	public void setSessionLoggerLevel(String level);
	public String getSessionLoggerOutputAttributes();
	public void setSessionLoggerOutputAttributes(String sessionLoggerOutputAttributes);
	public String[] getSessionLoggerOutputAttributesSupported();
	public boolean isSessionLoggerUseShortFormat();
	public void setSessionLoggerUseShortFormat(boolean sessionLoggerUseShortFormat);
	public boolean isSessionLoggerMultiLineFormat();
	public void setSessionLoggerMultiLineFormat(boolean sessionLoggerMultiLineFormat);
	public String getSessionLoggerSeparatorString();
	public void setSessionLoggerSeparatorString(String sessionLoggerSeparatorString);
	public String getSessionLoggerFormatString();
	public void setSessionLoggerFormatString(String sessionLoggerFormatString);

	public boolean isSessionRegistrationEnabled();
	public void setSessionRegistrationEnabled(boolean sessionRegistrationEnabled);

	/**
	 * Each operation below is tagged with MBeanOperationInfo.INFO impact, which in JMX marks it as
	 * returning information rather than changing state.
	 */
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	public long estimateTotalSize();
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	public TabularData estimateAttributeSizes() throws Exception;

	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	public AttributeList[] getActiveSessionAttributes(String[] attributeNames);
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	public AttributeList[] getActiveSessionAttributes(String[] attributeNames, SessionMBeanFilter filter);
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	public AttributeList getActiveSessionAttributes(String sessionId, String[] attributeNames);
}
