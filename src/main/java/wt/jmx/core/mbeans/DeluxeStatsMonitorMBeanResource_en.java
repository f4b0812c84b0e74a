/*
 * Empty English bundle, so lookups fall through to the base DeluxeStatsMonitorMBeanResource
 * entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class DeluxeStatsMonitorMBeanResource_en extends ListResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {};
}
