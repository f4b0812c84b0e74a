/*
 * Bean info for PeriodicStackLoggingDelegate whose persistence delegate rebuilds an instance from
 * its name property. Because the stack trace interval is static, initialize writes an extra setter
 * statement for it after the default property handling.
 */
package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.IntrospectionException;
import java.beans.Statement;

import wt.jmx.core.OverrideableBeanInfo;

public class PeriodicStackLoggingDelegateBeanInfo extends OverrideableBeanInfo
{
 public PeriodicStackLoggingDelegateBeanInfo() throws IntrospectionException
 {
  super(PeriodicStackLoggingDelegate.class);

  // Directly replace the persistence delegate
  wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate",
   new DefaultPersistenceDelegate(new String[]{"name"})
   {
    // DefaultPersistenceDelegate
    @Override
    protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder encoder)
    {
     super.initialize(type, oldInstance, newInstance, encoder);

     // .startTracingNotificationTypes and .stopTracingNotificationTypes already done by default,
     // but static stackTraceIntervalSeconds not
     final int intervalSeconds = PeriodicStackLoggingDelegate.stackTraceTask.getTaskIntervalSeconds();
     // An interval of 30 produces a setStackTraceIntervalSeconds(30) statement, while the default
     // of 15 produces none, since a new instance already has it.
     if (intervalSeconds != PeriodicStackLoggingDelegate.DEFAULT_TASK_INTERVAL)
      encoder.writeStatement(new Statement(oldInstance, "setStackTraceIntervalSeconds",
                                          new Object[]{intervalSeconds}));
    }
   }
  );
 }
}
