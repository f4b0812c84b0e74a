package wt.jmx.core.mbeans;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * <p/>
 * MBean interface that provides access to periodic <em>interval</em>
 * statistics, as well as <em>baseline</em>
 * statistics which are zeroed when started or when
 * {@link #resetBaselineStatistics() reset} is executed.
 * <p/>
 * The definition of
 * <em>interval</em> statistics is the difference between <em>baseline</em>
 * statistics and those at some other point in time (for example, the most
 * recent interval).
 * <p/>
 * Statistics logging is also performed and its behavior can be tuned.
 *
 * @see wt.jmx.core.mbeans.DeluxeStatsMonitor
 */

public interface DeluxeStatsMonitorMBean extends SelfEmailingMBean {

	//
	// ---------------- Begin baseline properties ----------------
	//

	/** @see wt.jmx.core.mbeans.DeluxeStatsMonitor */
	String getBaselineStatisticsLoggerName();

	/**
	 * Level name of the baseline logger. Not persisted, because the bean info marks it transient.
	 */
	String getBaselineStatisticsLoggerLevel();
	void setBaselineStatisticsLoggerLevel(String levelStr);

	/**
	 * Null when no baseline has been taken.
	 */
	CompositeData getBaselineStatistics() throws OpenDataException;

	//
	// ---------------- Begin "recent" interval properties ----------------
	//

	int getRecentIntervalSeconds();
	/**
	 * Interval length, in seconds, of the task that produces recent statistics.
	 */
	void setRecentIntervalSeconds(int newSeconds);

	String getRecentStatisticsLoggerName();

	String getRecentStatisticsLoggerLevel();
	void setRecentStatisticsLoggerLevel(String levelStr);

	/**
	 * Covers the last completed interval up to now. Before any interval completes, baseline
	 * statistics are returned instead.
	 */
	CompositeData getRecentStatistics() throws OpenDataException;

	//
	// ---------------- Begin "summary" interval properties ----------------
	//

	int getSummaryIntervalSeconds();
	/**
	 * Interval length, in seconds, of the task that logs summary statistics and sends
	 * notifications.
	 */
	void setSummaryIntervalSeconds(int newSeconds);

	String getSummaryStatisticsLoggerName();

	String getSummaryStatisticsLoggerLevel();
	void setSummaryStatisticsLoggerLevel(String levelStr);

	//
	// ----- Begin Log4j-specific logging attributes -----
	//

	String getStatisticsLoggerOutputAttributes();
	void setStatisticsLoggerOutputAttributes(String outputAttributes);
	/**
	 * Attribute names that may be chosen for statistics logging output.
	 */
	String [] getStatisticsLoggerOutputAttributesSupported();

	boolean isStatisticsLoggerUseShortFormat();
	void setStatisticsLoggerUseShortFormat(boolean statisticsLoggerUseShortFormat);

	boolean isStatisticsLoggerMultiLineFormat();
	void setStatisticsLoggerMultiLineFormat(boolean statisticsLoggerMultiLineFormat);

	String getStatisticsLoggerSeparatorString();
	/**
	 * The given value is normalized by AttributeListWrapper before it is stored.
	 */
	void setStatisticsLoggerSeparatorString(String separatorString);

	String getStatisticsLoggerFormatString();
	void setStatisticsLoggerFormatString(String formatString);

	//
	// ---------------- Begin operations ----------------
	//

	@MBeanOperationImpact(1)
	void resetBaselineStatistics();
}
