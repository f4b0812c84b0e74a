/*
 * Implements the DynamicMBean attribute and operation calls by reflection on a plain object.
 * getMethodMapsForBeanProperties fills caller-owned read and write maps from JavaBeans
 * introspection, keeping only properties of the listed simple types or of bean-interface types.
 * getMBeanAttributeInfoFromMethodMaps turns those maps into MBeanAttributeInfo entries, and the
 * map-based getAttribute and setAttribute look methods up in the same maps and invoke them.
 * Operations are resolved from a name plus parameter type names by getMethod, which caches each
 * resolved Method per class under a read/write lock. Reflective failures pass through one shared
 * translation into JMX exceptions.
 */
package wt.jmx.core;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Reflection-style DynamicMBean operations, using read and write method maps.
 * This class does not deal with notifications.
 */
public final class DynamicMBeanDelegator {
    private static final ResourceBundle RESOURCE =
	    ResourceBundle.getBundle(coreResource.class.getName());

    private static Logger logger;

    /**
     * Element types accepted as attribute types without checking the bean interfaces;
     * isSupportedType tests membership after stripping array dimensions.
     */
    private static final Set<Class> simpleTypes;

    /**
     * Per-class cache from a full signature string such as "op(int)" to the resolved public
     * Method; it is read and written only while holding the matching lock below.
     */
    private static final Map<Class, Map<String, Method>> classToSignatureToMethodMap;
    private static final ReentrantReadWriteLock classToSignatureToMethodMapLock;
    private static final ReentrantReadWriteLock.ReadLock classToSignatureToMethodMapReadLock;
    private static final ReentrantReadWriteLock.WriteLock classToSignatureToMethodMapWriteLock;

    static {
	// Primitives, their wrappers, the big-number, date and time classes, ObjectName, CompositeData
	// and TabularData.
	final Class[] st = {
		boolean.class,
		byte.class,
		short.class,
		char.class,
		int.class,
		long.class,
		float.class,
		double.class,
		String.class,
		Boolean.class,
		Character.class,
		BigDecimal.class,
		BigInteger.class,
		Byte.class,
		Double.class,
		Float.class,
		Integer.class,
		Long.class,
		Short.class,
		Date.class,
		java.sql.Date.class,
		Time.class,
		Timestamp.class,
		ObjectName.class,
		CompositeData.class,
		TabularData.class};

	simpleTypes = MBeanUtilities.newHashSet(st.length, 0.75f);
	simpleTypes.addAll(Arrays.asList(st));

	classToSignatureToMethodMap = new HashMap<>();
	classToSignatureToMethodMapLock = new ReentrantReadWriteLock();
	classToSignatureToMethodMapReadLock =
		classToSignatureToMethodMapLock.readLock();
	classToSignatureToMethodMapWriteLock =
		classToSignatureToMethodMapLock.writeLock();
    }

    /** Prevent instantiation */
    private DynamicMBeanDelegator() {
    }

    /** Get the logger lazily */
    private static Logger getLogger() {
	// The field is read once into a local so the null check and the return use the same value.
	Logger l = logger;
	if (l != null) {
	    return l;
	}
	logger = l = LogR.getLogger(DynamicMBeanDelegator.class.getName());
	return l;
    }

    /** Get attributes implementation */
    public static AttributeList getAttributes(DynamicMBean mbean,
				       String[] names) {
	// A null name array gives an empty list rather than an exception.
	if (names == null) {
	    return new AttributeList(0);
	}
	final int len = names.length;
	final AttributeList attributes = new AttributeList(len);
	// Results keep the order of names, but a name whose getAttribute throws is only logged at
	// debug level and left out, so the list can be shorter than the input.
	for (int i = 0; i < len; i++) {
	    final String name = names[i];
	    try {
		final Object obj = mbean.getAttribute(name);
		attributes.add(new Attribute(name, obj));
	    } catch (Exception e) {
		getLogger().debug(
		    "DynamicMBeanDelegator.getAttributes() failed for " + name,
		    e);
	    }
	}
	return attributes;
    }

    /*
     * Set attributes implementation.
     *
     * Every attribute in the list is attempted; attributes that fail to be
     * set are logged and left out of the returned list.
     */
    public static AttributeList setAttributes(DynamicMBean mbean,
				       AttributeList list) {
	if (list == null) {
	    return new AttributeList(0);
	}
	final int len = list.size();
	final AttributeList attributes = new AttributeList(len);
	for (int i = 0; i < len; i++) {
	    // The cast assumes every element is an Attribute.
	    final Attribute attr = (Attribute) list.get(i);
	    final String name = attr.getName();
	    try {
		mbean.setAttribute(attr);

		/*
		 * Read back the stored value of the attribute to confirm
		 * the value being set.
		 */
		final Object returnedObject = mbean.getAttribute(name);

		// The value added to the result is the one read back, which may differ from the value that
		// was passed in.
		attributes.add(new Attribute(name, returnedObject));
	    } catch (Exception e) {
		getLogger().debug(
		    "DynamicMBeanDelegator.setAttributes() failed for " + name,
		    e);
	    }
	}
	return attributes;
    }

   /**
     * Test whether a type is supported (its array element type
     * must be a simple type, or the type itself must be assignable
     * to one of the bean interfaces)
     */
    private static boolean isSupportedType(Class<?> type,
				    Collection<Class> beanInterfaces) {
	Class<?> elementType = type;
	// Strips every array dimension, so int[][] is checked as int and String[] as String.
	while (elementType.isArray()) {
	    elementType = elementType.getComponentType();
	}
	if (simpleTypes.contains(elementType)) {
	    return true;
	}
	// The interface test is made on the full type, not the element type, so an array of a
	// bean-interface type is not accepted here.
	if (beanInterfaces != null) {
	    for (Class intf : beanInterfaces) {
		if (intf.isAssignableFrom(type)) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Returns a generic description for the specified bean attribute
     *
     * @return a non-null string
     */
    private static String getGenericAttributeDescription() {
	// Every attribute gets the same description, taken from the bundle under key "0".
	return RESOURCE.getString("0");
    }

    /** Get the reflective method maps for the bean properties */
    public static void getMethodMapsForBeanProperties(
		Class<?> clazz, Collection<Class> beanInterfaces,
		Map<String, Method> readMap, Map<String, Method> writeMap) {

	/* Get introspected information */

	final BeanInfo beanInfo;
	try {
	    beanInfo = Introspector.getBeanInfo(clazz);
	} catch (IntrospectionException e) {
	    // A class that cannot be introspected adds nothing and leaves both maps as they were.
	    return;
	}
	final PropertyDescriptor[] propertyDescriptors =
		beanInfo.getPropertyDescriptors();

	/*
	 * Go through the properties, look at the property types for a
	 * match.
	 */

	for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {

	    final Class<?> type = propertyDescriptor.getPropertyType();

	    // Properties of other types, such as the Class-typed property that comes from getClass,
	    // are skipped entirely.
	    if (!isSupportedType(type, beanInterfaces)) {
		continue;
	    }
	    // The key is the property name as returned by MBeanUtilities.capitalizeString; both maps
	    // use this same key, and a later entry with the same key replaces an earlier one.
	    final String name = MBeanUtilities.capitalizeString(
						   propertyDescriptor.getName());
	    final Method readMethod = propertyDescriptor.getReadMethod();
	    final Method writeMethod = propertyDescriptor.getWriteMethod();

	    /*
	     * Remember property if a usable read and/or write
	     * method exists.
	     */

	    if (readMethod != null) {
		readMap.put(name, readMethod);
	    }
	    if (writeMethod != null) {
		writeMap.put(name, writeMethod);
	    }
	}
    }

    /** Get MBean attribute info from the method maps */
    public static void getMBeanAttributeInfoFromMethodMaps(
			Map<String, MBeanAttributeInfo> mbaiMap,
			Map<String, Method> readMethodMap,
			Map<String, Method> writeMethodMap) {
	/* Add properties to the MBeanAttributeInfo array */

	final int hashMapCapacity =
		readMethodMap.size() + writeMethodMap.size();
	// The capacity assumes no overlap between the read and write names, so a set holding their
	// union never needs more room.
	final Set<String> propertySet =
		MBeanUtilities.newHashSet(hashMapCapacity, 0.75f);
	propertySet.addAll(readMethodMap.keySet());
	propertySet.addAll(writeMethodMap.keySet());
	// Each name yields a single entry, and either method may be null for a read-only or write-only
	// attribute.
	propertySet.forEach((propertyName) -> {
	    try {
		// The MBeanAttributeInfo constructor checks that the getter and setter agree in type and
		// form, and it throws if they do not.
		mbaiMap.put(
		    propertyName,
		    new MBeanAttributeInfo(
			propertyName, getGenericAttributeDescription(),
			readMethodMap.get(propertyName),
			writeMethodMap.get(propertyName)));
	    } catch (javax.management.IntrospectionException e) {
		/*
		 * Properties whose methods do not form a consistent
		 * attribute are skipped.
		 */
	    }
	});
    }

    /** Simple getAttribute implementation */
    public static Object getAttribute(Object object,
		       String attribute, Method method)
	    throws AttributeNotFoundException, MBeanException,
		ReflectionException {

	final Object ret;
	if (method == null) {
	    // A null method means no getter is known for this name.
	    throw new AttributeNotFoundException(attribute + " not accessible");
	}
	try {
	    ret = method.invoke(object);
	} catch (IllegalAccessException e) {
	    throw new ReflectionException(e,
		    getAppropriateExceptionMessage("IllegalAccessException " +
		    "thrown trying to get attribute " + attribute, e));
	} catch (InvocationTargetException e) {
	    // When a getter succeeds, control never reaches the throw after this call.
	    handleInvocationTargetException(e,
		    "Exception occurred while getting attribute " +
		    attribute);

	    /*
	     * handleInvocationTargetException always throws; this
	     * statement only satisfies the compiler.
	     */
	    throw new RuntimeException(e);
	}
	return ret;
    }

    private static void handleInvocationTargetException(
		 InvocationTargetException e, String baseString)
	    throws MBeanException {
	// Errors and unchecked exceptions are rethrown unchanged; a checked exception is wrapped in
	// MBeanException, and any other Throwable is wrapped in an Error inside RuntimeErrorException.
	final Throwable targetException = e.getTargetException();
	if (targetException instanceof Error) {
	    throw (Error) targetException;
	} else if (targetException instanceof RuntimeException) {
	    throw (RuntimeException) targetException;
	} else if (targetException instanceof Exception) {
	    throw new MBeanException(
		(Exception) targetException,
		getAppropriateExceptionMessage(baseString, targetException));
	} else {
	    throw new RuntimeErrorException(
		new Error(targetException),
		getAppropriateExceptionMessage(baseString, targetException));
	}
    }

    private static String getAppropriateExceptionMessage(
			String message, Throwable t) {
	final String themsg = t.getMessage();
	// The cause's own message wins; the base string is used only when that message is null.
	return (themsg != null) ?
		themsg :
		message;
    }

    /** Convenience version that uses read/write method maps */
    public static Object getAttribute(Object object,
		       String attribute, Map<String, Method> readMethodMap,
		       Map<String, Method> writeMethodMap)
	    throws AttributeNotFoundException, MBeanException, ReflectionException {
	final Method readMethod;
        // Separates write-only from unknown: a name with only a write method gives an
        // MBeanException, while a name in neither map reaches getAttribute with a null method and
        // gives AttributeNotFoundException.
        if ((readMethod = readMethodMap.get(attribute)) == null &&
	    writeMethodMap != null &&
	    writeMethodMap.get(attribute) != null) {
	    throw new MBeanException(
		new IllegalArgumentException(attribute + " is not readable"));
	}
	return getAttribute(object, attribute, readMethod);
    }

    /** Simple setAttribute implementation */
    public static void setAttribute(Object object,
		       Attribute attr, Method method)
	    throws AttributeNotFoundException, InvalidAttributeValueException,
		MBeanException, ReflectionException {
	final String name = attr.getName();

	if (method == null) {
	    throw new AttributeNotFoundException(name + " not accessible");
	}
	try {
	    // The value is passed as the sole argument; a value of the wrong type makes Method.invoke
	    // throw IllegalArgumentException, which is not caught here.
	    method.invoke(object, attr.getValue());
	} catch (IllegalAccessException e) {
	    throw new ReflectionException(e,
		getAppropriateExceptionMessage("IllegalAccessException " +
		"thrown trying to set attribute " + name, e));
	} catch (InvocationTargetException e) {
	    handleInvocationTargetException(e,
		"Exception occurred while setting attribute " + name);

	    throw new RuntimeException(e);
	}
    }

    /** Convenience version that uses read/write method maps */
    public static void setAttribute(Object object,
		       Attribute attr, Map<String, Method> readMethodMap,
		       Map<String, Method> writeMethodMap)
	    throws AttributeNotFoundException, InvalidAttributeValueException,
		MBeanException, ReflectionException {
	final String name = attr.getName();
	final Method writeMethod;
	// The same check as in the map-based getAttribute, with the maps' roles swapped: a read-only
	// name gives MBeanException and an unknown name gives AttributeNotFoundException.
	if ((writeMethod = writeMethodMap.get(name)) == null &&
	    readMethodMap != null &&
	    readMethodMap.get(name) != null) {
	    throw new MBeanException(
		new IllegalArgumentException(name + " is not writeable"));
	}
	setAttribute(object, attr, writeMethod);
    }

    /**
     * Invoke operation.  Throws spec-defined
     * ReflectionException if cannot load class.
     */
    public static Object invoke(Object object,
			 Class<?> targetClass,
		  	 String operationName, Object[] params,
			 String[] signature)
	    throws MBeanException, ReflectionException {

	// getMethod returns null when a parameter class cannot be loaded or no match exists, and the
	// overload below turns that null into the ReflectionException.
	return invoke(object,
	    getMethod(targetClass, operationName, signature), operationName,
	    params);
    }

    /** Convenience version that takes the Method */
    public static Object invoke(Object object, Method method,
				String operationName, Object[] params)
	    throws MBeanException, ReflectionException {

	final Object ret;
	if (method == null) {
	    // A ReflectionException wrapping NoSuchMethodException is how JMX reports an unknown
	    // operation.
	    throw new ReflectionException(
		new NoSuchMethodException(operationName),
		"The operation with name " + operationName +
		" could not be found");
	}
	try {
	    // Params go to Method.invoke unchanged, so their count and types must match the resolved
	    // signature.
	    ret = method.invoke(object, params);
	} catch (IllegalAccessException e) {
	    throw new ReflectionException(e,
		getAppropriateExceptionMessage(
		"IllegalAccessException occured trying to invoke operation " +
		operationName, e));
	} catch (InvocationTargetException e) {
	    handleInvocationTargetException(e,
		"Exception occurred in operation " + operationName);

	    throw new RuntimeException(e);
	}
	return ret;
    }

    /** Find the method for a signature */
    public static Method getMethod(Class<?> targetClass,
				   String methodName, String[] signature) {
	Method method;
	// The key uses the type names as given, so "int" and "java.lang.Integer" map to different
	// entries.
	final String fullSignature = getFullSignature(methodName, signature);
	// The fast path takes only the shared read lock, so concurrent lookups of cached methods do
	// not block each other.
	classToSignatureToMethodMapReadLock.lock();
	try {
	    final Map<String, Method> signatureToMethodMap = 
		    classToSignatureToMethodMap.get(targetClass);
	    if ((signatureToMethodMap != null) &&
		((method = signatureToMethodMap.get(fullSignature)) !=
		 null)) {
		return method;
	    }
	} finally {
	    classToSignatureToMethodMapReadLock.unlock();
	}
	// Resolution runs outside any lock; two threads may both resolve the same signature, and the
	// second put just stores an equal Method. Failed lookups are not cached and are retried on
	// every call.
	if ((method = getMethodNoCache(targetClass, methodName, signature)) ==
							    null) {
	    return null;
	}
	classToSignatureToMethodMapWriteLock.lock();
	try {
	    Map<String, Method> signatureToMethodMap =
		classToSignatureToMethodMap.get(targetClass);
	    // Creates the inner map the first time a class gets a method cached.
	    if (signatureToMethodMap == null) {
		classToSignatureToMethodMap.put(
		    targetClass, (signatureToMethodMap = new HashMap<>()));
	    }
	    signatureToMethodMap.put(fullSignature, method);
	} finally {
	    classToSignatureToMethodMapWriteLock.unlock();
	}
	return method;
    }

    private static Method getMethodNoCache(Class<?> targetClass,
				   String methodName, String[] signature) {
	final Method method;
	try {
	    final Class<?>[] classArray;

	    if (signature != null) {
		final int len = signature.length;
		classArray = new Class<?>[len];
		if (len > 0) {
		    // Type names are resolved through the target class's own loader, so parameter classes
		    // visible only to that loader can still be found.
		    final ClassLoader cl = targetClass.getClassLoader();
		    for (int i = 0; i < classArray.length; i++) {
			classArray[i] = MBeanUtilities.getTypeClass(
							signature[i], cl);
			// One unresolvable type name fails the whole lookup.
			if (classArray[i] == null) {
			    return null;
			}
		    }
		}
	    } else {
		classArray = new Class<?>[0];
	    }

	    // Class.getMethod finds only public methods, inherited ones included.
	    method = targetClass.getMethod(methodName, classArray);
	} catch (Exception e) {
            return null;
        }
	return method; 
    }

    /** Get a full signature */
    public static String getFullSignature(MBeanOperationInfo info) {
	// Builds the same key that invoke's lookup builds, from the operation's declared parameter
	// type names.
	final MBeanParameterInfo[] signature = info.getSignature();
	final int len = signature.length;
	final String[] types = new String[len];
	for (int i = 0; i < len; i++) {
	    types[i] = signature[i].getType();
	}
	return getFullSignature(info.getName(), types);
    }

    /** Get a full operation signature */
    public static String getFullSignature(String name, String[] types) {
	// The buffer size is worked out beforehand: two for the parentheses plus each type name plus
	// one comma between names. For "op" with {"int", "long"}, 2 + 2 + 3 + 1 + 4 = 12, which is the
	// length of "op(int,long)".
	int size = name.length() + 2;
	// Null types and an empty array both give "name()".
	if (types != null) {
	    for (int i = 0; i < types.length; i++) {
		size += types[i].length();
		if (i != types.length - 1) {
		    ++size;
		}
	    }
	}
	final StringBuilder builder = new StringBuilder(size);
	builder.append(name);
	builder.append('(');
	if (types != null) {
	    for (int i = 0; i < types.length; i++) {
		builder.append(types[i]);
		if (i != types.length - 1) {
		    builder.append(',');
		}
	    }
	}
	builder.append(')');
	return builder.toString();
    }
}
