/*
 * Management interface for RMIClientMonitor: read-only RMI call counters and timings, a settable
 * recent interval, recent statistics as composite data, plus inherited self-e-mailing.
 */
package wt.jmx.core.mbeans;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface RMIClientMonitorMBean extends SelfEmailingMBean {

    int getActiveCalls();

    long getTotalCalls();

    double getTotalCallSeconds();

    double getAverageCallSeconds();

    int getRecentIntervalSeconds();

    void setRecentIntervalSeconds(int recentIntervalSeconds);

    CompositeData getRecentCallData() throws OpenDataException;
}
