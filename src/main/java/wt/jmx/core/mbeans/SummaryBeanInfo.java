/*
 * Supplies bean info for Summary, with a persistence delegate so that java.beans encoding can
 * rebuild a summary.
 */
package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.Statement;

import wt.jmx.core.OverrideableBeanInfo;

public class SummaryBeanInfo extends OverrideableBeanInfo
{
	public SummaryBeanInfo() throws IntrospectionException
	{
		super(Summary.class);
		// Recreates a summary through the two-argument constructor from the manager and loggerName
		// properties, then writes setLoggerLevel only when a level is set, because the level is
		// held by the logger and not by a field.
		this.wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate", new DefaultPersistenceDelegate(new String[]{"manager", "loggerName"})
		{
			@Override
			protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder encoder)
			{
				super.initialize(type, oldInstance, newInstance, encoder);
				String loggerLevel = ((Summary)oldInstance).getLoggerLevel();
				if (loggerLevel != null)
				{
					encoder.writeStatement(new Statement(oldInstance, "setLoggerLevel", new Object[]{loggerLevel}));
				}
			}
		});
		return;
	}
}
