/*
 * Adds no entries, so each English lookup falls back to its parent bundle.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class DumperMBeanResource_en extends ListResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {};
}
