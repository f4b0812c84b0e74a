/*
 * Publishes a JmxProxyServlet as a standard MBean and relays the servlet's connection events as
 * JMX notifications. The attribute getters and the level setter delegate to the servlet and its
 * log4j logger. createAndRegisterInstance derives an object name beneath the servlet context's
 * monitor and registers the new instance. The MBean server then calls preRegister, which stores
 * the assigned name. That stored name is both the source of every notification and the target of
 * deregister, so events should only be sent after registration.
 */
package com.lorlevik.jmx.proxy;

import java.util.ResourceBundle;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.StandardMBean;
import wt.log4j.Log4jUtilities;
import wt.servlet.ContextMonitor;

public final class JmxProxyServletMonitor extends StandardMBean
  implements JmxProxyServletMBean, NotificationEmitter,
             JmxProxyServlet.Monitor, MBeanRegistration
{

  static private final ResourceBundle RESOURCE;
  static
  {
    // Loaded once per class with the default locale, so proxyResource supplies the text unless a
    // locale-specific bundle overrides it.
    RESOURCE = ResourceBundle.getBundle(proxyResource.class.getName());
  }

  public static JmxProxyServlet.Monitor createAndRegisterInstance(
    JmxProxyServlet servlet
  )
  {
    // Any failure is logged and null is returned, so callers must cope with having no monitor.
    try
    {
      ContextMonitor contextMonitor =
        ContextMonitor.getContextMonitor(servlet.getServletContext());
      // These key/value pairs are appended to the context monitor's name; the servlet name keeps
      // servlets in the same context apart.
      String[][] keyValues =
        { { "wt.subsystem","Monitors" }, { "wt.servlet.subsystem","JmxProxyServlets" },
          { "wt.servletName",servlet.getServletName() } };
      String postfixedObjectNameString = MBeanRegistry.getPostfixedObjectNameString(
        contextMonitor.getObjectName(), keyValues
      );
      JmxProxyServletMonitor monitor = new JmxProxyServletMonitor(servlet);
      MBeanRegistry.registerMBean(monitor, postfixedObjectNameString);
      return monitor;
    }
    catch (Exception e)
    {
      servlet.getLogger().error(servlet.getServletName() +
        ": could not create and register JmxProxyServletMonitor" , e);
      return null;
    }
  }

  private JmxProxyServletMonitor(JmxProxyServlet jmxProxyServlet1)
    throws NotCompliantMBeanException
  {
    // Passing the MBean interface limits the management view to its attributes, so the send and
    // deregister methods stay hidden.
    super(JmxProxyServletMBean.class);
    jmxProxyServlet = jmxProxyServlet1;
  }

  public ObjectName getObjectName()
  {
    return objectName;
  }

  public String getServletName()
  {
    return jmxProxyServlet.getServletName();
  }

  public int getNConnections()
  {
    return jmxProxyServlet.getNConnections();
  }

  public String[] getConnectionIds()
  {
    return jmxProxyServlet.getConnectionIds();
  }

  public String getLoggerLevel()
  {
    return Log4jUtilities.getLevelAsString(jmxProxyServlet.getLogger());
  }

  public void setLoggerLevel(String level)
  {
    Log4jUtilities.setLoggerLevel(jmxProxyServlet.getLogger(), level);
  }

  public String getLoggerName()
  {
    return jmxProxyServlet.getLogger().getName();
  }

  private static final String[] NOTIF_TYPES =
  {
    CONNECTION_OPENED_NOTIF_TYPE,
    CONNECTION_CLOSED_NOTIF_TYPE,
    CONNECTION_FAILED_NOTIF_TYPE
  };
  /**
   * Advertises all three connection event types under a single localized description.
   */
  private static final MBeanNotificationInfo[] notificationInfo =
  {
    new MBeanNotificationInfo(NOTIF_TYPES, Notification.class.getName(),
    RESOURCE.getString(proxyResource.JMX_PROXY_SERVLET_NOTIF_INFO_DESCRIPTION))
  };

  public MBeanNotificationInfo[] getNotificationInfo()
  {
    return notificationInfo;
  }

  public void addNotificationListener(
    NotificationListener listener, NotificationFilter filter, Object handback
  )
  throws IllegalArgumentException
  {
    notificationEmitter.addNotificationListener(listener, filter, handback);
  }

  public void removeNotificationListener(
    NotificationListener listener
  )
  throws ListenerNotFoundException
  {
    notificationEmitter.removeNotificationListener(listener);
  }

  public void removeNotificationListener(
    NotificationListener listener, NotificationFilter filter, Object handback
  )
  throws ListenerNotFoundException
  {
    notificationEmitter.removeNotificationListener(listener, filter, handback);
  }

  /**
   * The resource pattern is formatted with the id, so "abc" becomes "Connection 'abc' opened". The
   * id is also attached as user data, letting listeners read it without parsing the message.
   */
  private void sendNotification(
	String connectionId, String notificationType, String resourceKey
  )
  {
    Notification notification = new Notification(
      notificationType,
      objectName,
      MBeanUtilities.getNotificationSequenceNumber(),
      MBeanUtilities.formatMessage(RESOURCE.getString(resourceKey),
      connectionId)
    );
    notification.setUserData(connectionId);
    notificationEmitter.sendNotification(notification);
  }

  public void sendConnectionOpenedNotification(String connectionId)
  {
    sendNotification(connectionId,
      CONNECTION_OPENED_NOTIF_TYPE,
      proxyResource.CONNECTION_OPENED_NOTIF_MSG);
  }

  public void sendConnectionClosedNotification(String connectionId)
  {
    sendNotification(connectionId,
      CONNECTION_CLOSED_NOTIF_TYPE,
      proxyResource.CONNECTION_CLOSED_NOTIF_MSG);
  }

  public void sendConnectionFailedNotification(String connectionId)
  {
    sendNotification(connectionId,
      CONNECTION_FAILED_NOTIF_TYPE,
      proxyResource.CONNECTION_FAILED_NOTIF_MSG);
  }

  public void deregister()
  {
    // Uses the name captured in preRegister; before registration that field is still null.
    MBeanRegistry.unregisterMBean(objectName);
  }

  /**
   * Keeps the server-assigned name and returns it unchanged, which accepts the name chosen in
   * createAndRegisterInstance.
   */
  public ObjectName preRegister(MBeanServer server, ObjectName objectName1)
    throws Exception
  {
    objectName = objectName1;
    return objectName1;
  }

  public void postRegister(Boolean registrationDone)
  {
  }

  public void preDeregister()
    throws Exception
  {
  }

  public void postDeregister()
  {
  }

  /**
   * Holds the listener list that all the add, remove and send calls share.
   */
  private final NotificationBroadcasterSupport notificationEmitter =
    new NotificationBroadcasterSupport();
  private final JmxProxyServlet jmxProxyServlet;
  private ObjectName objectName;

}
