/*
 * Empty British English bundle; lookups fall back through the en bundle to the base.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class DeluxeStatsMonitorMBeanResource_en_GB extends ListResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {};
}
