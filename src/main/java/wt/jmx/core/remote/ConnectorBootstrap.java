package wt.jmx.core.remote;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.log4j.LogR;

/**
 * Starts JMX RMI connector servers for the platform MBeanServer: a remote one on a given
 * registry port, whose URL is published as {@link ConnectorBootstrapUtil#REMOTE_SERVICE_URL},
 * and local ones. The remote one honours the {@code com.sun.management.jmxremote.*} settings
 * (authenticate, ssl, ssl.need.client.auth, password.file, access.file, rmi.port) with the
 * defaults of the JDK's management agent.
 */
public final class ConnectorBootstrap {

    private static final Logger logger = LogR.getLogger(ConnectorBootstrap.class.getName());

    private static final String PREFIX = "com.sun.management.jmxremote.";

    /** Kept so the registry stays exported. */
    private static Registry registry;

    private ConnectorBootstrap() {
    }

    /**
     * Starts an RMI registry on the given port and a connector server bound in it as "jmxrmi", and
     * publishes its URL.
     *
     * @param portStr  the registry port
     * @param props    the {@code com.sun.management.jmxremote.*} settings
     * @return  the started connector server, or null on failure (logged)
     */
    public static synchronized JMXConnectorServer initialize(String portStr, Properties props) {
        try {
            final int port = Integer.parseInt(portStr);
            final boolean authenticate = Boolean.parseBoolean(props.getProperty(PREFIX + "authenticate", "true"));
            final boolean ssl = Boolean.parseBoolean(props.getProperty(PREFIX + "ssl", "true"));
            int rmiPort = Integer.parseInt(props.getProperty(PREFIX + "rmi.port", "0"));
            if (Boolean.parseBoolean(ConnectorBootstrapUtil.getProperty(ConnectorBootstrapUtil.FORCE_RANDOM_REMOTE_PORTS))) {
                rmiPort = 0;
            }

            final Map<String, Object> env = new HashMap<>();
            if (authenticate) {
                final String confDir = System.getProperty("java.home") + File.separator + "conf" + File.separator + "management" + File.separator;
                env.put("jmx.remote.x.password.file", props.getProperty(PREFIX + "password.file", confDir + "jmxremote.password"));
                env.put("jmx.remote.x.access.file", props.getProperty(PREFIX + "access.file", confDir + "jmxremote.access"));
            }
            if (ssl) {
                env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new SslRMIClientSocketFactory());
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new SslRMIServerSocketFactory(null, null,
                        Boolean.parseBoolean(props.getProperty(PREFIX + "ssl.need.client.auth", "false"))));
            }

            if (registry == null) {
                registry = LocateRegistry.createRegistry(port);
            }
            final String host = System.getProperty("java.rmi.server.hostname", InetAddress.getLocalHost().getHostName());
            final JMXServiceURL url = new JMXServiceURL("rmi", null, rmiPort, "/jndi/rmi://" + host + ":" + port + "/jmxrmi");
            final JMXConnectorServer server =
                    JMXConnectorServerFactory.newJMXConnectorServer(url, env, MBeanRegistry.getMBeanServer());
            server.start();
            ConnectorBootstrapUtil.setProperty(ConnectorBootstrapUtil.REMOTE_SERVICE_URL, server.getAddress().toString());
            return server;
        } catch (Exception e) {
            logger.error("Could not start the JMX connector server on port " + portStr, e);
            return null;
        }
    }

    /**
     * Starts a connector server for this machine on any free port.
     */
    public static JMXConnectorServer startLocalConnectorServer() {
        return startLocalConnectorServer(0);
    }

    /**
     * Starts a connector server for this machine on the given port (any free one if 0, or if
     * {@code wt.jmx.rmi.forceRandomLocalPorts} is true), listening on the loopback address only
     * if {@code wt.jmx.rmi.forceLocalOnlyLocal} is true.
     */
    public static JMXConnectorServer startLocalConnectorServer(int port) {
        if (Boolean.parseBoolean(ConnectorBootstrapUtil.getProperty(ConnectorBootstrapUtil.FORCE_RANDOM_LOCAL_PORTS))) {
            port = 0;
        }
        try {
            final Map<String, Object> env = new HashMap<>();
            if (Boolean.parseBoolean(ConnectorBootstrapUtil.getProperty(ConnectorBootstrapUtil.FORCE_LOCAL_ONLY_LOCAL_JMX))) {
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new LoopbackServerSocketFactory());
            }
            final JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                    new JMXServiceURL("rmi", "localhost", port), env, MBeanRegistry.getMBeanServer());
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Could not start a local JMX connector server", e);
        }
    }

    /**
     * Server sockets listening on the loopback address only.
     */
    private static final class LoopbackServerSocketFactory implements RMIServerSocketFactory {
        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof LoopbackServerSocketFactory;
        }

        @Override
        public int hashCode() {
            return LoopbackServerSocketFactory.class.hashCode();
        }
    }

}
