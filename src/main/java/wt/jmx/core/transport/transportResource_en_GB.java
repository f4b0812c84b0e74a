package wt.jmx.core.transport;

import java.util.ListResourceBundle;

/**
 * Resource class containing the localized strings of the transport package.
 *
 */
public class transportResource_en_GB extends ListResourceBundle {
    
    /**
     * Empty, so lookups fall through en to the base transportResource bundle.
     */
    static final Object[][] contents = new Object[0][0];


    public Object[][] getContents() {
        return contents;
    }


}
