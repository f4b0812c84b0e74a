/*
 * A Writer that logs text a line at a time to a fixed logger at a fixed level. Lines end at CR, LF
 * or CRLF. flush is a no-op, so a partial line waits for a terminator or for close.
 */
package wt.log4j.jmx;

import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LogWriter extends Writer {

  public LogWriter(Logger logger, Level level) {
    this.logger = logger;
    this.level = level;
  }

  /**
   * Left empty so a partial line is not logged early; only a line terminator or close emits
   * buffered text.
   */
  public void flush() {}

  public void close() {
    internalFlush();
  }

  public void internalFlush() {
    internalFlush(false);
  }

  private void internalFlush(boolean mustLog) {
    synchronized(lock) {
      // Line terminators pass mustLog=true, so they log even an empty line; close skips logging
      // when nothing is buffered.
      if ((!mustLog) && (stringBuilder.length() <= 0))
        return;
      logger.log(level, stringBuilder.toString());
      stringBuilder = new StringBuilder();
    }
  }

  public void write(char[] cbuf, int off, int len) {
    synchronized(lock) {
      for (int k = off; k < off + len; k++)
        write(cbuf[k]);
    } // sync
  }

  public void write(int c0) {
    final char c = (char) c0;

    synchronized(lock) {
      switch (c) {
        case '\n':
          // A LF right after a CR belongs to a CRLF whose line was already logged. For example,
          // "x\r\n" logs "x" once, while "\n\n" logs two empty lines.
          if (skipLF)
            skipLF = false;
          else
            internalFlush(true);
          break;
        case '\r':
          internalFlush(true);
          skipLF = true;
          break;
        default:
          stringBuilder.append(c);
          skipLF = false;
          break;
      }
    }
  }

  private StringBuilder stringBuilder = new StringBuilder();
  private final Logger logger;
  private final Level level;
  private boolean skipLF;
}
