package org.apache.log4j;

import org.apache.log4j.spi.LoggingEvent;

/**
 * A layout that can work out an event's formatted string early, outside the appenders' locks.
 */
public interface PreFormattingLayout {

  void preFormat(LoggingEvent event);

  /**
   * Must follow every preFormat of the same event on the same thread.
   */
  void clearPreFormat(LoggingEvent event);

}
