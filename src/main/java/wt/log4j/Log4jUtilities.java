package wt.log4j;

import java.util.ResourceBundle;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.jmx.jmxResource;

/**
 * Helpers for the "...LoggerLevel" attributes of the MBeans and for the MDC.
 */
public final class Log4jUtilities {

  private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());

  private Log4jUtilities() {
  }

  /**
   * The logger's own level, or null when it inherits its level or there is no logger.
   */
  public static String getLevelAsString(final Category logger) {
    if (logger == null) {
      return null;
    }
    final Level level = logger.getLevel();
    return (level != null ? level.toString() : null);
  }

  /**
   * Sets the logger's level by name (case-insensitive); a blank name makes it inherit its level. Does
   * nothing when there is no logger.
   * @throws IllegalArgumentException if the name is not a log4j level
   */
  public static void setLoggerLevel(final Category logger, final String levelName) {
    if (logger == null) {
      return;
    }
    final String cleaned = MBeanUtilities.cleanupString(levelName, null);
    if (cleaned == null) {
      logger.setLevel(null);
      return;
    }
    final Level level = Level.toLevel(cleaned, null);
    if (level == null) {
      throw new IllegalArgumentException(
        MBeanUtilities.formatMessage(RESOURCE.getString(jmxResource.INVALID_LOG4J_LEVEL_ATTR_VAL_MSG), logger.getName(),
                                     cleaned));
    }
    logger.setLevel(level);
  }

  /**
   * Puts a value in the MDC, or removes the key when the value is null.
   */
  public static void putStringInMDC(final String key, final String value) {
    if (value != null) {
      MDC.put(key, value);
    }
    else {
      MDC.remove(key);
    }
  }

}
