/*
 * Bean info for NotificationHandler that makes java.beans encoding persist it through a
 * constructor taking its manager, name and targetObjectName properties, then add a setLoggerLevel
 * statement.
 */
package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.Statement;

import wt.jmx.core.OverrideableBeanInfo;

public class NotificationHandlerBeanInfo extends OverrideableBeanInfo
{
    public NotificationHandlerBeanInfo() throws IntrospectionException
    {
        super(NotificationHandler.class);
        wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate", new DefaultPersistenceDelegate(new String[] {"manager", "name", "targetObjectName"})
        {
            @Override
            protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out)
            {
                super.initialize(type, oldInstance, newInstance, out);

                final String loggerLevel = ((NotificationHandler)oldInstance).getLoggerLevel();
                // The statement is written only when a logger level is set, so a null level leaves
                // the decoded object at whatever default it gets from its constructor.
                if(loggerLevel != null)
                    out.writeStatement(new Statement(oldInstance, "setLoggerLevel", new Object[] {loggerLevel}));
            }
        });
    }
}
