package wt.log4j.jmx;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.AppenderSkeleton;

/**
<p>
Passes each log event's level, logger name, message, throwable, timestamp and properties
to {@link #internalAppend(Level,String,Object,Throwable,String,Map)}, an empty method meant
to be picked up by DynaTrace.
</p>
**/

public final class DynaTraceAppender extends AppenderSkeleton 
{
  protected void append(final LoggingEvent loggingEvent) 
	{
		final ThrowableInformation throwableInformation = loggingEvent.getThrowableInformation();
		// The throwable is null when the event carries none.
		final Throwable throwable = (throwableInformation != null ? throwableInformation.getThrowable() : null);
		
		// All arguments are computed even though the callee is empty, so instrumentation placed on
		// internalAppend sees them. The timestamp is rendered with its time zone.
		internalAppend(
			loggingEvent.getLevel(),
			loggingEvent.getLoggerName(),
			loggingEvent.getMessage(),
			throwable,
			MBeanUtilities.renderAsTimestampPlusTimeZone(new Date(loggingEvent.getTimeStamp())),
			loggingEvent.getProperties()
		);
	}
	
	/**
	Does nothing; the arguments are only made available to instrumentation.
	**/
	
  static protected void internalAppend(final Level l,final String loggerName,final Object message,final Throwable t,
		final String ts,final Map m)
	{}	
	
  public void close() {}

  /**
   * Events are passed on unformatted, so no layout is needed.
   */
  public boolean requiresLayout() { return false; }
}
