/*
 * Exposes the Properties object returned by MBeanUtilities.getProperties over JMX and turns
 * changes to it into attribute change notifications. onStart uses reflection to register this
 * object as a PropertyChangeListener on that Properties object and logs its contents once, and
 * onStop removes the registration. setProperty writes the value to that object, to System
 * properties when they are a different object, and to the base system properties. It calls
 * propertyChange itself only when no listener could be registered. propertyChange builds an
 * AttributeChangeNotification whose open-type user data is one composite row for a single
 * property, or a table of the differing keys when the whole Properties object changed. The
 * notifications and the listeners added by JMX clients share one NotificationBroadcasterSupport.
 */
package wt.jmx.core.mbeans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Logger;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.util.ThrowableUtils;

/**
 * MBean which exposes the current properties and allows changing them.  Also
 * listens to them and produces corresponding Attribute Change Notifications.
 */
public final class PropertiesMonitor extends SelfAwareMBean
	implements PropertiesMonitorMBean, NotificationEmitter, PropertyChangeListener
{
	/**
	 * Single key/value pair returned by getObjectNameSuffix when the object name is built.
	 */
	public static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Properties"}};

	private static final String CLASSNAME
		= PropertiesMonitor.class.getName();

	/**
	 * Supplies notification messages and open-type descriptions by numeric key; it is loaded
	 * during class initialization, so a missing bundle makes the class fail to load.
	 */
	private static final ResourceBundle RESOURCE
		= ResourceBundle.getBundle(mbeansResource.class.getName());

	/**
	 * Turns the checked NotCompliantMBeanException into an IllegalArgumentException so callers
	 * need no throws clause.
	 */
	public static PropertiesMonitor newPropertiesMonitor()
	{
		try
		{
			return new PropertiesMonitor();
		}
		catch (NotCompliantMBeanException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public PropertiesMonitor()
		throws NotCompliantMBeanException
	{
		super(PropertiesMonitorMBean.class);
	}

	/**
	 * @see wt.jmx.core.SelfAwareMBean#getObjectNameSuffix()
	 */
	public String[][] getObjectNameSuffix()
	{
		return OBJECT_NAME_POSTFIX;
	}

	/**
	 * Gets current properties represented as sorted key=value Strings.
	 *
	 * @return current properties represented as sorted key=value Strings.
	 */
	public String[] getProperties()
	{
		// Returns null when there is no Properties object; stringPropertyNames also includes keys
		// that come only from the defaults list.
		Properties props = MBeanUtilities.getProperties();
		if (props == null)
			return null;
		List<String> propNames
			= new ArrayList<String>(props.stringPropertyNames());
		// Sorting the names orders the output, for example {b=2, a=1} becomes ["a=1", "b=2"].
		Collections.sort(propNames);
		List<String> propsAsList = new ArrayList<String>(propNames.size());
		propNames.forEach((String propName) ->
		{
			String propValue = props.getProperty(propName);
			if (propValue != null)
				propsAsList.add(propName + '=' + propValue);
		});
		return propsAsList.toArray(new String[propsAsList.size()]);
	}

	public String getProperty(String propertyName)
	{
		propertyName = MBeanUtilities.cleanupString(propertyName, null);
		return MBeanUtilities.getProperties().getProperty(propertyName);
	}

	public void setProperty(String propertyName, String newPropertyValue)
	{
		// A null newPropertyValue makes Properties.setProperty throw NullPointerException, so
		// nothing is written and no notification is sent.
		String s = MBeanUtilities.cleanupString(propertyName, null);
		Properties props = MBeanUtilities.getProperties();
		// Registration is attempted first, so a change made through a registered listener is
		// reported by that listener rather than a second time below.
		boolean listeningToNewProps = startListenToProps(props);
		// The old value is read outside the lock, and it is used only to decide on and fill in the
		// manual notification.
		String oldPropValue = props.getProperty(s);
		// The lock keeps the three writes together, so two concurrent calls cannot leave the
		// stores holding different values.
		synchronized (setPropertyLock)
		{
			props.setProperty(s, newPropertyValue);

			// When props is the System properties object itself, a second write would just repeat
			// the first.
			if (props != System.getProperties())
				System.setProperty(s, newPropertyValue);

			MBeanUtilities.getBaseSystemProperties().setProperty(s, newPropertyValue);
		}

		// When no listener could be registered with props, the change
		// notification is sent directly from here.
		if (!listeningToNewProps)
		{
			// Fires only on a real change: old "a" to new "a" sends nothing, while old null to new
			// "x" sends a notification.
			if (((oldPropValue == null) && (newPropertyValue != null))
				|| ((oldPropValue !=null) && !oldPropValue.equals(newPropertyValue)))
			{
				propertyChange(new PropertyChangeEvent(props, s, oldPropValue, newPropertyValue));
			}
		}
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		String propName = event.getPropertyName();
		Object oldVal = event.getOldValue();
		Object newVal = event.getNewValue();
		// A non-null name means one property changed; a null name means the whole Properties
		// object was replaced.
		if (propName != null)
		{
			// Change of an individual property
			boolean allStrings = ((oldVal == null) || (oldVal instanceof String))
				&& ((newVal == null) || (newVal instanceof String));
			// The attribute type is declared as String only when both values are null or Strings,
			// and Object otherwise.
			AttributeChangeNotification notif = new AttributeChangeNotification(
				getObjectName(),
				MBeanUtilities.getNotificationSequenceNumber(),
				System.currentTimeMillis(),
				MBeanUtilities.formatMessage(RESOURCE.getString("49"), propName, oldVal, newVal),
				propName,
				allStrings ? String.class.getName() : Object.class.getName(),
				oldVal,
				newVal);
			notif.setUserData(getNotifUserData(propName, toString(oldVal), toString(newVal)));
			notificationEmitter.sendNotification(notif);
		}
		else
		{
			// Change of the properties as a whole
			boolean allProps = ((oldVal == null) || (oldVal instanceof Properties))
				&& ((newVal == null) || (newVal instanceof Properties));
			// Snapshots are taken so that the notification does not change if the source
			// Properties object is modified after it is sent.
			Object oldValCopy = getCopiedProperties(oldVal);
			Object newValCopy = getCopiedProperties(newVal);

			AttributeChangeNotification notif = new AttributeChangeNotification(
				getObjectName(),
				MBeanUtilities.getNotificationSequenceNumber(),
				System.currentTimeMillis(),
				RESOURCE.getString("159"),
				propName,
				allProps ? Properties.class.getName() : Object.class.getName(),
				oldValCopy,
				newValCopy);
			// A table of differing keys is built only when both values are Properties; otherwise
			// their toString forms go into a single composite row.
			notif.setUserData(
				allProps
					? getNotifUserData((Properties)oldValCopy, (Properties)newValCopy)
					: getNotifUserData(propName, toString(oldVal), toString(newVal)));
			notificationEmitter.sendNotification(notif);
		}

	}

	private static String toString(Object obj)
	{
		if (obj == null) 
			return null; 
		else 
			return obj.toString();
	}

	/**
	 * Values that are not Properties are returned as they are; for a Properties object, each
	 * string key from it or its defaults is copied into one flat new object.
	 */
	private static Object getCopiedProperties(Object props)
	{
		if (!(props instanceof Properties)) 
			return props;

		Properties sourceProps = (Properties)props;
		Properties propsCopy = new Properties();
		sourceProps.stringPropertyNames().forEach((String propName) ->
		{
			String propValue = sourceProps.getProperty(propName);
			if (propValue != null)
				propsCopy.setProperty(propName, propValue);
		});
		return propsCopy;
	}

	/**
	 * Order matters: it must line up with the descriptions, the types and the values arrays built
	 * in getNotifUserData.
	 */
	private static final String[] PROP_CHANGE_DATA_TYPE_ITEM_NAMES =
		{"propertyName", "oldValue", "newValue"};

	private static final String[] PROP_CHANGE_DATA_TYPE_ITEM_DESCRS =
		{
		RESOURCE.getString("51"),
		RESOURCE.getString("52"),
		RESOURCE.getString("53")
		};

	private static final OpenType[] PROP_CHANGE_DATA_TYPE_ITEM_TYPES =
		{
		SimpleType.STRING,
		SimpleType.STRING,
		SimpleType.STRING
		};

	/**
	 * If the type cannot be built, initialization fails with ExceptionInInitializerError and the
	 * class cannot be used.
	 */
	private static final CompositeType PROP_CHANGE_DATA_TYPE;
	static
	{
		try
		{
			PROP_CHANGE_DATA_TYPE = new CompositeType(CLASSNAME + ".propChange",
			RESOURCE.getString("54"),
			PROP_CHANGE_DATA_TYPE_ITEM_NAMES,
			PROP_CHANGE_DATA_TYPE_ITEM_DESCRS,
			PROP_CHANGE_DATA_TYPE_ITEM_TYPES
			);
		}
		catch (OpenDataException ode)
		{
			throw new ExceptionInInitializerError(ode);
		}
	}

	private static final TabularType PROP_CHANGES_DATA_TYPE;
	static
	{
		try
		{
			// Rows are indexed by propertyName, so each property may appear at most once in a
			// table.
			PROP_CHANGES_DATA_TYPE = new TabularType(CLASSNAME + ".propChanges",
				RESOURCE.getString("160"),
				PROP_CHANGE_DATA_TYPE,
				new String[] {"propertyName"});
		}
		catch (OpenDataException ode)
		{
			throw new ExceptionInInitializerError(ode);
		}
	}

	/**
	 * If the composite cannot be built, the raw three-element String array is returned as the user
	 * data.
	 */
	private Object getNotifUserData(String propertyName, String oldVal, String newVal)
	{
		String[] vals = new String[]{propertyName, oldVal, newVal};
		try
		{
			return new CompositeDataSupport(
				PROP_CHANGE_DATA_TYPE,
				PROP_CHANGE_DATA_TYPE_ITEM_NAMES,
				vals);
		}
		catch (OpenDataException ode)
		{
			return vals;
		}
	}

	/**
	 * Returns null only when neither side has any keys; if every value matches, an empty table is
	 * returned.
	 */
	private Object getNotifUserData(Properties oldProps, Properties newProps)
	{
		// A TreeSet gives the union of names, sorted and without duplicates, which the table index
		// requires.
		Set<String> propNames = new TreeSet<String>();
		if (oldProps != null)
			propNames.addAll(oldProps.stringPropertyNames());

	    if (newProps != null)
		    propNames.addAll(newProps.stringPropertyNames());

		if (propNames.isEmpty())
			return null;

		try
		{
			TabularDataSupport table = new TabularDataSupport(PROP_CHANGES_DATA_TYPE);
			for (String propName: propNames)
			{
				String oldProp = (oldProps != null) ? oldProps.getProperty(propName) : null;
				String newProp = (newProps != null) ? newProps.getProperty(propName) : null;
				// Example: old {a=1, b=2} and new {a=1, c=3} give the rows b (2 to null) and c
				// (null to 3); a is skipped.
				if (!equals(oldProp, newProp))
				{
					table.put(new CompositeDataSupport(
						PROP_CHANGE_DATA_TYPE,
						PROP_CHANGE_DATA_TYPE_ITEM_NAMES,
						new String[] {propName, oldProp, newProp}));
				}
			}
			return table;
		}
		catch (OpenDataException ode)
		{
			// If the open data cannot be built, the user data falls back to the two Properties
			// objects as a pair.
			return new Properties[] {oldProps, newProps};
		}

	}

	private static boolean equals(Object o1, Object o2)
	{
		return (o1 == null) ? (o2 == null) : o1.equals(o2);
	}

	/**
	 * All listener registration goes to the same broadcaster that propertyChange sends through.
	 */
	public void addNotificationListener(NotificationListener listener,
		NotificationFilter filter, Object handback)
		throws IllegalArgumentException
	{
		notificationEmitter.addNotificationListener(listener, filter, handback);
	}

	public void removeNotificationListener(NotificationListener listener,
		NotificationFilter filter, Object handback)
		throws ListenerNotFoundException
	{
		notificationEmitter.removeNotificationListener(listener, filter, handback);
	}

	public void removeNotificationListener(NotificationListener listener)
		throws ListenerNotFoundException
	{
		notificationEmitter.removeNotificationListener(listener);
	}

	public MBeanNotificationInfo[] getNotificationInfo()
	{
		return NOTIF_INFO;
	}

	/**
	 * The superclass start runs first, and then the listener is attached and the properties are
	 * logged.
	 */
	protected void onStart()
	{
		super.onStart();
		Properties props = MBeanUtilities.getProperties();
		startListenToProps(props);
		logProps(props);
	}

	protected void onStop()
	{
		// The listener is detached before the superclass stop, so later property changes stop
		// producing notifications.
		stopListeningToProps();
		super.onStop();
	}

	// Registers this MBean as a property change listener on props, using the
	// first available of addLocalPropertyChangeListener,
	// addSetPropertyChangeListener and addPropertyChangeListener.  Returns
	// false if none of them could be used.
	private synchronized boolean startListenToProps(Properties props)
	{
		// After addLocalPropertyChangeListener succeeds this flag is true, and every later call
		// returns true at once, even for a different props object.
		if (propertiesListeningIsGlobal)
			return true;

		if (propertiesBeingListenedTo == props)
			return true;

		// Any earlier registration is removed before a new one is attempted, so at most one
		// Properties object holds this listener.
		stopListeningToProps();
		try
		{
			Method addListenerMethod;
			boolean local;
			Class propsClass = props.getClass();
			try
			{
				addListenerMethod = propsClass.getMethod("addLocalPropertyChangeListener",
					PropertyChangeListener.class);
				local = true;
			}
			catch (VirtualMachineError vme)
			{
				// VirtualMachineErrors are rethrown so that errors such as running out of memory
				// are not mistaken for a missing method.
				throw vme;
			}
			catch (Throwable tx)
			{
				try
				{
					addListenerMethod = propsClass.getMethod("addSetPropertyChangeListener",
						PropertyChangeListener.class);
					local = false;
				}
				catch (VirtualMachineError vme)
				{
					throw vme;
				}
				catch (Throwable tx2)
				{
					// If this last lookup also fails, its NoSuchMethodException reaches the outer
					// catch and the method returns false.
					addListenerMethod = propsClass.getMethod("addPropertyChangeListener",
						PropertyChangeListener.class);
					local = false;
				}
			}


			addListenerMethod.invoke(props, this);
			// The state fields are set only after invoke succeeds, so a failed registration leaves
			// nothing recorded.
			propertiesBeingListenedTo = props;
			propertiesListeningIsGlobal = local;
		}
		catch (Throwable tx)
		{
			ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(tx);

			// No listener method could be registered
			return false;
		}

		return true;
	}

	private synchronized void stopListeningToProps()
	{
		// Nothing is registered, so there is nothing to remove.
		if (!propertiesListeningIsGlobal
			&& (propertiesBeingListenedTo == null))
		{
			return;
		}

		try
		{
			// Remove listening from previous props
			Method removeListenerMethod;
			Class propsClass = propertiesBeingListenedTo.getClass();
			try
			{
				// Removal tries the method names in the same order as registration.
				removeListenerMethod = propsClass.getMethod("removeLocalPropertyChangeListener",
					PropertyChangeListener.class);
			}
			catch (VirtualMachineError vme)
			{
				throw vme;
			}
			catch (Throwable tx)
			{
				try
				{
					removeListenerMethod = propsClass.getMethod("removeSetPropertyChangeListener",
						PropertyChangeListener.class);
				}
				catch (VirtualMachineError vme)
				{
					throw vme;
				}
				catch (Throwable tx2)
				{
					removeListenerMethod = propsClass.getMethod("removePropertyChangeListener",
						PropertyChangeListener.class);
				}
			}

			removeListenerMethod.invoke(
				propertiesBeingListenedTo, this);
		}
		catch (Throwable tx)
		{
			// Any failure to remove is otherwise swallowed, and the state below is cleared anyway
			// so that the next start can register again.
			ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(tx);
		}

		propertiesBeingListenedTo = null;
		propertiesListeningIsGlobal = false;
	}

	private static void logProps(Properties props)
	{
		if (props == null)
			return;

		// A static flag makes the logging happen once for all instances.
		if (propsLogged)
			return;

		Logger logger = LogR.getLogger(CLASSNAME);
		// The flag is not set while INFO is disabled, so a later start with INFO enabled still
		// logs.
		if (!logger.isInfoEnabled())
			return;

		List<String> propNames
			= new ArrayList<String>(props.stringPropertyNames());
		Collections.sort(propNames);
		AttributeList propsAsList = new AttributeList(propNames.size());
		propNames.forEach((String propName) ->
		{
			String propValue = props.getProperty(propName);
			if (propValue != null)
				propsAsList.add(new Attribute(propName, propValue));
		});

		AttributeListWrapper wrapper = AttributeListWrapper.newInstance(propsAsList);
		wrapper.setMultiLineFormat(true);
		logger.info(wrapper);

		// The flag is set only after a successful log.
		propsLogged = true;
	}

	private final NotificationBroadcasterSupport notificationEmitter
		= new NotificationBroadcasterSupport();

	/**
	 * A separate lock from the synchronized start and stop methods, used only for the writes in
	 * setProperty.
	 */
	private final Object setPropertyLock = new Object();

	/**
	 * Read and written only inside the synchronized start and stop methods; while the flag is true
	 * this field is non-null, because both are set together.
	 */
	private Properties propertiesBeingListenedTo;
	private boolean propertiesListeningIsGlobal;

	private static final String PROPERTY_NAME_ITEM_NAME = "propertyName";

	/**
	 * Declares the single ATTRIBUTE_CHANGE notification type that propertyChange sends.
	 */
	private static final MBeanNotificationInfo[] NOTIF_INFO =
	{
		new MBeanNotificationInfo(
			new String[]
			{
			AttributeChangeNotification.ATTRIBUTE_CHANGE
			},
			AttributeChangeNotification.class.getName(),
			RESOURCE.getString("50"))
	};

	// Properties are only logged the first time
	private static volatile boolean propsLogged;
}
