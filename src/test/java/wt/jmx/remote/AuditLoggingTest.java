/*
 * Starts a JMX connector server whose RMI protocol provider is looked up under
 * wt.jmx.remote.protocol. It makes one remote getAttribute call and captures the wt.jmx.access
 * log4j logger and its children with an in-memory appender. The test then checks for an access
 * line that names the call, its arguments, the client host and the elapsed time. The server is
 * stopped and the appender removed in finally, before the lines are checked.
 */
package wt.jmx.remote;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class AuditLoggingTest {

  @Test
  void remoteCallIsLoggedWithCallArgumentsClientHostAndTime() throws Exception {
    final List<String> lines = new CopyOnWriteArrayList<>();
    final Logger accessLogger = Logger.getLogger("wt.jmx.access");
    // TRACE lets events of every level reach the appender, including events from child loggers
    // such as wt.jmx.access.read.
    accessLogger.setLevel(Level.TRACE);
    final AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        // Each captured line is the logger name, a space, and the rendered message. The check
        // below depends on that form.
        lines.add(event.getLoggerName() + " " + event.getRenderedMessage());
      }
      public void close() {
      }
      public boolean requiresLayout() {
        return false;
      }
    };
    accessLogger.addAppender(appender);

    final Map<String, Object> env = new HashMap<>();
    // With this package set, the factory loads its provider class for the rmi protocol from
    // wt.jmx.remote.protocol instead of the JDK's default.
    env.put(JMXConnectorServerFactory.PROTOCOL_PROVIDER_PACKAGES, "wt.jmx.remote.protocol");
    final JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
      new JMXServiceURL("service:jmx:rmi://127.0.0.1"), env, ManagementFactory.getPlatformMBeanServer());
    server.start();
    try (JMXConnector client = JMXConnectorFactory.connect(server.getAddress())) {
      client.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=Runtime"), "Uptime");
    }
    finally {
      server.stop();
      accessLogger.removeAppender(appender);
    }

    // The line must come from the read child logger, quote both arguments, and be followed by
    // "called from", a host, and seconds in brackets. The seconds may be written in exponent form
    // or with a minus sign.
    assertTrue(lines.stream().anyMatch(line -> line.startsWith("wt.jmx.access.read ") &&
                                               line.matches(".*getAttribute\\(\"java.lang:type=Runtime\", \"Uptime\"\\) called from \\S+ \\[[0-9.E-]+ secs\\].*")),
               lines.toString());
  }

}
