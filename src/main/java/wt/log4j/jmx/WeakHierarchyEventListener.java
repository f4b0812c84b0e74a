package wt.log4j.jmx;

import java.lang.ref.WeakReference;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.spi.HierarchyEventListener;

/**
 * A WeakHierarchyEventListener wraps a HierarchyEventListener in a weak reference,
 * allowing the original listener to be garbage collected.<br/>
 */
public final class WeakHierarchyEventListener implements HierarchyEventListener {

	private final WeakReference<HierarchyEventListener> origListenerRef;
	private final String listenerClassname;
	/**
	 * Captured at construction so the hash stays stable after the listener is collected, keeping
	 * the wrapper locatable in hash-based collections.
	 */
	private final int hashCode;

	/**
	 * Create a weak reference to a HierarchyEventListener
	 * @param listener A HierarchyEventListener to reference as weak
	 */
	public WeakHierarchyEventListener(HierarchyEventListener listener) {
		origListenerRef = new WeakReference<HierarchyEventListener>(listener);
		this.listenerClassname = listener.getClass().getName();
		this.hashCode = listener.hashCode();
	}

	/**
	 * Called if alive
	 */
	@Override
	public void addAppenderEvent(Category cat, Appender appender) {
		// Read once into a local. A collected listener makes the event a no-op.
		HierarchyEventListener listener = origListenerRef.get();
		if (listener != null) {
			listener.addAppenderEvent(cat, appender);
		}
	}

	/**
	 * Called if alive
	 */
	@Override
	public void removeAppenderEvent(Category cat, Appender appender) {
		HierarchyEventListener listener = origListenerRef.get();
		if (listener != null) {
			listener.removeAppenderEvent(cat, appender);
		}
	}

	/**
	 * Equals comparison - matches hashCode then equivalence of class name strings if garbage collected
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		else if (!(o instanceof WeakHierarchyEventListener)) return false;
		WeakHierarchyEventListener other = (WeakHierarchyEventListener)o;
		HierarchyEventListener l1 = origListenerRef.get(), l2 = other.origListenerRef.get();
		// Two collected wrappers are equal when hash and class name match, and a collected wrapper
		// never equals a live one.
		if (l1 == null) {
			return (l2 == null && hashCode == other.hashCode && listenerClassname.equals(other.listenerClassname));
		} else {
			// l2 may be null here, in which case the outcome rests on the listener's own equals.
			return l1.equals(l2);
		}
	}

	/**
	 * @return The hashCode of the original (hard referenced) HierarchyEventListener
	 */
	@Override
	public int hashCode() { return hashCode; }

	/**
	 * Gets a String description of the HierarchyEventListener being weakly referenced<br/>
	 * If the referenced HierarchyEventListener has been garbage collected, this just refers
	 * to the Class and HashCode.
	 * @return toString of this wrapper + "->" + toString of the delegate (or its class and hashCode)
	 */
	@Override
	public String toString() {
		HierarchyEventListener listener = origListenerRef.get();
		return super.toString() + "->" + ((listener != null) ? listener.toString() : (listenerClassname + '@' + Integer.toHexString(hashCode) + "[null]"));
	}
}
