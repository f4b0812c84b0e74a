package wt.jmx.core;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Base of the explicit BeanInfo classes: hands out the bean and property descriptors of the
 * bean's plain introspection ({@link #wrappedBeanInfo}), which subclasses adjust (e.g.
 * "persistenceDelegate", "transient") for java.beans long-term persistence. Methods and events
 * are left to the Introspector.
 */
public class OverrideableBeanInfo extends SimpleBeanInfo {

	/**
	 * @param beanClass  the bean class described
	 */
	public OverrideableBeanInfo(Class<?> beanClass) throws IntrospectionException {
		// Ignoring the immediate BeanInfo (this very class) avoids recursing into it; the result
		// is not cached by the Introspector, so the descriptors may be changed here.
		wrappedBeanInfo = Introspector.getBeanInfo(beanClass,Introspector.IGNORE_IMMEDIATE_BEANINFO);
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
