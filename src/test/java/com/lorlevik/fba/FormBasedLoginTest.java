package com.lorlevik.fba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lorlevik.jmx.client.HttpJmxConnector;
import com.lorlevik.jmx.proxy.ProxyTestHost;
import com.lorlevik.net.auth.NetAuthenticator;
import com.lorlevik.net.auth.NetAuthenticatorInstaller;

/**
 * The connector meets the form sign-in stand-in (stubs/formlogin, user demo, password demo) in
 * front of the project's web app, and logs in with the credentials stored in NetAuthenticator;
 * NetAuthenticator drops stored credentials that a server refused.
 */
class FormBasedLoginTest {

    @BeforeAll
    static void headless() {
        // A failed stored login would go on to the dialog; without a display it ends there.
        System.setProperty("java.awt.headless", "true");
    }

    private static void connectWithStoredPassword(String contextPath, String password) throws Exception {
        try (ProxyTestHost host = new ProxyTestHost().startWebApp(contextPath, null,
                 "stubs/formlogin/override-web.xml")) {
            NetAuthenticatorInstaller.netAuthenticator.setCredentials("127.0.0.1", host.httpPort,
                "com.lorlevik.fba:" + contextPath, "demo", false, password);
            final JMXServiceURL url = new JMXServiceURL("service:jmx:ptchttp://127.0.0.1:" + host.httpPort
                + contextPath + "/servlet/JmxProxyServlet?jmxurl=service:jmx:ptcinprocess:///");
            try (JMXConnector connector = JMXConnectorFactory.connect(url, ProxyTestHost.clientEnv())) {
                assertEquals(ManagementFactory.getPlatformMBeanServer().getMBeanCount(),
                    connector.getMBeanServerConnection().getMBeanCount());
            }
        }
    }

    @Test
    void logsInWithStoredCredentialsAndTheCallGoesThrough() throws Exception {
        connectWithStoredPassword("/fba", "demo");
    }

    @Test
    void wrongPasswordIsRefused() {
        final IOException refused = assertThrows(IOException.class,
            () -> connectWithStoredPassword("/fbawrong", "wrong"));
        assertEquals(HttpJmxConnector.UnsupportedContentTypeException.class, refused.getClass());
    }

    /** What HttpURLConnection asks the authenticator on a 401 from 127.0.0.1:8080, realm "wt". */
    private static PasswordAuthentication askOn401(NetAuthenticator authenticator) {
        return Authenticator.requestPasswordAuthentication(authenticator, "127.0.0.1", null, 8080, "http", "wt",
            "basic", null, Authenticator.RequestorType.SERVER);
    }

    @Test
    void storedCredentialsAskedForAgainAreDropped() {
        final NetAuthenticator authenticator = new NetAuthenticator();
        authenticator.setCredentials("127.0.0.1", 8080, "wt", "demo", false, "wrong");
        assertEquals("demo", askOn401(authenticator).getUserName());
        // A second 401 refused them: they are dropped, and without a display no dialog answers.
        assertNull(askOn401(authenticator));
        final String[] userName = new String[1];
        authenticator.getCredentials("127.0.0.1", 8080, "wt", userName, null, null);
        assertNull(userName[0]);
    }
}
