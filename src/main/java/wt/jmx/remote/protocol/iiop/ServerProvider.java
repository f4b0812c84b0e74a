/*
 * Connector-server provider for the iiop protocol: it rejects any service URL whose protocol is
 * not "iiop" with MalformedURLException, then hands creation to the shared RMI provider base.
 */
package wt.jmx.remote.protocol.iiop;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;

import wt.jmx.remote.protocol.RMIServerProvider;

public class ServerProvider extends RMIServerProvider {

	public JMXConnectorServer newJMXConnectorServer(JMXServiceURL url, Map<String, ?> environment, MBeanServer mbs) throws IOException {
		// The check runs before the base factory, so a URL with the wrong protocol never reaches
		// the connector constructor.
		if (!url.getProtocol().equals("iiop"))
			throw new MalformedURLException("Protocol not iiop: "+url.getProtocol());
		return super.newJMXConnectorServer(url, environment, mbs);
	}
}
