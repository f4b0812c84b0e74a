/*
 * Builds bean info for SessionMonitor through the wrapping superclass, then flags its
 * SessionLoggerLevel property descriptor with a "transient" value of TRUE. The property name is
 * compared ignoring case.
 */
package wt.servlet;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

public class SessionMonitorBeanInfo extends OverrideableBeanInfo {
	public SessionMonitorBeanInfo() throws IntrospectionException {
		super(SessionMonitor.class);

		for (PropertyDescriptor propDesc:wrappedBeanInfo.getPropertyDescriptors()) {
			String name = propDesc.getName();
			if ("SessionLoggerLevel".equalsIgnoreCase(name)) {
				propDesc.setValue("transient", Boolean.TRUE);
			}
		}
	}
}
