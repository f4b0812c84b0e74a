package wt.jmx.core;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Enumeration;

/**
 * Base of the explicit BeanInfo classes: hands out the bean descriptor and copies of the property
 * descriptors of the bean's plain introspection ({@link #wrappedBeanInfo}), which subclasses adjust (e.g.
 * "persistenceDelegate", "transient") for java.beans long-term persistence. Methods and events
 * are left to the Introspector.
 */
public class OverrideableBeanInfo extends SimpleBeanInfo {

	/**
	 * @param beanClass  the bean class described
	 */
	public OverrideableBeanInfo(Class<?> beanClass) throws IntrospectionException {
		// Ignoring the immediate BeanInfo (this very class) avoids recursing into it. The property
		// descriptors of inherited properties are those of the superclass's cached BeanInfo, so they
		// are copied: what a subclass marks stays its own.
		final BeanInfo beanInfo = Introspector.getBeanInfo(beanClass,Introspector.IGNORE_IMMEDIATE_BEANINFO);
		final PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors().clone();
		for (int i = 0; i < propertyDescriptors.length; ++i)
			propertyDescriptors[i] = copy(propertyDescriptors[i]);
		wrappedBeanInfo = new SimpleBeanInfo() {
			@Override
			public BeanDescriptor getBeanDescriptor() {
				return beanInfo.getBeanDescriptor();
			}

			@Override
			public PropertyDescriptor[] getPropertyDescriptors() {
				return propertyDescriptors;
			}
		};
	}

	/**
	 * A copy of the descriptor: its accessors, the flags the Introspector sets and its named values.
	 */
	private static PropertyDescriptor copy(PropertyDescriptor descriptor) throws IntrospectionException {
		final PropertyDescriptor copy = new PropertyDescriptor(descriptor.getName(),
				descriptor.getReadMethod(), descriptor.getWriteMethod());
		copy.setBound(descriptor.isBound());
		copy.setConstrained(descriptor.isConstrained());
		for (Enumeration<String> names = descriptor.attributeNames(); names.hasMoreElements();) {
			final String name = names.nextElement();
			copy.setValue(name, descriptor.getValue(name));
		}
		return copy;
	}

	@Override
	public BeanDescriptor getBeanDescriptor() {
		return wrappedBeanInfo.getBeanDescriptor();
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		return wrappedBeanInfo.getPropertyDescriptors();
	}

	/**
	 * The plain introspection of the bean class.
	 */
	protected final BeanInfo wrappedBeanInfo;

}
