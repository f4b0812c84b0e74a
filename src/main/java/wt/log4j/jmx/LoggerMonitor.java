/*
 * MBean for one named logger in a log4j repository. It stores only the name and looks up the
 * logger on every call, and the name "root" maps to the repository's root logger. Attribute reads
 * and writes go to log4j; a level change is reported to the repository monitor. Appender
 * operations go through AppenderAttachableUtilities. On start, a monitor is created for each
 * appender attached at that moment.
 */
package wt.log4j.jmx;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

import wt.jmx.core.SelfAwareMBean;
import wt.log4j.Log4jUtilities;

final class LoggerMonitor extends SelfAwareMBean implements LoggerMonitorMBean {

  static LoggerMonitor newLoggerMonitor(LoggerRepositoryMonitor repositoryMonitor,
      LoggerRepository loggerRepository, String loggerName) {
    try {
      return new LoggerMonitor(repositoryMonitor, loggerRepository, loggerName);
    }
    catch (NotCompliantMBeanException e) {
      throw new IllegalArgumentException(e); // shouldn't happen
    }
  }

  private LoggerMonitor(LoggerRepositoryMonitor repositoryMonitor,
    LoggerRepository loggerRepository, String loggerName)
    throws NotCompliantMBeanException {
    super(LoggerMonitorMBean.class);
    setOwnerMBean(repositoryMonitor);
    this.repositoryMonitor = repositoryMonitor;
    this.loggerRepository = loggerRepository;
    this.loggerName = loggerName;
  }

  public String[][] getObjectNameSuffix() {
    final ArrayList list = new ArrayList();
    list.add(new String[] {"log4jType", "Loggers"});
    // In hierarchical display, each dot-separated segment gets its own key. For example,
    // "org.example.db" yields log4jType=Loggers, lnc-1=org, lnc-2=example, lnc-3=db, and root gets
    // only log4jType. StringTokenizer skips empty segments, so "a..b" yields two keys.
    if (repositoryMonitor.isHierarchicalLoggerDisplay()) {
      if (!ROOT_LOGGER_PSUEDONYM.equals(loggerName)) {
        int levelCount = 0;
        for (StringTokenizer st = new StringTokenizer(loggerName, ".");
          st.hasMoreTokens(); )
          list.add(new String[] {"lnc-" + (++levelCount), st.nextToken()});
      }
    }
    else
      list.add(new String[] {"name", loggerName});
    // toArray receives a String[][], so the runtime array type makes the cast valid.
    return (String[][]) list.toArray(new String[list.size()][]);
  }

  public String[] getAppenderNames() {
    return AppenderAttachableUtilities.getAppenderNames(getLogger());
  }

  public String getName() {
    return getLogger().getName();
  }

  public String getParent() {
    final Category parent = getLogger().getParent();
    // The root logger has no parent, so this returns null for it.
    return (parent != null) ? parent.getName() : null;
  }

  public String getEffectiveLevel() {
    final Level level = getLogger().getEffectiveLevel();
    return (level != null) ? level.toString() : null;
  }

  public String getLevel() {
    return Log4jUtilities.getLevelAsString(getLogger());
  }

  public void setLevel(String levelName) {
    final Logger logger = getLogger();
    // Old and new levels are compared by reference, so the repository monitor is told only when
    // the logger's Level object actually changes; setting the same standard level twice reports
    // once.
    final Level oldLevel = logger.getLevel();
    Log4jUtilities.setLoggerLevel(logger, levelName);
    final Level newLevel = logger.getLevel();
    if (newLevel != oldLevel)
      repositoryMonitor.levelChanged(logger, oldLevel, newLevel);
  }

  public boolean getAdditivity() {
    return getLogger().getAdditivity();
  }

  public void setAdditivity(boolean additivity) {
    getLogger().setAdditivity(additivity);
  }

  public void addAppender(String appenderName) {
    AppenderAttachableUtilities.addAppender(repositoryMonitor, getLogger(), appenderName);
  }

  public void addAppender(String appenderName, String appenderClass) {
    AppenderAttachableUtilities.addAppender(repositoryMonitor, getLogger(),
      appenderName, appenderClass);
  }

  public void removeAppender(String appenderName) {
    AppenderAttachableUtilities.removeAppender(getLogger(), appenderName);
  }

  public void removeAllAppenders() {
    AppenderAttachableUtilities.removeAllAppenders(getLogger());
  }

  protected void onStart() {
    super.onStart();
    // Appenders attached after start are not picked up here; this pass covers only the appenders
    // present when the MBean starts.
    for (Enumeration e = getLogger().getAllAppenders(); e.hasMoreElements(); )
      repositoryMonitor.createAndRegisterAppenderMonitor((Appender) e.nextElement());
  }

  private Logger getLogger() {
    // The logger is fetched from the repository on each call rather than cached. log4j's getLogger
    // creates the named logger if it does not yet exist.
    return ROOT_LOGGER_PSUEDONYM.equals(loggerName) ?
      loggerRepository.getRootLogger() :
      loggerRepository.getLogger(loggerName);
  }

  private final LoggerRepositoryMonitor repositoryMonitor;
  private final LoggerRepository loggerRepository;
  private final String loggerName;

  /**
   * Any logger name equal to this string is treated as the repository's root logger.
   */
  static final String ROOT_LOGGER_PSUEDONYM = "root";
}
