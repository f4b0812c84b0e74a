/*
 * Tests the JMX client connector against the proxy servlet of a web app that one ProxyTestHost
 * starts for the whole class. startHost creates a self-signed PKCS12 key store first, because
 * startWebApp takes it for HTTPS. The web app runs under /proxytest with a small notification
 * buffer, and an RMI target is started as well. An Emitter MBean registered on the platform MBean
 * server is shared by every test. Most tests build their URL with proxyUrl, which is the same
 * Main.getJmxServiceUrl that the command line uses. stopHost closes the host and then unregisters
 * the Emitter.
 */
package com.lorlevik.jmx.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorlevik.jmx.client.Main;

/**
 * The JMX client connector through the proxy servlet of the project's web app, with an RMI
 * connector (or this VM, ptcinprocess) as the target.
 */
class JmxProxyServletTest {

    /** Target MBean that sends notifications on request. */
    public interface EmitterMBean {
        /**
         * Sends n notifications and returns how many have been sent in total.
         */
        int emit(int n);
    }

    /**
     * Each notification's sequence number is the running count, so the value emit returns equals
     * the sequence number of the last notification it sent. The method is synchronized so that
     * concurrent calls cannot interleave the count.
     */
    public static final class Emitter extends NotificationBroadcasterSupport implements EmitterMBean {
        private int count;

        @Override
        public synchronized int emit(int n) {
            for (int i = 0; i < n; ++i) {
                sendNotification(new Notification("test.emitted", this, ++count));
            }
            return count;
        }
    }

    /**
     * Static, so the directory exists for the whole class and holds the key store that every test
     * uses.
     */
    @TempDir
    static File tempDir;

    static ProxyTestHost host;
    static File keyStore;
    static ObjectName emitterName;

    @BeforeAll
    static void startHost() throws Exception {
        keyStore = new File(tempDir, "jetty.p12");
        final Process keytool = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "jetty",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
            "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());

        // The Emitter is registered on this VM's platform server, and the tests reach it through
        // both the RMI target and ptcinprocess.
        emitterName = new ObjectName("test.proxy:type=Emitter");
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Emitter(), emitterName);
        // A tiny notification buffer, so that notifications get lost behind a slow listener.
        host = new ProxyTestHost().startRmiTarget().startWebApp("/proxytest", keyStore,
            "src/test/resources/com/lorlevik/jmx/proxy/small-notif-buffer.xml");
    }

    @AfterAll
    static void stopHost() throws Exception {
        // The host is closed before the Emitter is unregistered.
        host.close();
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(emitterName);
    }

    static JMXServiceURL proxyUrl(String scheme, int port) throws Exception {
        return new JMXServiceURL(Main.getJmxServiceUrl(scheme + "://127.0.0.1:" + port + "/proxytest",
            "JmxProxyServlet", "127.0.0.1", String.valueOf(host.rmiPort)));
    }

    @Test
    void readsAttributesInvokesOperationsAndReceivesNotifications() throws Exception {
        try (JMXConnector connector = JMXConnectorFactory.connect(proxyUrl("http", host.httpPort),
                                                                  ProxyTestHost.clientEnv())) {
            final MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The expected value is this VM's name, because the target serves this VM's platform
            // MBeans.
            assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(),
                connection.getAttribute(new ObjectName("java.lang:type=Runtime"), "VmName"));
            final BlockingQueue<Notification> received = new LinkedBlockingQueue<>();
            connection.addNotificationListener(emitterName,
                (NotificationListener)(n, handback) -> received.add(n), null, null);
            final int count = (Integer)connection.invoke(emitterName, "emit", new Object[] {1},
                new String[] {int.class.getName()});
            final Notification notification = received.poll(20, TimeUnit.SECONDS);
            assertEquals("test.emitted", notification.getType());
            // The Emitter is shared across tests, so the count may be above 1. Matching the
            // sequence number to the returned count shows that this is the notification from this
            // call.
            assertEquals(count, notification.getSequenceNumber());
        }
    }

    @Test
    void reportsLostNotifications() throws Exception {
        try (JMXConnector connector = JMXConnectorFactory.connect(proxyUrl("http", host.httpPort),
                                                                  ProxyTestHost.clientEnv())) {
            final BlockingQueue<String> lost = new LinkedBlockingQueue<>();
            // Only NOTIFS_LOST connection notifications are collected; their message carries the
            // lost count.
            connector.addConnectionNotificationListener((n, handback) -> {
                if (JMXConnectionNotification.NOTIFS_LOST.equals(n.getType())) {
                    lost.add(n.getMessage());
                }
            }, null, null);
            final MBeanServerConnection connection = connector.getMBeanServerConnection();
            final AtomicBoolean first = new AtomicBoolean(true);
            // The first notification holds up the client, while the rest overflow the proxy's buffer.
            connection.addNotificationListener(emitterName, (NotificationListener)(n, handback) -> {
                // getAndSet makes only the first delivered notification sleep for 1.5 seconds.
                if (first.getAndSet(false)) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }, null, null);
            // Twenty notifications are more than the small proxy buffer holds while the client is
            // stalled.
            connection.invoke(emitterName, "emit", new Object[] {20}, new String[] {int.class.getName()});
            final String message = lost.poll(20, TimeUnit.SECONDS);
            // The pattern needs a positive count, for example "At least 12 notifications have been
            // lost".
            assertTrue(message != null && message.matches("At least [1-9][0-9]* notifications have been lost"),
                String.valueOf(message));
        }
    }

    @Test
    void missingAttributeGivesAttributeNotFoundException() throws Exception {
        try (JMXConnector connector = JMXConnectorFactory.connect(proxyUrl("http", host.httpPort),
                                                                  ProxyTestHost.clientEnv())) {
            // The exception reaches the client as AttributeNotFoundException itself, not wrapped
            // in another type.
            assertThrows(AttributeNotFoundException.class, () -> connector.getMBeanServerConnection()
                .getAttribute(new ObjectName("java.lang:type=Runtime"), "NoSuchAttribute"));
        }
    }

    @Test
    void refusesMissingOrDisallowedJmxUrl() throws Exception {
        // With no jmxurl the servlet answers 400; an RMI URL in stub form, not jndi form, is
        // refused with 403.
        final String servletUrl = "service:jmx:ptchttp://127.0.0.1:" + host.httpPort + "/proxytest/servlet/JmxProxyServlet";
        final IOException missing = assertThrows(IOException.class,
            () -> JMXConnectorFactory.connect(new JMXServiceURL(servletUrl), ProxyTestHost.clientEnv()));
        assertTrue(missing.getMessage().contains("400"), missing.getMessage());
        final IOException disallowed = assertThrows(IOException.class,
            () -> JMXConnectorFactory.connect(new JMXServiceURL(servletUrl + "?jmxurl=service:jmx:rmi://127.0.0.1/stub/rO0ABQ"),
                                              ProxyTestHost.clientEnv()));
        assertTrue(disallowed.getMessage().contains("403"), disallowed.getMessage());
    }

    @Test
    void connectsOverHttps() throws Exception {
        // The server's own key store serves as the trust store, so its self-signed certificate is
        // trusted.
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            trustStore.load(in, "changeit".toCharArray());
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        // The default socket factory is saved and restored in the finally block, so later HTTPS
        // connections in this VM are unaffected.
        final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        try (JMXConnector connector = JMXConnectorFactory.connect(proxyUrl("https", host.httpsPort),
                                                                  ProxyTestHost.clientEnv())) {
            assertEquals(ManagementFactory.getPlatformMBeanServer().getMBeanCount(),
                connector.getMBeanServerConnection().getMBeanCount());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    @Test
    void servesThisVmThroughPtcinprocess() throws Exception {
        // ptcinprocess targets the web app's own VM, which is this one, so the Emitter registered
        // directly is visible.
        final JMXServiceURL url = new JMXServiceURL("service:jmx:ptchttp://127.0.0.1:" + host.httpPort
            + "/proxytest/servlet/JmxProxyServlet?jmxurl=service:jmx:ptcinprocess:///");
        try (JMXConnector connector = JMXConnectorFactory.connect(url, ProxyTestHost.clientEnv())) {
            assertTrue(connector.getMBeanServerConnection().isRegistered(emitterName));
        }
    }

    @Test
    void monitorMBeanCountsConnectionsAndSendsOpenedAndClosedNotifications() throws Exception {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Each proxy servlet's monitor MBean carries wt.servletName. Only the one whose
        // wt.webAppContext is /proxytest is kept, and there must be exactly one.
        final Set<ObjectName> names = server.queryNames(new ObjectName("*:wt.servletName=JmxProxyServlet,*"), null);
        names.removeIf(name -> !"/proxytest".equals(name.getKeyProperty("wt.webAppContext")));
        assertEquals(1, names.size(), names.toString());
        final ObjectName monitorName = names.iterator().next();
        final BlockingQueue<Notification> received = new LinkedBlockingQueue<>();
        final NotificationListener listener = (n, handback) -> received.add(n);
        server.addNotificationListener(monitorName, listener, null, null);
        try {
            // The connection count is used as a baseline rather than assumed to be zero, and the
            // checks compare against it.
            final int before = (Integer)server.getAttribute(monitorName, "NConnections");
            final String connectionId;
            try (JMXConnector connector = JMXConnectorFactory.connect(proxyUrl("http", host.httpPort),
                                                                      ProxyTestHost.clientEnv())) {
                connectionId = connector.getConnectionId();
                assertEquals(before + 1, server.getAttribute(monitorName, "NConnections"));
                final Notification opened = received.poll(10, TimeUnit.SECONDS);
                assertEquals(JmxProxyServletMBean.CONNECTION_OPENED_NOTIF_TYPE, opened.getType());
                // The user data of the opened notification is the client's connection id, which
                // ties the server-side event to this connector.
                assertEquals(connectionId, opened.getUserData());
            }
            // The closed notification follows when try-with-resources closes the connector, and
            // the count drops back to the baseline.
            final Notification closed = received.poll(10, TimeUnit.SECONDS);
            assertEquals(JmxProxyServletMBean.CONNECTION_CLOSED_NOTIF_TYPE, closed.getType());
            assertEquals(connectionId, closed.getUserData());
            assertEquals(before, server.getAttribute(monitorName, "NConnections"));
        } finally {
            // Removed in finally so that the listener does not outlive a failed assertion.
            server.removeNotificationListener(monitorName, listener);
        }
    }
}
