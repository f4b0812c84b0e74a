/*
 * Base description bundle for RawStatisticsProviderMBean, holding the interface text and the
 * RawStatistics getter text keyed with __descr. Locale subclasses inherit them through the parent
 * chain.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class RawStatisticsProviderMBeanResource extends ListResourceBundle {

    @Override
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
/* 0 */ {"RawStatisticsProviderMBean__descr", "Mix-in interface intended for use with DeluxeStatsMonitorMBean to "
            + "provide access to \"raw\" statistics data from which other statistics data is derived."},
/* 1 */ {"getRawStatistics__descr", "Raw aggregate data from which baseline, recent, and summary statistics are computed"},
    };
}
