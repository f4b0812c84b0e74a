/*
 * Empty English bundle; every lookup falls through to the default bundle.
 */
package wt.jmx.core.mbeans;

public class PeriodicMemoryDumperDelegateMBeanResource_en extends java.util.ListResourceBundle{
    public Object[][] getContents(){
        return contents;
    }
    static final Object[][] contents=new Object[][]{};
}
