package wt.jmx.core;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * A {@link ThreadFactory} implementation that uses a supplied name prefix to uniquely
 * and descriptively name the threads it creates. From the second thread on, a sequence
 * number is appended to this prefix. All threads will have normal priority and the same
 * daemon status, context class loader and thread group.
 */
public class NamedThreadFactory implements ThreadFactory
{
	/** Initialized logger. */
	final Logger logger;
	/** The prefix for new thread names. */
	private final String threadNamePrefix;
	/** The flag indicating whether new threads should be in daemon mode. */
	private final boolean daemon;
	/** The thread group new threads should belong to. */
	private final ThreadGroup threadGroup;
	/** The class loader to use for new threads. */
	final ClassLoader contextClassLoader;
	/** The number generator to use for thread names. */
	private final AtomicLong threadNumberGenerator;

	/**
	 * Create a new thread factory.
	 * @param threadNamePrefix the thread name prefix
	 * @param daemon {@code true} if the threads should be in daemon mode
	 */
	public NamedThreadFactory(final String threadNamePrefix, final boolean daemon)
	{
		super();

		// A null prefix is rejected here rather than failing when the first thread is created.
		if (threadNamePrefix == null)
		{
			throw new NullPointerException("'threadNamePrefix' cannot be null");
		}

		// The logger is assigned before the privileged block below, which uses it while this
		// constructor is still running.
		this.logger = LogR.getLogger(NamedThreadFactory.class.getName());

		this.threadNamePrefix = threadNamePrefix;
		this.daemon = daemon;

		final Thread thread = Thread.currentThread();
		final SecurityManager securityManager = System.getSecurityManager();
		
		// The group is fixed at construction, so every thread joins it, whichever thread later
		// calls newThread.
		final ThreadGroup threadGroup = securityManager != null
			? securityManager.getThreadGroup()
			: thread.getThreadGroup();
		
		this.threadGroup = threadGroup; 
		
		// The constructing thread's loader is captured once. If reading it is denied, null is
		// kept, and each new thread keeps the loader it inherits from the thread that calls
		// newThread.
		final ClassLoader contextClassLoader = AccessController.doPrivileged
		(
			(PrivilegedAction<ClassLoader>) () ->
			{
				try
				{
					return thread.getContextClassLoader();
				}
				catch (final SecurityException e)
				{
					logger.warn("Could not get context classloader", e);
					return null;
				}
			}
		);

		this.contextClassLoader = contextClassLoader;

		this.threadNumberGenerator = new AtomicLong(1);
	}

	/**
	 * Returns a Thread configured with our configuration and context class loader, if any. The
	 * settings are applied as privileged actions. The thread itself is created by
	 * {@link #newThread(ThreadGroup, Runnable, String)}, which can be overridden.
	 * @param runnable - the runnable to wrap up as a Thread.
	 */
	@Override
	public Thread newThread(final Runnable runnable)
	{
		final String threadNamePrefix = getThreadNamePrefix();
		final ThreadGroup threadGroup = getThreadGroup();
		final boolean daemon = isDaemon();

		// getAndIncrement is atomic, so concurrent callers get distinct numbers. The first thread
		// is named by the bare prefix, then come prefix-2, prefix-3 and so on.
		final long threadNumber = this.threadNumberGenerator.getAndIncrement();
		
		final String threadName = (threadNumber > 1L ? threadNamePrefix + '-' + threadNumber : threadNamePrefix);

		final Thread thread = this.newThread(threadGroup, runnable, threadName);

		// A new Thread inherits daemon status and priority from the thread creating it, so they
		// are changed only when they differ. A denied change is logged and the thread is still
		// returned.
		if (thread.isDaemon() != daemon)
		{
			AccessController.doPrivileged
			(
				(PrivilegedAction<Void>) () ->
				{
					try
					{
						thread.setDaemon(daemon);
					}
					catch (final SecurityException e)
					{
						logger.warn("Could not set daemon flag for thread: " + threadName, e);
					}

					return null;
				}
			);
		}

		// Always make it NORMAL priority.
		if (thread.getPriority() != Thread.NORM_PRIORITY)
		{
			AccessController.doPrivileged
			(
				(PrivilegedAction<Void>) () ->
				{
					try
					{
						thread.setPriority(Thread.NORM_PRIORITY);
					}
					catch (final SecurityException e)
					{
						logger.warn("Could not set priority for thread: " + threadName, e);
					}

					return null;
				}
			);
		}

		// Use the context classloader captured when this factory was created.
		if (this.contextClassLoader != null)
		{
			AccessController.doPrivileged
			(
				(PrivilegedAction<Void>) () ->
				{
					try
					{
						thread.setContextClassLoader(contextClassLoader);
					}
					catch (final SecurityException e)
					{
						logger.warn("Could not set context classloader [" + contextClassLoader + "] for thread: " + threadName, e);
					}

					return null;
				}
			);
		}

		return thread;
	}

	/**
	 * Creates a new Thread, in the given thread group, for the given runnable,
	 * with the given thread name.
	 * @param threadGroup - thread group.
	 * @param runnable - runnable to wrap in a thread.
	 * @param threadName - name to give the thread.
	 * @return the new non-started thread.
	 */
	protected Thread newThread(final ThreadGroup threadGroup, final Runnable runnable, final String threadName)
	{
		return new Thread(threadGroup, runnable, threadName);
	}

	/**
	 * Returns the thread name prefix to use for new threads.
	 * @return the thread name prefix
	 */
	public String getThreadNamePrefix()
	{
		return this.threadNamePrefix;
	}

	/**
	 * Returns whether new threads should be in daemon mode or not.
	 * @return {@code true} if created threads should be daemon threads, and {@code false} for user
	 * threads
	 */
	public boolean isDaemon()
	{
		return this.daemon;
	}

	/**
	 * Returns the {@code ThreadGroup} that new threads will belong to.
	 * @return the thread group
	 */
	public ThreadGroup getThreadGroup()
	{
		return this.threadGroup;
	}
}
