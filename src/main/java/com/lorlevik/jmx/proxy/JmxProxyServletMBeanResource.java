package com.lorlevik.jmx.proxy;

import java.util.ListResourceBundle;

/**
 * Base bundle of MBean descriptions for JmxProxyServletMBean. A locale-specific bundle that lacks
 * a key falls back to this one, so every key must be defined here.
 */
public class JmxProxyServletMBeanResource extends ListResourceBundle
{
  static final Object[][] contents =
  {
    { "JmxProxyServletMBean__descr",
      "Monitors a JMX proxy servlet" },
    { "getServletName__descr", "Name of the servlet" },
    { "getNConnections__descr", "Number of open connections" },
    { "getConnectionIds__descr", "Ids of the open connections" },
    { "getLoggerName__descr", "Name of the servlet's logger" },
    { "getLoggerLevel__descr", "Level of the servlet's logger" },
  };

  public Object[][] getContents() { return contents; }
}
