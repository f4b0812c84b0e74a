package wt.servlet;

import java.util.ListResourceBundle;

/**
 * A dummy bundle with no entries of its own.
 */
public class ServletRequestMonitorMBeanResource_en extends ListResourceBundle {
    /**
     * Empty, not null; English lookups fall through to the base bundle's rows.
     */
    static final Object[][] contents = { };
    public Object[][] getContents() {
        return contents;
    }
}
