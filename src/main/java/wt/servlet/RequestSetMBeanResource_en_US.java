/*
 * Adds no rows, so en_US lookups fall through the en bundle to the RequestSetMBeanResource base
 * table.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class RequestSetMBeanResource_en_US extends ListResourceBundle {
    static final Object[][] contents = {    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
