/*
 * Empty English bundle, so English lookups fall back to InfoMBeanResource's entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class InfoMBeanResource_en extends ListResourceBundle {
    static final Object[][] contents = new Object[][] {};

    public Object[][] getContents() {
        return contents;
    }
}
