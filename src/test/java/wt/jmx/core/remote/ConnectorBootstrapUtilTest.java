/*
 * Picks a free port and turns off authentication and SSL through the standard jmxremote
 * properties. It then asks ConnectorBootstrapUtil for the remote JMX URL. The test checks that the
 * URL ends with the port and /jmxrmi and is published as a system property. Finally it connects
 * over that URL and checks that the remote Runtime name equals the local one.
 */
package wt.jmx.core.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

/**
 * The RMI connector started on {@code wt.jmx.rmi.port}.
 */
class ConnectorBootstrapUtilTest {

	@Test
	void remoteJmxUrlStartsAConnectorAJmxClientConnectsTo() throws Exception {
		final int port;
		// The socket is closed before the port is handed over, so the connector can bind to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Binding the RMI hostname to loopback keeps the stubs that the client receives pointing
		// at 127.0.0.1.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty("com.sun.management.jmxremote.authenticate", "false");
		System.setProperty("com.sun.management.jmxremote.ssl", "false");
		System.setProperty(ConnectorBootstrapUtil.PORT, Integer.toString(port));

		final JMXServiceURL url = ConnectorBootstrapUtil.getRemoteJmxUrl();
		assertNotNull(url);
		assertTrue(url.getURLPath().endsWith(":" + port + "/jmxrmi"), url.toString());
		assertEquals(url.toString(), System.getProperty(ConnectorBootstrapUtil.REMOTE_SERVICE_URL));

		try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
			final MBeanServerConnection connection = connector.getMBeanServerConnection();
			// A matching runtime name shows that the connection reached this JVM's platform MBean
			// server.
			assertEquals(ManagementFactory.getRuntimeMXBean().getName(),
					connection.getAttribute(new ObjectName("java.lang:type=Runtime"), "Name"));
		}
	}

}
