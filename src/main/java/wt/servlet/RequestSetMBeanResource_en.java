/*
 * Adds no rows, so English lookups fall through to the RequestSetMBeanResource base table.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class RequestSetMBeanResource_en extends ListResourceBundle {
    static final Object[][] contents = {    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
