package wt.jmx.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import wt.util.ThrowableUtils;

/**
 * Provides support for user-defined custom item renderers.
 *
 * Item names are mapped to renderer classes. Each renderer class provides a public
 * doRender(Object) method, either static or on an instance created with the class's
 * no-argument constructor, which is used to render the items with that name.
 */
public final class CustomRendererSupport {

    /**
     * Constructs a CustomRendererSupport with the default load factor.
     */
    public CustomRendererSupport() { this(0.75f); }

    /**
     * Constructs a CustomRendererSupport with the specified load factor.
     *
     * @param loadFactor  the load factor for the item name to renderer hash map
     */
    public CustomRendererSupport(float loadFactor) { this.loadFactor = loadFactor; }

    /**
     * Gets the current item name to renderer mapping.
     *
     * @return  the current item name to renderer mapping in string format
     *
     * @see MBeanUtilities#renderMapAsSimpleString(java.util.Map)
     */
    public String getRendererMap() {
        return MBeanUtilities.renderMapAsSimpleString(this.itemNameToCustomRendererMap);
    }

    /**
     * Sets the item name to renderer mapping. Entries whose renderer class cannot be
     * loaded or instantiated are skipped; if no valid entries remain, no mapping is set.
     *
     * @param itemNameToRendererString  the item name to renderer mapping string to set
     *
     * @see MBeanUtilities#getStringMapFromSimpleString(String, float)
     */
    public void setRendererMap(String itemNameToRendererString) {
        // The parse always uses load factor 0.75. Only the renderer map built below uses the
        // configured one.
        Map<String,String> rendererNameMap = MBeanUtilities.getStringMapFromSimpleString(itemNameToRendererString,0.75f);
        if (rendererNameMap != null) {
            Map<String,Renderer> hashMap = MBeanUtilities.newHashMap(rendererNameMap.size(),this.loadFactor);
            for (Map.Entry<String,String> entry : rendererNameMap.entrySet()) {
                // VirtualMachineErrors propagate. Any other failure, such as an unknown class, no
                // public doRender(Object), or a failing constructor, drops just that entry.
                try {
                    hashMap.put(entry.getKey(),new Renderer(entry.getValue()));
                } catch (VirtualMachineError ere) {
                    throw ere;
                } catch (Throwable t) {
                    // skip entries whose renderer cannot be set up
                }
            }
            // An empty map is stored as null so that renderItem skips lookup. The map is swapped
            // in one assignment, never changed in place.
            this.itemNameToCustomRendererMap = hashMap.isEmpty() ? null : hashMap;
        } else {
            this.itemNameToCustomRendererMap = null;
        }
    }

    /**
     * Calls the renderer setup in the rendererMap and returns the resulting object.
     * If no renderer is set in rendererMap for the item, the object passed in (item) is
     * returned.
     *
     * @param itemName  the name of the item that is being rendered
     * @param item      the object to render
     *
     * @return  the renderer processed value, or the unprocessed value if no renderer was setup for the item
     */
    public Object renderItem(String itemName, Object item) {
        // A local copy, so a concurrent setRendererMap cannot swap the map mid-call.
        Map<String,Renderer> customRendererMap = this.itemNameToCustomRendererMap;
        if (customRendererMap != null) {
            Renderer renderer = customRendererMap.get(itemName);
            if (renderer != null) {
                return renderer.doRender(item);
            }
        }
        return item;
    }


    private static final class Renderer {

        Renderer(String className) throws ClassNotFoundException,NoSuchMethodException,InstantiationException,IllegalAccessException {
            this.rendererClass = Class.forName(className);
            // Only a public doRender(Object), declared or inherited, is found.
            this.renderMethod = this.rendererClass.getMethod("doRender",Object.class);
            // A static method is invoked with a null receiver. Otherwise one instance, built
            // through its no-argument constructor, serves every call.
            this.renderer = ((this.renderMethod.getModifiers() & Modifier.STATIC) != 0) ? null : this.rendererClass.newInstance();
        }

        @Override
        public String toString() { return this.rendererClass.getName(); }

        Object doRender(Object obj) {
            try {
                // If the renderer fails, the item is returned unrendered. ThrowableUtils decides
                // which errors propagate.
                return this.renderMethod.invoke(this.renderer,obj);
            } catch (Throwable t) {
                ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
                return obj;
            }
        }

        private final Class<?> rendererClass;
        private final Object renderer;
        private final Method renderMethod;

    }

    private final float loadFactor;
    private volatile Map<String,Renderer> itemNameToCustomRendererMap;

}
