package wt.servlet;

import java.util.ListResourceBundle;

public class servletResource_en extends ListResourceBundle {
    /**
     * Empty, so English lookups fall back to the base servletResource strings.
     */
    static final Object[][] contents = new Object[0][];

    /**
     * getContents() implements the abstract method of ListResourceBundle. The method simply returns contents.
     **/
    @Override
    public Object[][] getContents() {
        return contents;
    }
}
