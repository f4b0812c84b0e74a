/*
 * Empty British English table; lookups fall back through the en bundle to the base descriptions.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class JavaProcessMonitorMBeanResource_en_GB extends ListResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {};
}
