/*
 * Empty British English bundle; lookups fall through to the _en bundle, then the base bundle.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class FilteredRequestLoggerMBeanResource_en_GB extends ListResourceBundle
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
