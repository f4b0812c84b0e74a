/*
 * Default descriptions and parameter names for the GC monitor's management interface. Each key is
 * a member name, followed for setters by parameter types, and then a __descr suffix, or a
 * parameter index with a __name suffix.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class GarbageCollectionMonitorMBeanResource
        extends ListResourceBundle {

    /**
     * Both setters reuse the wording of their matching getters, so the attribute description reads
     * the same either way.
     */
    static final Object[][] contents = new Object[][] {
            { "GarbageCollectionMonitorMBean__descr", "Provides simple interface to monitor percentage of time recently spent in garbage collection" },
            { "getOverallPercentTimeSpentInGC__descr", "Percentage of time spent performing garbage collection since JVM startup" },
            { "getOverallSecondsSpentInGC__descr", "Overall time spent performing garbage collection since JVM startup in seconds" },
            { "getPercentTimeSpentInGCThreshold__descr", "Threshold percentage of time spent in GC during an interval above which a notification will be issued" },
            { "getRecentGCData__descr", "Data on time spent performing garbage collection during recent time interval" },
            { "getRecentIntervalSeconds__descr", "Duration of recent time interval in seconds" },
            { "getRecentPercentTimeSpentInGC__descr", "Percentage of time spent performing garbage collection during recent time interval" },
            { "setPercentTimeSpentInGCThreshold__double__descr", "Threshold percentage of time spent in GC during an interval above which a notification will be issued" },
            { "setPercentTimeSpentInGCThreshold__double__param_0__name", "percentTimeSpentInGCThreshold" },
            { "setRecentIntervalSeconds__int__descr", "Duration of recent time interval in seconds" },
            { "setRecentIntervalSeconds__int__param_0__name", "recentIntervalSeconds" }
    };

    public Object[][] getContents() {
        return contents;
    }
}
