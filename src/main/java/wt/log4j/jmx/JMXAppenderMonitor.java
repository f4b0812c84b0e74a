/*
 * Exposes a JMXAppender as an MBean and relays the notifications the appender emits to listeners
 * registered on this monitor. The detailed-data and MDC attributes read and write straight through
 * to the appender. onInit subscribes this monitor to the appender and onDestroy unsubscribes it.
 * Each incoming notification is copied with this monitor's object name as its source, then sent
 * through a private broadcaster that holds the monitor's own listeners.
 */
package wt.log4j.jmx;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import org.apache.log4j.spi.LoggerRepository;

final class JMXAppenderMonitor extends AppenderMonitor implements JMXAppenderMonitorMBean,
  NotificationListener, NotificationEmitter {

  JMXAppenderMonitor(LoggerRepositoryMonitor repositoryMonitor,
    LoggerRepository loggerRepository, JMXAppender jmxAppender)
    throws NotCompliantMBeanException {
    super(repositoryMonitor, loggerRepository, jmxAppender, JMXAppenderMonitorMBean.class);
    // Kept with the JMXAppender type so the appender-specific property accessors and the listener
    // calls can reach it without casts.
    this.jmxAppender = jmxAppender;
  }

  public boolean getIncludeDetailedData() {
    return jmxAppender.getIncludeDetailedData();
  }
  public void setIncludeDetailedData(boolean includeDetailedData) {
    jmxAppender.setIncludeDetailedData(includeDetailedData);
  }

  public String getMDCItemsToInclude() {
    return jmxAppender.getMDCItemsToInclude();
  }
  public void setMDCItemsToInclude(String mdcItemsToInclude) {
    jmxAppender.setMDCItemsToInclude(mdcItemsToInclude);
  }

  protected void onInit() {
    super.onInit();
    // A null filter and handback mean every notification the appender sends reaches
    // handleNotification; the matching removal in onDestroy uses the same null arguments.
    jmxAppender.addNotificationListener(this, null, null);
  }

  protected void onDestroy() {
    try {
      // A missing listener is ignored so destroy still reaches the superclass teardown, even if
      // onInit never subscribed.
      jmxAppender.removeNotificationListener(this, null, null);
    }
    catch (ListenerNotFoundException e) {}
    super.onDestroy();
  }

  public void handleNotification(Notification notification, Object handback) {
    // Type, sequence number, timestamp and message are carried over unchanged, but the source
    // becomes this monitor's object name, so JMX clients see the monitor as the emitter.
    final Notification forwardedNotification =
      new Notification(notification.getType(), getObjectName(),
        notification.getSequenceNumber(), notification.getTimeStamp(),
        notification.getMessage());
    // User data is not a constructor argument of Notification, so it is copied in a separate step.
    forwardedNotification.setUserData(notification.getUserData());
    notificationEmitter.sendNotification(forwardedNotification);
  }

  public MBeanNotificationInfo[] getNotificationInfo() {
    // Reuses the appender's notification metadata, since relayed notifications keep the appender's
    // types.
    return JMXAppender.notificationInfo;
  }

  public void addNotificationListener(NotificationListener listener, NotificationFilter filter,
    Object handback) throws IllegalArgumentException {
    notificationEmitter.addNotificationListener(listener, filter, handback);
  }

  public void removeNotificationListener(NotificationListener listener, NotificationFilter filter,
    Object handback) throws ListenerNotFoundException {
    notificationEmitter.removeNotificationListener(listener, filter, handback);
  }

  public void removeNotificationListener(NotificationListener listener)
    throws ListenerNotFoundException {
    notificationEmitter.removeNotificationListener(listener);
  }

  /**
   * Holds listeners added to this monitor, kept apart from the appender's own listener list;
   * handleNotification broadcasts through it.
   */
  private final NotificationBroadcasterSupport notificationEmitter =
    new NotificationBroadcasterSupport();

  private final JMXAppender jmxAppender;
}
