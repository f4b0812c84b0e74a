/*
 * Empty English bundle for JMXAppenderMonitorMBean text; it adds no keys, so lookups fall through
 * to any parent bundle.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class JMXAppenderMonitorMBeanResource_en extends ListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = new Object[][] {

    };
}
