/*
 * Empty American English bundle; lookups fall through to en, then default.
 */
package wt.jmx.core.mbeans;

public class PeriodicMemoryDumperDelegateMBeanResource_en_US extends java.util.ListResourceBundle{
    public Object[][] getContents(){
        return contents;
    }
    static final Object[][] contents=new Object[][]{};
}
