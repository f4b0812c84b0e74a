package com.lorlevik.jmx.proxy;

import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * The notification type strings below are prefixed with this interface's fully qualified name, so
 * moving or renaming it changes every type string listeners match on.
 */
public interface JmxProxyServletMBean extends SelfEmailingMBean
{

  /*
  Returns the servlet name.
  */
  public String getServletName();

  /*
  Returns the number of connections.
  */
  public int getNConnections();

  /*
  Returns an array of connection ids.
  */
  public String[] getConnectionIds();

  /*
  Returns the logger name.
  */
  public String getLoggerName();

  /*
  Returns the logger level.
  */
  public String getLoggerLevel();

  /*
  Sets the logger level.
  */
  public void setLoggerLevel(String level);

  /*
  Notification type -- connection opened.
  */
  public static String CONNECTION_OPENED_NOTIF_TYPE =
    JmxProxyServletMBean.class.getName() + ".connection.opened";

  /*
  Notification type -- connection closed.
  */
  public static String CONNECTION_CLOSED_NOTIF_TYPE =
    JmxProxyServletMBean.class.getName() + ".connection.closed";

  /*
  Notification type -- connection failed.
  */
  public static String CONNECTION_FAILED_NOTIF_TYPE =
    JmxProxyServletMBean.class.getName() + ".connection.failed";

}
