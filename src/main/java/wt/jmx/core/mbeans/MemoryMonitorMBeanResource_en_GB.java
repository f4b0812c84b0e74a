/*
 * Empty British English bundle; lookups fall through to the en bundle and then to the root
 * MemoryMonitorMBeanResource table.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class MemoryMonitorMBeanResource_en_GB extends ListResourceBundle {
    static final Object[][] contents = {	
    };
    
    /*
     * (non-Javadoc)
     * @see java.util.ListResourceBundle#getContents()
     */
    public Object[][] getContents() { return contents; }
}
