package wt.log4j.jmx;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * MBean for log filtering that isolates log information
 * for in-focus users. This implementation allows log levels
 * to be adjusted for particular loggers
 * and for events of certain users to be preserved.
 */
public interface FocusedUserFilterMBean
		extends SelfEmailingMBean
{
	/** @return Name of this filter instance. */
	String getName();

	/**
	 * @return Name of user of interest to focus upon; no logging events
	 *             are rejected when this is unspecified/null.
	 */
	String getFocusUser();

	/**
	 * Sets user of interest to focus upon.
	 * @param focusUser Name of user of interest to focus upon;
	 *             no logging events are rejected when this is unspecified/null.
	 */
	void setFocusUser(String focusUser);

	/**
	 * @return Log levels that are applied to users other than the focus user.
	 */
	TabularData getOtherUserLogLevelData() throws OpenDataException;

	/**
	 * @return Names of appenders to which this filter is not applied.
	 */
	String[] getAppendersNotToFilter();

	/**
	 * Sets the log level the specified <b>logger</b> is to have for other users.
	 * @param loggerName Logger name to set log level for.
	 * @param levelName Name of log level to set; <tt>null</tt>
	 *                  clears other-user log level for specified logger.
	 */
	@MBeanOperationImpact(1)
	void setOtherUserLogLevel(String loggerName, String levelName);

	/**
	 * Clear all log level settings for users other than the focus user.
	 */
	@MBeanOperationImpact(1)
	void clearOtherUserLogLevels();

	/**
	 * Adds an appender to the set of appenders to which this filter is not applied.
	 *
	 * @param appenderName Name of appender to add.
	 */
	@MBeanOperationImpact(1)
	void addAppenderNotToFilter(String appenderName);

	/**
	 * Removes an appender from the set of appenders to which this filter
	 * is not applied.
	 *
	 * @param appenderName Name of appender to remove.
	 */
	@MBeanOperationImpact(1)
	void removeAppenderNotToFilter(String appenderName);

	/**
	 * Clears the set of appenders to which this
	 * filter is not applied.
	 */
	@MBeanOperationImpact(1)
	void clearAppendersNotToFilter();

}
