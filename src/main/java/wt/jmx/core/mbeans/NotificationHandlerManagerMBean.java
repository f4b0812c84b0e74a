package wt.jmx.core.mbeans;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import wt.jmx.annotations.MBeanOperationImpact;

/** MBean interface
  */
public interface NotificationHandlerManagerMBean extends SelfEmailingMBean {
	/** @return Names of NotificationHandler MBeans registered with this manager */
	String[] getNotificationHandlerNames();

	/** Equivalent to {@link #addNotificationHandler(String, ObjectName, boolean) addNotificationHandler(handlerName, targetMBeanObjectName, false)}.
	  */
	@MBeanOperationImpact(1)
	ObjectName addNotificationHandler(String handlerName, ObjectName targetMBeanObjectName)
				throws InstanceNotFoundException, InstanceAlreadyExistsException,  IllegalArgumentException;
	/**
	 * @param addIfNotExists If true, add the handler even when no MBean
	 *        currently matches <tt>targetMBeanObjectName</tt>. If false, an
	 *        InstanceNotFoundException is thrown in that case.
	 */
	@MBeanOperationImpact(1)
	ObjectName addNotificationHandler(String handlerName, ObjectName targetMBeanObjectName, boolean addIfNotExists)
				throws InstanceNotFoundException, InstanceAlreadyExistsException,  IllegalArgumentException;

	/** Remove the NotificationHandler MBean with the given name
	  */
	@MBeanOperationImpact(1)
	void removeNotificationHandler(String handlerName);
}
