/*
 * Empty US English resource bundle; every key falls through to the parent bundle chain.
 */
package com.lorlevik.fba;

import java.util.ListResourceBundle;

public class fbaResource_en_US extends ListResourceBundle {
    static final Object[][] contents = {};

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
