package wt.jmx.core.mbeans;

import java.util.Map;

import javax.management.AttributeList;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Monitors a set of registered Java processes and forwards JMX reads, writes and invocations to
 * them by JVM name.
 */
public interface JavaProcessMonitorMBean extends SelfEmailingMBean
{
    /**
     * Notification types derive from this interface's class name, so moving or renaming it changes
     * the strings that listeners match on.
     */
    public static final String PROCESS_ADDED_NOTIF = JavaProcessMonitorMBean.class.getName() + ".process.added";
 
    public static final String PROCESS_REMOVED_NOTIF = JavaProcessMonitorMBean.class.getName() + ".process.removed";
    
    public int getPingIntervalSeconds();
    
    public void setPingIntervalSeconds(int pingIntervalSeconds);
    
    /**
     * One row per registered process; OpenDataException surfaces if that table cannot be built.
     */
    public TabularData getProcessInfos() throws OpenDataException;
    
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public AttributeList getAttributesFromProcess(String jvmName, ObjectName mbean, String[] attributeNames) throws Exception;
    
    /**
     * Fans out to every registered process. Each JVM name maps to its AttributeList or to its
     * exception, so no checked exception is declared.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public Map<String, Object> getAttributesFromProcesses(ObjectName mbean, String[] attributeNames);
    
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public AttributeList setAttributesInProcess(String jvmName, ObjectName mbean, AttributeList attributes) throws Exception;
    
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public Map<String, Object> setAttributesInProcesses(ObjectName mbean, AttributeList attributes);
    
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public Object invokeInProcess(String jvmName, ObjectName mbean, String operation, Object[] params, String[] signature) throws Exception;
    
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public Map<String, Object> invokeInProcesses(ObjectName mbean, String operation, Object[] params, String[] signature);
    
    /**
     * Only INFO-impact target operations are meant to run here; the call goes through the MBean
     * named by dumperMBeanName in the target JVM.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public Object invokeInfoOpInProcess(String jvmName, ObjectName dumperMBeanName, ObjectName mbean, String operation, Object[] params, String[] signature) throws Exception;
    
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public Map<String, Object> invokeInfoOpInProcesses(ObjectName dumperMBeanName, ObjectName mbean, String operation, Object[] params, String[] signature);
    
    /**
     * Register a process with this MBean; may throw an exception when accessed from an untrusted client.
     *
     * @param jvmName Name of JVM process
     * @param startTime Start time of JVM process as long as per System.currentTimeMillis()
     * @param localJmxUrl JMX URL through which this MBean can contact the Java process (without 
     *     having to authenticate)
     * @param remoteJmxUrl JMX URL this MBean will expose via its ProcessInfos attribute for use by remote 
     *     clients; may (and generally should) require authentication; also may be null
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void registerProcess(String jvmName, long startTime, String localJmxUrl, String remoteJmxUrl) throws Exception;
    
    /**
     * Register a process with this MBean; may throw an exception when accessed from an untrusted client.
     * 
     * @param jvmName Name of JVM process
     * @param localJmxUrl JMX URL through which this MBean can contact the Java process (without 
     *     having to authenticate)
     * @param remoteJmxUrl JMX URL this MBean will expose via its ProcessInfos attribute for use by remote 
     *     clients; may (and generally should) require authentication; also may be null
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    @Deprecated
    public void registerProcess(String jvmName, String localJmxUrl, String remoteJmxUrl) throws Exception;
}
