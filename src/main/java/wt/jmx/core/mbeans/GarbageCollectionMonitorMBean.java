package wt.jmx.core.mbeans;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

/**
 * MBean interface for <code>{@link GarbageCollectionMonitor}</code>.
 */
public interface GarbageCollectionMonitorMBean extends SelfEmailingMBean {
    /**
     * Notification type sent to indicate the GC percentage threshold has been
     * exceeded for the initial interval.
     */
    String GC_THRESHOLD_EXCEEDED_INITIAL_NOTIF_TYPE =
            GarbageCollectionMonitorMBean.class.getName()
            + ".percentTimeSpentInGCThreshold.exceeded.initial";

    /**
     * Notification type sent to indicate the GC percentage threshold has been
     * exceeded for subsequent intervals where it continues to be exceeded.
     */
    String GC_THRESHOLD_EXCEEDED_STILL_NOTIF_TYPE =
            GarbageCollectionMonitorMBean.class.getName()
            + ".percentTimeSpentInGCThreshold.exceeded.still";

    /**
     * Notification type sent to indicate the GC percentage threshold is no
     * longer exceeded.
     */
    String GC_THRESHOLD_EXCEEDED_NO_LONGER_NOTIF_TYPE =
            GarbageCollectionMonitorMBean.class.getName()
            + ".percentTimeSpentInGCThreshold.exceeded.nolonger";

    /**
     * Returns time since JVM startup spent performing garbage collection.
     *
     * @return time in seconds
     */
    double getOverallSecondsSpentInGC();

    /**
     * Returns percentage of time spent performing garbage collection since JVM
     * startup.
     *
     * @return percentage of time in GC
     */
    double getOverallPercentTimeSpentInGC();

    /**
     * Returns percentage of time spent performing garbage collection
     * during recent GC monitoring interval.
     *
     * @return percentage of time in GC
     */
    double getRecentPercentTimeSpentInGC();

    /**
     * Returns data on time spent performing garbage collection during recent
     * GC monitoring interval.
     *
     * @return composite data on GC
     * @throws OpenDataException if data cannot be correctly represented as a
     *                           composite (should not occur)
     */
    CompositeData getRecentGCData() throws OpenDataException;

    /**
     * Returns duration of recent interval in seconds.
     *
     * @return recent interval in seconds
     */
    int getRecentIntervalSeconds();

    /**
     * Sets duration of recent interval in seconds.
     *
     * @param recentIntervalSeconds recent interval in seconds
     */
    void setRecentIntervalSeconds(int recentIntervalSeconds);

    /**
     * Returns percent of time spent in GC threshold to issue a notification if
     * threshold exceeded.
     *
     * @return GC threshold percentage (0 to 100)
     */
    double getPercentTimeSpentInGCThreshold();

    /**
     * Sets percent of time spent in GC threshold to issue a notification if
     * threshold exceeded.
     *
     * @param percentTimeSpentInGCThreshold GC threshold percentage (0 to 100)
     */
    void setPercentTimeSpentInGCThreshold(
            double percentTimeSpentInGCThreshold);
}
