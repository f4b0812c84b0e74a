package wt.jmx.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Base class for a background task that runs every {@link #getTaskIntervalSeconds()} seconds,
 * first after {@link #getFirstExecutionDelaySeconds()} seconds (the interval when negative).
 * An interval of zero or less disables the task. The task itself comes from
 * {@link #createTask()} of the subclass.
 */
public abstract class PeriodicTaskSupport extends BackgroundTaskSupport {

	public PeriodicTaskSupport() {
		this(null,0);
	}

	public PeriodicTaskSupport(int taskIntervalSeconds) {
		this(null,taskIntervalSeconds);
	}

	public PeriodicTaskSupport(String timerThreadNamePrefix) {
		this(timerThreadNamePrefix,0);
	}

	public PeriodicTaskSupport(String timerThreadNamePrefix, int taskIntervalSeconds) {
		this(timerThreadNamePrefix,true,taskIntervalSeconds,-1);
	}

	/**
	 * @param timerThreadNamePrefix       name prefix for the executing thread
	 * @param daemon                      daemon flag for the executing thread
	 * @param taskIntervalSeconds         seconds between runs; zero or less disables the task
	 * @param firstExecutionDelaySeconds  seconds before the first run; negative means the interval
	 */
	public PeriodicTaskSupport(String timerThreadNamePrefix, boolean daemon, int taskIntervalSeconds, int firstExecutionDelaySeconds) {
		super(timerThreadNamePrefix,daemon);
		this.taskIntervalSeconds = taskIntervalSeconds;
		this.firstExecutionDelaySeconds = firstExecutionDelaySeconds;
	}

	public synchronized int getTaskIntervalSeconds() {
		return taskIntervalSeconds;
	}

	/**
	 * Sets the interval; a started task is rescheduled with it.
	 */
	public synchronized void setTaskIntervalSeconds(int taskIntervalSeconds) {
		this.taskIntervalSeconds = taskIntervalSeconds;
		startTask();
	}

	public synchronized int getFirstExecutionDelaySeconds() {
		return firstExecutionDelaySeconds;
	}

	/**
	 * Sets the delay before the first run; a started task is rescheduled with it.
	 */
	public synchronized void setFirstExecutionDelaySeconds(int firstExecutionDelaySeconds) {
		this.firstExecutionDelaySeconds = firstExecutionDelaySeconds;
		startTask();
	}

	@Override
	public synchronized boolean isTaskStarted() {
		return future != null;
	}

	/**
	 * Schedules the task, replacing one already scheduled. Does nothing unless started, and
	 * only stops the task when the interval is zero or less.
	 */
	@Override
	public synchronized void startTask() {
		if (!isStarted()) { return; }
		stopTask();
		if (taskIntervalSeconds <= 0) { return; }
		final ScheduledExecutorService executor = getExecutor();
		final Runnable task = createTask();
		final long firstDelay = (firstExecutionDelaySeconds < 0 ? taskIntervalSeconds : firstExecutionDelaySeconds);
		future = executor.scheduleWithFixedDelay(() -> {
			// An exception would end the schedule, so it is logged and the next run still comes.
			try {
				task.run();
			} catch (VirtualMachineError e) {
				throw e;
			} catch (Throwable t) {
				logger.error("Periodic task failed", t);
			}
		},firstDelay,taskIntervalSeconds,TimeUnit.SECONDS);
	}

	/**
	 * Cancels the scheduled task; a run in progress is let finish.
	 */
	@Override
	public synchronized void stopTask() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}

	private static final Logger logger = LogR.getLogger(PeriodicTaskSupport.class.getName());

	private int taskIntervalSeconds;
	private int firstExecutionDelaySeconds;
	private ScheduledFuture<?> future;

}
