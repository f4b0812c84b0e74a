package wt.jmx.core;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;

/**
 * <p>
 * This extension to be instantiated for implementing JMX MBeans that are aware of their
 * functionality, and in particular support dynamic management interfaces defined at
 * runtime. The MBean is backed by the specified object. In addition to any delegated dynamic
 * properties determined by the target object, the MBean offers its standard properties.
 * </p><p>
 * Features include:
 * </p>
 * <ul>
 * <li>The methods for each attribute are cached for minimum runtime computation.
 * <li>The {@link MBeanInfo} is cached for efficient access.
 * <li>Attributes are described as per the target object's public get and set methods, not directly
 * from the object.
 * </ul>
 */
public abstract class DynamicSelfAwareMBean extends SelfAwareMBean {

  /**
   * Non-standard operations of the MBean interface are not allowed through this constructor.
   */
  public DynamicSelfAwareMBean(Object targetObject,
      Class mbeanInterface)
      throws NotCompliantMBeanException {
    this(targetObject, mbeanInterface, false);
  }

  /**
   * Initializes this object so that it represents the given target object with the standard and
   * dynamic attributes and operations defined in the given MBean interface.
   * 
   * @param targetObject The target object represented in this object.
   * @param mbeanInterface The management interface that describes class in terms of attributes and
   *        operations.
   * @param nonStandardOps Whether non-standard operations of the declared MBean interface will be
   *        allowed.
   */
  public DynamicSelfAwareMBean(Object targetObject,
      Class mbeanInterface,
      boolean nonStandardOps) {
    
    // The standard part of the MBean is set up before the dynamic method maps are looked up or
    // built.
    super(mbeanInterface, nonStandardOps);
    this.targetObject = targetObject;

    // Method maps are cached per pair of concrete MBean subclass and runtime target class. Two
    // instances of the same subclass over targets of the same class share one MethodMaps.
    Class mapsTargetClass = targetObject.getClass();
    Class mapsSubclass = getClass();
    
    MethodMaps methodMaps;
    // Only the lookup holds the read lock. A miss builds the maps outside any lock.
    implClassToTargetClassToMethodMapsReadLock.lock();
    try {
      Map targetClassToMethodMaps = implClassToTargetClassToMethodMaps.get(mapsSubclass);
      methodMaps
          = targetClassToMethodMaps != null
          ? (MethodMaps) targetClassToMethodMaps.get(mapsTargetClass)
          : null;
    } finally {
      implClassToTargetClassToMethodMapsReadLock.unlock();
    }

    // On a miss, concurrent constructors may each build maps for the same pair. The last one
    // stored wins, and each instance keeps the one it built.
    if (methodMaps == null) {

      methodMaps = new MethodMaps();
      Map attrNameToReadMethodMap = methodMaps.attrNameToReadMethodMap;
      Map attrNameToWriteMethodMap = methodMaps.attrNameToWriteMethodMap;

      // Determine which target methods correspond to which target properties

      DynamicMBeanDelegator.getMethodMapsForBeanProperties(
          mapsTargetClass,
          getAdditionalAllowableAttrClasses(),
          attrNameToReadMethodMap,
          attrNameToWriteMethodMap);

      // The hook's result is cached for the whole subclass/target-class pair. It and
      // getAdditionalAllowableAttrClasses must therefore give the same answer for every instance
      // with that pair.
      adjustMethodMaps(attrNameToReadMethodMap, attrNameToWriteMethodMap);

      // Cache method maps for reuse

      implClassToTargetClassToMethodMapsWriteLock.lock();
      try {
        // The inner map is looked up again under the write lock because another thread may have
        // created it since the read-locked lookup.
        Map targetClassToMethodMaps = implClassToTargetClassToMethodMaps.get(mapsSubclass);
        if (targetClassToMethodMaps == null) {
          targetClassToMethodMaps = new HashMap();
          implClassToTargetClassToMethodMaps.put(mapsSubclass, targetClassToMethodMaps);
        }
        targetClassToMethodMaps.put(mapsTargetClass, methodMaps);
      } finally {
        implClassToTargetClassToMethodMapsWriteLock.unlock();
      }
    }

    // The shared maps are read later without locking, so they must not change after this point.
    this.methodMaps = methodMaps;
  }

  /**
   * Gets a collection of additional allowable attribute classes that are additionally usable for
   * properties of the target object. This is another extension point for subclasses. A common
   * implementation would be to just return null.
   * 
   * @return The additional classes, or null if none.
   */
  protected Collection<Class> getAdditionalAllowableAttrClasses() {
    // Base implementation returns null
    return null;
  }

  /**
   * Optionally adjusts maps of property names to read and write methods. This serves purely as an
   * extension point for subclasses and in its base implementation does nothing.
   * 
   * @param attrNameToReadMethodMap The map of property names to read methods.
   * @param attrNameToWriteMethodMap The map of property names to write methods.
   */
  protected void adjustMethodMaps(Map<String, Method> attrNameToReadMethodMap,
      Map<String, Method> attrNameToWriteMethodMap) {
    // Base implementation does nothing
  }

  @Override
  public MBeanInfo getMBeanInfo() {

    // Fast path: the volatile field holds the info once this instance has resolved it.
    MBeanInfo mbi = mbeanInfo;
    if (mbi != null) return mbi;

    Class targetClass = targetObject.getClass();
    
    Class mbeanClass = getClass();
    Map targetClassToMBeanInfo = null;

    // Retrieve a cached MBeanInfo for a complete interface

    implClassToTargetClassToMBeanInfoReadLock.lock();
    try {
      targetClassToMBeanInfo = implClassToTargetClassToMBeanInfo.get(mbeanClass);
      // The same two-level keying as the method maps: MBean subclass, then target class.
      mbi = targetClassToMBeanInfo != null
          ? (MBeanInfo) targetClassToMBeanInfo.get(targetClass)
          : null;
    } finally {
      implClassToTargetClassToMBeanInfoReadLock.unlock();
    }

    // Racing threads may both build and store an info. The later store replaces the earlier one in
    // the shared cache.
    if (mbi == null) {
      // Create the MBeanInfo specific for the target object;
      // we will pass it to a subclass hook before we cache it

      MBeanInfo createdMbi = createDynamicMBeanInfo();
      mbi = augmentDynamicMBeanInfo(createdMbi);

      // If the subclass hook changed the operations, sort them again
      if (mbi != createdMbi && mbi.getOperations().length != createdMbi.getOperations().length) {
        mbi = new MBeanInfo(
            mbi.getClassName(),
            mbi.getDescription(),
            mbi.getAttributes(),
            mbi.getConstructors(),
            sort(mbi.getOperations()),
            mbi.getNotifications(),
            mbi.getDescriptor());
      }

      // Cache MBeanInfo for reuse

      implClassToTargetClassToMBeanInfoWriteLock.lock();
      try {
        // The inner map found under the read lock is reused. Only when it was absent is it re-read
        // and created under the write lock.
        if (targetClassToMBeanInfo == null) {
          targetClassToMBeanInfo = implClassToTargetClassToMBeanInfo.get(mbeanClass);
          if (targetClassToMBeanInfo == null) {
            targetClassToMBeanInfo = new HashMap();
            implClassToTargetClassToMBeanInfo.put(mbeanClass, targetClassToMBeanInfo);
          }
        }
        targetClassToMBeanInfo.put(targetClass, mbi);
      } finally {
        implClassToTargetClassToMBeanInfoWriteLock.unlock();
      }
    }

    mbeanInfo = mbi;
    cacheMBeanInfoInInstance(mbi);
    
    return mbi;
  }

  protected MBeanInfo augmentDynamicMBeanInfo(MBeanInfo mbi) {
    // Base implementation returns the input info unchanged
    return mbi;
  }

  /**
   * Creates the precalculated MBeanInfo object of the target object's properties. This is used
   * internally to support and manage the caching of the MBeanInfo object.
   * 
   * @return The MBeanInfo object.
   */
  private MBeanInfo createDynamicMBeanInfo() {
    
    Class targetClass = targetObject.getClass();

    // Constructors, operations, notifications and descriptor come from the standard info. Only the
    // attribute list is merged with the dynamic properties.
    MBeanInfo mbeanInfo = super.getMBeanInfo();
    
    // This loader resolves the type names of dynamic attributes into classes. It is null for
    // classes of the bootstrap loader.
    ClassLoader cloader = targetClass.getClassLoader();
    Map<String, MBeanAttributeInfo> dynAttrNameToAttrInfoMap
        = new HashMap<String, MBeanAttributeInfo>();

    DynamicMBeanDelegator.getMBeanAttributeInfoFromMethodMaps(
        dynAttrNameToAttrInfoMap,
        methodMaps.attrNameToReadMethodMap,
        methodMaps.attrNameToWriteMethodMap);

    // Remove from the dynamic property map those properties rejected by
    // filterDynamicMBeanAttribute

    for (Iterator i = dynAttrNameToAttrInfoMap.entrySet().iterator(); i.hasNext();) {
      // The iterator is used so entries can be removed during the walk. Removing through the map
      // itself would break the iteration.
      Map.Entry e = (Map.Entry) i.next();
      String attrName = (String) e.getKey();
      MBeanAttributeInfo dynAttrInfo = (MBeanAttributeInfo) e.getValue();
      Class dynAttrTypeClass =
          MBeanUtilities.getTypeClass(dynAttrInfo.getType(), cloader);
      // A true result from the filter drops the property from the published info. Its read and
      // write methods stay in the method maps.
      if (filterDynamicMBeanAttribute(e,
          attrName,
          dynAttrInfo,
          dynAttrTypeClass)) {
        i.remove();
        continue;
      }
    }

    // Now merge the standard property metadata into the dynamic property
    // metadata, the standard properties overriding any duplicates

    for (MBeanAttributeInfo attrInfo : mbeanInfo.getAttributes()) {
      // Standard attributes are put last, so they replace dynamic ones of the same name. For
      // example, if both define "Name", the standard info is kept.
      dynAttrNameToAttrInfoMap.put(attrInfo.getName(), attrInfo);
    }

    // Create the combined MBean info

    Collection col = dynAttrNameToAttrInfoMap.values();
    // Attribute order follows HashMap iteration and is not defined.
    MBeanAttributeInfo[] attrInfos = (MBeanAttributeInfo[]) col
        .toArray(new MBeanAttributeInfo[col.size()]);

    return new MBeanInfo(
        mbeanInfo.getClassName(),
        mbeanInfo.getDescription(),
        attrInfos,
        mbeanInfo.getConstructors(),
        mbeanInfo.getOperations(),
        mbeanInfo.getNotifications(),
        mbeanInfo.getDescriptor());
  }

  /**
   * @return <code>true</code> if entry should be removed by the caller
   */
  protected boolean filterDynamicMBeanAttribute(
      Map.Entry<String, MBeanAttributeInfo> javaAttrInfoEntry, String attrName,
      MBeanAttributeInfo javaAttrInfo, Class javaAttrTypeClass) {

    // By default a property is dropped only when its type name could not be resolved to a class.
    return (javaAttrTypeClass == null);
  }

  // Get an attribute without dynamic properties
  private Object getStandardAttribute(String attribute) throws AttributeNotFoundException,
      MBeanException, ReflectionException {
    return super.getAttribute(attribute);
  }

  /**
   * Get the value of a specific attribute as defined by the target object. The default
   * implementation delegates to {@link DynamicMBeanDelegator#getAttribute}. Subclasses can
   * override this implementation to change the dynamic behavior.
   * 
   * @param attribute The name of the attribute to be retrieved.
   * @return The value of the attribute.
   * @exception AttributeNotFoundException Thrown when the specified attribute does not exist.
   * @exception MBeanException Thrown to wrap an exception thrown while reading the attribute.
   * @exception ReflectionException May be thrown if there is reflection problem accessing method
   *              information.
   */
  protected Object getDynamicAttribute(
      String attribute)
      throws AttributeNotFoundException,
      MBeanException,
      ReflectionException {
    return DynamicMBeanDelegator.getAttribute(
        targetObject,
        attribute,
        methodMaps.attrNameToReadMethodMap,
        methodMaps.attrNameToWriteMethodMap);
  }

  /**
   * Gets the value of the specified attribute of a named MBean. The attribute is identified by its
   * attribute name. This implementation gives priority to standard properties of the MBean.
   * 
   * @param attribute The name of the attribute to be retrieved.
   * @return The value of the attribute.
   * @exception AttributeNotFoundException
   * @exception MBeanException Wraps a <CODE>java.lang.Exception</CODE> thrown when trying to
   *              invoke the getter.
   * @exception ReflectionException Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to
   *              invoke the getter.
   * 
   * @see #setAttribute
   */
  @Override
  public Object getAttribute(
      String attribute)
      throws AttributeNotFoundException,
      MBeanException,
      ReflectionException {
    // Standard attributes win. Only AttributeNotFoundException falls through to the target object;
    // any other failure propagates. A dynamic property that shares a name with a standard one is
    // never reached here.
    try {
      return getStandardAttribute(attribute);
    } catch (AttributeNotFoundException ex) {
      return getDynamicAttribute(attribute);
    }
  }

  // Set an attribute without dynamic properties
  private void setStandardAttribute(Attribute attribute) throws AttributeNotFoundException,
      InvalidAttributeValueException, MBeanException, ReflectionException {
    super.setAttribute(attribute);
  }

  /**
   * Sets the value of a specific dynamic attribute of the target object represented by this MBean.
   * The default implementation of this method delegates to the
   * {@link DynamicMBeanDelegator#setAttribute} method.
   * 
   * @see #setAttribute
   * @see #getDynamicAttribute
   * @see DynamicMBeanDelegator#setAttribute
   */
  protected void setDynamicAttribute(Attribute attribute) throws AttributeNotFoundException,
      InvalidAttributeValueException, MBeanException, ReflectionException {
    DynamicMBeanDelegator.setAttribute(targetObject,
        attribute,
        methodMaps.attrNameToReadMethodMap,
        methodMaps.attrNameToWriteMethodMap);
  }

  /**
   * Sets the value of the specified attribute of a named MBean. The attribute is identified by its
   * attribute name. This implementation gives priority to standard properties of the MBean and
   * delegates attribute setting to {@link #setDynamicAttribute} if there is no standard property
   * with the name of the specified attribute.
   * 
   * @param attribute The attribute name and the value to be set.
   * @exception AttributeNotFoundException
   * @exception InvalidAttributeValueException
   * @exception MBeanException Wraps a <CODE>java.lang.Exception</CODE> thrown when trying to
   *              invoke the setter.
   * @exception ReflectionException Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to
   *              invoke the setter.
   * 
   * @see #getAttribute
   * @see #getDynamicAttribute
   * @see #setDynamicAttribute
   */
  @Override
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
      InvalidAttributeValueException, MBeanException, ReflectionException {

    // The same precedence applies on write. A standard attribute of that name is always the one
    // set.
    try {
      setStandardAttribute(attribute);
    } catch (AttributeNotFoundException ex) {
      setDynamicAttribute(attribute);
    }
  }

  /**
   * The maps of dynamic properties
   */
  private static final class MethodMaps {

    /**
     * The maps are filled once before the instance is cached and are only read afterwards.
     */
    final Map<String, Method> attrNameToReadMethodMap = new HashMap<String, Method>();
    final Map<String, Method> attrNameToWriteMethodMap = new HashMap<String, Method>();
  }
  
  /**
   * The maps of dynamic properties
   */
  private final MethodMaps methodMaps;

  /**
   * The MBeanInfo cached in this instance
   */
  private volatile MBeanInfo mbeanInfo;

  /**
   * Returns null when the target class has no read method for the name.
   */
  protected final Method getReadMethod(String attributeName) {
    return methodMaps.attrNameToReadMethodMap.get(attributeName);
  }

  /**
   * Returns null when the target class has no write method for the name.
   */
  protected final Method getWriteMethod(String attributeName) {
    return methodMaps.attrNameToWriteMethodMap.get(attributeName);
  }

  /**
   * The target object represented by this MBean
   */
  private final Object targetObject;

  protected final Object getTargetObject() {
    return targetObject;
  }

  /**
   * The class-shared map of implementation classes to target object classes to method maps
   */
  private static final Map<Class, Map<Class, MethodMaps>>
      implClassToTargetClassToMethodMaps = new HashMap();

  /**
   * Info cache keyed like the method maps. Entries are never removed, so every subclass and target
   * class seen stays referenced.
   */
  private static final Map<Class, Map<Class, MBeanInfo>>
      implClassToTargetClassToMBeanInfo = new HashMap();

  /**
   * The lock set for the thread-safe access of the method maps
   */
  private static final ReentrantReadWriteLock 
      implClassToTargetClassToMethodMapsLock = new ReentrantReadWriteLock();
  
  /**
   * The two caches have separate locks, so building method maps never waits on info caching, and
   * the reverse.
   */
  private static final ReentrantReadWriteLock.ReadLock 
      implClassToTargetClassToMethodMapsReadLock
      = implClassToTargetClassToMethodMapsLock.readLock();

  private static final ReentrantReadWriteLock.WriteLock 
      implClassToTargetClassToMethodMapsWriteLock
      = implClassToTargetClassToMethodMapsLock.writeLock();

  /**
   * The lock set for the thread-safe access of MBeanInfo instances
   */
  private static final ReentrantReadWriteLock 
      implClassToTargetClassToMBeanInfoLock = new ReentrantReadWriteLock();
  
  private static final ReentrantReadWriteLock.ReadLock 
      implClassToTargetClassToMBeanInfoReadLock
      = implClassToTargetClassToMBeanInfoLock.readLock();

  private static final ReentrantReadWriteLock.WriteLock 
      implClassToTargetClassToMBeanInfoWriteLock
      = implClassToTargetClassToMBeanInfoLock.writeLock();

}
