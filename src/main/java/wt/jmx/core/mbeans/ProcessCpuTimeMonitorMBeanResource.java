package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Root bundle of descriptions for ProcessCpuTimeMonitorMBean. Keys join a method name, its
 * parameter types and a suffix with double underscores, e.g.
 * "setRecentIntervalSeconds__int__param_0__name". Locale bundles with no rows fall back to this
 * one.
 */
public class ProcessCpuTimeMonitorMBeanResource extends ListResourceBundle 
{ 
   public ProcessCpuTimeMonitorMBeanResource()
   {
   }

   /**
    * ListResourceBundle reads this array once into its lookup map. Edits made to the array after
    * the first lookup are not seen.
    */
   @Override
   public Object[][] getContents()
   {
      return contents;
   }

   /**
    * Each row is a {key, text} pair, and neither may be null because ListResourceBundle rejects
    * null keys and values. If a key appears twice, the later row wins. A getter and its setter
    * each carry their own description key.
    */
   static final Object[][] contents =
   {
      // START GROUP 0
      
      // START GROUP - LOCALIZED Description for MBean
      { "ProcessCpuTimeMonitorMBean__descr", "Monitors (average) percentage CPU used by process and CPU times accumulated by each thread, over a given time interval and since a baseline time." },
      // END GROUP - LOCALIZED Description for MBean

      // START GROUP - LOCALIZED Descriptions for MBean attributes

      // Attribute baselineCpuData
      { "getBaselineCpuData__descr", "Data on CPU usage during time interval since baseline CPU time statistics were established (by application startup or the resetBaselineStatistics() operation whichever was more recent)" },

      // Attribute averageProcessPercentCpu
      { "getAverageProcessPercentCpu__descr", "Average percentage of CPU used by process since its start" },

      // Attribute recentCpuData
      { "getRecentCpuData__descr", "Data on CPU usage during recent time interval" },

      // Attribute recentIntervalSeconds
      { "getRecentIntervalSeconds__descr", "Duration (in seconds) of time interval over which CPU usage is averaged" },
      { "setRecentIntervalSeconds__int__descr", "Duration (in seconds) of time interval over which CPU usage is averaged" },

      // Param setRecentIntervalSeconds(recentIntervalSeconds)
      { "setRecentIntervalSeconds__int__param_0__name", "recentIntervalSeconds" },

      // Attribute processPercentCpuThreshold
      { "getProcessPercentCpuThreshold__descr", "Threshold percentage CPU used by process" },
      { "setProcessPercentCpuThreshold__double__descr", "Threshold percentage CPU used by process" },

      // Param setProcessPercentCpuThreshold(processPercentCpuThreshold)
      { "setProcessPercentCpuThreshold__double__param_0__name", "processPercentCpuThreshold" },
      // END GROUP - LOCALIZED Descriptions for MBean attributes

      // START GROUP - LOCALIZED Descriptions for MBean operations
      { "resetBaselineStatistics__descr", "Resets CPU time baseline statistics" },
      // END GROUP - LOCALIZED Descriptions for MBean operations
      // END GROUP 0

      // START GROUP 1 - LOCALIZED Descriptions for MBean notifications
      // END GROUP 1

      // START GROUP 2 - LOCALIZED MBean Info
      // End Group 2
   };

}
