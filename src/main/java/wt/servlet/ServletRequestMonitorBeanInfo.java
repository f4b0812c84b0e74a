/*
 * Builds bean metadata for ServletRequestMonitor from the introspected descriptors that
 * OverrideableBeanInfo wraps, and flags two of those properties as transient.
 */
package wt.servlet;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

public class ServletRequestMonitorBeanInfo extends OverrideableBeanInfo {

    public ServletRequestMonitorBeanInfo() throws IntrospectionException {
        super(ServletRequestMonitor.class);
        // Mark the request logger level and request listener map properties as transient
        PropertyDescriptor[] propertyDescriptors = wrappedBeanInfo.getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            String name = propertyDescriptor.getName();
            // Names are matched ignoring case, so an introspected name such as requestLoggerLevel
            // still matches. The java.beans transient attribute is the flag that bean persistence
            // such as XMLEncoder skips.
            if ("RequestLoggerLevel".equalsIgnoreCase(name) || "RequestListenerMap".equalsIgnoreCase(name)) {
                propertyDescriptor.setValue("transient", Boolean.TRUE);
            }
        }
    }
}
