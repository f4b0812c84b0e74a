package wt.jmx.core;

import java.lang.management.ThreadInfo;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.util.UniqueIdentifier;

/**
 * This is a very simple class to collect and log (performance) metrics.  A {@link Metrics} instance has a life cycle.
 * <ol>
 * <li>Instantiate this class during the processing of the unit of work to be measured.</li>
 * <li>Start the measurement via {@link #start(Logger)} when you enter the unit of work.</li>
 * <li>Stop the measurement via {@link #stop(Logger, Throwable)} when exiting the unit of work (from a <i>finally</i>
 * block).  Stopping also logs the resulting state of the measurement.</li>
 * </ol>
 * <p>
 * Example of the life cycle:
 * <pre>
 * public void doSomething()
 * {
 *     final Metrics metrics = new Metrics("Foo");
 *     Throwable failure = null;
 *
 *     metrics.start(logger);
 *     try
 *     {
 *         // the real work
 *     }
 *     catch (Throwable t)
 *     {
 *         failure = t;
 *         throw t;
 *     }
 *     finally
 *     {
 *         metrics.stop(logger, failure);
 *     }
 * }</pre></p>
 * <p>
 * The {@link #getData()} method returns an {@link AttributeList} of the measured values which is used for logging.
 * Subclasses can gather additional values by overriding {@link #gatherOtherStartMetrics()} and
 * {@link #gatherOtherEndMetrics()}.</p>
 */
public class Metrics
{
	/**
	 * Number of nanoseconds in a second.
	 */
	private final static double NANOSECONDS_PER_SECOND = 1000000000.0;
	
	/**
	 * Identifier class for metrics.
	 */
	private static final class Identifier
		extends UniqueIdentifier
	{
		private static final long serialVersionUID = 1;
		
		Identifier()
		{
			initializeBaseIdentity();
		}
	}
	
	/**
	 * A listener that is called on {@link Metrics#start(Logger)}.
	 * The listener is called before the {@link Metrics} instance becomes the current metrics.
	 */
	public interface StartingListener
	{
		/**
		 * Called when the metrics is about to start.
		 * @param metrics the metrics
		 * @param logger the logger
		 */
		public void starting(Metrics metrics, Logger logger);
	}
	
	/**
	 * A listener that is called on {@link Metrics#start(Logger)}.
	 * The listener is called after the {@link Metrics} instance became the current metrics.
	 */
	public interface StartedListener
	{
		/**
		 * Called if the metrics has been started.
		 * @param metrics the metrics
		 * @param logger the logger
		 */
		public void started(Metrics metrics, Logger logger);
	}
	
	/**
	 * A listener that is called on {@link Metrics#stop(Logger, Throwable)}. The listener is
	 * called after the metrics are completed and left the current scope.
	 */
	public interface CompletedListener
	{
		/**
		 * Called if the metrics is completed after the scope have been left.
		 * @param metrics the metrics
		 * @param logger the logger
		 * @param throwable the throwable or null on success
		 */
		public void completed(Metrics metrics, Logger logger, Throwable throwable);
	}
	
	/**
	 * Thread local variable to hold the current metrics.
	 */
	private static final ThreadLocal<Metrics> currentMetrics = new ThreadLocal<>();
	
	/**
	 * List of {@link StartingListener}s.
	 */
	private static final CopyOnWriteArrayList<StartingListener> startingListeners = new CopyOnWriteArrayList<>();
	
	/**
	 * List of {@link StartedListener}s.
	 */
	private static final CopyOnWriteArrayList<StartedListener> startedListeners = new CopyOnWriteArrayList<>();
	
	/**
	 * List of {@link CompletedListener}s.
	 */
	private static final CopyOnWriteArrayList<CompletedListener> completedListeners = new CopyOnWriteArrayList<>();
	
	/**
	 * The Metrics platform unique identifier.
	 */
	private final Identifier id = new Identifier();
	
	/**
	 * The description for the measured block.
	 */
	private final String description;
	
	/**
	 * The thread we are executing in.
	 */
	private Thread thread;
	
	/**
	 * The thread id from the thread cached for reuse
	 */
	private long threadId;
	
	/**
	 * The parent metrics.
	 */
	private Metrics parentMetrics;
	
	/**
	 * True once the start measurement has been taken.
	 */
	private boolean startMetricsGathered;
	
	/**
	 * The thread wait time at start.
	 */
	private long startWaitMillis;
	
	/**
	 * The thread block time at start.
	 */
	private long startBlockedMillis;
	
	/**
	 * The used CPU time at start.
	 */
	private long cpuStartNanos;
	
	/**
	 * The used user time at start.
	 */
	private long userStartNanos;
	
	/**
	 * The process time at start.
	 */
	private long startNanos;
	
	/**
	 * The time of a thread until the measurement is stopped.
	 */
	private long endNanos;
	
	/**
	 * The CPU time of a thread until the measurement is stopped.
	 */
	private long cpuEndNanos;
	
	/**
	 * The User time of a thread until the measurement is stopped.
	 */
	private long userEndNanos;
	
	/**
	 * The thread block time at end.
	 */
	private long endBlockedMillis;
	
	/**
	 * The thread wait time at end.
	 */
	private long endWaitMillis;
	
	/**
	 * The throwable object or null on success.
	 */
	private Throwable throwable;
	
	/**
	 * True if this metrics is completed and false otherwise.
	 */
	protected boolean completed;
	
	/**
	 * Creates a new Metrics instance with the given description to describe the measured block.
	 * 
	 * @param description the description for the measured block
	 */
	public Metrics(final String description)
	{
		this.description = description;
	}
	
	/**
	 * Starts measuring of runtime metrics of the current thread.
	 */
	private void startMeasurement()
	{
		// The flag is set first so that stop() knows a measurement began. The parent is read
		// before this instance becomes current, and gatherOtherStartMetrics runs in between, so
		// overrides still see the parent from getCurrentMetrics().
		startMetricsGathered = true;
		final Thread thread = Thread.currentThread();
		this.thread = thread;
		final long id = thread.getId();
		this.threadId = id;
		this.parentMetrics = currentMetrics.get();
		
		gatherOtherStartMetrics();
		
		// Nested measurements on one thread form a stack through parentMetrics. endMeasurement
		// restores the parent, so nested instances must be stopped in reverse order of starting,
		// on the thread that started them.
		currentMetrics.set(this);
		
		// -1 marks a value as not measured. The getters report 0 for it, and endMeasurement skips
		// the matching end reading.
		if (MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED)
		{
			if (MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled())
			{
				final ThreadInfo threadInfo = MBeanUtilities.THREAD_MBEAN.getThreadInfo(id);
				this.startWaitMillis = threadInfo.getWaitedTime();
				this.startBlockedMillis = threadInfo.getBlockedTime();
			}
			else
			{
				this.startWaitMillis = -1;
				this.startBlockedMillis = -1;
			}
		}
		else
		{
			this.startWaitMillis = -1;
			this.startBlockedMillis = -1;
		}
		
		if (MBeanUtilities.CURRENT_THREAD_CPU_TIME_SUPPORTED)
		{
			if (MBeanUtilities.isThreadCpuTimeEnabled())
			{
				this.cpuStartNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadCpuTime();
				this.userStartNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadUserTime();
			}
			else
			{
				this.cpuStartNanos = -1;
				this.userStartNanos = -1;
			}
		}
		else
		{
			this.cpuStartNanos = -1;
			this.userStartNanos = -1;
		}
		
		// The wall clock is read last, so the cost of the thread MX queries above is not counted
		// in the elapsed time.
		this.startNanos = System.nanoTime();
	}
	
	/**
	 * Gathers additional start informations, override if necessary.
	 */
	protected void gatherOtherStartMetrics()
	{
		// do nothing.
	}
	
	/**
	 * Stops time measurement, records the given throwable, marks this metrics as completed
	 * and restores the parent metrics as the current metrics.
	 * @param throwable the throwable or null on success
	 */
	private void endMeasurement(final Throwable throwable)
	{
		// The wall clock is read first, so the MX queries below also fall outside the elapsed
		// time.
		this.endNanos = System.nanoTime();
		final long threadId = this.threadId;
		
		if (MBeanUtilities.CURRENT_THREAD_CPU_TIME_SUPPORTED)
		{
			// End values are only read when the start value was. The current-thread CPU calls
			// measure the calling thread, so stop must run on the thread that started. If CPU
			// timing was turned off since start, the end fields stay 0 and the getters return 0.
			if (cpuStartNanos >= 0 && MBeanUtilities.isThreadCpuTimeEnabled())
			{
				this.cpuEndNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadCpuTime();
				this.userEndNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadUserTime();
			}
		}
		
		if (MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED)
		{
			if (startBlockedMillis >= 0 && MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled())
			{
				final ThreadInfo threadInfo = MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadId);
				this.endBlockedMillis = threadInfo.getBlockedTime();
				this.endWaitMillis = threadInfo.getWaitedTime();
			}
		}
		
		gatherOtherEndMetrics();
		
		this.throwable = throwable;
		
		this.completed = true;
		
		// The parent becomes current again only after the subclass hook has run and all fields are
		// set. Completed listeners, called later by stop, therefore see the parent as current.
		currentMetrics.set(parentMetrics);
	}
	
	/**
	 * Gathers additional end informations, override if necessary.
	 */
	protected void gatherOtherEndMetrics()
	{
		// do nothing.
	}

	/**
	 * Returns an ID which uniquely identifies this measured instance of the metrics.
	 * @return a unique identifier of this measured instance of the metrics
	 */
	public final String getId()
	{
		return id.toString();
	}
	
	/**
	 * Returns the parent metrics if there is one, otherwise null is returned.
	 * @return the parent metrics
	 */
	protected final Metrics getParentMetrics()
	{
		return parentMetrics;
	}
	
	/**
	 * Returns the Metrics Id of this metrics parent if there is one, otherwise
	 * null is returned.
	 * @return the parent Metrics Id
	 */
	public final String getParentId()
	{
		return parentMetrics != null ? parentMetrics.getId() : null;
	}
	
	/**
	 * Retrieves the description for the measured block.
	 * @return the description for the measured block
	 */
	public final String getDescription()
	{
		return description;
	}
	
	/**
	 * Retrieves the thread this metrics was started in if any, otherwise null is returned.
	 * @return the thread this metrics was started in or null
	 */
	protected final Thread getThread()
	{
		return thread;
	}
	
	public final long getThreadId()
	{
		return threadId;
	}
	
	/**
	 * Retrieves the elapsed nanoseconds from start of measurement until stop, or until this
	 * call if not yet completed.
	 * @return the elapsed nanoseconds
	 */
	protected final long getElapsedNanos()
	{
		// Before stop the clock is read live, so repeated calls return growing values.
		final long endNanos = completed ? this.endNanos : System.nanoTime();
		
		return endNanos - startNanos;
	}
	
	/**
	 * Retrieves the elapsed seconds from start of measurement until stop, or until this
	 * call if not yet completed.
	 * @return the elapsed seconds
	 */
	public final double getElapsedSeconds()
	{
		// Example: 1,500,000,000 ns gives 1.5 seconds.
		return this.getElapsedNanos() / NANOSECONDS_PER_SECOND;
	}
	
	/**
	 * Returns the waited time of the measured thread. If this metrics is already completed
	 * the waited time at stop is returned, otherwise the current waited time is read from the
	 * thread. Zero is returned if thread contention monitoring is not available.
	 * @return the waited time in milliseconds
	 */
	protected final long getWaitedMillis()
	{
		if (startWaitMillis < 0)
		{
			/*
			 * "wait time" not supported, so we assume zero.
			 */
			return 0;
		}
		
		// Example: 120 ms waited at start and 150 ms at stop gives 30 ms.
		if (completed)
		{
			final long endWaitMillis = this.endWaitMillis;
			
			// An end value of 0 is the field's default and is taken to mean no reading was made at
			// stop.
			if (endWaitMillis > 0)
			{
				return endWaitMillis - startWaitMillis;
			}
			else
			{
				/*
				 * No time has been read from this thread at stop.
				 */
				return 0;
			}
		}
		else
		{
			// For a running measurement the total is read live from the measured thread, looked up
			// by its id.
			if (MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED && MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled())
			{
				final ThreadInfo threadInfo = MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadId);
				return threadInfo.getWaitedTime() - startWaitMillis;
			}
			
			else
			{
				/*
				 * Contention monitoring is disabled, so no time can be read from this thread.
				 */
				return 0;
			}
		}
	}
	
	/**
	 * Convenience method to return the waited time in seconds.
	 * @see #getWaitedMillis()
	 * @return the current thread waited time.
	 */
	public final double getWaitedSeconds()
	{
		// Example: 2,500 ms gives 2.5 seconds.
		return getWaitedMillis() / 1000.0;
	}
	
	/**
	 * Returns the blocked time of the measured thread. If this metrics is already completed
	 * the blocked time at stop is returned, otherwise the current blocked time is read from the
	 * thread. Zero is returned if thread contention monitoring is not available.
	 * @return the blocked time in milliseconds
	 */
	protected final long getBlockedMillis()
	{
		if (startBlockedMillis < 0)
		{
			/*
			 * "blocked time" not supported, so we assume zero.
			 */
			return 0;
		}
		
		// Same rules as getWaitedMillis: a negative start means the value is unsupported, and 0 at
		// the end means it was not read.
		if (completed)
		{
			final long endBlockedMillis = this.endBlockedMillis;
			
			if (endBlockedMillis > 0)
			{
				return endBlockedMillis - startBlockedMillis;
			}
			else
			{
				/*
				 * No time has been read from this thread at stop.
				 */
				return 0;
			}
		}
		
		else
		{
			if (MBeanUtilities.THREAD_CONTENTION_MONITORING_SUPPORTED && MBeanUtilities.THREAD_MBEAN.isThreadContentionMonitoringEnabled())
			{
				final ThreadInfo threadInfo = MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadId);
				return threadInfo.getBlockedTime() - this.startBlockedMillis;
			}
			else
			{
				/*
				 * Contention monitoring is disabled, so no time can be read from this thread.
				 */
				return 0;
			}
		}
	}
	
	/**
	 * Convenience method to return the blocked time in seconds.
	 * @see #getBlockedMillis()
	 * @return the current thread blocked time.
	 */
	public final double getBlockedSeconds()
	{
		return getBlockedMillis() / 1000.0;
	}
	
	/**
	 * Returns the consumed CPU time of the measured thread. If this metrics is already
	 * completed the consumed time at stop is returned, otherwise the current consumed time is
	 * read. Zero is returned if CPU time measurement is not available.
	 * @return the consumed CPU time in nanoseconds
	 */
	protected final long getElapsedCpuNanos()
	{
		final long cpuStartNanos = this.cpuStartNanos;
		
		// A negative start is the -1 marker set by startMeasurement.
		if (cpuStartNanos < 0)
		{
			/*
			 * CPU time is disabled, so no time has been read from this thread.
			 */
			return 0;
		}
		
		if (completed)
		{
			final long cpuEndNanos = this.cpuEndNanos;
			
			if (cpuEndNanos > 0)
			{
				return cpuEndNanos - cpuStartNanos;
			}
			else
			{
				/*
				 * No time has been read from this thread at stop.
				 */
				return 0;
			}
		}
		else
		{
			return MBeanUtilities.getElapsedCpuTime(threadId, false, cpuStartNanos);
		}
	}
	
	/**
	 * Convenience method to return the CPU time in seconds.
	 * @see #getElapsedCpuNanos()
	 * @return the current thread cpu time.
	 */
	public final double getElapsedCpuSeconds()
	{
		return this.getElapsedCpuNanos() / NANOSECONDS_PER_SECOND;
	}
	
	/**
	 * Returns the consumed user time of the measured thread. If this metrics is already
	 * completed the consumed time at stop is returned, otherwise the current consumed time is
	 * read. Zero is returned if CPU time measurement is not available.
	 * @return the consumed user time in nanoseconds
	 */
	protected final long getElapsedUserNanos()
	{
		final long userStartNanos = this.userStartNanos;
		
		if (userStartNanos < 0)
		{
			/*
			 * User time is disabled, so no time has been read from this thread.
			 */
			return 0;
		}
		
		if (completed)
		{
			final long userEndNanos = this.userEndNanos;
			
			if (userEndNanos > 0)
			{
				return userEndNanos - userStartNanos;
			}
			else
			{
				/*
				 * No time has been read from this thread at stop.
				 */
				
				return 0;
			}
		}
		else
		{
			return MBeanUtilities.getElapsedCpuTime(threadId, true, userStartNanos);
		}
	}
	
	/**
	 * Convenience method to return the user time in seconds.
	 * @see #getElapsedUserNanos()
	 * @return the current thread user time.
	 */
	public final double getElapsedUserSeconds()
	{
		return this.getElapsedUserNanos() / NANOSECONDS_PER_SECOND;
	}
	
	/**
	 * Returns true if this metrics is completed and false otherwise.
	 * @return true if this metrics is completed and false otherwise
	 */
	public final boolean isCompleted()
	{
		return completed;
	}
	
	/**
	 * Gets exception class associated with this metrics or null if none.
	 * @return exception class associated with this metrics or null if none.
	 */
	public String getExceptionClass()
	{
		return this.throwable != null ? this.throwable.getClass().getName() : null;
	}
	
	/**
	 * Gets the measured values designated for logging.  This list consists of the following names and types:
	 * <ul>
	 * <li>"Id"                     (String -  this metrics instance)</li>
	 * <li>"ParentId"               (String -  the parent metrics instance, or null)</li>
	 * <li>"ThreadId"               (Long   -  the Id of the thread on which this metrics ran)</li>
	 * <li>"Description"            (String -  which is provided upon creation)</li>
	 * <li>"ElapsedSeconds"         (Double -  seconds scaled from nanoseconds)</li>
	 * <li>"ElapsedCpuSeconds"      (Double -  seconds scaled from nanoseconds)</li>
	 * <li>"ElapsedUserSeconds"     (Double -  seconds scaled from nanoseconds)</li>
	 * <li>"WaitedSeconds"          (Double -  seconds scaled from milliseconds)</li>
	 * <li>"BlockedSeconds"         (Double -  seconds scaled from milliseconds)</li>
	 * <li>"ExceptionClass"         (String -  the class name of the throwable at stop time, or null)</li>
	 * </ul>
	 * Subclasses can override this method to add additional entries.
	 * @return an AttributeList describing this instance.
	 */
	public AttributeList getData()
	{
		// A capacity of 16 leaves room for the ten base entries, subclass entries and the
		// "Completed" flag added by toString.
		final AttributeList results = new AttributeList(16);
		results.add(new Attribute("Id", getId()));
		results.add(new Attribute("ParentId", getParentId()));
		results.add(new Attribute("ThreadId", Long.valueOf(getThreadId())));
		results.add(new Attribute("Description", getDescription()));
		results.add(new Attribute("ElapsedSeconds", Double.valueOf(getElapsedSeconds())));
		results.add(new Attribute("ElapsedCpuSeconds", Double.valueOf(getElapsedCpuSeconds())));
		results.add(new Attribute("ElapsedUserSeconds", Double.valueOf(getElapsedUserSeconds())));
		results.add(new Attribute("WaitedSeconds", Double.valueOf(getWaitedSeconds())));
		results.add(new Attribute("BlockedSeconds", Double.valueOf(getBlockedSeconds())));
		results.add(new Attribute("ExceptionClass", getExceptionClass()));
		return results;
	}
	
	/**
	 * Returns the data of {@link #getData()} plus the "Completed" flag as a string.
	 */
	@Override
	public String toString()
	{
		// The base getData builds a fresh list on every call, so appending here does not change
		// data seen by other callers.
		final AttributeList results = getData();
		results.add(new Attribute("Completed", Boolean.valueOf(isCompleted())));
		return results.toString();
	}
	
	/**
	 * Starts the measurement, firing the starting event first and the started event
	 * afterwards. Nothing is done if the logger is turned off and no listeners are registered.
	 * @param logger the logger, which is used to determine the effective log level on which the
	 * metrics is logged
	 */
	public final void start(final Logger logger)
	{
		// In log4j, OFF has the level value Integer.MAX_VALUE. With the logger off and no listener
		// of any kind registered, nothing is measured. startMetricsGathered then stays false, so
		// the matching stop() returns at once.
		final int levelValue = logger.getEffectiveLevel().toInt();
		
		if (levelValue == Integer.MAX_VALUE
				&& startingListeners.isEmpty()
				&& startedListeners.isEmpty()
				&& completedListeners.isEmpty())
		{
			return;
		}
		
		// Starting listeners run before the parent is captured, so getCurrentMetrics() still
		// returns the enclosing measurement, if any.
		startingListeners.forEach(listener -> listener.starting(this, logger));
		
		if (levelValue <= Level.DEBUG_INT)
		{
			logger.debug("STARTED: " + getId());
		}
			
		startMeasurement();
		
		// Started listeners see this instance as the current metrics.
		startedListeners.forEach(listener -> listener.started(this, logger));
	}
	
	/**
	 * Stops the measurement, logs the measured data and fires the completed event.
	 * The data is logged at INFO level on success, at ERROR level on a throwable and at FATAL
	 * level on a {@code VirtualMachineError}. Nothing is done if the measurement was not
	 * started. If the logger is turned off and no completed listeners are registered, only the
	 * parent metrics is restored as the current metrics.
	 * @param logger the logger which is used to determine whether the metrics is logged and on
	 * which level
	 * @param throwable the throwable which is thrown inside the scope of the measured block
	 */
	public final void stop(final Logger logger, final Throwable throwable)
	{
		// A start that returned early has gathered nothing, so there is nothing to stop or log.
		if (!startMetricsGathered) // start has not gathered any metrics
		{
			return;
		}
		
		final int levelValue = logger.getEffectiveLevel().toInt();
		
		if (levelValue == Integer.MAX_VALUE && completedListeners.isEmpty())
		{
			currentMetrics.set(parentMetrics);
			return;
		}
		
		endMeasurement(throwable);
		
		Level level;
		
		if (throwable != null)
		{
			if (throwable instanceof VirtualMachineError)
			{
				level = Level.FATAL;
			}
			else
			{
				level = Level.ERROR;
			}
		}
		else
		{
			level = Level.INFO;
		}
		
		// Level values rise with severity: DEBUG 10000, INFO 20000, ERROR 40000, FATAL 50000. A
		// logger at WARN (30000) therefore logs failures but not successes.
		if (levelValue <= level.toInt())
		{
			final AttributeListWrapper data = AttributeListWrapper.newInstance(getData());
			data.setShortFormat(false);
			logger.log(level, data, throwable);
		}

		// Completed listeners run after logging and after the parent has been restored as current.
		completedListeners.forEach(listener -> listener.completed(this, logger, throwable));
	}
	
	/**
	 * Returns the current metrics instance which is running in the current thread or null if
	 * no metrics is running.
	 * @return the current metrics instance or null
	 */
	public static Metrics getCurrentMetrics()
	{
		// Returns only the innermost running measurement of the calling thread.
		return currentMetrics.get();
	}
	
	/**
	 * Adds a listener that will be notified when the Metrics is about to start.
	 * The listener is called before the {@link Metrics} instance becomes the current metrics.
	 * @param listener The listener that will be notified when the Metrics is about to
	 * start.
	 */
	public static void addStartingListener(final StartingListener listener)
	{
		// Copy-on-write lists let listeners be added or removed while start or stop iterate over
		// them, and a running iteration keeps its snapshot. Adding the same listener twice makes
		// it be called twice, and remove takes out one occurrence.
		startingListeners.add(listener);
	}
	
	/**
	 * Removes a listener that will previously have been added to {@link #addStartingListener(StartingListener)}.
	 * @param listener The listener that was previously added.
	 */
	public static void removeStartingListener(final StartingListener listener)
	{
		startingListeners.remove(listener);
	}
	
	/**
	 * Adds a listener that will be notified when the Metrics has started.
	 * The listener is called after the {@link Metrics} instance became the current metrics.
	 * @param listener The listener that will be notified when the Metrics has started.
	 */
	public static void addStartedListener(final StartedListener listener)
	{
		startedListeners.add(listener);
	}
	
	/**
	 * Removes a listener that will previously have been added to {@link #addStartedListener(StartedListener)}.
	 * @param listener The listener that was previously added.
	 */
	public static void removeStartedListener(final StartedListener listener)
	{
		startedListeners.remove(listener);
	}
	
	/**
	 * Adds a listener that will be notified when the Metrics has finished.
	 * The listener is called after the metrics are completed and left the
	 * current scope.
	 * @param listener The listener that will be notified when the Metrics has finished.
	 */
	public static void addCompletedListener(final CompletedListener listener)
	{
		completedListeners.add(listener);
	}
	
	/**
	 * Removes a listener that will previously have been added to {@link #addCompletedListener(CompletedListener)}.
	 * @param listener The listener that was previously added.
	 */
	public static void removeCompletedListener(final CompletedListener listener)
	{
		completedListeners.remove(listener);
	}
}
