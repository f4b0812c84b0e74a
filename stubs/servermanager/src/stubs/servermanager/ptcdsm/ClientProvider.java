// Stand-in for the server manager (see README): its JMX connector (ptcdsm), answering for this JVM.
package stubs.servermanager.ptcdsm;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import stubs.servermanager.MethodServers;

/**
 * Stand-in for the server manager's JMX connector ({@code service:jmx:ptcdsm://localhost}): a
 * JMXConnectorProvider for protocol "ptcdsm" whose connector answers for this JVM (its platform
 * MBeanServer, with the {@link MethodServers} stand-in registered on connect). Found by
 * JMXConnectorFactory through META-INF/services/javax.management.remote.JMXConnectorProvider, or
 * through {@code jmx.remote.protocol.provider.pkgs=stubs.servermanager}.
 */
public final class ClientProvider implements JMXConnectorProvider {
	@Override
	public JMXConnector newJMXConnector(final JMXServiceURL serviceURL, final Map<String, ?> environment) throws IOException {
		if (!"ptcdsm".equals(serviceURL.getProtocol()))
			throw new MalformedURLException("Protocol not ptcdsm: " + serviceURL.getProtocol());
		return new LocalConnector();
	}

	/** Connector to this JVM's platform MBeanServer. */
	private static final class LocalConnector implements JMXConnector {
		@Override
		public void connect() throws IOException {
			connect(null);
		}

		@Override
		public void connect(final Map<String, ?> env) throws IOException {
			try {
				MethodServers.registerIfAbsent();
			}
			catch (final Exception e) {
				throw new IOException("Could not register " + MethodServers.OBJECT_NAME, e);
			}
		}

		@Override
		public MBeanServerConnection getMBeanServerConnection() {
			return ManagementFactory.getPlatformMBeanServer();
		}

		@Override
		public MBeanServerConnection getMBeanServerConnection(final Subject delegationSubject) {
			return getMBeanServerConnection();
		}

		@Override
		public void close() {
		}

		@Override
		public void addConnectionNotificationListener(final NotificationListener listener, final NotificationFilter filter,
				final Object handback) {
		}

		@Override
		public void removeConnectionNotificationListener(final NotificationListener listener) throws ListenerNotFoundException {
		}

		@Override
		public void removeConnectionNotificationListener(final NotificationListener l, final NotificationFilter f, final Object handback)
				throws ListenerNotFoundException {
		}

		@Override
		public String getConnectionId() {
			return "ptcdsm-" + ManagementFactory.getRuntimeMXBean().getName();
		}
	}
}
