/*
 * Adapts java.util.logging to the forwarder's logger interface. Call records go out at FINE,
 * warnings at WARNING and errors at SEVERE. No per-call environment is kept: setupEnvironment
 * returns null and cleanupEnvironment does nothing.
 */
package wt.jmx.remote.forwarder;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Java14Logger implements LoggingForwarder.LoggerIntf
{

	public static Java14Logger getLogger(final String loggerName)
	{
		return new Java14Logger(loggerName);
	}

	private final Logger logger;

	private Java14Logger(final String loggerName)
	{
		this.logger = Logger.getLogger(loggerName);
	}

	@Override
	public void log(final String msg)
	{
		logger.log(Level.FINE, msg);
	}

	@Override
	public void logWarning(final String msg, final Throwable e)
	{
		logger.log(Level.WARNING, msg, e);
	}

	@Override
	public void logError(final String msg, final Throwable e)
	{
		logger.log(Level.SEVERE, msg, e);
	}

	@Override
	public boolean isEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	@Override
	public boolean shouldSetupEnvironment()
	{
		// Returning false means the forwarder never calls setupEnvironment on this logger. The
		// context slot therefore stays null, and cleanupEnvironment is never reached.
		return false;
	}

	@Override
	public boolean shouldLog()
	{
		return logger.isLoggable(Level.FINE);
	}

	@Override
	public boolean shouldLogWarning()
	{
		return logger.isLoggable(Level.WARNING);
	}

	@Override
	public boolean shouldLogError()
	{
		return logger.isLoggable(Level.SEVERE);
	}

	@Override
	public Object setupEnvironment(final String clientAddress, final String principals)
	{
		// nothing to do
		return null;
	}

	@Override
	public void cleanupEnvironment(final Object context)
	{
		// nothing to do
	}

}
