/*
 * Management interface of Summary: logging schedule, logger level and output format attributes,
 * plus operations for adding delegate factories and for removal.
 */
package wt.jmx.core.mbeans;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

public interface SummaryMBean extends InfoMBean
{
	/**
	 * Builds the message text on demand, regardless of the logger level.
	 */
	public String getLogMessage();

	public boolean isLogAsDebug();
	public void setLogAsDebug(boolean logAsDebug);

	public String getLoggerName();

	public String getLoggerLevel();
	public void setLoggerLevel(String loggerLevel);

	public int getFirstDelaySeconds();
	public void setFirstDelaySeconds(int firstDelaySeconds);

	public int getIntervalSeconds();
	public void setIntervalSeconds(int intervalSeconds);

	public boolean isGCFirst();
	public void setGCFirst(boolean flag);

	public boolean isUseShortFormat();
	public void setUseShortFormat(boolean flag);

	public boolean isMultiLineFormat();
	public void setMultiLineFormat(boolean flag);

	public String getSeparatorString();
	public void setSeparatorString(String separatorString);

	public String getFormatString();
	public void setFormatString(String formatString);

	/**
	 * Redeclared from InfoMBean so that it can be marked as an action.
	 */
	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	@Override
	public void addCustomDelegateFactory(String factoryName, String factoryClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException;

	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	public void remove();
}
