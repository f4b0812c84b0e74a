/*
 * Builds the BeanInfo for MemoryMonitor from the introspected one, marking
 * MinAvailableHeapThreshold "transient" so java.beans encoders skip persisting it.
 */
package wt.jmx.core.mbeans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

public class MemoryMonitorBeanInfo extends OverrideableBeanInfo {
	/**
	 * Constructor.
	 */
	public MemoryMonitorBeanInfo() throws IntrospectionException
	{
		super(MemoryMonitor.class);
		final PropertyDescriptor[] pda = this.wrappedBeanInfo.getPropertyDescriptors();
		for (PropertyDescriptor pd : pda)
		{
			// Case-insensitive, so the decapitalized name "minAvailableHeapThreshold" still
			// matches.
			if ("MinAvailableHeapThreshold".equalsIgnoreCase(pd.getName()))
			{
				pd.setValue("transient", Boolean.TRUE);
			}
		} // for
	}
}
