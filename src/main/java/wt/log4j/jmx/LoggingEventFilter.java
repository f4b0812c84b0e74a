package wt.log4j.jmx;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Generic logging event filter.  Used by LoggerRepositoryMonitor;
 * see the Filters attribute and addFilter()/removeFilter() operations.
 * When FiltersEnabled is true, filters are applied to logging events
 * prior to being handed to appenders.
 */

public interface LoggingEventFilter
{
	/**
	 * Examine LoggingEvent provided and decide whether the given appender
	 * should receive it; returns true to let it through, false to
	 * suppress it.
	 */
	boolean accept(Appender appender,LoggingEvent event);
}
