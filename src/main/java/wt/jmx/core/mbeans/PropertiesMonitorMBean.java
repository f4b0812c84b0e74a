package wt.jmx.core.mbeans;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * MBean for listening to and managing properties.
 */
public interface PropertiesMonitorMBean extends SelfEmailingMBean
{

	/**
	 * Gets current properties represented as sorted key=value Strings.
	 *
	 * @return current properties represented as sorted key=value Strings.
	 */
	String[] getProperties();

	@MBeanOperationImpact(0)
	String getProperty(String propertyName);

	/**
	 * When the value changes, an attribute change notification is sent under the property's name.
	 */
	@MBeanOperationImpact(1)
	void setProperty(String propertyName, String newPropertyValue);
}
