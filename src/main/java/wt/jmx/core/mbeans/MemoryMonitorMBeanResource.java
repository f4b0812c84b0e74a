/*
 * Holds the default (root) descriptions for the memory monitor MBean and its members, as key/value
 * string pairs returned through ListResourceBundle. Each key is a member name with a
 * double-underscore suffix. Getters carry only a "__descr" entry. Each setter's key also names its
 * parameter type, such as "__int__", "__double__" or "__boolean__". Each setter then gets a second
 * key ending in "__param_0__name", which supplies the name shown for its first and only parameter.
 * The locale subclasses for en, en_GB and en_US are empty, so by the standard ResourceBundle
 * parent chain every lookup for those locales resolves from this table.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * The keys must match the members they describe exactly, including the parameter type segment,
 * because a lookup with any other spelling finds no entry. Paired getter and setter descriptions
 * repeat the same text, so editing one without the other leaves the two descriptions of the same
 * property out of step. The table has no entry for a parameter description ("__param_0__descr"),
 * unlike the monitor manager table, so only parameter names are supplied here.
 */
public class MemoryMonitorMBeanResource extends ListResourceBundle {

    /* ---- ---- ---- ---- ---- Localized contents ---- ---- ---- ---- ---- */
    static final Object[][] contents = {
        {
          "MemoryMonitorMBean__descr" ,
          "Builds upon Java's built-in java.lang.management.MemoryMXBean to "
          + "provide additional functionality, including percentage usage and "
          + "minimum free memory based monitoring of overall heap usage and "
          + "percentage-based monitoring of the old and perm-gen/metaspace "
          + "memory pools." },{
          "getCheckIntervalSeconds__descr" ,
          "Interval (in seconds) at which overall heap threshold is checked and other thresholds are adjusted" },{
          "getCodeCachePercentUsagePeak__descr" ,
          "Peak code cache memory pool percent usage" },{
          "getCodeCachePercentUsageThreshold__descr" ,
          "Percent usage threshold for code cache memory pool" },{
          "getCodeCachePercentUsage__descr" ,
          "Current code cache memory pool percent usage" },{
          "getHeapPercentUsageThreshold__descr" ,
          "Percent overall heap usage threshold" },{
          "getHeapPercentUsage__descr" ,
          "Current overall heap percent usage" },{
          "getMinAvailableHeapPercThreshold__descr" ,
          "Threshold for minimum percentage of heap available; when less than "
          + "this number of bytes can be allocated an initial notification is "
          + "sent to allow listeners to attempt to free up memory. If after "
          + "this the specified number of memory is still not available a "
          + "final notification is sent and then the process is exited via "
          + "System.exit(). This can be useful to address some JVMs which die "
          + "very slowly under low or out-of-memory conditions, for instance. "
          + "A non-positive value of this threshold disables this feature." },{
          "getMinAvailableHeapThreshold__descr" ,
          "Threshold for minimum number of bytes available on the heap; when "
          + "less than this number of bytes can be allocated an initial "
          + "notification is sent to allow listeners to attempt to free up "
          + "memory. If after this the specified number of bytes is still not "
          + "available a final notification is sent and then the process is "
          + "exited via System.exit(). This can be useful to address some JVMs "
          + "which die very slowly under low or out-of-memory conditions, for "
          + "instance. A non-positive value of this threshold disables this "
          + "feature." },{
          "getOldGenPercentCollUsageThreshold__descr" ,
          "Percent collection usage threshold for old generation memory pool" },{
          "getOldGenPercentCollUsage__descr" ,
          "Current old generation pool percent collection usage" },{
          "getOldGenPercentUsagePeak__descr" ,
          "Peak old generation pool percent usage" },{
          "getOldGenPercentUsageThreshold__descr" ,
          "Percent usage threshold for old generation memory pool" },{
          "getOldGenPercentUsage__descr" ,
          "Current old generation pool percent usage" },{
          "getPermGenPercentCollUsageThreshold__descr" ,
          "Percent collection usage threshold for perm-gen/metaspace memory pool" },{
          "getPermGenPercentCollUsage__descr" ,
          "Current perm-gen/metaspace pool percent collection usage" },{
          "getPermGenPercentUsagePeak__descr" ,
          "Peak perm-gen/metaspace pool percent usage" },{
          "getPermGenPercentUsageThreshold__descr" ,
          "Percent usage threshold for perm-gen/metaspace memory pool" },{
          "getPermGenPercentUsage__descr" ,
          "Current perm-gen/metaspace pool percent usage" },{
          "isGCBaitingEnabled__descr" ,
          "Whether \"garbage collection baiting\" is explicitly enabled. When "
          + "enabled, this \"baits\" the garbage collector with a "
          + "softly referenced object and checks heap usage whenever the "
          + "garage collector takes (collects) the bait. This provides more "
          + "aggressive and adaptive heap usage checking than that obtained "
          + "simply via CheckIntervalSeconds. Note that garbage collection "
          + "baiting is implicitly enabled whenever MinAvailableHeapThreshold "
          + "is positive." },{
          "isNoisyStillExceededNotifications__descr" ,
          "Whether \"still exceeded\" notifications will be sent frequently "
          + "(noisily) or rather only at most every CheckIntervalSeconds "
          + "seconds." },{
          "setCheckIntervalSeconds__int__descr" ,
          "Interval (in seconds) at which overall heap threshold is checked and other thresholds are adjusted" },{
          "setCheckIntervalSeconds__int__param_0__name" ,
          "checkIntervalSeconds" },{
          "setCodeCachePercentUsageThreshold__double__descr" ,
          "Percent usage threshold for code cache memory pool" },{
          "setCodeCachePercentUsageThreshold__double__param_0__name" ,
          "codeCachePercentUsageThreshold" },{
          "setGCBaitingEnabled__boolean__descr" ,
          "Whether \"garbage collection baiting\" is explicitly enabled. When "
          + "enabled, this \"baits\" the garbage collector with a "
          + "softly referenced object and checks heap usage whenever the "
          + "garage collector takes (collects) the bait. This provides more "
          + "aggressive and adaptive heap usage checking than that obtained "
          + "simply via CheckIntervalSeconds. Note that garbage collection "
          + "baiting is implicitly enabled whenever MinAvailableHeapThreshold "
          + "is positive." }, {
          "setGCBaitingEnabled__boolean__param_0__name" ,
          "gcBaitingEnabled" },{
          "setHeapPercentUsageThreshold__double__descr" ,
          "Percent overall heap usage threshold" },{
          "setHeapPercentUsageThreshold__double__param_0__name" ,
          "heapPercentUsageThreshold" },{
          "setMinAvailableHeapPercThreshold__double__descr" ,
          "Threshold for minimum percentage of heap available; when less than "
          + "this number of bytes can be allocated an initial notification is "
          + "sent to allow listeners to attempt to free up memory. If after "
          + "this the specified number of memory is still not available a "
          + "final notification is sent and then the process is exited via "
          + "System.exit(). This can be useful to address some JVMs which die "
          + "very slowly under low or out-of-memory conditions, for instance. "
          + "A non-positive value of this threshold disables this feature." },{
          "setMinAvailableHeapPercThreshold__double__param_0__name" ,
          "minAvailableHeapPercThreshold" },{
          "setMinAvailableHeapThreshold__int__descr" ,
          "Threshold for minimum number of bytes available on the heap; when "
          + "less than this number of bytes can be allocated an initial "
          + "notification is sent to allow listeners to attempt to free up "
          + "memory. If after this the specified number of bytes is still not "
          + "available a final notification is sent and then the process is "
          + "exited via System.exit(). This can be useful to address some JVMs "
          + "which die very slowly under low or out-of-memory conditions, for "
          + "instance. A non-positive value of this threshold disables this "
          + "feature." },{
          "setMinAvailableHeapThreshold__int__param_0__name" ,
          "minAvailableHeapThreshold" },{
          "setNoisyStillExceededNotifications__boolean__descr" ,
          "Whether \"still exceeded\" notifications will be sent frequently "
          + "(noisily) or rather only at most every CheckIntervalSeconds "
          + "seconds." },{
          "setNoisyStillExceededNotifications__boolean__param_0__name" ,
          "noisyStillExceededNotifications" },{
          "setOldGenPercentCollUsageThreshold__double__descr" ,
          "Percent collection usage threshold for old generation memory pool" },{
          "setOldGenPercentCollUsageThreshold__double__param_0__name" ,
          "oldGenPercentCollUsageThreshold" },{
          "setOldGenPercentUsageThreshold__double__descr" ,
          "Percent usage threshold for old generation memory pool" },{
          "setOldGenPercentUsageThreshold__double__param_0__name" ,
          "oldGenPercentUsageThreshold" },{
          "setPermGenPercentCollUsageThreshold__double__descr" ,
          "Percent collection usage threshold for perm-gen/metaspace memory pool" },{
          "setPermGenPercentCollUsageThreshold__double__param_0__name" ,
          "permGenPercentCollUsageThreshold" },{
          "setPermGenPercentUsageThreshold__double__descr" ,
          "Percent usage threshold for perm-gen/metaspace memory pool" },{
          "setPermGenPercentUsageThreshold__double__param_0__name" ,
          "permGenPercentUsageThreshold" }
    };
    
    /*
     * (non-Javadoc)
     * @see java.util.ListResourceBundle#getContents()
     */
    public Object[][] getContents() { return contents; }
}
