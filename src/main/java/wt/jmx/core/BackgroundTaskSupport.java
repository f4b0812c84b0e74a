package wt.jmx.core;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Base class that provides some direct support for a background task that runs on a schedule.
 * Actual details of the task are contained in subclasses implementations.
 */
public abstract class BackgroundTaskSupport {

	public BackgroundTaskSupport() {
		this(null);
	}

	/**
	 * Daemon threads by default, so a running task does not keep the JVM alive.
	 */
	public BackgroundTaskSupport(String timerThreadNamePrefix) {
		this(timerThreadNamePrefix,true);
	}

	public BackgroundTaskSupport(boolean daemonThread) {
		this(null,daemonThread);
	}

	/**
	 * Constructs the BackgroundTaskSupport with the specified thread name prefix and
	 * flag for running as daemon.
	 *
	 * @param timerThreadNamePrefix  name prefix for the executing thread
	 * @param daemonThread           daemon flag for the executing thread
	 */
	public BackgroundTaskSupport(String timerThreadNamePrefix, boolean daemonThread) {
		this.timerThreadNamePrefix = timerThreadNamePrefix;
		this.daemon = daemonThread;
	}

	protected abstract Runnable createTask();

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * Starts the periodic background task.
	 */
	public synchronized void start() {
		// Repeat calls do nothing. The executor is created before startTask() so the task can get
		// it through getExecutor().
		if (started) { return; }
		started = true;
		executor = createExecutor(timerThreadNamePrefix,daemon);
		startTask();
	}

	/**
	 * Stops the periodic background task.
	 */
	public synchronized void stop() {
		if (!started) { return; }
		// stopTask() runs while the executor is still live, so the task can cancel its own work.
		// getExecutor() returns null afterwards.
		stopTask();
		if (executor != null) {
			shutdownExecutor(executor);
			executor = null;
		}
		started = false;
	}

	public String getTimerThreadNamePrefix() { return timerThreadNamePrefix; }

	public boolean isDaemon() { return daemon; }

	public abstract boolean isTaskStarted();

	/**
	 * Starts the background task.
	 */
	public abstract void startTask();

	/**
	 * Stops the background task.
	 */
	public abstract void stopTask();


	/**
	 * Creates a ScheduledExecutorService with the name and daemon flag.
	 *
	 * @param timerThreadNamePrefix  name prefix for the executing thread
	 * @param daemonThread           daemon flag for the executing thread
	 *
	 * @return  the executor that will be used to execute the repeatedly executed code block
	 */
	protected ScheduledExecutorService createExecutor(String timerThreadNamePrefix, boolean daemonThread) {
		// Subclasses may override this to supply a different executor. A new one is made on each
		// start().
		return new SharedScheduledExecutor(timerThreadNamePrefix,daemonThread);
	}

	/**
	 * Shutdown the specified executor.
	 */
	protected synchronized void shutdownExecutor(ScheduledExecutorService executor) {
		// shutdown() returns without waiting for running work to end.
		executor.shutdown();
	}

	/**
	 * Gets the executor that executes the repeated subclass-specific code block.
	 *
	 * @return  the executor, or null if not started
	 */
	protected synchronized ScheduledExecutorService getExecutor() { return executor; }

	private final String timerThreadNamePrefix;
	private final boolean daemon;
	private ScheduledExecutorService executor;
	private boolean started;

}
