/*
 * Supplies the default key-to-message table that Transport looks up through ResourceBundle when it
 * rejects a call number or finds no SCN value.
 */
package wt.jmx.core.transport;

import java.util.ListResourceBundle;

/**
 * Resource class containing the localized strings of the transport package.
 *
 */
public class transportResource extends ListResourceBundle
{
	
    /**
     * Its message's {0} placeholder receives the rejected call number text.
     */
    public static final String INVALID_CALL_NUMBER = "0";

    public static final String MUST_SPECIFY_SCN = "1";

    static final Object[][] contents = {
        { INVALID_CALL_NUMBER, "Invalid support call number: {0}" },
        { MUST_SPECIFY_SCN, "Must specify SCN; see wt.support.scn property in wt.properties" },
    };
    
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

}
