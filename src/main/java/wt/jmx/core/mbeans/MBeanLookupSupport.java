package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import wt.jmx.core.SelfAwareMBean;

/**
 * Provides utility methods that simplify looking up MBeans of a given class, either as related
 * instances of a {@link SelfAwareMBean} or from a set of MBeans marked as ready.
 */
public class MBeanLookupSupport<T>
{
    public MBeanLookupSupport(Class<T> mbeanClass) {
        this.mbeanClass = mbeanClass;
    }

    /**
     * If a given SelfAwareMBean has a related instance of the class registered for this instance,
     * then that related MBean is given. Otherwise, the first of the ready MBeans is given, or null
     * if there are none.
     * 
     * @param mbean object to find a related MBean for
     */
    public T getMBean(Object mbean) {
        // A related instance takes precedence over the ready set. Any other argument, including
        // null, goes straight to the ready set.
        if(mbean instanceof SelfAwareMBean) {
            SelfAwareMBean sam = (SelfAwareMBean)mbean;
            Object tmbean = MBeanLoader.getRelatedInstance(sam, mbeanClass);
            if(tmbean != null) {
                return (T)tmbean;
            }
        }

        Object tmbean;
        synchronized(readyMBeans) {
            // LinkedHashSet keeps insertion order, so this returns the earliest-added MBean that
            // is still ready.
            tmbean = readyMBeans.isEmpty() ? null : readyMBeans.iterator().next();
        }
        return (T)tmbean;
    }

    /**
     * Extracts all ready MBeans of class T
     */
    public Collection<T> getReadyMBeans() {
        synchronized(readyMBeans) {
            // The copy is taken under the lock, so callers can iterate it without holding the
            // lock, and later ready or unready calls do not change it.
            final ArrayList<T> ret = new ArrayList<T>(readyMBeans);
            return ret;
        }
    }

    public void mbeanReady(T t) {
        synchronized(readyMBeans) {
            // Adding an MBean that is already ready has no effect, because this is a set.
            readyMBeans.add(t);
        }
    }

    public void mbeanUnready(T t) {
        synchronized(readyMBeans) {
            readyMBeans.remove(t);
        }
    }

    private final Collection<T> readyMBeans = new LinkedHashSet<T>();
    private final Class<T> mbeanClass;
}
