/*
 * Adds removal of a listener registered with a specific listener, filter and handback, forwarded
 * to the MBeanServerConnection. Registration and single-argument removal are inherited from the
 * parent proxy.
 */
package wt.jmx.core;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * DynamicBroadcasterProxy subclass that dispatches notifications. Implements removal of
 * notification listener.
 */
public class DynamicEmitterProxy extends DynamicBroadcasterProxy implements NotificationEmitter {

	DynamicEmitterProxy(MBeanServerConnection connection, ObjectName objectName) {
		super(connection, objectName);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		try {
			connection.removeNotificationListener(objectName, listener, filter, handback);
		} catch (InstanceNotFoundException | IOException ex) {
			getLogger().error("removeNotificationListener() failed", ex);
			// As in the parent's single-argument removal, connection failures are logged and
			// reported as ListenerNotFoundException without the cause attached.
			throw new ListenerNotFoundException();
		}
	}
}
