package wt.jmx.core.mbeans;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * <p>Interface for the MBean that supports monitoring how much CPU time the Java process consumes,
 * including periodic execution of a background task that collects incremental statistics.</p>
 * <p>This MBean includes a background task that tracks interval statistics over the time interval
 * since the last invocation of the task. Statistics for the latest background task run are available
 * in the <code>RecentCpuData</code> attribute.</p>
 * <p>Statistics since VM start (or the last baseline reset) are maintained in the
 * <code>BaselineCpuData</code> attribute.</p>
 * <p>Alerting may be enabled so that when the process percent CPU usage detected by the background
 * task exceeds a specified threshold, a notification is emitted by this MBean.</p>
 */
public interface ProcessCpuTimeMonitorMBean
   extends SelfEmailingMBean
{
   /**
    * Notification type indicating that the background task of this MBean noticed that the
    * process percent CPU usage exceeded the threshold, reflected in an attribute of the MBean.
    */
   static final String PROCESS_PERCENT_CPU_TE_INITIAL_NOTIF_TYPE =
      ProcessCpuTimeMonitorMBean.class.getName() + ".processPercentCpuThreshold.exceeded.initial";

   /**
    * Sent by each background run after the initial one that still finds process percent CPU above
    * a positive threshold. It follows an INITIAL notification and repeats on every run until usage
    * drops.
    */
   public static final String PROCESS_PERCENT_CPU_TE_STILL_NOTIF_TYPE =
      ProcessCpuTimeMonitorMBean.class.getName() + ".processPercentCpuThreshold.exceeded.still";

   /**
    * Sent once, when a run finds usage at or below the threshold (or the threshold disabled) after
    * the previous run was above it. It closes an INITIAL/STILL sequence, and nothing more is sent
    * until the threshold is exceeded again.
    */
   public static final String PROCESS_PERCENT_CPU_TE_NO_LONGER_NOTIF_TYPE =
      ProcessCpuTimeMonitorMBean.class.getName() + ".processPercentCpuThreshold.exceeded.nolonger";

   /**
    * @return the percent (range 0.0 to 100.0) of CPU usage averaged over the life of the current
    * VM session.
    */
   double getAverageProcessPercentCpu();

   /**
    * @return the threshold for emitting notifications if the Java process' percent CPU usage
    * for a background task run exceeds this threshold. The default is 0.0, which means that
    * no notifications are emitted.
    */
   double getProcessPercentCpuThreshold();

   /**
    * @param processPercentCpuThreshold the threshold for emitting notifications if the Java
    * process' percent CPU usage for a background task run exceeds this threshold. The usage
    * is averaged over the interval since the previous background task run.
    */
   void setProcessPercentCpuThreshold(double processPercentCpuThreshold);

   /**
    * @return the interval between background task runs, expressed in seconds. The default
    * is 30 seconds.
    */
   int getRecentIntervalSeconds();

   /**
    * @param intervalSeconds the interval between background task runs, expressed in seconds.
    * The default is 30 seconds.
    */
   void setRecentIntervalSeconds(int intervalSeconds);

   /**
    * @return a {@link CompositeData} instance that contains a set of statistics relating to
    * CPU usage from the start of the latest background task interval to the current time.
    * Defaults to <code>BaselineCpuData</code> if no background task run has occurred.
    * @throws OpenDataException upon failure to create data instance
    */
   CompositeData getRecentCpuData()
      throws OpenDataException;

   /**
    * @return a {@link CompositeData} instance that contains a set of statistics relating to
    * CPU usage from the start of the current VM session (or the last baseline reset) to the
    * current time.
    * @throws OpenDataException upon failure to create data instance
    */
   CompositeData getBaselineCpuData()
      throws OpenDataException;

   /**
    * Resets the starting point for the baseline CPU data to the current time.
    */
   @MBeanOperationImpact(1)
   void resetBaselineStatistics();
}
