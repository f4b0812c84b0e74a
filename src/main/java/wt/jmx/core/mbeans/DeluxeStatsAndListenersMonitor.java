/*
 * Adds named context listeners to the statistics monitor. Subclasses call notifyContextStarted and
 * notifyContextCompleted around each unit of work, and every registered listener is handed that
 * context. The listeners are held by one NamedChildSupport, to which the map accessors, add and
 * remove all delegate. Its lifecycle is driven from this monitor's lifecycle hooks: it starts
 * after the parent monitor and stops before it.
 */
package wt.jmx.core.mbeans;

import java.util.Collection;
import java.util.Map;

import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Extended {@linkplain DeluxeStatsMonitor statistics monitor} that adds
 * the notion of {@linkplain ContextListener context listeners} allowing
 * for the registration of callbacks that are invoked when the monitor
 * starts and completes processing for a <em>context</em>.
 *
 * The type <code>T</code> is the type of context to which the listeners
 * relate.
 *
 * @see wt.jmx.core.mbeans.ContextListener
 */

public abstract class DeluxeStatsAndListenersMonitor<T> extends DeluxeStatsMonitor {

	/**
	 * Single store of the listeners, shared by the notify methods and the configuration accessors.
	 */
	private final NamedChildSupport<ContextListener<T>> listenerSupport =
		new NamedChildSupport<>(this, ContextListener.class);

	/**
	 * Fixes the element type of NamedChildSupport.SpecialMap to ContextListener<T>, so that map
	 * type can be named through this class.
	 */
	public final static class SpecialMap<T>
		extends NamedChildSupport.SpecialMap<ContextListener<T>> {
		private static final long serialVersionUID = 1L;
	}

	private final Logger logger = LogR.getLogger(DeluxeStatsAndListenersMonitor.class.getName());

	protected DeluxeStatsAndListenersMonitor(Class mbeanClass) throws NotCompliantMBeanException {
		super(mbeanClass);
	}

	public final Map<String,ContextListener<T>> getContextListeners() {
		return listenerSupport.getChildMap();
	}

	@SuppressWarnings("unchecked")
	public final void setContextListeners(Map<String,ContextListener<T>> map) {
		listenerSupport.setChildMap(map);
	}

	protected String[] getContextListenerNames() {
		return listenerSupport.getChildNames();
	}

	protected TabularType getContextListenerDataType() {
		return listenerSupport.getChildDataType();
	}

	protected TabularData getContextListenerData() throws OpenDataException {
		return listenerSupport.getChildData();
	}

	/**
	 * Calls started() on each listener in the order getChildren yields them. An exception from one
	 * listener is logged with that listener's name, and the remaining listeners are still called.
	 */
	protected final void notifyContextStarted(T context) {
		Collection<ContextListener<T>> collection =
				listenerSupport.getChildren();

		if (! collection.isEmpty()) {
			collection.forEach(listener -> {
					try {
						listener.started(context);
					} catch (Exception ex) {
						logger.error("ContextListener, " + listener + ", threw an exception from started()", ex);
					}
				}
			);
		}
	}

	/**
	 * Mirrors notifyContextStarted but calls completed(), with the same per-listener catch and
	 * log.
	 */
	protected final void notifyContextCompleted(T context) {
		Collection<ContextListener<T>> collection =
				listenerSupport.getChildren();

		if (! collection.isEmpty()) {
			collection.forEach(listener -> {
					try {
						listener.completed(context);
					} catch (Exception ex) {
						logger.error("ContextListener, " + listener + ", threw an exception from completed()", ex);
					}
				}
			);
		}
	}

	/**
	 * listenerSupport resolves listenerClassName, so a missing or non-instantiable class surfaces
	 * as one of the declared exceptions.
	 */
	protected void addContextListener(String name, String listenerClassName)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		listenerSupport.addChild(name, listenerClassName);
	}

	protected synchronized void removeContextListener(String name) {
		listenerSupport.removeChild(name);
	}

	//
	// ---------------- Begin introspection and lifecycle methods ----------------
	//

	@Override
	protected void onInit() {
		super.onInit();

		// Runs after the superclass init, so the monitor's loggers exist before the listener
		// support initialises.
		listenerSupport.onInit();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Listeners start only after the parent has started its statistics tasks and baseline.
		listenerSupport.onStart();
	}

	@Override
	protected void onStop() {
		// The reverse of onStart: listeners stop before the parent logs its final baseline and
		// stops its tasks.
		listenerSupport.onStop();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Listeners are destroyed while the parent's loggers still exist; the parent then clears
		// them.
		listenerSupport.onDestroy();

		super.onDestroy();
	}
}
