/*
 * Tells java.beans persistence to recreate a SimpleDirViewer by passing its propertyName value to
 * the one-argument constructor, its only constructor.
 */
package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;

import wt.jmx.core.OverrideableBeanInfo;

public class SimpleDirViewerBeanInfo extends OverrideableBeanInfo {

    public SimpleDirViewerBeanInfo() throws IntrospectionException {
        super(SimpleDirViewer.class);
        wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate",
            new DefaultPersistenceDelegate(new String[] { "propertyName" } ));
    }
}
