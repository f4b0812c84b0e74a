/*
 * Empty British English bundle; lookups fall back through the English bundle to the base entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class InfoMBeanResource_en_GB extends ListResourceBundle {
    static final Object[][] contents = new Object[][] {};

    public Object[][] getContents() {
        return contents;
    }
}
