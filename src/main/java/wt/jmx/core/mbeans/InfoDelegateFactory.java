package wt.jmx.core.mbeans;

import wt.jmx.core.BaseObjectNamed;

/**
 * Factory used by the Info MBean to provide custom processing
 * <p>
 * This base interface provides a mechanism for the Info MBean to obtain custom delegates
 *
 * @param <T> the custom delegate type
 * @see wt.jmx.core.mbeans.Info
 */
public interface InfoDelegateFactory<T> {

    /**
     * Sets the owning MBean of the factory
     * @param mbean the owning MBean instance
     */
    public void setOwnerMBean(BaseObjectNamed mbean);

    /**
     * Returns the delegate instance (or <code>null</code> if none exists)
     */
    public T getDelegate();
}
