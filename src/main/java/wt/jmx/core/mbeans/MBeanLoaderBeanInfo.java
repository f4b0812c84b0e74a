/*
 * Builds the BeanInfo for MBeanLoader from the inherited introspection, marking the BaseObjectName
 * and MBeanConfigFileURL properties, matched case-insensitively, with a "transient" value of true
 * so java.beans XML encoding skips them.
 */
package wt.jmx.core.mbeans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

/**
 * BeanInfo for {@link MBeanLoader} which marks the BaseObjectName and MBeanConfigFileURL
 * properties as transient.
 */
public class MBeanLoaderBeanInfo extends OverrideableBeanInfo
{
    public MBeanLoaderBeanInfo() throws IntrospectionException {
        super(MBeanLoader.class);

        for(PropertyDescriptor pd : wrappedBeanInfo.getPropertyDescriptors()) {
            if("BaseObjectName".equalsIgnoreCase(pd.getName()) || "MBeanConfigFileURL".equalsIgnoreCase(pd.getName())) {
                pd.setValue("transient", Boolean.TRUE);
            }
        }
    }
}
