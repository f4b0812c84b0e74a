package wt.jmx.core;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * A registry for registering MBeans.  All ObjectNames for the MBeans will be created in a common JMX domain by
 * default.  That domain is "com.lorlevik".
 */
public final class MBeanRegistry
{
	/**
	 * The default domain name.
	 */
	public static final String DOMAIN_NAME = "com.lorlevik";

	/**
	 * Property key for the servlet engine system.
	 */
	public static final String SERVLET_ENGINE_SYSTEM_PROP_KEY = "wt.servlet.system";

	/**
	 * Property key for the servlet engine subsystem.
	 */
	public static final String SERVLET_ENGINE_SUBSYSTEM_PROP_KEY = "wt.servlet.subsystem";

	/**
	 * Property key for the monitor type.
	 */
	public static final String MONITOR_TYPE_PROP_KEY = "wt.monitorType";

	/**
	 * Property key for the web application context.
	 */
	public static final String WEB_APP_CONTEXT_PROP_KEY = "wt.webAppContext";

	/**
	 * Property key for the subsystem.
	 */
	public static final String SUB_SYSTEM_PROP_KEY = "wt.subsystem";

	/**
	 * Property key for the type.
	 */
	public static final String TYPE_PROP_KEY = "wt.type";

	/**
	 * Property value for the "Monitors" subsystem.
	 */
	public static final String MONITORS_SUB_SYSTEM_PROP = "Monitors";

	/**
	 * ObjectName for the MBeanServer delegate.
	 */
	public static final ObjectName MBEAN_SERVER_DELEGATE_OBJECTNAME;

	static
	{
		// The ObjectName constructor declares a checked exception, which a static initializer
		// cannot throw, so it is wrapped. The name is a constant, so a failure would only show up
		// as an ExceptionInInitializerError when the class loads.
		try
		{
			MBEAN_SERVER_DELEGATE_OBJECTNAME = new ObjectName("JMImplementation:type=MBeanServerDelegate");
		}
		catch (final MalformedObjectNameException mone) { throw new ExceptionInInitializerError(mone); }
	}

	/**
	 * A logger.
	 */
	private static Logger logger;

	/**
	 * Returns the logger for this class, creating it lazily.
	 */
	private static Logger getLogger()
	{
		if (logger == null)
		{
			logger = LogR.getLogger(MBeanRegistry.class.getName());
		}

		return logger;
	}

	/**
	 * The platform MBeanServer against which all objects are registered.
	 */
	private static final MBeanServer mbeanserver = ManagementFactory.getPlatformMBeanServer();

	/**
	 * Returns the MBean server.
	 */
	public static MBeanServer getMBeanServer()
	{
		// Every method of this class works against this one platform server, which is fetched once
		// when the class is initialized.
		return mbeanserver;
	}

	/**
	 * Determines if the given ObjectName is registered in the MBeanServer.
	 * @param objectName The ObjectName to find.
	 * @return True if registered, otherwise, false.
	 */
	public static boolean isObjectNameRegistered(final ObjectName objectName)
	{
		return mbeanserver.isRegistered(objectName);
	}

	/**
	 * Determines if the given ObjectName is an instance of the given Java class type.  Any exception thrown by
	 * MBeanServer.isInstanceOf() is logged and considered a failure to determine if the given ObjectName is an instance of the
	 * given type.
	 * @param objectName The ObjectName that we are asking about.
	 * @param className The Java class or interface type (or parent type) that we are asking about.
	 * @return True if a Java class or interface of the type specified by className is an instance (or a subclass or
	 * subinterface of an instance) of the Java class type referenced by the ObjectName.  Otherwise, return false.  False is also
	 * returned if an exception occurs.
	 */
	public static boolean isObjectNameInstanceOf(final ObjectName objectName, final String className)
	{
		try
		{
			// An unregistered name or an unknown class name makes isInstanceOf throw, and that is
			// reported as false. False therefore does not tell "not an instance" apart from "not
			// found".
			return mbeanserver.isInstanceOf(objectName, className);
		}
		catch (final Exception e)
		{
			getLogger().debug("MBeanRegistry.isObjectNameInstanceOf(): MBeanServer.isInstanceOf() threw exception", e);

			return false;
		}
	}

	/**
	 * Registers the MBeans with the given properties.
	 * @param mbean - object to register as an MBean in the platform MBeanServer.
	 * @param domain - domain name of the MBean's ObjectName to be registered (can be an empty string, but not null).
	 * @param properties Properties of the MBean's ObjectName to be registered.  Can be null.
	 * @return The ObjectName registered, null if one could not be registered.
	 */
	public static ObjectName registerMBean(final Object mbean, final String domain, final String[][] properties)
	{
		// A null domain throws NullPointerException here, before anything is registered. Null or
		// empty properties give "domain:", which has no key properties and is rejected by the
		// ObjectName parser, so null is returned.
		final StringBuilder text = new StringBuilder(domain);
		text.append(':');
		text.append(getPropString(properties));

		return registerMBean(mbean, text.toString());
	}

	/**
	 * Registers the MBean with the given ObjectName.
	 * @param mbean - object to register as an MBean in the platform MBeanServer.
	 * @param name The ObjectName to give the MBean.  Can be null in which case the MBeanServer will assign the MBean a name,
	 * typically starting with domain=<name of bean class>.
	 * @return The ObjectName that was registered, null if the bean could not be registered.
	 */
	public static ObjectName registerMBean(final Object mbean, ObjectName name)
	{
		try
		{
			// On the JBoss pluggable MBeanServer, let an MBeanRegistration supply its own name via preRegister()
			// when no name was given.
			if (name == null &&
				mbean instanceof MBeanRegistration &&
				"org.jboss.as.jmx.PluggableMBeanServerImpl".equals(mbeanserver.getClass().getName()))
			{
				final MBeanRegistration mbr = (MBeanRegistration)mbean;
				name = mbr.preRegister(mbeanserver, name);
			}

			// The name is read back from the server's ObjectInstance because an MBeanRegistration
			// may replace the requested name in preRegister. Any failure, including a name already
			// in use or a non-compliant MBean, is logged at warn level and becomes a null return,
			// so callers must check for null.
			return mbeanserver.registerMBean(mbean, name).getObjectName();
		}
		catch (final Exception e)
		{
			getLogger().warn("MBeanRegistry.registerMBean() - MBean registration failed", e);

			return null;
		}
	}

	/**
	 * Registers the MBean with the given ObjectName.
	 * @param mbean - object to register as an MBean in the platform MBeanServer.
	 * @param name The ObjectName to give the MBean.  Can be null in which case the MBeanServer will assign the MBean a name,
	 * typically starting with domain=<name of bean class>.
	 * @return The ObjectName that was registered, null if the bean could not be registered.
	 */
	public static ObjectName registerMBean(final Object mbean, final String name)
	{
		// A null String maps to a null ObjectName, so the server or the MBean itself chooses the
		// name.
		if (name == null)
		{
			return registerMBean(mbean, (ObjectName)null);
		}

		try
		{
			final ObjectName objectName = new ObjectName(name);
			return registerMBean(mbean, objectName);
		}
		catch (final MalformedObjectNameException mone)
		{
			getLogger().warn("MBeanRegistry.registerMBean() - MalformedObjectNameException", mone);

			return null;
		}
	}

	/**
	 * Unregisters the MBean specified using the ObjectName of the MBean.
	 * @param objectName The ObjectName of the MBean to unregister.  Can be null in which case nothing will be done.
	 */
	public static void unregisterMBean(final ObjectName objectName)
	{
		if (objectName == null) { return; }

		// Failures, including a name that is not registered, are only logged at debug level, so
		// unregistering the same name twice is silent.
		try
		{
			mbeanserver.unregisterMBean(objectName);
		}
		catch (final Exception e)
		{
			getLogger().debug("MBeanRegistry.unregisterMBean() threw exception", e);
		}
	}

	/**
	 * Creates an ObjectName from the given properties in the "com.lorlevik" domain.
	 * @param properties Properties from which to create the ObjectName.
	 * @return The ObjectName which will have been given the "com.lorlevik" domain and the given properties.  If an
	 * ObjectName cannot be create, null is returned.
	 */
	public static ObjectName createObjectName(final String[][] properties)
	{
		try
		{
			// With null or empty properties the text is DOMAIN_NAME followed by a bare colon. It
			// has no key properties and is rejected, so null is returned.
			final StringBuilder ons = new StringBuilder(DOMAIN_NAME);
			ons.append(':');
			ons.append(getPropString(properties));
			return new ObjectName(ons.toString());
		}
		catch (final MalformedObjectNameException mone)
		{
			getLogger().debug("MBeanRegistry.createObjectName() - MalformedObjectNameException", mone);

			return null;
		}
	}

	/**
	 * Adds the given properties to the given ObjectName and returns a String representation of the resulting ObjectName.
	 * @param baseName - base name for the new name
	 * @param properties - properties to be appended to the new name
	 * @return a String representation of the given ObjectName with the given properties appended.
	 */
	public static String getPostfixedObjectNameString(final ObjectName baseName, final String[][] properties)
	{
		final String objectNameString = baseName.toString();

		if (properties == null)
		{
			return objectNameString;
		}

		final int size = properties.length;
		final Set<String> keys = baseName.getKeyPropertyList().keySet();
		final StringBuilder result = new StringBuilder(objectNameString);

		for (int i = 0; i < size; i++)
		{
			// Order is important, so put each property as it comes in from
			// the caller...
			if (i != 0 || !objectNameString.endsWith(":"))
			{
				// The separator is left out only before the first added property, and only when
				// the base text ends with ':', so no empty key property is produced.
				result.append(',');
			}

			String key = properties[i][0];

			// Keys already present in the base name get underscores prefixed until they no longer
			// clash. With base keys "type" and "_type", an added "type" becomes "__type".
			while (keys.contains(key))
			{
				key = "_" + key;
			}

			result.append(key);
			result.append('=');
			result.append(quoteIfNecessary(properties[i][1]));
		}

		return result.toString();
	}

	/**
	 * Quotes a value for an ObjectName key if needed.
	 * @param value the value
	 * @return a possibly quoted value suitable for an ObjectName key property
	 * @see ObjectName
	 */
	public static String quoteIfNecessary(final String value) {
		// A null value throws NullPointerException here. Values containing any of these characters
		// go to ObjectName.quote, which wraps them in double quotes and escapes backslash, quote,
		// '*', '?' and newline; for example a:b becomes "a:b" with the quotes. All other values
		// are returned unchanged.
		final int len = value.length();

		for (int i = 0; i < len; i++)
		{
			final char c = value.charAt(i);

			switch (c)
			{
				case '\\':
				case '"':
				case '?':
				case '*':
				case ':':
				case ',':
				case '=':
				case '\n':
				{
					return ObjectName.quote(value);
				}
			}
		}

		return value;
	}

	/**
	 * Returns a String representation of the ObjectName with the given domain and properties prepended.  The domain
	 * of the base ObjectName becomes a "domain" key property and its key properties are renamed to stay unique.
	 * @param domain the new domain
	 * @param properties key properties to prepend; can be null
	 * @param baseName component part of an ObjectName
	 * @return a String representation of the ObjectName
	 */
	public static String getPrefixedObjectNameString(final String domain, final String[][] properties, final ObjectName baseName)
	{
		// The property list.
		final StringBuilder result = new StringBuilder(domain);
		// Example: domain "d", properties {{"type","Monitor"}} and base a.b:type=Foo,name=x give
		// d:type=Monitor,domain=a.b,o.type=Foo,o.name=x.
		result.append(':');
		result.append(getPropString(properties));

		// The domain key is always appended, so a comma is needed only when prefix properties were
		// written before it.
		if (properties != null && properties.length > 0)
		{
			result.append(',');
		}

		// Get the String representation of the base ObjectName.
		final String objectNameString = baseName.toString();
		// An ObjectName domain cannot contain ':', so the first colon separates the domain from
		// the key property list.
		final int colonIndex = objectNameString.indexOf(':');

		// Create a uniquified "domain" key based on the prefixed property keys.
		String domainKey = "domain";

		// Each prefix key equal to the current domain key, or to its tail after leading
		// underscores, pushes it one underscore further. A prefix key "domain" turns it into
		// "_domain".
		if (properties != null)
		{
			for (int i = 0; i < properties.length; i++)
			{
				domainKey = makeStringUnique(domainKey, properties[i][0]);
			}
		}

		// Move the domain name from the base ObjectName as the domain key property.
		result.append(domainKey);
		result.append('=');
		result.append(objectNameString.substring(0, colonIndex));

		// Handle the key property list of the base ObjectName.
		final String keyPropertyListString = objectNameString.substring(colonIndex + 1);
		final StringTokenizer st = new StringTokenizer(keyPropertyListString, ",");

		if (st.hasMoreTokens())
		{
			result.append(',');
		}

		int numTokens = st.countTokens();

		while (st.hasMoreTokens())
		{
			final String keyPropertyString = st.nextToken();
			final int equalsIndex = keyPropertyString.indexOf('=');
			String key = keyPropertyString.substring(0, equalsIndex);
			final String value = keyPropertyString.substring(equalsIndex + 1);

			// Uniquify the key name and persist...
			key = renameReservedProps(key);
			key = makeStringUnique(key, "domain");

			if (properties != null)
			{
				for (int i = 0; i < properties.length; i++)
				{
					key = makeStringUnique(key, properties[i][0]);
				}
			}

			result.append(key);
			result.append('=');
			result.append(value);

			// Commas go between base properties only, never after the last one.
			if (--numTokens > 0)
			{
				result.append(',');
			}
		}

		return result.toString();
	}

	/**
	 * @param properties - properties to convert to a String
	 * @return a one line String representation of the properties array
	 */
	public static String getPropString(final String[][] properties)
	{
		if (properties == null || properties.length == 0)
		{
			return "";
		}

		final StringBuilder out = new StringBuilder();

		for (int i = 0; i < properties.length; i++)
		{
			out.append(properties[i][0]).append('=').append(quoteIfNecessary(properties[i][1]));

			if (i < properties.length - 1)
			{
				out.append(',');
			}
		}

		return out.toString();
	}

	/**
	 * Prefixes the given property key with "o." so it cannot clash with reserved key names.
	 * @param stringValue the key to rename.
	 * @return the new String value.
	 */
	private static String renameReservedProps(final String stringValue)
	{
		return "o." + stringValue;
	}

	/**
	 * Returns 'value' prefixed with an underscore if and only if 'value' ends with 'disallowedValue' and consists of
	 * zero or more underscores followed by the 'disallowedValue' string; otherwise 'value' is returned unchanged.
	 */
	private static String makeStringUnique(final String value, final String disallowedValue)
	{
		// Example with disallowedValue "domain": "domain" gives "_domain" and "__domain" gives
		// "___domain". "xdomain" and "o.domain" are returned unchanged because their prefix is not
		// all underscores.
		if (!value.endsWith(disallowedValue)) {
			return value;
		}

		final int len = value.length() - disallowedValue.length();

		for (int i = 0; i < len; i++)
		{
			if (value.charAt(i) != '_')
			{
				return value;
			}
		}

		return "_" + value;
	}

	/**
	 * Takes a relative path, as specified in the MonitorsConfiguration, and adds it to the given properties.  Will start with
	 * prefix&ltN&gt where N is 1 for the first part of the relative path.  So,
	 * "/WNC/mbeanrpcclient/loaded_classes" will result in ,prefix1=WNC,prefix2=mbeanrpcclient,
	 * prefix3=loaded_classes.  NOTE: the prefix name is also used to uniquify the name between different types of monitors
	 * (e.g., HttpSession vs. RPC), so if new types of monitors ever need this method, you might need to redo how the prefix is
	 * computed here.
	 */
	public static String[][] getObjectNameSuffix(final String[][] properties, final String relativePath, final String prefix)
	{
		if (relativePath != null)
		{
			// A null properties array with a non-null path throws NullPointerException here. Empty
			// path segments are skipped by the tokenizer, so "//WNC/" yields only prefix1=WNC. The
			// caller's rows are copied by reference into a new, longer array, and the input array
			// itself is not modified.
			final int numProperties = properties.length;
			final StringTokenizer st = new StringTokenizer(relativePath, "/");
			final String[][] pathComponents = new String[numProperties + st.countTokens()][];
			System.arraycopy(properties, 0, pathComponents, 0, numProperties);

			int index = numProperties;
			int level = 1;

			while (st.hasMoreTokens())
			{
				pathComponents[index] = new String[] {
					prefix + level++,
					st.nextToken().trim()
				};

				index++;
			}

			return pathComponents;
		}
		else
		{
			// With no path, the caller's own array is returned, not a copy.
			return properties;
		}
	}
}
