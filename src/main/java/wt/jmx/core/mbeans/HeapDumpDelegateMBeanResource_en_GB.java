package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * This subclass of ListResourceBundle extends the loadable resource, providing no resource overrides for the en-GB locale.
 */
public class HeapDumpDelegateMBeanResource_en_GB extends ListResourceBundle {
    /**
     * Empty, so lookups fall through to the en bundle and then the base bundle.
     */
    static final Object[][] contents = { };
    
    @Override
    public Object[][] getContents() {
        return (contents);
    }
}
