/*
 * Empty US English bundle for layout MBean text; it adds no keys, so default descriptions apply.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class LayoutMonitorMBeanResource_en_US extends ListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = new Object[][] {

    };
}
