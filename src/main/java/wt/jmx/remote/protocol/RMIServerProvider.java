/*
 * Base connector-server provider whose factory always builds this package's logging
 * RMIConnectorServer from the given URL, environment and MBean server; the protocol subclasses
 * check the URL before delegating here.
 */
package wt.jmx.remote.protocol;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerProvider;
import javax.management.remote.JMXServiceURL;

public abstract  class RMIServerProvider implements JMXConnectorServerProvider {
	
	public JMXConnectorServer newJMXConnectorServer(JMXServiceURL url, Map<String, ?> environment, MBeanServer mbs) throws IOException {
		return new RMIConnectorServer(url, environment, mbs);
	}
}
