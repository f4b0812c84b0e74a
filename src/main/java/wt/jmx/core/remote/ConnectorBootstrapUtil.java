package wt.jmx.core.remote;

import java.net.MalformedURLException;
import java.util.Properties;

import javax.management.remote.JMXServiceURL;

import wt.jmx.core.MBeanUtilities;

/**
 * {@code ConnectorBootstrapUtil} starts JMX connector servers via {@code ConnectorBootstrap} and hands out the
 * resulting service URLs on request from {@code getRemoteJmxUrl} and {@code getLocalJmxUrl}.  Configuration is read
 * from the {@code MBeanUtilities} properties and from properties set through this class.
 */
public final class ConnectorBootstrapUtil {
    public static final String PORT = "wt.jmx.rmi.port";
    public static final String REMOTE_SERVICE_URL = "wt.jmx.rmi.remote.url";

    static final String FORCE_LOCAL_ONLY_LOCAL_JMX = "wt.jmx.rmi.forceLocalOnlyLocal";
    static final String FORCE_RANDOM_LOCAL_PORTS = "wt.jmx.rmi.forceRandomLocalPorts";
    static final String FORCE_RANDOM_REMOTE_PORTS = "wt.jmx.rmi.forceRandomRemotePorts";

    /**
     * Fallback store consulted only when the MBeanUtilities properties lack a key. setProperty
     * writes to both.
     */
    private static final Properties localProperties = new Properties();

    /**
     * Set only after a URL parses. A null result is never cached, so later calls repeat the lookup
     * and the startup attempt.
     */
    private static JMXServiceURL remoteJmxUrl = null;
    private static JMXServiceURL localJmxUrl = null;

    /**
     * Makes sure the remote JMX connector has been looked up and, if needed and possible, started.  If
     * {@code com.sun.management.jmxremote.port} is not set but {@code wt.jmx.rmi.port} is, a JMX server listening on
     * that port is started.  This method has no explicit effect if neither of those properties have been set.
     *
     * @see #getRemoteJmxUrl()
     */
    public static synchronized void initRemoteJmxConnector() {
        getRemoteJmxUrl();
    }

    /**
     * Consults available properties and looks for {@code wt.jmx.rmi.remote.url}.  If found, the corresponding URL will
     * be available for subsequent calls to {@code getRemoteJmxUrl}.  If one is not found, an attempt is made to start a
     * remote connector, after which the property is consulted again.
     *
     * @see #initRemoteJmxConnector()
     */
    public static synchronized JMXServiceURL getRemoteJmxUrl() {
        // Once cached, later changes to REMOTE_SERVICE_URL are ignored.
        if (remoteJmxUrl != null) {
            return remoteJmxUrl;
        }

        String remoteJmxUrlStr = getProperty(REMOTE_SERVICE_URL);
        // The second lookup can only succeed if REMOTE_SERVICE_URL has been set since the first
        // one, for example while the connector below starts.
        if (remoteJmxUrlStr == null) {
            // if we haven't gotten a spec'd port for remote connections, take matters into our own hands and start one
            initRemoteJmxConnectorInternal();

            // if we STILL don't have a remote URL, we're done
            remoteJmxUrlStr = getProperty(REMOTE_SERVICE_URL);
            if (remoteJmxUrlStr == null) {
                return null;
            }
        }

        try {
            remoteJmxUrl = new JMXServiceURL(remoteJmxUrlStr);
            return remoteJmxUrl;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static synchronized void initRemoteJmxConnectorInternal() {
        // The standard JMX agent port takes precedence. A missing or unparsable value reads as 0,
        // meaning not set, and the same holds for PORT.
        if (getProperty("com.sun.management.jmxremote.port", 0) == 0) {
            int port = getProperty(PORT, 0);
            if (port != 0) {
                ConnectorBootstrap.initialize(Integer.toString(port), MBeanUtilities.getProperties());
            }
        }
    }

    /**
     * Starts an RMI-bound JMX connector server which is only ever accessible from the local JVM and returns its
     * address, as given by {@code JMXConnectorServer.getAddress()}.
     *
     * <p><strong>Note:</strong> this method will only attempt to start a local server the first time it is called.
     * Subsequent calls will have no effect.</p>
     */
    public static synchronized JMXServiceURL getLocalJmxUrl() {
        // Both overloads share localJmxUrl, so only the first call starts a server. Later calls
        // return that URL, even if they ask the int overload for a different port.
        if (localJmxUrl == null) {
            // try to get (and initialize, if possible) a remote one first
            initRemoteJmxConnector();
            localJmxUrl = ConnectorBootstrap.startLocalConnectorServer().getAddress();
        }
        return localJmxUrl;
    }

    /** Like {@code getLocalJmxUrl} but can give a particular port */
    public static synchronized JMXServiceURL getLocalJmxUrl(int localport) {
        if (localJmxUrl == null) {
            // try to get (and initialize, if possible) a remote one first
            initRemoteJmxConnector();
            localJmxUrl = ConnectorBootstrap.startLocalConnectorServer(localport).getAddress();
        }
        return localJmxUrl;
    }

    /**
     * Looks for the named "property" in the {@code MBeanUtilities} properties and, if not found, then in the
     * implementation-managed {@code localProperties}.
     *
     * @param key
     *         to pull out of the Properties
     *
     * @return the requested property value, or null if none is found
     */
    public static String getProperty(String key) {
        String result = MBeanUtilities.getProperties().getProperty(key);
        if (result == null) {
            result = localProperties.getProperty(key);
        }
        return result;
    }

    /**
     * Looks for the named "property" in the combined property sets to be checked by {@code getProperty} and attempt to
     * parse as an int.  In the event of an exception while parsing, or if no such property present, the default value
     * will be returned.
     *
     * @param key
     *         to pull out of the Properties
     * @param defaultValue
     *         to use if the property isn't present or can't be parsed into an integer
     */
    public static int getProperty(String key, int defaultValue) {
        String s;
        try {
            // Integer.parseInt does not trim, so a value such as " 9000" gives the default.
            if ((s = getProperty(key)) == null) {
                return defaultValue;
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Sets a named property to a value not just in the local saved properties of ours, but also in the
     * {@code MBeanUtilities} properties, the JVM's System properties and the base system properties
     */
    public static void setProperty(String key, String value) {
        localProperties.setProperty(key, value);
        Properties activeProps = MBeanUtilities.getProperties();
        activeProps.setProperty(key, value);
        // Skips a second write when the MBeanUtilities properties are the System properties object
        // itself.
        if (activeProps != System.getProperties()) {
            System.setProperty(key, value);
        }
        MBeanUtilities.getBaseSystemProperties().setProperty(key, value);
    }

}
