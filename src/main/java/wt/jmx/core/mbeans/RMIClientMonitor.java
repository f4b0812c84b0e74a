/*
 * Publishes statistics on outgoing RMI calls from RMICallRegistrar.registrar as an MBean: active
 * and total call counts, total and average call time, and a "recent" composite snapshot. A
 * periodic task builds the recent figures. Each run of UpdateTask publishes its previous sample as
 * rmiData and then takes a fresh one. getRecentCallData subtracts rmiData from the current totals.
 * onStart starts the task and onStop stops it; until the first run, rmiData is null, so
 * RecentCallData reads as null.
 */
package wt.jmx.core.mbeans;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.rmi.RMICallRegistrar;

public final class RMIClientMonitor extends SelfAwareMBean implements RMIClientMonitorMBean {

    public static final String[][] OBJECT_NAME_POSTFIX = { { "wt.subsystem", "Monitors" }, { "wt.monitorType", "RMICalls" } };

    /**
     * Rethrows the checked NotCompliantMBeanException as IllegalArgumentException, so callers need
     * not declare it.
     */
    public static RMIClientMonitor newRMIClientMonitor() {
        try {
            return new RMIClientMonitor();
        } catch (NotCompliantMBeanException e) { throw new IllegalArgumentException(e); }
    }

    public RMIClientMonitor() throws NotCompliantMBeanException { super(RMIClientMonitorMBean.class); }

    @Override
    protected MBeanInfo createMBeanInfo(MBeanInfo existingMBeanInfo) {
        // The interface types RecentCallData only as CompositeData. This maps that attribute to
        // the composite type built below and lets MBeanUtilities.fixOpenMBeanAttrInfo apply it to
        // the superclass's info.
        Map<String,OpenType<?>> fieldOpenTypeOverrides = Collections.singletonMap("RecentCallData", RMI_STATS_DATA_TYPE);
        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(existingMBeanInfo), fieldOpenTypeOverrides);
    }

    @Override
    public String[][] getObjectNameSuffix() { return OBJECT_NAME_POSTFIX; }

    @Override
    public int getActiveCalls() { return RMICallRegistrar.registrar.getActiveCalls(); }

    @Override
    public long getTotalCalls() { return RMICallRegistrar.registrar.getTotalCalls(); }

    long getTotalCallNanos() { return RMICallRegistrar.registrar.getTotalElapsedNanos(); }

    @Override
    public double getTotalCallSeconds() { return getTotalCallNanos() / NANOS_PER_SECOND; }

    /**
     * Double divided by long, so zero calls yields NaN (or Infinity when time is nonzero) rather
     * than an exception.
     */
    @Override
    public double getAverageCallSeconds() { return getTotalCallSeconds() / getTotalCalls(); }

    @Override
    public int getRecentIntervalSeconds() { return updateTask.getTaskIntervalSeconds(); }

    @Override
    public void setRecentIntervalSeconds(int recentIntervalSeconds) {
        updateTask.setTaskIntervalSeconds(recentIntervalSeconds);
    }

    @Override
    public CompositeData getRecentCallData() throws OpenDataException {
        // Reads the volatile field once, so every value below comes from one snapshot even if the
        // task replaces it meanwhile.
        RmiData rmiData = this.rmiData;
        if (rmiData == null) { return null; }
        // Wall-clock millis only label the end time; the elapsed span uses nanoTime, which is
        // monotonic.
        long currMilli = System.currentTimeMillis();
        long currNano = System.nanoTime();
        long totalCalls = getTotalCalls();
        long totalNanos = getTotalCallNanos();
        // Example: a snapshot of 100 calls and 5e9 call nanos taken 60e9 nanos ago, with current
        // totals of 160 and 8e9, gives 60 calls, 3.0 call seconds, 1.0 calls per second and 0.05
        // average seconds.
        return getRmiStatsData(rmiData.milliTime, currMilli, currNano - rmiData.nanoTime, totalCalls - rmiData.calls,
            totalNanos - rmiData.callNanos);
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateTask.start();
    }

    @Override
    protected void onStop() {
        updateTask.stop();
        super.onStop();
    }

    private final class UpdateTask implements Runnable {

        private long lastMillis;
        private long lastNanos;
        private long lastCalls;
        private long lastCallNanos;

        /**
         * Sampling at creation gives the first run a baseline to publish.
         */
        UpdateTask() { updateFields(); }

        @Override
        public void run() {
            // Publishes the previous sample, so the window reaches one interval back. With runs
            // every 60 seconds after creation at t=0, a read at t=90 covers t=0 to t=90.
            rmiData = new RmiData(lastMillis, lastNanos, lastCalls, lastCallNanos);
            updateFields();
        }

        private void updateFields() {
            lastMillis = System.currentTimeMillis();
            lastNanos = System.nanoTime();
            lastCalls = getTotalCalls();
            lastCallNanos = getTotalCallNanos();
        }
    }

    private static final class RmiData {

        final long milliTime;
        final long nanoTime;
        final long calls;
        final long callNanos;

        RmiData(long milliTime, long nanoTime, long calls, long callNanos) {
            this.milliTime = milliTime;
            this.nanoTime = nanoTime;
            this.calls = calls;
            this.callNanos = callNanos;
        }
    }

    private CompositeData getRmiStatsData(long startMilli, long endMilli, long elapsedNanos, long calls,
        long totalCallNanos) throws OpenDataException {
        double totalCallSeconds = totalCallNanos / NANOS_PER_SECOND;
        double elapsedSeconds = elapsedNanos / NANOS_PER_SECOND;
        // Values must follow RMI_STATS_DATA_TYPE_ITEMS order and match its open types, or
        // CompositeDataSupport throws OpenDataException.
        return new CompositeDataSupport(RMI_STATS_DATA_TYPE, RMI_STATS_DATA_TYPE_ITEMS, new Object[] {
            new Date(startMilli), new Date(endMilli), elapsedSeconds, calls, totalCallSeconds, calls / elapsedSeconds,
            totalCallSeconds / calls } );
    }

    /**
     * Static initializers run in textual order, and the composite type below reads its
     * descriptions from this bundle, so this must come first.
     */
    private static final ResourceBundle RESOURCE;
    static {
        RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    }

    private static final String[] RMI_STATS_DATA_TYPE_ITEMS = {
        "startTime", "endTime", "elapsedSeconds", "calls", "totalCallSeconds", "callsPerSecond", "averageCallSeconds",
    };
    private static final CompositeType RMI_STATS_DATA_TYPE;
    static {
        try {
            // Names, descriptions and open types are parallel arrays of seven. A missing key or an
            // OpenDataException aborts class initialization.
            RMI_STATS_DATA_TYPE = new CompositeType(RMIClientMonitor.class.getName() + ".rmiStatsDataType",
                RESOURCE.getString("71"), RMI_STATS_DATA_TYPE_ITEMS,
                new String[] {
                    RESOURCE.getString("66"), RESOURCE.getString("67"), RESOURCE.getString("70"),
                    RESOURCE.getString("72"), RESOURCE.getString("73"), RESOURCE.getString("122"),
                    RESOURCE.getString("74")
                },
                new OpenType<?>[] {
                    SimpleType.DATE, SimpleType.DATE, SimpleType.DOUBLE, SimpleType.LONG, SimpleType.DOUBLE,
                    SimpleType.DOUBLE, SimpleType.DOUBLE
                } );
        } catch (OpenDataException e) { throw new ExceptionInInitializerError(e); }
    }

    private static final double NANOS_PER_SECOND = 1E9;

    /**
     * createTask supplies a new UpdateTask; RecentIntervalSeconds reads and sets this task's
     * interval.
     */
    private final PeriodicTaskSupport updateTask = new PeriodicTaskSupport(60) {

        @Override
        protected Runnable createTask() { return new UpdateTask(); }

    };

    /**
     * Written by the task thread and read by JMX callers; volatile so readers see the latest
     * snapshot. Null until the first run.
     */
    volatile RmiData rmiData;
}
