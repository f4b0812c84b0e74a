package wt.jmx.core.transport;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import wt.jmx.core.MBeanUtilities;

/**
 * <code>TransportFactory</code> constructs and caches the configured
 * <code>Transport</code> implementations used in either support or phone home
 * mode.
 * 
 */
public class TransportFactory {
	/** Property key for the default class name to instantiate to support TransportFactory invocations */
	public static final String SUPPORT_IMPL_PROPERTY = Transport.class.getName() + ".support";
	/** Property key for the default class name to instantiate to phone-home TransportFactory invocations */
	public static final String PHONE_HOME_IMPL_PROPERTY = Transport.class.getName() + ".phoneHome";
	/** Properties obtained from {@link MBeanUtilities#getProperties()} */
	private static final Properties props = MBeanUtilities.getProperties();

	/**
	 * Get a support Transport connection to which the caller is to send
	 * uploaded data.
	 * 
	 * @return the support Transport configured from {@link #props}
	 * @throws Exception if the <code>Transport</code> cannot be instantiated
	 */
	public static Transport getSupportTransport() throws Exception {
		// Falls back to MultiplexedTransport when no implementation is configured. The same
		// fallback applies to phone-home.
		String spec = props.getProperty(SUPPORT_IMPL_PROPERTY);
		if (spec == null) {
			spec = MultiplexedTransport.class.getName();
		}
		return getTransport(spec);
	}

	/**
	 * Get a PhoneHome Transport to which the caller is to send uploaded data.
	 * 
	 * @return the PhoneHome Transport configured from {@link #props}
	 * @throws Exception if the <code>Transport</code> cannot be instantiated
	 */
	public static Transport getPhoneHomeTransport() throws Exception {
		String spec = props.getProperty(PHONE_HOME_IMPL_PROPERTY);
		if (spec == null) {
			spec = MultiplexedTransport.class.getName();
		}
		return getTransport(spec);
	}

	/**
	 * Get an instance of the <code>Transport</code> for which the caller is to
	 * send uploaded data. The given <code>spec</code> specifies the full class
	 * name of the <code>Transport</code> to instantiate.
	 * <p/>
	 * Any specified instance name is appended to the class name in the
	 * configuration file in order to acquire selectively configured instances.
	 * All implementations are expected to define a public constructor that
	 * accepts a single Properties instance.
	 * 
	 * @param spec the class name of <code>Transport</code> to instantiate,
	 * appended with ":&lt;<em>instancename</em>&gt;" to obtain configuration.
	 * May be null, in which case this method returns null.
	 * @throws Exception if the <code>Transport</code> cannot be instantiated
	 */
	public static Transport getTransport(final String spec) throws Exception {
		if (spec == null) {
			return null;
		}

		// get the name of instance to select, if any
		String className;
		String instanceId;
		// For example, "com.x.T: east " gives class "com.x.T" and instance "east". Only the
		// instance part is trimmed. "com.x.T:" gives an empty instance name, not "default".
		int colon = spec.indexOf(':');
		if (colon >= 0) {
			className = spec.substring(0, colon);
			// trim surrounding whitespace from the instance name
			instanceId = spec.substring(colon + 1).trim();
		} else {
			className = spec;
			instanceId = null;
		}

		// Loaded with this class's loader. A class that is not found propagates as
		// ClassNotFoundException.
		final Class<?> transportClass = Class.forName(className);

		// return appropriate Transport implementation
		return getTransport(transportClass, instanceId);
	}

	/**
	 * Get an instance of the given <code>Transport</code> implementation class
	 * and named instance ID. The configuration is retrieved via
	 * {@link #props} in the following order:
	 * <ul>
	 * <li><em>fully-qualified classname</em> &quot;<code>.</code>&quot;
	 * properties, then</li>
	 * <li><em>fully-qualified classname</em> &quot;<code>.instance.</code>&quot;
	 * <em>instance id</em> &quot;<code>.</code>&quot; properties</li>
	 * </ul>
	 * When unspecified, then default instance ID &quot;default&quot; is
	 * assumed.
	 * <p/>
	 * All implementations are expected to define a public constructor that
	 * accepts a single Properties instance.
	 * 
	 * @param transportClass the class of <code>Transport</code> to instantiate
	 * @param name the instance identifier; may be null
	 * @throws Exception if the <code>Transport</code> cannot be instantiated
	 */
	public static Transport getTransport(final Class<?> transportClass,
			final String name) throws Exception {

		// "uniquify" the instance as a "str(transportClass:name)"
		final String instanceName = (name != null) ? name : "default";
		// The cache key is class plus instance name. A null name and "default" share one cached
		// instance.
		final TransportId transportId = new TransportId(transportClass,
				instanceName);

		// wrap the Transporter instance construction in a thread-safe task, to
		// be invoked only
		// once
		FutureTask<Transport> transporterTask = new FutureTask<>(() -> {
			final Properties prop = new Properties();
			// Keys are matched by prefix. "com.x.T.url" becomes "url", and
			// "com.x.T.instance.east.url" becomes "url" for instance "east". Keys of other
			// instances land in the common set as "instance.<other>.<key>".
			final String classAndPeriod = transportClass.getName() + '.';
			final int cpLen = classAndPeriod.length();
			final String classInstanceAndPeriod = classAndPeriod + "instance."
					+ instanceName + '.';
			final int cipLen = classInstanceAndPeriod.length();
			final HashMap<String, String> commonProps = new HashMap<>();
			final HashMap<String, String> instancedProps = new HashMap<>();

			// iterate through all properties that begin with the given class
			// name, separating the instance-specific properties from the rest
			props.stringPropertyNames().stream()
					.filter(e -> e.startsWith(classAndPeriod))
					.forEach(e -> {
						String value = props.getProperty(e);
						if (e.startsWith(classInstanceAndPeriod)) {
							instancedProps.put(e.substring(cipLen), value);
						} else {
							commonProps.put(e.substring(cpLen), value);
						}
					});

			// apply the common properties first so that the instanced
			// properties override them
			prop.putAll(commonProps);
			// Applied after the common properties, so instance-specific values override the shared
			// ones.
			prop.putAll(instancedProps);

			// construct the transporter class, passing in the
			// locally-constructed properties
			try {
				// Every implementation needs a public constructor taking a single Properties
				// argument. Otherwise NoSuchMethodException is thrown.
				final Constructor<?> c = transportClass
						.getConstructor(new Class[] { Properties.class });
				return (Transport) c.newInstance(new Object[] { prop });
			} catch (InvocationTargetException e) {
				// The constructor's own exception is rethrown unwrapped, and Errors are not turned
				// into Exceptions.
				Throwable t = e.getTargetException();
				if (t instanceof Error)
					throw (Error) t;
				if (t instanceof Exception)
					throw (Exception) t;
				throw new RuntimeException(t);
			}
		});

		// update the Maps to place into the task, then run it
		FutureTask<Transport> previous = transportCache.putIfAbsent(
				transportId, transporterTask);
		// Another caller's task won the race, so this task is discarded and never run.
		if (previous != null)
			transporterTask = previous;
		// FutureTask.run() does nothing once the task has started, so the constructor runs at most
		// once per id. Concurrent callers block in get().
		transporterTask.run();

		// A failed construction stays cached, so every later call for the same id throws the same
		// ExecutionException.
		return transporterTask.get();
	}

	/**
	 * Immutable identifier for a mapping between a given Transporter class and
	 * instance name.
	 */
	private static final class TransportId {
		/**
		 * Both fields are non-null, because callers always pass a class and a defaulted name.
		 */
		final Class<?> transporterClass;
		final String instanceName;

		TransportId(Class<?> transporterClass, String instanceName) {
			this.transporterClass = transporterClass;
			this.instanceName = instanceName;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof TransportId))
				return false;
			TransportId key = (TransportId) obj;
			return transporterClass.equals(key.transporterClass)
					&& instanceName.equals(key.instanceName);
		}

		@Override
		public int hashCode() {
			// Consistent with equals, since both fields take part.
			return transporterClass.hashCode() ^ instanceName.hashCode();
		}
	}

	/**
	 * Identify constructed Transporter instance for class and instance name.
	 */
	private static final ConcurrentHashMap<TransportId, FutureTask<Transport>> transportCache = new ConcurrentHashMap<>();

}
