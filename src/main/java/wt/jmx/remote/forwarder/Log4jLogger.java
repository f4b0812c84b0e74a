/*
 * Adapts log4j to the forwarder's logger interface. While debug is enabled, it tags the calling
 * thread's MDC with the context type, client address and user for one forwarded call.
 * setupEnvironment returns a snapshot of the MDC taken before its changes. cleanupEnvironment
 * restores that snapshot, so the two calls must pair up on the same thread.
 */
package wt.jmx.remote.forwarder;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public final class Log4jLogger implements LoggingForwarder.LoggerIntf
{

	/**
	 * Initializes this class and traps for a version of log4j that does not support the
	 * Logger.trace() method.
	 */
	static
	{
		try
		{
			Logger.class.getMethod(
					"trace",
					Object.class);
		}
		catch (final Exception e)
		{
			// A failure here makes the forwarder's Class.forName of this class fail, and the
			// forwarder then falls back to Java14Logger.
			throw new ExceptionInInitializerError(
					"log4j's Logger has no trace(Object) method!");
		}

		try
		{
			// Loads and initializes wt.log4j.LogR if it is present. A ClassNotFoundException or
			// any other Exception is only logged at debug.
			Class.forName("wt.log4j.LogR");
		}
		catch (final Exception e)
		{
			Logger.getLogger(Log4jLogger.class).debug(
					"Could not load LogR",
					e);
			// continue
		}
	}

	public static Log4jLogger getLogger(final String loggerName)
	{
		return new Log4jLogger(loggerName);
	}

	private final Logger logger;

	private Log4jLogger(final String loggerName)
	{
		this.logger = Logger.getLogger(loggerName);
	}

	@Override
	public void log(final String msg)
	{
		// Call records go to TRACE, which is below the DEBUG level tested by isEnabled and
		// shouldSetupEnvironment. The MDC can therefore be set up without the record itself being
		// written.
		logger.trace(msg);
	}

	@Override
	public void logWarning(final String msg, final Throwable e)
	{
		logger.warn(msg, e);
	}

	@Override
	public void logError(final String msg, final Throwable e)
	{
		logger.error(msg, e);
	}

	@Override
	public boolean isEnabled()
	{
		return logger.isDebugEnabled();
	}

	@Override
	public boolean shouldSetupEnvironment()
	{
		return logger.isDebugEnabled();
	}

	@Override
	public boolean shouldLog()
	{
		return logger.isTraceEnabled();
	}

	@Override
	public boolean shouldLogWarning()
	{
		return logger.isEnabledFor(Level.WARN);
	}

	@Override
	public boolean shouldLogError()
	{
		return logger.isEnabledFor(Level.ERROR);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map setupEnvironment(final String clientAddress, final String principals)
	{
		// save the current MDC so it can be restored in cleanupEnvironment
		final Map origMDC = getMDCCopy();
		// update the MDC if we are in debugging mode.
		MDC.put(
				"contextType",
				"Remote JMX Call");
		// The returned table is edited in place. Absent values are removed rather than stored, so
		// a client or user left from an earlier call on this thread does not linger.
		final Hashtable mdc = MDC.getContext();
		if (clientAddress != null)
		{
			mdc.put(
					"clientAddr",
					clientAddress);
		}
		else
		{
			mdc.remove("clientAddr");
		}
		if (principals != null)
		{
			mdc.put(
					"user",
					principals);
		}
		else
		{
			mdc.remove("user");
		}
		return origMDC;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void cleanupEnvironment(final Object context)
	{
		final Hashtable mdc = MDC.getContext();
		if (mdc != null)
		{
			final Map origMDC = (Map) context;
			synchronized (mdc)
			{
				// Clearing before copying back also drops contextType and any other key added
				// since the snapshot. A null snapshot leaves the MDC empty.
				mdc.clear();
				if (origMDC != null)
				{
					mdc.putAll(origMDC);
				}
			}
		}
	}

	/**
	 * @return
	 *     A copy of the original MDC, or <tt>null</tt> if the MDC is not being managed.
	 */
	@SuppressWarnings("unchecked")
	private static Map getMDCCopy()
	{
		Map origMDC = null;

		final Hashtable mdc = MDC.getContext();
		if (mdc != null)
		{
			synchronized (mdc)
			{
				// Copied into a HashMap while holding the table's lock, so later MDC edits do not
				// change the snapshot.
				origMDC = new HashMap(mdc);
			}
		}
		return origMDC;
	}

}
