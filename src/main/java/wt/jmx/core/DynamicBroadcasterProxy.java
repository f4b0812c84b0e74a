/*
 * Forwards notification listener registration and removal for one MBean to an
 * MBeanServerConnection, using the connection and ObjectName passed to the superclass constructor.
 * Connection failures are logged and rethrown as the exception types the broadcaster interface
 * allows.
 */
package wt.jmx.core;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * DynamicMBeanProxy subclass that implements install and removal of notification listeners.
 * DynamicEmitterProxy is also a subclass of this class.
 */
public class DynamicBroadcasterProxy extends DynamicMBeanProxy implements NotificationBroadcaster{

	DynamicBroadcasterProxy(MBeanServerConnection connection, ObjectName objectName) {
		super(connection, objectName);
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		MBeanInfo mbeanInfo = getMBeanInfo();
		// When getMBeanInfo() yields null, an empty array is returned so callers can iterate
		// without a null check.
		return (mbeanInfo != null) ? mbeanInfo.getNotifications() : (new MBeanNotificationInfo[0]);
	}

	@Override
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws IllegalArgumentException {
		try {
			connection.addNotificationListener(objectName,listener,filter,handback);
		} catch (InstanceNotFoundException | IOException ex) {
			getLogger().error("addNotificationListener() failed",ex);
			// NotificationBroadcaster does not declare InstanceNotFoundException or IOException,
			// so both are wrapped in an unchecked IllegalArgumentException that keeps the cause.
			throw new IllegalArgumentException(ex);
		}
	}

	@Override
	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		try {
			connection.removeNotificationListener(objectName,listener);
		} catch (InstanceNotFoundException | IOException ex) {
			getLogger().error("removeNotificationListener() failed",ex);
			// The cause is only logged; the thrown ListenerNotFoundException carries no reference
			// to it.
			throw new ListenerNotFoundException();
		}
	}

}
