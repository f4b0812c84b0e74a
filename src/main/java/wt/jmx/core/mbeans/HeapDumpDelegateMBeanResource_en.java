package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * This subclass of ListResourceBundle extends the loadable resource, providing no resource overrides for the en language.
 */
public class HeapDumpDelegateMBeanResource_en extends ListResourceBundle {
    /**
     * Empty, so every lookup for the en language falls through to the base bundle.
     */
    static final Object[][] contents = { };
    
    @Override
    public Object[][] getContents() {
        return (contents);
    }
}
