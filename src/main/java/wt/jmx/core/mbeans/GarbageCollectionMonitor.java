/*
 * Measures how much wall-clock time the JVM spends in garbage collection, both since startup and
 * over a recent periodic interval, and sends notifications when the recent share crosses a
 * threshold. A PeriodicTaskSupport task, started in onStart and stopped in onStop, runs
 * UpdatePercentGCTask. Each run samples cumulative GC millis and nanoTime, computes the percentage
 * for the interval just ended, publishes that interval's starting sample as gcData, and sends
 * initial, still or no-longer notifications. The recent-data getters measure from that gcData
 * baseline up to now, and fall back to since-startup figures before the first run.
 * getCurrentGCMillis sums the collectors that manage the old-gen pool, or every collector if none
 * of them does.
 */
package wt.jmx.core.mbeans;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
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

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;

/**
 * Monitors time spent performing garbage collection.
 */
public class GarbageCollectionMonitor extends SelfAwareMBean
        implements GarbageCollectionMonitorMBean, NotificationEmitter {
    /**
     * Key/value pairs returned by getObjectNameSuffix to build this MBean's object name.
     */
    public static final String[][] OBJECT_NAME_POSTFIX = {
            {"wt.subsystem", "Monitors"},
            {"wt.monitorType", "GarbageCollection"}
    };

    /**
     * Turns a ratio of GC milliseconds to elapsed nanoseconds into a percent: one millisecond is
     * 1e6 ns, and the result is multiplied by 100. For example, 30 ms of GC over 1e9 ns gives
     * 100e6 * 30 / 1e9 = 3.0 percent.
     */
    private static final double NANOS_PER_MILLI_MULT_100 = 100e6;
    /**
     * Numbered keys in this bundle supply the composite descriptions, the threshold error text and
     * the notification messages.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(
            mbeansResource.class.getName());

    /**
     * One type for each threshold transition that UpdatePercentGCTask.run can report.
     */
    public static final String[] NOTIF_TYPES =
            {GC_THRESHOLD_EXCEEDED_INITIAL_NOTIF_TYPE,
             GC_THRESHOLD_EXCEEDED_STILL_NOTIF_TYPE,
             GC_THRESHOLD_EXCEEDED_NO_LONGER_NOTIF_TYPE};

    /**
     * A shared static array that getNotificationInfo returns for every instance.
     */
    private static final MBeanNotificationInfo[] notificationInfo = {
            new MBeanNotificationInfo(NOTIF_TYPES, Notification.class.getName(),
                                      RESOURCE.getString("6"))
    };

    /**
     * Item names whose order must match the descriptions and open types in GC_DATA_TYPE and the
     * values built in getRecentGCData.
     */
    private static final String[] GC_DATA_ITEMS = {
            "startTime", "endTime", "elapsedSeconds", "percentTimeSpentInGC",
    };

    private static final CompositeType GC_DATA_TYPE;

    static {
        try {
            // Two Date items and two Double items, with descriptions looked up from the bundle
            // when the class is initialized.
            GC_DATA_TYPE = new CompositeType(
                    GarbageCollectionMonitor.class.getName() + ".gcData",
                    RESOURCE.getString("120"),
                    GC_DATA_ITEMS,
                    new String[] {
                            RESOURCE.getString("66"),
                            RESOURCE.getString("67"),
                            RESOURCE.getString("70"),
                            RESOURCE.getString("121"),
                    },
                    new OpenType<?>[] {
                            SimpleType.DATE,
                            SimpleType.DATE,
                            SimpleType.DOUBLE,
                            SimpleType.DOUBLE,
                    }
            );
        } catch (OpenDataException e) {
            // A failure here stops the class from loading, because GC_DATA_TYPE is final and has
            // no other value.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Whenever the support class calls createTask, a new UpdatePercentGCTask is built, and its
     * constructor takes a fresh baseline sample.
     */
    private final PeriodicTaskSupport updateGcInfoTask =
            new PeriodicTaskSupport(150) {
                @Override
                protected final Runnable createTask() {
                    return new UpdatePercentGCTask();
                }
            };

    /**
     * The listener methods below delegate to this broadcaster, and the update task sends through
     * it.
     */
    final NotificationBroadcasterSupport notificationEmitter;
    /**
     * Percent limit, 15 by default, written by the setter and read by the task thread. A value of
     * 0 means no interval counts as over the limit.
     */
    volatile double percentTimeSpentInGCThreshold = 15;
    /**
     * Null until the first task run; afterwards it holds the GC millis and nanoTime taken at the
     * start of the most recently completed interval.
     */
    volatile GCData gcData;
    /**
     * Written only by the update task. It lets a run tell a first crossing from a repeated one,
     * and it triggers the no-longer notification.
     */
    volatile boolean lastWasOverThreshold;

    /**
     * Creates a new instance of <code>{@link GarbageCollectionMonitor}</code>.
     *
     * @throws NotCompliantMBeanException if this object does not have a
     *                                    management interface
     */
    public GarbageCollectionMonitor()
            throws NotCompliantMBeanException {
        super(GarbageCollectionMonitorMBean.class);
        notificationEmitter = new NotificationBroadcasterSupport();
    }

    @Override
    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX;
    }

    /**
     * Overridden to supply the open type of the RecentGCData attribute.
     *
     * @param info MBeanInfo for this MBean
     * @return modified MBeanInfo
     */
    @Override
    protected MBeanInfo createMBeanInfo(final MBeanInfo info) {
        // Replaces the open type of the RecentGCData attribute with GC_DATA_TYPE, so clients see
        // the four named items.
        final Map compositeTypeOverrides =
                Collections.singletonMap("RecentGCData", GC_DATA_TYPE);
        return MBeanUtilities.fixOpenMBeanAttrInfo(
                super.createMBeanInfo(info), compositeTypeOverrides);
    }

    public double getOverallPercentTimeSpentInGC() {
        // Example: 6000 ms of GC over 600000 ms of uptime gives 100 * 6000 / 600000 = 1.0 percent.
        return 100 * (double) getCurrentGCMillis() /
               ManagementFactory.getRuntimeMXBean().getUptime();
    }

    public double getOverallSecondsSpentInGC() {
        return (double) getCurrentGCMillis() / 1000;
    }

    /**
     * Because gcData marks the start of the last completed interval, the window runs from that
     * point up to now, so it is between one and two intervals long.
     */
    public double getRecentPercentTimeSpentInGC() {
        // Reads the volatile field once, so the null check and both field reads use the same
        // snapshot.
        final GCData gcData = this.gcData;
        if (gcData == null) {
            return getOverallPercentTimeSpentInGC();
        }
        final long cumulativeGCMillis = gcData.cumulativeGCMillis;
        final long timeNanos = gcData.timeNanos;

        return NANOS_PER_MILLI_MULT_100 *
               (getCurrentGCMillis() - cumulativeGCMillis) /
               (System.nanoTime() - timeNanos);
    }

    public CompositeData getRecentGCData() throws OpenDataException {
        final double elapsedSeconds;
        final double percentTimeSpentInGC;
        final long startTime;
        final long endTime;
        final GCData gcData = this.gcData;
        if (gcData != null) {
            final long cumulativeGCMillis = gcData.cumulativeGCMillis;
            final long timeNanos = gcData.timeNanos;

            final long currentGCMillis = getCurrentGCMillis();
            final long currentNanos = System.nanoTime();
            final long currentTime = System.currentTimeMillis();

            // Length of the window since the baseline; nanoTime differences are used because they
            // are not affected by wall-clock adjustments.
            final long nanos = currentNanos - timeNanos;

            // nanoTime has no epoch, so the start date is derived by subtracting the elapsed time
            // from the wall clock; for example, 90e9 ns subtracts 90000 ms.
            startTime = currentTime - nanos / 1000000L;
            endTime = currentTime;

            elapsedSeconds = (double) nanos / 1E09;

            percentTimeSpentInGC = NANOS_PER_MILLI_MULT_100 *
                                   (currentGCMillis - cumulativeGCMillis) /
                                   nanos;
        } else {
            // Before the first task run, the window covers the whole JVM uptime.
            final long totalUptimeMillis =
                    ManagementFactory.getRuntimeMXBean().getUptime();
            final long totalTimeInGC = getCurrentGCMillis();

            percentTimeSpentInGC = 100 * (double) totalTimeInGC /
                                   totalUptimeMillis;

            final long currentTime = System.currentTimeMillis();

            startTime = currentTime - totalUptimeMillis;
            endTime = currentTime;
            elapsedSeconds = (double) totalUptimeMillis / 1000;
        }

        // Values follow the order of GC_DATA_ITEMS; the doubles are autoboxed to Double to match
        // SimpleType.DOUBLE.
        return new CompositeDataSupport(
                GC_DATA_TYPE,
                GC_DATA_ITEMS,
                new Object[] {
                        new Date(startTime),
                        new Date(endTime),
                        elapsedSeconds,
                        percentTimeSpentInGC,
                }
        );
    }

    /**
     * The interval length is held by the periodic task, not by this class.
     */
    public int getRecentIntervalSeconds() {
        return updateGcInfoTask.getTaskIntervalSeconds();
    }

    public void setRecentIntervalSeconds(final int recentIntervalSeconds) {
        updateGcInfoTask.setTaskIntervalSeconds(recentIntervalSeconds);
    }

    public double getPercentTimeSpentInGCThreshold() {
        return percentTimeSpentInGCThreshold;
    }

    public void setPercentTimeSpentInGCThreshold(
            final double percentTimeSpentInGCThreshold) {
        // Accepts 0 through 100 inclusive; 0 turns off the over-limit notifications.
        if (percentTimeSpentInGCThreshold < 0 ||
            percentTimeSpentInGCThreshold > 100) {
            throw new IllegalArgumentException(
                    RESOURCE.getString("18"));
        }
        this.percentTimeSpentInGCThreshold = percentTimeSpentInGCThreshold;
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        return notificationInfo;
    }

    public void addNotificationListener(
            final NotificationListener listener,
            final NotificationFilter filter,
            final Object handback
    )
            throws IllegalArgumentException {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(final NotificationListener listener)
            throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    public void removeNotificationListener(
            final NotificationListener listener,
            final NotificationFilter filter,
            final Object handback
    ) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }

    /**
     * Starts the MBean and its periodic GC update task.
     */
    @Override
    protected void onStart() {
        // The MBean is started before the task, and onStop reverses that order.
        super.onStart();
        updateGcInfoTask.start();
    }

    /**
     * Stops the periodic GC update task and the MBean.
     */
    @Override
    protected void onStop() {
        // The task is stopped first, so no run can send notifications after the MBean has stopped.
        updateGcInfoTask.stop();
        super.onStop();
    }

    /**
     * Returns cumulative time spent performing GC.
     *
     * @return amount of time in GC expressed in milliseconds.
     */
    protected long getCurrentGCMillis() {
        /*
         We want old gen GC or if none, all GC.
         */
        final List<GarbageCollectorMXBean> gcBeans =
                ManagementFactory.getGarbageCollectorMXBeans();
        // Special case
        if (gcBeans == null) {
            // With no collector list, GC time is reported as zero.
            return 0L;
        }

        // First sum all "old gen" collectors.
        long ms = 0L;
        // Becomes true only when an old-gen collector adds time, so ms is still 0 if the fallback
        // loop runs.
        boolean seenOldGen = false;
        for (GarbageCollectorMXBean bean : gcBeans) {
            if (bean.isValid()) {
                final long time = bean.getCollectionTime();
                // Collectors that report no time or a negative time are skipped; getCollectionTime
                // returns -1 when the time is undefined.
                if (time <= 0) continue;

                // Is this an "old gen" collector?
                if (contains(bean.getMemoryPoolNames(),
                             MemoryMonitor.OLD_GEN_NAME)) {
                    ms += time;
                    seenOldGen = true;
                }
            }
        }

        // No old-gen collector reported time, so the total of every valid collector is used
        // instead.
        if (!seenOldGen) {
            // No old gen GC bean found.  Return all gc.
            for (GarbageCollectorMXBean bean : gcBeans) {
                if (bean.isValid()) {
                    final long time = bean.getCollectionTime();
                    if (time > 0) {
                        ms += time;
                    }
                }
            }
        }

        return ms;
    }

    /**
     * A null array counts as not containing the name; null elements never match because equals is
     * called on name.
     */
    private static boolean contains(final String[] arr, final String name) {
        if (arr != null) {
            for (String s : arr) {
                if (name.equals(s)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Keeps the previous sample between runs so that each run measures only the interval since the
     * run before.
     */
    private final class UpdatePercentGCTask implements Runnable {
        private long lastCumulativeGCMillis;
        private long lastTimeNanos;

        UpdatePercentGCTask() {
            lastCumulativeGCMillis = getCurrentGCMillis();
            lastTimeNanos = System.nanoTime();
        }

        @Override
        public void run() {
            final long currentGCMillis = getCurrentGCMillis();
            final long currentNanos = System.nanoTime();
            final long currentTime = System.currentTimeMillis();

            // Example: 1500 ms of GC over 1e10 ns (10 s) gives 100e6 * 1500 / 1e10 = 15.0 percent.
            final double percentGC =
                    NANOS_PER_MILLI_MULT_100 *
                    ((double) (currentGCMillis - lastCumulativeGCMillis) /
                     (currentNanos - lastTimeNanos));

            // Publishes the start of the interval that just ended, which becomes the baseline for
            // the attribute getters.
            gcData = new GCData(lastCumulativeGCMillis, lastTimeNanos);
            // Reads each volatile once, so the whole decision uses consistent values.
            final double gcThreshold = percentTimeSpentInGCThreshold;
            final boolean lastOver = lastWasOverThreshold;
            final boolean overThreshold = gcThreshold > 0 &&
                                          percentGC > gcThreshold;
            // A notification is sent while over the limit, and once more on the first run after it
            // drops back. For example, with a threshold of 10, samples of 12, 14, 8 and 8 produce
            // initial, still, no-longer, and then nothing.
            boolean notify = gcThreshold > 0 && overThreshold || lastOver;
            if (notify) {
                final String notifType;
                final String msgId;
                if (overThreshold) {
                    if (!lastOver) {
                        notifType =
                                GC_THRESHOLD_EXCEEDED_INITIAL_NOTIF_TYPE;
                        msgId = "7";
                        lastWasOverThreshold = true;
                    } else {
                        notifType =
                                GC_THRESHOLD_EXCEEDED_STILL_NOTIF_TYPE;
                        msgId = "47";
                    }
                } else {
                    notifType = GC_THRESHOLD_EXCEEDED_NO_LONGER_NOTIF_TYPE;
                    msgId = "48";
                    lastWasOverThreshold = false;
                }
                // Carries this MBean's object name, a sequence number from MBeanUtilities and a
                // localized message formatted with the percentage.
                final Notification notification = new Notification(
                        notifType, getObjectName(),
                        MBeanUtilities.getNotificationSequenceNumber(),
                        MBeanUtilities.formatMessage(RESOURCE.getString(msgId),
                                                     percentGC)
                );
                // The raw percentage is attached as a Double, so listeners can read the value
                // without parsing the message.
                notification.setUserData(percentGC);
                notificationEmitter.sendNotification(notification);
            }

            // Rolls the sample forward so the next run measures from this point.
            lastCumulativeGCMillis = currentGCMillis;
            lastTimeNanos = currentNanos;
        }
    }

    /**
     * Immutable pair replaced as a whole on each run, so readers never see a mix of two samples.
     */
    private static final class GCData {
        final long cumulativeGCMillis;
        final long timeNanos;

        GCData(final long cumulativeGCMillis, final long timeNanos) {
            this.cumulativeGCMillis = cumulativeGCMillis;
            this.timeNanos = timeNanos;
        }
    }
}
