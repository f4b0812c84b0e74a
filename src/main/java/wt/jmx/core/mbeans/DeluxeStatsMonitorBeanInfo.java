/*
 * BeanInfo for DeluxeStatsMonitor that marks the three statistics-logger level properties as
 * transient, matching their names case-insensitively; every other descriptor is left as the
 * wrapped BeanInfo supplies it.
 */
package wt.jmx.core.mbeans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

public class DeluxeStatsMonitorBeanInfo extends OverrideableBeanInfo {

	public DeluxeStatsMonitorBeanInfo() throws IntrospectionException {
		super(DeluxeStatsMonitor.class);

		for (PropertyDescriptor descriptor : wrappedBeanInfo.getPropertyDescriptors()) {
			final String name = descriptor.getName();
			if ("BaselineStatisticsLoggerLevel".equalsIgnoreCase(name) ||
					"RecentStatisticsLoggerLevel".equalsIgnoreCase(name) ||
					"SummaryStatisticsLoggerLevel".equalsIgnoreCase(name)) {
				descriptor.setValue("transient", Boolean.TRUE);
			}
		}
	}
}
