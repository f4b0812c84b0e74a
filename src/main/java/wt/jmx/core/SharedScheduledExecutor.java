package wt.jmx.core;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The scheduled executor of the background tasks: one named thread, daemon or not as asked.
 * Cancelled tasks are removed from its queue at once.
 */
public class SharedScheduledExecutor extends ScheduledThreadPoolExecutor {

	/**
	 * @param timerThreadNamePrefix  name prefix for the executing thread; null gives a default name
	 * @param daemon                 daemon flag for the executing thread
	 */
	public SharedScheduledExecutor(String timerThreadNamePrefix, boolean daemon) {
		super(1, new NamedThreadFactory(timerThreadNamePrefix != null ? timerThreadNamePrefix : DEFAULT_THREAD_NAME_PREFIX, daemon));
		setRemoveOnCancelPolicy(true);
	}

	private static final String DEFAULT_THREAD_NAME_PREFIX = SharedScheduledExecutor.class.getName();

}
