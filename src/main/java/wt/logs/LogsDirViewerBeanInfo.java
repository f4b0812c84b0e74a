/*
 * Bean metadata for LogsDirViewer whose persistence delegate makes java.beans encoders rebuild an
 * instance by calling its constructor with the value of getPropertyName().
 */
package wt.logs;

import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;

import wt.jmx.core.OverrideableBeanInfo;

public class LogsDirViewerBeanInfo extends OverrideableBeanInfo {
    public LogsDirViewerBeanInfo() throws IntrospectionException {
    	super(LogsDirViewer.class);
        wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate", new DefaultPersistenceDelegate(
            new String[] { "propertyName" }));
    }
}
