/*
 * Empty English bundle, so English-locale lookups fall back to NotificationHandlerMBeanResource.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class NotificationHandlerMBeanResource_en extends ListResourceBundle
{
    static final Object contents[][] =
    {
    };

    @Override
    public Object[][] getContents() { return contents; }
}
