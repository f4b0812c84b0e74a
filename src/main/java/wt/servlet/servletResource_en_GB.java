package wt.servlet;

import java.util.ListResourceBundle;

public class servletResource_en_GB extends ListResourceBundle {
    /**
     * Empty, so en_GB lookups fall through servletResource_en to the base strings.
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
