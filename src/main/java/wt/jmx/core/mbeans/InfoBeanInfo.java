package wt.jmx.core.mbeans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

/**
 * BeanInfo class for the Info MBean (marks the CustomDelegateFactory and CustomDelegateFactoryClass properties as transient)
 */
public class InfoBeanInfo extends OverrideableBeanInfo {
    
    public InfoBeanInfo() throws IntrospectionException {
        super(Info.class);

        // mark the CustomDelegateFactory related properties as transient
        final PropertyDescriptor[] properties = wrappedBeanInfo.getPropertyDescriptors();
        for (final PropertyDescriptor property : properties) {
            final String propertyName = property.getName();
            // Introspected property names are decapitalized, hence the case-insensitive match. The
            // "transient" attribute makes java.beans encoders such as XMLEncoder skip the
            // property.
            if ("CustomDelegateFactory".equalsIgnoreCase(propertyName) || "CustomDelegateFactoryClass".equalsIgnoreCase(propertyName))
                property.setValue("transient", Boolean.TRUE);
        }
    }
}
