package wt.jmx.core.mbeans;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * A notification handler delegate is an extension hook that can intercept received
 * notifications before they are processed by the notification handler.
 */
public interface NotificationHandlerDelegate
{
    /**
     * Perform pre-handling steps in response to the notification in question.
     * @param manager {@link NotificationHandlerMBean} that handled the notification
     * @param targetObjectName {@link ObjectName} of MBean from which the notification originated
     * @param notification The {@link Notification} in question
     * @param executeOnLoggingThread whether or not postHandleNotification() should be invoked on the logging thread
     * @return whether or not to allow normal processing of the notification
     */
    boolean preHandleNotification(NotificationHandlerMBean manager, ObjectName targetObjectName, Notification notification, boolean executeOnLoggingThread);
    
    /**
     * Perform post-handling steps in response to the notification in question.
     */
    void postHandleNotification();
}
