/*
 * Empty English bundle for layout MBean text; it adds no keys, so the default descriptions apply.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class LayoutMonitorMBeanResource_en extends ListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = new Object[][] {

    };
}
