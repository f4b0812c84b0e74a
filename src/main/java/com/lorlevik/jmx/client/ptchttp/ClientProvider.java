package com.lorlevik.jmx.client.ptchttp;

import com.lorlevik.jmx.client.HttpJmxClientProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

/*
ClientProvider corresponding to "ptchttp" protocol scheme.
*/
public final class ClientProvider extends HttpJmxClientProvider
{

  /*
  Creates a new JMX connector client and returns it.

  Parameters:

  serviceURL --
    The publicly-visible URL ("public address") of the JMX server,
    in the form:

    ptchttp://[username:password@]host[:port]/path

    path --
      The path part of the service URL is specific to the particular JMX server
      protocol. For JMX proxy servlets, the path will be specific to the
      particular servlet.

  environment --
    The configuration parameters.

  Returns: The newly created client.

  Throws:

  NullPointerException --
    if serviceURL is null.

  MalformedURLException --
    if the serviceURL protocol is not ptchttp.

  IOException --
    if the connection cannot be created.
  */
  @Override
  public JMXConnector newJMXConnector(
    JMXServiceURL serviceURL1, Map<String,?> environment1
  )
  throws IOException
  {
    // A null serviceURL fails here with NullPointerException, before the protocol check.
    String protocol = serviceURL1.getProtocol();
    // The comparison is exact and case-sensitive.
    if (!protocol.equals("ptchttp"))
    {
      // MalformedURLException is an IOException, so it fits the declared throws clause.
      throw new MalformedURLException("Protocol not ptchttp: " + protocol);
    }
    // Only the protocol is checked here; the superclass builds the connector from the full URL and
    // environment.
    return super.newJMXConnector(serviceURL1, environment1);
  }

}
