package wt.jmx.core.mbeans;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;

import wt.jmx.core.OverrideableBeanInfo;

/**
 * Overrides automatically generated <code>BeanInfo</code>.
 */
public class HeapDumpDelegateBeanInfo extends OverrideableBeanInfo {
    /**
     * Default constructor.
     *
     * @throws IntrospectionException if unable to generate Descriptor from
     *                                JavaBeans pattern
     */
    public HeapDumpDelegateBeanInfo() throws IntrospectionException {
        super(HeapDumpDelegate.class);

        // Fix persistence delegate to correctly invoke constructor
        final BeanDescriptor bd = wrappedBeanInfo.getBeanDescriptor();
        // There is no setter for name, so the object is recreated through the constructor that
        // takes the name property.
        bd.setValue("persistenceDelegate",
                    new DefaultPersistenceDelegate(new String[] {"name"}));
    }
}
