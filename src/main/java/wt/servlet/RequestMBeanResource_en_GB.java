/*
 * Adds no rows, so en_GB lookups fall through the en bundle to the RequestMBeanResource base
 * table.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class RequestMBeanResource_en_GB extends ListResourceBundle {
    static final Object[][] contents = {    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
