/*
 * Periodically logs a snapshot of info items as one formatted message to a named log4j logger, and
 * exposes its schedule, logger level and format as MBean attributes. A SummaryManager creates each
 * instance, is set as its owner MBean and supplies the executor that runs its periodic task;
 * onStart starts that task and onStop stops it. On each run the custom delegates vote through
 * preSummarize, logData runs only if they all agree and the logger level allows it, and
 * postSummarize then runs in reverse order. produceLogData gathers items from getInfoData, gives
 * each one a unique display name and wraps them with the current format settings.
 */
package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;

public final class Summary extends Info<SummaryDelegate> implements SummaryMBean
{
	/**
	 * Wraps the checked NotCompliantMBeanException in an IllegalArgumentException, so
	 * SummaryManager.getOrCreateSummary can create summaries without handling it.
	 */
	public static Summary newSummary(SummaryManager summaryManager, String loggerName)
	{
		Summary summary = null;
		try
		{
			summary = new Summary(summaryManager, loggerName);
		}
		catch (NotCompliantMBeanException e)
		{
			throw new IllegalArgumentException(e);
		}
		return summary;
	}

	/**
	 * Attaches to the manager as owner and binds to the logger of the given name; because logger
	 * is final, a summary never changes loggers.
	 */
	public Summary(SummaryManager summaryManager, String loggerName) throws NotCompliantMBeanException
	{
		super(SummaryMBean.class, SummaryDelegateFactory.class);
		setOwnerMBean(summaryManager);
		this.summaryManager = summaryManager;
		this.logger = LogR.getLogger(loggerName);
	}

	/**
	 * The logger name becomes the name key of the ObjectName, which matches the manager's map of
	 * summaries keyed by logger name.
	 */
	@Override
	public String[][] getObjectNameSuffix()
	{
		return new String[][]{{"name", getLoggerName()}};
	}

	/**
	 * The task starts after the base start, and onStop stops it before the base stop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.summaryTask.start();
	}

	@Override
	protected void onStop()
	{
		this.summaryTask.stop();
		super.onStop();
	}

	public SummaryManager getManager()
	{
		return this.summaryManager;
	}

	@Override
	public boolean isLogAsDebug()
	{
		return this.logAsDebug;
	}

	@Override
	public void setLogAsDebug(boolean flag)
	{
		this.logAsDebug = flag;
	}

	@Override
	public String getLoggerName()
	{
		return this.logger != null ? this.logger.getName() : null;
	}

	@Override
	public String getLoggerLevel()
	{
		return Log4jUtilities.getLevelAsString(this.logger);
	}

	@Override
	public void setLoggerLevel(String pLevel)
	{
		Log4jUtilities.setLoggerLevel(this.logger, pLevel);
	}

	@Override
	public int getFirstDelaySeconds()
	{
		return this.summaryTask.getFirstExecutionDelaySeconds();
	}

	@Override
	public void setFirstDelaySeconds(int firstDelaySeconds)
	{
		this.summaryTask.setFirstExecutionDelaySeconds(firstDelaySeconds);
	}

	@Override
	public int getIntervalSeconds()
	{
		return this.summaryTask.getTaskIntervalSeconds();
	}

	@Override
	public void setIntervalSeconds(int seconds)
	{
		this.summaryTask.setTaskIntervalSeconds(seconds);
	}

	/**
	 * Runs SummaryTask on the manager's executor instead of its own; getExecutor returns null
	 * until the manager's onStart has created that executor.
	 */
	private final PeriodicTaskSupport summaryTask = new PeriodicTaskSupport()
	{
		@Override
		protected Runnable createTask()
		{
			return new SummaryTask();
		}

		@Override
		protected ScheduledExecutorService createExecutor(String name, boolean flag)
		{
			return summaryManager.getExecutor();
		}

		// the executor is owned by the manager, so it is not shut down here
		@Override
		protected void shutdownExecutor(ScheduledExecutorService executor) {}
	};

	private final class SummaryTask implements Runnable
	{
		@Override
		public void run()
		{
			// Starts from whether the logger accepts the chosen level; for example, with
			// logAsDebug true and the logger at INFO, logFlag starts false, but the delegates are
			// still called with it.
			boolean logFlag = logAsDebug ? logger.isDebugEnabled() : logger.isInfoEnabled();
			List<SummaryDelegate> customs = getCustomDelegates();

			// call custom preSummarize() first, forming conjunction of results
			for (SummaryDelegate current : customs)
			{
				// The call comes before the &&, so every delegate runs even after logFlag turns
				// false, and any false result keeps it false; if a delegate throws here, the try
				// below is never reached and no postSummarize runs.
				logFlag = current.preSummarize(Summary.this, false, logFlag) && logFlag;
			}

			// The finally ensures that every postSummarize runs even when logData throws, pairing
			// it with preSummarize in nesting order.
			try
			{
				// now execute our own logic
				if (logFlag)
				{
					logData();
				}
			}
			finally
			{
				// call custom postSummarize() in reverse order
				for (int ii = customs.size() - 1; ii >= 0; ii--)
				{
					customs.get(ii).postSummarize();
				}
			}
			return;
		}
	}
	/**
	 * Logs at the same level that SummaryTask checked before deciding to call it.
	 */
	void logData()
	{
		AttributeListWrapper wrapper = produceLogData();
		if (logAsDebug)
		{
			logger.debug(wrapper);
		}
		else
		{
			logger.info(wrapper);
		}
		return;
	}

	@Override
	public String getLogMessage()
	{
		// Builds a fresh message on every call, including the optional System.gc, and does not
		// consult the logger level or the delegates.
		return produceLogData().toString();
	}

	private AttributeListWrapper produceLogData()
	{
		// With gcFirst set, a collection is requested before any values are read.
		if (gcFirst)
		{
			System.gc();
		}

		List<Info.Item> items = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		// Fills items and values in step, so index ii in one list matches index ii in the other.
		getInfoData(null, items, null, values);

		int count = items.size();
		// The LinkedHashMap keeps getInfoData order; names tracks the display names already used
		// so getUniqueDisplayName can avoid duplicates, which would otherwise overwrite earlier
		// map entries.
		LinkedHashMap<String, Object> entries = MBeanUtilities.newLinkedHashMap(count, 0.5F);
		HashSet<String> names = MBeanUtilities.newHashSet(count, 0.5F);
		for (int ii = 0; ii < count; ii++)
		{
			entries.put(getUniqueDisplayName(items.get(ii), names), values.get(ii));
		}

		AttributeListWrapper wrapper = AttributeListWrapper.newInstance(entries, null);
		wrapper.setShortFormat(this.useShortFormat);
		wrapper.setMultiLineFormat(this.multiLineFormat);
		wrapper.setSeparator(this.separatorString);
		wrapper.setFormatString(this.formatString);
		return wrapper;
	}

	@Override
	public boolean isGCFirst()
	{
		return this.gcFirst;
	}

	@Override
	public void setGCFirst(boolean value)
	{
		this.gcFirst = value;
	}

	@Override
	public boolean isUseShortFormat()
	{
		return this.useShortFormat;
	}

	@Override
	public void setUseShortFormat(boolean shortFormat)
	{
		this.useShortFormat = shortFormat;
	}

	@Override
	public boolean isMultiLineFormat()
	{
		return this.multiLineFormat;
	}

	@Override
	public void setMultiLineFormat(boolean multiLineFormat)
	{
		this.multiLineFormat = multiLineFormat;
	}

	@Override
	public String getSeparatorString()
	{
		return this.separatorString;
	}

	@Override
	public void setSeparatorString(String separatorString)
	{
		// Stores the form returned by getActualSeparator, so the getter can return a value other
		// than the one passed.
		this.separatorString = AttributeListWrapper.getActualSeparator(separatorString);
		return;
	}

	@Override
	public String getFormatString()
	{
		return this.formatString;
	}

	@Override
	public void setFormatString(String formatString)
	{
		// Normalized through cleanupString with null as the fallback, so getFormatString can
		// return null.
		this.formatString = MBeanUtilities.cleanupString(formatString, null);
		return;
	}

	@Override
	public void remove()
	{
		// The manager looks this summary up by logger name, deregisters it and drops it from its
		// map.
		this.summaryManager.removeSummary(getLoggerName());
	}

	/**
	 * Brackets the preview the same way a real run does: every preSummarize runs in check mode
	 * with results ignored, and postSummarize runs in reverse order even if the preview throws.
	 */
	@Override
	protected String[] getInfoItemsPreview(ObjectName objectName)
	{
		List<SummaryDelegate> custom = getCustomDelegates();
		custom.forEach(d -> d.preSummarize(this, true, true));
		try
		{
			return super.getInfoItemsPreview(objectName);
		}
		finally
		{
			for (int ii = custom.size() - 1; ii >= 0; ii--)
			{
				custom.get(ii).postSummarize();
			}
		}
	}

	@Override
	@Deprecated
	public void setCustomDelegateFactoryClass(String factoryClassName) throws ClassCastException, ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// Requires any factory class to be a SummaryDelegateFactory.
		super.setCustomDelegateFactoryClass(factoryClassName, SummaryDelegateFactory.class);
	}

	/**
	 * Summaries are normally logged as info messages or, if LogAsDebug, as debug messages
	 */
	volatile boolean logAsDebug;
	final SummaryManager summaryManager;
	final Logger logger;
	/**
	 * These fields are volatile because setters may run on one thread while the task reads them on
	 * the executor's thread.
	 */
	private volatile boolean gcFirst; // false
	private volatile boolean useShortFormat; // false
	private volatile boolean multiLineFormat; // false
	private volatile String separatorString = AttributeListWrapper.getDefaultSeparator();
	private volatile String formatString;
}
