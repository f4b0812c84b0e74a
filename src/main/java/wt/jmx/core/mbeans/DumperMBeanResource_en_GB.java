/*
 * Adds no entries, so British English lookups fall back to en, then base.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class DumperMBeanResource_en_GB extends ListResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {};
}
