package com.lorlevik.jmx.client.ptcinprocess;

import com.lorlevik.jmx.client.InProcessJmxConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/*
ClientProvider corresponding to "ptcinprocess" protocol scheme.
*/
public final class ClientProvider implements JMXConnectorProvider
{

  /**
  Creates a new in-process JMX connector client and returns it.

	Parameters:

  serviceURL --
    The service URL of the JMX server; only its protocol, which must be
    ptcinprocess, is used.

  environment --
    The configuration parameters (not used).

  Returns: The newly created client.

  Throws:

  NullPointerException --
    if serviceURL is null.

  MalformedURLException --
    if the serviceURL protocol is not ptcinprocess.

  IOException --
    if the connection cannot be created.
  */
  public JMXConnector newJMXConnector(
    JMXServiceURL serviceURL1, Map<String,?> environment1
  )
  throws IOException
  {
    // A null serviceURL fails here with NullPointerException, before the protocol check.
    String protocol = serviceURL1.getProtocol();
    if (!protocol.equals("ptcinprocess"))
    {
      // MalformedURLException is an IOException, so it fits the declared throws clause.
      throw new MalformedURLException("Protocol not ptcinprocess: " + protocol);
    }
    // Host, port, path and environment are all ignored; every call returns a fresh connector.
    return new InProcessJmxConnector();
  }

}
