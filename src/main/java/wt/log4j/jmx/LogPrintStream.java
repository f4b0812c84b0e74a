/*
 * Bytes printed to the stream are buffered until a line terminator, then decoded as UTF-8 and
 * logged at INFO through the named logger. CR, LF and CRLF each end one line. The PrintStream
 * encodes text as UTF-8 so that the decode step matches.
 */
package wt.log4j.jmx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.LogR;

/**
 * <p>A <code>PrintStream</code> subclass which re-routes output to an underlying
 *   log4j <code>Logger</code>.</p>
 */
public final class LogPrintStream extends PrintStream {

  public static LogPrintStream newLogPrintStream(String loggerName) {
    try {
      return new LogPrintStream(loggerName);
    }
    catch (UnsupportedEncodingException e) {
      // UTF-8 support is required of every JVM, so the checked exception is rewrapped as
      // unchecked.
      throw new RuntimeException(
        "Noncompliant JVM implementation; lacks UTF-8 support", e);
    }
  }

  private LogPrintStream(String loggerName) throws UnsupportedEncodingException {
    super(new LogOutputStream(loggerName), true, "UTF-8");
  }

  private static final class LogOutputStream extends OutputStream {

    LogOutputStream(String loggerName) {
      logger = LogR.getLogger(loggerName);
    }

    public void write(int b) throws IOException {
      String temp = null;
      synchronized(this) {
        // A LF that directly follows a CR is the second half of CRLF and is dropped. For example,
        // "a\r\nb" logs "a" on the CR, skips the LF, and buffers "b".
        if (skipLF) {
          skipLF = false;
          if (b == 10)
            return;
        }
        if ((b != 10) && (b != 13)) {
          buffer.write(b);
          return;
        }
        try {
          // When INFO is disabled, the line is discarded; the return still runs the finally block,
          // so the buffer is cleared either way.
          if (logger.isInfoEnabled())
            temp = buffer.toString("UTF-8");
          else
            return;
        }
        finally {
          buffer.reset();
          if (b == 13)
            skipLF = true;
        } 
      } // sync
      // The event is dispatched outside the lock so that appenders never run while this stream's
      // monitor is held. callAppenders does not check the level again; the INFO check above covers
      // that. The class name lets log4j find caller location.
      logger.callAppenders(
        new LoggingEvent(LOGGER_CLASS_NAME, logger, Level.INFO, temp, null));
    }

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Logger logger;
    private boolean skipLF;

    private static final String LOGGER_CLASS_NAME = Logger.class.getName();
  }
}
