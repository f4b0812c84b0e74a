/*
 * Gives integration tests a JMX target and a web server in one closable object. startRmiTarget
 * exposes this VM's platform MBean server through an RMI registry and connector server that listen
 * only on loopback. startWebApp runs the web app in embedded Jetty with an http connector, plus an
 * https one when a key store is given. The two start methods are independent and each returns
 * this, so a test can chain them and then build URLs from the public port fields. close stops
 * Jetty, then the connector server, then unexports the registry, skipping anything that was never
 * started.
 */
package com.lorlevik.jmx.proxy;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test host: an RMI connector server on this VM's platform MBean server as the proxy's target, and
 * embedded Jetty running the project's web app (src/main/webapp, its web.xml) on 127.0.0.1.
 */
public final class ProxyTestHost implements AutoCloseable {

    /** Client environment: short notification long-polls, so closing never waits long. */
    public static Map<String, Object> clientEnv() {
        // The value is a millisecond count: 12000 caps how long a single notification fetch may
        // wait on the server before returning empty.
        final Map<String, Object> env = new HashMap<>();
        env.put("jmx.remote.x.notification.fetch.timeout", "12000");
        return env;
    }

    /**
     * Each RMI server socket is bound to the loopback address with backlog 0, meaning the platform
     * default, so neither the registry nor the connector accepts connections from other hosts.
     */
    private static final RMIServerSocketFactory LOOPBACK =
        port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    private Registry registry;
    private JMXConnectorServer rmiServer;
    private Server jetty;
    /**
     * rmiPort is set by startRmiTarget, and httpPort and httpsPort by startWebApp; httpsPort stays
     * 0 when no key store was given.
     */
    public int rmiPort;
    public int httpPort;
    public int httpsPort;

    /** Starts the RMI target at service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:rmiPort/jmxrmi. */
    public ProxyTestHost startRmiTarget() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Binding port 0 lets the OS choose a free port, and the socket is closed at once so the
        // registry can take that number, which also has to appear in the service URL.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            rmiPort = s.getLocalPort();
        }
        // The loopback factory is passed as the server socket factory; the null client factory
        // leaves clients with default sockets.
        registry = LocateRegistry.createRegistry(rmiPort, null, LOOPBACK);
        final Map<String, Object> env = new HashMap<>();
        // The same factory is used for the connector's own remote object, not just the registry;
        // the jndi part of the URL makes the connector bind its stub in that registry under
        // jmxrmi.
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK);
        rmiServer = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:" + rmiPort + "/jmxrmi"),
            env, ManagementFactory.getPlatformMBeanServer());
        rmiServer.start();
        return this;
    }

    /**
     * Starts the web app at contextPath on an http connector and, if keyStore is not null, an https
     * connector; overrideDescriptors are applied after web.xml.
     */
    public ProxyTestHost startWebApp(String contextPath, File keyStore, String... overrideDescriptors)
        throws Exception {
        jetty = new Server();
        final ServerConnector http = new ServerConnector(jetty);
        http.setHost("127.0.0.1");
        jetty.addConnector(http);
        // https stays null without a key store, and that null later decides whether httpsPort is
        // read.
        ServerConnector https = null;
        if (keyStore != null) {
            final SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keyStore.getAbsolutePath());
            ssl.setKeyStorePassword("changeit");
            ssl.setKeyStoreType("PKCS12");
            https = new ServerConnector(jetty, ssl);
            https.setHost("127.0.0.1");
            jetty.addConnector(https);
        }
        final WebAppContext webApp = new WebAppContext();
        webApp.setResourceBase("src/main/webapp");
        webApp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // Override descriptors are added in the order given, so a later one can override an
        // earlier one as well as web.xml.
        for (String overrideDescriptor : overrideDescriptors) {
            webApp.addOverrideDescriptor(overrideDescriptor);
        }
        webApp.setContextPath(contextPath);
        // With parent loader priority the test classpath wins over the web app's own classes, so
        // the app and the tests share the same classes.
        webApp.setParentLoaderPriority(true);
        // A failure while the web app starts then makes jetty.start throw, so the test fails at
        // once instead of running against an unavailable context.
        webApp.setThrowUnavailableOnStartupException(true);
        jetty.setHandler(webApp);
        // Bounds graceful shutdown in close to one second.
        jetty.setStopTimeout(1000);
        jetty.start();
        // The connectors were left on their default port 0, so the real ephemeral ports are known
        // only after start.
        httpPort = http.getLocalPort();
        if (https != null) {
            httpsPort = https.getLocalPort();
        }
        return this;
    }

    @Override
    public void close() throws Exception {
        // Each resource is stopped only if its start method ran; unexportObject with force true
        // drops the registry even if calls are still in progress.
        if (jetty != null) {
            jetty.stop();
        }
        if (rmiServer != null) {
            rmiServer.stop();
        }
        if (registry != null) {
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }
}
