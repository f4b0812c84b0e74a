package wt.log4j.jmx;

import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import wt.jmx.core.OverrideableBeanInfo;

/**
 * Provides additional metadata for <tt>FocusedUserFilter</tt>.
 * The additonal metadata includes:
 * <ul>
 * <li>use of persistence delegate based on name</li>
 * <li>declared transient properties</li>
 * </ul>
 *
 * @see FocusedUserFilter
 */
public class FocusedUserFilterBeanInfo
		extends OverrideableBeanInfo
{
	/**
	 * Constructor taking no arguments, but which may
	 * throw <tt>IntrospectionException</tt>
	 */
	public FocusedUserFilterBeanInfo()	throws IntrospectionException
	{
		super(FocusedUserFilter.class);
		// XMLEncoder recreates the filter through FocusedUserFilter(String), passing the value of
		// getName().
		this.wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate",
				new DefaultPersistenceDelegate( new String[] {"name"}));
		for (final PropertyDescriptor descr: this.wrappedBeanInfo.getPropertyDescriptors())
		{
			if ("OwnerMBean".equalsIgnoreCase(descr.getName()))
			{
				// The "transient" attribute makes java.beans encoders skip the owner reference.
				descr.setValue("transient", Boolean.TRUE);
			}
		}
	}
}
