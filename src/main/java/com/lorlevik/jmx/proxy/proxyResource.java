/*
 * Base bundle of English notification texts, looked up by the monitor through these key constants.
 */
package com.lorlevik.jmx.proxy;

import java.util.ListResourceBundle;

public class proxyResource extends ListResourceBundle
{
  public static final String JMX_PROXY_SERVLET_NOTIF_INFO_DESCRIPTION = "0";
  /**
   * Each message pattern takes the connection id as MessageFormat argument {0}.
   */
  public static final String CONNECTION_OPENED_NOTIF_MSG = "1";
  public static final String CONNECTION_CLOSED_NOTIF_MSG = "2";
  public static final String CONNECTION_FAILED_NOTIF_MSG = "3";

  static final Object[][] contents =
  {
    { JMX_PROXY_SERVLET_NOTIF_INFO_DESCRIPTION,
      "JMX proxy servlet connection events" },
    { CONNECTION_OPENED_NOTIF_MSG, "Connection '{0}' opened" },
    { CONNECTION_CLOSED_NOTIF_MSG, "Connection '{0}' closed" },
    { CONNECTION_FAILED_NOTIF_MSG, "Connection '{0}' failed" }
  };

  public Object[][] getContents() { return contents; }
}
