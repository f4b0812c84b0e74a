/*
 * Customizes bean introspection of FilteredRequestLogger so java.beans encoding can persist it and
 * rebuild it through its name-taking constructor.
 */
package wt.servlet;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.Statement;

import wt.jmx.core.OverrideableBeanInfo;

public class FilteredRequestLoggerBeanInfo extends OverrideableBeanInfo
{
    public FilteredRequestLoggerBeanInfo()
      throws IntrospectionException
    {
        super(FilteredRequestLogger.class);

        // The encoder recreates an instance by passing the name property to the constructor, then
        // writes a setLoggerLevel statement only when the level is non-null, so a null level adds
        // nothing.
        wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate", new DefaultPersistenceDelegate(new String[] { "name" })
        {
            /**
             * Overridden to add additional initialization statements for the specified type.
             */
            @Override
            protected final void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder encoder)
            {
                super.initialize(type, oldInstance, newInstance, encoder);

                String level = ((FilteredRequestLogger)oldInstance).getLoggerLevel();
                if (level != null)
                  encoder.writeStatement(new Statement(oldInstance, "setLoggerLevel", new Object[] { level }));
            }
        });

        // Flagging OwnerMBean as transient keeps the encoder from writing the owner link.
        for (PropertyDescriptor pd : wrappedBeanInfo.getPropertyDescriptors())
          if ("OwnerMBean".equalsIgnoreCase(pd.getName()))
            pd.setValue("transient", Boolean.TRUE);
    }
}
