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
    { "setLoggerLevel__java_lang_String__descr", "Sets the level of the servlet's logger" },
    { "setLoggerLevel__java_lang_String__param_0__name", "level" },
  };

  public Object[][] getContents() { return contents; }
}
