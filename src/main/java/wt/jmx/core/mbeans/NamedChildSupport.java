/*
 * Keeps a parent SelfAwareMBean's named child objects in a concurrent map and moves each child
 * through the parent's lifecycle: init, register on start, deregister on stop, destroy on removal.
 * Children enter by class name (built reflectively), one at a time, or by reconciling against a
 * whole new map; every change runs while holding the parent MBean's monitor, so adds and removes
 * are serialized with each other. Reads go straight to the ConcurrentHashMap without that lock.
 * The parent forwards its own lifecycle through onInit, onStart, onStop and onDestroy. Addition
 * brings a new child level with whatever stage the parent has reached.
 */
package wt.jmx.core.mbeans;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Logger;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.util.ThrowableUtils;

public final class NamedChildSupport<T>
{
    /**
     * Serves as the logger name and as the prefix of both open type names built below.
     */
    private static final String CLASSNAME = NamedChildSupport.class.getName();
    /**
     * Message texts are looked up in this bundle by key; a key absent from the bundle makes
     * getString throw MissingResourceException.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());


    /**
     * Uses an initial map capacity of 4.
     */
    public NamedChildSupport(SelfAwareMBean parentMBean, Class<?> requiredClass)
    {
        this(parentMBean, requiredClass, 4);
    }

    public NamedChildSupport(SelfAwareMBean parentMBean, Class<?> requiredClass, int initialCapacity)
    {
        // ConcurrentHashMap rejects null keys and values, so every stored child is non-null and
        // every name is non-null.
        childMap = new ConcurrentHashMap<>(initialCapacity);
        logger = LogR.getLogger(CLASSNAME);
        this.parentMBean = parentMBean;
        this.requiredClass = requiredClass;
    }


    /**
     * Returns null, not an empty map, when there are no children; otherwise a name-sorted copy, so
     * later changes to the children do not show up in it.
     */
    public Map<String, T> getChildMap()
    {
        if(childMap.isEmpty()) return null;
        return new SpecialMap<>(childMap);
    }
    
    
    /**
     * A TreeMap keyed by child name whose serialized form holds each child's class name in place
     * of the child object, so reading it back needs none of the child classes.
     */
    public static class SpecialMap<T> extends TreeMap<String, T>
    {
        private static final long serialVersionUID = 1L;
        
        public SpecialMap()
        {
            super();
        }

        public SpecialMap(Map<String, T> map)
        {
            super(map);
        }

        /**
         * Java serialization calls this and writes the returned map instead; for example, {"a" ->
         * an object of class x.Y} is written as {"a" -> "x.Y"}.
         */
        private Object writeReplace() throws ObjectStreamException
        {
            // Return map with class names instead of actual objects
            final TreeMap<String, String> map = new TreeMap<>();
            this.forEach((key, value) -> {
                map.put(key, value.getClass().getName());
            });
            return map;
        }
    }
    

    /**
     * Reconciles the children with the given map: a child whose value equals (by equals) the new
     * entry under the same key is kept untouched, other old children are removed, stopped and
     * destroyed, and the remaining new entries are named and added. Example: old {a=A, b=B}, new
     * {a=A, c=C}, so b is torn down, c is added and a stays registered. A null map removes every
     * child.
     */
    public void setChildMap(Map<String, T> map)
    {
        synchronized(parentMBean)
        {
            // First, make a copy, as we'll be destructively removing from it
            final Map<String, T> mapCopy = map != null ? new HashMap<>(map) : null;

            // For each old child, check whether or not the new map has the same value for that child
            Iterator<Entry<String, T>> iter = childMap.entrySet().iterator();
            while(iter.hasNext())
            {
                final Entry<String, T> entry = iter.next();
                final String key = entry.getKey();
                final T value = entry.getValue();
                // With a null new map this compares against null, which is false for the non-null
                // stored value, so every old child takes the removal branch.
                if(value.equals(mapCopy != null ? mapCopy.get(key) : null))
                {
                    // The new map has identical child; remove it from the map copy in order to avoid reregistering the object
                    mapCopy.remove(key);
                }
                else
                {
                    // Values don't match; remove old child
                    iter.remove();
                    // Deregistration comes before destroy, the same order removeChild uses.
                    stopChild(value);
                    destroyChild(value);
                }
            }
            // Add any remaining new entries
            if(mapCopy != null) for(final Entry<String, T> entry : mapCopy.entrySet())
            {
                final String key = entry.getKey();
                final T value = entry.getValue();
                // The map key is pushed into the child through setName (where one exists) before
                // addChild initializes or registers it.
                attemptToApplyName(value, key);
                addChild(key, value);
            }
        }
    }


    public String[] getChildNames()
    {
        // A snapshot of the keys; null when empty, matching getChildMap.
        final String[] names = childMap.keySet().toArray(new String[0]);
        if(names.length == 0) return null;
        Arrays.sort(names);
        return names;
    }
    
    
    public Collection<T> getChildren()
    {
        // A live read-only view: unlike getChildMap it reflects later additions and removals, in
        // map order rather than sorted.
        return Collections.unmodifiableCollection(childMap.values());
    }

    
    /**
     * This type is essentially the formalized metadata for {@code ChildData}.  The most
     * important ({@link TabularType}) aspects of it are a key for 
     * the table (namely, {@code "name"}), and the access fields
     * of object in the cells ({@code "name"} and {@code "class"}).
     */
    private static final String[] CHILD_DATA_ITEM_NAMES = { "name", "class" };
    /**
     * Row type for getChildData: two string items, the child name and its class name.
     */
    private static final CompositeType CHILD_DATA_TYPE;
    private static final TabularType CHILD_TABLE_DATA_TYPE;
    /**
     * A failure building either open type becomes ExceptionInInitializerError, leaving this class
     * unusable.
     */
    static
    {
        try {
            CHILD_DATA_TYPE = new CompositeType(CLASSNAME + ".childData",
                                                RESOURCE.getString("123"),
                                                CHILD_DATA_ITEM_NAMES,
                                                new String[] { RESOURCE.getString("124"), RESOURCE.getString("125") }, // descriptions
                                                new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING});
        }
        catch(OpenDataException e) { throw new ExceptionInInitializerError(e); }
        try {
            // Rows are indexed by "name", so each child name can appear in only one row.
            CHILD_TABLE_DATA_TYPE = new TabularType(CLASSNAME + ".childData.table",
                                                RESOURCE.getString("126"),
                                                CHILD_DATA_TYPE,
                                                new String[] {"name"});
        }
        catch(OpenDataException e) { throw new ExceptionInInitializerError(e); }
    }


    public TabularType getChildDataType()
    {
        return CHILD_TABLE_DATA_TYPE;
    }


    public TabularData getChildData() throws OpenDataException
    {
        if(childMap.isEmpty()) return null;
        // Capacity is sized to the current child count with a 0.75 load factor.
        final TabularDataSupport tabularDataSupport = MBeanUtilities.newTabularDataSupport(CHILD_TABLE_DATA_TYPE, childMap.size(), 0.75f);
        for(final Entry<String, T> entry : childMap.entrySet())
            tabularDataSupport.put(new CompositeDataSupport(CHILD_DATA_TYPE,
                                            CHILD_DATA_ITEM_NAMES,
                                            new String[] {entry.getKey(), entry.getValue().getClass().getName()}));
        // The table can still be empty if every child was removed between the check at the top and
        // the loop.
        return tabularDataSupport.isEmpty() ? null : tabularDataSupport;
    }




    /**
     * Creates a child from its class name and adds it under the cleaned name. When cleanupString
     * yields null, the simple class name is used instead: a null name with className
     * "com.x.FooHandler" gives "FooHandler". The class must be assignable to requiredClass (when
     * that is set) or ClassCastException is thrown.
     */
    public void addChild(String name, String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        String childName = MBeanUtilities.cleanupString(name, null);
        if(childName == null)
        {
            // lastIndexOf returns -1 when there is no dot, so the whole class name is used.
            childName = className.substring(className.lastIndexOf('.') + 1);
        }
        final Class<?> childClass = Class.forName(className);
        if(requiredClass != null && !requiredClass.isAssignableFrom(childClass))
            throw new ClassCastException(MBeanUtilities.formatMessage(RESOURCE.getString("62"), className, requiredClass.getName()));
        T child;
        try
        {
            // Use class constructor with one argument of type String
            @SuppressWarnings("unchecked")
            final T t = (T)childClass.getConstructor(String.class).newInstance(childName);
            child = t;
        }
        catch(Exception e)
        {
            // Failing that, use no-argument constructor and then attempt to call setName(String)
            ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
            @SuppressWarnings("unchecked")
            final T t = (T)childClass.newInstance();
            child = t;
            attemptToApplyName(child, childName);
        }
        // Any existing child under the same name is replaced.
        addChild(childName, child);
    }
    
    
    @SuppressWarnings("unchecked")
    private void attemptToApplyName(T child, String name)
    {
        try
        {
            child.getClass().getMethod("setName", String.class).invoke(child, name);
        }
        catch(Throwable e)
        {
            // Ignore if not possible
            final Throwable cause = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
            if(logger.isDebugEnabled()) logger.debug("Exception on attempt to call setName(" + name + ") on " + child, cause);
        }
    }


    /**
     * Replaces any existing child under the key (stopping and destroying it first), then inits and
     * starts the new child according to the parent's current state. The map entry is written last,
     * so a failure during init or start leaves the child out of the map. The monitor is reentrant,
     * so the nested lock in removeChild does not block.
     */
    private void addChild(String key, final T child)
    {
        synchronized(parentMBean)
        {
            removeChild(key);   // Remove child if we are replacing
            // Init runs before start, following the order the parent itself went through.
            if(parentMBean.isInited()) NamedChildSupport.initChild(child);
            if(parentMBean.isStarted()) startChild(child);
            childMap.put(key, child);
        }
    }


    /**
     * A name with no child does nothing.
     */
    public void removeChild(final String name)
    {
        synchronized(parentMBean)
        {
            final T child = childMap.remove(name);
            if(child != null) 
            {
                NamedChildSupport.stopChild(child);
                NamedChildSupport.destroyChild(child);
            }
        }
    }
    
    
    /**
     * The four lifecycle forwarders do not take the parent lock and iterate the map's weakly
     * consistent view, so a child added or removed concurrently may or may not be visited.
     */
    public void onInit()
    {
        childMap.values().forEach(NamedChildSupport::initChild);
    }
    
    
    public void onStart()
    {
        // Uses the instance method reference because starting a child needs parentMBean.
        childMap.values().forEach(this::startChild);
    }
    
    
    public void onStop()
    {
        childMap.values().forEach(NamedChildSupport::stopChild);
    }
    
    
    public void onDestroy()
    {
        childMap.values().forEach(NamedChildSupport::destroyChild);
    }
    
    
    private static <T> void initChild(final T child)
    {
        if(child instanceof SelfAwareMBean) ((SelfAwareMBean)child).init();
    }
    
    
    /**
     * A SelfAwareMBean child registers with the parent; any other child is offered the parent
     * through a reflective setOwnerMBean call.
     */
    private void startChild(final T child)
    {
        if(child instanceof SelfAwareMBean) ((SelfAwareMBean)child).register(parentMBean);
        else attemptToApplyOwner(child);
    }
    
    
    /**
     * Children that are not SelfAwareMBean need no deregistration.
     */
    private static <T> void stopChild(final T child)
    {
        if(child instanceof SelfAwareMBean) ((SelfAwareMBean)child).deregister();
    }
    
    
    /**
     * Children that are not SelfAwareMBean need no destroy step.
     */
    private static <T> void destroyChild(final T child)
    {
        if(child instanceof SelfAwareMBean) ((SelfAwareMBean)child).destroy();
    }
    
    
    private void attemptToApplyOwner(T child)
    {
        try
        {
            // getMethod matches parameter types exactly, so only a public setOwnerMBean declared
            // with a BaseObjectNamed parameter is found.
            child.getClass().getMethod("setOwnerMBean", BaseObjectNamed.class).invoke(child, parentMBean);
        }
        catch(Throwable e)
        {
            // Ignore if not possible
            final Throwable cause = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
            if(logger.isDebugEnabled()) logger.debug("Exception on attempt to call setOwnerMBean(" + parentMBean + ") on " + child, cause);
        }
    }
    
    
    /**
     * Keyed by child name; the only store of children.
     */
    private final ConcurrentHashMap<String, T> childMap;
    private final Logger logger;
    /**
     * Also the monitor that serializes every change to the children.
     */
    private final SelfAwareMBean parentMBean;
    /**
     * Null disables the type check in addChild(String, String).
     */
    private final Class<?> requiredClass;
}
