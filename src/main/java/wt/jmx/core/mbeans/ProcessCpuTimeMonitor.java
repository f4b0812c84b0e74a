/*
 * Samples the Java process's CPU time and per-thread statistics, and publishes them as open MBean
 * data for two spans: from VM start or the last reset up to now, and the latest background
 * interval. Each span is a pair of BaselineData snapshots. Each snapshot holds wall-clock time,
 * nanoTime, process CPU time and a per-thread ThreadData map, and BaselineData.getData turns a
 * pair into one CompositeData by subtracting the two snapshots thread by thread. A
 * PeriodicTaskSupport runs BackgroundTask between onStart and onStop; each run closes one interval
 * into recentData and may send a threshold notification. Fields shared between that task and the
 * attribute getters are volatile.
 */
package wt.jmx.core.mbeans;

import java.lang.management.ThreadInfo;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;

/**
 * <p>Implementation of {@link ProcessCpuTimeMonitorMBean}.</p>
 */
public final class ProcessCpuTimeMonitor
   extends SelfAwareMBean
   implements ProcessCpuTimeMonitorMBean, NotificationEmitter
{
   /**
    * Key/value pairs for this MBean's object name, handed out unchanged by getObjectNameSuffix.
    */
   public static final String[][] OBJECT_NAME_SUFFIX =
      {
         { "wt.subsystem", "Monitors" },
         { "wt.monitorType", "ProcessCpuTime" }
      };
   /**
    * Declared before NOTIFICATION_INFO and the open types because static fields initialize in
    * textual order and those initializers read this bundle.
    */
   private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

   /**
    * The int product 1,000,000,000 fits in an int before it widens to double, so divisions by it
    * are floating point: 2,500,000,000 ns becomes 2.5 seconds.
    */
   private static final double NANOS_PER_SECOND = 1000 * 1000 * 1000;

   /**
    * A single entry that lists all three notification types BackgroundTask.run can send.
    */
   private static final MBeanNotificationInfo[] NOTIFICATION_INFO =
   {
      new MBeanNotificationInfo(
         new String[]
         {
            PROCESS_PERCENT_CPU_TE_INITIAL_NOTIF_TYPE,
            PROCESS_PERCENT_CPU_TE_STILL_NOTIF_TYPE,
            PROCESS_PERCENT_CPU_TE_NO_LONGER_NOTIF_TYPE
         },
         Notification.class.getName(),
         RESOURCE.getString("33"))
   };

    public ProcessCpuTimeMonitor()
      throws NotCompliantMBeanException
   {
      super(ProcessCpuTimeMonitorMBean.class);
   }

   @Override
   protected final MBeanInfo createMBeanInfo(MBeanInfo mBeanInfo)
   {
      // Keys are the attribute names behind getRecentCpuData and getBaselineCpuData; both map to
      // OVERALL_CPU_DATA_TYPE, the type that getOverallCpuOpenData builds.
      final Map<String, OpenType> propertyTypeMap = MBeanUtilities.newHashMap(2, 0.75f);
      propertyTypeMap.put("RecentCpuData", OVERALL_CPU_DATA_TYPE);
      propertyTypeMap.put("BaselineCpuData", OVERALL_CPU_DATA_TYPE);

      return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(mBeanInfo), propertyTypeMap);
   }

   // Inheritdoc
   @Override
   public final String[][] getObjectNameSuffix()
   {
      return OBJECT_NAME_SUFFIX;
   }

   // Inheritdoc
   @Override
   public final double getAverageProcessPercentCpu()
   {
      // CPU time since VM start over elapsed time since VM start, scaled by processor count: 40 s
      // of CPU over 100 s on 2 processors gives 100 * 0.4 / 2 = 20 percent.
      return getPercentCpuUsage(MBeanUtilities.getProcessCpuTime(), System.nanoTime() - VM_START_TIME_IN_NANOS);
   }

   // Inheritdoc
   @Override
   public final double getProcessPercentCpuThreshold()
   {
      return processPercentCpuThreshold;
   }

   // Inheritdoc
   @Override
   public final void setProcessPercentCpuThreshold(double processPercentCpuThreshold)
   {
      // Zero or a negative value disables notifications, because run treats a sample as over
      // threshold only when the threshold is above 0.0. A run already in progress keeps the value
      // it copied.
      this.processPercentCpuThreshold = processPercentCpuThreshold;
   }

   // Inheritdoc
   @Override
   public final int getRecentIntervalSeconds()
   {
      // The background task interval also sets the span that each RecentCpuData sample covers.
      return backgroundTask.getTaskIntervalSeconds();
   }

   // Inheritdoc
   @Override
   public final void setRecentIntervalSeconds(int intervalSeconds)
   {
      backgroundTask.setTaskIntervalSeconds(intervalSeconds);
   }

   // Inheritdoc
   @Override
   public final CompositeData getRecentCpuData()
      throws OpenDataException
   {
      // A local copy, so the null check and the use see the same IntervalData. The result covers
      // the latest completed interval, from its start to its end.
      final IntervalData recentData = this.recentData;
      if (recentData != null)
         return recentData.getData();

      return getBaselineCpuData();
   }

   // Inheritdoc
   @Override
   public final CompositeData getBaselineCpuData()
      throws OpenDataException
   {
      // BaselineData.getData takes a fresh snapshot as its end point, so each call reports up to
      // the moment of the call and pays for a full thread scan.
      return baselineData.getData();
   }

   // Inheritdoc
   @Override
   public final void resetBaselineStatistics()
   {
      // A snapshot of now replaces the VM-start baseline. Unlike that one, it carries a thread
      // map, so later per-thread figures are deltas from this point instead of each thread's
      // lifetime totals.
      baselineData = new BaselineData(false);
   }

   // Inheritdoc
   @Override
   public final MBeanNotificationInfo[] getNotificationInfo()
   {
      return NOTIFICATION_INFO;
   }

   // Inheritdoc
   @Override
   public final void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
      throws IllegalArgumentException
   {
      // Listener calls go to the same NotificationBroadcasterSupport that BackgroundTask sends
      // through.
      notificationEmitter.addNotificationListener(listener, filter, handback);
   }

   // Inheritdoc
   @Override
   public final void removeNotificationListener(NotificationListener listener)
      throws ListenerNotFoundException
   {
      notificationEmitter.removeNotificationListener(listener);
   }

   // Inheritdoc
   @Override
   public final void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
      throws ListenerNotFoundException
   {
      notificationEmitter.removeNotificationListener(listener, filter, handback);
   }

   @Override
   protected final void onStart()
   {
      // The superclass starts before the task and, in onStop, stops after it, so every background
      // run falls inside the started period.
      super.onStart();
      backgroundTask.start();
   }

   @Override
   protected final void onStop()
   {
      backgroundTask.stop();
      super.onStop();
   }

   /**
    * Periodic job created by backgroundTask; each run closes one interval by pairing the snapshot
    * kept from the previous run with a new one.
    */
   private final class BackgroundTask
      implements Runnable
   {
      BackgroundTask()
      {
      }

      // Inheritdoc
      @Override
      public final void run()
      {
         // Taken once and used both as this interval's end and, at the end of run, as the next
         // interval's start, so consecutive intervals share an edge with no gap or overlap.
         final BaselineData currentBaseline = new BaselineData(false);

         // The IntervalData only holds the two snapshots; its CompositeData is built later, on
         // first read.
         final IntervalData periodicSample = new IntervalData(lastBaselineData, currentBaseline);
         // Field set in single thread so volatile read in readers simply provides visibility.
         recentData = periodicSample;

         // Computed directly from the two snapshots, so the threshold check does not build the
         // per-thread table.
         final double recentProcessPercentCpu = periodicSample.getProcessPercentCpuUsage();
         // Volatile fields are copied into locals so the whole decision uses one value of each,
         // even if the threshold is set concurrently.
         final double processPercentCpuThreshold = ProcessCpuTimeMonitor.this.processPercentCpuThreshold;
         final boolean lastWasOverThreshold = ProcessCpuTimeMonitor.this.lastWasOverThreshold;
         // With threshold 80.0, samples of 85, 90 and 70 send INITIAL, STILL and then NO_LONGER. A
         // fourth sample at 60 sends nothing, because neither flag is set by then.
         final boolean overThreshold =
            processPercentCpuThreshold > 0.0d && recentProcessPercentCpu > processPercentCpuThreshold;

         // Samples over the threshold log at WARN, all others at INFO.
         logger.log(overThreshold ? Level.WARN : Level.INFO, "recentProcessPercentCpu=" + recentProcessPercentCpu);

         // Nothing is sent while usage stays at or below the threshold. The first sample after a
         // run of high samples still sends NO_LONGER to close the episode.
         if (overThreshold || lastWasOverThreshold)
         {
            final String notificationType;
            final String messageText;
            if (overThreshold)
            {
               // The flag changes only at the two transitions; in the STILL case it is already
               // true.
               if (!lastWasOverThreshold)
               {
                  notificationType = PROCESS_PERCENT_CPU_TE_INITIAL_NOTIF_TYPE;
                  messageText = RESOURCE.getString("34");
                  ProcessCpuTimeMonitor.this.lastWasOverThreshold = true;
               }
               else
               {
                  notificationType = PROCESS_PERCENT_CPU_TE_STILL_NOTIF_TYPE;
                  messageText = RESOURCE.getString("45");
               }
            }
            else
            {
               notificationType = PROCESS_PERCENT_CPU_TE_NO_LONGER_NOTIF_TYPE;
               messageText = RESOURCE.getString("46");
               ProcessCpuTimeMonitor.this.lastWasOverThreshold = false;
            }

            // The formatted message and the user data both carry the measured percentage.
            final Notification notification =
               new Notification(
                  notificationType, getObjectName(), MBeanUtilities.getNotificationSequenceNumber(),
                  MBeanUtilities.formatMessage(messageText, recentProcessPercentCpu));
            notification.setUserData(recentProcessPercentCpu);

            if (logger.isDebugEnabled())
               logger.debug("Sending notification of type: " + notificationType);

            notificationEmitter.sendNotification(notification);
         }

         // Done last so that the next run measures from this run's snapshot.
         lastBaselineData = currentBaseline;
      }

      /**
       * Taken when this task object is built, so the first run's interval starts there.
       */
      private BaselineData lastBaselineData = new BaselineData(false);
   }

   /**
    * Point-in-time snapshot with only final fields; two of them define a measurement span.
    */
   private static final class BaselineData
   {
      BaselineData(boolean baselineFromVMStart)
      {
         // The VM-start form samples nothing: it uses the VM start time, zero CPU and a null
         // thread map. The per-thread code reads the null map as every thread being new since the
         // start.
         if (baselineFromVMStart)
         {
            milliTime = MBeanUtilities.VM_START_TIME;
            threadDataMap = null;

            this.nanoTime = VM_START_TIME_IN_NANOS;

            // No process CPU time has been consumed at VM start
            processCpuNanos = 0L;
         }
         else
         {
            milliTime = System.currentTimeMillis();
            threadDataMap = getThreadDataMap();

            this.nanoTime = System.nanoTime();
            this.processCpuNanos = MBeanUtilities.getProcessCpuTime();
         }
      }

      CompositeData getData()
         throws OpenDataException
      {
         return getData(this, new BaselineData(false));
      }

      static double getProcessPercentCpuUsage(BaselineData startData, BaselineData endData)
      {
         // Both deltas use nanosecond counters, so their ratio has no unit before scaling.
         return
            getPercentCpuUsage(
               endData.processCpuNanos - startData.processCpuNanos, endData.nanoTime - startData.nanoTime);
      }

      static CompositeData getData(BaselineData startData, BaselineData endData)
         throws OpenDataException
      {
         // Wall-clock millis only label the span as dates. The elapsed figure and the percentages
         // use the nanoTime difference, which wall-clock adjustments do not move.
         final long startTime = startData.milliTime;
         final long endTime = endData.milliTime;

         final long startNanos = startData.nanoTime;
         final long endNanos = endData.nanoTime;
         final long elapsedNanos = endNanos - startNanos;

         final long processCpuNanos = endData.processCpuNanos - startData.processCpuNanos;

         // One-element array used as an out parameter, so getBytesAllocatedData can return both
         // the per-thread deltas and their total.
         final long totalTrackedBytesAllocated[] = new long[] { 0L };
         // The end snapshot's map goes first, and both helpers iterate it. Threads that exited
         // during the span are therefore absent, and threads that started during it count from
         // their full totals.
         final long[] bytesAllocatedData = getBytesAllocatedData(endData.threadDataMap, startData.threadDataMap, totalTrackedBytesAllocated);

         return
            getOverallCpuOpenData(
               new Date(startTime), new Date(endTime), elapsedNanos / NANOS_PER_SECOND,
               getPercentCpuUsage(processCpuNanos, elapsedNanos), totalTrackedBytesAllocated[0],
               getThreadOpenData(endData.threadDataMap, startData.threadDataMap, processCpuNanos, bytesAllocatedData, totalTrackedBytesAllocated[0]));
      }

      private final long milliTime;
      private final long nanoTime;
      /**
       * Null only for the VM-start snapshot.
       */
      private final Map<Long, ThreadData> threadDataMap;

      private final long processCpuNanos;
   }

   /**
    * Pairs two snapshots that are fixed at construction and caches the CompositeData built from
    * them.
    */
   private static final class IntervalData
   {
      IntervalData(BaselineData startData, BaselineData endData)
      {
         this.startData = startData;
         this.endData = endData;
      }

      double getProcessPercentCpuUsage()
      {
         return BaselineData.getProcessPercentCpuUsage(startData, endData);
      }

      CompositeData getData()
         throws OpenDataException
      {
         // Local copy of the volatile cache. If two readers miss at once, both build it; since the
         // snapshots never change, either write leaves an equal value.
         CompositeData overallCpuData = this.overallCpuData;
         if (overallCpuData != null)
            return overallCpuData;

         overallCpuData = BaselineData.getData(startData, endData);
         this.overallCpuData = overallCpuData;
         return overallCpuData;
      }

      private final BaselineData startData;
      private final BaselineData endData;

      private volatile CompositeData overallCpuData;
   }

   private static double getPercentCpuUsage(long processCpuNanos, long nanoElapsed)
   {
      // Process CPU nanos per elapsed nano, times 100, divided by the processor count so a fully
      // busy machine reads 100: 120 s of CPU in 60 s on 4 processors gives 100 * 2.0 / 4 = 50
      // percent.
      return 100.0d * ((double)processCpuNanos / nanoElapsed) / MBeanUtilities.getAvailableProcessors();
   }

   private static Map<Long, ThreadData> getThreadDataMap()
   {
      // Per-thread CPU times are read only when the JVM can time threads other than the current
      // one and timing is enabled; otherwise CPU and user times are stored as -1.
      final boolean threadCpuTimeEnabled =
         MBeanUtilities.NON_CURRENT_THREAD_CPU_TIME_SUPPORTED && MBeanUtilities.isThreadCpuTimeEnabled();

      final long[] threadIds = MBeanUtilities.THREAD_MBEAN.getAllThreadIds();
      // The array lines up with threadIds, with a null entry for any thread no longer alive, so
      // index i names the same thread in every array here.
      final ThreadInfo[] threadInfos = MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadIds);

      final long[] threadUserTimes;
      final long[] threadCpuTimes;
      if (threadCpuTimeEnabled)
      {
         threadUserTimes = MBeanUtilities.getThreadUserTimes(threadIds);
         threadCpuTimes = MBeanUtilities.getThreadCpuTimes(threadIds);
      }
      else
      {
         threadUserTimes = null;
         threadCpuTimes = null;
      }
      // May be null, in which case every thread's allocated bytes are stored as -1.
      final long[] threadAllocatedBytes = MBeanUtilities.getThreadAllocatedBytes(threadIds);

      // Either map may be null; a thread with no entry gets a null id.
      final Map<?, ?> servletRequestIdMap =
         MBeanUtilities.ServletRequestMonitorAccessor.instance.getCurrentRequestIdMap();
      final Map<?, ?> methodContextIdMap =
         MBeanUtilities.MethodContextAccessor.instance.getCurrentContextIdMap();

      final int numThreadIds = threadIds.length;
      // Sized for every id, although exited threads are skipped.
      final Map<Long, ThreadData> threadDataMap = MBeanUtilities.newHashMap(numThreadIds, 0.75f);

      for (int i = 0; i < numThreadIds; ++i)
      {
         final ThreadInfo threadInfo = threadInfos[i];
         // Threads that have exited since their IDs were read have no ThreadInfo
         if (threadInfo != null)
         {
            final long threadId = threadIds[i];

            final long cpuNanos;
            final long userNanos;
            if (threadCpuTimeEnabled)
            {
               cpuNanos = threadCpuTimes[i];
               userNanos = threadUserTimes[i];
            }
            else
            {
               cpuNanos = -1L;
               userNanos = -1L;
            }
            final long allocBytes = (threadAllocatedBytes != null) ? threadAllocatedBytes[i] : -1L;

            // The lookup key is the boxed Long thread id.
            final Object servletRequestId = servletRequestIdMap != null ? servletRequestIdMap.get(threadId) : null;
            final Object methodContextId = methodContextIdMap != null ? methodContextIdMap.get(threadId) : null;

            threadDataMap.put(
               threadId, new ThreadData(threadInfo, cpuNanos, userNanos, allocBytes, servletRequestId, methodContextId));
         }
      }

      return threadDataMap;
   }

   /**
    * Raw cumulative per-thread counters at one snapshot; -1 marks a value that was not available,
    * and the consumers carry it through as a -1 delta.
    */
   private static final class ThreadData
   {
      ThreadData(ThreadInfo threadInfo, long cpuNanos, long userNanos, long bytesAllocated, Object servletRequestId,
                 Object methodContextId)
      {
         threadName = threadInfo.getThreadName();

         blockedCount = threadInfo.getBlockedCount();
         // ThreadInfo reports -1 for blocked and waited times when thread contention monitoring is
         // disabled, which the >= 0 checks in getThreadOpenData keep as -1.
         blockedMillis = threadInfo.getBlockedTime();
         waitedCount = threadInfo.getWaitedCount();
         waitedMillis = threadInfo.getWaitedTime();

         this.cpuNanos = cpuNanos;
         this.userNanos = userNanos;

         this.bytesAllocated = bytesAllocated;

         this.servletRequestId = servletRequestId;
         this.methodContextId = methodContextId;
      }

      final String threadName;

      final long blockedCount;
      final long blockedMillis;
      final long waitedCount;
      final long waitedMillis;

      final long cpuNanos;
      final long userNanos;

      final long bytesAllocated;

      final Object servletRequestId;
      final Object methodContextId;
   }

   /**
    * Row key of the per-thread table; as the TabularType index it must be unique per row, and the
    * map keys it comes from are unique.
    */
   private static final String THREAD_CPU_TIME_THREAD_ID_ITEM = "threadId";

   /**
    * Order matters: the descriptions and types in the CompositeType and the value array in
    * getThreadOpenData are all positional and must match these items.
    */
   private static final String[] THREAD_CPU_TIME_ROW_TYPE_ITEMS =
      {
         THREAD_CPU_TIME_THREAD_ID_ITEM,
         "name",
         "blockedCount",
         "blockedSeconds",
         "waitedCount",
         "waitedSeconds",
         "percentCpuTime",
         "cpuTimeInSeconds",
         "userTimeInSeconds",
         "bytesAllocated",
         "percentTrackedBytesAllocated",
         "servletRequestId",
         "methodContextId"
      };

   private static final CompositeType THREAD_CPU_TIME_ROW_TYPE;

   /**
    * This row type must be built before THREAD_CPU_TIME_TYPE, which must be built before
    * OVERALL_CPU_DATA_TYPE, since static blocks run in textual order.
    */
   static
   {
      try
      {
         THREAD_CPU_TIME_ROW_TYPE =
            new CompositeType(
               ProcessCpuTimeMonitor.class.getName() + ".threadDataRowType",
               RESOURCE.getString("55"),
               THREAD_CPU_TIME_ROW_TYPE_ITEMS,
               new String[]
               {
                  RESOURCE.getString("56"),
                  RESOURCE.getString("57"),
                  RESOURCE.getString("153"),
                  RESOURCE.getString("154"),
                  RESOURCE.getString("155"),
                  RESOURCE.getString("156"),
                  RESOURCE.getString("61"),
                  RESOURCE.getString("58"),
                  RESOURCE.getString("59"),
                  RESOURCE.getString("150"),
                  RESOURCE.getString("151"),
                  RESOURCE.getString("157"),
                  RESOURCE.getString("158")
               },
               new OpenType[]
               {
                  SimpleType.LONG,
                  SimpleType.STRING,
                  SimpleType.LONG,
                  SimpleType.DOUBLE,
                  SimpleType.LONG,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.LONG,
                  SimpleType.DOUBLE,
                  SimpleType.STRING,
                  SimpleType.STRING
               });
      }
      catch (OpenDataException e)
      {
         // A type definition that fails makes the class fail to load instead of leaving the final
         // field unset.
         throw new ExceptionInInitializerError(e);
      }
   }

   private static final TabularType THREAD_CPU_TIME_TYPE;

   static
   {
      try
      {
         THREAD_CPU_TIME_TYPE =
            new TabularType(
               ProcessCpuTimeMonitor.class.getName() + ".threadDataType",
               RESOURCE.getString("60"),
               THREAD_CPU_TIME_ROW_TYPE,
               new String[] { THREAD_CPU_TIME_THREAD_ID_ITEM });
      }
      catch (OpenDataException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * Returns per-thread allocation deltas in the iteration order of threadDataMap0.
    * getThreadOpenData reads them back by index, so both must receive the same unmodified map. A
    * null threadDataMap1 means every thread counts from its lifetime total.
    */
   private static long[] getBytesAllocatedData(Map<Long, ThreadData> threadDataMap0, Map<Long, ThreadData> threadDataMap1, long[] totalTrackedBytesAllocated)
   {
      if (threadDataMap0 == null)
         return null;

      long totalAllocated = 0L;
      
      final long[] results = new long[threadDataMap0.size()];
      int index = 0;
      for (Map.Entry<Long, ThreadData> entry : threadDataMap0.entrySet())
      {
         final long threadId = entry.getKey();
         final ThreadData threadData0 = entry.getValue();
         final ThreadData threadData1 = (threadDataMap1 != null) ? threadDataMap1.get(threadId) : null;

         final long allocationBytes;

         if (threadData1 != null)
         {
            // If either side is unknown the delta is -1; it stays in the row but is left out of
            // the total.
            if (threadData0.bytesAllocated >= 0L && threadData1.bytesAllocated >= 0L)
               allocationBytes = threadData0.bytesAllocated - threadData1.bytesAllocated;
            else
               allocationBytes = -1L;
         }
         else
         {
            // New thread
            allocationBytes = threadData0.bytesAllocated;
         }

         // Only positive deltas are summed. For thread A going from 1,000 to 4,000 bytes and a new
         // thread B at 500, the total is 3,500, and A's later share is 3,000 / 35.0 = 85.7
         // percent.
         if (allocationBytes > 0L)
            totalAllocated += allocationBytes;

         results[index++] = allocationBytes;
      }

      if (totalTrackedBytesAllocated != null)
         totalTrackedBytesAllocated[0] = totalAllocated;

      return results;
   }

   /**
    * Builds one table row per thread in the end snapshot, subtracting each counter from the start
    * snapshot's.
    */
   private static TabularData getThreadOpenData(
      Map<Long, ThreadData> threadDataMap0, Map<Long, ThreadData> threadDataMap1, long processCpuNanos, long[] deltaBytesAllocatedData, long totalTrackedBytesAllocated)
      throws OpenDataException
   {
      if (threadDataMap0 == null)
         return null;

      // Divided by 100 in advance so that a thread's nanos divided by it give a percentage: 2 s of
      // a process's 8 s gives 2e9 / 8e7 = 25 percent. The share is of process CPU, not of elapsed
      // time.
      final double hundredProcessCpuNanos = processCpuNanos / 100.0d;
      final double trackedBytesAllocatedHundredPercent = totalTrackedBytesAllocated / 100.0d;

      final TabularData result = MBeanUtilities.newTabularDataSupport(THREAD_CPU_TIME_TYPE, threadDataMap0.size(), 0.75f);
      int index = 0;
      for (Map.Entry<Long, ThreadData> entry : threadDataMap0.entrySet())
      {
         final long threadId = entry.getKey();

         final ThreadData threadData0 = entry.getValue();
         final ThreadData threadData1 = (threadDataMap1 != null) ? threadDataMap1.get(threadId) : null;

         final long blockedCount;
         final long blockedMillis;

         final long waitedCount;
         final long waitedMillis;

         final long cpuNanos;
         final long userNanos;
         
         final Object servletRequestId;
         final Object methodContextId;
         
         if (threadData1 != null)
         {
            // Each counter is subtracted only when both sides are known; otherwise -1 marks it as
            // unknown.
            if (threadData0.blockedCount >= 0 && threadData1.blockedCount >= 0)
               blockedCount = threadData0.blockedCount - threadData1.blockedCount;
            else
               blockedCount = -1L;

            if (threadData0.blockedMillis >= 0 && threadData1.blockedMillis >= 0)
               blockedMillis = threadData0.blockedMillis - threadData1.blockedMillis;
            else
               blockedMillis = -1L;

            if (threadData0.waitedCount >= 0 && threadData1.waitedCount >= 0)
               waitedCount = threadData0.waitedCount - threadData1.waitedCount;
            else
               waitedCount = -1L;

            if (threadData0.waitedMillis >= 0 && threadData1.waitedMillis >= 0)
               waitedMillis = threadData0.waitedMillis - threadData1.waitedMillis;
            else
               waitedMillis = -1L;

            if (threadData0.cpuNanos >= 0 && threadData1.cpuNanos >= 0)
               cpuNanos = threadData0.cpuNanos - threadData1.cpuNanos;
            else
               cpuNanos = -1L;

            if (threadData0.userNanos >= 0 && threadData1.userNanos >= 0)
               userNanos = threadData0.userNanos - threadData1.userNanos;
            else
               userNanos = -1L;
            
            // An id is kept only when the thread had the same id at both ends, so a request that
            // began or ended within the span reports null; two nulls match and also give null.
            servletRequestId =
               Objects.equals(threadData0.servletRequestId, threadData1.servletRequestId) ? threadData0.servletRequestId : null;

            methodContextId =
               Objects.equals(threadData0.methodContextId, threadData1.methodContextId) ? threadData0.methodContextId : null;
         }
         else
         {
            // New thread
            blockedCount = threadData0.blockedCount;
            blockedMillis = threadData0.blockedMillis;
            waitedCount = threadData0.waitedCount;
            waitedMillis = threadData0.waitedMillis;
            cpuNanos = threadData0.cpuNanos;
            userNanos = threadData0.userNanos;
            
            servletRequestId = threadData0.servletRequestId;
            methodContextId = threadData0.methodContextId;
         }

         final double blockedSeconds = blockedMillis >= 0 ? blockedMillis / 1000.0d : -1.0d;
         final double waitedSeconds = waitedMillis >= 0 ? waitedMillis / 1000.0d : -1.0d;

         // Unknown CPU time, or a process CPU delta of zero, gives 0.0 instead of -1 or a division
         // by zero.
         final double percentCpuTime =
            (cpuNanos >= 0.0d && hundredProcessCpuNanos > 0.0d) ?
               (cpuNanos / hundredProcessCpuNanos) : 0.0d;
         final double cpuTimeInSeconds = cpuNanos >= 0.0d ? (cpuNanos / NANOS_PER_SECOND) : -1.0d;
         final double userTimeInSeconds = userNanos >= 0.0d ? (userNanos / NANOS_PER_SECOND) : -1.0d;

         // Same index as the iteration in getBytesAllocatedData over this same map.
         final long bytesAllocated = deltaBytesAllocatedData[index];
         final double percentTrackedBytesAllocated =
            (bytesAllocated >= 0L && trackedBytesAllocatedHundredPercent > 0.0d) ?
               (bytesAllocated / trackedBytesAllocatedHundredPercent) : 0.0d;

         result.put(
            new CompositeDataSupport(
               THREAD_CPU_TIME_ROW_TYPE, THREAD_CPU_TIME_ROW_TYPE_ITEMS,
               new Object[]
               {
                  threadId,
                  threadData0.threadName,
                  blockedCount,
                  blockedSeconds,
                  waitedCount,
                  waitedSeconds,
                  percentCpuTime,
                  cpuTimeInSeconds,
                  userTimeInSeconds,
                  bytesAllocated,
                  percentTrackedBytesAllocated,
                  servletRequestId != null ? servletRequestId.toString() : null,
                  methodContextId != null ? methodContextId.toString() : null
               }));
         
         ++index;
      }

      return result;
   }

   private static final String[] OVERALL_CPU_DATA_TYPE_ITEMS =
      {
         "startTime",
         "endTime",
         "elapsedSeconds",
         "processPercentCpu",
         "totalTrackedBytesAllocated",
         "threadCpuTimeData"
      };

   private static final CompositeType OVERALL_CPU_DATA_TYPE;

   static
   {
      try
      {
         // Its last item nests THREAD_CPU_TIME_TYPE, so that type must already be set when this
         // block runs.
         OVERALL_CPU_DATA_TYPE =
            new CompositeType(
               ProcessCpuTimeMonitor.class.getName() + ".overallCpuDataType",
               RESOURCE.getString("65"),
               OVERALL_CPU_DATA_TYPE_ITEMS,
               new String[]
               {
                  RESOURCE.getString("66"),
                  RESOURCE.getString("67"),
                  RESOURCE.getString("70"),
                  RESOURCE.getString("68"),
                  RESOURCE.getString("152"),
                  RESOURCE.getString("69")
               },
               new OpenType[]
               {
                  SimpleType.DATE,
                  SimpleType.DATE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.LONG,
                  THREAD_CPU_TIME_TYPE
               });
      }
      catch (OpenDataException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   private static CompositeData getOverallCpuOpenData(
      Date startDate, Date endDate, double elapsedSeconds, double processPercentCpu, long totalTrackedBytesAllocated, TabularData threadCpuTimeData)
      throws OpenDataException
   {
      // Values are positional and must follow OVERALL_CPU_DATA_TYPE_ITEMS.
      return
         new CompositeDataSupport(
            OVERALL_CPU_DATA_TYPE, OVERALL_CPU_DATA_TYPE_ITEMS,
            new Object[]
            {
               startDate,
               endDate,
               elapsedSeconds,
               processPercentCpu,
               totalTrackedBytesAllocated,
               threadCpuTimeData
            });
   }

   /**
    * The VM start time moved onto the nanoTime scale, so it can be subtracted from
    * System.nanoTime.
    */
   private static final long VM_START_TIME_IN_NANOS =
      MBeanUtilities.getNanoTimeFromMilliTime(MBeanUtilities.VM_START_TIME);

   final Logger logger = LogR.getLogger(ProcessCpuTimeMonitor.class.getName());

   final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();

   private final PeriodicTaskSupport backgroundTask =
      new PeriodicTaskSupport(30) {
         // Inheritdoc
         @Override
         protected final Runnable createTask()
         {
            return new BackgroundTask();
         }
      };

   /**
    * Written by the setter from JMX callers and read by each background run, hence volatile.
    */
   volatile double processPercentCpuThreshold;

   /**
    * Starts as the VM-start snapshot, and resetBaselineStatistics replaces it whole.
    */
   private volatile BaselineData baselineData = new BaselineData(true);

   /**
    * Null until the first background run sets it.
    */
   volatile IntervalData recentData;

   /**
    * Read and written only in BackgroundTask.run; it remembers whether the previous sample was
    * over threshold, which selects the notification type.
    */
   volatile boolean lastWasOverThreshold;
}
