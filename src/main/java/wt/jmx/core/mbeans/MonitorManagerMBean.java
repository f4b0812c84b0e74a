/*
 * Management interface of the monitor manager. It lists monitor names and adds or removes counter,
 * gauge and string monitors by name, and each add returns the new monitor's ObjectName.
 */
package wt.jmx.core.mbeans;

import javax.management.ObjectName;

import wt.jmx.annotations.MBeanOperationImpact;

public interface MonitorManagerMBean extends SelfEmailingMBean {
    public String[] getMonitorNames();
    
    @MBeanOperationImpact( 1 )
    public ObjectName addCounterMonitor( String monitorName )
            throws Exception;

    @MBeanOperationImpact( 1 )
    public ObjectName addGaugeMonitor( String monitorName )
            throws Exception;
    
    @MBeanOperationImpact( 1 )
    public ObjectName addStringMonitor( String monitorName )
            throws Exception;
    
    @MBeanOperationImpact( 1 )
    public void removeMonitor( String monitorName );

}
