/*
 * Empty English bundle, so every key resolves through its parent to the base bundle.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class ContextMonitorMBeanResource_en extends ListResourceBundle
{
    // @see ListResourceBundle
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents =
    {
    };
}
