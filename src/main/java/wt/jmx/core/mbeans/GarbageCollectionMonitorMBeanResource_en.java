/*
 * Empty English bundle, so standard ResourceBundle lookup falls back to the base bundle's entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class GarbageCollectionMonitorMBeanResource_en
        extends ListResourceBundle {

    static final Object[][] contents = new Object[][] {
    };

    public Object[][] getContents() {
        return contents;
    }
}
