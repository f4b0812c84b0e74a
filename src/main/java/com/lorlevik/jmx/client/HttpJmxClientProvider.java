/*
 * Connector provider that creates an HttpJmxConnector from the requested service URL and
 * environment map for each connection request.
 */
package com.lorlevik.jmx.client;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

public abstract class HttpJmxClientProvider implements JMXConnectorProvider {
    @Override
    public JMXConnector newJMXConnector(JMXServiceURL servURL,
                                        Map<String, ?> environment) throws IOException {

        return new HttpJmxConnector(servURL, environment);
    }
}
