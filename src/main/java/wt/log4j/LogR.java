package wt.log4j;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

/**
 * Entry point to the project's log4j loggers. Follows the repository selector once
 * Log4jRepositorySelector is installed.
 */
public final class LogR {

  private LogR() {
  }

  public static Logger getLogger(final String name) {
    return getLoggerRepository().getLogger(name);
  }

  public static LoggerRepository getLoggerRepository() {
    return LogManager.getLoggerRepository();
  }

  /**
   * Makes sure log4j's default initialization has run, so that a repository selector installed
   * afterwards sees the configured default repository.
   */
  public static void initProperties() {
    LogManager.getLoggerRepository();
  }

}
