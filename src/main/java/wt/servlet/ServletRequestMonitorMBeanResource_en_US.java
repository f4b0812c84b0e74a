package wt.servlet;

import java.util.ListResourceBundle;

/**
 * A dummy bundle with no entries of its own.
 */
public class ServletRequestMonitorMBeanResource_en_US extends ListResourceBundle {
    /**
     * No rows of its own; lookups continue to the en bundle, then base.
     */
    static final Object[][] contents = { };
    public Object[][] getContents() {
        return contents;
    }
}
