/*
 * Starts the web app in WebAppHost and checks the ContextMonitor MBean through the shared MBS
 * server: its attributes, the MBeans its loader registers, the RMI JMX connector, viewing and
 * mailing web.xml, and the notifications sent when the web app starts and stops. Each test starts
 * and closes its own host.
 */
package wt.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.servlet.WebAppHost.MBS;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * ContextMonitor as Jetty starts it from web.xml: its MBean, the MBeans its loader reads from
 * WEB-INF/wtWebAppMBeans.xml, its RMI connector, web.xml viewing and e-mailing, notifications.
 */
class ContextMonitorTest {

	@Test
	void webAppMBeanLoadedMBeansAndRmiConnector() throws Exception {
		// These properties configure the connector, so they must be set before the host starts.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty("com.sun.management.jmxremote.authenticate", "false");
		System.setProperty("com.sun.management.jmxremote.ssl", "false");
		// Binds port 0 to find a free loopback port and releases it so the connector can take it.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			System.setProperty("wt.jmx.rmi.port", String.valueOf(socket.getLocalPort()));
		}
		try (WebAppHost host = new WebAppHost(null)) {
			final ObjectName contextMonitor = WebAppHost.name("");
			assertEquals("/wt", MBS.getAttribute(contextMonitor, "ContextPath"));
			// The context's init parameters, at least six of them, are exposed as a string array.
			assertTrue(((String[])MBS.getAttribute(contextMonitor, "InitParameters")).length >= 6);
			// loaded from WEB-INF/wtWebAppMBeans.xml, named under the web app's MBean
			for (String suffix : new String[] {"wt.subsystem=Emailer", "wt.subsystem=Dumper", "wt.subsystem=LogsDirViewers,property=wt.logs.dir"})
				assertTrue(MBS.isRegistered(WebAppHost.name(suffix)), suffix);
			// The histogrammer's name carries further keys, matched by the trailing wildcard;
			// exactly one must exist.
			assertEquals(1, MBS.queryNames(new ObjectName(WebAppHost.CONTEXT_MONITOR + ",wt.subsystem=Monitors,wt.servlet.subsystem=ServletRequests,grouping=Listeners,name=RequestHistogrammer,*"), null).size());

			final String url = (String)MBS.getAttribute(contextMonitor, "JmxServiceURL");
			assertNotNull(url);
			// Reads the same attribute remotely through the URL the MBean reports, checking that
			// the connector reaches this server.
			try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
				assertEquals("/wt", connector.getMBeanServerConnection().getAttribute(contextMonitor, "ContextPath"));
			}
		}
		finally {
			// the connector stays (its URL is kept for the JVM's life)
			for (String property : new String[] {"wt.jmx.rmi.port", "com.sun.management.jmxremote.authenticate", "com.sun.management.jmxremote.ssl"})
				System.clearProperty(property);
		}
	}

	@Test
	void viewAndEmailWebXml() throws Exception {
		final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try (WebAppHost host = new WebAppHost(null)) {
			final ObjectName contextMonitor = WebAppHost.name("");
			final String[] lines = (String[])MBS.invoke(contextMonitor, "viewWebXml", null, null);
			assertTrue(String.join("\n", lines).contains("<listener-class>wt.servlet.ContextMonitor</listener-class>"));

			final ObjectName emailer = WebAppHost.name("wt.subsystem=Emailer");
			// The Emailer's server settings are changed at run time to point at the GreenMail
			// port.
			MBS.setAttribute(emailer, new Attribute("MailServer", "127.0.0.1"));
			MBS.setAttribute(emailer, new Attribute("MailServerPort", smtp.getSmtp().getPort()));
			MBS.setAttribute(emailer, new Attribute("FromAddress", "jmx@localhost"));
			MBS.invoke(contextMonitor, "emailWebXml", new Object[] {"admin@localhost", "the web.xml"},
					new String[] {String.class.getName(), String.class.getName()});
			// Mail is delivered after the operation returns, so the test polls until one message
			// has arrived.
			WebAppHost.await("e-mail", () -> smtp.getReceivedMessages().length == 1);
			final MimeMessage message = smtp.getReceivedMessages()[0];
			assertEquals("the web.xml", message.getSubject());
			assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(message).contains("wt.servlet.SessionMonitor"));
		}
		finally {
			smtp.stop();
		}
	}

	@Test
	void startingAndStoppingNotifications() throws Exception {
		final ObjectName contextMonitor = WebAppHost.name("");
		final List<Notification> received = Collections.synchronizedList(new ArrayList<Notification>());
		final NotificationListener toWebApp = (notification, handback) -> received.add(notification);
		// a console subscribing as soon as the web app's MBean appears
		final NotificationListener onRegistration = (notification, handback) -> {
			if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())
					&& contextMonitor.equals(((MBeanServerNotification)notification).getMBeanName())) {
				try {
					MBS.addNotificationListener(contextMonitor, toWebApp, null, null);
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		MBS.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, onRegistration, null, null);
		try {
			new WebAppHost(null).close();
		}
		finally {
			// Removed so later tests do not subscribe again on registration.
			MBS.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, onRegistration);
		}
		assertEquals(2, received.size());
		assertEquals(ContextMonitorMBean.WEB_APP_STARTING_NOTIF, received.get(0).getType());
		assertEquals(ContextMonitorMBean.WEB_APP_STOPPING_NOTIF, received.get(1).getType());
		// The stopping notification carries the context path as its user data.
		assertEquals("/wt", received.get(1).getUserData());
	}
}
