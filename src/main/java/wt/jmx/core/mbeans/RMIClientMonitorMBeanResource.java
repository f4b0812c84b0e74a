/*
 * Base bundle of description and parameter-name texts for RMIClientMonitorMBean. Keys join the
 * member name, any parameter types and a suffix such as __descr or __param_0__name. The locale
 * subclasses are empty, so their lookups fall back to these entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class RMIClientMonitorMBeanResource extends ListResourceBundle {

    @Override
    public Object[][] getContents() { return contents; }

    /**
     * ListResourceBundle reads this array lazily into its lookup map, so entry order has no effect
     * on lookup.
     */
    static final Object[][] contents = {
/* 0 */ {"RMIClientMonitorMBean__descr", "Provide information on outgoing RMI calls"},
/* 1 */ {"getActiveCalls__descr", "Number of currently active RMI calls"},
/* 2 */ {"getAverageCallSeconds__descr", "Average RMI call elasped time (in seconds)"},
/* 3 */ {"getRecentCallData__descr", "Statistics on outgoing RMI calls during \"recent\" interval"},
/* 4 */ {"getRecentIntervalSeconds__descr", "Length of \"recent\" statistics interval in seconds"},
/* 5 */ {"getTotalCallSeconds__descr", "Get elapsed RMI call time (in seconds) for process (or rather this classloader)"},
/* 6 */ {"getTotalCalls__descr", "Get total number of RMI calls made"},
/* 7 */ {"setRecentIntervalSeconds__int__descr", "Length of \"recent\" statistics interval in seconds"},
/* 8 */ {"setRecentIntervalSeconds__int__param_0__name", "recentIntervalSeconds"},
    };
}
