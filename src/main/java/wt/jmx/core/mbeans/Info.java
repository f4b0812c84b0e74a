package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

/**
 * Information MBean.
 * <p>
 * This MBean contains a collection of information item references where each information item reference
 * refers to one or more attributes in the same or another MBean.  Each such information item consists of
 * an object name (possibly a pattern), an attribute name[.attribute path], and a display name.  When the
 * referenced information items are retrieved, the MBean retrieves the specific items via the object name
 * and attribute name, optionally traversing into nested CompositeData instances using the attribute path,
 * and returns:<ul>
 * <li>the resulting attribute value for a single target MBean,
 * <li>an array of values, one per target MBean (sorted by object name string), when a pattern matches more than one MBean,
 * <li>as special cases, the attribute names <code>"*"</code> and <code>null</code> both mean "all attributes",
 * yielding the attribute list of the target MBean</ul>
 * <p>
 * The public <code>insertInfoItem(int, ObjectName, String, String)</code> and
 * <code>addInfoItem(ObjectName, String, String)</code> require an explicit target.  Subclasses may use
 * <code>insertInfoItem(int, ObjectName, String, String, boolean)</code> or
 * <code>addInfoItem(ObjectName, String, String, boolean)</code> to allow an implicit (<code>null</code>) target,
 * which is replaced by a default object name when the data is fetched.
 */
public abstract class Info<T> extends SelfAwareMBean implements InfoMBean {
    
    /**
     * All attributes
     */
    public static final String ALL_ATTRIBUTES_STRING = "*";

    /**
     * Suffix character used for uniquifying info item names
     */
    public static final char UNIQUIFYING_SUFFIX_CHAR = '_';
    
    /**
     * Resource bundle for strings in MBeans package
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

    /**
     * Info item MBean object name display string used when MBean object name is null (implicit target)
     */
    private static final String IMPLICIT_TARGET_MBEAN_DISPLAY_STRING = "<ImplicitTargetMBean>";

    /**
     * Primary constructor with default factory
     */
    protected Info(final Class mbeanClass) throws NotCompliantMBeanException {
        // Custom delegate factories must then be assignable to InfoDelegateFactory.
        this(mbeanClass, InfoDelegateFactory.class);
    }

    /**
     * Primary constructor with specific factory
     */
    protected Info(final Class mbeanClass, final Class<?> factoryClass) throws NotCompliantMBeanException {
        super(mbeanClass);

        // The field is final and declared at the end of the class, so this is its only assignment.
        delegateFactorySupport = new NamedChildSupport<>(this, factoryClass);
    }

    /**
     * (Override) Create and returns the MBeanInfo for the JMX interface.
     * <p>
     * Here we override {@link #createMBeanInfo} to set the correct open types for the
     * InfoItemsAsOpenData and CustomDelegateFactoryData attributes.
     */
    @Override
    protected MBeanInfo createMBeanInfo(final MBeanInfo mbeanInfo) {
        // Sized for exactly the two attributes whose open types are replaced.
        final Map openDataMap = MBeanUtilities.newHashMap(2, 0.75f);
        openDataMap.put("InfoItemsAsOpenData", openInfoItemTabularType);
        openDataMap.put("CustomDelegateFactoryData", delegateFactorySupport.getChildDataType());
        // These keys must match the attribute names derived from getInfoItemsAsOpenData and
        // getCustomDelegateFactoryData, or the open types are not applied.
        return (MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(mbeanInfo), openDataMap));
    }

    /**
     * Returns the custom delegate factory map
     */
    public final Map<String, InfoDelegateFactory<T>> getCustomDelegateFactoryMap() {
        return (delegateFactorySupport.getChildMap());
    }

    /**
     * Sets the custom delegate factory map
     */
    public final void setCustomDelegateFactoryMap(final Map<String, InfoDelegateFactory<T>> factoryMap) {
        delegateFactorySupport.setChildMap(factoryMap);
    }

    /**
     * (MBean attribute) Returns the names of custom delegate factories
     */
    @Override
    public final String[] getCustomDelegateFactoryNames() {
        return (delegateFactorySupport.getChildNames());
    }

    /**
     * (MBean attribute) Returns the custom delegate factory data as tabular data
     */
    @Override
    public final TabularData getCustomDelegateFactoryData() throws OpenDataException {
        return (delegateFactorySupport.getChildData());
    }

    /**
     * (MBean operation) Adds a delegate factory based on the specified name and classname
     */
    @Override
    public final void addCustomDelegateFactory(final String factoryName, final String factoryClassname) throws ClassNotFoundException, 
            InstantiationException, IllegalAccessException {
        delegateFactorySupport.addChild(factoryName, factoryClassname);
    }

    /**
     * (MBean operation) Removes the delegate factory associated with the specified name
     */
    @Override
    public final void removeCustomDelegateFactory(final String factoryName) {
        delegateFactorySupport.removeChild(factoryName);
    }

    /**
     * Returns the delegates based on each delegate factory's implementation
     * <p>
     * Essentially, each factory is asked for a delegate; those that return <code>null</code> are skipped
     */
    protected List<T> getCustomDelegates() {
        // The result follows the children's iteration order. Its size is at most the factory
        // count, because null delegates are dropped.
        final Collection<InfoDelegateFactory<T>> factories = delegateFactorySupport.getChildren();
        final List<T> delegates = new ArrayList<>(factories.size());
        factories.forEach((final InfoDelegateFactory<T> factory) -> {
            final T delegate = factory.getDelegate();
            if (delegate != null)
                delegates.add(delegate);
        });
        return (delegates);
    }

    /**
     * Class representing an information item (view)<br><br>
     * 
     * Info items contain:<ul>
     * <li>an <code>ObjectName</code> reference to the MBean(s) holding the item
     * <li>the name of the attribute to use (potentially "*" for all attributes)
     * <li>an optional display name to associate with the item
     */
    public static final class Item {
        /**
         * ObjectName corresponding to the MBean containing the information item
         */
        private ObjectName mbeanObjectName;

        /**
         * Attribute name corresponding to the information item (or "*" for all attributes)
         */
        private String mbeanAttributeName;

        /**
         * Display name associated with the item
         */
        volatile String displayName;

        /**
         * Public no-arg constructor
         */
        public Item() {
        }

        /**
         * Copy constructor
         */
        Item(final Item original) {
            // Shallow copy. getInfoData relies on it so that defaulting the object name in the
            // copy leaves the stored item implicit.
            mbeanObjectName = original.mbeanObjectName;
            mbeanAttributeName = original.mbeanAttributeName;
            displayName = original.displayName;
        }

        /**
         * Returns the MBean containing this info item (can be null)
         */
        public ObjectName getMBeanObjectName() {
            return(mbeanObjectName);
        }

        /**
         * Sets the MBean containing this info item (can be null)
         */
        public void setMBeanObjectName(final ObjectName mbeanObjectName) {
            this.mbeanObjectName = mbeanObjectName;
        }

        /**
         * Returns the MBean attribute name associated with this info item (null if none)
         */
        public String getMBeanAttributeName() {
            return(mbeanAttributeName);
        }

        /**
         * Sets the MBean attribute name associated with this info item
         */
        public void setMBeanAttributeName(final String mbeanAttributeName) {
            // The fallback here is null, while insertInfoItem uses "*". At fetch time both null
            // and "*" mean all attributes.
            this.mbeanAttributeName = MBeanUtilities.cleanupString(mbeanAttributeName, null);
        }

        /**
         * Returns the display name associated with this info item (null if none)
         */
        public String getDisplayName() {
            return (displayName);
        }

        /**
         * Sets the display name associated with this info item (null to clear)
         */
        public void setDisplayName(final String displayName) {
            // displayName is volatile because changeInfoItemDisplayName writes it without holding
            // the items lock.
            this.displayName = MBeanUtilities.cleanupString(displayName, null);
        }

    } // end internal class Item

    /**
     * Information items (views)
     */
    private final ArrayList<Item> items = new ArrayList<>();

    /**
     * Returns the information items in a form suitable for browsing
     */
    public Collection<Item> getInfoItems() {
        // Returns a new list, but the Item objects in it are the stored ones.
        synchronized (items) {
            return (new ArrayList<>(items));
        }
    }

    /**
     * Sets the information items using the given collection of items
     */
    public void setInfoItems(final Collection<Item> items) {
        // Clear and refill under one lock, so readers never see a half-filled list.
        synchronized (this.items) {
            this.items.clear();
            items.forEach(this.items::add);
        }
    }

    /**
     * Returns the information items in a form suitable for browsing, each item of which is a
     * processed result of {@code Item} objects.
     * <p>
     * The format of the item is "[idx]   mbeanObjectName   mbeanAttributeName   (displayName)"
     */
    @Override
    public String[] getInfoItemsAsStrings() {
        synchronized (items) {
            return (getInfoItemsAsStrings(items));
        }
    }

    /**
     * The caller must hold the items lock. Example output: "[2]   a:type=B   Count   (Total)"; the
     * parenthesised part is left off when there is no display name.
     */
    private static String[] getInfoItemsAsStrings(final List<Item> items) {
        final int count = items.size();
        final String[] itemStrings = new String[count];

        for (int idx = 0; idx < count; idx++) {
            final StringBuilder sb = new StringBuilder();
            sb.append('[');
            sb.append(idx);
            sb.append("]   ");

            final Item item = items.get(idx);

            // object name string (or implicit target display string)
            final ObjectName mbeanObjectName = item.mbeanObjectName;
            sb.append(mbeanObjectName != null ? mbeanObjectName.toString() : IMPLICIT_TARGET_MBEAN_DISPLAY_STRING);

            // attribute name
            sb.append("   ");
            // Can print "null" for an item whose attribute name was set to null through
            // setMBeanAttributeName.
            sb.append(item.mbeanAttributeName);

            // display name if any
            final String displayName = item.displayName;
            if (displayName != null) {
                sb.append("   (");
                sb.append(displayName);
                sb.append(')');
            }

            // actual string
            itemStrings[idx] = sb.toString();
        }

        return (itemStrings);
    }

    /**
     * Returns a preview of the information item attribute values in the form <code>[uniqueifiedDisplayName]: attributeValue</code>
     */
    @Override
    public String[] getInfoItemsPreview() {
        return (getInfoItemsPreview(null));
    }

    /**
     * Returns a preview of the information item attribute values in the form <code>[uniqueifiedDisplayName]: attributeValue</code>
     * and using the provided default MBean object name if necessary
     */
    protected String[] getInfoItemsPreview(final ObjectName defaultMBeanObjectName) {
        // need the info items and their current attribute values
        final int preCount;
        // The size is used only to presize the lists. The list may change before getInfoData
        // copies it, so the loop count is taken from resultItems.
        synchronized (items) { preCount = items.size(); }
        final List<Item> resultItems = new ArrayList<>(preCount);
        final List<Object> resultValues = new ArrayList<>(preCount);

        // fetch copies of the items along with their values
        getInfoData(defaultMBeanObjectName, resultItems, null, resultValues);

        // now walk the info items and values to construct the human-readable strings
        final int count = resultItems.size();

        // Shared across all items, so names are unique within one preview.
        final Set<String> usedDisplayNames = MBeanUtilities.newHashSet(count, 0.75f);
        final String[] previewStrings = new String[count];

        for (int idx = 0; idx < count; idx++) {
            final Item item = resultItems.get(idx);
            // Example: three items all named "Count" become "Count", "Count_" and "Count__".
            final String displayNameKey = getUniqueDisplayName(item, usedDisplayNames);

            // generate the preview string
            previewStrings[idx] = displayNameKey + ": " + AttributeListWrapper.defaultRenderObjectAsString(resultValues.get(idx));
        }

        return (previewStrings);
    }

    /**
     * Returns a guaranteed-to-be-unique display name of the given information item
     */
    protected static String getUniqueDisplayName(final Item item, final Set<String> usedNames) {
        // display name by default, else fall-back to the attribute name
        String displayName = item.getDisplayName();
        // The attribute name is the fallback, so an unnamed "*" item shows as "*".
        if (displayName == null)
            displayName = item.getMBeanAttributeName();

        // if display name already exists, keep adding suffix until it does not
        while (usedNames.contains(displayName))
            displayName += UNIQUIFYING_SUFFIX_CHAR;

        // remember it, then return it
        usedNames.add(displayName);
        return (displayName);
    }

    /**
     * Open information item type -- field names must match InfoItem structure
     */
    private static final String[] openInfoItemTypeFieldNames = { "infoItemIdx", "mbeanObjectName", "mbeanAttributeName", "displayName" };

    /**
     * Open information item type
     */
    private static final CompositeType openInfoItemType;

    /**
     * Open information item tabular type
     */
    private static final TabularType openInfoItemTabularType;
    static {
        // On OpenDataException the type is left null instead of failing class initialization.
        CompositeType openInfoItemTypeLocal;
        try {
            // The order of field names, descriptions and types must match, and so must the value
            // order in getInfoItemsAsOpenData.
            openInfoItemTypeLocal = new CompositeType(
                Info.class.getName() + ".OpenInfoItem",
                RESOURCE.getString("9"),
                openInfoItemTypeFieldNames,
                new String[] { RESOURCE.getString("10"), RESOURCE.getString("11"), RESOURCE.getString("12"), RESOURCE.getString("13") },
                new OpenType[] { SimpleType.INTEGER, SimpleType.OBJECTNAME, SimpleType.STRING, SimpleType.STRING }
            );
        }
        catch (final OpenDataException error) {
            openInfoItemTypeLocal = null;
        }
        openInfoItemType = openInfoItemTypeLocal;

        TabularType openInfoItemTabularTypeLocal;
        try {
            // Rows are indexed by infoItemIdx, so each row is keyed by its item's position in the
            // list.
            openInfoItemTabularTypeLocal = new TabularType(
                Info.class.getName() + ".OpenInfoItems",
                RESOURCE.getString("14"),
                openInfoItemType,
                new String[] { "infoItemIdx" }
            );
        }
        catch (final OpenDataException error) {
            openInfoItemTabularTypeLocal = null;
        }
        openInfoItemTabularType = openInfoItemTabularTypeLocal;
    }

    /**
     * (MBean attribute) Returns the info item collection as open tabular data, one row per info item keyed by its index.
     */
    @Override
    public TabularData getInfoItemsAsOpenData() throws OpenDataException {
        synchronized (items) {
            final int count = items.size();
            // Built under the lock, so indices match one consistent snapshot.
            final TabularData tabularData = MBeanUtilities.newTabularDataSupport(openInfoItemTabularType, count, 0.75f);
            for (int idx = 0; idx < count; ++idx) {
                final Item item = items.get(idx);
                // CompositeDataSupport accepts null values, so implicit targets and missing
                // display names appear as nulls.
                final CompositeDataSupport value = new CompositeDataSupport(
                    openInfoItemType,
                    openInfoItemTypeFieldNames,
                    new Object[] { Integer.valueOf(idx), item.mbeanObjectName, item.mbeanAttributeName, item.displayName }
                );
                tabularData.put(value);
            }
            return (tabularData);
        }
    }

    /**
     * Returns the target and attribute data specified by the information items in a form suitable
     * for interaction and/or display.  Any of the list arguments can be <code>null</code>.  The return
     * data, when requested, is in the same order as the information items.
     * <p>
     * Here the data is added to each of the supplied lists; the lists must be empty or the list
     * results undefined.
     * <p>
     * Here inaccessible attributes (e.g. do not exist) are ignored.
     *
     * @param defaultMBeanObjectName used as the default for any info item that specifies a <code>null</code> object name, or <code>null</code> for no defaulting
     * @param infoItems receives copies of all info items (with defaulted object names), or <code>null</code> if not interested
     * @param targetCollections receives the Collection&lt;{@link ObjectName}&gt; targets of each item, or <code>null</code> if not interested
     * @param attributeValues receives the attribute values of each item, or <code>null</code> if not interested
     */
    protected void getInfoData(
            final ObjectName defaultMBeanObjectName,
            final List<Item> infoItems,
            final List<Collection<ObjectName>> targetCollections,
            final List<Object> attributeValues) {

        // we need to walk the info array
        final Item[] items;

        // copy out the intersting bits synchronously, then do any processing
        synchronized (this.items) {
            // Items are copied under the lock so the MBean server calls below run without holding
            // it. Copying also lets a defaulted name be written without changing the stored item.
            items = new Item[this.items.size()];

            for (int idx = 0; idx < items.length; idx++)
                items[idx] = new Item(this.items.get(idx));
        }

        // group the item indices by object name (pattern) so each target is queried only once
        final Map<ObjectName, List<Integer>> namePatternToIndexMap = MBeanUtilities.newLinkedHashMap(16, 0.5f);

        // Insertion order of the LinkedHashMap keeps patterns in first-seen order. Items sharing a
        // name are fetched together.
        for (int idx = 0; idx < items.length; idx++) {
            final Item item = items[idx];

            // null object name means use the default (if any)
            ObjectName key = item.mbeanObjectName;
            // The default is written into the copy, so callers get items showing the name that was
            // actually used.
            if (key == null && defaultMBeanObjectName != null)
                key = item.mbeanObjectName = defaultMBeanObjectName;

            List<Integer> idxList = namePatternToIndexMap.get(key);
            if (idxList == null) {
                idxList = new ArrayList<>();
                namePatternToIndexMap.put(key, idxList);
            }

            idxList.add(Integer.valueOf(idx));    // done
        }

        // now walk the name pattern map and fetch the attribute values of the targets of each pattern
        final Object[] allAttrValues = new Object[items.length];
        // Items grouped under one pattern share the same collection instance.
        final Collection<ObjectName>[] allMBeanObjectNames = new Collection[items.length];   // unchecked OK

        final MBeanServer mbeanServer = MBeanRegistry.getMBeanServer();
        namePatternToIndexMap.forEach((final ObjectName objectNamePattern, final List<Integer> itemIdxList) -> {
            // find the MBean(s) that fit the (possibly pattern) MBean name
            Collection<ObjectName> fetchedMBeanObjectNames;
            if (objectNamePattern == null)
                fetchedMBeanObjectNames = Collections.emptyList();
            else if (objectNamePattern.isPattern()) {
                // queryNames returns a set with no defined order. Sorting by string keeps array
                // positions stable between calls. Example: "a:n=2" and "a:n=10" sort as "a:n=10",
                // "a:n=2".
                fetchedMBeanObjectNames = mbeanServer.queryNames(objectNamePattern, null);

                // check for trivial sorting case
                if (fetchedMBeanObjectNames.size() > 1) {
                    // sort the set (using string representation)
                    final Map<String, ObjectName> sortedNamesMap = new TreeMap<>();
                    fetchedMBeanObjectNames.forEach((final ObjectName objectName) -> sortedNamesMap.put(objectName.toString(), objectName));

                    // wrap the items in a collection (array list) instead (so we have the sorted order)
                    fetchedMBeanObjectNames = new ArrayList<>(sortedNamesMap.values());
                }
            }
            else
                fetchedMBeanObjectNames = Collections.singleton(objectNamePattern);

            // keep track of these info items' corresponding target so we know which is which after all this
            for (final Integer idx : itemIdxList)
                allMBeanObjectNames[idx] = fetchedMBeanObjectNames;

            // fetch the values if there are any targets
            if (!fetchedMBeanObjectNames.isEmpty())
                computeAttrValues(mbeanServer, fetchedMBeanObjectNames, itemIdxList, items, allAttrValues);
        });

        // at this point, all the items have values, so it is just a matter of transferring those to the return arrays (if any requested)
        if (infoItems != null)
            infoItems.addAll(Arrays.asList(items));

        if (targetCollections != null)
            targetCollections.addAll(Arrays.asList(allMBeanObjectNames));

        if (attributeValues != null)
            attributeValues.addAll(Arrays.asList(allAttrValues));
    }

    /**
     * Computes the attribute values of the items at the given indices, all of which share the same target MBeans.<br><br>
     *
     * When there is more than one target MBean, each affected {@code allAttrValues} entry becomes an array holding one value
     * per target, in the order of {@code fetchedMBeanObjectNames}; otherwise the entry holds the value itself.
     *
     * @param mbeanServer the MBeanServer to fetch the attributes from
     * @param fetchedMBeanObjectNames the target MBean object names
     * @param itemIdxList the list of indices into the items 
     * @param items the array of Info.Item instances
     * @param allAttrValues the array of output values corresponding to the array items
     */
    private void computeAttrValues(
            final MBeanServer mbeanServer,
            final Collection<ObjectName> fetchedMBeanObjectNames,
            final List<Integer> itemIdxList,
            final Item[] items,
            final Object[] allAttrValues) {

        // items whose attr name is null or "*" receive the whole attribute list
        final List<Integer> starAttrNameIndexList = new ArrayList<>(itemIdxList.size());

        // items with a specific attr name, along with the parsed name and optional composite path
        final List<Integer> singleAttrNameIndexList = new ArrayList<>(itemIdxList.size());
        // These three lists run in parallel, one entry per specifically named item.
        final List<String> singleAttrNameList = new ArrayList<>(itemIdxList.size());
        final List<List<String>> singleAttrPathList = new ArrayList<>(itemIdxList.size());

        // distinct specific attr names to fetch
        final Set<String> singleAttrNameSet = MBeanUtilities.newLinkedHashSet(itemIdxList.size(), 0.5f);

        // partition the indices into "all attributes" and specific attribute names
        for (int idx = 0; idx < itemIdxList.size(); idx++) {
            final int itemIdx = itemIdxList.get(idx);

            final String attrName = items[itemIdx].mbeanAttributeName;
            if (!ALL_ATTRIBUTES_STRING.equals(attrName) && attrName != null) {
                // parse the attribute name into its name[+path] components
                String attributeName = attrName;
                List<String> attributePath = null;

                // Splits on every dot, from the right. Example: "A.b.c" gives name "A" and path
                // ["b", "c"]; "A" gives a null path.
                int pathIdx = attributeName.lastIndexOf('.');
                while (pathIdx >= 0) {
                    if (attributePath == null)
                        attributePath = new ArrayList<>();

                    attributePath.add(0, attributeName.substring(pathIdx + 1));
                    attributeName = attributeName.substring(0, pathIdx);
                    pathIdx = attributeName.lastIndexOf('.');
                }

                singleAttrNameIndexList.add(itemIdx);
                singleAttrNameList.add(attributeName);
                singleAttrPathList.add(attributePath);

                // The set removes duplicates, so each name is requested once per target even when
                // several items use it.
                singleAttrNameSet.add(attributeName);
            }
            else
                starAttrNameIndexList.add(itemIdx);
        }

        // initialize multi-value container objects
        final int targetCount = fetchedMBeanObjectNames.size();
        final boolean multipleResults = (targetCount > 1);

        // Arrays are allocated before fetching, so a target that fails leaves null in its slot
        // instead of shifting later results.
        if (multipleResults) {
            for (int idx = 0; idx < itemIdxList.size(); idx++)
                allAttrValues[itemIdxList.get(idx)] = new Object[targetCount];
        }

        // Incremented before the try, so a failing target still uses up its slot.
        int resultIdx = -1;
        for (final ObjectName fetchedMBeanObjectName : fetchedMBeanObjectNames) {
            ++resultIdx;    // increment

            try {
                // a single getAttributes() call per target; the names to fetch are the keys of attrMap
                final AttributeList attrList;
                final Map<String, Object> attrMap;

                // fetch the MBeanAttributeInfo objects into the array, sort, and then map by name
                if (!starAttrNameIndexList.isEmpty()) {
                    // all attributes of the MBean, sorted by name
                    final MBeanAttributeInfo[] fetchedMBeanAttributeInfos = mbeanServer.getMBeanInfo(fetchedMBeanObjectName).getAttributes();
                    // Names are requested in sorted order, so "*" results list attributes by name.
                    Arrays.sort(fetchedMBeanAttributeInfos, MBeanAttributeInfoComparator.instance);
                    attrMap = MBeanUtilities.newLinkedHashMap(fetchedMBeanAttributeInfos.length, 0.5f);
                    for (final MBeanAttributeInfo attr : fetchedMBeanAttributeInfos)
                        attrMap.put(attr.getName(), null);
                }
                else {
                    // only the specifically named attributes
                    attrMap = MBeanUtilities.newLinkedHashMap(itemIdxList.size(), 0.5f);
                    // Map values start as null placeholders and are replaced once values are
                    // fetched.
                    singleAttrNameSet.forEach((final String aName) -> attrMap.put(aName, null));
                }

                // all attriubutes for this target (possibly none) -- attrMap contains all (if any)
                attrList = mbeanServer.getAttributes(fetchedMBeanObjectName, attrMap.keySet().toArray(new String[attrMap.size()]));

                // record the fetched values by name for the specifically named attributes
                if (!singleAttrNameList.isEmpty()) {
                    // Only needed for named items; "*" items take the AttributeList as it is.
                    attrList.forEach((final Object suppliedAttr) -> {
                        final Attribute attr = (Attribute)suppliedAttr;
                        attrMap.put(attr.getName(), attr.getValue());
                    });
                }

                // set the return "*" (all attributes) values
                for (final int itemIdx : starAttrNameIndexList) {

                    if (multipleResults)
                        ((Object[])allAttrValues[itemIdx])[resultIdx] = attrList;
                    else
                        allAttrValues[itemIdx] = attrList;      // simple
                }

                // set the return values of the specifically named attributes, following any composite path
                for (int idx = 0; idx < singleAttrNameList.size(); idx++) {
                    final int itemIdx = singleAttrNameIndexList.get(idx);
                    final String attributeName = singleAttrNameList.get(idx);
                    final List<String> attributePath = singleAttrPathList.get(idx);

                    // fetch the attribute value
                    Object attributeValue = attrMap.get(attributeName);

                    // if no path or no result, move along
                    if (attributePath != null && attributeValue != null) {
                        for (int pathIdx = 0; pathIdx < attributePath.size(); pathIdx++) {
                            // only composite values can be traversed
                            if (attributeValue instanceof CompositeData)
                                attributeValue = ((CompositeData)attributeValue).get(attributePath.get(pathIdx));
                            else {
                                attributeValue = null;
                                break;
                            }
                        }
                    }

                    if (multipleResults)
                        ((Object[])allAttrValues[itemIdx])[resultIdx] = attributeValue;
                    else
                        allAttrValues[itemIdx] = attributeValue;      // simple
                }
            }
            catch (final Exception ignored) {
                // not there or not available -- ignored (assume no attributes)
            }
        }
    }

    /**
     * MBeanAttributeInfo comparator singleton
     */
    private static final class MBeanAttributeInfoComparator implements Comparator<MBeanAttributeInfo> {
        /**
         * Singleton instance
         */
        static final MBeanAttributeInfoComparator instance = new MBeanAttributeInfoComparator();
        
        /**
         * MBeanAttributeInfo comparison for sorting MBeanAttributeInfo instances by the attribute name
         */
        @Override
        public int compare(final MBeanAttributeInfo attr1, final MBeanAttributeInfo attr2) {
            // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones.
            return (attr1.getName().compareTo(attr2.getName()));
        }
    }

    /**
     * (MBean operation) Inserts an information item reference at the specified index in the information item list
     *
     * @param index to insert the information item
     * @param objectName of the MBean to target (must not be <code>null</code>)
     * @param attributeName of the MBean (or "*" for all attributes)
     * @param itemName to associate with this item
     * @throws NullPointerException if <code>objectName</code> is <code>null</code>
     */
    @Override
    public void insertInfoItem(final int index, final ObjectName objectName, final String attributeName, final String itemName) {
        insertInfoItem(index, objectName, attributeName, itemName, false);
    }

    /**
     * <b>For internal, subclass use only.</b><br><br>
     * Inserts an information item reference at the specified index in the information item list, allowing or disallowing a <code>null</code> <code>objectName</code>
     * <p>Note that an item whose <code>objectName</code> is <code>null</code> uses the default object name supplied when the data is fetched</p>
     *
     * @param index to insert the information item
     * @param objectName of the MBean to target
     * @param attributeName of the MBean (or "*" for all attributes)
     * @param itemName to associate with this item
     * @param allowImplicitTarget <code>true</code> to allow a <code>null</code> <code>objectName</code>, <code>false</code> to disallow
     * @throws NullPointerException if <code>objectName</code> is <code>null</code> and is not allowed
     */
    protected void insertInfoItem(final int index, final ObjectName objectName, final String attributeName, final String itemName, final boolean allowImplicitTarget) {
        // implicit target?
        if (!allowImplicitTarget && objectName == null)
            throw (new NullPointerException(RESOURCE.getString("38")));

        final Item item = new Item();
        item.mbeanObjectName = objectName;
        // Here the attribute name falls back to "*", unlike setMBeanAttributeName, which falls
        // back to null.
        item.mbeanAttributeName = MBeanUtilities.cleanupString(attributeName, ALL_ATTRIBUTES_STRING);
        item.displayName = MBeanUtilities.cleanupString(itemName, null);

        synchronized (items) {
            // Valid indices are 0 to size. Any other index throws IndexOutOfBoundsException.
            items.add(index, item);
        }
    }

    /**
     * (MBean operation) Add an information item reference to the information item list
     *
     * @param objectName of the MBean to target (must not be <code>null</code>)
     * @param attributeName of the MBean (or "*" for all attributes)
     * @param itemName to associate with this item
     * @throws NullPointerException if <code>objectName</code> is <code>null</code>
     */
    @Override
    public void addInfoItem(final ObjectName objectName, final String attributeName, final String itemName) {
        addInfoItem(objectName, attributeName, itemName, false);
    }

    /**
     * <b>For internal, subclass use only.</b><br><br>
     * Add an information item reference to the information item list, allowing or disallowing a <code>null</code> <code>objectName</code>
     * <p>Note that an item whose <code>objectName</code> is <code>null</code> uses the default object name supplied when the data is fetched</p>
     *
     * @param objectName of the MBean to target
     * @param attributeName of the MBean (or "*" for all attributes)
     * @param itemName to associate with this item
     * @param allowImplicitTarget <code>true</code> to allow a <code>null</code> <code>objectName</code>, <code>false</code> to disallow
     * @throws NullPointerException if <code>objectName</code> is <code>null</code> and is not allowed
     */
    protected void addInfoItem(final ObjectName objectName, final String attributeName, final String itemName, final boolean allowImplicitTarget) {
        synchronized (items) {
            // The lock is held across size() and the insert so no other thread can change the size
            // in between. The nested synchronized block in insertInfoItem re-enters the same
            // monitor.
            insertInfoItem(items.size(), objectName, attributeName, itemName, allowImplicitTarget);
        }
    }

    /**
     * (MBean operation) Changes the display name of the information item reference at the specified index in the information list
     */
    @Override
    public void changeInfoItemDisplayName(final int index, final String displayName) {
        final String newName = MBeanUtilities.cleanupString(displayName, null);
        final Item item;
        synchronized (items) {
            // The item is read under the lock, but the volatile write happens outside it. If the
            // item is removed in between, the change is lost along with it.
            item = items.get(index);
        }
        item.displayName = newName;
    }

    /**
     * (MBean operation) Removes the information item reference at the specified index from the information list
     */
    @Override
    public void removeInfoItem(final int index) {
        synchronized (items) {
            // Items after the index shift down by one, so indices held by clients change.
            items.remove(index);
        }
    }

    /**
     * (MBean operation) Removes all information item references from the information list
     */
    @Override
    public void removeInfoItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * (Deprecated) Returns the class name of the first custom delegate factory or <code>null</code> if none exists
     */
    @Override
    @Deprecated
    public String getCustomDelegateFactoryClass() {
        final InfoDelegateFactory factory = getCustomDelegateFactory();
        return (factory != null ? factory.getClass().getName() : null);
    }

    /**
     * (Deprecated) Sets the custom delegate factory by class name, replacing any existing factories
     */
    @Override
    @Deprecated
    public void setCustomDelegateFactoryClass(final String classname) throws ClassCastException, ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        setCustomDelegateFactoryClass(classname, InfoDelegateFactory.class);
    }

    /**
     * (Deprecated) Sets the custom delegate factory by class name, replacing any existing factories;
     * the class must be assignable to the given required type (if any)
     */
    @Deprecated
    protected synchronized void setCustomDelegateFactoryClass(final String classname, final Class requiredType) throws ClassCastException, 
            ClassNotFoundException, IllegalAccessException, InstantiationException {
        // defaulting
        final String newClassname = MBeanUtilities.cleanupString(classname, null);
        // Compared against the class of the first factory only.
        final String oldClassname = getCustomDelegateFactoryClass();
        
        InfoDelegateFactory factory;
        if (newClassname != null) {
            // type validation if necessary, ignored if no change
            final Class newClass = Class.forName(newClassname);
            // The type check runs before the no-change test, so a mismatched class throws even if
            // it is already installed.
            if (requiredType != null && !requiredType.isAssignableFrom(newClass))
                throw (new ClassCastException(MBeanUtilities.formatMessage(RESOURCE.getString("62"), newClassname, requiredType.getName())));
            
            if (newClassname.equals(oldClassname))
                return;
                
            // Requires an accessible no-arg constructor.
            factory = (InfoDelegateFactory)newClass.newInstance();
        }
        else {
            // ignored if no change
            if (oldClassname == null)
                return;

            // clear
            factory = null;
        }
        
        setCustomDelegateFactory(factory);
    }

    /**
     * (Deprecated) Returns the first custom delegate factory or <code>null</code> if none exists
     */
    @Deprecated
    public synchronized InfoDelegateFactory<T> getCustomDelegateFactory() {
        // Which factory counts as "first" depends on the children's iteration order.
        final Iterator<InfoDelegateFactory<T>> iter = delegateFactorySupport.getChildren().iterator();
        return (iter.hasNext() ? iter.next() : null);
    }

    /**
     * (Deprecated) Sets the (only) custom delegate factory, or clears all factories when <code>null</code>
     */
    @Deprecated
    public synchronized void setCustomDelegateFactory(final InfoDelegateFactory<T> factory) {
        final Map<String, InfoDelegateFactory<T>> factoryMap;
        // Keyed by class name, replacing every existing factory.
        if (factory != null)
            factoryMap = Collections.singletonMap(factory.getClass().getName(), factory);
        else
            factoryMap = null;
        
        delegateFactorySupport.setChildMap(factoryMap);
    }

    /**
     * (Deprecated) Returns the first custom delegate or <code>null</code> if none exists
     */
    @Deprecated
    public T getCustomDelegate() {
        final InfoDelegateFactory<T> factory = getCustomDelegateFactory();
        return (factory != null ? factory.getDelegate() : null);
    }

    @Override
    protected void onInit() {
        super.onInit();
        delegateFactorySupport.onInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegateFactorySupport.onStart();
    }

    @Override
    protected void onStop() {
        // Children are stopped before this MBean and destroyed before it, the reverse of onInit
        // and onStart.
        delegateFactorySupport.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        delegateFactorySupport.onDestroy();
        super.onDestroy();
    }

    /**
     * Support for the custom delegate factory
     */
    private final NamedChildSupport<InfoDelegateFactory<T>> delegateFactorySupport;
}
