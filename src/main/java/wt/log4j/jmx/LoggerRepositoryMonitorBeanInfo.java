package wt.log4j.jmx;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

/**
 * Override default bean info so that the ConfigurationFileRef property of the
 * LoggerRepositoryMonitor is marked as transient.
 */

public class LoggerRepositoryMonitorBeanInfo
	extends OverrideableBeanInfo
{
	public LoggerRepositoryMonitorBeanInfo() throws IntrospectionException
	{
		// Introspects LoggerRepositoryMonitor first; the loop below adjusts descriptors from that
		// wrapped bean info.
		super(LoggerRepositoryMonitor.class);
		PropertyDescriptor[] descr=super.wrappedBeanInfo.getPropertyDescriptors();
		for (PropertyDescriptor pd : descr)
		{
			// The match is case-insensitive, so the decapitalized introspected name
			// "configurationFileRef" also matches.
			if ("ConfigurationFileRef".equalsIgnoreCase(pd.getName()))
			{
				// "transient" is the java.beans attribute that makes XMLEncoder skip a property,
				// keeping this reference out of persisted state.
				pd.setValue("transient",Boolean.TRUE);
			}
		}
	}
}
