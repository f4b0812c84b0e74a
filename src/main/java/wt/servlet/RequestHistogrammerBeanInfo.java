package wt.servlet;

import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

/**
 * Supplements <code>BeanInfo</code> returned by default introspection
 * of <code>RequestHistogrammer</code>.
 *
 * This class causes the default persistence delegate to be used
 * with <code>RequestHistogrammer</code> instances.
 */
public class RequestHistogrammerBeanInfo extends OverrideableBeanInfo {

	public RequestHistogrammerBeanInfo() throws IntrospectionException {
		super(RequestHistogrammer.class);
		// The persistence delegate rebuilds instances through a constructor that takes the "name"
		// property.
		wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate",
				new DefaultPersistenceDelegate(new String[] { "name" }));

		PropertyDescriptor[] propDescriptors = wrappedBeanInfo.getPropertyDescriptors();
		for (PropertyDescriptor descriptor : propDescriptors) {
			// Marks OwnerMBean transient so bean encoding skips it; the name match ignores case.
			if ("OwnerMBean".equalsIgnoreCase(descriptor.getName())) {
				descriptor.setValue("transient", Boolean.TRUE);
			}
		}
	}

}
