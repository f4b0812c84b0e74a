/*
 * Supplies java.beans introspection data for SummaryScriptAction by extending OverrideableBeanInfo
 * over that class's wrapped bean info.
 */
package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;

import wt.jmx.core.OverrideableBeanInfo;

public class SummaryScriptActionBeanInfo
	extends OverrideableBeanInfo
{
	public SummaryScriptActionBeanInfo( )
		throws IntrospectionException
	{
		super( SummaryScriptAction.class );

		// Encoders such as XMLEncoder then rebuild instances through the constructor that takes
		// the name property.
		wrappedBeanInfo.getBeanDescriptor( ).setValue( "persistenceDelegate",
				new DefaultPersistenceDelegate( new String[]{"name"} ) );
	}
}
