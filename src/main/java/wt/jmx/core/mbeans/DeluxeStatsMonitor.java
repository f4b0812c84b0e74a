/*
 * Reports statistics as differences between point-in-time snapshots that the subclass supplies
 * through newBaselineData. There are three views: baseline statistics since the last reset,
 * recent-interval statistics and summary-interval statistics. Each IntervalStatisticsTask run
 * swaps in a fresh snapshot through its own accessor and passes the old and new pair on. The
 * recent task stores that pair for getRecentStatistics and logs it; the summary task logs it and
 * sends notifications. onInit creates the three loggers and onDestroy clears them. onStart starts
 * both tasks and then resets the baseline silently, and onStop logs the final baseline before
 * stopping the tasks.
 */
package wt.jmx.core.mbeans;

import java.util.HashMap;

import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;

/**
 * Statistics monitor that provides <em>baseline</em> statistics and
 * periodic <em>interval</em> statistics ("recent" and "summary"), as well
 * as support for output of statistics to <em>loggers</em> (Log4j).
 *
 * @see wt.jmx.core.mbeans.DeluxeStatsMonitorMBean
 * @see wt.jmx.core.PeriodicTaskSupport
 * @see wt.jmx.core.AttributeListWrapper
 * @see wt.log4j.Log4jUtilities
 */

public abstract class DeluxeStatsMonitor extends SelfAwareMBean
	implements DeluxeStatsMonitorMBean {

	/**
	 * The three loggers are assigned in onInit and nulled in onDestroy, so the logger getters and
	 * setters need an initialised MBean.
	 */
	private Logger baselineStatsLogger;
	Logger recentStatsLogger;
	Logger summaryStatsLogger;

	protected DeluxeStatsMonitor(Class mbeanClass) throws NotCompliantMBeanException {
		super(mbeanClass);
	}

	/**
	 * A snapshot of the subclass's counters. Statistics come from comparing this snapshot with a
	 * later one.
	 */
	protected abstract class BaselineData {
		/**
		 * These are statistics from this snapshot up to now, wrapped in the stats composite type.
		 */
		final CompositeData getData() throws OpenDataException {
			return getStatsData(getDataArray());
		}

		/**
		 * Takes a fresh snapshot to serve as "now", so each call measures up to the moment of the
		 * call.
		 */
		final Object [] getDataArray() {
			return getDataArray(newBaselineData());
		}

		final Object [] getDataArray(BaselineData other) {
			return getDataArray(other, false);
		}

		/**
		 * Computes the statistics between this snapshot and other. The recent flag is true only
		 * when called from getRecentStatistics.
		 */
		protected abstract Object [] getDataArray(BaselineData other, boolean recent);

		/**
		 * The raw values of this one snapshot, not a difference between two.
		 */
		final CompositeData getRawData() throws OpenDataException {
			return new CompositeDataSupport(getRawDataType(), getRawDataItems(), getRawDataArray());
		}

		protected abstract Object [] getRawDataArray();
	}

	/**
	 * @see #getBaselineDataAccessor
	 */
	protected abstract class BaselineDataAccessor {
		/**
		 * Each accessor owns one stored snapshot; the monitor and each task can have separate
		 * ones.
		 */
		protected abstract BaselineData getBaselineData();
		protected abstract void setBaselineData(BaselineData baselineData);

		/**
		 * Returns the new snapshot so that a task can also use it as the end of the interval just
		 * closed.
		 */
		protected BaselineData createAndSetBaselineData() {
			BaselineData newBaselineData = newBaselineData();
			setBaselineData(newBaselineData);
			return newBaselineData;
		}
	}

	protected abstract class IntervalStatisticsTask implements Runnable {
		/**
		 * Seeds the task's own baseline, so the first run() already has a start snapshot.
		 */
		IntervalStatisticsTask() {
			getBaselineDataAccessor().createAndSetBaselineData();
		}

		public void run() {
			BaselineDataAccessor dataAccessor = getBaselineDataAccessor();
			BaselineData dataStart, dataEnd;

			// The current snapshot must be read before it is replaced; reversing these two lines
			// would make start and end the same object. With runs at seconds 0 and 60, the
			// interval covers 0 to 60.
			dataStart = dataAccessor.getBaselineData();
			dataEnd = dataAccessor.createAndSetBaselineData();

			// IntervalData defers computing the differences until a handler asks for them.
			handleStatistics(new IntervalData(dataStart, dataEnd));
		}

		protected abstract BaselineDataAccessor getBaselineDataAccessor();

		abstract void handleStatistics(IntervalData intervalData);
	}

	protected abstract class RecentStatisticsTask extends IntervalStatisticsTask {
		protected RecentStatisticsTask() {
			super();
		}

		final void handleStatistics(IntervalData intervalData) {
			// Publishing the interval lets getRecentStatistics measure from the start of the last
			// completed interval.
			recentData = intervalData; // point here for other accessors
			logStatistics(recentStatsLogger, intervalData.getDataArray());
		}
	}

	protected abstract class SummaryStatisticsTask extends IntervalStatisticsTask {
		protected SummaryStatisticsTask() {
			super();
		}

		final void handleStatistics(IntervalData intervalData) {
			// The array is computed once and shared by the logging and the notifications.
			Object [] dataArray = intervalData.getDataArray();
			logStatistics(summaryStatsLogger, dataArray);
			sendNotifications(dataArray);
		}

		protected abstract void sendNotifications(Object [] dataArray);
	}

	/**
	 * Holds one closed interval and caches its results. Racing callers may each compute a value;
	 * volatile only guarantees that a fully built result is seen.
	 */
	private final class IntervalData {
		private final BaselineData startData, endData;
		private volatile Object [] dataArray;
		private volatile CompositeData data;

		IntervalData(BaselineData startData, BaselineData endData) {
			this.startData = startData;
			this.endData = endData;
		}

		CompositeData getData() throws OpenDataException {
			if (data != null) {
				return data;
			}

			CompositeData newData = getStatsData(getDataArray());
			data = newData;
			return newData;
		}

		Object [] getDataArray() {
			if (dataArray != null) {
				return dataArray;
			}

			Object [] newDataArray = startData.getDataArray(endData);
			dataArray = newDataArray;
			return newDataArray;
		}
	}

	protected abstract BaselineData newBaselineData();
	protected abstract String[] getRawDataItems();
	protected abstract CompositeType getRawDataType();

	/**
	 * dataArray must line up in length and order with getStatsDataItems and match
	 * getStatsDataType, or CompositeDataSupport rejects it.
	 */
	private CompositeData getStatsData(Object [] dataArray)
		throws OpenDataException {
		return new CompositeDataSupport(
			getStatsDataType(), getStatsDataItems(), dataArray);
	}

	protected abstract String[] getStatsDataItems();
	protected abstract CompositeType getStatsDataType();

	@Override
	protected MBeanInfo createMBeanInfo(MBeanInfo mbeanInfo) {
		// Declares open types for the three CompositeData attributes. Recent and baseline
		// statistics share the stats type, and raw statistics use the raw type.
		HashMap<String,OpenType> map = MBeanUtilities.newHashMap(3, 0.75f);
		CompositeType statsDataType = getStatsDataType();
		map.put("RecentStatistics", statsDataType);
		map.put("BaselineStatistics", statsDataType);
		map.put("RawStatistics", getRawDataType());
		return MBeanUtilities.fixOpenMBeanAttrInfo(
			super.createMBeanInfo(mbeanInfo), map);
	}

	public CompositeData getRawStatistics() throws OpenDataException {
		// Built from a fresh snapshot, so it is independent of any baseline or task.
		return newBaselineData().getRawData();
	}

	//
	// ---------------- Begin baseline methods ----------------
	//

	/** @see wt.jmx.core.mbeans.DeluxeStatsMonitorMBean */
	public String getBaselineStatisticsLoggerName() {
		return baselineStatsLogger.getName();
	}

	public String getBaselineStatisticsLoggerLevel() {
		return Log4jUtilities.getLevelAsString(baselineStatsLogger);
	}

	public void setBaselineStatisticsLoggerLevel(String levelStr) {
		Log4jUtilities.setLoggerLevel(baselineStatsLogger, levelStr);
	}

	public CompositeData getBaselineStatistics() throws OpenDataException {
		BaselineDataAccessor dataAccessor = getBaselineDataAccessor();
		// This is the monitor-level baseline, separate from the tasks' baselines. It is null until
		// one is set, for example before onStart, and the method then returns null.
		BaselineData data = dataAccessor.getBaselineData();
		if (data != null) {
			return data.getData();
		}

		return null;
	}

	public void resetBaselineStatistics() {
		resetBaselineStatistics(true);
	}

	private void resetBaselineStatistics(boolean logIt) {
		BaselineDataAccessor dataAccessor = getBaselineDataAccessor();
		// The old baseline is fetched before replacement so its totals can still be logged.
		// onStart passes false, which also avoids dereferencing data when no baseline exists yet.
		BaselineData data = dataAccessor.getBaselineData();
		dataAccessor.createAndSetBaselineData();

		if (logIt) {
			// This compares the old baseline with a separate fresh snapshot from getDataArray(),
			// not with the one just stored.
			logStatistics(baselineStatsLogger, data.getDataArray());
		}
	}

	//
	// ---------------- End baseline methods ----------------
	//

	protected abstract BaselineDataAccessor getBaselineDataAccessor();

	private void logStatistics(Logger logger, Object [] dataArray) {
		// The subclass picks the level from the data itself; null suppresses logging entirely.
		Level level = getLevelForStatistics(dataArray);
		// The enabled check comes first, so the log wrapper is built and formatted only when it
		// will be written.
		if (level != null && logger.isEnabledFor(level)) {
			AttributeListWrapper attributeList = getStatisticsLogData(dataArray);
			// The current format properties are applied on every call, so property changes take
			// effect at the next log.
			attributeList.setShortFormat(statisticsLoggerUseShortFormat);
			attributeList.setMultiLineFormat(statisticsLoggerMultiLineFormat);
			attributeList.setSeparator(statisticsLoggerSeparatorString);
			attributeList.setFormatString(statisticsLoggerFormatString);
			logger.log(level, attributeList);
		}
	}

	protected abstract Level getLevelForStatistics(Object [] dataArray);

	protected abstract AttributeListWrapper getStatisticsLogData(Object[] dataArray);

	//
	// ---------------- Begin "recent" interval methods ----------------
	//

	public int getRecentIntervalSeconds() {
		// The interval length is owned by the recent task's PeriodicTaskSupport.
		return getRecentStatisticsTask().getTaskIntervalSeconds();
	}

	public void setRecentIntervalSeconds(int newSeconds) {
		getRecentStatisticsTask().setTaskIntervalSeconds(newSeconds);
	}

	protected abstract PeriodicTaskSupport getRecentStatisticsTask();

	public String getRecentStatisticsLoggerName() {
		return recentStatsLogger.getName();
	}

	public String getRecentStatisticsLoggerLevel() {
		return Log4jUtilities.getLevelAsString(recentStatsLogger);
	}

	public void setRecentStatisticsLoggerLevel(String levelStr) {
		Log4jUtilities.setLoggerLevel(recentStatsLogger, levelStr);
	}

	/**
	 * Written by the recent task's thread and read by JMX callers; volatile makes the new interval
	 * visible to them.
	 */
	volatile IntervalData recentData;

	public CompositeData getRecentStatistics() throws OpenDataException {
		IntervalData data;

		// With a 60 s interval, the run at 120 s stores the 60 s snapshot as the start, and a
		// query at 150 s reports 60 to 150, which is 90 s. Before the first run it falls back to
		// baseline statistics.
		if ((data = recentData) != null) {
			return getStatsData(data.startData.getDataArray(newBaselineData(), true));
		}

		return getBaselineStatistics();
	}

	//
	// ---------------- Begin "summary" interval methods ----------------
	//

	public int getSummaryIntervalSeconds() {
		return getSummaryStatisticsTask().getTaskIntervalSeconds();
	}

	public void setSummaryIntervalSeconds(int newSeconds) {
		getSummaryStatisticsTask().setTaskIntervalSeconds(newSeconds);
	}

	protected abstract PeriodicTaskSupport getSummaryStatisticsTask();

	public String getSummaryStatisticsLoggerName() {
		return summaryStatsLogger.getName();
	}

	public String getSummaryStatisticsLoggerLevel() {
		return Log4jUtilities.getLevelAsString(summaryStatsLogger);
	}

	public void setSummaryStatisticsLoggerLevel(String levelStr) {
		Log4jUtilities.setLoggerLevel(summaryStatsLogger, levelStr);
	}

	//
	// ---------------- Begin logging properties ----------------
	//

	private String [] statisticsLoggerOutputAttributes = getDefaultStatisticsLoggerOutputAttributes();
	private boolean statisticsLoggerUseShortFormat;
	private boolean statisticsLoggerMultiLineFormat;
	private String statisticsLoggerSeparatorString = AttributeListWrapper.getDefaultSeparator();
	private String statisticsLoggerFormatString;

	public String getStatisticsLoggerOutputAttributes() {
		// The array is rendered as one string by MBeanUtilities.
		return MBeanUtilities.getStringArrayAsString(statisticsLoggerOutputAttributes);
	}

	protected final String [] getStatisticsLoggerOutputAttributeArray() {
		return statisticsLoggerOutputAttributes;
	}

	public void setStatisticsLoggerOutputAttributes(String outputAttributes) {
		// The string is parsed into attribute names, with the subclass defaults given to the
		// parser as its fallback.
		statisticsLoggerOutputAttributes =
				MBeanUtilities.getStringArrayFromString(outputAttributes,
					getDefaultStatisticsLoggerOutputAttributes());
	}

	protected abstract String[] getDefaultStatisticsLoggerOutputAttributes();

	public boolean isStatisticsLoggerUseShortFormat() {
		return statisticsLoggerUseShortFormat;
	}

	public void setStatisticsLoggerUseShortFormat(boolean statisticsLoggerUseShortFormat) {
		this.statisticsLoggerUseShortFormat = statisticsLoggerUseShortFormat;
	}

	public boolean isStatisticsLoggerMultiLineFormat() {
		return statisticsLoggerMultiLineFormat;
	}

	public void setStatisticsLoggerMultiLineFormat(boolean statisticsLoggerMultiLineFormat) {
		this.statisticsLoggerMultiLineFormat = statisticsLoggerMultiLineFormat;
	}

	public String getStatisticsLoggerSeparatorString() {
		return statisticsLoggerSeparatorString;
	}

	public void setStatisticsLoggerSeparatorString(String statisticsLoggerSeparatorString) {
		// The raw value is passed through AttributeListWrapper.getActualSeparator before it is
		// stored.
		this.statisticsLoggerSeparatorString =
			AttributeListWrapper.getActualSeparator(statisticsLoggerSeparatorString);
	}

	public String getStatisticsLoggerFormatString() {
		return statisticsLoggerFormatString;
	}

	public void setStatisticsLoggerFormatString(String statisticsLoggerFormatString) {
		// Normalised by MBeanUtilities.cleanupString with null as its fallback.
		this.statisticsLoggerFormatString =
			MBeanUtilities.cleanupString(statisticsLoggerFormatString, null);
	}

	//
	// ---------------- Begin introspection and lifecycle methods ----------------
	//

	@Override
	protected void onInit() {
		super.onInit();

		// The runtime class name is used, so for a subclass a.b.Mon the loggers are
		// a.b.Mon.stats.baseline, .recent and .summary.
		final String prefix = getClass().getName();

		baselineStatsLogger = LogR.getLogger(prefix + ".stats.baseline");
		recentStatsLogger = LogR.getLogger(prefix + ".stats.recent");
		summaryStatsLogger = LogR.getLogger(prefix + ".stats.summary");
	}

	@Override
	protected void onDestroy() {
		summaryStatsLogger = null;
		recentStatsLogger = null;
		baselineStatsLogger = null;

		// The superclass is destroyed after the loggers are cleared.
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The task constructors have already seeded their own baselines. The monitor baseline is
		// then reset without logging, since there is nothing to report at start.
		getSummaryStatisticsTask().start();
		getRecentStatisticsTask().start();
		resetBaselineStatistics(false);
	}

	@Override
	protected void onStop() {
		// The statistics since the last reset are logged before the tasks stop.
		resetBaselineStatistics(true);

		getRecentStatisticsTask().stop();
		getSummaryStatisticsTask().stop();

		super.onStop();
	}
}
