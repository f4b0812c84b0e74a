/*
 * Watches JVM memory and turns what it sees into JMX notifications on its own broadcaster.
 * Percentages set through the MBean become byte thresholds on the old-generation,
 * perm-gen/metaspace and code-cache pools. The platform memory MXBean's notifications arrive in
 * handleNotification, are checked against those percentages, re-sent, and their pools recorded so
 * the periodic BackgroundTask can later announce when usage drops back. That task, a daemon
 * GC-baiting thread and handleNotification all run the overall heap checks: a percent-of-heap
 * threshold and a minimum free-heap byte threshold whose failure halts the JVM. onStart sets all
 * of this up and onStop tears it down in reverse.
 */
package wt.jmx.core.mbeans;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.util.ThrowableUtils;

/**
 * Implementation of <CODE>{@link MemoryMonitorMBean}</CODE>.
 */
@SuppressWarnings("WeakerAccess")
public final class MemoryMonitor extends SelfAwareMBean
    implements MemoryMonitorMBean, NotificationListener, NotificationEmitter
{
    /** ObjectName's will have "wt.subsystem=Monitors,wt.monitorType=Memory" appended to them */
    public static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Monitors"}, {"wt.monitorType", "Memory"}};
    
    /**
     * Groups notification types per MBeanNotificationInfo; this group is published at index 0 of
     * notificationInfos and holds the three states sent by sendHeapNotifIfApprop.
     */
    private static final String[] PERCENT_HEAP_TE_NOTIF_TYPES = {
        HEAP_PERC_USAGE_TE_INITIAL_NOTIF_TYPE,
        HEAP_PERC_USAGE_TE_STILL_NOTIF_TYPE,
        HEAP_PERC_USAGE_TE_NO_LONGER_NOTIF_TYPE
    };
    
    /**
     * The three minimum-free-heap states emitted by ensureMinHeapAvailable through
     * sendMinHeapAvailNotification, published at index 1 of notificationInfos.
     */
    private static final String[] MIN_HEAP_NOT_AVAIL_NOTIF_TYPES = {
        MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_TYPE,
        MIN_HEAP_NOT_AVAIL_NOTIF_TYPE,
        MIN_HEAP_NOT_AVAIL_NO_LONGER_NOTIF_TYPE
    };
    
    /**
     * Only the no-longer-exceeded pool types are declared here, at index 2; the exceeded pool
     * notifications are the platform memory MXBean's own, re-sent by handleNotification and
     * described by the inherited entries copied in after index 2.
     */
    private static final String[] MEMORY_POOL_TE_NO_LONGER_NOTIF_TYPES = {
        MEMORY_POOL_USAGE_TE_NO_LONGER_NOTIF_TYPE,
        MEMORY_POOL_COLL_USAGE_TE_NO_LONGER_NOTIF_TYPE
    };
    
    private static final String CLASSNAME = MemoryMonitor.class.getName();
    
    /**
     * Message texts are looked up by numeric string keys and passed through
     * MBeanUtilities.formatMessage before they go into notifications or exceptions.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    
    private static final Map<String, MemoryPoolMXBean> memoryPoolToMBeanMap = new HashMap<>();
    
    static {
        //Get static reference to all memory pools, keyed by pool name
        ManagementFactory.getMemoryPoolMXBeans()
            .forEach(m -> memoryPoolToMBeanMap.put(m.getName(), m));
    } 
    
    private static final MemoryMXBean MEMORY_MBEAN;
    private static final ObjectName MEMORY_MBEAN_OBJECT_NAME;
    static {
        MEMORY_MBEAN = ManagementFactory.getMemoryMXBean();
        try {
            // Turning a failure into ExceptionInInitializerError makes the class fail to load, so
            // later code uses MEMORY_MBEAN_OBJECT_NAME without a null check.
            MEMORY_MBEAN_OBJECT_NAME = new ObjectName(ManagementFactory.MEMORY_MXBEAN_NAME);
        } catch (Exception e) {throw new ExceptionInInitializerError(e);}
    }
    
    /**
     * Assigned in the static block after MemoryPoolType, so it holds whatever pool name the
     * OLD_GEN constant's lookup settled on.
     */
    static final String OLD_GEN_NAME; 
    
    /**
     * Lets callers create the monitor without handling the checked NotCompliantMBeanException,
     * which is rethrown wrapped in an IllegalArgumentException.
     */
    public static MemoryMonitor newMemoryMonitor() {
        try {
            return new MemoryMonitor();
        } catch (NotCompliantMBeanException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Constructs the monitor. Listening for memory notifications and the
     * background checks begin when the MBean is started.
     *
     * @throws NotCompliantMBeanException if unable to expose as MBean
     */
    public MemoryMonitor() throws NotCompliantMBeanException {
        // Declares MemoryMonitorMBean as the management interface; no listener, thread or
        // threshold is set up here, that waits for onStart.
        super(MemoryMonitorMBean.class);
        // A separate broadcaster, so listeners of this monitor are kept apart from those of the
        // platform memory MXBean whose notifications it re-sends.
        notificationEmitter = new NotificationBroadcasterSupport();
        logger = LogR.getLogger(CLASSNAME);
    }

    @Override
    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX;
    }

    /**
     * Started in onStart and stopped in onStop; createTask hands it a new BackgroundTask, and its
     * interval is read and changed through getCheckIntervalSeconds and setCheckIntervalSeconds.
     */
    private final PeriodicTaskSupport backgroundTask = new PeriodicTaskSupport(20) {
        @Override
        protected Runnable createTask() {
            return new BackgroundTask();
        }
    };
    
    private final NotificationBroadcasterSupport notificationEmitter;
    
    /**
     * Guards the read-compare-update of lastHeapUsageWasOverThreshold in sendHeapNotifIfApprop,
     * which the background task, the baiter thread and handleNotification can reach at the same
     * moment.
     */
    private final Object heapUsageComparisonLock = new Object();
    
    private final Logger logger;
    
    /**
     * Static, so every MemoryMonitor in the JVM shares these locks and the flag: at most one test
     * allocation runs at a time, and once one has failed the others stop allocating.
     */
    private static final Object testAllocationLock = new Object();
    private static final Object euthanizationLock = new Object();
    /**
     * Set when a test allocation throws OutOfMemoryError and not reset anywhere in this class;
     * euthanizeJvm halts the JVM right after.
     */
    private static volatile boolean inOutOfMemoryCondition;
    
    /**
     * Pools whose current-usage (this set) or collection-usage (next set) notification was
     * accepted by handleNotification. Synchronized sets, because handleNotification adds from the
     * notification thread while sendOtherNoLongerExceededNotifications iterates and removes from
     * the background task.
     */
    private final Set<MemoryPoolType> usageThresholdsExceeded = Collections.synchronizedSet(EnumSet.noneOf(MemoryPoolType.class));
    private final Set<MemoryPoolType> collUsageThresholdsExceeded = Collections.synchronizedSet(EnumSet.noneOf(MemoryPoolType.class));
    
    /**
     * Either this flag or a positive minAvailableHeapThreshold keeps the baiter running, as
     * shouldBaitGC combines the two.
     */
    private volatile boolean gcBaitingEnabled; 
    
    /**
     * Read and written only inside the synchronized startBaiting and stopBaiting, so the monitor
     * on this object keeps it consistent; null means no baiter is running or the last one was just
     * told to stop.
     */
    private Thread gcBaitingThread;
        
    /**
     * Bytes of free heap that must stay available; zero or a negative value turns off the check in
     * ensureMinHeapAvailable. Being an int, it tops out at Integer.MAX_VALUE bytes.
     */
    private volatile int minAvailableHeapThreshold; 
    
    /**
     * When true, every heap check while usage stays over the threshold sends a still-exceeded
     * notification, not just the background task's forced checks.
     */
    private volatile boolean noisyStillExceededNotifications;
    
    /**
     * Pool percentages run from 0 to 100 through validatePercentage; 0 means off, because
     * reapplyUsageThresholdPercentages, handleNotification and
     * sendOtherNoLongerExceededNotifications all skip a threshold of 0.
     */
    private volatile double oldGenPercentUsageThreshold;
    
    private volatile double oldGenPercentCollUsageThreshold;
    
    private volatile double permGenPercentUsageThreshold;

    private volatile double permGenPercentCollUsageThreshold;
    
    private volatile double codeCachePercentUsageThreshold;
    
    /**
     * Unlike the pool percentages this sets no JVM threshold; it is compared with whole-heap usage
     * from MemoryMXBean each time sendHeapNotifIfApprop runs.
     */
    private volatile double heapPercentUsageThreshold; 
    
    /**
     * True from an initial-exceeded heap notification until the matching no-longer-exceeded one;
     * written only while heapUsageComparisonLock is held.
     */
    private volatile boolean lastHeapUsageWasOverThreshold;

    @Override
    public double getOldGenPercentUsageThreshold() {
        return oldGenPercentUsageThreshold;
    }

    /**
     * Stores the percentage, then writes the matching byte threshold to the old-generation pool,
     * so the JVM itself raises usage-threshold notifications that reach handleNotification.
     */
    @Override
    public synchronized void setOldGenPercentUsageThreshold(final double oldGenPercentUsageThreshold) {
        validatePercentage(oldGenPercentUsageThreshold);
        this.oldGenPercentUsageThreshold = oldGenPercentUsageThreshold;
        setUsageThresholdByPercentage(
            MemoryPoolType.OLD_GEN.getMemoryPoolMXBean(),
            oldGenPercentUsageThreshold, MemoryUsageType.CURRENT);
    }
    
    /**
     * Accepts 0 through 100 inclusive; anything outside throws IllegalArgumentException with the
     * message under resource key "18".
     */
    private static void validatePercentage(final double percentage) {
        if(percentage < 0 | percentage > 100) {
            throw new IllegalArgumentException(RESOURCE.getString("18"));
        }
    }
    
    private static void setUsageThresholdByPercentage(
        final MemoryPoolMXBean memPoolMBean, final double percent,
        final MemoryUsageType type)
    {
        // A null pool or a pool without a defined maximum gives -1, and the JVM threshold is left
        // as it was, since no byte value can be derived from a percentage.
        final long usageBytes = getMaxUsage(memPoolMBean);
        if(usageBytes < 0) {
            return;
        }
        // Example: a pool maximum of 1,000,000,000 bytes at 80 percent gives
        // Math.round(1,000,000,000 * 0.8) = 800,000,000 bytes.
        type.setUsageThreshold(
            memPoolMBean, Math.round(usageBytes * (percent / 100)));
    }
    
    /**
     * Each constant finds its pool once, when the enum is initialized: it tries its known names in
     * order, then for OLD_GEN and PERM_GEN a type or name heuristic, then a fixed default, and
     * caches the MXBean under that name, which is null if the default names no existing pool.
     */
    private enum MemoryPoolType {
        OLD_GEN() {
            // Field initializers in an enum constant body run in textual order, so this array has
            // to stay above the name field whose initializer reads it.
            private final String[] POTENTIAL_OLD_GEN_NAMES = {
                "PS Old Gen", "Tenured Gen",  "CMS Old Gen", "G1 Old Gen",
                "Java heap"
            };
            private final String OLD_GEN_NAME = getOldGenPoolName();
            // Null when no pool carries the resolved name; every use goes through getMaxUsage or
            // getPercentMemoryUsage, which both handle null.
            private final MemoryPoolMXBean memPoolMXBean =
                memoryPoolToMBeanMap.get(OLD_GEN_NAME);
        
            @SuppressWarnings("DuplicatedCode")
            private String getOldGenPoolName() {
                for (int i = 0, len = POTENTIAL_OLD_GEN_NAMES.length; i < len; i++) {
                    final String potentialName = POTENTIAL_OLD_GEN_NAMES[i];
                    if(memoryPoolToMBeanMap.get(potentialName) != null) {
                        return potentialName;
                    }
                }
                // Reached only when none of the listed names exists: takes the first heap pool
                // that supports usage thresholds in HashMap iteration order, which is unspecified,
                // so with several such pools any of them may be picked.
                for(MemoryPoolMXBean oldGenBean : memoryPoolToMBeanMap.values()) {
                    if(isOldGenPool(oldGenBean)) {
                        return oldGenBean.getName();
                    }
                }
                return "Tenured Gen"; //default value if not found
            }
        
            private boolean isOldGenPool(final MemoryPoolMXBean memPool) {
                return memPool != null && memPool.getType() == MemoryType.HEAP
                    && memPool.isUsageThresholdSupported();
            }

            @Override
            final String getName() {
                return OLD_GEN_NAME;
            }

            @Override
            final MemoryPoolMXBean getMemoryPoolMXBean() {
                return memPoolMXBean;
            }

            @Override
            final double getPercentThreshold(final MemoryMonitor monitor, final boolean coll) {
                // The enum is static, so the monitor whose thresholds are read has to be passed
                // in; coll selects the collection-usage percentage.
                return coll ? monitor.oldGenPercentCollUsageThreshold : monitor.oldGenPercentUsageThreshold;
            }
            
        },
        PERM_GEN() {
            // Metaspace is tried first, so on a JVM that has that pool it stands in for the
            // permanent generation.
            private final String[] POTENTIAL_PERM_GEN_NAMES = {
                "Metaspace",
                "PS Perm Gen", "Perm Gen", "CMS Perm Gen", "G1 Perm Gen",
                "class storage"
            };
            private final String PERM_GEN_NAME = getPermGenPoolName();
            private final MemoryPoolMXBean memPoolMXBean =
                memoryPoolToMBeanMap.get(PERM_GEN_NAME);
        
            @SuppressWarnings("DuplicatedCode")
            private String getPermGenPoolName() {
                for (int i = 0; i < POTENTIAL_PERM_GEN_NAMES.length; i++) {
                    final String potentialName = POTENTIAL_PERM_GEN_NAMES[i];
                    if(memoryPoolToMBeanMap.get(potentialName) != null) {
                        return potentialName;
                    }
                }
                // Substring match after the exact names fail, taking the first matching pool in
                // HashMap iteration order.
                for(String memoryPoolName : memoryPoolToMBeanMap.keySet()) {
                    if(memoryPoolName.contains("Metaspace") || memoryPoolName.contains("Perm Gen")) {
                        return memoryPoolName; //most likely "Metaspace" or "*Perm Gen"
                    }
                }
                return "Perm Gen"; //default value if not found
            }
        
            @Override
            final String getName() {
                return PERM_GEN_NAME;
            }

            @Override
            final MemoryPoolMXBean getMemoryPoolMXBean() {
                return memPoolMXBean;
            }

            @Override
            final double getPercentThreshold(final MemoryMonitor monitor, final boolean coll) {
                return coll ? monitor.permGenPercentCollUsageThreshold : monitor.permGenPercentUsageThreshold;
            }
        
        },
        CODE_CACHE() {
            private final String[] POTENTIAL_CODE_CACHE_POOL_NAMES = {
                "Code Cache", "JIT code cache"
            };
            
            private final String CODE_CACHE_NAME = getCodeCachePoolName();
            
            private final MemoryPoolMXBean memPoolMXBean =
                memoryPoolToMBeanMap.get(CODE_CACHE_NAME);
        
            @SuppressWarnings("DuplicatedCode")
            private String getCodeCachePoolName() {
                // Only exact names are tried for the code cache; there is no heuristic fallback
                // before the default.
                for (int i = 0, len = POTENTIAL_CODE_CACHE_POOL_NAMES.length; i < len; i++) {
                    final String potentialName = POTENTIAL_CODE_CACHE_POOL_NAMES[i];
                    if(memoryPoolToMBeanMap.get(potentialName) != null) {
                        return potentialName;
                    }
                }
                return "Code Cache"; //default value if not found
            }
        
            @Override
            final String getName() {
                return CODE_CACHE_NAME;
            }

            @Override
            final MemoryPoolMXBean getMemoryPoolMXBean() {
                return memPoolMXBean;
            }

            @Override
            final double getPercentThreshold(final MemoryMonitor monitor, final boolean coll) {
                // Returning 0 makes every caller treat the collection-usage check as switched off
                // for this pool.
                return coll ? 0 : monitor.codeCachePercentUsageThreshold; //no collection threshold for the code cache
            }
            
        };
        
        abstract String getName();
        
        abstract MemoryPoolMXBean getMemoryPoolMXBean();
        
        /**
         * Returns the configured percentage for this pool, 0 when the check is off.
         */
        abstract double getPercentThreshold(MemoryMonitor monitor, boolean coll);
    }
    
    private static final Map<String,MemoryPoolType> poolNameToMemoryPoolTypeMap;
    
    static {
        // First use of MemoryPoolType, so the enum's pool lookups run here, after
        // memoryPoolToMBeanMap has been filled.
        OLD_GEN_NAME = MemoryPoolType.OLD_GEN.getName();
        
        final MemoryPoolType[] memoryPoolTypes = MemoryPoolType.values();
        // Reverse index from resolved pool name to type, used by handleNotification to map the
        // pool name inside a JVM memory notification; names not found there are ignored.
        poolNameToMemoryPoolTypeMap = MBeanUtilities.newHashMap(memoryPoolTypes.length, 0.333f);
        for(final MemoryPoolType memoryPoolType : memoryPoolTypes) {
            poolNameToMemoryPoolTypeMap.put(memoryPoolType.getName(), memoryPoolType);
        }
    }
    
    /**
     * Picks which MemoryUsage of a pool is read, or which JVM threshold is written, so the same
     * percentage code serves all three kinds.
     */
    private enum MemoryUsageType {
        CURRENT {
            @Override
            final MemoryUsage getMemoryUsage(final MemoryPoolMXBean memPool) {
                return memPool.getUsage();
            }
            @Override
            final void setUsageThreshold (final MemoryPoolMXBean memPool, final long threshold) {
                memPool.setUsageThreshold(threshold);
            }
        },
        COLLECTION {
            @Override
            final MemoryUsage getMemoryUsage(final MemoryPoolMXBean memPool) {
                // MemoryPoolMXBean.getCollectionUsage returns null for pools without collection
                // usage, and getPercentageUsage then yields NaN.
                return memPool.getCollectionUsage();
            }
            @Override
            final void setUsageThreshold (final MemoryPoolMXBean memPool, final long threshold) {
                // Pools without collection-usage thresholds are skipped quietly, so a collection
                // percentage set for them is only stored.
                if(memPool.isCollectionUsageThresholdSupported()) {
                    memPool.setCollectionUsageThreshold(threshold);
                }
            }
        },
        PEAK {
            @Override
            final MemoryUsage getMemoryUsage(final MemoryPoolMXBean memPool) {
                return memPool.getPeakUsage();
            }
            @Override
            final void setUsageThreshold (final MemoryPoolMXBean memPool, final long threshold) {
                // Peak usage has no JVM threshold; PEAK is used only for reading.
                throw new UnsupportedOperationException();
            }
        };
        
        abstract MemoryUsage getMemoryUsage (final MemoryPoolMXBean memPool);
        
        abstract void setUsageThreshold (final MemoryPoolMXBean memPool, final long threshold);
    }
    
    /**
     * @param bean null allowed
     * 
     * @return -1 if no max or bean null
     */
    private static long getMaxUsage(final MemoryPoolMXBean bean) {
        if(bean == null) {
            return -1;
        }
        
        final MemoryUsage memUsage = bean.getUsage();
        
        // MemoryUsage.getMax is already -1 when the maximum is undefined, so callers' "< 0" checks
        // cover both a null pool and an undefined maximum.
        return memUsage == null ? -1 : memUsage.getMax();
    }
    
    @Override
    public double getOldGenPercentUsage() {
        return getPercentMemoryUsage(
            MemoryPoolType.OLD_GEN.getMemoryPoolMXBean(),
            MemoryUsageType.CURRENT);
    }
    
    private double getPercentMemoryUsage(
        final MemoryPoolMXBean memPoolMXBean, final MemoryUsageType type)
    {
        // NaN instead of an exception, so a pool that could not be found simply reads as NaN
        // through the MBean attributes.
        if(memPoolMXBean == null) {
            return Double.NaN;
        }
        
        return getPercentageUsage(type.getMemoryUsage(memPoolMXBean));
    }
    
    private static double getPercentageUsage(final MemoryUsage memUsage) {
        if(memUsage == null) {
            return Double.NaN;
        }
        
        // An undefined maximum (-1) gives NaN rather than a negative percentage.
        final long max = memUsage.getMax();
        if(max < 0) {
            return Double.NaN;
        }
        
        // Example: 750,000,000 bytes used of a 1,000,000,000-byte maximum gives 0.75 * 100.0 =
        // 75.0.
        return (memUsage.getUsed() / (double) max) * 100.0;
    }
    
    @Override
    public double getOldGenPercentCollUsageThreshold() {
        return oldGenPercentCollUsageThreshold;
    }

    @Override
    public synchronized void setOldGenPercentCollUsageThreshold(final double oldGenPercentCollUsageThreshold) {
        validatePercentage(oldGenPercentCollUsageThreshold);
        this.oldGenPercentCollUsageThreshold = oldGenPercentCollUsageThreshold;
        setUsageThresholdByPercentage(MemoryPoolType.OLD_GEN.getMemoryPoolMXBean(), oldGenPercentCollUsageThreshold, MemoryUsageType.COLLECTION);
    }

    @Override
    public double getOldGenPercentCollUsage() {
        return getPercentMemoryUsage(MemoryPoolType.OLD_GEN.getMemoryPoolMXBean(), MemoryUsageType.COLLECTION);
    }

    @Override
    public double getOldGenPercentUsagePeak() {
        return getPercentMemoryUsage(MemoryPoolType.OLD_GEN.getMemoryPoolMXBean(), MemoryUsageType.PEAK);
    }

    @Override
    public double getHeapPercentUsageThreshold() {
        return heapPercentUsageThreshold;
    }

    /**
     * Only stores the value; it takes effect the next time sendHeapNotifIfApprop runs.
     */
    @Override
    public void setHeapPercentUsageThreshold(final double heapPercentUsageThreshold) {
        validatePercentage(heapPercentUsageThreshold);
        this.heapPercentUsageThreshold = heapPercentUsageThreshold;
    }

    @Override
    public double getHeapPercentUsage() {
        // Whole-heap percentage; NaN when the heap maximum is undefined.
        return getPercentageUsage(MEMORY_MBEAN.getHeapMemoryUsage());
    }
    
    @Override
    public double getPermGenPercentUsageThreshold() {
        return permGenPercentUsageThreshold;
    }

    @Override
    public synchronized void setPermGenPercentUsageThreshold(double permGenPercentUsageThreshold) {
        validatePercentage(permGenPercentUsageThreshold);
        this.permGenPercentUsageThreshold = permGenPercentUsageThreshold;
        setUsageThresholdByPercentage(MemoryPoolType.PERM_GEN.getMemoryPoolMXBean(), permGenPercentUsageThreshold, MemoryUsageType.CURRENT);
    }

    @Override
    public double getPermGenPercentUsage() {
        return getPercentMemoryUsage(MemoryPoolType.PERM_GEN.getMemoryPoolMXBean(), MemoryUsageType.CURRENT);
    }

    @Override
    public double getPermGenPercentCollUsageThreshold() {
        return permGenPercentCollUsageThreshold;
    }

    @Override
    public synchronized void setPermGenPercentCollUsageThreshold(double permGenPercentCollUsageThreshold) {
        validatePercentage(permGenPercentCollUsageThreshold);
        this.permGenPercentCollUsageThreshold = permGenPercentCollUsageThreshold;
        setUsageThresholdByPercentage(MemoryPoolType.PERM_GEN.getMemoryPoolMXBean(), permGenPercentCollUsageThreshold, MemoryUsageType.COLLECTION);
    }

    @Override
    public double getPermGenPercentCollUsage() {
        return getPercentMemoryUsage(MemoryPoolType.PERM_GEN.getMemoryPoolMXBean() , MemoryUsageType.COLLECTION);
    }

    @Override
    public double getPermGenPercentUsagePeak() {
        return getPercentMemoryUsage(MemoryPoolType.PERM_GEN.getMemoryPoolMXBean(), MemoryUsageType.PEAK);
    }
    
    @Override
    public double getCodeCachePercentUsageThreshold() {
        return codeCachePercentUsageThreshold;
    }

    /**
     * The code cache gets only a current-usage threshold; its collection percentage is always 0.
     */
    @Override
    public void setCodeCachePercentUsageThreshold(double codeCachePercentUsageThreshold) {
        validatePercentage(codeCachePercentUsageThreshold);
        this.codeCachePercentUsageThreshold = codeCachePercentUsageThreshold;
        setUsageThresholdByPercentage(MemoryPoolType.CODE_CACHE.getMemoryPoolMXBean(), codeCachePercentUsageThreshold, MemoryUsageType.CURRENT);
    }
 
    @Override
    public double getCodeCachePercentUsage() {
        return getPercentMemoryUsage(MemoryPoolType.CODE_CACHE.getMemoryPoolMXBean(), MemoryUsageType.CURRENT);
    }

    @Override
    public double getCodeCachePercentUsagePeak() {
        return getPercentMemoryUsage(MemoryPoolType.CODE_CACHE.getMemoryPoolMXBean(), MemoryUsageType.PEAK);
    }

    @Override
    public int getMinAvailableHeapThreshold() {
        return minAvailableHeapThreshold;
    }

    /**
     * Only a change across zero, from off to on or back, starts or stops the baiter. Example: 0 to
     * 1,048,576 starts it once the MBean is started; 1,048,576 to 2,097,152 just changes the
     * value, which ensureMinHeapAvailable re-reads on its next pass.
     */
    @Override
    public synchronized void setMinAvailableHeapThreshold(final int minAvailableHeapThreshold) {
        final int previousMinAvailableHeapThreshold = this.minAvailableHeapThreshold;
        this.minAvailableHeapThreshold = minAvailableHeapThreshold;
        
        if((previousMinAvailableHeapThreshold > 0) != (minAvailableHeapThreshold > 0)) {
            if(shouldBaitGC()) {
                startBaiting();
            } else {
                stopBaiting();
            }
        }
    }

    @Override
    public double getMinAvailableHeapPercThreshold() {
        // Example: 104,857,600 bytes with a maxMemory of 1,073,741,824 gives 9.765625 percent.
        return ((double) minAvailableHeapThreshold) / Runtime.getRuntime().maxMemory() * 100.0;
    }

    @Override
    public void setMinAvailableHeapPercThreshold(final double percent) {
        // Example: 10 percent of 4,294,967,296 bytes rounds to 429,496,730; 60 percent would be
        // 2,576,980,378, above Integer.MAX_VALUE, so 2,147,483,647 is stored instead.
        final long minFreeBytes =
            Math.round((percent / 100.0) * Runtime.getRuntime().maxMemory());
        
        setMinAvailableHeapThreshold(minFreeBytes <= Integer.MAX_VALUE ? (int) minFreeBytes : Integer.MAX_VALUE);
    }

    @Override
    public boolean isGCBaitingEnabled() {
        return gcBaitingEnabled;
    }

    /**
     * Acts only on a real change. Turning baiting off leaves the thread running while
     * minAvailableHeapThreshold is positive, because shouldBaitGC still holds.
     */
    @Override
    public synchronized void setGCBaitingEnabled(final boolean gcBaitingEnabled) {
        if(this.gcBaitingEnabled != gcBaitingEnabled) {
            this.gcBaitingEnabled = gcBaitingEnabled;
            if(shouldBaitGC()) {
                startBaiting();
            } else {
                stopBaiting();
            }
        }
    }
    
    private boolean shouldBaitGC() {
        return gcBaitingEnabled || minAvailableHeapThreshold > 0;
    }

    @Override
    public boolean isNoisyStillExceededNotifications() {
        return noisyStillExceededNotifications;
    }

    @Override
    public void setNoisyStillExceededNotifications(final boolean noisyStillExceededNotifications) {
        this.noisyStillExceededNotifications = noisyStillExceededNotifications;
    }

    @Override
    public int getCheckIntervalSeconds() {
        // The interval belongs to the background task, which runs the heap checks, reapplies pool
        // thresholds and sends the no-longer-exceeded pool notifications.
        return backgroundTask.getTaskIntervalSeconds();
    }

    @Override
    public void setCheckIntervalSeconds(final int oldGenCheckInterval) {
        backgroundTask.setTaskIntervalSeconds(oldGenCheckInterval);
    }

    /**
     * Listening starts first, then the periodic task; baiting requested through a setter is
     * started here too, with startBaiting still checking isStarted() itself.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startListeningToMemoryNotifications();
        backgroundTask.start();
        if(shouldBaitGC()) {
            startBaiting();
        }
    }
    
    @Override
    protected void onStop() {
        // Reverse of onStart: the baiter and the periodic task are stopped before the listener on
        // the platform memory MXBean is removed.
        stopBaiting();
        backgroundTask.stop();
        stopListeningToMemoryNotifications();
        super.onStop();
    }

    private void startListeningToMemoryNotifications() {
        try {
            // No filter or handback, so every notification of the platform memory MXBean reaches
            // handleNotification. A failure is only logged, leaving the background task and the
            // baiter as the sources of checks.
            MBeanRegistry.getMBeanServer()
                .addNotificationListener(MEMORY_MBEAN_OBJECT_NAME, this, null, null);
        } catch (final Exception e) {
            logger.error("Exception attempting to starting listening to memory notifications", e);
        }
    }
        
    private void stopListeningToMemoryNotifications() {
        try {
            MBeanRegistry.getMBeanServer()
                .removeNotificationListener(MEMORY_MBEAN_OBJECT_NAME, this, null, null);
        } catch (final Exception e) {
            logger.error("Exception attempting to stop listening to memory notifications", e);
        }
    }
    
    /**
     * A thread is created only when the MBean is started and none exists, so repeated calls leave
     * a single baiter; it is a daemon, so it does not keep the JVM alive.
     */
    private synchronized void startBaiting() {
        final Thread existingGcBaitingThread = gcBaitingThread;
        if(isStarted() && existingGcBaitingThread == null) {
            gcBaitingThread = new Thread(new GCBaiter(), "GC Baiter");
            gcBaitingThread.setDaemon(true);
            gcBaitingThread.start();
        }
    }
    
    private synchronized void stopBaiting() {
        final Thread existingGCBaitingThread = gcBaitingThread;
        if(existingGCBaitingThread != null) {
            // The interrupt wakes the baiter from baitQueue.remove() and ends its loop; the field
            // is cleared at once, without waiting for the thread to finish.
            existingGCBaitingThread.interrupt();
            gcBaitingThread = null;
        }
    }
    
    /**
     * Wakes after garbage collections: a softly reachable object is cleared at the collector's
     * discretion, and at the latest before an OutOfMemoryError, after which its reference is put
     * on baitQueue and remove() returns.
     */
    private final class GCBaiter implements Runnable {
        private final ReferenceQueue<Object> baitQueue = new ReferenceQueue<>();
        
        @SuppressWarnings("InfiniteLoopStatement")
        @Override
        public void run() {
            while(true) {
                @SuppressWarnings("unused")
                final SoftReference<Object> baitRef = new SoftReference<>(new Object(), baitQueue);
                
                try {
                    baitQueue.remove(); //Blocks until GC nibbles on the bait and returns a Reference
                } catch (final InterruptedException e) {
                    // An interrupt that lands while the checks run stays pending, and the next
                    // remove() throws at once, so stopBaiting also ends the thread in that case.
                    break;
                }
                
                // Passing false means a still-exceeded heap notification is sent from here only
                // when noisy notifications are on.
                checkOverallHeapThresholds(false); //If we get here the GC has picked the bait -> check for minimum available heap threshold
            }
        }

    }
    
    /**
     * One round of the periodic task: heap checks with still-exceeded notifications forced, pool
     * thresholds reapplied, then no-longer notifications first for current-usage pools and then
     * for collection-usage pools.
     */
    private final class BackgroundTask implements Runnable {
        @SuppressWarnings("RedundantThrows")
        @Override
        public void run() {
            reapplyThresholdsAndCheckOverallHeap(true);
            sendOtherNoLongerExceededNotifications(false);
            sendOtherNoLongerExceededNotifications(true);
        }
    }
    
    /**
     * Runs the heap checks first, then recomputes each pool's byte thresholds from its current
     * maximum so they match the configured percentages. handleNotification also calls it when a
     * JVM notification turns out not to exceed the percentage.
     */
    void reapplyThresholdsAndCheckOverallHeap(final boolean updateHeapPerThreshold) {
        checkOverallHeapThresholds(updateHeapPerThreshold);
        
        final MemoryPoolType[] memoryPoolTypes = MemoryPoolType.values();
        
        for(MemoryPoolType memoryPoolType : memoryPoolTypes) {
            reapplyUsageThresholdPercentages(
                memoryPoolType.getMemoryPoolMXBean(), memoryPoolType.getPercentThreshold(this, false),
                memoryPoolType.getPercentThreshold(this, true));
        }
    }
    
    private static void reapplyUsageThresholdPercentages(
        final MemoryPoolMXBean memPoolMBean,
        final double usageThresholdPercentage,
        final double collThresholdPercentage)
    {
        // A percentage of 0 means not configured; when both are 0 nothing is written and the pool
        // is not even read.
        final boolean threshold = usageThresholdPercentage > 0;
        final boolean collThreshold = collThresholdPercentage > 0;
        
        if(!(threshold || collThreshold)) {
            return;
        }
        
        // A null pool or one without a maximum gives nothing to derive, so its JVM thresholds stay
        // as they are.
        final long maxUsage = getMaxUsage(memPoolMBean);
        if(maxUsage < 0) {
            return;
        }
        
        if(threshold) {
            memPoolMBean.setUsageThreshold(
                Math.round(maxUsage * (usageThresholdPercentage / 100.0)));
        }
        if(collThreshold) {
            // Goes through COLLECTION so a pool without collection-usage thresholds is skipped
            // instead of rejecting the call.
            MemoryUsageType.COLLECTION.setUsageThreshold(memPoolMBean,
                Math.round(maxUsage * (collThresholdPercentage / 100.0)));
        }
    }
    
    /**
     * The minimum-free-heap check runs first, since it may halt the JVM, then the percent-of-heap
     * notification; the flag becomes forceNotificationFromRECTM.
     */
    void checkOverallHeapThresholds(final boolean initializeLaseOverThreshold) {
        ensureMinHeapAvailable();
        
        sendHeapNotifIfApprop(initializeLaseOverThreshold);
    }
    
    /**
     * Escalates in steps: below the minimum, collect and re-read; still below, send the initial
     * notification and collect again; still below, try allocating the whole minimum.
     * Runtime.freeMemory counts only free space in the heap committed so far, so the test
     * allocation, which may grow the heap, is what decides. A failed allocation ends in a halt;
     * otherwise a no-longer notification closes the episode.
     */
    private void ensureMinHeapAvailable() {
        try {
            int minHeapAvailableBefore = minAvailableHeapThreshold;
            if(minHeapAvailableBefore > 0
                && Runtime.getRuntime().freeMemory() < minHeapAvailableBefore)
            {
                System.gc();
                
                minHeapAvailableBefore = minAvailableHeapThreshold; //re-read, the threshold may have changed meanwhile
                
                if(minHeapAvailableBefore > 0
                    && Runtime.getRuntime().freeMemory() < minHeapAvailableBefore) //still don't have enough ...
                {
                    sendMinHeapAvailNotification(minHeapAvailableBefore, MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_TYPE);
                    
                    // Set only when the test allocation threw; the no-longer notification is sent
                    // in every other case, including when the second collection freed enough
                    // memory.
                    boolean availHeapTrippedThreshold = false;
                    System.gc();
                    
                    final int minHeapAvailableAfter = minAvailableHeapThreshold; //re-read, the threshold may have changed meanwhile
                    if(minHeapAvailableAfter > 0
                        && Runtime.getRuntime().freeMemory() < minHeapAvailableAfter) //still don't have enough ...
                    {
                        try {
                            testAllocateBytes(minHeapAvailableAfter);
                        } catch (final OutOfMemoryError e) {
                            try {
                                availHeapTrippedThreshold = true;
                                sendMinHeapAvailNotification(minHeapAvailableAfter, MIN_HEAP_NOT_AVAIL_NOTIF_TYPE);
                            } finally {
                                // In a finally block so the JVM is halted even if sending the
                                // notification throws.
                                euthanizeJvm(minHeapAvailableAfter);
                            }
                        }
                    }
                    
                    if(!availHeapTrippedThreshold) {
                        sendMinHeapAvailNotification(
                            minHeapAvailableAfter, MIN_HEAP_NOT_AVAIL_NO_LONGER_NOTIF_TYPE);
                    }
                }
            }
        } catch (final VirtualMachineError | ThreadDeath e) {
            // VirtualMachineError and ThreadDeath pass through instead of reaching the Error
            // handler below; OutOfMemoryError is a VirtualMachineError, so one thrown outside the
            // test allocation also propagates. Other Errors are logged and the check ends.
            throw e;
        } catch (final Error e) {
            logger.error("Error thrown while ensuring MinAvailableHeapThreshold bytes available on heap", e);
        }
    }
    
    /**
     * Returns at once, without allocating, when an earlier test already failed; the check is
     * repeated inside the lock for callers that waited while another test was failing.
     */
    private void testAllocateBytes(final int numBytes) {
        if(inOutOfMemoryCondition) {
            return;
        }
        
        synchronized (testAllocationLock) {
            if(inOutOfMemoryCondition) {
                return;
            }
            
            //Test whether this many bytes can be allocated now
            try {
                //noinspection unused,ResultOfMethodCallIgnored
                byte[] testAllocation = new byte[numBytes]; //Throws OOM if not enough contiguous free space
                // Drops the reference at once so the test array can be collected right away.
                testAllocation = null;
            } catch (OutOfMemoryError e) {
                // Set before rethrowing, so concurrent and later callers skip the allocation.
                inOutOfMemoryCondition = true;
                logger.fatal("Could not perform minimum threshold heap allocation of " + numBytes + " bytes");
                throw e;
            }
        }
    }
    
    /**
     * Holding euthanizationLock for the whole method makes a second caller wait here while the
     * first halts the JVM. It logs, then makes best-effort reflective calls to halt the server
     * manager and WTContext, logging or ignoring each failure; the outer finally runs
     * Runtime.halt(-1) whatever happened before, which stops the JVM without running shutdown
     * hooks.
     */
    private void euthanizeJvm(final int numBytes) {
        synchronized (euthanizationLock) {
            try {
            try {
                logger.fatal("Euthanizing JVM since less than " + numBytes + " bytes could be allocated on the heap");
            } finally {
                try {
                    //If this is a server manager, halt it via wt.manager.ServerManagerMain.halt()
                    final Class<?> srvManagerInstanceClass =
                        Class.forName("wt.manager.RemoteServerManager");
                    
                    // ServerFlag is a static field, hence the null receiver; the server manager is
                    // halted only when it reads true.
                    final boolean isServerInstance = srvManagerInstanceClass.getField("ServerFlag").getBoolean(null);
                    
                    if(isServerInstance) {
                        final Class<?> srvManagerMainClass = Class.forName("wt.manager.ServerManagerMain");
                        
                        try {
                            final Method haltMethod = srvManagerMainClass.getMethod("halt");
                            // halt is a static method, hence the null target.
                            haltMethod.invoke(null);
                        } catch (final Throwable propagatedError) { //Use Throwable so can rethrow unwrapped VirtualMachine errors
                            logger.error("Could not halt server manager",
                                ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(
                                    propagatedError));
                        }
                    }
                } catch (final Throwable t) {
                    //Ignore failures to check for or halt the server manager
                } finally {
                    //wt.util.WTContext.globalHalt()
                    try {
                        final Class<?> wtContextClass = Class.forName("wt.util.WTContext");
                        
                        try {
                            final Method globalHaltMethod = wtContextClass.getMethod("globalHalt");
                            globalHaltMethod.invoke(null);
                        } catch (final Throwable propagatedError) { //Use Throwable so can rethrow unwrapped VirtualMachine errors
                            logger.error("Could not halt WTContext",
                                ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(propagatedError));
                        }
                    } catch (final Throwable t) {
                        //Ignore failures to halt WTContext
                    }
                }
            }
            } finally {
                Runtime.getRuntime().halt(-1);
            }
        }
    }
    
    /**
     * @param forceNotificationFromRECTM true to send a "still exceeded" notification even when
     *                                   noisy still-exceeded notifications are disabled
     */
    private void sendHeapNotifIfApprop(final boolean forceNotificationFromRECTM) {
        // The decision is made under heapUsageComparisonLock and the notification is built and
        // sent after it is released, so listeners never run while holding the lock.
        final String notifType;
        final String messageKey;
        final double percBytesUsed;
        synchronized (heapUsageComparisonLock) {
            final double heapThreshold = heapPercentUsageThreshold;
            final boolean checkAgainstMax = heapThreshold > 0;
            
            final boolean lastOverThreshold = lastHeapUsageWasOverThreshold;
            
            // Nothing to do when the threshold is off and no exceeded state is open; if the
            // threshold is set to 0 while exceeded, overNow is false below and a no-longer
            // notification closes the state.
            if(!checkAgainstMax && !lastOverThreshold) {
                return;
            }
            
            final MemoryUsage heapMemUsage = MEMORY_MBEAN.getHeapMemoryUsage();
            
            percBytesUsed = getPercentageUsage(heapMemUsage);
            
            // NaN compares false, so an undefined heap maximum counts as not over the threshold.
            final boolean overNow = checkAgainstMax && (percBytesUsed > heapThreshold);
            
            // Example with a threshold of 80: 85 percent with no open state sends the initial
            // notification; 90 on the next check sends still-exceeded only when forced or noisy;
            // 70 then sends no-longer and clears the flag.
            if(!lastOverThreshold) {
                if(!overNow) {
                    return; //Haven't gone over threshold and either don't care about monitoring threshold or haven't gone over it 
                }
                
                notifType = HEAP_PERC_USAGE_TE_INITIAL_NOTIF_TYPE;
                messageKey = "32";
                lastHeapUsageWasOverThreshold = true;
            } else if(overNow) {
                if(forceNotificationFromRECTM || noisyStillExceededNotifications) {
                    notifType = HEAP_PERC_USAGE_TE_STILL_NOTIF_TYPE;
                    messageKey = "43";
                } else {
                    return;
                }
            } else {
                notifType = HEAP_PERC_USAGE_TE_NO_LONGER_NOTIF_TYPE;
                messageKey = "44";
                lastHeapUsageWasOverThreshold = false;
            }
        }
        
        final Notification notification = 
            new Notification(notifType, this.getObjectName(),
                MBeanUtilities.getNotificationSequenceNumber(),
                    MBeanUtilities.formatMessage(
                        RESOURCE.getString(messageKey),
                        Double.valueOf(percBytesUsed)));
        // The percentage also goes into user data, so listeners can read the number without
        // parsing the message.
        notification.setUserData(percBytesUsed);
        
        notificationEmitter.sendNotification(notification);
    }
    
    private void sendMinHeapAvailNotification(
        final int minThreshold, final String notificationType)
    {
        final String messageKey;
        // Any type other than the first two, including the no-longer type, gets key "119".
        if(MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_TYPE.equals(notificationType))
        {
            messageKey = "117";
        } else if(MIN_HEAP_NOT_AVAIL_NOTIF_TYPE.equals(notificationType)) {
            messageKey = "91";
        } else {
            messageKey = "119";
        }

        final Notification notif = new Notification(
            notificationType,
            this.getObjectName(),
            MBeanUtilities.getNotificationSequenceNumber(),
            System.currentTimeMillis(),
            MBeanUtilities.formatMessage(
                RESOURCE.getString(messageKey),
                Integer.valueOf(minThreshold))
        );
        // The threshold in bytes is attached as user data for listeners.
        notif.setUserData(minThreshold);
        
        notificationEmitter.sendNotification(notif);
    }
    
    /**
     * areThesePoolsInTE picks the collection-usage set when true and the current-usage set when
     * false, and selects the matching threshold, usage figure, notification type and message key.
     */
    void sendOtherNoLongerExceededNotifications(final boolean areThesePoolsInTE) {
        Set<MemoryPoolType> memPoolTypesNoLongerExceeded = null;
        
        final Set<MemoryPoolType> oldGenTypesExceeded =
            areThesePoolsInTE ? collUsageThresholdsExceeded : usageThresholdsExceeded;
        
        // Collections.synchronizedSet requires iteration to hold the set's own monitor; the
        // notifications are sent after it is released.
        synchronized (oldGenTypesExceeded) {
            final Iterator<MemoryPoolType> iterator = oldGenTypesExceeded.iterator();
            
            while(iterator.hasNext()) {
                final MemoryPoolType memPoolType = iterator.next();
                
                final double percThreshold = memPoolType.getPercentThreshold(MemoryMonitor.this, areThesePoolsInTE);
                
                // A pool leaves the set when its threshold is now 0 or its usage is below it.
                // Example: threshold 80 with usage 75 is removed and announced; usage of exactly
                // 80 or NaN stays.
                if(percThreshold == 0 || getPercentUsage(memPoolType, areThesePoolsInTE) < percThreshold) {
                    if(memPoolTypesNoLongerExceeded == null) {
                        // Created lazily, and being an EnumSet it yields the pools in declaration
                        // order when notifying.
                        memPoolTypesNoLongerExceeded = EnumSet.of(memPoolType);
                    } else {
                        memPoolTypesNoLongerExceeded.add(memPoolType);
                    }
                    
                    iterator.remove();
                }
            }
        }
        
        if(memPoolTypesNoLongerExceeded != null) {
            final String notifType = areThesePoolsInTE ?
                MEMORY_POOL_COLL_USAGE_TE_NO_LONGER_NOTIF_TYPE :
                MEMORY_POOL_USAGE_TE_NO_LONGER_NOTIF_TYPE;
            
            final String messageKey = areThesePoolsInTE ? "161" : "162";
            
            for(MemoryPoolType memPoolType : memPoolTypesNoLongerExceeded) {
                final String memoryPoolName = memPoolType.getName();
                
                final Notification notification = 
                    new Notification(notifType, this.getObjectName(),
                        MBeanUtilities.getNotificationSequenceNumber(),
                            MBeanUtilities.formatMessage(
                                RESOURCE.getString(messageKey),
                                    memoryPoolName));
                notification.setUserData(memoryPoolName);
                
                notificationEmitter.sendNotification(notification);
            }
        }
    }
    
    private double getPercentUsage(final MemoryPoolType memPoolType, final boolean coll) {
        return getPercentMemoryUsage(memPoolType.getMemoryPoolMXBean(),
            coll ? MemoryUsageType.COLLECTION : MemoryUsageType.CURRENT);
    }
    
    /**
     * Only CompositeData notifications for a monitored pool with a non-zero percentage are
     * checked: their percentage is recomputed from the reported usage, and one at or below the
     * configured value is dropped after thresholds are reapplied. Everything else, including
     * non-pool notifications, is re-sent as received, the heap checks run, and an exceeded pool is
     * recorded so the background task can later send its no-longer notification.
     */
    @Override
    public void handleNotification(final Notification notification, final Object handback) {
        final Object userData = notification.getUserData();
        
        final boolean shouldRegisterExceeded;
        final boolean isCollectionUsageThreshold;
        final MemoryPoolType memoryPoolType;
        if(userData instanceof CompositeData) {
            final String notificationType = notification.getType();
            isCollectionUsageThreshold =
                MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notificationType);
            shouldRegisterExceeded = isCollectionUsageThreshold
                || MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(notificationType);
            
            final MemoryNotificationInfo memInfo = MemoryNotificationInfo.from((CompositeData) userData);
            final String poolName = memInfo.getPoolName();
            memoryPoolType = poolNameToMemoryPoolTypeMap.get(poolName);
            if(memoryPoolType == null) { //Not a pool we are monitoring, so ignore
                return;
            }
            
            final double threshold =
                memoryPoolType.getPercentThreshold(this, isCollectionUsageThreshold);
            
            if(threshold == 0) { //User doesn't care about checking this threshold
                return;
            }
            
            final MemoryUsage usage = memInfo.getUsage();
            
            //Percentage threshold not actually exceeded -- reapply thresholds instead
            final double usageValue = usage.getUsed();
            final double max = usage.getMax();
            // Example: a JVM threshold computed when the maximum was 900,000,000 bytes at 80
            // percent is 720,000,000; with the maximum now 1,000,000,000 and 750,000,000 used,
            // this gives 75, at or below 80, so the thresholds are reapplied at 800,000,000 and
            // nothing is sent.
            final double percentUsed = (usageValue / max) * 100.0;
            if(percentUsed <= threshold) {
                reapplyThresholdsAndCheckOverallHeap(false);
                return;
            }
        } else {
            shouldRegisterExceeded = false;
            isCollectionUsageThreshold = false;
            memoryPoolType = null;
        }
        
        //Re-send notification
        notificationEmitter.sendNotification(notification);
        
        checkOverallHeapThresholds(false); //Do this after re-broadcasting the notification received
        
        //Record the pool whose threshold was exceeded
        if(shouldRegisterExceeded) {
            (isCollectionUsageThreshold ? collUsageThresholdsExceeded : usageThresholdsExceeded).add(memoryPoolType);
        }
    }
    
    @Override
    public void addNotificationListener(final NotificationListener listener, final NotificationFilter filter,
        final Object handback) throws IllegalArgumentException
    {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    /**
     * Entries 0 to 2 describe this monitor's own types; from index 3 come the platform memory
     * MXBean's entries, since its notifications are re-sent. The block needs
     * MEMORY_MBEAN_OBJECT_NAME, which an earlier static block has already set.
     */
    private static final MBeanNotificationInfo[] notificationInfos;
    static {
        MBeanNotificationInfo[] inheritedNotifications;
        try {
            inheritedNotifications = MBeanRegistry.getMBeanServer().getMBeanInfo(MEMORY_MBEAN_OBJECT_NAME).getNotifications();
        } catch (Exception e) {
            LogR.getLogger(CLASSNAME).error("Failed to getMBeanInfo for memory MBean", e);
            // If that lookup fails, only the three entries of this monitor are published.
            inheritedNotifications = new MBeanNotificationInfo[0];
        }
        notificationInfos = new MBeanNotificationInfo[3 + inheritedNotifications.length];
        System.arraycopy(inheritedNotifications, 0, notificationInfos, 3,
            inheritedNotifications.length);
        notificationInfos[0] = new MBeanNotificationInfo(
            PERCENT_HEAP_TE_NOTIF_TYPES,
            Notification.class.getName(),
            RESOURCE.getString("31"));
        
        notificationInfos[1] = new MBeanNotificationInfo(
            MIN_HEAP_NOT_AVAIL_NOTIF_TYPES,
            Notification.class.getName(),
            RESOURCE.getString("118"));
        
        notificationInfos[2] = new MBeanNotificationInfo(
            MEMORY_POOL_TE_NO_LONGER_NOTIF_TYPES,
            Notification.class.getName(),
            RESOURCE.getString("163"));
    }
    
    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        // Hands out the shared static array itself rather than a copy.
        return notificationInfos;
    }

    @Override
    public void removeNotificationListener(final NotificationListener listener) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    @Override
    public void removeNotificationListener(final NotificationListener listener, final NotificationFilter filter,
        final Object handback) throws ListenerNotFoundException
    {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }
}
