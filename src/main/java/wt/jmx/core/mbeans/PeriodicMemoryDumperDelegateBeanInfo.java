/*
 * Bean metadata for PeriodicMemoryDumperDelegate whose persistence delegate rebuilds an instance
 * from its name, then records the shared dump interval only when it is not the default.
 */
package wt.jmx.core.mbeans;

import wt.jmx.core.OverrideableBeanInfo;

public class PeriodicMemoryDumperDelegateBeanInfo extends OverrideableBeanInfo{
    public PeriodicMemoryDumperDelegateBeanInfo() throws java.beans.IntrospectionException{
        super(PeriodicMemoryDumperDelegate.class);

        wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate",
            new java.beans.DefaultPersistenceDelegate(new String[]{"name"}){
            protected void initialize(
                Class<?> type, Object oldInstance, Object newInstance, java.beans.Encoder encoder){
                super.initialize(type, oldInstance, newInstance, encoder);
                // The interval lives on the static task, so every encoded instance writes the same
                // value; for example 60 emits setMemoryDumpIntervalSeconds(60), while 180 emits
                // nothing.
                final int memoryDumpIntervalSeconds=PeriodicMemoryDumperDelegate.memoryDumpTask.getTaskIntervalSeconds();
                if(memoryDumpIntervalSeconds!=PeriodicMemoryDumperDelegate.DEFAULT_TASK_INTERVAL){
                    encoder.writeStatement(new java.beans.Statement(oldInstance, "setMemoryDumpIntervalSeconds",
                            new Object[]{memoryDumpIntervalSeconds}));
                }
            }
        });
    }
}
