package wt.jmx.core;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Connection proxy for a dynamic MBean.  A basic implementation that
 * provides limited caching of the MBeanInfo.
 *
 * <p>The getMBeanInfo method uses the immutableInfo and infoTimeout fields
 * in the descriptor of the returned MBeanInfo to determine whether and how
 * long the MBeanInfo may be cached.</p>
 *
 * <p>All other methods forward each call to the server connection.</p>
 */
public class DynamicMBeanProxy implements DynamicMBean {

    private static Logger logger;

    /**
     * Package-private so the subclasses created by the factory can reach the connection and name.
     */
    final MBeanServerConnection connection;
    final ObjectName objectName;

    /**
     * Cached MBeanInfo.  Non-null if the MBeanInfo fetched from the proxied
     * object is immutable or carries a positive infoTimeout.
     */
    private MBeanInfo mbeanInfo;

    /**
     * Expiration time for the cached MBeanInfo, as returned by
     * System.currentTimeMillis.  Only used if mbeanInfo is non-null.
     * If this is null, the MBeanInfo does not expire.
     */
    private Long mbeanInfoExpirationTime;

    /**
     * Construct a DynamicMBeanProxy instance, treating failures of the
     * type checks as "not an instance".
     */
    public static DynamicMBeanProxy newDynamicMBeanProxy(
				MBeanServerConnection connection, 
				ObjectName objectName) {
	// With catchNotFound true, isInstanceOf swallows InstanceNotFoundException, so this catch only
	// satisfies the compiler.
	try {
	    return newDynamicMBeanProxy(connection, objectName, true);
	} catch (InstanceNotFoundException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Construct a DynamicMBeanProxy instance.  This method does the
     * necessary isInstance tests on the proxied MBean.
     */
    public static DynamicMBeanProxy newDynamicMBeanProxy(
				MBeanServerConnection connection, 
				ObjectName objectName,
				boolean catchNotFound)
	    throws InstanceNotFoundException {

	/*
	 * The new instance depends on whether the object is
	 * (a) NotificationEmitter (or subclass)
	 * (b) NotificationBroadcaster (or subclass) but not
	 *     NotificationEmitter
	 * (c) Neither
	 */
	
	if (isInstanceOf(connection, objectName,
		NotificationEmitter.class.getName(), catchNotFound)) {

	    return new DynamicEmitterProxy(connection, objectName);

	} else if (isInstanceOf(connection, objectName, 
		NotificationBroadcaster.class.getName(), catchNotFound)) {

	    return new DynamicBroadcasterProxy(connection, objectName);

	} else {
	    return new DynamicMBeanProxy(connection, objectName);
	}
    }

    /**
     * Perform an isInstanceOf test that assumes false when the test
     * fails.  InstanceNotFoundException is rethrown unless catchNotFound
     * is set.
     */
    private static boolean isInstanceOf(MBeanServerConnection connection,
				 ObjectName objectName, String className,
				 boolean catchNotFound)
	    throws InstanceNotFoundException {
	try {
	    // Any failure, IOException included, counts as false. With catchNotFound set, a missing or
	    // unreachable MBean therefore gets a plain DynamicMBeanProxy.
	    return connection.isInstanceOf(objectName, className);
	} catch (Exception e) {
	    if (!catchNotFound && (e instanceof InstanceNotFoundException)) {
		throw (InstanceNotFoundException) e;
	    } else {
		getLogger().debug(
		    "Could not perform isInstanceOf on " + objectName +
		    "; assuming false",
		    e);
		return false;
	    }
	}
    }

    /**
     * Get the logger lazily.
     */
    static Logger getLogger() {
	Logger l = logger;
	if (l != null) {
	    return l;
	}
	logger = l = LogR.getLogger(DynamicMBeanProxy.class.getName());
	return l;
    }

    /** Package-private constructor that initializes fields */
    DynamicMBeanProxy(MBeanServerConnection connection,
		       ObjectName objectName) {
	this.connection = connection;
	this.objectName = objectName;
    }

    /** MBeanInfo */
    public MBeanInfo getMBeanInfo() {
	/*
	 * See if we have an unexpired value available.
	 */
	if (mbeanInfo != null) {
	    Long exp = mbeanInfoExpirationTime;
	    if (exp == null || System.currentTimeMillis() < exp.longValue()) {
		return mbeanInfo;
	    }
	}
	// This local shadows the field; the cache itself is written through this.mbeanInfo.
	MBeanInfo mbeanInfo;
	try {
	    mbeanInfo = connection.getMBeanInfo(objectName);
	} catch (Exception e) {
	    /* getMBeanInfo() declares no checked exceptions. */
	    if (e instanceof RuntimeException) {
		throw (RuntimeException) e;
	    } else {
		throw new RuntimeException(e);
	    }
	}
	// A null result is not cached, so the next call fetches again.
	if (mbeanInfo == null) {
	    return null;
	}
	Descriptor d = mbeanInfo.getDescriptor();
	if (isImmutableMBeanInfo(d)) {
	    /* Return value is immutable. */
	    this.mbeanInfo = canonicalizeMBeanInfo(mbeanInfo);
	    return this.mbeanInfo;
	}
	// Cache only with a positive infoTimeout. Otherwise the field is cleared so every call
	// refetches.
	Long exp = getMBeanInfoExpirationTime(d);
	this.mbeanInfo = exp != null ? mbeanInfo : null;
	this.mbeanInfoExpirationTime = exp;
	return mbeanInfo;
    }

    /**
     * Heuristic that determines whether the returned MBeanInfo should
     * be considered immutable, and thus can be cached indefinitely.
     * The cached value will be returned on each call.
     */
    private static boolean isImmutableMBeanInfo(Descriptor d) {
	if (d == null) {
	    /* Immutable by default. */
	    return true;
	}

	Object val = d.getFieldValue("immutableInfo");
	// Only the String "true" counts. Any other non-null value, a Boolean included, means mutable.
	if ("true".equals(val)) {
	    /* Immutable because told to be. */
	    return true;
	}

	if (val != null) {
	    /* Non-null and not "true" implies mutable. */
	    return false;
	}

	// infoTimeout without immutableInfo defers caching to the expiration time.
	val = d.getFieldValue("infoTimeout");
	if (val == null) {
	    /* immutableInfo not specified and infoTimeout not present. */
	    return true;
	}

	/* We should not cache the MBeanInfo. */

	return false;
    }

    /**
     * If the infoTimeout field is set in the given descriptor, return
     * the system clock time at which it expires.  If this means
     * information can be cached, this will be non-null.  Otherwise,
     * this is null.
     */
    private static Long getMBeanInfoExpirationTime(Descriptor d) {
	if (d == null) {
	    return null;
	}
	// Accepts a Number or a numeric String of milliseconds. Zero, negative, unparsable or other
	// values mean no caching. With infoTimeout 5000 fetched at time T, the info expires at T+5000.
	// A value near Long.MAX_VALUE overflows to a past time and expires at once.
	long exptime = 0;
	Object val = d.getFieldValue("infoTimeout");
	if (val instanceof Number) {
	    exptime = ((Number) val).longValue();
	} else if (val instanceof String) {
	    try {
		exptime = Long.parseLong((String) val);
	    } catch (NumberFormatException e) {
	    }
	}
	return exptime <= 0 ? null :
		Long.valueOf(System.currentTimeMillis() + exptime);
    }

    public Object getAttribute(String name)
	    throws AttributeNotFoundException, MBeanException,
		ReflectionException {
	try {
	    // Only InstanceNotFoundException and IOException are wrapped; the other declared
	    // exceptions pass through.
	    return connection.getAttribute(objectName, name);
	} catch (InstanceNotFoundException | IOException e) {
	    throw new MBeanException(e);
	}
    }

    public AttributeList getAttributes(String[] names) {
	try {
	    // Any failure yields an empty list, which callers cannot tell from an MBean with no such
	    // attributes.
	    return connection.getAttributes(objectName, names);
	} catch (Exception e) {
	    /* Return an empty AttributeList on failure */
	    getLogger().error("getAttributes() failed", e);
	    return new AttributeList(0);
	}
    }

    public void setAttribute(Attribute attr)
	    throws AttributeNotFoundException, InvalidAttributeValueException,
		MBeanException, ReflectionException {
	try {
	    connection.setAttribute(objectName, attr);
	} catch (InstanceNotFoundException | IOException e) {
	    throw new MBeanException(e);
	}
    }

    public AttributeList setAttributes(AttributeList list) {
	try {
	    return connection.setAttributes(objectName, list);
	} catch (Exception e) {
	    /* Return an empty AttributeList on failure */
	    getLogger().error("setAttributes() failed", e);
	    return new AttributeList(0);
	}
    }

    public Object invoke(String name,
			 Object[] params, String[] signature)
	    throws MBeanException, ReflectionException {
	try {
	    return connection.invoke(objectName, name, params, signature);
	} catch (InstanceNotFoundException | IOException e) {
	    throw new MBeanException(e);
	}
    }

    /**
     * Return a canonical representative of the given MBeanInfo.
     * Since immutable MBeanInfos can be returned by getMBeanInfo,
     * we try to get rid of duplicate copies to save memory.
     */
    private static MBeanInfo canonicalizeMBeanInfo(MBeanInfo mbeanInfo) {
	// Relies on MBeanInfo equals and hashCode. The plain get avoids a write in the common case,
	// and putIfAbsent makes concurrent callers settle on the first stored instance.
	MBeanInfo old;
	if ((old = canonicalMBeanInfos.get(mbeanInfo)) != null) {
	    return old;
	}
	if ((old = canonicalMBeanInfos.putIfAbsent(mbeanInfo, mbeanInfo)) ==
								null) {
	    return mbeanInfo;
	}
	return old;
    }

    /**
     * Shared by all proxies. Entries are never removed.
     */
    private static final ConcurrentHashMap<MBeanInfo, MBeanInfo>
	    canonicalMBeanInfos =
		new ConcurrentHashMap<MBeanInfo, MBeanInfo>();
}
