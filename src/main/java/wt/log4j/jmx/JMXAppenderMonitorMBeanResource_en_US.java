/*
 * Empty US English bundle for JMXAppenderMonitorMBean text; it adds no keys, so lookups fall
 * through to parent bundles.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class JMXAppenderMonitorMBeanResource_en_US extends ListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = new Object[][] {

    };
}
