/*
 * Empty British English resource bundle for this package; every key falls through to the parent
 * bundle chain.
 */
package com.lorlevik.jmx.client;

import java.util.ListResourceBundle;

public class clientResource_en_GB extends ListResourceBundle {
    static final Object[][] contents = {};

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
