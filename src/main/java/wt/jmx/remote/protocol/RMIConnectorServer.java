/*
 * Extends the standard RMI connector server so that each start first installs a logging forwarder,
 * built around the connector's current MBean server, and only then runs the base start.
 */
package wt.jmx.remote.protocol;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;

import wt.jmx.remote.forwarder.LoggingForwarder;

public class RMIConnectorServer extends javax.management.remote.rmi.RMIConnectorServer {
	RMIConnectorServer(JMXServiceURL url, Map<String, ?> environment, MBeanServer mbs) throws IOException {
		super(url, environment, mbs);
	}

	public synchronized void start() throws IOException {
		// The forwarder is set before super.start, so requests that come through the started
		// connector reach the MBean server via it.
		MBeanServerForwarder mbsForwarder = LoggingForwarder.newForwarder(getMBeanServer());
		setMBeanServerForwarder(mbsForwarder);
		super.start();
	}
}
