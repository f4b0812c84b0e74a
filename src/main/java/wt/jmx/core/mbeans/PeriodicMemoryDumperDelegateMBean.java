/*
 * Management interface for the memory dumper delegate: a name, a dump-mode flag, a shared
 * interval, start and stop notification type strings, and two operations that force the mode.
 */
package wt.jmx.core.mbeans;

import wt.jmx.annotations.MBeanOperationImpact;

public interface PeriodicMemoryDumperDelegateMBean extends SelfEmailingMBean{
    String getName();
    boolean isInMemoryDumpMode();
    int getMemoryDumpIntervalSeconds();
    /**
     * Changing this through any instance changes it for all, since the value is held on one static
     * task.
     */
    void setMemoryDumpIntervalSeconds(int memoryDumpIntervalSeconds);
    String getStartDumpingNotificationTypes();
    void setStartDumpingNotificationTypes(String startDumpingNotificationTypes);
    String getStopDumpingNotificationTypes();
    void setStopDumpingNotificationTypes(String stopDumpingNotificationTypes);

    @MBeanOperationImpact(1)
    void enterMemoryDumpingMode();
    
    @MBeanOperationImpact(1)
    void exitMemoryDumpingMode();

}
