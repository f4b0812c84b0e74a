/*
 * Empty English bundle, so every lookup falls back to MBeanLoaderMBeanResource's entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class MBeanLoaderMBeanResource_en extends ListResourceBundle
{
    @Override
    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {};

}
