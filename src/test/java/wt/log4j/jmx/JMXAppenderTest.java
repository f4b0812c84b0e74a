/*
 * Configures a JMXAppender on its own logger and registers a LoggerRepositoryMonitor for the
 * current repository. It finds the appender's MBean by name pattern and adds a listener to it. One
 * warning is logged, and the test checks the notification's type, source, formatted message and
 * the logger in its user data. The monitor is deregistered and the logger's appenders removed in
 * finally.
 */
package wt.log4j.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.Test;

import wt.log4j.LogR;

class JMXAppenderTest {

  @Test
  void eachEventReachesListenersOfTheMonitor() throws Exception {
    final Properties props = new Properties();
    props.setProperty("log4j.logger.test.jmx", "INFO, jmxtest");
    props.setProperty("log4j.additivity.test.jmx", "false");
    props.setProperty("log4j.appender.jmxtest", JMXAppender.class.getName());
    props.setProperty("log4j.appender.jmxtest.layout", "org.apache.log4j.PatternLayout");
    // With this pattern, the warning below is formatted as "WARN test.jmx - disk low".
    props.setProperty("log4j.appender.jmxtest.layout.ConversionPattern", "%p %c - %m");
    PropertyConfigurator.configure(props);
    final Logger logger = LogR.getLogger("test.jmx");

    final LoggerRepositoryMonitor monitor = LoggerRepositoryMonitor.newRepositoryMonitor(LogR.getLoggerRepository());
    // register() returns non-null once the monitor and its appender MBeans are on the platform
    // server.
    assertNotNull(monitor.register());
    final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    final List<Notification> received = new CopyOnWriteArrayList<>();
    final NotificationListener listener = (n, handback) -> received.add(n);
    try {
      // The domain is matched by a wildcard; exactly one MBean must carry this appender's keys.
      final Set<ObjectName> names = server.queryNames(new ObjectName("*:wt.subsystem=Logging,log4jType=Appenders,name=jmxtest"), null);
      assertEquals(1, names.size(), names.toString());
      final ObjectName name = names.iterator().next();
      server.addNotificationListener(name, listener, null, null);
      logger.warn("disk low");

      // The count is checked right after warn() returns, with no wait, so the notification must be
      // delivered during the logging call itself.
      assertEquals(1, received.size());
      final Notification n = received.get(0);
      assertEquals(JMXAppender.NOTIF_TYPE, n.getType());
      assertEquals(name, n.getSource());
      assertEquals("WARN test.jmx - disk low", n.getMessage());
      // The user data is CompositeData, and its logger item holds the name of the logger that
      // logged the event.
      assertEquals("test.jmx", ((CompositeData) n.getUserData()).get("logger"));
      server.removeNotificationListener(name, listener);
    }
    finally {
      monitor.deregister();
      logger.removeAllAppenders();
    }
  }

}
