package wt.jmx.core;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A common base abstract class for implementing non-periodic tasks.
 * <p>
 * It is similiar to the {@link PeriodicTaskSupport} implementation
 * but only schedules tasks once without initial and consecutive
 * delay.
 */
public abstract class NonPeriodicTaskSupport
	extends BackgroundTaskSupport
{
	
	/** Task runnable. */
	private Runnable runnable;
	/** Task future. */
	private Future<?> future;
	
	/**
	 * Create a new single instance with the default name and daemonized threads.
	 */
	public NonPeriodicTaskSupport()
	{
		super(null, true);
	}
	
	/**
	 * Create a new single instance with a given name and daemonized thread.
	 * @param name the name for the executor if one has to be created
	 */
	public NonPeriodicTaskSupport(final String name)
	{
		super(name, true);
	}
	
	/**
	 * Create a new single instance with the default name and specific daemon thread setting.
	 * @param daemon Specifies whether the new threads will be daemon threads or not.
	 */
	public NonPeriodicTaskSupport(final boolean daemon)
	{
		super(null, daemon);
	}
	
	/**
	 * Create a new single instance with a given name and specific daemon thread setting.
	 * @param name the name for the executor if one has to be created
	 * @param daemon Specifies whether the new threads will be daemon threads or not.
	 */
	public NonPeriodicTaskSupport(final String name, final boolean daemon)
	{
		super(name, daemon);
	}
	
	/**
	 * @see PeriodicTaskSupport#isTaskStarted()
	 */
	@Override
	public synchronized boolean isTaskStarted()
	{
		// Stays true after the single run has finished, until stopTask clears the future.
		return future != null;
	}
	
	/**
	 * Starts the task, stopping a previously started one first.
	 * @see #stopTask()
	 * @see #createTask()
	 */
	@Override
	public synchronized void startTask()
	{
		// Stopping first keeps at most one future and runnable. The fresh runnable also makes any
		// older run fail the isCurrentRunnable check in scheduleNextRun.
		if (isStarted())
		{
			if (shouldStartTask())
			{
				stopTask();

				runnable = createTask();
				future = scheduleOnStart(getExecutor(), runnable);
			}
		}
	}
	
	/**
	 * Stops the single task (if created and running) and leaves the executor untouched.
	 */
	@Override
	public synchronized void stopTask()
	{
		if (future != null)
		{
			// cancel(false) lets a run already in progress finish. Clearing runnable keeps that
			// run from scheduling itself again.
			future.cancel(false);
			future = null;
		}
		this.runnable = null;
	}
	
	/**
	 * External helper to check if the given runnable is the task
	 * currently scheduled by this instance.
	 *
	 * This is required for non-concurrent schedulers to ensure
	 * only one task is executed at all times.
	 *
	 * @param r the current runnable
	 *
	 * @return <code>true</code> if the given runnable is the current runnable
	 */
	public synchronized boolean isCurrentRunnable(final Runnable r)
	{
		return r == this.runnable;
	}
	
	/**
	 * Schedules the next run of a non-concurrent task.
	 *
	 * This is required for non-concurrent schedulers to ensure
	 * only one task is executed at all times.
	 *
	 * @param r the current runnable
	 * @param delay the delay until the next run
	 * @param unit the time unit for the delay
	 */
	public synchronized void scheduleNextRun(final Runnable r, final long delay, final TimeUnit unit)
	{
		if (!isCurrentRunnable(r))
		{
			return;
		}
		
		// The new future replaces the old one, so stopTask cancels the latest scheduled run. The
		// check and the scheduling happen under the same lock as stopTask.
		this.future = getExecutor().schedule(r, delay, unit);
	}
	
	/**
	 * Indicator if the task should or can start.
	 * <p>
	 * It will be called before a task is started.
	 *
	 * @return true, if the task can be started
	 */
	protected boolean shouldStartTask()
	{
		return true;
	}
	
	/**
	 * Places the task on the scheduler when the task is started.
	 * @param scheduledExecutor the scheduler where it should be placed
	 * @param r the runnable to be run
	 * @return the future
	 */
	protected Future<?> scheduleOnStart(final ScheduledExecutorService scheduledExecutor, final Runnable r)
	{
		// By default the task runs as soon as the executor can take it, with no delay.
		return scheduledExecutor.submit(r);
	}
}
