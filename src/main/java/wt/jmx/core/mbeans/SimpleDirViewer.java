/*
 * Directory-viewing MBean whose directory is the value of a named entry in
 * MBeanUtilities.getProperties(). Its ObjectName suffix pairs a fixed subsystem with that property
 * name, so viewers for different properties get different suffixes.
 */
package wt.jmx.core.mbeans;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;

public class SimpleDirViewer extends DirView {

    public SimpleDirViewer(String propertyName) throws NotCompliantMBeanException {
        // An unset property gives null from getProperty, and DirView receives that null.
        super(MBeanUtilities.getProperties().getProperty(propertyName));
        this.propertyName = propertyName;
        objectNameSuffix = new String[][] { { "wt.subsystem", "MiscDirViewers" }, { "property", propertyName } };
    }

    @Override
    public String[][] getObjectNameSuffix() { return objectNameSuffix; }

    public String getPropertyName() { return propertyName; }

    private final String propertyName;
    private final String[][] objectNameSuffix;
}
