/*
 * Empty British English bundle; lookups fall back to _en, then the base.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class SelfEmailingMBeanResource_en_GB extends ListResourceBundle {

    @Override
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
    };
}
