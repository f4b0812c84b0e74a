package wt.jmx.core;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.WriteAbortedException;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import wt.util.JvmIdUtils;
import wt.util.ThrowableUtils;

/**
 * Provides static utility methods for classes related to JMX.
 * 
 **/
public final class MBeanUtilities {

	/** The JMX platform ThreadMXBean */
	public static final ThreadMXBean THREAD_MBEAN = ManagementFactory
			.getThreadMXBean();
	/** The JMX platform RuntimeMXBean */
	public static final RuntimeMXBean RUNTIME_MBEAN = ManagementFactory
			.getRuntimeMXBean();
	/** The JMX platform OperatingSystemMXBean */
	public static final OperatingSystemMXBean OS_MBEAN = ManagementFactory
			.getOperatingSystemMXBean();
	/** The JVM start time, in milliseconds since January 1, 1970, UTC. */
	public static final long VM_START_TIME = RUNTIME_MBEAN.getStartTime();
	/**
	 * Whether the JVM supports CPU time measurement of the current thread
	 * (using {@link java.lang.management.ThreadMXBean}).
	 */
	public static final boolean CURRENT_THREAD_CPU_TIME_SUPPORTED = THREAD_MBEAN
			.isCurrentThreadCpuTimeSupported();
	/**
	 * Whether the JVM supports CPU time measurement for threads other than the
	 * current thread (using {@link java.lang.management.ThreadMXBean}).
	 */
	public static final boolean NON_CURRENT_THREAD_CPU_TIME_SUPPORTED = THREAD_MBEAN
			.isThreadCpuTimeSupported();
	/** Whether the JVM supports thread contention monitoring */
	public static final boolean THREAD_CONTENTION_MONITORING_SUPPORTED = THREAD_MBEAN
			.isThreadContentionMonitoringSupported();
	/** Whether monitorLocks is supported */
	private static final boolean THREAD_MBEAN_OBJECT_MONITOR_USAGE_SUPPORTED = THREAD_MBEAN
			.isObjectMonitorUsageSupported();
	/** Whether synchronizers is supported */
	private static final boolean THREAD_MBEAN_SYNCHRONIZER_USAGE_SUPPORTED = THREAD_MBEAN
			.isSynchronizerUsageSupported();
	/** Resource bundle for this class */
	private static final ResourceBundle RESOURCE = ResourceBundle
			.getBundle(coreResource.class.getName());
	/** Ever-increasing number for use in notifications */
	private static final AtomicLong sequenceNumber = new AtomicLong();
	/** The Platform MBean Server */
	private static final MBeanServer PLATFORM_MBEAN_SERVER = ManagementFactory
			.getPlatformMBeanServer();
	/** The virtual machine instance name */
	private static final String VM_INST_NAME = RUNTIME_MBEAN.getName();
	/** The Java VM vendor */
	private static final String JAVA_VM_VENDOR = RUNTIME_MBEAN.getVmVendor();
	/** The Java VM name */
	private static final String JAVA_VM_NAME = RUNTIME_MBEAN.getVmName();
	/** The Java VM version */
	private static final String JAVA_VM_VERSION = RUNTIME_MBEAN.getVmVersion();
	/** The full Java Version */
	private static final String JAVA_VERSION = System.getProperty("java.version");
	/** The operating system name */
	private static final String OS_NAME = System.getProperty("os.name");
	/** The operating system architecture */
	private static final String OS_ARCH = System.getProperty("os.arch");
	/** The operating system version */
	private static final String OS_VERSION = System.getProperty("os.version");
	/** Default load factor for java.util hash-based collections */
	private static final float DEFAULT_HASH_LOAD_FACTOR = 0.75f;
	/** The number of processors available, at class-loading time */
	private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime()
			.availableProcessors();
	/** The UTF-8 charset object */
	private static final Charset utf8Charset = Charset.forName("UTF-8");
	/** The system line separator string */
	private static final String lineSeparator = System.lineSeparator();

	/**
	 * Internal method to get the {@code getProcessCpuTime} method of
	 * {@code com.sun.management.OperatingSystemMXBean}, if it is available.
	 * 
	 * @return the {@code getProcessCpuTime} method of
	 *            {@code com.sun.management.OperatingSystemMXBean} or null
	 */
	private static Method getGET_PROCESS_CPU_TIME_METHOD() {
		Method getProcessCpuTimeMethod = null;
		try {
			Class<?> platformOperatingSystemMXBeanInterface = Class.forName(
					"com.sun.management.OperatingSystemMXBean");
			// The class is looked up by name, so this compiles and runs on JVMs without
			// com.sun.management. isInstance guarantees that invoking the method on OS_MBEAN will
			// not fail with a wrong receiver.
			if ((Modifier.isPublic(
					platformOperatingSystemMXBeanInterface.getModifiers()))
					&& (platformOperatingSystemMXBeanInterface
							.isInstance(OS_MBEAN))) {
				Method aMethod = platformOperatingSystemMXBeanInterface
						.getMethod("getProcessCpuTime");
				// The long return type is checked because getProcessCpuTime unboxes the result as
				// a Long.
				if ((Modifier.isPublic(aMethod.getModifiers()))
						&& (aMethod.getReturnType() == long.class)) {
					getProcessCpuTimeMethod = aMethod;
				}
			}
		} catch (VirtualMachineError vme) {
			throw vme;
		} catch (Throwable t) {

		}
		// Null means "unavailable", and getProcessCpuTime then falls back to the MBean server
		// attribute.
		return getProcessCpuTimeMethod;
	}

	/** The {@code getProcessCpuTime} method, or {@code null} */
	private static final Method GET_PROCESS_CPU_TIME_METHOD = getGET_PROCESS_CPU_TIME_METHOD();
	/** The MBean attribute ObjectName for the (platform) OperatingSystemMXBean */
	private static final ObjectName OS_MBEAN_NAME = newObjectName(
			"java.lang:type=OperatingSystem");

	/** Whether thread allocated memory monitoring is supported */
	private static final boolean THREAD_ALLOCATED_MEMORY_MONITORING_SUPPORTED;
	/**
	 * <code>public boolean isThreadAllocatedMemoryEnabled()</code> method from
	 * com.sun.management.ThreadMXBean
	 */
	private static final Method isThreadAllocatedMemoryEnabledMethod;
	/**
	 * <code>public long getThreadAllocatedBytes(long id)</code> method from
	 * com.sun.management.ThreadMXBean
	 */
	private static final Method getThreadAllocatedBytesMethod;
	/**
	 * <code>public long[] getThreadAllocatedBytes(long[] id)</code> method from
	 * com.sun.management.ThreadMXBean
	 */
	private static final Method getThreadsAllocatedBytesMethod;
	/**
	 * <code>public long[] getThreadCpuTime</code> method from
	 * com.sun.management.ThreadMXBean
	 */
	private static final Method getThreadCpuTimeMethod;
	/**
	 * <code>public long[] getThreadUserTime</code> method from
	 * com.sun.management.ThreadMXBean
	 */
	private static final Method getThreadUserTimeMethod;

	/**
	 * Loads the thread allocated memory and bulk CPU time methods from
	 * {@code com.sun.management.ThreadMXBean} if it is available.
	 */
	static {
		boolean supported = false;
		Method localIsThreadAllocatedMemoryEnabledMethod = null;
		Method localGetThreadAllocatedBytesMethod = null;
		Method localGetThreadsAllocatedBytesMethod = null;
		Method localGetThreadCpuTimeMethod = null;
		Method localGetThreadUserTimeMethod = null;
		try {
			Class<?> threadMXBeanInterface = Class
					.forName("com.sun.management.ThreadMXBean");

			int modifiers = threadMXBeanInterface.getModifiers();
			// The interface must be public, and THREAD_MBEAN must implement it. Otherwise invoking
			// the reflected methods on THREAD_MBEAN would fail at every call.
			if ((Modifier.isPublic(modifiers))
					&& (Modifier.isInterface(modifiers))
					&& (threadMXBeanInterface.isInstance(THREAD_MBEAN))) {

				// The labeled block lets any failed check leave allocated-memory support false
				// without skipping the bulk CPU time lookups below. A method found before the exit
				// may stay non-null, but every use is guarded by the supported flag.
				allocatedMemoryChecks: {
					try {
						Method testMethod = threadMXBeanInterface
								.getMethod("isThreadAllocatedMemorySupported");
						// All three allocation methods must exist with the expected return types,
						// and support must be reported, before supported is set. Every later
						// reflective cast of their results relies on those checks.
						if (!((Boolean) (testMethod.invoke(THREAD_MBEAN)))) {
							break allocatedMemoryChecks;
						}
						testMethod = threadMXBeanInterface
								.getMethod("isThreadAllocatedMemoryEnabled");
						if (testMethod.getReturnType() != boolean.class) {
							break allocatedMemoryChecks;
						}
						localIsThreadAllocatedMemoryEnabledMethod = testMethod;
						testMethod = threadMXBeanInterface.getMethod(
								"getThreadAllocatedBytes", long.class);
						if (testMethod.getReturnType() != long.class) {
							break allocatedMemoryChecks;
						}
						localGetThreadAllocatedBytesMethod = testMethod;
						testMethod = threadMXBeanInterface.getMethod(
								"getThreadAllocatedBytes", long[].class);
						if (testMethod.getReturnType() != long[].class) {
							break allocatedMemoryChecks;
						}
						localGetThreadsAllocatedBytesMethod = testMethod;
						supported = true;
					} catch (Throwable et) {
						ThrowableUtils
								.unwrapAndRethrowVirtualMachineErrors(et);
					}
				}

				// The bulk CPU/user time lookups are independent of allocation support. A missing
				// one stays null, and getThreadCpuTimes then falls back to per-thread calls.
				try {
					Method testMethod = threadMXBeanInterface
							.getMethod("getThreadCpuTime", long[].class);
					if (testMethod.getReturnType() == long[].class) {
						localGetThreadCpuTimeMethod = testMethod;
					}

					testMethod = threadMXBeanInterface.getMethod(
							"getThreadUserTime", long[].class);
					if (testMethod.getReturnType() == long[].class) {
						localGetThreadUserTimeMethod = testMethod;
					}
				} catch (VirtualMachineError vme) {
					throw vme;
				} catch (Throwable t) {

				}

			}
		} catch (VirtualMachineError vme) {
			throw vme;
		} catch (Throwable t) {

		}
		// The finals are assigned once, after all lookups, so every path through the try blocks
		// leaves each field definitely assigned.
		THREAD_ALLOCATED_MEMORY_MONITORING_SUPPORTED = supported;
		isThreadAllocatedMemoryEnabledMethod = localIsThreadAllocatedMemoryEnabledMethod;
		getThreadAllocatedBytesMethod = localGetThreadAllocatedBytesMethod;
		getThreadsAllocatedBytesMethod = localGetThreadsAllocatedBytesMethod;
		// the bulk CPU time methods are usable even if thread allocated memory
		// monitoring is not supported
		getThreadCpuTimeMethod = localGetThreadCpuTimeMethod;
		getThreadUserTimeMethod = localGetThreadUserTimeMethod;
	}

	/**
	 * Creates and returns a new ObjectName instance from the specified object
	 * name string, wrapping any MalformedObjectNameException in a
	 * RuntimeException.
	 * 
	 * @param objectNameString the basis for the new ObjectName
	 * @return the new ObjectName
	 */
	public static ObjectName newObjectName(String objectNameString) {
		// The exception is unchecked so the method can be used in static field initializers such
		// as OS_MBEAN_NAME.
		try {
			return new ObjectName(objectNameString);
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a new (positive) number for use in a notification.
	 * 
	 * @return a new sequence number
	 */
	public static long getNotificationSequenceNumber() {
		// incrementAndGet makes the first number 1, and numbers are never repeated within this
		// class loader.
		return sequenceNumber.incrementAndGet();
	}

	/** The startup map from canonical type string to Class for basic types */
	private static final Map<String, Class> basicTypeToClassMap;

	/**
	 * Static initializer to initialize the startup map.
	 */
	static {
		// Seventeen entries are put below. The expected size keeps the map from rehashing at the
		// 0.75 load factor, so update it when entries are added.
		basicTypeToClassMap = newHashMap(17, DEFAULT_HASH_LOAD_FACTOR);

		// canonical strings for primitive types
		basicTypeToClassMap.put("void", void.class);
		basicTypeToClassMap.put("boolean", boolean.class);
		basicTypeToClassMap.put("char", char.class);
		basicTypeToClassMap.put("byte", byte.class);
		basicTypeToClassMap.put("short", short.class);
		basicTypeToClassMap.put("int", int.class);
		basicTypeToClassMap.put("long", long.class);
		basicTypeToClassMap.put("float", float.class);
		basicTypeToClassMap.put("double", double.class);

		basicTypeToClassMap.put(String.class.getName(), String.class);
		basicTypeToClassMap.put(BigDecimal.class.getName(), BigDecimal.class);
		basicTypeToClassMap.put(BigInteger.class.getName(), BigInteger.class);

		basicTypeToClassMap.put(Date.class.getName(), Date.class);
		basicTypeToClassMap.put(ObjectName.class.getName(), ObjectName.class);

		// strings for basic open-mbean types
		basicTypeToClassMap.put(CompositeData.class.getName(),
				CompositeData.class);
		basicTypeToClassMap.put(TabularData.class.getName(), TabularData.class);

		// other types we might encounter
		basicTypeToClassMap.put(Timestamp.class.getName(), Timestamp.class);
	}

	/**
	 * Returns the class object for a string representing a fundamental type (e.g.
	 * "int"), or for a basic object type, or a type that is in the given
	 * ClassLoader, or <code>null</code> if no valid class object can be returned.
	 * 
	 * @param typeString the string for a basic/fundamental type
	 * @param loader the classloader to use that can find the given
	 *            MBean-related type
	 * @return the class object, or <code>null</code> if no valid one can be found
	 */
	public static Class<?> getTypeClass(String typeString, ClassLoader loader) {
		// The map is consulted first because Class.forName cannot resolve primitive names such as
		// "int" or "void".
		Class<?> typeClass = basicTypeToClassMap.get(typeString);

		if (typeClass == null) {
			try {
				// Passing false loads the class without running its static initializers. Any
				// exception from the lookup yields null rather than propagating.
				typeClass = Class.forName(typeString, false, loader);
			} catch (Exception e) {
				typeClass = null;
			}
		}

		return typeClass;
	}

	/**
	 * Returns the CPU time used by the process on which the Java virtual machine
	 * is running in nanoseconds, if available.
	 * 
	 * @return the CPU time used by the process in nanoseconds, if available, or
	 *            zero if unavailable
	 */
	public static long getProcessCpuTime() {
		// There are three tiers: the reflected method, then the "ProcessCpuTime" attribute of the
		// platform OperatingSystem MBean, then 0. A failed tier falls through to the next, except
		// for VirtualMachineErrors.
		if (GET_PROCESS_CPU_TIME_METHOD != null) {
			try {
				return (Long) GET_PROCESS_CPU_TIME_METHOD.invoke(OS_MBEAN);
			} catch (Throwable t) {
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
			}

		}
		try {
			// OS_MBEAN_NAME and GET_PROCESS_CPU_TIME_METHOD are static fields initialized in
			// textual order. They are declared after OS_MBEAN and before any call here, so they
			// are never read before they are set.
			return ((Number) (PLATFORM_MBEAN_SERVER
					.getAttribute(OS_MBEAN_NAME, "ProcessCpuTime")))
							.longValue();
		} catch (VirtualMachineError vme) {
			throw vme;
		} catch (Throwable t) {

		}
		return 0L;
	}

	/**
	 * Returns the number of available processors (CPUs) for this JVM
	 * 
	 * @return the number of available processors
	 */
	public static int getAvailableProcessors() {
		return AVAILABLE_PROCESSORS;
	}

	/**
	 * Configure a Dynamic MBean (in the given MBeanServerConnection, with the
	 * given ObjectName) to have attribute values as specified in a Map of
	 * String->String.
	 * <p>
	 * Any problem with any of the attributes can be logged with the given Logger.
	 * 
	 * @param connection the connection in which the Dynamic MBean lives
	 * @param objectName the ObjectName of the Dynamic MBean
	 * @param optLogger an optional logger to send exception information to
	 * @param startupValues the initial attribute name/value pairs
	 */
	public static void configureMBeanFromStringMap(
			MBeanServerConnection connection, ObjectName objectName,
			Logger optLogger, Map<String, String> startupValues) {

		configureMBeanFromStringMap(
				DynamicMBeanProxy.newDynamicMBeanProxy(connection, objectName),
				optLogger, startupValues);
	}

	/**
	 * Returns a new Map containing the key/value entries from a properties object.
	 * 
	 * @param properties the properties to convert to a map
	 * @return a new modifiable map, or <code>null</code> if properties is
	 *            <code>null</code>
	 */
	public static Map<String, String> getStringMapFromProperties(
			Properties properties) {
		Map<String, String> map = null;
		if (properties != null) {
			map = newHashMap(properties.size(), DEFAULT_HASH_LOAD_FACTOR);

			// propertyNames includes keys from the default Properties, and getProperty resolves
			// them, so inherited values are copied as well.
			for (Enumeration<?> enumeration = properties.propertyNames(); enumeration
					.hasMoreElements();) {
				final String property = (String) enumeration.nextElement();
				map.put(property, properties.getProperty(property));
			}
		}
		return map;
	}

	/**
	 * Configure a Dynamic MBean to have attribute values as specified in a Map of
	 * String->String.
	 * <p>
	 * Attributes whose value types are primitive types/wrappers, String,
	 * BigDecimal, BigInteger, Number, ObjectName, java.util.Date and the
	 * java.sql Timestamp, Date and Time types are supported.
	 * <p>
	 * Any problem with any of the attributes can be logged with the given Logger.
	 * 
	 * @param dynamicBean the MBean to be initialized
	 * @param optLogger an optional Logger object to log exceptions to
	 * @param initialValues the initial attribute name/value pairs
	 * 
	 * @see MBeanUtilities#configureMBeanFromStringMap(MBeanServerConnection,
	 *      ObjectName, Logger, Map)
	 */
	public static void configureMBeanFromStringMap(DynamicMBean dynamicBean,
			Logger optLogger, Map<String, String> initialValues) {
		// A null map means nothing to configure. The bean is then not even asked for its
		// MBeanInfo.
		if (initialValues == null) {
			return;
		}

		MBeanAttributeInfo[] attrs = dynamicBean.getMBeanInfo()
				.getAttributes();
		Map<String, String> attributeToTypeMap = newHashMap(attrs.length,
				DEFAULT_HASH_LOAD_FACTOR);
		for (MBeanAttributeInfo info : attrs) {
			// Only writable attributes are collected. A read-only or unknown name in initialValues
			// is logged as "No attribute" and skipped.
			if (info.isWritable()) {
				attributeToTypeMap.put(info.getName(), info.getType());
			}
		}

		for (Map.Entry<String, String> entry : initialValues.entrySet()) {
			final String key = entry.getKey();
			final String value = entry.getValue();

			// Check that this is a valid attribute.
			String attrClassName = attributeToTypeMap.get(key);
			if (attrClassName == null) {
				if (optLogger != null) {
					optLogger.error("No attribute with name: " + key);
				}
				continue;
			}

			try {
				Object newAttributeValue;

				// Each entry is converted and set on its own, so one bad value is logged and does
				// not stop the remaining entries.
				switch (attrClassName) {
					case "java.lang.String" :
						newAttributeValue = value;
						break;

					case "boolean" :
					case "java.lang.Boolean" :
						// Boolean.valueOf never fails. Anything other than "true", in any case,
						// becomes false.
						newAttributeValue = Boolean.valueOf(value);
						break;

					case "char" :
					case "java.lang.Character" :
						// Only the first character is used. An empty string throws
						// StringIndexOutOfBoundsException, which is caught and logged below.
						newAttributeValue = value.charAt(0);
						break;

					case "byte" :
					case "java.lang.Byte" :
						newAttributeValue = new Byte(value);
						break;

					case "short" :
					case "java.lang.Short" :
						newAttributeValue = new Short(value);
						break;

					case "int" :
					case "java.lang.Integer" :
						newAttributeValue = new Integer(value);
						break;

					case "long":
					case "java.lang.Long":
						newAttributeValue = new Long(value);
						break;

					case "float" :
					case "java.lang.Float" :
						newAttributeValue = new Float(value);
						break;

					case "double" :
					case "java.lang.Double" :
						newAttributeValue = new Double(value);
						break;


					case "java.math.BigInteger" :
						newAttributeValue = new BigInteger(value);
						break;

					// An attribute declared as java.lang.Number receives a BigDecimal, which keeps
					// the full precision of the text.
					case "java.math.BigDecimal" :
					case "java.lang.Number" :
						newAttributeValue = new BigDecimal(value);
						break;

					case "javax.management.ObjectName" :
						newAttributeValue = new ObjectName(value);
						break;

					// The default SimpleDateFormat pattern and locale apply, so the text must
					// match that short form or parsing fails and is logged.
					case "java.util.Date" :
						newAttributeValue = (new SimpleDateFormat())
								.parse(value);
						break;

					// Timestamp.valueOf requires "yyyy-[m]m-[d]d hh:mm:ss[.f...]". java.sql.Date
					// needs "yyyy-[m]m-[d]d", and Time needs "hh:mm:ss".
					case "java.sql.Timestamp" :
						newAttributeValue = Timestamp.valueOf(value);
						break;

					case "java.sql.Date" :
						newAttributeValue = java.sql.Date.valueOf(value);
						break;

					case "java.sql.Time" :
						newAttributeValue = Time.valueOf(value);
						break;

					default :
						throw new UnsupportedOperationException(
								"Attributes of type '" + attrClassName
										+ "' are not currently supported here");
				}

				// setAttribute failures such as invalid values or MBean exceptions share the same
				// catch, so they too are only logged.
				dynamicBean.setAttribute(new Attribute(key, newAttributeValue));
			} catch (Exception e) {
				if (optLogger != null) {
					optLogger.error("Could not initialize " + key + " to "
							+ value, e);
				}
			}
		}
	}

	/**
	 * Returns all live threads as an array of ThreadInfo objects.
	 *
	 * @param sortById whether to sort the returned array by thread ID
	 * @return an array with references to a ThreadInfo object for each live thread
	 *            in this JVM
	 */
	public static ThreadInfo[] getThreadInfos(boolean sortById) {
		// Monitor and synchronizer details are requested only when supported. Asking for
		// unsupported data would make dumpAllThreads throw.
		ThreadInfo[] threadInfos = THREAD_MBEAN.dumpAllThreads(
				THREAD_MBEAN_OBJECT_MONITOR_USAGE_SUPPORTED,
				THREAD_MBEAN_SYNCHRONIZER_USAGE_SUPPORTED);
		if (sortById) {
			Arrays.sort(threadInfos, new ThreadInfoComparator());
		}
		return threadInfos;
	}

	/** Comparator ordering ThreadInfo objects by descending thread ID */
	private static final class ThreadInfoComparator
			implements Comparator<ThreadInfo> {
		@Override
		public int compare(ThreadInfo threadInfo1, ThreadInfo threadInfo2) {
			// Sort in descending order by thread ID, but put nulls at
			// the end
			if (threadInfo1 == threadInfo2) {
				return 0;
			}
			if (threadInfo1 == null) {
				return 1;
			} else if (threadInfo2 == null) {
				return -1;
			}
			// Descending by ID with nulls last: IDs 3, 10, 7 sort to 10, 7, 3.
			long threadId1 = threadInfo1.getThreadId();
			long threadId2 = threadInfo2.getThreadId();
			if (threadId1 < threadId2) {
				return 1;
			}
			if (threadId1 > threadId2) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Returns the array of deadlocked (synchronizer + monitor) threads that are in
	 * ascending order of id values. If no deadlocked threads are found, this
	 * method returns null.
	 *
	 * @return the array of deadlocked (synchronizer + monitor) threads or null if
	 *            none
	 */
	public static long[] getDeadlockedThreadIds() {
		// findDeadlockedThreads also covers ownable synchronizers. Where that is unsupported, only
		// monitor deadlocks are found.
		long[] deadlockedThreadIds = THREAD_MBEAN_SYNCHRONIZER_USAGE_SUPPORTED
				? THREAD_MBEAN.findDeadlockedThreads()
				: THREAD_MBEAN.findMonitorDeadlockedThreads();
		if (deadlockedThreadIds == null) {
			return null;
		}
		// Both null and an empty array are returned as null, so callers need only one check.
		if (deadlockedThreadIds.length < 1) {
			return null;
		}

		// sort this now to make downstream output consistent
		Arrays.sort(deadlockedThreadIds);
		return deadlockedThreadIds;
	}

	/**
	 * Returns the Java stack trace for all threads as an array of lines,
	 * including the name, id, state, and synchronization/locking info for each
	 * thread, plus any available servlet request, method context, CPU time and
	 * memory allocation data. This method does no logging.
	 * 
	 * @return full Java stack trace for all threads, as an array of lines
	 */
	public static String[] getFullStackTraceAsStringArray() {
		// These flags are requested before we get thread data, because we're
		// interested in knowing their values at the point of the thread snapshot.
		final boolean contentionMonitoringEnabled = THREAD_CONTENTION_MONITORING_SUPPORTED
				&& THREAD_MBEAN.isThreadContentionMonitoringEnabled();
		final boolean threadCpuTimeEnabled = NON_CURRENT_THREAD_CPU_TIME_SUPPORTED
				&& isThreadCpuTimeEnabled();
		final boolean threadAllocatedMemoryEnabled = isThreadAllocatedMemoryMonitoringEnabled();

		// A null data map just means the corresponding mechanism is not available.
		final Map<Long, Object> servletRequestIdMap = ServletRequestMonitorAccessor.instance
				.getCurrentRequestIdMap();
		// The request ID map above and this context map are read before the thread snapshot. The
		// two core maps below are read after it. processThreadDataMaps compares the two sides, so
		// only data that stayed the same across the snapshot is printed.
		final Map<Long, Object[]> methodContextDataMap = MethodContextAccessor.instance
				.getCurrentMinimalDataMap(true);

		// Thread data is taken after the enabled flags and the "before" maps, and before the
		// "after" maps. Keep this order so the maps bracket the snapshot.
		final ThreadInfo[] infos = getThreadInfos(false);
		// The thread map is sized numThreads + 15. enumerate silently drops threads beyond the
		// array length, and a thread missing from the map simply loses its daemon and priority
		// output.
		final int numThreads = infos.length;
		// allow a reasonable increase in threads
		final Map<Long, Thread> threadIdMap = getThreadMap(numThreads + 15);
		final long[] deadlockedThreadIds = getDeadlockedThreadIds(); // may be
																																	// null
		final Map<Long, Object[]> coreMethodContextDataMap = MethodContextAccessor.instance
				.getCurrentMinimalDataMap(false);
		final Map<Long, Object[]> coreServletContextDataMap = ServletRequestMonitorAccessor.instance
				.getCurrentMinimalDataMap();

		// Per-thread CPU, user and allocation figures are gathered only if at least one of the two
		// measurements is enabled. Otherwise the map is null and those lines are skipped.
		final Map<Long, ExtraThreadInfo> extraInfoMap = (threadCpuTimeEnabled
				|| threadAllocatedMemoryEnabled)
						? getExtraThreadInfoMap(infos)
						: null;

		// One wall-clock reading is taken and used for the heading timestamp.
		final long currentTimeMillis = System.currentTimeMillis();

		// This must run before the per-thread loop, because it rewrites entries of the core maps
		// that the loop reads.
		processThreadDataMaps(servletRequestIdMap, coreServletContextDataMap,
				methodContextDataMap, coreMethodContextDataMap);

		int requiredCapacity = 8;
		// This is only a capacity estimate of 8 header lines plus 11 lines per thread, or 12 with
		// extra info, plus 2 per context entry. For example, 100 threads with extra info and no
		// context data give 8 + 12 * 100 = 1208. The list still grows if a thread has more frames.
		requiredCapacity += (11 + ((extraInfoMap != null) ? 1 : 0)) * numThreads;
		requiredCapacity += (coreServletContextDataMap != null)
				? 2 * coreServletContextDataMap.size()
				: 0;
		requiredCapacity += (coreMethodContextDataMap != null)
				? 2 * coreMethodContextDataMap.size()
				: 0;
		final ArrayList<String> lines = new ArrayList<String>(requiredCapacity);

		lines.add("Full thread stack trace (" + VM_INST_NAME + "; "
				+ renderAsTimestampPlusTimeZone(
						new Timestamp(currentTimeMillis))
				+ ')');
		lines.add("      JVM: " + JAVA_VM_VENDOR + ", " + JAVA_VM_NAME + ", "
				+ JAVA_VERSION + " (" + JAVA_VM_VERSION + ')');
		lines.add("      OS: " + OS_NAME + ", " + OS_ARCH + ", " + OS_VERSION);
		lines.add("      Available processors: " + AVAILABLE_PROCESSORS);
		if (THREAD_CONTENTION_MONITORING_SUPPORTED) {
			lines.add("      Thread contention monitoring: "
					+ (contentionMonitoringEnabled ? "enabled" : "disabled"));
		}
		if (NON_CURRENT_THREAD_CPU_TIME_SUPPORTED) {
			lines.add("      Thread CPU time monitoring: "
					+ (threadCpuTimeEnabled ? "enabled" : "disabled"));
		}
		if (THREAD_ALLOCATED_MEMORY_MONITORING_SUPPORTED) {
			lines.add("      Thread memory allocation monitoring: "
					+ (threadAllocatedMemoryEnabled ? "enabled" : "disabled"));
		}
		lines.add(" ");

		String deadlockUsedInfo = null;
		// The deadlock summary lists IDs in ascending order, unlike the descending thread order
		// below.
		if (deadlockedThreadIds != null && deadlockedThreadIds.length > 0) {
			Arrays.sort(deadlockedThreadIds);

			final StringBuilder deadlockedThreadIdsBuffer = new StringBuilder(
					"Monitor Deadlocked Threads: ");

			boolean first = true;
			for (long threadId : deadlockedThreadIds) {
				if (first) {
					first = false;
				} else {
					deadlockedThreadIdsBuffer.append(", ");
				}
				deadlockedThreadIdsBuffer.append(threadId);
			}

			deadlockUsedInfo = deadlockedThreadIdsBuffer.toString();
		}

		if (deadlockUsedInfo != null) {
			// The deadlock line is printed both before and after the thread dumps, so it appears
			// at the top and bottom of a long listing.
			lines.add(deadlockUsedInfo);
			lines.add(" ");
		}

		// Threads are printed in descending ID order, and null entries are sorted last and
		// skipped.
		Arrays.sort(infos, new ThreadInfoComparator());
		for (ThreadInfo info : infos) {
			if (info == null) {
				continue;
			}
			Long threadId = info.getThreadId();
			Thread thread = threadIdMap.get(threadId);

			// Extra info is looked up by thread ID, since it was gathered for the same snapshot.
			final ExtraThreadInfo extraThreadInfo = (extraInfoMap != null)
					? extraInfoMap.get(threadId)
					: null;

			// delta data comes from the servlet request if available, otherwise
			// from the method context
			Object servletRequestId = null;
			ExtraThreadDeltaData extraThreadDeltaData = null;
			if (coreServletContextDataMap != null) {
				Object[] requestData = coreServletContextDataMap.get(threadId);

				if (requestData != null) {
					servletRequestId = requestData[0];
					extraThreadDeltaData = (ExtraThreadDeltaData) requestData[1];
				}
			}

			Object methodContextId = null;
			Object dbSessionId = null;
			// The flag records whether the delta came from the servlet request or from the method
			// context, so the output can say "request" or "context".
			boolean deltaDataIsRequest = true;
			if (coreMethodContextDataMap != null) {
				Object[] methodContextData = coreMethodContextDataMap.get(threadId);

				if (methodContextData != null) {
					methodContextId = methodContextData[0];
					dbSessionId = methodContextData[1];
					// Request delta data wins. The method context's delta is used only when the
					// thread has no request delta.
					if (extraThreadDeltaData == null) {
						extraThreadDeltaData = (ExtraThreadDeltaData) methodContextData[2];
						deltaDataIsRequest = false;
					}
				}
			}

			addStackTraceLinesForThread(info, thread, lines,
					contentionMonitoringEnabled, null, extraThreadInfo,
					servletRequestId, methodContextId, dbSessionId,
					extraThreadDeltaData, deltaDataIsRequest);

			lines.add(" "); // trailing blank line after each thread

		}

		// The summary is repeated at the end so it is visible at either end of a long dump.
		if (deadlockUsedInfo != null) {
			lines.add(deadlockUsedInfo);
		}

		return lines.toArray(new String[lines.size()]);
	}

	/** Per-thread delta data for a servlet request or method context */
	public static final class ExtraThreadDeltaData {
		/** Number of elapsed CPU nanos */
		final long elapsedCpuNanos;

		/** Number of elapsed nanos */
		final long elapsedNanos;

		/** Number of bytes allocated */
		final long bytesAllocated;

		/**
		 * Constructor
		 * 
		 * @param elapsedCpuNanos number of elapsed CPU nanos
		 * @param elapsedNanos number of elapsed nanos
		 * @param bytesAllocated number of bytes allocated; negative value means
		 *           not valid
		 */
		public ExtraThreadDeltaData(long elapsedCpuNanos, long elapsedNanos,
				long bytesAllocated) {
			this.elapsedCpuNanos = elapsedCpuNanos;
			this.elapsedNanos = elapsedNanos;
			this.bytesAllocated = bytesAllocated;
		}
	}

	/**
	 * Collects the CPU time, user time and allocated bytes of the given threads.
	 * 
	 * @param infos array of thread info objects
	 * @return Map of results, keyed by thread ID
	 */
	private static Map<Long, ExtraThreadInfo> getExtraThreadInfoMap(
			final ThreadInfo[] infos) {
		final int numInfos = infos.length;

		final long[] ids = new long[numInfos];
		for (int i = 0; i < numInfos; i++) {
			// The ids array is index-aligned with infos and with the bulk result arrays below.
			// resultsMap is built by position, so the orders must not diverge.
			ids[i] = infos[i].getThreadId();
		}

		final boolean threadCpuTimeEnabled = NON_CURRENT_THREAD_CPU_TIME_SUPPORTED
				&& isThreadCpuTimeEnabled();
		// The enabled state is read again here, because the caller's snapshot of it may be stale.
		// A disabled measurement becomes -1, which the printer skips.
		final long[] userTimes = (threadCpuTimeEnabled) ? getThreadUserTimes(
				ids) : null;
		final long[] cpuTimes = (threadCpuTimeEnabled) ? getThreadCpuTimes(
				ids) : null;
		final long[] allocatedBytes = getThreadAllocatedBytes(ids);

		final Map<Long, ExtraThreadInfo> resultsMap = newHashMap(numInfos, 0.5f);
		for (int i = 0; i < numInfos; i++) {
			// The argument order is bytes allocated, then CPU time, then user time, matching the
			// ExtraThreadInfo constructor.
			resultsMap.put(ids[i],
					new ExtraThreadInfo(
							(allocatedBytes != null) ? allocatedBytes[i] : -1L,
							(cpuTimes != null) ? cpuTimes[i] : -1L,
							(userTimes != null) ? userTimes[i] : -1L));
		}
		return resultsMap;
	}

	/**
	 * Data holder for additional calculated thread metrics. A non-negative value
	 * signifies a valid value, a negative value signifies invalid.
	 */
	private static final class ExtraThreadInfo {

		/** Number of bytes allocated by the thread */
		final long bytesAllocated;

		/** Number of nanos of CPU time */
		final long cpuTime;

		/** Number of nanos of user time */
		final long userTime;

		/**
		 * Constructor
		 * 
		 * @param bytesAllocated the number of bytes allocated for the thread
		 * @param cpuTime the number of nanos of CPU time
		 * @param userTime the number of nanos of user time
		 */
		ExtraThreadInfo(long bytesAllocated, long cpuTime, long userTime) {
			this.bytesAllocated = bytesAllocated;
			this.cpuTime = cpuTime;
			this.userTime = userTime;
		}
	}

	/**
	 * Returns whether this JVM's measurement of memory allocation for threads is
	 * supported and enabled.
	 * 
	 * @return whether or not thread allocated memory monitoring is enabled
	 */
	public static boolean isThreadAllocatedMemoryMonitoringEnabled() {
		// The enabled state is read through reflection on every call because it can be switched at
		// runtime.
		if (THREAD_ALLOCATED_MEMORY_MONITORING_SUPPORTED) {
			try {
				return (Boolean) isThreadAllocatedMemoryEnabledMethod
						.invoke(THREAD_MBEAN);
			} catch (Throwable t) {
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
			}
		}
		return false;
	}

	/**
	 * Returns the total number of bytes that the given thread has allocated
	 * during its lifetime.
	 * 
	 * @param id the thread ID
	 * @return the total number of bytes, or -1 if unsupported or disabled
	 */
	public static long getThreadAllocatedBytes(long id) {
		if (THREAD_ALLOCATED_MEMORY_MONITORING_SUPPORTED) {
			try {
				// -1 covers unsupported, disabled and failed calls alike. A thread that is not
				// alive gets whatever the platform bean returns for it.
				if (((Boolean) isThreadAllocatedMemoryEnabledMethod
						.invoke(THREAD_MBEAN))) {
					return (Long) getThreadAllocatedBytesMethod
							.invoke(THREAD_MBEAN, id);
				}
			} catch (Throwable t) {
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
			}
		}
		return -1L;
	}

	/**
	 * Returns the total number of bytes that each of the given threads has
	 * allocated during its lifetime.
	 * 
	 * @param ids the IDs of the threads in question
	 * @return the array of bytes of length equal to the given array, or
	 *            <code>null</code> if unsupported or disabled
	 */
	public static long[] getThreadAllocatedBytes(long[] ids) {
		if (THREAD_ALLOCATED_MEMORY_MONITORING_SUPPORTED) {
			try {
				if (((Boolean) isThreadAllocatedMemoryEnabledMethod
						.invoke(THREAD_MBEAN))) {
					// The id array is wrapped in Object[] so invoke passes it as a single long[]
					// argument rather than as varargs.
					return (long[]) getThreadsAllocatedBytesMethod
							.invoke(THREAD_MBEAN, new Object[] { ids });
				}
			} catch (Throwable t) {
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
			}
		}
		return null;
	}

	/**
	 * Marks entries in the core data maps that no longer match the
	 * corresponding current request/context data with "?" and drops their delta
	 * data. Core maps with nothing to compare against are cleared.
	 * 
	 * @param servletRequestIdMap the current servlet request IDs by thread
	 * @param coreServletDeltaDataMap the servlet data to check
	 * @param methodContextDataMap the method context data to compare against
	 * @param coreMethodDeltaDataMap the method context data to check
	 */
	private static void processThreadDataMaps(
			final Map<Long, Object> servletRequestIdMap,
			final Map<Long, Object[]> coreServletDeltaDataMap,
			final Map<Long, Object[]> methodContextDataMap,
			final Map<Long, Object[]> coreMethodDeltaDataMap) {

		if (coreServletDeltaDataMap != null) {
			if (servletRequestIdMap != null) {
				// The core maps are read after the thread snapshot and the ID maps before it, so a
				// thread that switched requests in between is detected here. Such an entry keeps
				// its slot, but its ID becomes "?" and its delta data is dropped. The arrays are
				// changed in place inside the maps that were passed in.
				coreServletDeltaDataMap.forEach((threadId, servletData) -> {
					// Element 0 of each core servlet entry must be non-null, because equals is
					// called on it. A thread absent from the ID map also counts as a mismatch.
					if (!servletData[0].equals(servletRequestIdMap.get(threadId))) {
						// replace with magic string and thereby knock out the delta data
						servletData[0] = "?";
						servletData[1] = null;
					}
				});
			} else {
				// nothing to compare with
				coreServletDeltaDataMap.clear();
			}
		}

		if (coreMethodDeltaDataMap != null) {
			if (methodContextDataMap != null) {
				coreMethodDeltaDataMap.forEach((threadId, deltaData) -> {
					// A missing context or a different context ID knocks out the ID and the delta
					// data. The session becomes "?" only if either side had a session, so a thread
					// that never had one still prints none.
					Object[] methodData = methodContextDataMap.get(threadId);
					// When the context matches but the session IDs differ, only the session is
					// marked "?" and the delta data is kept.
					if (methodData == null
							|| !deltaData[0].equals(methodData[0])) {
						// knock out unmatched context and its delta data
						deltaData[0] = "?";
						if (deltaData[1] != null
								|| (methodData != null && methodData[1] != null)) {
							deltaData[1] = "?";
						}
						deltaData[2] = null;
					} else if (!Objects.equals(deltaData[1], methodData[1])) {
						// knock out unmatched session ID
						deltaData[1] = "?";
					}
				});
			} else {
				// nothing to compare with
				coreMethodDeltaDataMap.clear();
			}
		}
	}

	/**
	 * Returns the CPU (or user) time for the given thread in nanoseconds, or -1
	 * if CPU time measurement is not supported or not enabled.
	 * 
	 * @param id the thread ID of a started/running thread
	 * @param userTimeOnly whether to measure only user time
	 * @return the amount of CPU time the specified thread has executed during its
	 *            lifetime (in nanoseconds)
	 */
	public static long getCpuTime(long id, boolean userTimeOnly) {
		// The current thread uses the current-thread API because its CPU time support is reported
		// separately from that for other threads.
		final boolean isCurrentThread = Thread.currentThread().getId() == id;

		if (((isCurrentThread) ? CURRENT_THREAD_CPU_TIME_SUPPORTED
				: NON_CURRENT_THREAD_CPU_TIME_SUPPORTED)
				&& isThreadCpuTimeEnabled()) {
			return (userTimeOnly)
					? ((isCurrentThread) ? THREAD_MBEAN
							.getCurrentThreadUserTime()
							: THREAD_MBEAN.getThreadUserTime(id))
					: ((isCurrentThread) ? THREAD_MBEAN
							.getCurrentThreadCpuTime()
							: THREAD_MBEAN.getThreadCpuTime(id));
		}
		return -1L;
	}

	/**
	 * Returns the CPU (or user) time the given thread has used since the given
	 * baseline, in nanoseconds.
	 * 
	 * @param id the thread ID of a started/running thread
	 * @param userTimeOnly whether to measure only user time
	 * @param baseCpuTime the baseline amount of CPU time
	 * @return the amount of CPU time since the baseline, or 0 if CPU time
	 *            measurement is unavailable or the thread is no longer alive
	 */
	public static long getElapsedCpuTime(long id, boolean userTimeOnly,
			long baseCpuTime) {
		final boolean isCurrentThread = Thread.currentThread().getId() == id;

		if (((isCurrentThread) ? CURRENT_THREAD_CPU_TIME_SUPPORTED
				: NON_CURRENT_THREAD_CPU_TIME_SUPPORTED)
				&& isThreadCpuTimeEnabled()) {
			// The same support check as getCpuTime applies. A negative reading means the thread
			// has ended, so the elapsed result is 0 rather than a negative delta.
			long cpuTime = (userTimeOnly)
					? ((isCurrentThread) ? THREAD_MBEAN
							.getCurrentThreadUserTime()
							: THREAD_MBEAN.getThreadUserTime(id))
					: ((isCurrentThread) ? THREAD_MBEAN
							.getCurrentThreadCpuTime()
							: THREAD_MBEAN.getThreadCpuTime(id));

			if (cpuTime < 0) {
				return 0L;
			}

			// Example: a base of 2,000,000 ns and a current reading of 5,000,000 ns give 3,000,000
			// ns.
			return cpuTime - baseCpuTime;
		}
		return 0L;
	}

	/**
	 * Returns the amount of CPU time for the given threads.
	 * 
	 * @param ids the array of thread IDs to get CPU times for
	 * @return the nanosecond-valued CPU amounts
	 */
	public static long[] getThreadCpuTimes(long[] ids) {
		return getThreadCpuTimes(ids, false);
	}

	/**
	 * Returns the amount of user time for the given threads.
	 * 
	 * @param ids the array of thread IDs to get CPU times for
	 * @return the nanosecond-valued CPU amounts
	 */
	public static long[] getThreadUserTimes(long[] ids) {
		return getThreadCpuTimes(ids, true);
	}

	/**
	 * Returns the CPU or user times for the given threads, in bulk if possible,
	 * otherwise one thread at a time.
	 * 
	 * @param ids the array of thread IDs to get CPU times for
	 * @param userTime if <code>true</code> then pick up only the user time portion
	 *           of CPU time, similar to {@link ThreadMXBean#getThreadUserTime}
	 *           vs {@link ThreadMXBean#getThreadCpuTime}
	 * @return the nanosecond-valued CPU amounts
	 */
	private static long[] getThreadCpuTimes(long[] ids, boolean userTime) {
		Method aMethod = (userTime) ? getThreadUserTimeMethod
				: getThreadCpuTimeMethod;
		if (aMethod != null) {
			try {
				// The bulk method returns one value per id, in the same order. If it fails, the
				// per-thread loop below is used instead.
				return (long[]) aMethod.invoke(THREAD_MBEAN,
						new Object[] { ids });
			} catch (Throwable t) {
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
			}
		}
		// Per-thread calls throw UnsupportedOperationException where CPU time for other threads is
		// unsupported. Callers here check support first.
		final int numIds = ids.length;
		final long[] results = new long[numIds];
		if (userTime) {
			for (int i = 0; i < numIds; i++) {
				results[i] = THREAD_MBEAN.getThreadUserTime(ids[i]);
			}
		} else {
			for (int i = 0; i < numIds; i++) {
				results[i] = THREAD_MBEAN.getThreadCpuTime(ids[i]);
			}
		}
		return results;
	}

	/**
	 * Internal method to get the live threads, keyed by thread ID.
	 * 
	 * @param threadArrayLength the maximum number of threads in the returned
	 *           collection
	 * @return the map of threads
	 */
	private static Map<Long, Thread> getThreadMap(int threadArrayLength) {
		final Thread[] threads = new Thread[threadArrayLength];
		// enumerate recurses into subgroups from the root, so all live threads are listed. It
		// returns how many slots were filled, at most the array length.
		final int numThreads = getRootThreadGroup().enumerate(threads);

		final Map<Long, Thread> threadMap = newHashMap(numThreads, 0.5f);
		for (int i = 0; i < numThreads; i++) {
			final Thread thread = threads[i];
			threadMap.put(thread.getId(), thread);
		}
		return threadMap;
	}

	/**
	 * Returns the root <code>ThreadGroup</code> for the current thread.
	 * 
	 * @return the root {@link ThreadGroup}
	 */
	private static ThreadGroup getRootThreadGroup() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		// The loop climbs parents until getParent returns null, which leaves the topmost group.
		for (ThreadGroup parent; (parent = root.getParent()) != null; root = parent) {
			/* no-op */ ;
		}
		return root;
	}

	/**
	 * Returns a multi-line string representation of the Java stack-trace of the
	 * given thread, including the name, id, state, and synchronization/locking
	 * info. This method does no logging.
	 * 
	 * @param threadId the thread ID
	 * @return the thread's stack trace, or null if the thread is no longer alive
	 */
	public static String getThreadInfoAsString(long threadId) {
		return getThreadInfoAsString(threadId, null);
	}

	/**
	 * Returns a multi-line string representation of the Java stack-trace of the
	 * given thread, including the name, id, state, and synchronization/locking
	 * info. This method does no logging.
	 * 
	 * @param threadId the thread ID
	 * @param thread the thread, used for daemon status and priority, or
	 *           <code>null</code>
	 * @return the thread's stack trace, or null if the thread is no longer alive
	 */
	public static String getThreadInfoAsString(long threadId, Thread thread) {
		return getStringArrayAsMultilineString(
				getThreadInfoAsStringArray(threadId, thread));
	}

	/**
	 * Returns the Java stack-trace of the current thread as an array of strings,
	 * starting at the first frame that matches the given class name and method
	 * name.
	 * 
	 * @param className the class name to match
	 * @param methodName the method name to match
	 * @return the thread's truncated stack trace, or null if the thread is no
	 *            longer alive
	 */
	public static String[] getThreadInfoAsStringArray(String className,
			String methodName) {
		return getThreadInfoAsStringArray(Thread.currentThread(), className,
				methodName);
	}

	/**
	 * Returns the Java stack-trace of the given thread as an array of strings,
	 * including the name, id, state, and synchronization/locking info. This
	 * method does no logging.
	 *
	 * @param thread the thread to get the stack trace for
	 * @return the thread's stack trace, or null if the thread is no longer alive
	 */
	public static String[] getThreadInfoAsStringArray(Thread thread) {
		return getThreadInfoAsStringArray(thread, null, null);
	}

	/**
	 * Returns the Java stack-trace of the given thread as an array of strings,
	 * starting at the first frame that matches the given class name and method
	 * name.
	 * 
	 * @param thread the thread to get the stack trace for
	 * @param className the class name to match
	 * @param methodName the method name to match
	 * @return the thread's truncated stack trace, or null if the thread is no
	 *            longer alive
	 */
	public static String[] getThreadInfoAsStringArray(Thread thread,
			String className, String methodName) {
		return getThreadInfoAsStringArray(thread.getId(), thread, className,
				methodName);
	}

	/**
	 * Returns the Java stack-trace of the thread with the given thread ID as an
	 * array of strings, including the name, id, state, and synchronization/locking
	 * info. This method does no logging.
	 *
	 * @param threadId the id of the thread to get the stack trace for
	 * @return the thread's stack trace, or null if the thread is no longer alive
	 */
	public static String[] getThreadInfoAsStringArray(long threadId) {
		return getThreadInfoAsStringArray(threadId, null);
	}

	/**
	 * Returns the Java stack-trace of the thread with the given thread ID as an
	 * array of strings, including the name, id, state, and synchronization/locking
	 * info. This method does no logging.
	 *
	 * @param threadId the thread ID
	 * @param thread the thread, used for daemon status and priority, or
	 *           <code>null</code>
	 * @return the thread's stack trace, or null if the thread is no longer alive
	 */
	public static String[] getThreadInfoAsStringArray(long threadId,
			Thread thread) {
		return getThreadInfoAsStringArray(threadId, thread, null, null);
	}

	/**
	 * Returns the Java stack-trace of the thread with the given thread ID as an
	 * array of strings, starting at the first frame that matches the given class
	 * name and method name (if either is non-<code>null</code>).
	 * 
	 * @param threadId the thread ID
	 * @param thread the thread, used for daemon status and priority, or
	 *           <code>null</code>
	 * @param className the class name to match
	 * @param methodName the method name to match
	 * @return the thread's (possibly truncated) stack trace, or null if the
	 *            thread is no longer alive
	 */
	public static String[] getThreadInfoAsStringArray(long threadId,
			Thread thread, String className, String methodName) {
		// The maximum stack depth requests every frame. ThreadInfo from this call carries no
		// locked monitors or synchronizers, so the "- locked" and "Locked synchronizers" lines
		// never appear on this path. A thread that is not alive yields null.
		ThreadInfo info = THREAD_MBEAN.getThreadInfo(threadId, Integer.MAX_VALUE);
		// A null array means "no filter". Any non-null name turns on frame skipping in
		// addStackTraceLinesForThread.
		final String[] classAndMethodNames = (className == null
				&& methodName == null) ? null
						: new String[] { className, methodName };
		return (info == null) ? null
				: getThreadInfoAsStringArray(info, thread, classAndMethodNames);
	}

	/**
	 * Internal mechanism to generate individual thread stack traces.
	 * 
	 * @param info the stack trace information for the thread
	 * @param thread the given (optional) thread, or <code>null</code>
	 * @param classAndMethodNames the class and method to start at (either can be
	 *           <code>null</code>), or <code>null</code> for the complete stack
	 *           trace
	 * @return the thread's stack trace
	 */
	private static String[] getThreadInfoAsStringArray(ThreadInfo info,
			Thread thread, String[] classAndMethodNames) {
		ArrayList<String> lines = new ArrayList<String>();
		addStackTraceLinesForThread(info, thread, lines, classAndMethodNames);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Internal mechanism to generate individual thread stack traces, checking
	 * whether thread contention monitoring is enabled.
	 * 
	 * @param info the stack trace information for the thread
	 * @param thread the given (optional) thread, or <code>null</code>
	 * @param lines the array that the stack trace lines are added to
	 * @param classAndMethodNames the class and method to start at, or
	 *           <code>null</code> for the complete stack trace
	 */
	private static void addStackTraceLinesForThread(ThreadInfo info,
			Thread thread, ArrayList<String> lines, String[] classAndMethodNames) {
		addStackTraceLinesForThread(info, thread, lines,
				THREAD_CONTENTION_MONITORING_SUPPORTED
						&& THREAD_MBEAN.isThreadContentionMonitoringEnabled(),
				classAndMethodNames);
	}

	/**
	 * Internal mechanism to generate individual thread stack traces without extra
	 * details.
	 * 
	 * @param info the stack trace information for the thread
	 * @param thread the given (optional) thread, or <code>null</code>
	 * @param lines the array that the stack trace lines are added to
	 * @param contentionMonitoringEnabled whether contention monitoring is enabled
	 * @param classAndMethodNames the class and method to start at, or
	 *           <code>null</code> for the complete stack trace
	 */
	private static void addStackTraceLinesForThread(ThreadInfo info,
			Thread thread, ArrayList<String> lines,
			boolean contentionMonitoringEnabled, String[] classAndMethodNames) {
		addStackTraceLinesForThread(info, thread, lines,
				contentionMonitoringEnabled, classAndMethodNames, null, null,
				null, null, null, false);
	}

	/**
	 * Internal mechanism to generate individual thread stack traces, including any
	 * optionally available extra details (such as thread/request data).
	 * 
	 * @param info the stack trace information for the thread
	 * @param thread the given (optional) thread, or <code>null</code>
	 * @param lines the array that the stack trace lines are added to
	 * @param contentionMonitoringEnabled whether contention monitoring is enabled
	 * @param classAndMethodNames the class and method to start at, or
	 *           <code>null</code> for the complete stack trace
	 * @param extraThreadInfo the optional extra thread info for the given thread
	 * @param servletRequestId the optional id of the servlet request the thread is
	 *           associated with
	 * @param methodContextId the optional id of the method context the thread is
	 *           running under
	 * @param dbSessionId the optional database session of the thread
	 * @param extraThreadDeltaData the optional extra thread delta data
	 * @param isDeltaForRequest whether to describe the delta as the servlet
	 *           request or the method context
	 */
	private static void addStackTraceLinesForThread(ThreadInfo info,
			Thread thread, ArrayList<String> lines,
			boolean contentionMonitoringEnabled, String[] classAndMethodNames,
			final ExtraThreadInfo extraThreadInfo, Object servletRequestId,
			Object methodContextId, Object dbSessionId,
			ExtraThreadDeltaData extraThreadDeltaData,
			boolean isDeltaForRequest) {
		final String lockOwner = info.getLockOwnerName(); // may be null
		final StackTraceElement[] stackTraceElements = info.getStackTrace();
		final int numStackTraceElements = stackTraceElements.length;
		final MonitorInfo[] monitorInfos = info.getLockedMonitors();
		final int numMonitors = monitorInfos.length;
		final LockInfo[] synchronizers = info.getLockedSynchronizers();
		final int numSynchronizers = synchronizers.length;
		final boolean hasSynchronizers = numSynchronizers > 0;
		final boolean hasContext = servletRequestId != null
				|| methodContextId != null;

		// The capacity estimate mirrors the optional lines added below: the 2 fixed lines, the
		// owner, extra info, context and delta lines, one per frame and monitor, plus a heading
		// line for synchronizers.
		lines.ensureCapacity(lines.size() + 2 // thread info and blocked/waited lines
				+ ((lockOwner != null) ? 1 : 0) // for lock owner
				+ ((extraThreadInfo != null) ? 1 : 0) // for any extra thread
																								// info
				+ (hasContext ? 1 : 0) // for any servlet/method context
				+ ((extraThreadDeltaData != null) ? 1 : 0) // for any extra delta
																										// data
				+ numStackTraceElements + numMonitors
				+ (hasSynchronizers ? numSynchronizers + 1 : 0));

		StringBuilder buf = new StringBuilder(64);
		buf.append('"');
		buf.append(info.getThreadName());
		buf.append('"');

		buf.append(" Id=");
		buf.append(info.getThreadId());
		buf.append(' ');

		// Without a Thread object only ThreadInfo data is available, so daemon status and priority
		// are omitted.
		if (thread != null) {
			// daemon status and priority are only known with the thread object
			if (thread.isDaemon()) {
				buf.append("daemon ");
			}
			buf.append("prio=");
			buf.append(thread.getPriority());
			buf.append(' ');
		}

		buf.append(info.getThreadState());

		String lockName = info.getLockName();
		if (lockName != null) {
			buf.append(" on lock=");
			buf.append(lockName);
		}
		if (info.isSuspended()) {
			buf.append(" (suspended)");
		}
		if (info.isInNative()) {
			buf.append(" (in native)");
		}
		lines.add(buf.toString());
		if (lockOwner != null) {
			buf = new StringBuilder("      lock owned by ");
			buf.append('"');
			buf.append(lockOwner);
			buf.append('"');
			buf.append(" Id=");
			buf.append(info.getLockOwnerId());

			lines.add(buf.toString());
		}

		// Times are printed only with contention monitoring enabled; otherwise ThreadInfo reports
		// them as -1, and only counts are shown. Example: "Blocked (time/cnt): 12/3".
		String timeUnit = (contentionMonitoringEnabled) ? "time/cnt" : "cnt";

		buf = new StringBuilder("      Blocked (");
		buf.append(timeUnit);
		buf.append("): ");
		if (contentionMonitoringEnabled) {
			buf.append(info.getBlockedTime());
			buf.append('/');
		}
		buf.append(info.getBlockedCount());
		buf.append("; Waited (");
		buf.append(timeUnit);
		buf.append("): ");
		if (contentionMonitoringEnabled) {
			buf.append(info.getWaitedTime());
			buf.append('/');
		}
		buf.append(info.getWaitedCount());
		lines.add(buf.toString());

		boolean haveCpuTime = false;
		// A negative value in ExtraThreadInfo means unavailable. That field is left out, and the
		// whole line is dropped if all three are negative.
		if (extraThreadInfo != null) {
			buf = new StringBuilder("      ");

			boolean appended = false;
			if (extraThreadInfo.cpuTime >= 0) {
				appended = true;
				haveCpuTime = true;
				buf.append("CPU nanos: ");
				buf.append(extraThreadInfo.cpuTime);
			}

			if (extraThreadInfo.userTime >= 0) {
				if (appended) {
					buf.append("; ");
				}
				appended = true;
				buf.append("User nanos: ");
				buf.append(extraThreadInfo.userTime);
			}

			if (extraThreadInfo.bytesAllocated >= 0) {
				if (appended) {
					buf.append("; ");
				}
				appended = true;
				buf.append("Bytes allocated: ");
				buf.append(extraThreadInfo.bytesAllocated);
			}

			if (appended) {
				lines.add(buf.toString());
			}
		}

		if (hasContext) {
			buf = new StringBuilder("      ");

			boolean appended = false;
			if (servletRequestId != null) {
				appended = true;
				buf.append("Servlet request: ");
				buf.append(servletRequestId);
			}
			if (methodContextId != null) {
				if (appended) {
					buf.append("; ");
				}
				appended = true;
				buf.append("Method context: ");
				buf.append(methodContextId);
			}

			if (dbSessionId != null) {
				if (appended) {
					buf.append("; ");
				}
				appended = true;
				buf.append("DB session: ");
				buf.append(dbSessionId);
			}

			if (appended) {
				lines.add(buf.toString());
			}
		}

		if (extraThreadDeltaData != null) {
			final String whatDeltaIsForString = (isDeltaForRequest)
					? "request: "
					: "context: ";

			buf = new StringBuilder("      ");

			boolean appended = false;
			// The percentage is shown when thread CPU time was measured, or when the delta itself
			// has positive CPU time.
			if (haveCpuTime || extraThreadDeltaData.elapsedCpuNanos > 0) {
				appended = true;
				buf.append("% of 1 CPU used by ");
				buf.append(whatDeltaIsForString);
				// The share of one CPU is 100 * CPU nanos / wall nanos. For example, 50,000,000
				// CPU nanos over 200,000,000 elapsed nanos prints 25.0, followed by "
				// (50000000/200000000)".
				buf.append(
						(100.0d * (((double) extraThreadDeltaData.elapsedCpuNanos)
								/ extraThreadDeltaData.elapsedNanos)));
				buf.append(" (");
				buf.append(extraThreadDeltaData.elapsedCpuNanos);
				buf.append('/');
				buf.append(extraThreadDeltaData.elapsedNanos);
				buf.append(')');
			}

			// A negative byte count means "not valid" in delta data, so no allocation figure is
			// printed for it.
			if (extraThreadDeltaData.bytesAllocated >= 0) {
				if (appended) {
					buf.append("; ");
				}
				appended = true;
				buf.append("Bytes allocated by ");
				buf.append(whatDeltaIsForString);
				buf.append(extraThreadDeltaData.bytesAllocated);
			}

			if (appended) {
				lines.add(buf.toString());
			}
		}

		// Each monitor is printed under the frame whose index equals its locked stack depth. A
		// depth of -1, meaning not tied to a frame, never matches, and monitors of frames skipped
		// by the class/method filter are not printed either.
		final int[] monitorLocalStackDepths = getLockedStackDepths(
				monitorInfos);

		// now add trace lines for each stack frame and locked monitors
		int i;
		for (i = 0; i < numStackTraceElements; i++) {
			final StackTraceElement stackFrame = stackTraceElements[i];

			// A null class name matches any class, and a null method name matches any method of
			// the class. After the first match the filter is cleared so every later frame is
			// included. If nothing matches, only the header lines are produced.
			if (classAndMethodNames != null) {
				// skip frames until the first one matching the given class and
				// method names
				if (classAndMethodNames[0] != null && !classAndMethodNames[0]
						.equals(stackFrame.getClassName())) {
					continue;
				}

				if (classAndMethodNames[1] == null
						|| classAndMethodNames[1].equals(stackFrame.getMethodName())) {
					// matched; include all remaining frames
					classAndMethodNames = null;
				} else {
					continue;
				}
			}

			lines.add("  at " + stackFrame);

			// Monitors are matched by frame index, so a frame that holds several locks lists each
			// on its own line.
			for (int j = 0; j < numMonitors; j++) {
				final MonitorInfo mi = monitorInfos[j];
				if (monitorLocalStackDepths[j] == i) {
					lines.add("    - locked " + mi);
				}
			}
		}
		if (hasSynchronizers) {
			lines.add("Locked synchronizers:");
			for (LockInfo li : synchronizers) {
				lines.add("    - " + li);
			}
		}
	}

	/**
	 * Returns an array of the depths of the given locks. See
	 * {@link MonitorInfo#getLockedStackDepth()}.
	 * 
	 * @param monitorInfos the array of locks
	 * @return the array of corresponding stack depths
	 */
	private static int[] getLockedStackDepths(MonitorInfo[] monitorInfos) {
		int monitorLength = monitorInfos.length;
		int[] monitorLocalStackDepths = new int[monitorLength];
		for (int i = 0; i < monitorLength; i++) {
			monitorLocalStackDepths[i] = monitorInfos[i].getLockedStackDepth();
		}
		return monitorLocalStackDepths;
	}

	/**
	 * Returns a multi-line string representation of the Java stack trace for
	 * all threads, including the name, id, state, and synchronization/locking info
	 * for each thread. This method does no logging.
	 * 
	 * @return full Java stack trace for all threads, as a multi-line string
	 */
	public static String getFullStackTraceAsString() {
		return getStringArrayAsMultilineString(
				getFullStackTraceAsStringArray());
	}

	/**
	 * Returns a single string representation of the given array of strings
	 * where each string is separated by ', '.
	 * 
	 * @param strings the array of strings to convert to a single string
	 * @return the full string
	 * @see #getStringArrayAsMultilineString(String[])
	 */
	public static String getStringArrayAsString(String[] strings) {
		return getStringArrayAsString(strings, ", ");
	}

	/**
	 * Returns a single string representation of the given array of strings
	 * where each string is separated by {@link System#lineSeparator()}.
	 * 
	 * @param strings the array of strings to convert to a single string
	 * @return the full string
	 * @see #getStringArrayAsString(String[])
	 */
	public static String getStringArrayAsMultilineString(String[] strings) {
		return getStringArrayAsString(strings, lineSeparator);
	}

	/**
	 * Returns a single string representation of the given array of strings
	 * where each string is separated by the given separator.
	 * 
	 * @param strings the array of strings to convert to a single string
	 * @param separator the separator to put between each element
	 * @return the full string
	 */
	public static String getStringArrayAsString(String[] strings,
			String separator) {
		if (strings == null) {
			return null;
		}
		// The capacity is exact: separators between n strings, plus their lengths. For example,
		// ["ab", "c", "def"] with ", " gives 2 * 2 + 6 = 10, which is "ab, c, def". An empty array
		// gives "".
		int totalNumCharacters = separator.length()
				* Math.max(strings.length - 1, 0);
		for (String string : strings) {
			totalNumCharacters += string.length();
		}
		final StringBuilder stringBuffer = new StringBuilder(
				totalNumCharacters);
		boolean first = true;
		for (String string : strings) {
			if (first) {
				first = false;
			} else {
				stringBuffer.append(separator);
			}
			stringBuffer.append(string);
		}
		return stringBuffer.toString();
	}

	/**
	 * Returns the values in the given string as a string array, where the values
	 * are separated by whitespace or commas. Blank entries are ignored. If no
	 * string values are in the resulting array, then the given default array is
	 * returned.
	 * 
	 * @param stringValue the string to break into string array values
	 * @param defaultArray the default array to return if no values are in the
	 *           resulting array (or if the input string is null)
	 * @return the resulting array, or the default array if no values in the
	 *            resulting array
	 */
	public static String[] getStringArrayFromString(String stringValue,
			String[] defaultArray) {
		if (stringValue == null) {
			return defaultArray;
		}
		ArrayList<String> resultsList = new ArrayList<String>();

		// Commas and all standard whitespace act as delimiters, and runs of them produce no empty
		// tokens. "a, ,b\tc" gives [a, b, c].
		StringTokenizer textTokenizer = new StringTokenizer(stringValue,
				", \t\n\r\f");
		while (textTokenizer.hasMoreTokens()) {
			final String token = textTokenizer.nextToken();
			if (token.length() > 0) {
				resultsList.add(token);
			}
		}

		// A string holding only delimiters is treated like null and returns the default array.
		if (resultsList.isEmpty()) {
			return defaultArray;
		}

		return resultsList.toArray(new String[resultsList.size()]);
	}

	/**
	 * Returns the values in the given string as a string set, where the values
	 * are separated by whitespace or commas. Blank entries are ignored.
	 * 
	 * @param stringValue the string to break into string values
	 * @param loadFactor the load factor for the string set (see
	 *           {@link #newHashSet(int, float)})
	 * @return the resulting string set, or <code>null</code> if there are no
	 *            values
	 * @see #getStringArrayFromString
	 */
	public static Set<String> getStringSetFromString(String stringValue,
			float loadFactor) {
		String[] stringArray = getStringArrayFromString(stringValue, null);
		if (stringArray == null) {
			return null;
		}

		final Set<String> resultSet = newHashSet(stringArray.length, loadFactor);
		resultSet.addAll(Arrays.asList(stringArray));
		return resultSet;
	}

	/**
	 * Returns the given string with leading and trailing whitespace removed, or
	 * the given replacement if the string is <code>null</code> or blank.
	 * 
	 * @param value the value to clean up
	 * @param replacementIfEmptyOrNull the value to return if the given string is
	 *           <code>null</code> or blank
	 * @return the trimmed string or the replacement
	 */
	public static String cleanupString(String value,
			String replacementIfEmptyOrNull) {
		if (value != null) {
			value = value.trim();
			if (value.length() > 0) {
				return value;
			}
		}
		return replacementIfEmptyOrNull;
	}

	/**
	 * Inserts the given value at the start of the given AtomicReference string
	 * array unless it is already present. Does <strong>not</strong> handle a
	 * <code>null</code> array or value.
	 * 
	 * @param stringArray a reference to the array to insert the value into
	 * @param value the value to insert
	 * @return whether the value was already part of the array
	 */
	public static boolean insertEntryIfNotPresent(
			AtomicReference<String[]> stringArray, String value) {
		String[] currentArray = stringArray.get();
		// Precondition: the array and the value are non-null. Matching uses equals.
		for (String element : currentArray) {
			if (value.equals(element)) {
				// exists
				return true;
			}
		}

		int capacityPlusOne = currentArray.length + 1;
		// A new array is built, with the value at index 0 followed by the old elements. The old
		// array is never modified, so readers holding it see it unchanged. ["b", "c"] plus "a"
		// gives ["a", "b", "c"].
		String[] nextArray = new String[capacityPlusOne];
		nextArray[0] = value;
		System.arraycopy(currentArray, 0, nextArray, 1, capacityPlusOne - 1);
		stringArray.set(nextArray);
		// doesn't exist
		return false;
	}

	/**
	 * Returns the attribute value from the given AttributeList with the given name
	 * and removes it from the list, or <code>null</code> if not found.
	 * 
	 * @param attributes the list of attributes to search
	 * @param attributeName the name of the attribute to remove
	 * @return the attribute value, or <code>null</code> if not found
	 */
	public static Object removeAttribute(AttributeList attributes,
			String attributeName) {
		for (Iterator<Object> iter = attributes.iterator(); iter
				.hasNext();) {
			final Attribute currentAttribute = (Attribute) iter.next();
			if (attributeName.equals(currentAttribute.getName())) {
				// Only the first attribute with the name is removed. Later duplicates stay in the
				// list.
				iter.remove();
				return currentAttribute.getValue();
			}
		}
		return null;
	}

	/** The thread-local SimpleDateFormat instance */
	private static final ThreadLocal<SimpleDateFormat> tlDateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected final SimpleDateFormat initialValue() {
			// SimpleDateFormat is not thread-safe, hence one instance per thread.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
		}
	};

	/**
	 * Returns the given date formatted like
	 * <code>"yyyy-MM-dd HH:mm:ss.SSS Z"</code> in the default time zone.
	 * 
	 * @param localTimestamp the time to format
	 * @return the formatted time
	 */
	public static String renderAsTimestampPlusTimeZone(
			Date localTimestamp) {
		final SimpleDateFormat dateFormat = tlDateFormat.get();
		// The time zone is set on every call because the per-thread instance is shared by all
		// callers on that thread, and the default zone may differ between calls.
		dateFormat.setTimeZone(MBeanUtilities.getDefaultTimeZone());
		return dateFormat.format(localTimestamp);
	}

	/**
	 * Reflective accessor for wt.util.WTProperties, initialized lazily so that
	 * the WTProperties class is not loaded during static initialization of this
	 * class.
	 */
	private static final class WTPropertiesAccessor {
		/** The singleton instance of the holder */
		static final WTPropertiesAccessor instance = new WTPropertiesAccessor();

		/** The local properties accessor */
		private final Method getLocalPropertiesMethod;

		/** The base system properties accessor */
		private final Method getBaseSystemPropertiesMethod;

		/** Constructor to populate the getter methods */
		private WTPropertiesAccessor() {
			Method aMethod = null;
			Method localGetBaseSystemPropertiesMethod = null;
			// Failure to find the class or either method leaves that method null, and
			// getProperties then falls back to the system properties.
			try {
				final Class<?> clas = Class.forName("wt.util.WTProperties");
				aMethod = clas.getMethod("getLocalProperties");
				localGetBaseSystemPropertiesMethod = clas
						.getMethod("getBaseSystemProperties");
			} catch (VirtualMachineError vme) {
				throw vme;
			} catch (Throwable t) {

			}
			this.getLocalPropertiesMethod = aMethod;
			this.getBaseSystemPropertiesMethod = localGetBaseSystemPropertiesMethod;
		}

		/**
		 * Returns the local WTProperties if available, otherwise the JVM system
		 * properties.
		 * 
		 * @return the local WTProperties (or JVM properties)
		 */
		Properties getLocalProperties() {
			return getProperties(getLocalPropertiesMethod);
		}

		/**
		 * Returns the base system WTProperties if available, otherwise the JVM
		 * system properties.
		 * 
		 * @return the base system WTProperties (or JVM properties)
		 */
		Properties getBaseSystemProperties() {
			return getProperties(getBaseSystemPropertiesMethod);
		}

		/**
		 * Returns the properties by invoking the given method, if it is not null
		 * and succeeds, otherwise {@link System#getProperties()}.
		 * 
		 * @param method the null-capable method to invoke to get the properties to
		 *           return
		 * @return the WTProperties or system properties
		 */
		private static Properties getProperties(Method method) {
			// A null method or a failed call falls back to System.getProperties(), so a Properties
			// object is always returned.
			if (method != null) {
				try {
					return (Properties) method.invoke(null);
				} catch (Throwable t) {
					ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
				}
			}
			return System.getProperties();
		}
	}

	/**
	 * Returns the local WTProperties in use by the current JVM, or the JVM
	 * system properties if WTProperties is not available.
	 * 
	 * @return the local WTProperties or JVM properties
	 */
	public static Properties getProperties() {
		return WTPropertiesAccessor.instance.getLocalProperties();
	}

	/**
	 * Returns the base system WTProperties, or the JVM system properties if
	 * WTProperties is not available.
	 * 
	 * @return the base system WTProperties or JVM properties
	 * @see #getProperties()
	 */
	public static Properties getBaseSystemProperties() {
		return WTPropertiesAccessor.instance.getBaseSystemProperties();
	}

	/**
	 * Returns a formatted message using {@link MessageFormat#format}, where
	 * apostrophes in the given pattern are kept literally rather than being
	 * treated as quote characters.
	 * 
	 * @param formatPattern the message pattern
	 * @param arguments the arguments to be inserted into the message
	 * @return the formatted message
	 */
	public static String formatMessage(String formatPattern,
			Object... arguments) {
		// MessageFormat treats apostrophes as quote characters. They are swapped for U+FFFF while
		// formatting and restored afterwards, so "it's {0}" keeps its apostrophe. Any U+FFFF
		// already in the pattern or the arguments also comes out as an apostrophe.
		formatPattern = formatPattern.replace('\'', '\uffff');
		String message = MessageFormat.format(formatPattern, arguments);
		return message.replace('\uffff', '\'');
	}

	/**
	 * Returns a URL for the given string; see
	 * {@link #getAppropriateURL(String, boolean, boolean)}.
	 * 
	 * @param urlString the URL data
	 * @return the resource, as an accessible URL object
	 */
	public static URL getAppropriateURL(String urlString) {
		return getAppropriateURL(urlString, true);
	}

	/**
	 * Returns a URL for the given string; see
	 * {@link #getAppropriateURL(String, boolean, boolean)}.
	 * 
	 * @param urlString the URL data
	 * @param mustExist whether the resource must exist for the value to be returned
	 * @return the resource, as an accessible URL object
	 */
	public static URL getAppropriateURL(String urlString, boolean mustExist) {
		return getAppropriateURL(urlString, mustExist, false);
	}

	/**
	 * Returns a URL that can be used to access the given String. If the string
	 * can be directly converted to a URL, then that URL is returned. If not and it
	 * is an absolute local file path, then a URL for that file is returned.
	 * Otherwise this method looks for the resource on the classpath.
	 * <p>
	 * If the string value is <code>null</code>, then <code>null</code> is
	 * returned.
	 * 
	 * @param urlString the URL data
	 * @param mustExist whether the resource must exist for the value to be returned
	 * @param excludeJar whether to treat JAR file URLs as if they were missing
	 * @return the resource, as an accessible URL object
	 */
	public static URL getAppropriateURL(String urlString, boolean mustExist,
			boolean excludeJar) {
		if (urlString == null) {
			return null;
		}

		URL url;
		File file;
		// The resolution order is: a parsable URL, then an absolute local file, then the
		// classpath, then a path beside log4j.properties. A parsable URL string is returned
		// without any existence check, whatever mustExist is.
		try {
			// first check if it is a URL
			url = new URL(urlString);
		} catch (Exception urlException) {
			try {
				// then check if this is an absolute local file path
				file = new File(urlString);
				// Relative paths, and missing files when mustExist is set, are sent to the
				// classpath lookup by throwing.
				if (!file.isAbsolute() || (mustExist && !file.exists())) {
					throw new FileNotFoundException();
				}
				url = file.toURI().toURL();
			} catch (Exception fileError) {
				// then check on classpath
				url = getResourceFromClassloaders(urlString, excludeJar);
				// The location beside log4j.properties is only guessed when existence is not
				// required. The guessed resource may not exist.
				if (url == null && !mustExist) {
					// derive a URL next to log4j.properties on the classpath
					URL log4jUrl = getResourceFromClassloaders("log4j.properties",
							excludeJar);
					if (log4jUrl != null) {
						try {
							// Backslashes become slashes so Windows-style relative paths fit the
							// URL. For example, "file:/app/conf/log4j.properties" with
							// "sub\\x.xml" gives "file:/app/conf/sub/x.xml".
							url = new URL(log4jUrl.toString().replaceAll(
									"log4j\\.properties",
									urlString.replace('\\', '/')));
						} catch (Exception newUrlException) {
						}
					}
				}
			}
		}
		return url;
	}

	/**
	 * Returns a URL for the given resource from the context classloader of the
	 * current thread or the classloader of {@link MBeanUtilities}.
	 * 
	 * @param urlString the resource
	 * @param excludeJar whether to treat JAR file URLs as if they were missing
	 * @return the URL to the given resource, or <code>null</code> if the resource
	 *            could not be found
	 * @see #getAppropriateURL(String, boolean, boolean)
	 */
	private static URL getResourceFromClassloaders(String urlString,
			boolean excludeJar) {
		URL url = null;
		ClassLoader classLoader = (ClassLoader) getContextClassLoader()[1];
		if (classLoader != null) {
			url = classLoader.getResource(urlString);
		}
		if (url == null) {
			// The thread's context loader is tried first. This class's own loader is used when the
			// context loader is unavailable or finds nothing.
			url = MBeanUtilities.class.getClassLoader().getResource(urlString);
		}
		// Only the first hit is tested. A jar hit from the context loader yields null even if this
		// class's loader might have found the resource outside a jar.
		if (excludeJar && url != null && "jar".equals(url.getProtocol())) {
			return null;
		}
		return url;
	}

	/**
	 * Returns the last modified time of the resource located at the given URL.
	 * 
	 * @param anURL the URL to retrieve last modified info for.
	 * @return the last modified time, or <code>0</code> if the information is not
	 *            available
	 */
	public static long getLastModified(URL anURL) {
		return getLastModified(anURL, 0l);
	}

	/**
	 * Returns the last modified time of the resource located at the given URL.
	 * 
	 * @param anURL the URL to retrieve last modified info for.
	 * @param ifModifiedSince the time to use in the request for
	 *           If-Modified-Since; use a negative value to disable this.
	 * @return the last modified time, the "ifModifiedSince" value if the resource
	 *            is not modified, or 0 on errors
	 * @see URLConnection#getLastModified()
	 */
	public static long getLastModified(URL anURL, long ifModifiedSince) {
		if (anURL == null) {
			return 0;
		}

		try {
			String protocol = anURL.getProtocol();
			switch (protocol) {
				case "http" :
				case "https" : {
					HttpURLConnection httpURLConnection = (HttpURLConnection) anURL
							.openConnection();
					boolean needConnectAgain = false;
					httpURLConnection.setAllowUserInteraction(false);
					if (ifModifiedSince >= 0) {
						httpURLConnection.setIfModifiedSince(ifModifiedSince);
					}
					httpURLConnection.setRequestMethod("HEAD");
					httpURLConnection.connect();
					// HEAD avoids transferring the body. If the server forbids HEAD, a second
					// connection retries with GET.
					int responseCode = httpURLConnection.getResponseCode();
					// retry with GET if the HEAD request is forbidden
					if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
						httpURLConnection = (HttpURLConnection) anURL
								.openConnection();
						httpURLConnection.setAllowUserInteraction(false);
						if (ifModifiedSince >= 0) {
							httpURLConnection.setIfModifiedSince(ifModifiedSince);
						}
						httpURLConnection.setRequestMethod("GET");
						httpURLConnection.connect();
						needConnectAgain = true;
					}
					// responseCode is still the HEAD's code. After a retry it is 403, so the GET's
					// Last-Modified header is used. A 304 returns ifModifiedSince unchanged.
					long lastModified = (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED)
							? httpURLConnection.getLastModified()
							: ifModifiedSince;
					// Only the GET connection is disconnected, since it may have started a
					// response body.
					if (needConnectAgain) {
						httpURLConnection.disconnect();
					}
					return lastModified;
				}
				case "jar" : {
					JarURLConnection jarURLConnection = (JarURLConnection) anURL
							.openConnection();
					jarURLConnection.setAllowUserInteraction(false);
					if (ifModifiedSince >= 0) {
						jarURLConnection.setIfModifiedSince(ifModifiedSince);
					}
					jarURLConnection.connect();
					JarEntry jarEntry;
					try {
						jarEntry = jarURLConnection.getJarEntry();
					} catch (Exception e) {
						// An entry that cannot be resolved returns ifModifiedSince, which may be
						// negative if that check was disabled.
						return ifModifiedSince;
					}
					long lastModified = jarEntry.getTime();
					// JarEntry.getTime returns -1 when the time is unknown. That is mapped to 0 to
					// match the "0 on errors" contract.
					if (lastModified < 0) {
						lastModified = 0;
					}
					return lastModified;
				}
				default : {
					URLConnection urlConnection = anURL.openConnection();
					if (ifModifiedSince >= 0) {
						urlConnection.setIfModifiedSince(ifModifiedSince);
					}
					final long lastModified = urlConnection.getLastModified();
					if ("file".equals(protocol)) {
						urlConnection.getInputStream().close();
					}
					return lastModified;
				}
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the tail of the given stream as a single string with CRLF line
	 * endings.
	 * 
	 * @see #tail(BufferedReader, long, long, boolean)
	 */
	public static String tailToSingleString(BufferedReader reader, long maxLines,
			long maxChars, boolean addStartMessageIfTruncated) throws IOException {
		String[] lines = tail(reader, maxLines, maxChars,
				addStartMessageIfTruncated);

		// Two extra characters per line are reserved for the "\r\n" appended after every line,
		// including the last.
		int totalCharAndNewlineCount = 2 * lines.length;
		for (String line : lines) {
			totalCharAndNewlineCount += line.length();
		}

		StringBuilder sb = new StringBuilder(totalCharAndNewlineCount);
		for (String line : lines) {
			sb.append(line);
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Returns the last lines of the given stream, limited by a maximum number of
	 * lines and/or characters. The reader is closed.
	 * 
	 * @param reader the stream to process
	 * @param maxLines the maximum number of lines to return, or a non-positive
	 *           value for no line limit
	 * @param maxChars the maximum number of characters (excluding line breaks) to
	 *           return, or a non-positive value for no character limit
	 * @param addStartMessageIfTruncated whether to add a first line telling how
	 *           many lines were omitted
	 * @return the array of lines
	 * @throws IOException if various IO problems occur
	 */
	public static String[] tail(BufferedReader reader, long maxLines,
			long maxChars, boolean addStartMessageIfTruncated)
					throws IOException {
		try {
			final LinkedList<String> lines = new LinkedList<String>();
			long omittedLineCount = 0L;
			long charCount = 0L;
			String line = reader.readLine();
			while (line != null) {
				lines.add(line);
				charCount += line.length();
				if (maxLines > 0) {
					if (lines.size() > maxLines) {
						omittedLineCount++;
						charCount -= lines.removeFirst().length();
					}
				}
				if (maxChars > 0) {
					// Lines are dropped from the front until the total fits. A single line longer
					// than maxChars removes itself as well, so the result can be empty.
					while (charCount > maxChars) {
						charCount -= lines.removeFirst().length();
						omittedLineCount++;
					}
				}
				line = reader.readLine();
			}
			if (addStartMessageIfTruncated && omittedLineCount > 0) {
				lines.add(0, "[" + omittedLineCount + " lines omitted]");
			}
			return lines.toArray(new String[lines.size()]);
		} finally {
			// The reader is always closed here, even after a read failure, so callers must not
			// reuse it.
			reader.close();
		}
	}

	/**
	 * Returns the gzipped content of the given file as a byte array. Files whose
	 * name ends with ".gz" are returned as-is rather than compressed again.
	 * 
	 * @param file the file to get as gzipped bytes
	 * @return the compressed file content
	 * @throws IOException for various IO errors
	 */
	public static byte[] getFileAsGzippedBytes(File file) throws IOException {
		ByteArrayOutputStream outputStream;
		// A ".gz" file is copied byte for byte. Its exact length is used as the buffer size.
		if (file.getName().endsWith(".gz")) {
			// already gzipped, so don't compress it again
			outputStream = new ByteArrayOutputStream((int) file.length());
			try (InputStream in = new FileInputStream(file)) {
				final byte[] readBuffer = new byte[8192];
				int readCount;
				while ((readCount = in.read(readBuffer)) != -1) {
					outputStream.write(readBuffer, 0, readCount);
				}
			}
		} else {
			// estimate the compressed size, within bounds
			outputStream = new ByteArrayOutputStream(
					(int) Math.min(Math.max(file.length() / 9, 1024),
							32505856L));
			// The initial buffer estimates the compressed size as one ninth of the file, clamped
			// to between 1024 and 32505856 bytes. A 90,000-byte file starts at 10,000. The
			// try-with-resources closes the gzip stream before toByteArray, which is what writes
			// the gzip trailer.
			try (
					GZIPOutputStream out = new GZIPOutputStream(outputStream,
							8192);
					InputStream in = new FileInputStream(file)) {
				final byte[] readBuffer = new byte[8192];
				int readCount;
				while ((readCount = in.read(readBuffer)) != -1) {
					out.write(readBuffer, 0, readCount);
				}
			}
		}
		return outputStream.toByteArray();
	}

	/**
	 * Returns the lines of the given stream that match the given regular
	 * expression, with no limit on the number of matches.
	 * 
	 * @see #searchText(BufferedReader, String, boolean, int)
	 */
	public static String[] searchText(BufferedReader reader, String regex,
			boolean numbered) throws IOException {
		return searchText(reader, regex, numbered, -1);
	}

	/**
	 * Returns the lines of the given stream that {@linkplain Pattern#matches
	 * match} the given regular expression. The reader is closed.
	 * 
	 * @param reader the stream to read
	 * @param regex the regular expression to apply to each line of the stream
	 * @param numbered whether to put lines in <q>n: matchedtext</q> format (like
	 *           <code>grep</code>) or not
	 * @param maxMatches the maximum number of matched lines to return, or a
	 *           negative value for no limit; if exceeded, a final "...." line is
	 *           added
	 * @return the array of matched strings
	 * @throws IOException if various IO problems occur
	 */
	public static String[] searchText(BufferedReader reader, String regex,
			boolean numbered, int maxMatches) throws IOException {
		return searchText(reader, Pattern.compile(regex), numbered, maxMatches);
	}

	/**
	 * Represents a data sink, such as a collection, into which lines can be
	 * deposited.
	 *
	 * @param <T> the type of objects this sink handles
	 */
	public interface Sink<T> {
		/**
		 * Adds the given item to the sink.
		 * 
		 * @param item the item to add to the sink
		 */
		void add(T item);

		/**
		 * Adds each of the given items to the sink.
		 * 
		 * @param collection the collection of objects to add to the sink
		 */
		default void addAll(Collection<? extends T> collection) {
			// Adds items one at a time. CollectionSink overrides this with a bulk addAll.
			collection.forEach(this::add);
		}
	}

	/** Copies into a specified {@link Collection} */
	public static final class CollectionSink<T> implements Sink<T> {

		/** The non-<code>null</code> backing collection */
		private final Collection<T> collection;

		/**
		 * Constructor
		 * 
		 * @param collection the non-<code>null</code> backing collection
		 */
		public CollectionSink(final Collection<T> collection) {
			this.collection = collection;
		}

		@Override
		public void add(final T item) {
			collection.add(item);
		}

		@Override
		public void addAll(final Collection<? extends T> coll) {
			// Delegates in one call instead of the default per-item loop.
			collection.addAll(coll);
		}

	}

	/**
	 * Returns the lines of the given stream that {@linkplain Pattern#matches
	 * match} the given pattern, with no limit on the number of matches.
	 * 
	 * @param reader the stream to read
	 * @param pattern the pattern to apply to each line of the stream
	 * @param numbered whether to put lines in <q>n: matchedtext</q> format (like
	 *           <code>grep</code>) or not
	 * @return the array of matched strings
	 * @throws IOException if various IO problems occur
	 */
	public static String[] searchText(BufferedReader reader, Pattern pattern,
			boolean numbered) throws IOException {
		return searchText(reader, pattern, numbered, -1);
	}

	/**
	 * Returns the lines of the given stream that {@linkplain Pattern#matches
	 * match} the given pattern. The reader is closed.
	 * 
	 * @param reader the stream to read
	 * @param pattern the pattern to apply to each line of the stream
	 * @param numbered whether to put lines in <q>n: matchedtext</q> format (like
	 *           <code>grep</code>) or not
	 * @param maxMatches the maximum number of matched lines to return, or a
	 *           negative value for no limit
	 * @return the array of matched strings
	 * @throws IOException if various IO problems occur
	 */
	public static String[] searchText(BufferedReader reader, Pattern pattern,
			boolean numbered, int maxMatches) throws IOException {
		final ArrayList<String> lines = new ArrayList<String>();
		searchText(new CollectionSink<>(lines), reader, pattern, numbered,
				maxMatches);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Passes the lines of the given stream that {@linkplain Pattern#matches
	 * match} the given pattern to the given sink. The reader is closed.
	 * 
	 * @param sink the sink to receive the matched lines
	 * @param reader the stream to read
	 * @param pattern the pattern to apply to each line of the stream
	 * @param numbered whether to put lines in <q>n: matchedtext</q> format (like
	 *           <code>grep</code>) or not
	 * @param maxMatches the maximum number of matched lines to pass on, or a
	 *           negative value for no limit; if exceeded, a final "...." line is
	 *           passed
	 * @throws IOException if various IO problems occur
	 */
	public static void searchText(Sink<String> sink, BufferedReader reader,
			Pattern pattern, boolean numbered, int maxMatches)
					throws IOException {
		try {
			final boolean limitNumber = maxMatches >= 0;
			long lineNumber = 0, matchCount = 0;
			String line = reader.readLine();
			while (line != null) {
				lineNumber++;
				if (pattern.matcher(line).matches()) {
					// matchCount only advances when a limit is set. The limit-plus-one match emits
					// "...." and stops, so maxMatches 2 yields two lines and then "....", and
					// maxMatches 0 yields only "....".
					if (limitNumber && ++matchCount > maxMatches) {
						sink.add("....");
						return;
					}
					sink.add(
							numbered ? Long.toString(lineNumber) + ": " + line
									: line);
				}
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Returns the matching multi-line records of the given stream, with no limit
	 * on the number of lines.
	 * 
	 * @see #searchText(BufferedReader, String, String, boolean, int)
	 */
	public static String[] searchText(BufferedReader reader, String startRegex,
			String endRegex, boolean numbered) throws IOException {
		return searchText(reader, startRegex, endRegex, numbered, -1);
	}

	/**
	 * Returns the matching multi-line records of the given stream. A record
	 * starts at a line matching the end expression (or at the start of the
	 * stream) and is returned if any of its lines matches the start expression.
	 * If the end expression is <code>null</code> or ".*", this is a simple
	 * line search.
	 * 
	 * @param reader the stream to read
	 * @param startRegex the regular expression a line of a record must match
	 * @param endRegex the regular expression matching the first line of the next
	 *           record
	 * @param numbered whether to put lines in <q>n: matchedtext</q> format (like
	 *           <code>grep</code>) or not
	 * @param maxMatches the maximum number of lines to return, or a negative
	 *           value for no limit
	 * @return the array of matched strings
	 * @throws IOException if various IO problems occur
	 */
	public static String[] searchText(BufferedReader reader, String startRegex,
			String endRegex, boolean numbered, int maxMatches)
					throws IOException {
		if (endRegex != null && !".*".equals(endRegex)) {
			return searchText(reader, Pattern.compile(startRegex),
					Pattern.compile(endRegex), numbered, maxMatches);
		}
		return searchText(reader, startRegex, numbered, maxMatches);
	}

	/**
	 * Returns the matching multi-line records of the given stream, with no limit
	 * on the number of lines.
	 * 
	 * @see #searchText(BufferedReader, Pattern, Pattern, boolean, int)
	 */
	public static String[] searchText(BufferedReader reader,
			Pattern startPattern, Pattern endPattern, boolean numbered)
					throws IOException {
		return searchText(reader, startPattern, endPattern, numbered, -1);
	}

	/**
	 * Returns the matching multi-line records of the given stream. See
	 * {@link #searchText(BufferedReader, String, String, boolean, int)}.
	 * 
	 * @param reader the stream to read
	 * @param startPattern the pattern a line of a record must match
	 * @param endPattern the pattern matching the first line of the next record
	 * @param numbered whether to put lines in <q>n: matchedtext</q> format (like
	 *           <code>grep</code>) or not
	 * @param maxMatches the maximum number of lines to return, or a negative
	 *           value for no limit
	 * @return the array of matched strings
	 * @throws IOException if various IO problems occur
	 */
	public static String[] searchText(BufferedReader reader,
			Pattern startPattern, Pattern endPattern, boolean numbered,
			int maxMatches) throws IOException {
		final ArrayList<String> lines = new ArrayList<String>();
		searchText(new CollectionSink<>(lines), reader, startPattern,
				endPattern, numbered, maxMatches);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Passes the matching multi-line records of the given stream to the given
	 * sink. See {@link #searchText(BufferedReader, String, String, boolean, int)}.
	 * The reader is closed.
	 */
	public static void searchText(Sink<String> sink, BufferedReader reader,
			Pattern startPattern, Pattern endPattern, boolean numbered,
			int maxMatches) throws IOException {
		// A null end pattern, or a plain ".*" with no flags, makes every line its own record. Any
		// other pattern or flags take the record path below.
		if (endPattern == null || (".*".equals(endPattern.pattern())
				&& endPattern.flags() == 0)) {
			// every line is its own record, so do a simple line search
			searchText(sink, reader, startPattern, numbered, maxMatches);
			return;
		}
		try {
			final boolean limitNumber = maxMatches >= 0;
			long lineNumber = 0, matchCount = 0;
			boolean coalesce = false;
			String line;
			List<String> bufferedLines = new ArrayList<>();
			while ((line = reader.readLine()) != null) {
				// A line matching the end pattern starts a new record, and the previous record is
				// emitted if it matched. The first line always starts a record, whether it matches
				// or not.
				if (!bufferedLines.isEmpty() && endPattern.matcher(line).matches()) {
					if (coalesce) {
						matchCount = addAll(sink, bufferedLines, numbered, lineNumber,
								maxMatches, matchCount);

						// maxMatches counts output lines, not records. Once it is exceeded, "...."
						// has already been emitted and reading stops.
						if (limitNumber && matchCount > maxMatches) {
							break;
						}
					}
					bufferedLines.clear();
					coalesce = false;
				}

				bufferedLines.add(line);
				lineNumber++;

				// A record is kept if any one of its lines matches the start pattern. Once set,
				// the flag stays on until the record ends.
				if (!coalesce) {
					if (startPattern.matcher(line).matches()) {
						coalesce = true;
					}
				}
			}

			// The last record has no following end line, so it is emitted here if it matched and
			// the limit was not yet passed.
			if (coalesce && !bufferedLines.isEmpty()) {
				if (!limitNumber || matchCount <= maxMatches) {
					addAll(sink, bufferedLines, numbered, lineNumber, maxMatches,
							matchCount);
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Passes the given buffered lines to the sink, numbering them so that the
	 * last one has the given line number, and stopping with "...." once the
	 * limit is exceeded.
	 * 
	 * @return the updated match count
	 */
	private static long addAll(
			Sink<String> sink, Collection<String> bufferedLines, boolean numbered,
			long lineNumber, int maxMatches, long matchCount) {
		final boolean limitNumber = maxMatches >= 0;
		if (numbered || limitNumber) {
			long coalescedLineNumber = lineNumber - bufferedLines.size();
			final Iterator<String> bufferedLineIter = bufferedLines.iterator();
			while (bufferedLineIter.hasNext()) {
				String bufferedLine = bufferedLineIter.next();
				coalescedLineNumber++;
				if (limitNumber && ++matchCount > maxMatches) {
					sink.add("....");
					return matchCount;
				}

				sink.add(numbered
						? Long.toString(coalescedLineNumber) + ": "
								+ bufferedLine
						: bufferedLine);
			}
		} else {
			sink.addAll(bufferedLines);
		}
		return matchCount;
	}

	/**
	 * Returns a buffered input stream for the resource the given string refers
	 * to (see {@link #getAppropriateURL(String)}).
	 * 
	 * @param urlString the string to turn into a URL
	 * @return the stream
	 * @throws IOException if various IO problems occur
	 */
	public static BufferedInputStream getInputStream(String urlString)
			throws IOException {
		return getInputStream(getAppropriateURL(urlString));
	}

	/**
	 * Returns a buffered input stream for the given URL.
	 * 
	 * @param url the URL to read
	 * @return the stream
	 * @throws IOException if various IO problems occur
	 * @see #getInputStream(String)
	 */
	public static BufferedInputStream getInputStream(URL url)
			throws IOException {
		final InputStream rawStream = getRawInputStream(url, null);
		// An already-buffered stream is returned as is, to avoid double buffering.
		return (rawStream instanceof BufferedInputStream)
				? (BufferedInputStream) rawStream
				: new BufferedInputStream(rawStream, 8192);
	}

	/**
	 * Returns a possibly unbuffered stream for the given URL, transparently
	 * decompressing gzip content encoding.
	 * 
	 * @param anURL the URL to read
	 * @param returnedContentType the buffer that can hold a single returned
	 *           Content-Type entry (if provided by the resource), or
	 *           <code>null</code> if that information is not required
	 * @return the stream, or <code>null</code> if the URL is <code>null</code>
	 * @throws IOException if various IO problems occur
	 * @see #getInputStream(String)
	 */
	public static InputStream getRawInputStream(URL anURL,
			String[] returnedContentType) throws IOException {
		if (anURL == null) {
			return null;
		}

		Object[] startClassLoader = getContextClassLoader();
		boolean restoreClassLoader = (Boolean) startClassLoader[0];
		ClassLoader oldClassLoader = (ClassLoader) startClassLoader[1];
		try {
			// The context loader is switched only if it could be read. The finally block always
			// restores it, even when opening the connection fails.
			if (restoreClassLoader) {
				setContextClassLoader(MBeanUtilities.class.getClassLoader());
			}
			URLConnection urlConnection = anURL.openConnection();
			urlConnection.setAllowUserInteraction(false);
			// Gzip is only requested. The stream is decompressed below only when the response
			// actually declares gzip encoding.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			if ("gzip".equals(urlConnection.getContentEncoding())) {
				inputStream = new GZIPInputStream(inputStream, 8192);
			}

			if (returnedContentType != null) {
				final String contentTypeHeader = urlConnection
						.getHeaderField("Content-Type");
				// The Content-Type is written to slot 0 only when the header exists and the array
				// has room. Otherwise the caller's value is left unchanged.
				if (contentTypeHeader != null
						&& returnedContentType.length > 0) {
					returnedContentType[0] = contentTypeHeader;
				}
			}
			return inputStream;
		} finally {
			if (restoreClassLoader) {
				setContextClassLoader(oldClassLoader);
			}
		}
	}

	/**
	 * Returns the context classloader in a privileged manner.
	 * 
	 * @return an array of whether the classloader could be retrieved and the
	 *            context classloader
	 */
	private static Object[] getContextClassLoader() {
		try {
			// On a SecurityException the first element is false, and callers must then leave the
			// context loader alone.
			return new Object[] { true, AccessController.doPrivileged(
					(PrivilegedAction<ClassLoader>) () -> Thread
							.currentThread().getContextClassLoader()) };
		} catch (SecurityException e) {
			return new Object[] { false, null };
		}
	}

	/**
	 * Sets the context classloader for the current thread.
	 * 
	 * @param cl the classloader to set
	 */
	private static void setContextClassLoader(final ClassLoader cl) {
		// A SecurityException from setting the loader is ignored, leaving the thread's current
		// loader in place.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				Thread.currentThread().setContextClassLoader(cl);
			} catch (SecurityException e) {
			}
			return null;
		});
	}

	/**
	 * Returns a reader for the resource the given string refers to (see
	 * {@link #getAppropriateURL(String)}).
	 * 
	 * @param url the string to turn into a URL
	 * @return the reader
	 * @throws IOException if various IO problems occur
	 * @see #getInputStream(String)
	 */
	public static BufferedReader getReader(String url) throws IOException {
		return getReader(getAppropriateURL(url));
	}

	/**
	 * Returns a reader for the given URL, choosing the charset from the content
	 * type or the path.
	 * 
	 * @param anURL the URL to read
	 * @return the reader
	 * @throws IOException if various IO problems occur
	 * @see #getInputStream(String)
	 * @see #getReader(String)
	 */
	public static BufferedReader getReader(URL anURL) throws IOException {
		if (anURL == null) {
			throw new IOException("No resource found to read");
		}
		// The one-element array receives the Content-Type, if any, from getRawInputStream.
		final String[] responseMimeType = new String[1];
		final InputStream inputStream = getRawInputStream(anURL,
				responseMimeType);
		return getReader(inputStream, anURL.getPath(), responseMimeType[0]);
	}

	/**
	 * Returns a buffered reader for the given {@link InputStream}, using the given
	 * content type and path to decide on gzip decompression and the charset.
	 * 
	 * @param inputStream the input stream to open a reader on
	 * @param afterHostPartOfURLObject the path of the resource, or
	 *           <code>null</code>
	 * @param returnedContentType the optional declared Content-Type
	 * @return the reader on the stream
	 * @throws IOException if various IO problems occur
	 * @see #getReader(String)
	 * @see #getInputStream(String)
	 */
	public static BufferedReader getReader(InputStream inputStream,
			String afterHostPartOfURLObject, String returnedContentType)
					throws IOException {
		if (returnedContentType != null) {
			returnedContentType = returnedContentType.trim();
			// A gzip body is decompressed and the path is resolved again with ".gz" stripped. The
			// content type is passed as null, so the charset comes from the inner file name.
			if ("application/x-gzip".equals(returnedContentType)) {
				return getReader(new GZIPInputStream(inputStream, 8192),
						stripGzipExtension(afterHostPartOfURLObject), null);
			} else {
				final int semiColonIndex = returnedContentType.indexOf(';');
				if (semiColonIndex >= 0) { // attempt charset match
					String postContentTypeStuff = returnedContentType
							.substring(semiColonIndex + 1);
					// The charset must appear as its own parameter name, not as the end of a
					// longer word. "; charset=UTF-8" matches. Unknown names fall through to the
					// XML and path checks.
					Matcher matchedMatcher = mimeCharsetPattern
							.matcher(postContentTypeStuff);
					if (matchedMatcher.matches()) {
						String charsetName = matchedMatcher.group(1).trim();
						try {
							return new BufferedReader(new InputStreamReader(
									bufferAsNeeded(inputStream), charsetName));
						} catch (UnsupportedEncodingException e) {
							// fall through to the checks below
						}
					}
					returnedContentType = returnedContentType
							.substring(0, semiColonIndex).trim();
				}

				// XML content types such as "text/xml", "application/xml" or "image/svg+xml" are
				// read as UTF-8 when no charset was declared.
				if (xmlMimeTypePattern.matcher(returnedContentType).matches()) {
					return new BufferedReader(new InputStreamReader(
							bufferAsNeeded(inputStream), utf8Charset));
				}
			}
		}

		if (afterHostPartOfURLObject != null) {
			// The path is checked only when the content type decided nothing. "/logs/a.xml.gz" is
			// decompressed and then read as UTF-8 through the ".xml" rule.
			if (afterHostPartOfURLObject.endsWith(".gz")) {
				return getReader(new GZIPInputStream(inputStream, 8192),
						stripGzipExtension(afterHostPartOfURLObject), null);
			} else {
				// The extension may carry a suffix after '.', '-' or '_'. "a.xml.bak" and
				// "b.xconf-1" match, but "a.xmlx" does not.
				if (xmlFilePathPattern.matcher(afterHostPartOfURLObject)
						.matches()) {
					return new BufferedReader(new InputStreamReader(
							bufferAsNeeded(inputStream), utf8Charset));
				}
			}
		}

		// default charset
		return new BufferedReader(
				new InputStreamReader(bufferAsNeeded(inputStream)));
	}

	/**
	 * Whether the given mime type is one that is normally associated with XML
	 * files.
	 * 
	 * @param mimeType the mime type to test, may be <code>null</code>
	 * @return whether the given mime type is non-<code>null</code> and an XML
	 *            mime type
	 */
	public static boolean matchesXmlMimePattern(String mimeType) {
		return mimeType != null && xmlMimeTypePattern.matcher(mimeType).matches();
	}

	/**
	 * Whether the given file path (of a local file, or as a URL) is one that is
	 * normally associated with XML files.
	 * 
	 * @param filePath the file path to test, may be <code>null</code>
	 * @return whether the given file path is non-<code>null</code> and has an
	 *            XML-related file extension
	 */
	public static boolean matchesXmlFilePattern(String filePath) {
		return filePath != null && xmlFilePathPattern.matcher(filePath).matches();
	}

	/** Regular expression pattern to extract the charset from mime parameters */
	private static final Pattern mimeCharsetPattern = Pattern
			.compile("(?:.*\\W)?charset\\s*=(.*)");
	/** Regular expression pattern to match a Mime type of an xml file */
	private static final Pattern xmlMimeTypePattern = Pattern
			.compile("((application|text)/xml)|(.*\\+xml)");
	/** Regular expression pattern to match a file path of an xml file */
	private static final Pattern xmlFilePathPattern = Pattern
			.compile(".*\\.(xml|xsl|xslt|svg|xconf)([\\.\\-_].*)?");

	/**
	 * Returns the given path without a trailing ".gz".
	 * 
	 * @param inputPath the path, may be <code>null</code>
	 * @return the path without the gzip extension
	 */
	private static String stripGzipExtension(String inputPath) {
		if (inputPath == null) {
			return null;
		} else if (!inputPath.endsWith(".gz")) {
			return inputPath; // file not zipped
		} else {
			// The 3 removed characters are ".gz". "/x/a.log.gz" becomes "/x/a.log".
			return inputPath.substring(0, inputPath.length() - 3);
		}
	}

	/**
	 * Returns the given stream, wrapped in a BufferedInputStream unless it is
	 * already buffered, in memory or a GZIPInputStream.
	 * 
	 * @param inputStream the input stream to possibly buffer
	 * @return the input stream
	 */
	private static InputStream bufferAsNeeded(InputStream inputStream) {
		// Streams that are already buffered, in memory, or gzip-decoded are not wrapped again.
		// Every other stream gets an 8192-byte buffer.
		return (inputStream instanceof BufferedInputStream) ? inputStream
				: ((inputStream instanceof ByteArrayInputStream)
						|| (inputStream instanceof GZIPInputStream)) ? inputStream
						: new BufferedInputStream(inputStream, 8192);
	}

	/**
	 * Returns an output stream for the resource the given string refers to (see
	 * {@link #getAppropriateURL(String)}).
	 * 
	 * @param url the string to turn into a URL
	 * @return the stream
	 * @throws IOException if various IO problems occur
	 * @throws URISyntaxException if a file URL cannot be converted to a URI
	 * @see #getOutputStream(URL)
	 */
	public static OutputStream getOutputStream(String url)
			throws IOException, URISyntaxException {
		return getOutputStream(getAppropriateURL(url));
	}

	/**
	 * Returns an output stream for the given URL. File URLs are written directly;
	 * HTTP(S) URLs are written with a PUT request.
	 * 
	 * @param anURL the URL to write to
	 * @return the stream, or <code>null</code> if the URL is <code>null</code>
	 * @throws IOException if various IO problems occur or the protocol is not
	 *            supported
	 * @throws URISyntaxException if a file URL cannot be converted to a URI
	 * @see #getOutputStream(String)
	 */
	public static OutputStream getOutputStream(URL anURL)
			throws IOException, URISyntaxException {
		if (anURL == null) {
			return null;
		}

		OutputStream outputStream = null;
		String protocol = anURL.getProtocol();
		File file;
		HttpURLConnection httpURLConnection;
		switch (protocol) {
			case "file" :
				file = new File(anURL.toURI());
				outputStream = new BufferedOutputStream(
						new FileOutputStream(file), 32768);
				break;
			case ("https") :
			case ("http") :
				httpURLConnection = (HttpURLConnection) anURL.openConnection();
				// Chunked streaming sends the body in 65536-byte chunks as it is written, instead
				// of holding all of it to compute a length. The PUT is only completed when the
				// returned stream is closed.
				httpURLConnection.setChunkedStreamingMode(65536);
				httpURLConnection.setAllowUserInteraction(false);
				httpURLConnection.setRequestMethod("PUT");
				httpURLConnection.setRequestProperty("Content-Type",
						"application/octet-stream");
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.connect();

				outputStream = new HttpOutputStream(httpURLConnection);
				break;
			default :
				throw new IOException(
						formatMessage(RESOURCE.getString("4"), anURL));
		}
		return outputStream;
	}

	/**
	 * Output stream for an HTTP(S) request whose {@link #close()} completes the
	 * request once and throws an IOException if the response code is 400 or
	 * higher.
	 */
	public static final class HttpOutputStream extends FilterOutputStream {
		/** The HTTP connection which the passed stream came from */
		private final HttpURLConnection httpConnection;

		/** Whether the request has been completed */
		private boolean closed;

		/**
		 * Constructor
		 * 
		 * @param connection the connection whose output stream is wrapped
		 * @throws IOException if the output stream cannot be obtained
		 */
		public HttpOutputStream(HttpURLConnection connection)
				throws IOException {
			super(connection.getOutputStream());
			this.httpConnection = connection;
		}

		@Override
		public void close() throws IOException {
			// The stream is closed before the check so all written data has been sent. Only the
			// first close reads the response and may throw; later calls return quietly.
			super.close();

			if (closed) {
				return;
			}

			// getting the response code completes the request
			int responseCode = httpConnection.getResponseCode();
			// The response body is opened and closed only to finish the exchange. Failures here,
			// such as the error-code IOException, are ignored because the code is checked below.
			try {
				InputStream in = httpConnection.getInputStream();
				in.close();
			} catch (Exception ignored) {
			}
			// The flag is set before throwing, so a failed request reports its error only once.
			closed = true;
			if (responseCode >= 400) {
				throw new IOException(
						"HTTP(S) response code: " + responseCode + "; message: "
								+ httpConnection.getResponseMessage());
			}
		}
	}

	/**
	 * Returns a writer for the resource the given string refers to (see
	 * {@link #getAppropriateURL(String)}).
	 * 
	 * @param url the string to turn into a URL
	 * @return the writer
	 * @throws IOException if various IO problems occur
	 * @throws URISyntaxException if a file URL cannot be converted to a URI
	 * @see #getOutputStream(String)
	 */
	public static BufferedWriter getWriter(String url)
			throws IOException, URISyntaxException {
		return getWriter(getAppropriateURL(url));
	}

	/**
	 * Returns a writer for the given URL.
	 * 
	 * @param anURL the URL to write to
	 * @return the writer
	 * @throws IOException if various IO problems occur
	 * @throws URISyntaxException if a file URL cannot be converted to a URI
	 * @see #getOutputStream(URL)
	 */
	public static BufferedWriter getWriter(URL anURL)
			throws IOException, URISyntaxException {
		// OutputStreamWriter without a charset uses the platform default encoding.
		return new BufferedWriter(new OutputStreamWriter(getOutputStream(anURL)));
	}

	/**
	 * Returns the approximate time in ms that maps to the given
	 * {@link System#nanoTime()} value.
	 * 
	 * @param nanoTime a time value in nanos from System.nanoTime()
	 * @return a timestamp in millis
	 */
	@Deprecated
	public static long getMilliTimeFromNanoTime(long nanoTime) {
		// Worked example: if clock reading gave 1,000,000 ms and 5,000,123,456 ns, then the offset
		// is 995,000 ms and the remainder is 123,456 ns. Then 5,000,123,456 ns maps back to
		// (5,000,000,000 / 1,000,000) + 995,000 = 1,000,000 ms.
		return ((nanoTime - CONVERTED_NANO_OFFSET_NANO_REMAINDER)
				/ NANOSECONDS_PER_MILLISECOND_AS_LONG)
				+ CONVERTED_NANO_OFFSET_MILLIS;
	}

	/**
	 * Returns the approximate {@link System#nanoTime()} value that maps to the
	 * given time in ms.
	 * 
	 * @param milliTime a time value in millis
	 * @return the corresponding nano time value
	 */
	@Deprecated
	public static long getNanoTimeFromMilliTime(long milliTime) {
		// This is the inverse of getMilliTimeFromNanoTime. With the numbers above, 1,000,000 ms
		// gives 5,000 * 1,000,000 + 123,456 = 5,000,123,456 ns. Sub-millisecond precision comes
		// only from the fixed remainder.
		return ((milliTime - CONVERTED_NANO_OFFSET_MILLIS)
				* NANOSECONDS_PER_MILLISECOND_AS_LONG)
				+ CONVERTED_NANO_OFFSET_NANO_REMAINDER;
	}

	/** The number of nanoseconds per millisecond */
	private static final long NANOSECONDS_PER_MILLISECOND_AS_LONG = 1000000l;

	/** Offset in millis between System.currentTimeMillis() and System.nanoTime() */
	private static final long CONVERTED_NANO_OFFSET_MILLIS;
	/** Remainder in nanos belonging to {@link #CONVERTED_NANO_OFFSET_MILLIS} */
	private static final long CONVERTED_NANO_OFFSET_NANO_REMAINDER;

	static {
		// read both clocks as close together as possible
		long currentMillis = System.currentTimeMillis();
		long currentNanos = System.nanoTime();
		// The offset splits into whole milliseconds plus a nanosecond remainder below 1,000,000,
		// so both conversions can stay in long arithmetic.
		CONVERTED_NANO_OFFSET_MILLIS = currentMillis
				- (currentNanos / NANOSECONDS_PER_MILLISECOND_AS_LONG);
		CONVERTED_NANO_OFFSET_NANO_REMAINDER = currentNanos
				% NANOSECONDS_PER_MILLISECOND_AS_LONG;
	}

	/**
	 * The {@code importFrom(int)} method of sun.management.ConnectorAddressLink,
	 * which looks up the JMX URL of a local JVM by PID, or <code>null</code>.
	 */
	private static final Method connectorAddressLinkImportFromMethod;

	/** Whether this is an IBM JVM */
	private static final boolean ibmJvm;

	static {
		Method importFromMethod;
		try {
			final Class<?> connectorAddressLinkClass = Class
					.forName("sun.management.ConnectorAddressLink");
			importFromMethod = connectorAddressLinkClass
					.getMethod("importFrom", int.class);
		} catch (VirtualMachineError vme) {
			throw vme;
		} catch (Throwable throwable) {
			importFromMethod = null;
		}
		connectorAddressLinkImportFromMethod = importFromMethod;
		// The vendor check is a case-sensitive prefix test on the runtime's VM vendor string.
		ibmJvm = JAVA_VM_VENDOR != null && JAVA_VM_VENDOR.startsWith("IBM");
	}

	/**
	 * Returns the stack trace of the given exception, including suppressed
	 * exceptions and causes, as an array of lines.
	 * 
	 * @param throwable the exception
	 * @return the stack trace lines, or <code>null</code> if the exception is
	 *            <code>null</code>
	 */
	public static String[] getExceptionStackTrace(Throwable throwable) {
		if (throwable == null) {
			return null;
		}
		final ArrayList<String> lines = new ArrayList<String>();
		// An identity-based set is used so that Throwables with custom equals are still told apart
		// by reference when detecting cycles.
		addExceptionStackTraceLines(lines, throwable,
				Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>()),
				"", null);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Adds the stack trace lines of the given exception, its suppressed
	 * exceptions and its causes to the given list.
	 * 
	 * @param lines the list to add lines to
	 * @param throwable the exception
	 * @param visited the exceptions already processed, to detect circular
	 *           references
	 * @param indent the prefix for each line
	 * @param heading the heading before the exception description, or
	 *           <code>null</code> for no description line
	 */
	public static void addExceptionStackTraceLines(List<String> lines,
			Throwable throwable, Set<Throwable> visited, String indent,
			String heading) {
		if (heading != null) {
			// The heading line is written before the cycle check, so a repeated exception still
			// shows its class and message, followed by the circular-reference marker.
			lines.add(indent + heading + throwable.getClass().getName() + ": "
					+ throwable.getMessage());
		}
		if (!visited.add(throwable)) {
			lines.add(indent + " --> Circular Reference");
			return;
		}
		StackTraceElement[] stackTrace = throwable.getStackTrace();
		if (stackTrace != null) {
			final boolean noIndent = "".equals(indent);
			for (StackTraceElement element : stackTrace) {
				lines.add(noIndent ? element.toString() : indent + element);
			}
		}
		// Suppressed exceptions are indented two more spaces. Causes stay at the current indent,
		// giving a flat "Caused by" chain.
		Throwable[] suppressed = throwable.getSuppressed();
		if (suppressed != null) {
			for (Throwable suppressedThrowable : suppressed) {
				addExceptionStackTraceLines(lines, suppressedThrowable, visited,
						indent + "  ", "--> Suppressed: ");
			}
		}
		// A cause found through the reflective fallback methods is handled just like getCause.
		Throwable cause = getCause(throwable);
		if (cause != null) {
			// Causes keep the same indent as the exception they belong to.
			addExceptionStackTraceLines(lines, cause, visited, indent,
					"--> Caused by: ");
		}
	}

	/**
	 * Returns the cause of the given exception, falling back to reflective
	 * getRootCause() and getNestedThrowable() methods.
	 * 
	 * @param throwable the exception
	 * @return the cause, or <code>null</code>
	 */
	private static Throwable getCause(Throwable throwable) {
		Throwable cause = throwable.getCause();
		if (cause != null) {
			return cause;
		}
		try {
			// If getRootCause exists, its result is returned even when it is null.
			// getNestedThrowable is tried only when getRootCause itself cannot be called.
			return (Throwable) throwable.getClass().getMethod("getRootCause")
					.invoke(throwable);
		} catch (Throwable rootCauseError) {
			ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(rootCauseError);
			try {
				return (Throwable) throwable.getClass()
						.getMethod("getNestedThrowable").invoke(throwable);
			} catch (Throwable nestedError) {
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(nestedError);
				return null;
			}
		}
	}

	/**
	 * Returns the rows of the given tabular data sorted by their index values.
	 * 
	 * @param tabularData the tabular data
	 * @return the sorted rows, or <code>null</code> if the data is
	 *            <code>null</code>
	 */
	public static CompositeData[] getSortedData(TabularData tabularData) {
		if (tabularData == null) {
			return null;
		}
		final int size = tabularData.size();
		final TabularDataData[] entries = new TabularDataData[size];
		// TabularDataSupport keys are already the lists of index values, so they are reused
		// instead of being extracted from each row.
		if (tabularData instanceof TabularDataSupport) {
			final TabularDataSupport tabularDataSupport = (TabularDataSupport) tabularData;
			int i = 0;
			for (Map.Entry<Object, Object> entry : tabularDataSupport.entrySet()) {
				entries[i] = new TabularDataData((List<?>) entry.getKey(),
						(CompositeData) entry.getValue());
				i++;
			}
		} else {
			final List<String> indexNames = tabularData.getTabularType()
					.getIndexNames();
			final String[] indexNameArray = indexNames
					.toArray(new String[indexNames.size()]);
			int i = 0;
			for (Object value : tabularData.values()) {
				final CompositeData compositeData = (CompositeData) value;
				entries[i] = new TabularDataData(
						Arrays.asList(compositeData.getAll(indexNameArray)),
						compositeData);
				i++;
			}
		}
		// Rows are ordered by comparing their index values one position at a time. Nulls sort
		// first, and values that are not Comparable are compared by their toString.
		Arrays.sort(entries);
		final CompositeData[] sortedData = new CompositeData[size];
		for (int i = 0; i < size; i++) {
			sortedData[i] = entries[i].compositeData;
		}
		return sortedData;
	}

	/** A tabular data row with its index values, ordered by the index values */
	private static final class TabularDataData
			implements Comparable<TabularDataData> {
		/** The index values of the row */
		final List<?> indices;

		/** The row */
		final CompositeData compositeData;

		TabularDataData(List<?> indices, CompositeData compositeData) {
			this.indices = indices;
			this.compositeData = compositeData;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int compareTo(TabularDataData other) {
			final List<?> otherIndices = other.indices;
			final int size = indices.size();
			for (int i = 0; i < size; i++) {
				final Object index = indices.get(i);
				final Object otherIndex = otherIndices.get(i);
				// A null index value orders before any non-null one at the same position.
				if (index == null) {
					if (otherIndex != null) {
						return -1;
					}
				} else {
					if (otherIndex == null) {
						return 1;
					}
					// This assumes both rows have the same number of index values and that
					// Comparable indices accept the other row's value.
					final int result = (index instanceof Comparable)
							? ((Comparable) index).compareTo(otherIndex)
							: index.toString().compareTo(otherIndex.toString());
					if (result != 0) {
						return result;
					}
				}
			}
			return 0;
		}
	}

	/**
	 * Returns a copy of the given MBeanInfo in which the attributes named in the
	 * given map are described by OpenMBeanAttributeInfoSupport with the mapped
	 * open type.
	 * 
	 * @param info the MBean info
	 * @param attributeOpenTypes the open types by attribute name
	 * @return the new MBean info, or the given one if anything fails
	 */
	public static MBeanInfo fixOpenMBeanAttrInfo(MBeanInfo info,
			Map<String, ? extends OpenType> attributeOpenTypes) {
		try {
			// MBeanInfo.getAttributes returns a copy, so replacing entries does not alter the
			// given info. Any exception returns the original info unchanged.
			final MBeanAttributeInfo[] attributes = info.getAttributes();
			final int numAttributes = attributes.length;
			for (int i = 0; i < numAttributes; i++) {
				final MBeanAttributeInfo attributeInfo = attributes[i];
				final OpenType openType = attributeOpenTypes
						.get(attributeInfo.getName());
				if (openType != null) {
					// The replaced attribute keeps its name, description and access flags, but its
					// descriptor becomes that of the open-type attribute info.
					attributes[i] = new OpenMBeanAttributeInfoSupport(
							attributeInfo.getName(), attributeInfo.getDescription(),
							openType, attributeInfo.isReadable(),
							attributeInfo.isWritable(), attributeInfo.isIs());
				}
			}
			return new MBeanInfo(info.getClassName(), info.getDescription(),
					attributes, info.getConstructors(), info.getOperations(),
					info.getNotifications(), info.getDescriptor());
		} catch (Exception e) {
			return info;
		}
	}

	/**
	 * Returns the given string with its first character in upper case.
	 * 
	 * @param string the non-empty string
	 * @return the capitalized string
	 */
	public static String capitalizeString(String string) {
		return Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}

	/** @return the JVM id, see {@link JvmIdUtils#getJvmId()} */
	public static int getJvmId() {
		return JvmIdUtils.getJvmId();
	}

	/** @return the JVM host, see {@link JvmIdUtils#getJvmHost()} */
	public static String getJvmHost() {
		return JvmIdUtils.getJvmHost();
	}

	/** @return the canonical host name, see {@link JvmIdUtils#getCanonicalHostname()} */
	public static String getCanonicalHostname() {
		return JvmIdUtils.getCanonicalHostname();
	}

	/**
	 * Returns a JMX service URL for the given URL string, or, if that is
	 * <code>null</code>, for the given local JVM ID, if one can be discovered.
	 * 
	 * @param lazilyEnoughDiscoveredLocalJmxServiceUrl the known JMX URL, or
	 *           <code>null</code>
	 * @param jvmId the JVM ID to try to discover
	 * @param maybeLogger an optional logger to send debug information to
	 * @return the local JMX service URL, or <code>null</code> if nothing can be
	 *            discovered
	 */
	public static JMXServiceURL getLocalJMXServiceURL(
			String lazilyEnoughDiscoveredLocalJmxServiceUrl,
			final int jvmId, final Logger maybeLogger) throws IOException {
		final boolean logDebug = maybeLogger != null
				&& maybeLogger.isDebugEnabled();
		if (jvmId < 0 && logDebug) {
			maybeLogger.debug(
					"getLocalJMXServiceURL(): local JVM id is negative");
		}

		// A given URL string always wins. Discovery by JVM id is attempted only when it is null.
		if (lazilyEnoughDiscoveredLocalJmxServiceUrl == null) {
			if (logDebug) {
				maybeLogger.debug(
						"Did not initially have any local JMX URL for JVM " + jvmId);
			}

			lazilyEnoughDiscoveredLocalJmxServiceUrl = getLocalJmxUrlByJvmId(
					jvmId, maybeLogger);

			if (lazilyEnoughDiscoveredLocalJmxServiceUrl == null) {
				if (logDebug) {
					maybeLogger.debug(
							"Failed to get method server JMX service URL for JVM "
									+ jvmId);
				}
				return null;
			}
		}
		// A malformed string throws MalformedURLException, which is an IOException.
		return new JMXServiceURL(lazilyEnoughDiscoveredLocalJmxServiceUrl);
	}

	/**
	 * Returns the local JMX connector URL for a given JVM PID using
	 * sun.management.ConnectorAddressLink.
	 * 
	 * @param localPid the JVM PID to try to access
	 * @param maybeLogger the optional logger to send failure data to
	 * @return the JMX url, or <code>null</code> if one cannot be found
	 */
	private static String getLocalJmxUrlByJvmId(final int localPid,
			final Logger maybeLogger) throws IOException {
		final boolean hasLogger = maybeLogger != null;

		if (hasLogger && maybeLogger.isTraceEnabled()) {
			maybeLogger.trace("getLocalJmxUrlByJvmId(" + localPid + ") called");
		}

		// Negative ids are rejected before any reflective call.
		if (localPid < 0) {
			return null;
		}

		String ret;
		try {
			// Any failure is logged at warn and yields null. This includes an importFrom method
			// that could not be found at class initialization.
			ret = (String) connectorAddressLinkImportFromMethod
					.invoke(null, localPid);
		} catch (VirtualMachineError vme) {
			throw vme;
		} catch (Throwable throwable) {
			throwable = ThrowableUtils
					.unwrapAndRethrowVirtualMachineErrors(throwable);
			if (hasLogger) {
				maybeLogger.warn(
						"getLocalJmxUrlByJvmId(" + localPid + ") failed", throwable);
			}
			return null;
		}

		if (hasLogger && maybeLogger.isDebugEnabled()) {
			maybeLogger.debug("getLocalJmxUrlByJvmId(" + localPid + ") succeeded");
		}

		return ret;
	}

	/**
	 * Returns whether we are running in an IBM JVM.
	 * 
	 * @return whether the JVM vendor starts with "IBM"
	 */
	public static boolean isIBMJVM() {
		return ibmJvm;
	}

	/**
	 * Returns whether thread CPU time measurement is enabled.
	 * 
	 * @return whether thread CPU time measurement is enabled, or
	 *            <code>false</code> if unsupported
	 */
	public static boolean isThreadCpuTimeEnabled() {
		try {
			// isThreadCpuTimeEnabled throws UnsupportedOperationException where CPU time is
			// unsupported, and that is reported as false.
			return THREAD_MBEAN.isThreadCpuTimeEnabled();
		} catch (UnsupportedOperationException e) {
			return false;
		}
	}

	/**
	 * Returns the attributes of the given DynamicMBean, AttributeListProvider,
	 * CompositeData or AttributeList as an AttributeList.
	 * 
	 * @param source the object to get attributes from
	 * @param attributeNames the attributes to get from a DynamicMBean, or
	 *           <code>null</code> for all readable attributes
	 * @return the attributes, or <code>null</code> for other objects
	 */
	public static AttributeList getAttributeList(Object source,
			String[] attributeNames) {
		// The checks run in this order, so an object that is both a DynamicMBean and an
		// AttributeListProvider is read as an MBean.
		if (source instanceof DynamicMBean) {
			final DynamicMBean dynamicBean = (DynamicMBean) source;
			if (attributeNames == null) {
				attributeNames = AttributeListWrapper
						.getNamesOfReadableAttributes(dynamicBean.getMBeanInfo());
			}
			return dynamicBean.getAttributes(attributeNames);
		}
		if (source instanceof AttributeListProvider) {
			return ((AttributeListProvider) source).getAttributeList();
		}
		if (source instanceof CompositeData) {
			final CompositeData compositeData = (CompositeData) source;
			final Set<String> keys = compositeData.getCompositeType().keySet();
			final AttributeList attributes = new AttributeList(keys.size());
			final Iterator<String> keyIter = keys.iterator();
			// Keys and values are paired by position. This relies on CompositeData returning
			// values in ascending item-name order, which matches the key set's order.
			final Iterator<?> valueIter = compositeData.values().iterator();
			while (keyIter.hasNext()) {
				attributes.add(new Attribute(keyIter.next(), valueIter.next()));
			}
			return attributes;
		}
		if (source instanceof AttributeList) {
			return (AttributeList) source;
		}
		return null;
	}

	/**
	 * Returns the items of the composite data values in the given attribute
	 * list as attributes named "attribute.item".
	 * 
	 * @param attributes the attribute list
	 * @return the item attributes, or <code>null</code> if there are none
	 */
	public static AttributeList getTopLevelCompositeDataItems(
			AttributeList attributes) {
		return getTopLevelCompositeAndCollectionItems(attributes, null);
	}

	/**
	 * Returns the items of the composite data values in the given attribute
	 * list, and of the array, collection, map, tabular data and attribute list
	 * values of the named attributes, as attributes named "attribute.item".
	 * 
	 * @param attributes the attribute list
	 * @param expandableNames the names of attributes whose non-composite values
	 *           are expanded ("*" for all), or <code>null</code>
	 * @return the item attributes, or <code>null</code> if there are none
	 */
	public static AttributeList getTopLevelCompositeAndCollectionItems(
			AttributeList attributes, Set<String> expandableNames) {
		// Composite values are always expanded. Other kinds are expanded only for named
		// attributes, or for all when the set contains "*".
		final boolean expandOthers = expandableNames != null
				&& !expandableNames.isEmpty();
		final boolean expandAll = expandOthers && expandableNames.contains("*");
		AttributeList items = null;
		for (Object attributeObject : attributes) {
			final Attribute attribute = (Attribute) attributeObject;
			final Object value = attribute.getValue();
			// Items are named "attribute.item". For example, composite attribute "heap" with item
			// "used" gives "heap.used".
			if (value instanceof CompositeData) {
				final String name = attribute.getName();
				final CompositeData compositeData = (CompositeData) value;
				final Set<String> keys = compositeData.getCompositeType().keySet();
				if (keys.isEmpty()) {
					continue;
				}
				items = allocateOrGrowBy(items, keys.size());
				final String prefix = name + '.';
				final Iterator<String> keyIter = keys.iterator();
				final Iterator<?> valueIter = compositeData.values().iterator();
				while (keyIter.hasNext()) {
					items.add(new Attribute(prefix + keyIter.next(),
							valueIter.next()));
				}
				continue;
			}
			if (!expandOthers) {
				continue;
			}
			final String name = attribute.getName();
			if (!expandAll && !expandableNames.contains(name)) {
				continue;
			}
			// Object arrays are numbered from 1: "name.1", "name.2". Primitive arrays are not
			// expanded.
			if (value instanceof Object[]) {
				final Object[] array = (Object[]) value;
				final int length = array.length;
				if (length == 0) {
					continue;
				}
				final String prefix = name + '.';
				items = allocateOrGrowBy(items, length);
				for (int i = 0; i < length; i++) {
					items.add(new Attribute(prefix + (i + 1), array[i]));
				}
				continue;
			}
			// AttributeList is itself a Collection, so it must be tested before Collection.
			// Otherwise its entries would get numeric suffixes instead of their own names.
			final boolean isAttributeList = value instanceof AttributeList;
			final boolean isAttributeListProvider = !isAttributeList
					&& value instanceof AttributeListProvider;
			if (isAttributeList || isAttributeListProvider) {
				final AttributeList nestedAttributes = isAttributeList
						? (AttributeList) value
						: ((AttributeListProvider) value).getAttributeList();
				if (nestedAttributes.isEmpty()) {
					continue;
				}
				final String prefix = name + '.';
				items = allocateOrGrowBy(items, nestedAttributes.size());
				for (Object nestedObject : nestedAttributes) {
					final Attribute nestedAttribute = (Attribute) nestedObject;
					items.add(new Attribute(prefix + nestedAttribute.getName(),
							nestedAttribute.getValue()));
				}
				continue;
			}
			// Collections are numbered from 1 in their iteration order.
			if (value instanceof Collection) {
				final Collection<?> collection = (Collection<?>) value;
				if (collection.isEmpty()) {
					continue;
				}
				final String prefix = name + '.';
				items = allocateOrGrowBy(items, collection.size());
				int itemNumber = 1;
				for (Object element : collection) {
					items.add(new Attribute(prefix + itemNumber, element));
					itemNumber++;
				}
			} else if (value instanceof Map) {
				final Map<?, ?> map = (Map<?, ?>) value;
				if (map.isEmpty()) {
					continue;
				}
				final String prefix = name + '.';
				items = allocateOrGrowBy(items, map.size());
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					// Map keys are rendered as text with commas turned into underscores. A key
					// "a,b" gives "name.a_b".
					items.add(new Attribute(prefix + renderAsAttrName(entry.getKey()),
							entry.getValue()));
				}
			} else if (value instanceof TabularData) {
				final TabularData tabularData = (TabularData) value;
				if (tabularData.isEmpty()) {
					continue;
				}
				final String prefix = name + '.';
				items = allocateOrGrowBy(items, tabularData.size());
				for (Object key : tabularData.keySet()) {
					// Tabular keys are lists of index values. They are turned into arrays to look
					// up the row and to build its name.
					final Object[] keyArray = ((List<?>) key).toArray();
					items.add(new Attribute(prefix + renderAsAttrName(keyArray),
							tabularData.get(keyArray)));
				}
			}
		}
		return items;
	}

	/**
	 * Renders the given object for use in an attribute name.
	 * 
	 * @param object the object to render
	 * @return the rendered object with commas replaced by underscores
	 */
	private static String renderAsAttrName(Object object) {
		return AttributeListWrapper.defaultRenderObjectAsString(object)
				.replace(',', '_');
	}

	/**
	 * Returns the given list with room for the given number of further elements,
	 * or a new list of that capacity if the list is <code>null</code>.
	 */
	private static AttributeList allocateOrGrowBy(AttributeList attributes,
			int additionalCount) {
		if (attributes != null) {
			// Room is reserved for the items about to be added. A null list is created lazily, so
			// the method returns null when nothing was expanded.
			attributes.ensureCapacity(attributes.size() + additionalCount);
		} else {
			attributes = new AttributeList(additionalCount);
		}
		return attributes;
	}

	/**
	 * Returns the given attribute list plus all recursively expanded items (see
	 * {@link #getTopLevelCompositeAndCollectionItems(AttributeList, Set)}).
	 * 
	 * @param attributes the attribute list
	 * @param expandableNames the names of attributes whose non-composite values
	 *           are expanded ("*" for all), or <code>null</code>
	 * @return the expanded attribute list
	 */
	public static AttributeList expandCompositeAndCollectionData(
			AttributeList attributes, Set<String> expandableNames) {
		// Expansion recurses on the new items until a level yields none. The result is the
		// original list followed by all deeper items. For example, a composite "a" holding
		// composite "b" with item "c" gives a, a.b, a.b.c.
		final AttributeList topLevelItems = getTopLevelCompositeAndCollectionItems(
				attributes, expandableNames);
		if (topLevelItems != null && !topLevelItems.isEmpty()) {
			final AttributeList expandedItems = expandCompositeAndCollectionData(
					topLevelItems, expandableNames);
			final AttributeList result = new AttributeList(
					attributes.size() + expandedItems.size());
			result.addAll(attributes);
			result.addAll(expandedItems);
			return result;
		}
		return attributes;
	}

	/**
	 * Renders the given map as "key=value" pairs sorted by key and separated by
	 * commas.
	 * 
	 * @param map the map to render
	 * @return the rendered map, or <code>null</code> if the map is
	 *            <code>null</code>
	 */
	public static String renderMapAsSimpleString(Map<String, ?> map) {
		if (map == null) {
			return null;
		}
		// Sorting by key makes the output stable for equal maps, for example "a=1,b=2".
		final SortedMap<String, Object> sortedMap = new TreeMap<String, Object>(
				map);
		final StringBuilder buf = new StringBuilder(64);
		boolean first = true;
		for (Map.Entry<String, Object> entry : sortedMap.entrySet()) {
			if (first) {
				first = false;
			} else {
				buf.append(',');
			}
			buf.append(entry.getKey());
			buf.append('=');
			buf.append(entry.getValue());
		}
		return buf.toString();
	}

	/**
	 * Parses comma-separated "key=value" pairs into a map. Pairs without '=' are
	 * ignored.
	 * 
	 * @param simpleString the string to parse
	 * @param loadFactor the load factor of the map
	 * @return the map, or <code>null</code> if the string is <code>null</code>
	 *            or contains no pairs
	 */
	public static Map<String, String> getStringMapFromSimpleString(
			String simpleString, float loadFactor) {
		if (simpleString == null) {
			return null;
		}
		// Pairs split on every ',' and then on every '=', so values containing either character do
		// not survive. "k=a=b" yields the value "a", and an entry with no '=' is dropped.
		final String[] pairs = simpleString.split(",");
		final Map<String, String> map = newHashMap(pairs.length, loadFactor);
		for (String pair : pairs) {
			final String[] keyAndValue = pair.trim().split("=");
			if (keyAndValue.length >= 2) {
				map.put(keyAndValue[0].trim(), keyAndValue[1].trim());
			}
		}
		// An empty result is reported as null rather than an empty map.
		return map.isEmpty() ? null : map;
	}

	/**
	 * Returns a new HashMap sized to hold the given number of entries without
	 * rehashing.
	 */
	public static <K, V> HashMap<K, V> newHashMap(int expectedSize,
			float loadFactor) {
		return new HashMap<>(getInitialHashCapacity(expectedSize, loadFactor),
				loadFactor);
	}

	/**
	 * Returns a new LinkedHashMap sized to hold the given number of entries
	 * without rehashing.
	 */
	public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(int expectedSize,
			float loadFactor) {
		return new LinkedHashMap<>(
				getInitialHashCapacity(expectedSize, loadFactor), loadFactor);
	}

	/**
	 * Returns a new HashSet sized to hold the given number of elements without
	 * rehashing.
	 */
	public static <T> HashSet<T> newHashSet(int expectedSize, float loadFactor) {
		return new HashSet<>(getInitialHashCapacity(expectedSize, loadFactor),
				loadFactor);
	}

	/**
	 * Returns a new LinkedHashSet sized to hold the given number of elements
	 * without rehashing.
	 */
	public static <T> HashSet<T> newLinkedHashSet(int expectedSize,
			float loadFactor) {
		return new LinkedHashSet<>(
				getInitialHashCapacity(expectedSize, loadFactor), loadFactor);
	}

	/**
	 * Returns a new TabularDataSupport sized to hold the given number of rows
	 * without rehashing.
	 */
	public static TabularDataSupport newTabularDataSupport(TabularType type,
			int expectedSize, float loadFactor) {
		return new TabularDataSupport(type,
				getInitialHashCapacity(expectedSize, loadFactor), loadFactor);
	}

	/**
	 * Returns the initial hash capacity needed to hold the given number of
	 * entries at the given load factor.
	 */
	public static int getInitialHashCapacity(int expectedSize,
			float loadFactor) {
		// The capacity stays above expectedSize / loadFactor, so no rehash happens. For example,
		// 12 entries at 0.75 give 17, which HashMap rounds up to 32 with a threshold of 24.
		return (int) (expectedSize / loadFactor) + 1;
	}

	/**
	 * Parses the given (trimmed) string as a long.
	 * 
	 * @return the value, or the default if the string is <code>null</code> or
	 *         not a number
	 */
	public static long getLongValue(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Parses the given (trimmed) string as an int.
	 * 
	 * @return the value, or the default if the string is <code>null</code> or
	 *         not a number
	 */
	public static int getIntValue(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Parses the given (trimmed) string as a TimeUnit name.
	 * 
	 * @return the time unit, or the default if the string is <code>null</code>
	 *         or not a TimeUnit name
	 */
	public static TimeUnit getTimeUnitValue(String value,
			TimeUnit defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return TimeUnit.valueOf(value.trim());
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the WTContext default time zone if available, otherwise the JVM
	 * default time zone.
	 * 
	 * @return the default time zone
	 */
	public static TimeZone getDefaultTimeZone() {
		return WTContextAccessor.instance.getDefaultTimeZone();
	}

	/**
	 * Returns the time zone of the current WTContext if available, otherwise the
	 * default time zone.
	 * 
	 * @return the time zone
	 */
	public static TimeZone getTimeZone() {
		return WTContextAccessor.instance.getTimeZone();
	}

	/** Reflective accessor for the time zone methods of wt.util.WTContext */
	private static final class WTContextAccessor {
		/** The singleton instance **/
		static final WTContextAccessor instance = new WTContextAccessor();

		/** The WTContext.currentThreadGroup() method */
		private final Method currentThreadGroupMethod;

		/** The WTContext.findContext(ThreadGroup) method */
		private final Method findContextMethod;

		/**
		 * Whether the currentThreadGroup, findContext and getTimeZone methods are
		 * all available
		 */
		private final boolean haveAllNecessaryTZMethods;

		/** The method to get the time zone from a context object */
		private final Method getTimeZoneMethod;

		/** The method to get the default time zone */
		private final Method getDefaultTimeZoneMethod;

		/** Initialization, finding the methods */
		private WTContextAccessor() {
			Method aMethod = null;
			Method findMethod = null;
			Method getTimeZone = null;
			boolean haveAllNecessaryTZMethods = false;
			Method getDefaultTimeZoneMethod = null;
			try {
				final Class<?> clas = Class.forName("wt.util.WTContext");
				aMethod = clas.getMethod("currentThreadGroup");
				findMethod = clas.getMethod("findContext", ThreadGroup.class);
				getTimeZone = clas.getMethod("getTimeZone");
				// The support flag is set before getDefaultTimeZone is looked up. A missing
				// default method then leaves the per-context time zone lookup usable.
				haveAllNecessaryTZMethods = true;

				// getDefaultTimeZone may be unavailable
				getDefaultTimeZoneMethod = clas.getMethod("getDefaultTimeZone");
			} catch (VirtualMachineError vme) {
				throw vme;
			} catch (Throwable t) {
			}
			this.currentThreadGroupMethod = aMethod;
			this.findContextMethod = findMethod;

			this.getTimeZoneMethod = getTimeZone;
			this.haveAllNecessaryTZMethods = haveAllNecessaryTZMethods;
			this.getDefaultTimeZoneMethod = getDefaultTimeZoneMethod;
		}

		/**
		 * Returns the WTContext default time zone, or the current context's time
		 * zone if no default is available, or else the JVM default time zone.
		 * 
		 * @return the default time zone
		 */
		TimeZone getDefaultTimeZone() {
			// When the default method exists but fails, null goes straight to the JVM default. The
			// context time zone is tried only when that method is absent.
			TimeZone tz = getWTContextDefaultTimeZone(true);
			if (tz != null) {
				return tz;
			}
			return TimeZone.getDefault();
		}

		/**
		 * Returns the current context's time zone, or the WTContext default time
		 * zone, or else the JVM default time zone.
		 * 
		 * @return the time zone
		 */
		TimeZone getTimeZone() {
			TimeZone tz = getWTContextTimeZone();
			if (tz != null) {
				return tz;
			}

			// false keeps this call from repeating the context lookup that just returned null.
			tz = getWTContextDefaultTimeZone(false);
			if (tz != null) {
				return tz;
			}
			return TimeZone.getDefault();
		}

		/**
		 * Returns the time zone of the WTContext of the current thread group, if
		 * any.
		 * 
		 * @return the context time zone, or <code>null</code>
		 */
		private TimeZone getWTContextTimeZone() {
			if (!haveAllNecessaryTZMethods) {
				return null;
			}

			try {
				ThreadGroup currentThreadGroup = (ThreadGroup) currentThreadGroupMethod
						.invoke(null);
				Object context = findContextMethod.invoke(null, currentThreadGroup);
				// A thread group without a context yields null, so the caller falls back to the
				// default time zone.
				if (context == null) {
					return null;
				}
				return (TimeZone) getTimeZoneMethod.invoke(context);
			} catch (Throwable t) {
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
				return null;
			}
		}

		/**
		 * Returns the WTContext default time zone, or, if that method is not
		 * available and requested, the current context's time zone.
		 * 
		 * @param tryTimeZone whether to fall back to the current context's time
		 *           zone
		 * @return the time zone, or <code>null</code>
		 */
		private TimeZone getWTContextDefaultTimeZone(boolean tryTimeZone) {
			// Null from this method means no WTContext default could be found.
			if (getDefaultTimeZoneMethod != null) {
				try {
					return (TimeZone) getDefaultTimeZoneMethod.invoke(null);
				} catch (Throwable t) {
					ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
					return null;
				}
			} else if (tryTimeZone) {
				return getWTContextTimeZone();
			}
			return null;
		}
	}

	/** Reflective accessor for wt.servlet.ServletRequestMonitor */
	public static final class ServletRequestMonitorAccessor {
		/** Singleton instance */
		public static final ServletRequestMonitorAccessor instance = new ServletRequestMonitorAccessor();

		/** The getCurrentRequestIdMap method, or <code>null</code> */
		private final Method getCurrentRequestIdMapMethod;

		/** The getCurrentMinimalDataMap method, or <code>null</code> */
		private final Method getCurrentMinimalDataMapMethod;

		private ServletRequestMonitorAccessor() {
			Class<?> clas = null;
			try {
				clas = Class.forName("wt.servlet.ServletRequestMonitor");
			} catch (VirtualMachineError vme) {
				throw vme;
			} catch (Throwable t) {

			}
			Method aMethod = null;
			Method localGetCurrentMinimalDataMapMethod = null;
			// Without the class, both methods stay null and both getters return null.
			if (clas != null) {
				try {
					aMethod = clas.getMethod("getCurrentRequestIdMap");
				} catch (VirtualMachineError vme) {
					throw vme;
				} catch (Throwable t) {

				}
				// Each method is looked up on its own, so a missing one does not disable the
				// other.
				try {
					localGetCurrentMinimalDataMapMethod = clas
							.getMethod("getCurrentMinimalDataMap");
				} catch (VirtualMachineError vme) {
					throw vme;
				} catch (Throwable t) {

				}
			}
			this.getCurrentRequestIdMapMethod = aMethod;
			this.getCurrentMinimalDataMapMethod = localGetCurrentMinimalDataMapMethod;
		}

		/**
		 * @return the current servlet request IDs by thread ID, or
		 *         <code>null</code> if unavailable
		 */
		@SuppressWarnings("unchecked")
		public Map<Long, Object> getCurrentRequestIdMap() {
			// Null means the servlet monitor is unavailable or failed, and callers treat that as
			// "no data".
			if (getCurrentRequestIdMapMethod != null) {
				try {
					return (Map<Long, Object>) getCurrentRequestIdMapMethod
							.invoke(null);
				} catch (Throwable t) {
					ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
				}
			}
			return null;
		}

		/**
		 * @return the current servlet request data by thread ID, or
		 *         <code>null</code> if unavailable
		 */
		@SuppressWarnings("unchecked")
		Map<Long, Object[]> getCurrentMinimalDataMap() {
			if (getCurrentMinimalDataMapMethod != null) {
				try {
					return (Map<Long, Object[]>) getCurrentMinimalDataMapMethod
							.invoke(null);
				} catch (Throwable t) {
					ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
				}
			}
			return null;
		}
	}

	/** Reflective accessor for wt.method.MethodContext */
	public static final class MethodContextAccessor {
		/** Singleton instance */
		public static final MethodContextAccessor instance = new MethodContextAccessor();

		/** The getCurrentContextIdMap method, or <code>null</code> */
		private final Method getCurrentContextIdMapMethod;

		/** The getCurrentMinimalDataMap(boolean) method, or <code>null</code> */
		private final Method getCurrentMinimalDataMapMethod;

		private MethodContextAccessor() {
			Class<?> clas = null;
			try {
				clas = Class.forName("wt.method.MethodContext");
			} catch (VirtualMachineError vme) {
				throw vme;
			} catch (Throwable t) {

			}
			Method aMethod = null;
			Method localGetCurrentMinimalDataMapMethod = null;
			if (clas != null) {
				try {
					aMethod = clas.getMethod("getCurrentContextIdMap");
				} catch (VirtualMachineError vme) {
					throw vme;
				} catch (Throwable t) {

				}
				// Each lookup is independent, and the minimal data method must take a single
				// boolean.
				try {
					localGetCurrentMinimalDataMapMethod = clas
							.getMethod("getCurrentMinimalDataMap", boolean.class);
				} catch (VirtualMachineError vme) {
					throw vme;
				} catch (Throwable t) {

				}
			}
			this.getCurrentContextIdMapMethod = aMethod;
			this.getCurrentMinimalDataMapMethod = localGetCurrentMinimalDataMapMethod;
		}

		/**
		 * @return the current method context IDs by thread ID, or
		 *         <code>null</code> if unavailable
		 */
		@SuppressWarnings("unchecked")
		public Map<Long, Object> getCurrentContextIdMap() {
			if (getCurrentContextIdMapMethod != null) {
				try {
					return (Map<Long, Object>) getCurrentContextIdMapMethod
							.invoke(null);
				} catch (Throwable t) {
					ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
				}
			}
			return null;
		}

		/**
		 * @return the current method context data by thread ID, or
		 *         <code>null</code> if unavailable
		 */
		@SuppressWarnings("unchecked")
		Map<Long, Object[]> getCurrentMinimalDataMap(boolean includeDeltas) {
			if (getCurrentMinimalDataMapMethod != null) {
				try {
					return (Map<Long, Object[]>) getCurrentMinimalDataMapMethod
							.invoke(null, Boolean.valueOf(includeDeltas));
				} catch (Throwable t) {
					ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
				}
			}
			return null;
		}
	}

	/**
	 * Returns an XML-escaped version of the given String (see
	 * {@link #getXmlReplacementString(char)}), or the given String itself if
	 * nothing needs escaping.
	 * 
	 * @param unescapedString the String to possibly escape
	 * @return the same String, possibly escaped
	 */
	public static String xmlEscape(String unescapedString) {
		if (unescapedString == null) {
			return null;
		}

		StringBuilder escapedBuffer = null;

		int i;
		String xmlReplacementChars;
		final int endIndex = unescapedString.length();
		for (i = 0; i < endIndex; i++) {
			xmlReplacementChars = getXmlReplacementString(
					unescapedString.charAt(i));
			// The loop scans only until the first character that needs escaping. A string with
			// none is returned as the same instance with no copy made.
			if (xmlReplacementChars != null) {
				// the replaced character itself is not copied, hence the "-1"
				escapedBuffer = new StringBuilder(
						endIndex + xmlReplacementChars.length() - 1);
				// The capacity fits exactly one replacement: "a<b" has length 3, and "&lt;" adds 4
				// - 1, giving 6 = "a&lt;b". More replacements grow the buffer.
				escapedBuffer.append(unescapedString.substring(0, i));
				escapedBuffer.append(xmlReplacementChars);
				break;
			}
		}

		if (escapedBuffer == null) {
			// nothing to escape
			return unescapedString;
		}

		for (i++; i < endIndex; i++) {
			final char currentChar = unescapedString.charAt(i);
			xmlReplacementChars = getXmlReplacementString(currentChar);
			if (xmlReplacementChars != null) {
				escapedBuffer.append(xmlReplacementChars);
			} else {
				escapedBuffer.append(currentChar);
			}
		}

		return escapedBuffer.toString();
	}

	/**
	 * Returns a wrapper Writer that will XML-escape all written character data to
	 * the underlying writer. See {@link #xmlEscape} for details on escaping rules.
	 * 
	 * @param writer the writer to wrap in an escaping writer
	 * @return the escaping writer instance wrapping the incoming writer
	 */
	public static FilterWriter getXmlEscapingWriter(Writer writer) {
		return new XmlEscapingWriter(writer);
	}

	/** Internal XML-escaping filter writer. */
	private static final class XmlEscapingWriter extends FilterWriter {
		/**
		 * Constructor
		 * 
		 * @param writer the writer to wrap
		 */
		XmlEscapingWriter(Writer writer) {
			super(writer);
		}

		@Override
		public void write(int c) throws IOException {
			// The cast keeps surrogate halves unchanged, since only the five XML special
			// characters are replaced.
			final String xmlReplacementChars = MBeanUtilities
					.getXmlReplacementString((char) c);
			if (xmlReplacementChars != null) {
				out.write(xmlReplacementChars);
			} else {
				out.write(c);
			}
		}

		@Override
		public void write(char cbuf[], int off, int len) throws IOException {
			final int end = off + len;
			// FilterWriter would pass arrays and strings straight through, so these overrides
			// route every character through write(int) to be escaped.
			for (int i = off; i < end; i++)
				write(cbuf[i]);
		}

		@Override
		public void write(String str, int off, int len) throws IOException {
			final int end = off + len;
			for (int i = off; i < end; i++)
				write(str.charAt(i));
		}
	}

	/**
	 * Returns the XML entity for the given character, or <code>null</code> if it
	 * needs no escaping.
	 */
	public static String getXmlReplacementString(char specialCharacter) {
		switch (specialCharacter) {
			case '<' :
				return "&lt;";

			case '>' :
				return "&gt;";

			case '\'' :
				return "&apos;";

			case '&' :
				return "&amp;";

			case '"' :
				return "&quot;";
			default :
				return null;
		}
	}

	/**
	 * Returns the timestamp of the next midnight (00:00:00.000) in the given time
	 * zone.
	 * 
	 * @param timeZone the time zone to use when calculating the time, or
	 *           <code>null</code> for the JVM default time zone
	 * @return the midnight tomorrow morning
	 */
	public static long getMidnightTomorrowMorning(TimeZone timeZone) {
		final Calendar nextDayStartCalendar = (timeZone != null)
				? Calendar.getInstance(timeZone)
				: Calendar.getInstance();
		// Time of day is cleared first, then one day is added, so the result is the next midnight
		// even from 00:00:00.000, a full day later. Adding by DATE rolls over month and year ends.
		nextDayStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
		nextDayStartCalendar.set(Calendar.MINUTE, 0);
		nextDayStartCalendar.set(Calendar.SECOND, 0);
		nextDayStartCalendar.set(Calendar.MILLISECOND, 0);
		nextDayStartCalendar.add(Calendar.DATE, 1); // rolls over month and year
		return nextDayStartCalendar.getTimeInMillis();
	}

	/**
	 * Configures the writable JavaBean properties of the given target object
	 * from objects bound in a new {@link InitialContext} under the given root
	 * name.
	 * 
	 * @param target the object to configure
	 * @param rootName the base name for the JNDI lookups
	 * @throws RuntimeException if any lookup (other than an unbound name) or
	 *            property setting fails; the failures are added as suppressed
	 *            exceptions
	 * @throws IntrospectionException for various introspection errors
	 * @throws NamingException for various naming errors
	 */
	public static void configureFromJNDI(Object target, final String rootName)
			throws IntrospectionException, NamingException {
		if (rootName == null) {
			return;
		}

		final PropertyDescriptor[] descriptors = Introspector
				.getBeanInfo(target.getClass()).getPropertyDescriptors();
		if (descriptors == null) {
			return;
		}

		final Collection<PropertyDescriptor> writablePropertyDescriptors = new ArrayList<PropertyDescriptor>(
				descriptors.length);
		for (PropertyDescriptor descriptor : descriptors) {
			if (descriptor.getWriteMethod() != null) {
				writablePropertyDescriptors.add(descriptor);
			}
		}
		if (writablePropertyDescriptors.isEmpty()) {
			return;
		}

		final Collection<Throwable> suppressedExceptions = new ArrayList<Throwable>();
		// Each writable property is looked up as rootName + "/" + propertyName. Unbound names are
		// skipped silently.
		final InitialContext initialContext = new InitialContext();
		try {
			for (PropertyDescriptor writablePropertyDescriptor : writablePropertyDescriptors) {
				final Object instance;
				try {
					instance = initialContext.lookup(
							rootName + '/' + writablePropertyDescriptor.getName());
				} catch (VirtualMachineError vme) {
					throw vme;
				} catch (NameNotFoundException notFoundException) {
					// nothing bound for this property
					continue;
				} catch (Throwable throwable) {
					// Other failures are collected and the loop continues, so every property is tried
					// before one combined exception is thrown. VirtualMachineErrors are rethrown at
					// once.
					suppressedExceptions.add(throwable);
					continue;
				}

				try {
					writablePropertyDescriptor.getWriteMethod().invoke(target,
							instance);
				} catch (Throwable throwable) {
					suppressedExceptions.add(ThrowableUtils
							.unwrapAndRethrowVirtualMachineErrors(throwable));
				}
			}
		} finally {
			initialContext.close();
		}

		// The RuntimeException carries every collected failure as a suppressed exception.
		// Properties that were set successfully stay set.
		if (!suppressedExceptions.isEmpty()) {
			final RuntimeException runtimeException = new RuntimeException(
					"Failure to configure some properties from JNDI");
			suppressedExceptions.forEach(runtimeException::addSuppressed);
			throw runtimeException;
		}
	}

	/** Holds the wrapper exception classes to unwrap (where available) */
	private static final class ExceptionClassesToUnwrapHolder {
		/** The singleton instance **/
		static final ExceptionClassesToUnwrapHolder instance = new ExceptionClassesToUnwrapHolder();
		/** The wrapper exception classes to unwrap first */
		final Class<?>[] exceptionClassesToUnWrap;

		/** The wrapper exception classes plus the WT exception classes */
		final Class<?>[] extendedExceptionClassesToUnWrap;

		/** Constructor to load up the classes */
		private ExceptionClassesToUnwrapHolder() {
			// Classes that cannot be loaded are simply left out, so both arrays vary with the
			// classpath.
			List<Class<?>> exceptionsToUnWrapList = new ArrayList<>(5);
			exceptionsToUnWrapList.add(InvocationTargetException.class);
			exceptionsToUnWrapList.add(ExceptionInInitializerError.class);
			exceptionsToUnWrapList.add(WriteAbortedException.class);
			loadAndAddClass(exceptionsToUnWrapList,
					"javax.servlet.ServletException");
			loadAndAddClass(exceptionsToUnWrapList,
					"javax.servlet.jsp.JspException");
			// This snapshot is taken before the WT classes are added, so the first array holds
			// only the generic wrappers and the extended array holds both. Keep the order.
			exceptionClassesToUnWrap = exceptionsToUnWrapList
					.toArray(new Class<?>[exceptionsToUnWrapList.size()]);

			loadAndAddClass(exceptionsToUnWrapList, "wt.util.WTException");
			loadAndAddClass(exceptionsToUnWrapList,
					"wt.util.WTRuntimeException");
			extendedExceptionClassesToUnWrap = exceptionsToUnWrapList
					.toArray(new Class<?>[exceptionsToUnWrapList.size()]);
		}

		/**
		 * Loads the named class and adds it to the list if it is available.
		 * 
		 * @param exceptionsToUnWrapList the place to add the class
		 * @param className the name of the class to add
		 */
		private void loadAndAddClass(List<Class<?>> exceptionsToUnWrapList,
				String className) {
			Class<?> exceptionClass = loadClass(className);
			if (exceptionClass != null) {
				exceptionsToUnWrapList.add(exceptionClass);
			}
		}

		/**
		 * Loads the named class, rethrowing {@link VirtualMachineError}s.
		 * 
		 * @param className the name of the class to load
		 * @return the loaded class, or <code>null</code> if it cannot be loaded
		 */
		private static Class<?> loadClass(String className) {
			try {
				return Class.forName(className);
			} catch (VirtualMachineError vme) {
				throw vme;
			} catch (Throwable throwable) {
				return null;
			}
		}
	}

	/**
	 * Returns the root cause of the given exception after unwrapping the known
	 * wrapper exception classes. A {@link VirtualMachineError} found when also
	 * unwrapping WT exceptions is returned in preference.
	 * 
	 * @param throwable the exception to unwrap
	 * @return the root cause
	 */
	public static Throwable getRootCause(Throwable throwable) {
		// The first pass unwraps only generic wrappers. A VirtualMachineError found there is
		// returned at once.
		Throwable rootCause = ThrowableUtils.getRootCause(throwable,
				ExceptionClassesToUnwrapHolder.instance.exceptionClassesToUnWrap);

		if (rootCause instanceof VirtualMachineError) {
			return rootCause;
		}

		// The second pass also unwraps WT exceptions, but its result is used only when it is a
		// VirtualMachineError. Otherwise the first-pass cause is returned.
		Throwable extendedRootCause = ThrowableUtils.getRootCause(rootCause,
				ExceptionClassesToUnwrapHolder.instance.extendedExceptionClassesToUnWrap);

		if (extendedRootCause instanceof VirtualMachineError) {
			return extendedRootCause;
		}

		return rootCause;
	}

	/**
	 * Waits on the given object for up to the given number of nanoseconds, via
	 * {@link Object#wait(long, int)}. The caller must own the object's monitor.
	 * 
	 * @param theFutureOwner the object to wait on
	 * @param nanosToWait the non-negative number of nanos to wait
	 * @throws InterruptedException if the thread is interrupted
	 */
	public static void waitNanos(Object theFutureOwner, long nanosToWait)
			throws InterruptedException {
		// Object.wait takes milliseconds plus 0 to 999,999 nanos. For example, 2,500,000 nanos
		// becomes wait(2, 500000). Zero becomes wait(0, 0), which waits until notified with no
		// timeout. A negative value makes wait throw IllegalArgumentException.
		theFutureOwner.wait(
				TimeUnit.NANOSECONDS.toMillis(nanosToWait),
				(int) (nanosToWait % NANOSECONDS_PER_MILLISECOND_AS_LONG));
	}

	/**
	 * Sleeps for the given number of nanoseconds, via
	 * {@link Thread#sleep(long, int)}.
	 * 
	 * @param nanosToWait the non-negative number of nanos to sleep
	 * @throws InterruptedException if the thread is interrupted
	 */
	public static void sleepNanos(long nanosToWait)
			throws InterruptedException {
		// The split is the same as in waitNanos: 2,500,000 nanos sleeps for (2 ms, 500000 ns). A
		// negative value makes sleep throw IllegalArgumentException.
		Thread.sleep(
				TimeUnit.NANOSECONDS.toMillis(nanosToWait),
				(int) (nanosToWait % NANOSECONDS_PER_MILLISECOND_AS_LONG));
	}
}
