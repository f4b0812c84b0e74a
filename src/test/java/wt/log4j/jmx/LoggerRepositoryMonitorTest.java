/*
 * Drives LoggerRepositoryMonitor through the platform MBean server. Before each test an XMLDecoder
 * file defines an Emailer pointed at a local GreenMail SMTP server and a monitor watching a
 * temporary log4j.properties; MBeanLoader registers both, the test subscribes to the monitor's
 * notifications and forces one reconfigure so the "mfile" appender exists. Tests then call
 * operations and attributes by ObjectName and check log4j state, the log file, notifications and
 * received mail. Teardown destroys the loader, stops the mail server and resets the test.monitor
 * logger and the user MDC key.
 */
package wt.log4j.jmx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.mbeans.MBeanLoader;
import wt.log4j.LogR;

/**
 * LoggerRepositoryMonitor and its logger, appender, layout and filter MBeans, loaded by an
 * MBeanLoader from its config file and watching a log4j configuration file.
 */
class LoggerRepositoryMonitorTest {

  /**
   * Shared by all tests; each test's loader registers its MBeans here and destroys them in
   * teardown.
   */
  private static final MBeanServer SERVER = MBeanRegistry.getMBeanServer();
  /**
   * ObjectName of the monitor; logger, appender, layout and filter MBeans are named by appending
   * keys to it, such as ",log4jType=Loggers,name=test.monitor".
   */
  private static final String BASE = "com.lorlevik:wt.servlet.system=Log4jTest,wt.webAppContext=/test,wt.subsystem=Logging";
  /**
   * Signature for operations taking two String arguments; invoke selects the operation by these
   * type names.
   */
  private static final String[] STRING2 = {String.class.getName(), String.class.getName()};

  @TempDir
  Path dir;

  private Path config;
  private Path log;
  private GreenMail greenMail;
  private MBeanLoader loader;
  private ObjectName monitor;
  /**
   * Filled by the listener, which the reload test reaches through the monitor's file checks while
   * waitFor polls the list, so a thread-safe list is used.
   */
  private final List<Notification> notifications = new CopyOnWriteArrayList<>();
  private final NotificationListener listener = (n, handback) -> notifications.add(n);

  @BeforeEach
  void loadMonitor() throws Exception {
    config = dir.resolve("log4j.properties");
    log = dir.resolve("monitor.log");
    // Written before the loader starts so the monitor has a file to load.
    writeConfig("");
    // Port 0 with dynamicPort takes a free port, which is then read back into the Emailer's
    // mailServerPort.
    greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    greenMail.start();
    final Path mbeans = dir.resolve("mbeans.xml");
    Files.write(mbeans, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java version=\"17\" class=\"java.beans.XMLDecoder\">\n"
      + " <object class=\"wt.jmx.core.mbeans.Emailer\">\n"
      + "  <void property=\"mailServer\"><string>127.0.0.1</string></void>\n"
      + "  <void property=\"mailServerPort\"><int>" + greenMail.getSmtp().getPort() + "</int></void>\n"
      + "  <void property=\"fromAddress\"><string>jmx@localhost</string></void>\n"
      + " </object>\n"
      + " <object class=\"wt.log4j.jmx.LoggerRepositoryMonitor\">\n"
      + "  <void property=\"configurationFileRef\"><string>" + config + "</string></void>\n"
      + "  <void property=\"configurationCheckInterval\"><int>1</int></void>\n"
      + " </object>\n"
      + "</java>\n").getBytes(StandardCharsets.UTF_8));
    final ObjectName base = new ObjectName("com.lorlevik:wt.servlet.system=Log4jTest,wt.webAppContext=/test");
    loader = MBeanLoader.createAndRegisterMBeanLoader(mbeans.toString(), 0, false, () -> base);
    assertNotNull(loader);
    monitor = new ObjectName(BASE);
    // The listener is added before reconfigure so its RECONFIGURED notification is counted, and
    // the list is cleared afterwards so tests count only their own notifications.
    SERVER.addNotificationListener(monitor, listener, null, null);
    // loaded now rather than at the watcher's first check
    SERVER.invoke(monitor, "reconfigure", null, null);
    assertEquals(1, notificationsOf(LoggerRepositoryMonitorMBean.RECONFIGURED_NOTIF_TYPE).size());
    assertNotNull(LogR.getLogger("test.monitor").getAppender("mfile"));
    notifications.clear();
  }

  @AfterEach
  void tearDown() {
    loader.destroy();
    greenMail.stop();
    final Logger logger = LogR.getLogger("test.monitor");
    logger.removeAllAppenders();
    // Clearing the level makes the logger inherit again after a test has changed it.
    logger.setLevel(null);
    MDC.remove("user");
  }

  private void writeConfig(final String extra) throws Exception {
    // Backslashes become slashes because java.util.Properties reads a backslash as an escape,
    // which would corrupt a Windows path.
    Files.write(config, ("log4j.logger.test.monitor=INFO, mfile\n"
      + "log4j.additivity.test.monitor=false\n"
      + "log4j.appender.mfile=org.apache.log4j.FileAppender\n"
      + "log4j.appender.mfile.File=" + log.toString().replace('\\', '/') + "\n"
      + "log4j.appender.mfile.layout=org.apache.log4j.PatternLayout\n"
      + "log4j.appender.mfile.layout.ConversionPattern=%p %X{user} %m%n\n" + extra).getBytes(StandardCharsets.UTF_8));
  }

  private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms for up to 10 seconds, then asserts once more so a condition that turned
    // true at the deadline still passes.
    final long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  private List<Notification> notificationsOf(final String type) {
    return notifications.stream().filter(n -> n.getType().equals(type)).toList();
  }

  @Test
  void listsLoggersAndSetsLevelWithNotification() throws Exception {
    // Registers MBeans for the repository's loggers; LoggerNames must then include test.monitor.
    SERVER.invoke(monitor, "registerLoggers", null, null);
    assertTrue(Arrays.asList((String[]) SERVER.getAttribute(monitor, "LoggerNames")).contains("test.monitor"));
    final ObjectName logger = new ObjectName(BASE + ",log4jType=Loggers,name=test.monitor");
    assertEquals("INFO", SERVER.getAttribute(logger, "Level"));

    // The lower-case "warn" is accepted and reported back as "WARN".
    SERVER.invoke(monitor, "setLevel", new Object[] {"test.monitor", "warn"}, STRING2);
    assertEquals("WARN", SERVER.getAttribute(logger, "Level"));
    final List<Notification> changed = notificationsOf(LoggerRepositoryMonitorMBean.LEVEL_CHANGED_NOTIF_TYPE);
    assertEquals(1, changed.size());
    // The level-change notification carries the old and new level as CompositeData items.
    final CompositeData data = (CompositeData) changed.get(0).getUserData();
    assertEquals("INFO", data.get("oldLevel"));
    assertEquals("WARN", data.get("newLevel"));

    // an unknown level is refused and changes nothing; a blank one makes the logger inherit
    final RuntimeMBeanException refused = assertThrows(RuntimeMBeanException.class,
      () -> SERVER.invoke(monitor, "setLevel", new Object[] {"test.monitor", "loud"}, STRING2));
    assertInstanceOf(IllegalArgumentException.class, refused.getCause());
    assertEquals("WARN", SERVER.getAttribute(logger, "Level"));
    SERVER.setAttribute(logger, new Attribute("Level", " "));
    assertNull(SERVER.getAttribute(logger, "Level"));
  }

  @Test
  void addsAndRemovesAnAppender() throws Exception {
    SERVER.invoke(monitor, "registerLogger", new Object[] {"test.monitor"}, new String[] {String.class.getName()});
    final ObjectName logger = new ObjectName(BASE + ",log4jType=Loggers,name=test.monitor");
    // addAppender takes the appender class and a name and registers an appender MBean;
    // AppenderNames lists hook before mfile even though hook was added later.
    SERVER.invoke(logger, "addAppender", new Object[] {DynaTraceAppender.class.getName(), "hook"}, STRING2);
    assertArrayEquals(new String[] {"hook", "mfile"}, (String[]) SERVER.getAttribute(logger, "AppenderNames"));
    assertTrue(SERVER.isRegistered(new ObjectName(BASE + ",log4jType=Appenders,name=hook")));
    assertEquals(1, notificationsOf(LoggerRepositoryMonitorMBean.ADD_APPENDER_NOTIF_TYPE).size());

    SERVER.invoke(logger, "removeAppender", new Object[] {"hook"}, new String[] {String.class.getName()});
    assertArrayEquals(new String[] {"mfile"}, (String[]) SERVER.getAttribute(logger, "AppenderNames"));
    assertEquals(1, notificationsOf(LoggerRepositoryMonitorMBean.REMOVE_APPENDER_NOTIF_TYPE).size());
  }

  @Test
  void focusedUserFilterLetsOnlyTheFocusedUsersEventsThrough() throws Exception {
    final ObjectName filter = new ObjectName(BASE + ",grouping=Filters,name=FocusedUserFilter");
    // With FocusUser alice, events of other users on test.monitor pass only at ERROR or above once
    // FiltersEnabled is set. Tracing the events below: alice's INFO passes, bob's INFO is dropped
    // and bob's ERROR passes, giving two lines.
    SERVER.setAttribute(filter, new Attribute("FocusUser", "alice"));
    SERVER.invoke(filter, "setOtherUserLogLevel", new Object[] {"test.monitor", "ERROR"}, STRING2);
    SERVER.setAttribute(monitor, new Attribute("FiltersEnabled", true));

    final Logger logger = LogR.getLogger("test.monitor");
    MDC.put("user", "alice");
    logger.info("from alice");
    MDC.put("user", "bob");
    logger.info("from bob");
    logger.error("bob failed");
    assertEquals(List.of("INFO alice from alice", "ERROR bob bob failed"), Files.readAllLines(log));
  }

  @Test
  void reloadsTheConfigurationFileWhenItChanges() throws Exception {
    writeConfig("log4j.logger.test.monitor.child=DEBUG\n");
    // Moves the modification time 5 seconds ahead so it differs from the one seen at the earlier
    // load even on file systems with coarse timestamps.
    config.toFile().setLastModified(System.currentTimeMillis() + 5000);
    waitFor(() -> !notificationsOf(LoggerRepositoryMonitorMBean.RECONFIGURED_NOTIF_TYPE).isEmpty());
    assertEquals("DEBUG", LogR.getLogger("test.monitor.child").getLevel().toString());
    // viewConfigurationFile returns the file's lines, so the new entry must be among them.
    assertTrue(Arrays.asList((String[]) SERVER.invoke(monitor, "viewConfigurationFile", null, null))
      .contains("log4j.logger.test.monitor.child=DEBUG"));
  }

  @Test
  void viewsSearchesAndEmailsTheLogFile() throws Exception {
    final Logger logger = LogR.getLogger("test.monitor");
    logger.info("first entry");
    logger.warn("second entry");
    final ObjectName appender = new ObjectName(BASE + ",log4jType=Appenders,name=mfile");
    // The layout MBean is named by adding a log4j-layout-class key to its appender's name.
    assertEquals("%p %X{user} %m%n", SERVER.getAttribute(
      new ObjectName(BASE + ",log4jType=Appenders,name=mfile,log4j-layout-class=org.apache.log4j.PatternLayout"), "ConversionPattern"));

    final String[] view = (String[]) SERVER.invoke(appender, "viewLog", null, null);
    assertTrue(Arrays.asList(view).containsAll(List.of("INFO  first entry", "WARN  second entry")), Arrays.toString(view));
    // a regular expression matching whole lines; numbered lines
    final String[] hits = (String[]) SERVER.invoke(appender, "searchLog", new Object[] {".*second.*", true},
      new String[] {String.class.getName(), "boolean"});
    // Line numbers count from 1: "WARN  second entry" is the file's second line, hence the prefix
    // "2: ".
    assertArrayEquals(new String[] {"2: WARN  second entry"}, hits);

    SERVER.invoke(appender, "emailLog", new Object[] {"ops@localhost", "the log", 10L, 0L},
      new String[] {String.class.getName(), String.class.getName(), "long", "long"});
    // Waits up to 10000 ms for one message to reach GreenMail.
    assertTrue(greenMail.waitForIncomingEmail(10000, 1));
    assertEquals("the log", greenMail.getReceivedMessages()[0].getSubject());
    assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).contains("WARN  second entry"));
  }

}
