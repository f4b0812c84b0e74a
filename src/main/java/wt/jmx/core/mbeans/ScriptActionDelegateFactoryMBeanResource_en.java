/*
 * Empty English bundle; every lookup falls through to the base bundle's entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class ScriptActionDelegateFactoryMBeanResource_en extends ListResourceBundle {

    @Override
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
    };
}
