/*
 * Keeps a named, sorted set of NotificationHandler MBeans, each watching one target ObjectName or
 * pattern, and ties their JMX registration to this manager's own lifecycle. The add operation
 * checks the target against the MBean server and builds the handler through
 * NotificationHandler.newNotificationHandler. It registers the handler at once only when the
 * manager itself is registered; otherwise onStart registers it later, and onStop, onDestroy and
 * remove undo this. Handlers also enter a target-to-handlers index under a separate lock, and one
 * server delegate listener, attached while that index is non-empty, forwards each
 * MBeanServerNotification to the handlers watching exactly that MBean's name.
 */
package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

/** MBean to manage email notification handlers.
  */
public final class NotificationHandlerManager extends SelfAwareMBean implements NotificationHandlerManagerMBean {
	/** The logical name for each instance is its {@link #getManagerName()}. All
	  * instances are placed in the <tt>wt.subsystem</tt> folder.
	  */
	static final public String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem",  "NotificationHandlers"}};

	/**
	 * Supplies the exception message texts, looked up by the keys used in the add and validation
	 * paths.
	 */
	final private static ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

	// Listens for MBeanServerNotification notifications from the Delegate MBean
	// to dispatch to the NotificationHandlers watching the affected MBean
	final private NotificationListener mbeanServerDelegateListener = new MBeanServerDelegateListener();

	/**
	 * Handlers keyed by their cleaned name and guarded by this object's monitor; being a TreeMap,
	 * getNotificationHandlerNames returns the names in ascending String order.
	 */
	final private Map<String, NotificationHandler> notificationHandlers = new TreeMap<>();

	// Maps watched target ObjectNames to the NotificationHandlers watching them
	final HashMap<ObjectName, Set<NotificationHandler>> objectNamesToWatchToHandlers = new HashMap<>();

	/**
	 * Leaves managerName null; the other constructor or setManagerName supplies it.
	 */
	public NotificationHandlerManager() throws NotCompliantMBeanException {
		super(NotificationHandlerManagerMBean.class);
	}

	/** Creates an instance of this class using the specified <tt>managerName</tt>.
	  */
	public NotificationHandlerManager(final String managerName) throws NotCompliantMBeanException {
		this();
		// A null name falls back to the fixed default, so an instance built here always has a
		// name; setManagerName applies no such default.
		this.managerName = (managerName != null) ? managerName : "Custom NotificationHandlers";
	}

	@Override synchronized public String[][] getObjectNameSuffix() {
		// Builds the suffix from the wt.subsystem/NotificationHandlers postfix, this manager's
		// name and the "nhml-" string; synchronized so it reads managerName consistently with
		// setManagerName.
		return MBeanRegistry.getObjectNameSuffix(OBJECT_NAME_POSTFIX, managerName, "nhml-");
	}

	public String getManagerName() {
		return managerName;
	}

	/** Sets the name to be used to uniquely identify this manager instance, for
	  * keying in Collections, folder name, etc...
	  */
	synchronized public void setManagerName(final String managerName) {
		this.managerName = managerName;
	}
// NotificationHandlerManagerMBean
	/** {@inheritDoc} */
	@Override synchronized public String[] getNotificationHandlerNames() {
		return notificationHandlers.keySet().toArray(new String [notificationHandlers.size()]);
	}
	/** @return Copy of the list of NotificationHandlers */
	synchronized public Collection<NotificationHandler> getNotificationHandlers() {
		// Returns a new list, so callers may iterate or change it without holding this manager's
		// lock.
		return new ArrayList<>(notificationHandlers.values());
	}
	/** Replaces the existing notificationHandlers, deregistering all current ones. */
	synchronized public void setNotificationHandlers(final Collection<NotificationHandler> notificationHandlers) {
		// Every current handler is deregistered before the map is cleared, so none stays
		// registered after being dropped from the map.
		this.notificationHandlers.values().forEach(SelfAwareMBean::deregister);
		this.notificationHandlers.clear();

		// Each new handler takes the same path as an add, so it is registered only if this manager
		// is registered; one that fails with InstanceAlreadyExistsException is left out and the
		// loop goes on.
		notificationHandlers.forEach(notificationHandler -> {
			try {
				addNotificationHandler(notificationHandler);
			} catch (final InstanceAlreadyExistsException ignore) {
			}
		});
	}
	/** Equivalent to {@link #addNotificationHandler(String, ObjectName, boolean) addNotificationHandler(handlerName, targetMBeanObjectName, false)}
	  */
	@Override public ObjectName addNotificationHandler(final String handlerName, final ObjectName targetMBeanObjectName)
			throws InstanceNotFoundException,  InstanceAlreadyExistsException,  IllegalArgumentException {
		return addNotificationHandler(handlerName, targetMBeanObjectName, false);
	}
	/** {@inheritDoc} */
	@Override public ObjectName addNotificationHandler(final String handlerName, final ObjectName targetMBeanObjectName, final boolean addIfNotExists)
			throws InstanceNotFoundException, InstanceAlreadyExistsException, IllegalArgumentException {
		// The cleaned name is the one stored and used as the map key; a null result is rejected
		// with NullPointerException, not IllegalArgumentException.
		final String VALID_handlerName = MBeanUtilities.cleanupString(handlerName, null);

		if (VALID_handlerName == null) throw new NullPointerException(RESOURCE.getString("0"));

		if (targetMBeanObjectName == null) throw new NullPointerException(RESOURCE.getString("15"));

		// A concrete name is checked directly: an unregistered one fails unless addIfNotExists is
		// true, and a registered MBean must be a NotificationBroadcaster; an unregistered name
		// accepted through addIfNotExists skips that type check.
		if (!targetMBeanObjectName.isPattern()) {
			final boolean objectNameRegistered = MBeanRegistry.isObjectNameRegistered(targetMBeanObjectName);

			if ((!addIfNotExists) && (!objectNameRegistered))
				throw new InstanceNotFoundException(MBeanUtilities.formatMessage(RESOURCE.getString("1"), targetMBeanObjectName));

			if (objectNameRegistered && (!MBeanRegistry.isObjectNameInstanceOf(targetMBeanObjectName, NotificationBroadcaster.class.getName()))) {
				throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString("16"), targetMBeanObjectName));
			}
		}
		else if ((!addIfNotExists) && MBeanRegistry.getMBeanServer().queryNames(targetMBeanObjectName, null).isEmpty()) {
			throw new InstanceNotFoundException(MBeanUtilities.formatMessage(RESOURCE.getString("17"), targetMBeanObjectName));
		}

		// Returns null when this manager is not yet registered, since the handler is then only
		// stored.
		return addNotificationHandler(NotificationHandler.newNotificationHandler(this, VALID_handlerName, targetMBeanObjectName));
	}
	private ObjectName addNotificationHandler(final NotificationHandler notificationHandler)
			throws InstanceAlreadyExistsException {
		final String handlerName = notificationHandler.getName();
		ObjectName nhmbObjectName = null;

		// Checking isRegistered, registering and storing share this monitor, so no synchronized
		// member sees the handler registered but absent from the map.
		synchronized (this) {
			if (isRegistered()) {
				nhmbObjectName = notificationHandler.register(this);

				// A null ObjectName from register is treated as a name clash; throwing before put
				// keeps the handler out of the map.
				if (nhmbObjectName == null)
					throw new InstanceAlreadyExistsException(MBeanUtilities.formatMessage(RESOURCE.getString("2"), handlerName));
			}
			// Also reached when this manager is unregistered; the handler then stays unregistered
			// until onStart registers it.
			notificationHandlers.put(handlerName, notificationHandler);
		}

		return nhmbObjectName;
	}
	/** {@inheritDoc} */
	@Override public void removeNotificationHandler(final String handlerName) {
		final NotificationHandler notificationHandler;
		final String VALID_handlerName = MBeanUtilities.cleanupString(handlerName, null);

		synchronized (this) {
			// An unknown name, or one that cleans up to null, removes nothing and the call does
			// nothing.
			notificationHandler = (VALID_handlerName != null) ? notificationHandlers.remove(VALID_handlerName) : null;
		}

		// Deregistering outside the monitor keeps the handler's own JMX work from running while
		// this manager is locked.
		if (notificationHandler != null) notificationHandler.deregister();
	}
// SelfAwareMBean
	@Override protected void onInit() {
		super.onInit();
		// Initialises each stored handler after the manager's own initialisation.
		notificationHandlers.values().forEach(SelfAwareMBean::init);
	}
	@Override protected void onStart() {
		super.onStart();
		// Registers every handler stored while the manager was unregistered; a null result from
		// register is ignored here, unlike in the add path.
		notificationHandlers.values().forEach(notificationHandler -> notificationHandler.register(this));
	}
	@Override protected void onStop() {

		// Handlers are deregistered before the manager's own stop, the reverse of onStart's order.
		notificationHandlers.values().forEach(NotificationHandler::deregister);

		super.onStop();
	}
	@Override protected void onDestroy() {
		// Handlers are destroyed before the manager itself, mirroring onStop.
		notificationHandlers.values().forEach(SelfAwareMBean::destroy);

		super.onDestroy();
	}
// NotificationHandlerManager
	void remove(final NotificationHandler notificationHandler) {
		synchronized (this) {
			// Removal is by the given handler's name; the given handler is then deregistered
			// outside the lock even if no entry was removed.
			notificationHandlers.remove(notificationHandler.getName());
		}

		notificationHandler.deregister();
	}

	/**
	 * Indexes the handler under its target name, creating the set on first use; the delegate
	 * listener is attached, through this handler, once per change of the index from empty to
	 * non-empty.
	 */
	void addMBeanServerDelegateListener(final NotificationHandler notificationHandler) {
		objectNamesToWatchWriteLock.lock();
		try {
			// Read before inserting; testing afterwards would never see the map empty.
			final boolean isEmpty = objectNamesToWatchToHandlers.isEmpty();
			final ObjectName targetObjectName = notificationHandler.getTargetObjectName();

			Set handlers = objectNamesToWatchToHandlers.get(targetObjectName);
			if (handlers == null) {
				// Created for the single handler about to be added.
				handlers = MBeanUtilities.newHashSet(1, 0.75f);

				objectNamesToWatchToHandlers.put(targetObjectName, handlers);
			}

			handlers.add(notificationHandler);

			if (isEmpty)
				notificationHandler.addMBeanServerDelegateNotifListener(mbeanServerDelegateListener);
		}
		finally {
			objectNamesToWatchWriteLock.unlock();
		}
	}
	void removeMBeanServerDelegateListener(final NotificationHandler notificationHandler) {
		objectNamesToWatchWriteLock.lock();
		try {
			final ObjectName targetObjectName = notificationHandler.getTargetObjectName();

			Set handlers = objectNamesToWatchToHandlers.get(targetObjectName);
			if (handlers != null) {
				handlers.remove(notificationHandler);
				// Empty sets are removed so the map is empty exactly when no handler watches
				// anything, which is the condition for detaching the delegate listener below.
				if (handlers.isEmpty())
					objectNamesToWatchToHandlers.remove(targetObjectName);
			}

			// Detaches, through this handler, once the last watched target is gone; this also runs
			// when the handler was never indexed but the map is already empty.
			if (objectNamesToWatchToHandlers.isEmpty())
				notificationHandler.removeMBeanServerDelegateNotifListener(mbeanServerDelegateListener);
		}
		finally {
			objectNamesToWatchWriteLock.unlock();
		}
	}

	/**
	 * Single delegate listener shared by all handlers; it ignores anything that is not an
	 * MBeanServerNotification.
	 */
	private final class MBeanServerDelegateListener implements NotificationListener {
		public void handleNotification(final Notification notification, final Object obj) {
			if (!(notification instanceof MBeanServerNotification)) return;

			final MBeanServerNotification mbeanNotification = (MBeanServerNotification) notification;
			final ObjectName mbeanName = mbeanNotification.getMBeanName();
			final Collection<NotificationHandler> handlers;

			objectNamesToWatchReadLock.lock();
			try {
				// Lookup is by exact ObjectName equality with the notification's MBean name; with
				// no entry, nothing is dispatched.
				final Set<NotificationHandler> targetHandlers = objectNamesToWatchToHandlers.get(mbeanName);
				if (targetHandlers == null) return;

				// A copy is taken so handlers run after the lock is released and later index
				// changes do not affect this dispatch.
				handlers = new HashSet<>(targetHandlers);
			}
			finally {
				objectNamesToWatchReadLock.unlock();
			}

			for (final NotificationHandler notificationHandler : handlers) {
				// Each watching handler receives the notification and the affected name outside
				// the lock.
				notificationHandler.handleMatchingMBeanDelegateNotif(mbeanNotification, mbeanName);
			}
		}
	} // end MBeanServerDelegateListener

// Member variables.
	// Single lock serving as both read and write lock for <tt>objectNamesToWatchToHandlers</tt>
	final private ReentrantLock objectNamesToWatchLock = new ReentrantLock();
	/**
	 * Package-visible read view used by the delegate listener; since both views are one lock,
	 * readers exclude each other as well as writers.
	 */
	final Lock objectNamesToWatchReadLock = objectNamesToWatchLock;
	final private Lock objectNamesToWatchWriteLock = objectNamesToWatchLock;

	/**
	 * Set by the naming constructor or setManagerName; null after the no-argument constructor
	 * until set.
	 */
	private String managerName;
}
