/*
 * Exposes one management bean that bundles diagnostic operations for the local MBean server and
 * JVM: batch reads, writes and invocations over MBeans matched by name patterns, class-loader
 * resource listing and checksumming, text-file tailing and searching, full stack traces, heap-dump
 * control, and script execution. Batch operations all funnel through visitMBeans, which hands each
 * matched name to a per-call lambda. Every XML dump is built by an XmlOrXsltOutputter subclass and
 * written to one sink: a string array, gzipped bytes, a file, e-mail or the support transport.
 * onStart starts a periodic deadlock check that emits notifications through a shared broadcaster,
 * and onStop stops it.
 */
package wt.jmx.core.mbeans;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.StandardMBean;
import wt.jmx.core.XMLDumper;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.log4j.LogR;
import wt.log4j.jmx.LogWriter;
import wt.logs.LogsDirViewer;
import wt.util.JvmIdUtils;

/**
 * Management interface for classes which dump various information.
 */
public final class Dumper extends SelfAwareMBean implements DumperMBean, NotificationEmitter {

/* ---------------------------------------------------------------- */

    private static final String CLASSNAME = Dumper.class.getName();

    /**
     * The suffix appended to the base name for this MBean's ObjectName.
     */
    public static final String[][] OBJECT_NAME_POSTFIX = new String[][] {
        new String[] { "wt.subsystem", "Dumper" },
    };

    /**
     * Messages and descriptions are looked up by numeric key in this bundle. Class initialisation
     * fails if any key used in the static blocks below is absent.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Stack traces, comments, heap dumps and script output each get a child logger so their output
     * can be routed or silenced on its own.
     */
    private static final Logger stackTraceLogger = LogR.getLogger(CLASSNAME + ".stacktraces");
    private static final Logger commentLogger = LogR.getLogger(CLASSNAME + ".comments");
    private static final Logger heapDumpLogger = LogR.getLogger(CLASSNAME + ".heapdumps");
    private static final Logger scriptStdoutLogger = LogR.getLogger(CLASSNAME + ".script.stdout");
    private static final Logger scriptStderrLogger = LogR.getLogger(CLASSNAME + ".script.stderr");

    /**
     * Describes the single notification type that sendNotification emits. getNotificationInfo
     * hands this shared array to callers.
     */
    private static final MBeanNotificationInfo[] NOTIFICATION_INFO = new MBeanNotificationInfo[] {
        new MBeanNotificationInfo(
            new String[] { DEADLOCK_DETECTED_NOTIF_TYPE },
            Notification.class.getName(),
            RESOURCE.getString("104")
        ),
    };

    /**
     * Item names of the checkResources result. The order must match the description and type
     * arrays in the static block below and the value array built in checkResources.
     */
    private static final String[] CHECK_RESOURCE_DATA_TYPE_ITEMS = new String[] {
        "url",
        "lastModified",
        "size",
        "crc"
    };

    private static final CompositeType CHECK_RESOURCE_DATA_TYPE;

    static {
        try {
            // Any OpenDataException here is rethrown as ExceptionInInitializerError, which leaves
            // the whole class unusable rather than half-initialised.
            CHECK_RESOURCE_DATA_TYPE = new CompositeType(
                CLASSNAME + ".checkResourceData",
                RESOURCE.getString("99"),
                CHECK_RESOURCE_DATA_TYPE_ITEMS,
                new String[] {
                    RESOURCE.getString("100"),
                    RESOURCE.getString("101"),
                    RESOURCE.getString("102"),
                    RESOURCE.getString("103")
                },
                new OpenType[] {
                    SimpleType.STRING,
                    SimpleType.DATE,
                    SimpleType.LONG,
                    SimpleType.LONG
                }
            );
        }
        catch (OpenDataException e) {
            logger.error("Could not create CHECK_RESOURCE_DATA_TYPE", e);
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final ObjectName HOTSPOT_DIAGNOSTIC_OBJECTNAME;

    static {
        try {
            // Every heap-dump option getter and setter, and dumpHeapStatic, invokes operations on
            // the diagnostic MBean registered under this name.
            HOTSPOT_DIAGNOSTIC_OBJECTNAME = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
        }
        catch (MalformedObjectNameException e) {
            logger.error("Could not create HotSpotDiagnostic ObjectName", e);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Used as the parameter-type entry in MBeanServer.invoke signatures for String arguments.
     */
    private static final String STRING_CLASS_NAME = String.class.getName();
    /**
     * Shared by all instances so each stack-trace file written in this JVM gets a distinct suffix,
     * starting at 1.
     */
    private static final AtomicLong stackTraceSequence = new AtomicLong();
    private static final String lineSeparator = System.lineSeparator();
    private static final Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Static, not per instance, so heap dumps requested through any Dumper or through the static
     * entry point run one at a time.
     */
    private static final Object dumpHeapStaticLock = new Object();

    private static final File TEMP_DIR;

    static {
        // Stays null unless the wt.temp property names an existing directory. A null TEMP_DIR
        // makes File.createTempFile use the platform default temp directory.
        File tmpDir = null;
        String tmpTemp = MBeanUtilities.getProperties().getProperty("wt.temp");
        if (tmpTemp != null) {
            File dir = new File(tmpTemp);
            if (dir.isDirectory()) {
                tmpDir = dir;
            }
        }
        TEMP_DIR = tmpDir;
    }

    private static final Map<String, String> MIME_TYPE_TO_EXT_MAP;

    static {
        // Keys are bare MIME types without parameters. getExtensionForMimeType strips any ";..."
        // suffix before the lookup and falls back to ".xml" or ".txt" for unlisted types.
        MIME_TYPE_TO_EXT_MAP = MBeanUtilities.newHashMap(4, 0.75f);
        MIME_TYPE_TO_EXT_MAP.put("text/plain", ".txt");
        MIME_TYPE_TO_EXT_MAP.put("text/xml", ".xml");
        MIME_TYPE_TO_EXT_MAP.put("text/html", ".html");
        MIME_TYPE_TO_EXT_MAP.put("text/xhtml", ".html");
    }

    /**
     * Tracks the running Dumper so getInstance can find it. onStart marks the instance ready and
     * onStop marks it unready.
     */
    private static final MBeanLookupSupport<Dumper> lookupSupport = new MBeanLookupSupport<Dumper>(Dumper.class);

/* ---------------------------------------------------------------- */

    /**
     * Factory method to create a <code>Dumper</code> instance
     * for the MBean "interface".
     * @return A new instance of <code>Dumper</code>.
     */
    public static Dumper newDumper() {
        // The constructor's checked exception is rethrown unchecked so this factory can be used
        // where checked exceptions are not allowed.
        Dumper result = null;

        try {
            result = new Dumper();
        }
        catch (NotCompliantMBeanException ex) {
            // Should never happen, but:
            throw new IllegalArgumentException(ex);
        }

        return result;
    }

/* ---------------------------------------------------------------- */

    /**
     * Default constructor.
     * @throws NotCompliantMBeanException
     */
    public Dumper() throws NotCompliantMBeanException {
        // DumperMBean is passed as the management interface the base class exposes.
        super(DumperMBean.class);
    }

/* ---------------------------------------------------------------- */

    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX;
    }

/* ---------------------------------------------------------------- */

    public String getDefaultXsltStylesheetURL() {
        // Resolves the configured stylesheet name through MBeanUtilities.getAppropriateURL. It
        // returns null when no URL can be formed, and cleanupXsltString then passes that null on.
        URL url = MBeanUtilities.getAppropriateURL(defaultXsltStylesheet);
        return (url != null) ? url.toString() : null;
    }

/* ---------------------------------------------------------------- */

    public String getDefaultXsltStylesheet() {
        return defaultXsltStylesheet;
    }

/* ---------------------------------------------------------------- */

    public void setDefaultXsltStylesheet(String stylesheet) {
        // The cleaned value goes straight into a volatile field, so a change takes effect on the
        // next dump from any thread.
        defaultXsltStylesheet = MBeanUtilities.cleanupString(stylesheet, null);
    }

/* ---------------------------------------------------------------- */

    private static interface MBeanVisitor<ValueType> {
        /**
         * The index is the position of the matched pattern, so a lambda can pick per-pattern
         * arguments out of parallel arrays. Throwing InstanceNotFoundException makes visitMBeans
         * skip that MBean instead of recording a value.
         */
        public ValueType visit(
            MBeanServer mbs, ObjectName objectName, int index)
            throws InstanceNotFoundException;
    }

/* ---------------------------------------------------------------- */

    private static <ValueType> Map<ObjectName, ValueType>[] visitMBeans(
        ObjectName[] objectNamePatterns,
        QueryExp[] queries,
        MBeanVisitor<ValueType> visitor)
    {
        // The result has one map per pattern, in pattern order. When queries is non-null it is
        // read at the same indexes, so it must be at least as long as objectNamePatterns.
        if (objectNamePatterns == null)
            throw new NullPointerException("objectNamePatterns cannot be null");

        MBeanServer mbs = MBeanRegistry.getMBeanServer();

        int len = objectNamePatterns.length;
        // A generic array cannot be created directly, so a raw Map array is made and used as the
        // typed array.
        Map<ObjectName, ValueType>[] resultArray = new Map[len];
        for (int i = 0; i < len; ++i) {
            // A null query matches every name the pattern matches.
            Set<ObjectName> objectNames = mbs.queryNames(
                objectNamePatterns[i],
                (queries != null) ? queries[i] : null
            );

            /* Avoid lots of objects and memory allocations in the very
             * common case when there are either no matching MBeans or
             * only one.  But make sure the Map preserves null values,
             * so if the visitor decides to return null, make sure we
             * respect that it can return null.
             */
            Map<ObjectName, ValueType> result;
            int objectNamesSize = objectNames.size();
            if (objectNamesSize == 0)
                result = Collections.emptyMap();
            else {
                // HashMap accepts null values, which matters because visitors return null for
                // MBeans with no usable data.
                result = MBeanUtilities.newHashMap(objectNamesSize, 0.6f);
                for (ObjectName objectName : objectNames) {
                    ValueType value;
                    try {
                        value = visitor.visit(mbs, objectName, i);
                    }
                    catch (InstanceNotFoundException notFound) {
                        // The MBean is no longer registered; skip it.
                        continue;
                    }
                    result.put(objectName, value);
                }
                // Compacts the map after visiting. For example, if three names matched and two
                // were unregistered meanwhile, one entry is left and a singleton map replaces the
                // HashMap. The empty and singleton maps are immutable, so callers must not modify
                // the returned maps.
                int resultSize = result.size();
                if (resultSize == 0)
                    result = Collections.emptyMap();
                else
                if (resultSize == 1) {
                    Map.Entry<ObjectName, ValueType> entry =
                        result.entrySet().iterator().next();
                    result = Collections.singletonMap(
                        entry.getKey(),
                        entry.getValue()
                    );
                }
            }

            // Patterns with no matches still get an empty map, so the array length always equals
            // objectNamePatterns.length.
            resultArray[i] = result;
        }

        return resultArray;
    }

/* ---------------------------------------------------------------- */

    public MBeanInfo getMBeanInfo(ObjectName objectName)
        throws InstanceNotFoundException,
            IntrospectionException,
            ReflectionException
    {
        // Single-MBean form that goes straight to the server, so unlike the batch form an
        // unregistered name raises InstanceNotFoundException.
        return MBeanRegistry.getMBeanServer().getMBeanInfo(objectName);
    }

/* ---------------------------------------------------------------- */

    public Map<ObjectName, MBeanInfo>[] getMBeanInfos(
        ObjectName[] objectNamePatterns, QueryExp[] queries)
    {
        // Unregistered MBeans are left out of the maps. MBeans whose info cannot be introspected
        // appear with a null value, which the caller must handle.
        return visitMBeans(
            objectNamePatterns,
            queries,
            (mbs, objectName, index) -> {
                try {
                    return mbs.getMBeanInfo(objectName);
                }
                catch (IntrospectionException | ReflectionException ex) {
                    // Record a null entry for this MBean
                }
                return null;
            }
        );
    }

/* ---------------------------------------------------------------- */

    public Map<ObjectName, AttributeList>[] getAttributes(
        ObjectName[] objectNamePatterns,
        QueryExp[] queries,
        String[][] attributeNames)
    {
        return visitMBeans(
            objectNamePatterns,
            queries,
            (mbs, objectName, index) -> {
                // With no attributeNames array at all, every matched MBean maps to null and no
                // attributes are read.
                if (attributeNames == null) {
                    return null;
                }

                String[] attrs = attributeNames[index];
                try {
                    // A null name list for one pattern means "all readable attributes", taken
                    // fresh from each MBean's own info.
                    if (attrs == null) {
                        attrs = AttributeListWrapper.getNamesOfReadableAttributes(
                            mbs.getMBeanInfo(objectName));
                    }
                    return mbs.getAttributes(objectName, attrs);
                }
                catch (InstanceNotFoundException | VirtualMachineError ex) {
                    // A vanished MBean gets skipped by visitMBeans();
                    // VM errors must always propagate.
                    throw ex;
                }
                catch (Throwable ex) {
                    // Any other failure leaves an empty AttributeList for this MBean, so one
                    // failing bean does not abort the whole batch.
                    if (logger.isEnabledFor(Level.WARN))
                        logger.warn(
                            "Failed to get attributes, "
                            + Arrays.toString(attrs)
                            + ", for "
                            + objectName, ex);

                    return new AttributeList(0);
                }
            }
        );
    }

/* ---------------------------------------------------------------- */

    public Map<ObjectName, Object>[] invokeOperations(
        ObjectName[] objectNamePatterns,
        QueryExp[] queries,
        String[] operationNames,
        Object[][] params,
        String[][] signatures)
    {
        // Public entry that places no impact restriction on the operations invoked.
        return invokeOperations(
            objectNamePatterns, queries, operationNames, params, signatures, false);
    }

/* ---------------------------------------------------------------- */

    public Map<ObjectName, Object>[] invokeInfoOperations(
        ObjectName[] objectNamePatterns,
        QueryExp[] queries,
        String[] operationNames,
        Object[][] params,
        String[][] signatures)
    {
        // Same as invokeOperations, except each target operation must be declared with INFO
        // impact, or a SecurityException is recorded for that MBean.
        return invokeOperations(
            objectNamePatterns, queries, operationNames, params, signatures, true);
    }

/* ---------------------------------------------------------------- */

    private static Map<ObjectName, Object>[] invokeOperations(
        ObjectName[] objectNamePatterns,
        QueryExp[] queries,
        String[] operationNames,
        Object[][] params,
        String[][] signatures,
        boolean infoOnly)
    {
        // operationNames, params and signatures are read at the pattern index, so all must be at
        // least as long as objectNamePatterns. Any failure other than not-found or a VM error is
        // stored as the map value, so callers must check whether a value is a Throwable.
        return visitMBeans(
            objectNamePatterns,
            queries,
            (mbs, objectName, index) -> {
                try {
                    String operationName = operationNames[index];
                    String[] signature = signatures[index];
                    // The impact check runs before invoking. A SecurityException or
                    // ReflectionException thrown by it ends up as the map value, not as a thrown
                    // error.
                    if (infoOnly)
                        assertOperationIsInfoOnly(mbs, objectName, operationName, signature);

                    return mbs.invoke(
                        objectName,
                        operationName,
                        params[index],
                        signature);
                }
                catch (InstanceNotFoundException | VirtualMachineError ex) {
                    // A vanished MBean gets skipped by visitMBeans();
                    // VM errors must always propagate.
                    throw ex;
                }
                catch (Throwable ex) {
                    // Just return the exception object
                    return ex;
                }
            }
        );
    }

/* ---------------------------------------------------------------- */

    public Map<ObjectName, AttributeList>[] setAttributes(
        ObjectName[] objectNamePatterns,
        QueryExp[] queries,
        AttributeList[] attributeLists)
    {
        // Each pattern's AttributeList is applied to every MBean it matches. The value is the list
        // of attributes the server reports as set, or an empty list if setting failed.
        return visitMBeans(
            objectNamePatterns,
            queries,
            (mbs, objectName, index) -> {
                try {
                    return mbs.setAttributes(objectName, attributeLists[index]);
                }
                catch (InstanceNotFoundException | VirtualMachineError ex) {
                    // A vanished MBean gets skipped by visitMBeans();
                    // VM errors must always propagate.
                    throw ex;
                }
                catch (Throwable ex) {
                    if (logger.isEnabledFor(Level.WARN))
                        logger.warn("Failed to set attributes for " + objectName, ex);

                    return new AttributeList(0);
                }
            }
        );
    }

/* ---------------------------------------------------------------- */

    public Object invokeInfoOperation(
        ObjectName objectName,
        String name,
        Object[] params,
        String[] signature)
        throws InstanceNotFoundException,
            IntrospectionException,
            MBeanException,
            ReflectionException,
            IOException
    {
        MBeanServer mbs = MBeanRegistry.getMBeanServer();

        // Rejects the call before invoking when the operation is unknown or not declared as INFO
        // impact.
        assertOperationIsInfoOnly(mbs, objectName, name, signature);

        return mbs.invoke(objectName, name, params, signature);
    }

/* ---------------------------------------------------------------- */

    private static void assertOperationIsInfoOnly(
        MBeanServerConnection mbs,
        ObjectName objectName,
        String name,
        String[] signature)
        throws InstanceNotFoundException,
            IntrospectionException,
            ReflectionException,
            IOException
    {
        // Looks up the operation by name and exact parameter types. A missing operation raises
        // ReflectionException wrapping NoSuchMethodException. Any impact other than INFO,
        // including ACTION_INFO and UNKNOWN, raises SecurityException.
        MBeanInfo beanInfo = mbs.getMBeanInfo(objectName);
        MBeanOperationInfo operInfo = findOperationInfo(beanInfo, name, signature);
        if (operInfo == null) {
            throw new ReflectionException(
                new NoSuchMethodException(name),
                MBeanUtilities.formatMessage(RESOURCE.getString("87"), name));
        }
        
        if (operInfo.getImpact() != MBeanOperationInfo.INFO) {
            throw new SecurityException(RESOURCE.getString("86"));
        }
    }

/* ---------------------------------------------------------------- */

    private static MBeanOperationInfo findOperationInfo(
        MBeanInfo beanInfo,
        String name,
        String[] signature)
    {
        // Returns the first declared operation that matches. Overloads with different signatures
        // are told apart by operInfoMatches.
        for (MBeanOperationInfo operInfo : beanInfo.getOperations()) {
            if (operInfoMatches(operInfo, name, signature))
                return operInfo;
        }

        return null;
    }

/* ---------------------------------------------------------------- */

    private static boolean operInfoMatches(
        MBeanOperationInfo operInfo,
        String name,
        String[] signature)
    {
        // name must be non-null, or the equals call throws NullPointerException.
        if (!name.equals(operInfo.getName()))
            return false;

        MBeanParameterInfo[] parmInfoArray = operInfo.getSignature();
        // A null signature counts as zero parameters, so it matches only a no-argument operation.
        int signatureLen = (signature != null) ? signature.length : 0;
        if (parmInfoArray.length != signatureLen)
            return false;

        for (int i = 0; i < signatureLen; ++i) {
            // Types are compared as exact class-name strings. For example, "int" does not match
            // "java.lang.Integer".
            if (!signature[i].equals(parmInfoArray[i].getType()))
                return false;
        }

        return true;
    }

/* ---------------------------------------------------------------- */

    public String[] getResources(String name) throws IOException {
        name = MBeanUtilities.cleanupString(name, null);

        ArrayList<String> urls = new ArrayList<String>();

        // Uses the loader that loaded Dumper, so only resources visible to that loader and its
        // parents are found.
        ClassLoader cl = getClass().getClassLoader();
        Enumeration<URL> resources = cl.getResources(name);
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            urls.add(url.toString());
        }

        return urls.toArray(new String[urls.size()]);
    }

/* ---------------------------------------------------------------- */

    public CompositeData[] checkResources(String name)
        throws IOException, OpenDataException
    {
        // For each URL of the named resource, builds one composite record with url, lastModified,
        // size and crc. Per-URL failures leave the metadata null but still produce a record.
        ArrayList<CompositeData> results = new ArrayList<>();

        name = MBeanUtilities.cleanupString(name, null);

        ClassLoader cl = getClass().getClassLoader();
        Enumeration<URL> resources = cl.getResources(name);
        while (resources.hasMoreElements()) {
            // -1 marks "not known yet" for lastModified and crc. haveInfo stays false if anything
            // below throws.
            boolean haveInfo = false;
            long lastModified = -1;
            long crc = -1;
            long size = 0;
            URL url = resources.nextElement();
            String urlString = url.toString();

            try {
                // For a jar URL, the entry's stored metadata is used so the bytes need not be
                // read. User interaction is disabled before connecting.
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection jarConn =
                        (JarURLConnection) url.openConnection();
                    jarConn.setAllowUserInteraction(false);
                    jarConn.connect();
                    JarEntry jarEntry = jarConn.getJarEntry();
                    lastModified = jarEntry.getTime();
                    crc = jarEntry.getCrc();
                    // The entry size is taken only when the entry also records a CRC. Otherwise
                    // size stays 0 and is counted while streaming below.
                    if (crc != -1)
                        size = jarEntry.getSize();
                }

                // Runs for non-jar URLs and for jar entries without a stored CRC. It reads the
                // whole resource, feeding each chunk to CRC32 and adding its length to size. A
                // lastModified already taken from a jar entry is kept.
                if (crc == -1) {
                    CRC32 crcChecker = new CRC32();
                    InputStream input = MBeanUtilities.getInputStream(url);

                    try {
                        byte[] buffer = new byte [8092];
                        int len;
                        while ((len = input.read(buffer)) != -1) {
                            crcChecker.update(buffer, 0, len);
                            size += len;
                        }
                    }
                    finally {
                        // A close failure is only logged, so the CRC already computed is still
                        // reported.
                        try {
                            input.close();
                        }
                        catch (IOException ex) {
                            logger.warn("Failed to close input stream for " + urlString, ex);
                        }
                    }
                    crc = crcChecker.getValue();

                    if (lastModified == -1)
                        lastModified = MBeanUtilities.getLastModified(url);
                }

                // Reached only when every step above succeeded, so the record below carries real
                // metadata.
                haveInfo = true;
            }
            catch (Exception ex) {
                // Not a big deal.  Don't want to stop processing all URLs just
                // because of one problem.
                logger.debug("Could not check resource " + urlString, ex);
            }

            // lastModified becomes a Date only when known and non-zero. Size and crc are null when
            // any step failed. For example, a plain file URL of 500 bytes gets size 500, its CRC32
            // value, and the date from MBeanUtilities.getLastModified.
            results.add(
                new CompositeDataSupport(
                    CHECK_RESOURCE_DATA_TYPE,
                    CHECK_RESOURCE_DATA_TYPE_ITEMS,
                    new Object[] {
                        urlString,
                        ((haveInfo && lastModified != -1 && lastModified != 0)
                            ? new Date(lastModified)
                            : null),
                        (haveInfo ? size               : null),
                        (haveInfo ? crc                : null)
                    }
                )
            );
        }

        // No matching resource yields null, not an empty array.
        return results.isEmpty() ? null
               : results.toArray(new CompositeData[results.size()]);
    }

/* ---------------------------------------------------------------- */

    public String[] viewTextFile(String urlString, long maxLines, long maxChars)
        throws IOException
    {
        // The cleaned URL string is opened as a reader and only the trailing lines are returned,
        // bounded by maxLines and maxChars.
        return MBeanUtilities.tail(
            MBeanUtilities.getReader(
                MBeanUtilities.cleanupString(urlString, null)),
            maxLines,
            maxChars,
            true);
    }

/* ---------------------------------------------------------------- */

    // Regular expressions recognizing the first line of a new entry in a
    // text file: log4j log lines or XML elements.

    private static final String LOG4J_NEW_ENTRY_REGEXP =
        "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3} .{5} \\[.*\\] .+ - .*";
    /**
     * Matches a line whose first non-blank character is '<' followed by a non-space character. For
     * example, "  <entry>" matches but "< x" does not.
     */
    private static final String XML_NEW_ENTRY_REGEXP =
        "\\s*<\\S.*";
    /**
     * Either alternative marks a line as the start of a new entry, so the default regexp handles
     * both log4j logs and XML files.
     */
    private static final String DEFAULT_NEW_ENTRY_REGEXP =
        "(" + LOG4J_NEW_ENTRY_REGEXP + ")|(" + XML_NEW_ENTRY_REGEXP + ")";

    /**
     * Both fields are volatile because the management interface may set them on one thread while
     * searches and dumps read them on others.
     */
    private volatile String defaultNewEntryRegexp = DEFAULT_NEW_ENTRY_REGEXP;
    private volatile String defaultXsltStylesheet = XMLDumper.DEFAULT_XSLT;

    public String getDefaultNewEntryRegexp() {
        return defaultNewEntryRegexp;
    }

    public void setDefaultNewEntryRegexp(String defaultNewEntryRegexp) {
        this.defaultNewEntryRegexp = defaultNewEntryRegexp;
    }

    public String[] searchTextFile(String urlString, String check, boolean numberLines)
        throws IOException
    {
        // This overload does no entry grouping: it passes no new-entry regexp to searchText.
        return MBeanUtilities.searchText(
            MBeanUtilities.getReader(
                MBeanUtilities.cleanupString(urlString, null)),
            check,
            numberLines);
    }

    public String[] searchTextFile(
        String urlString,
        String check,
        String newEntryRegexp,
        boolean numberLines)
        throws IOException
    {
        // Forwards -1 as the maxLines argument of the five-argument overload.
        return searchTextFile(urlString, check, newEntryRegexp, numberLines, -1);
    }

    public String[] searchTextFile(
        String urlString,
        String check,
        String newEntryRegexp,
        boolean numberLines,
        int maxLines)
        throws IOException
    {
        urlString = MBeanUtilities.cleanupString(urlString, null);
        // null, an empty string or the literal "String" all select this instance's current default
        // regexp.
        if (newEntryRegexp == null
            || "".equals(newEntryRegexp)
            || "String".equals(newEntryRegexp)) {
            newEntryRegexp = defaultNewEntryRegexp;
        }

        return MBeanUtilities.searchText(
            MBeanUtilities.getReader(urlString),
            check,
            newEntryRegexp,
            numberLines,
            maxLines);
    }

    /**
     * Static helper that other MBeans use with the same rules as searchTextFile. It falls back to
     * the running Dumper's setting, or to the built-in default when getInstance(context, false)
     * finds no Dumper.
     */
    public static String cleanDefaultNewEntryRegexp(
        StandardMBean context,
        String newEntryRegexp)
    {
        if (newEntryRegexp == null
            || "".equals(newEntryRegexp)
            || "String".equals(newEntryRegexp)) {
            Dumper dumper = getInstance(context, false);
            if (dumper != null)
                newEntryRegexp = dumper.getDefaultNewEntryRegexp();
            else
                newEntryRegexp = DEFAULT_NEW_ENTRY_REGEXP;
        }
        return newEntryRegexp;
    }

/* ---------------------------------------------------------------- */

    public void emailFile(String urlString, String addresses, String subject, boolean zipped)
        throws IOException
    {
        // The Emailer is looked up with required set to true for each call and does the actual
        // work.
        Emailer.getInstance(this, true)
            .emailFile(urlString, addresses, subject, zipped);
    }

    public void emailTextFile(
        String urlString,
        String addresses,
        String subject,
        long maxLines,
        long maxChars)
        throws IOException
    {
        Emailer.getInstance(this, true)
            .emailTextFile(urlString, addresses, subject, maxLines, maxChars);
    }

/* ---------------------------------------------------------------- */

    private final class DeadlockChecker implements Runnable {
        /**
         * Inner class so run() can call the enclosing Dumper's sendNotification. A notification
         * goes out only when MBeanUtilities reports a non-null array of deadlocked thread IDs.
         */
        DeadlockChecker() {
        }

        public void run() {
            long[] threadIds = MBeanUtilities.getDeadlockedThreadIds();
            if (threadIds != null)
                sendNotification(threadIds);
        }
    }

    /**
     * The periodic task is created with interval 0. createTask supplies a new DeadlockChecker, and
     * the interval is changed later through the setter below.
     */
    private final PeriodicTaskSupport deadlockChecker =
        new PeriodicTaskSupport(CLASSNAME + ".deadlockChecker", 0) {
            protected final Runnable createTask() {
                return new DeadlockChecker();
            }
        };

    public int getDeadlockCheckIntervalSeconds() {
        return deadlockChecker.getTaskIntervalSeconds();
    }

    public void setDeadlockCheckIntervalSeconds(int intervalSeconds) {
        deadlockChecker.setTaskIntervalSeconds(intervalSeconds);
    }

    /**
     * Checks on demand and returns the result straight to the caller, sending no notification.
     */
    public long[] getDeadlockedThreadIds() {
        return MBeanUtilities.getDeadlockedThreadIds();
    }

/* ---------------------------------------------------------------- */

    public String[] getFullStackTrace() {
        return MBeanUtilities.getFullStackTraceAsStringArray();
    }

/* ---------------------------------------------------------------- */

    public String[] dumpFullStackTrace() {
        // Returns exactly what getFullStackTrace returns. It exists under a second name for the
        // management interface.
        return MBeanUtilities.getFullStackTraceAsStringArray();
    }

/* ---------------------------------------------------------------- */

    public void dumpFullStackTraceToFile() throws IOException {
        // The trace is captured first, so the file reflects the moment of the call, not the moment
        // of writing.
        String[] stackTrace = MBeanUtilities.getFullStackTraceAsStringArray();
        File dumpDir = null;

        Properties props = MBeanUtilities.getProperties();
        // wt.logs.dir is used only if it is an existing directory. Otherwise dumpDir stays null
        // and the file lands in the process working directory.
        String fsDir = props.getProperty("wt.logs.dir");
        if (fsDir != null) {
            File dumpDir2 = new File(fsDir);
            if (dumpDir2.isDirectory())
                dumpDir = dumpDir2;
        }

        String serviceName = props.getProperty("wt.manager.serviceName");
        if (serviceName == null)
            serviceName = "jvm";

        // If this property is unset, the literal text "null" appears in the file name.
        String startTime = props.getProperty("wt.jvm.startTime.formatted.short");
        int jvmId = JvmIdUtils.getJvmId();

        // For example, service "jvm", JVM id 3 and the second dump in this JVM give "jvm-<start
        // time>-3-stack-2.log".
        String fileName = serviceName
            + '-'
            + startTime
            + '-'
            + jvmId
            + "-stack-"
            + stackTraceSequence.incrementAndGet()
            + ".log";

        File stackTraceFile = new File(dumpDir, fileName);

        // Buffered UTF-8 output, one stack trace line per platform line.
        try(FileOutputStream fileOutput = new FileOutputStream(stackTraceFile);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput, 8192);
            OutputStreamWriter writer = new OutputStreamWriter(bufferedOutput, utf8Charset);
        ) {
            for (String line : stackTrace) {
                writer.write(line);
                writer.write(lineSeparator);
            }
        }
    }

/* ---------------------------------------------------------------- */

    public void logFullStackTrace() {
        // The event is passed to callAppenders directly, so it reaches the appenders without the
        // logger's usual level check. Logger's class name is given as the caller's class for
        // location lookup.
        LoggingEvent event =
            new LoggingEvent(
                Logger.class.getName(),
                stackTraceLogger,
                Level.INFO,
                MBeanUtilities.getFullStackTraceAsString(),
                null);
        stackTraceLogger.callAppenders(event);
    }

/* ---------------------------------------------------------------- */

    public void logComment(String comment) {
        // Same direct delivery as logFullStackTrace. The comment text is the message, with no
        // throwable attached.
        LoggingEvent event =
            new LoggingEvent(
                Logger.class.getName(),
                commentLogger,
                Level.INFO,
                comment,
                null);
        commentLogger.callAppenders(event);
    }

/* ---------------------------------------------------------------- */

    public void emailFullStackTrace(String addresses, String subject)
        throws IOException
    {
        // A null subject or the literal "String" gets the fixed subject "Full Stack Trace".
        subject = MBeanUtilities.cleanupString(subject, null);
        if (subject == null || "String".equals(subject))
            subject = "Full Stack Trace";

        String stackTrace = MBeanUtilities.getFullStackTraceAsString();

        Emailer.getInstance(this, true).sendEmailToAddressesOrList(
            addresses,
            subject,
            new Emailer.SimpleTextProvider(stackTrace));
    }

/* ---------------------------------------------------------------- */

    public boolean isHeapDumpOnOutOfMemoryError()
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        // Instance wrapper so the static logic is reachable through the management interface.
        return isHeapDumpOnOutOfMemoryErrorStatic();
    }

/* ---------------------------------------------------------------- */

    static public boolean isHeapDumpOnOutOfMemoryErrorStatic()
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        return isHeapDumpOnOutOfMemoryErrorStatic(null);
    }

/* ---------------------------------------------------------------- */

    static public boolean isHeapDumpOnOutOfMemoryErrorStatic(
        String[] originHolder)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        // Reads the VM option through the diagnostic MBean. The returned composite carries "value"
        // and "origin" items.
        CompositeData vmOption = (CompositeData) MBeanRegistry.getMBeanServer()
            .invoke(
                HOTSPOT_DIAGNOSTIC_OBJECTNAME,
                "getVMOption",
                new Object[] { "HeapDumpOnOutOfMemoryError" },
                new String[] { STRING_CLASS_NAME }
            );

        if (vmOption == null)
            return false;

        // The optional one-element holder array receives where the option's value came from, or
        // null if the composite has no origin.
        if (originHolder != null) {
            Object origin = vmOption.get("origin");
            originHolder[0] = (origin != null) ? origin.toString() : null;
        }

        Object value = vmOption.get("value");
        // The result is true only when the option value's text is exactly "true".
        return (value != null) ? "true".equals(value.toString()) : null;
    }

/* ---------------------------------------------------------------- */

    public void setHeapDumpOnOutOfMemoryError(boolean enable)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        setHeapDumpOnOutOfMemoryErrorStatic(enable);
    }

/* ---------------------------------------------------------------- */

    static public void setHeapDumpOnOutOfMemoryErrorStatic(boolean enable)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        // setVMOption takes two Strings, so the boolean is sent as "true" or "false".
        MBeanRegistry.getMBeanServer()
            .invoke(
                HOTSPOT_DIAGNOSTIC_OBJECTNAME,
                "setVMOption",
                new Object[] { "HeapDumpOnOutOfMemoryError", (enable ? "true" : "false") },
                new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME }
            );
    }

/* ---------------------------------------------------------------- */

    static public String setupDefaultHeapDumpPath() {
        // Leaves an already non-empty HeapDumpPath untouched and returns it. Otherwise it computes
        // a directory from properties, creates it, and sets it as the VM option.
        String result = null;

        try {
            result = getHeapDumpPathStatic();
            if (null == result) {
                result = getDefaultHeapDumpPathByProperty();
                new File(result).mkdirs();
                setHeapDumpPathStatic(result);
            }
        }
        catch (VirtualMachineError vmErr) {
            // VM errors propagate. Every other failure is logged at debug and turns the result
            // into null.
            throw vmErr;
        }
        catch (Throwable ex) {
            logger.debug("setupDefaultHeapDumpPath failed", ex);
            result = null;
        }

        return result;
    }

/* ---------------------------------------------------------------- */

    static String getDefaultHeapDumpPathByProperty() {
        // Fallback order: wt.heapDumps.dir is used as given. Otherwise wt.home or user.home,
        // whichever is first an existing directory, else ".". A "heapDumps" subdirectory is then
        // appended, for example "<wt.home>" + separator + "heapDumps".
        Properties props = MBeanUtilities.getProperties();
        String result = props.getProperty("wt.heapDumps.dir");
        if (result == null) {
            String dir = props.getProperty("wt.home");
            if (dir == null || !(new File(dir).isDirectory())) {
                dir = props.getProperty("user.home");
                if (dir == null || !(new File(dir).isDirectory())) {
                    dir = ".";
                }
            }
            result = dir + File.separatorChar + "heapDumps";
        }
        return result;
    }

/* ---------------------------------------------------------------- */

    public String getHeapDumpPath()
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        return getHeapDumpPathStatic();
    }

/* ---------------------------------------------------------------- */

    static public String getHeapDumpPathStatic()
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        return getHeapDumpPathStatic(null);
    }

/* ---------------------------------------------------------------- */

    static String getHeapDumpPathStatic(String[] originHolder)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        // Same diagnostic-MBean query as the boolean option, but for the dump directory.
        CompositeData vmOption = (CompositeData) MBeanRegistry.getMBeanServer()
            .invoke(
                HOTSPOT_DIAGNOSTIC_OBJECTNAME,
                "getVMOption",
                new Object[] { "HeapDumpPath" },
                new String[] { STRING_CLASS_NAME }
            );

        if (vmOption == null)
            return null;

        if (originHolder != null) {
            Object origin = vmOption.get("origin");
            originHolder[0] = (origin != null) ? origin.toString() : null;
        }

        Object value = vmOption.get("value");
        if (value != null) {
            String result = value.toString();
            // An empty option value is treated as unset, so callers such as
            // setupDefaultHeapDumpPath see null.
            if (result.length() > 0)
                return result;
        }
        return null;
    }

/* ---------------------------------------------------------------- */

    public void setHeapDumpPath(String outputFile)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        setHeapDumpPathStatic(outputFile);
    }

/* ---------------------------------------------------------------- */

    static public void setHeapDumpPathStatic(String outputFile)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        // Passes outputFile through unchanged as the new value of the VM option.
        MBeanRegistry.getMBeanServer()
            .invoke(
                HOTSPOT_DIAGNOSTIC_OBJECTNAME,
                "setVMOption",
                new Object[] { "HeapDumpPath", outputFile },
                new String[] { STRING_CLASS_NAME, STRING_CLASS_NAME }
            );
    }

/* ---------------------------------------------------------------- */

    public void dumpHeap(String outputFile, boolean live)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        dumpHeapStatic(outputFile, live);
    }

/* ---------------------------------------------------------------- */

    static public void dumpHeapStatic(String outputFile, boolean live)
        throws InstanceNotFoundException, MBeanException, ReflectionException
    {
        synchronized(dumpHeapStaticLock) {

            // A relative name is resolved against the HeapDumpPath option when that is set. For
            // example, "a.hprof" with HeapDumpPath "dumps" becomes "dumps" + separator +
            // "a.hprof". Absolute names, null, and relative names with no option set pass through
            // unchanged.
            if (outputFile != null && !(new File(outputFile).isAbsolute())) {
                String outputDir = getHeapDumpPathStatic();
                if (outputDir != null)
                    outputFile = new File(outputDir, outputFile).toString();
            }

            if (heapDumpLogger.isInfoEnabled())
                heapDumpLogger.info("Performing heap dump to " + outputFile + " ...");

            // Log any failure, then rethrow it unchanged.
            try {
                // The boolean live flag is passed as a primitive in the signature, matching the
                // diagnostic MBean's dumpHeap(String, boolean).
                MBeanRegistry.getMBeanServer()
                    .invoke(
                        HOTSPOT_DIAGNOSTIC_OBJECTNAME,
                        "dumpHeap",
                        new Object[] { outputFile, live },
                        new String[] { STRING_CLASS_NAME, boolean.class.getName() }
                    );
            }
            catch (Throwable ex) {
                // Logs the failure, then rethrows the same exception so the caller sees it as
                // thrown. The precise rethrow keeps the declared throws clause valid.
                heapDumpLogger.error("Failed to dump heap to " + outputFile);
                throw ex;
            }

            if (heapDumpLogger.isInfoEnabled())
                heapDumpLogger.info("Completed heap dump to " + outputFile);
        }
    }

/* ---------------------------------------------------------------- */

    public String[] dumpAllMBeans() throws SAXException {
        // No stylesheet and no transformation: the raw XML of every MBean, one array element per
        // line.
        return dumpToStringArray(new AllMBeansAsXml(null, false));
    }

/* ---------------------------------------------------------------- */

    public byte[] dumpAllMBeansToGzippedBytes(String styleUrl, boolean styleIsXslt)
        throws IOException, SAXException
    {
        styleUrl = cleanupXsltString(styleUrl);
        // The stylesheet name is cleaned to the default URL first, then the shared gzip path
        // produces the bytes.
        return dumpMBeansToGzippedBytes(new AllMBeansAsXml(styleUrl, styleIsXslt));
    }

/* ---------------------------------------------------------------- */

    private static abstract class XmlOrXsltOutputter {
        private final String xslt;
        private final boolean transformNow;
        private final TransformerHandler transformHandler;

        /**
         * When transformNow is set, the transformer handler is built here, so getMimeType can
         * report the transformed output type before anything is written.
         */
        XmlOrXsltOutputter(String xslt, boolean transformNow) throws SAXException {
            this.xslt = xslt;
            this.transformNow = transformNow;
            this.transformHandler = transformNow
                                    ? XMLDumper.getTransformerHandler(xslt)
                                    : null;
        }

        /**
         * The MIME type comes from the transformer handler, which is null when no transformation
         * is done here.
         */
        final String getMimeType() {
            return XMLDumper.getOutputMimeTypeWithEncoding(transformHandler);
        }

        final void output(Writer writer) throws SAXException {
            ContentHandler handler;
            // The output target must be set on the transformer handler before the dump sends it
            // any events.
            if (transformHandler != null) {
                transformHandler.setResult(new StreamResult(writer));
                handler = transformHandler;
            }
            else
                handler = XMLDumper.getSerializer(writer, true, xslt, transformNow);

            outputToSerializer(handler);
        }

        final void output(OutputStream output) throws SAXException {
            ContentHandler handler;
            if (transformHandler != null) {
                transformHandler.setResult(new StreamResult(output));
                handler = transformHandler;
            }
            else
                handler = XMLDumper.getSerializer(output, true, xslt, transformNow);

            outputToSerializer(handler);
        }

        /**
         * Subclasses only choose which MBeans to emit. Serialisation and transformation stay in
         * the base class.
         */
        abstract void outputToSerializer(ContentHandler handler) throws SAXException;
    }

/* ---------------------------------------------------------------- */

    private static final class AllMBeansAsXml extends XmlOrXsltOutputter {
        AllMBeansAsXml(String xslt, boolean transformNow) throws SAXException {
            super(xslt, transformNow);
        }

        void outputToSerializer(ContentHandler handler) throws SAXException {
            XMLDumper.dumpAllMBeansToXml(handler);
        }
    }

/* ---------------------------------------------------------------- */

    private static class MBeansAsXml extends XmlOrXsltOutputter {
        private final Collection<ObjectName> objectNames;

        MBeansAsXml(Collection<ObjectName> objectNames, String xslt, boolean transformNow)
            throws SAXException
        {
            super(xslt, transformNow);
            this.objectNames = objectNames;
        }

        final void outputToSerializer(ContentHandler handler) throws SAXException {
            // Emits only the names fixed at construction, so MBeans registered later are not
            // included.
            XMLDumper.dumpMBeansToXml(handler, objectNames);
        }
    }

/* ---------------------------------------------------------------- */

    private static final class MatchingMBeansAsXml extends MBeansAsXml {
        MatchingMBeansAsXml(ObjectName pattern, String xslt, boolean transformNow) throws SAXException {
            // The pattern is resolved to concrete names once, in the constructor, not when output
            // is written.
            super(XMLDumper.getMatchingObjectNames(pattern), xslt, transformNow);
        }
    }

/* ---------------------------------------------------------------- */

    private String[] dumpToStringArray(final XmlOrXsltOutputter outputter)
        throws SAXException
    {
        // The output is produced on a separate thread and read back line by
        // line through a pipe.

        try {
            // A pipe needs its writer and reader on different threads, or writing would block once
            // the pipe buffer fills. So the outputter runs on a worker thread while this thread
            // reads lines.
            PipedReader pipedReader = new PipedReader();
            try (BufferedReader reader = new BufferedReader(pipedReader)) {
                final PipedWriter pipedWriter = new PipedWriter(pipedReader);
                final AtomicReference<Exception> exceptionHolder = new AtomicReference<Exception>();
                Thread worker = new Thread(
                    () -> {
                        try {
                            try {
                                outputter.output(pipedWriter);
                                pipedWriter.flush();
                            }
                            finally {
                                // The writer is closed even on failure, so readLine reaches end of
                                // stream and the loop below ends.
                                pipedWriter.close();
                            }
                        }
                        catch (Exception ex) {
                            // A failure on the worker is parked here and rethrown on the calling
                            // thread after join.
                            exceptionHolder.set(ex);
                        }
                    },
                    CLASSNAME + ".dumpToStringArray"
                );
                worker.start();

                ArrayList<String> results = new ArrayList<>();
                String line = null;

                while ((line = reader.readLine()) != null)
                    results.add(line);

                // join ensures the worker has finished before exceptionHolder is read, so a
                // failure that ended the stream is not missed.
                worker.join();
                Exception ex = exceptionHolder.get();
                if (ex != null)
                    throw ex;

                return results.toArray(new String[results.size()]);
            }
        }
        catch (Exception ex) {
            // SAXException passes through as is. Anything else, including an InterruptedException
            // from join, is wrapped in a SAXException.
            if (ex instanceof SAXException)
                throw (SAXException) ex;
            throw new SAXException(ex);
        }
    }

/* ---------------------------------------------------------------- */

    public void sendAllMBeansToSupport(
        long callNumber, String description)
        throws Exception
    {
        sendAllMBeansToSupport(callNumber, description, null);
    }

/* ---------------------------------------------------------------- */

    public void sendAllMBeansToSupport(
        long callNumber, String description, String dumpFileName)
        throws Exception
    {
        // The bundled stylesheet is applied here, with transformNow true, so the support package
        // holds transformed output.
        XmlOrXsltOutputter outputter = new AllMBeansAsXml(
            "wt/jmx/core/defaultMBeanDumpStyle.xsl", true);
        sendMBeansToSupport(callNumber, description, dumpFileName, outputter);
    }

/* ---------------------------------------------------------------- */

    public void sendMBeansToSupport(
        long callNumber,
        String description,
        String dumpFileName,
        ObjectName objectNamePattern)
        throws Exception
    {
        // Matching MBeans are resolved when this outputter is created, then sent with the same
        // bundled stylesheet.
        XmlOrXsltOutputter outputter = new MatchingMBeansAsXml(
            objectNamePattern,
            "wt/jmx/core/defaultMBeanDumpStyle.xsl",
            true);
        sendMBeansToSupport(callNumber, description, dumpFileName, outputter);
    }

/* ---------------------------------------------------------------- */

    public void sendMBeansToSupport(
        long callNumber,
        String description,
        String dumpFileName,
        ObjectName[] objectNames)
        throws Exception
    {
        XmlOrXsltOutputter outputter = new MBeansAsXml(
            Arrays.asList(objectNames),
            "wt/jmx/core/defaultMBeanDumpStyle.xsl",
            true);
        sendMBeansToSupport(callNumber, description, dumpFileName, outputter);
    }

/* ---------------------------------------------------------------- */

    private void sendMBeansToSupport(
        long callNumber,
        String description,
        String dumpFileName,
        XmlOrXsltOutputter outputter)
        throws Exception
    {
        // A description of "String" counts as none. The file name defaults to "mbeans" when absent
        // or "String".
        description = MBeanUtilities.cleanupString(description, null);
        if ("String".equals(description))
            description = null;

        dumpFileName = MBeanUtilities.cleanupString(dumpFileName, null);
        if ("String".equals(dumpFileName))
            dumpFileName = null;
        if (dumpFileName == null)
            dumpFileName = "mbeans";

        String mimeType = outputter.getMimeType();
        // For example, a transformed type of "text/html; charset=UTF-8" gives entry "mbeans.html"
        // inside a transport file named "mbeans.html.zip".
        dumpFileName += getExtensionForMimeType(mimeType);

        Transport supportTransport = TransportFactory.getSupportTransport();

        Map<String, String> attrs = Transport.createAttributes(
            callNumber, description);
        attrs.put("Filename", dumpFileName + ".zip");
        // The zip stream is declared after the transport stream, so it closes first and its
        // central directory is written before the transport stream closes.
        try(OutputStream outputStream = supportTransport.getOutputStream(attrs);
            ZipOutputStream zipOutput = new ZipOutputStream(outputStream);
        ) {
            if (description != null)
                zipOutput.setComment(description);
            ZipEntry zipEntry = new ZipEntry(dumpFileName);
            zipEntry.setTime(System.currentTimeMillis());
            zipOutput.putNextEntry(zipEntry);
            outputter.output(zipOutput);
            zipOutput.closeEntry();
        }
    }

/* ---------------------------------------------------------------- */

    public void sendLogsDirsToSupport(
        long callNumber,
        String description,
        int maxAgeInDays,
        int minAgeInDays,
        String fileRegexp)
        throws Exception
    {
        sendLogsDirsToSupport(
            callNumber, description, maxAgeInDays, minAgeInDays, fileRegexp, null);
    }

/* ---------------------------------------------------------------- */

    public void sendLogsDirsToSupport(
        long callNumber,
        String description,
        int maxAgeInDays,
        int minAgeInDays,
        String fileRegexp,
        String[] foldersToSkip)
        throws Exception
    {
        // Every viewer not skipped is tried even after a failure. Only the first exception is
        // rethrown, after the loop, and later ones are only logged.
        Exception firstEx = null;

        for (LogsDirViewer ldv : LogsDirViewer.getInstances()) {
            String name = ldv.getPropertyName();
            // Viewers are skipped by their property name, not by directory path.
            if (contains(foldersToSkip, name))
                continue;

            try {
                ldv.sendFilesToSupport(
                    callNumber,
                    description,
                    true,
                    maxAgeInDays,
                    minAgeInDays,
                    fileRegexp);
            }
            catch (Exception ex) {
                logger.error("Failed to send files for LogsDirViewer, " + name, ex);
                // Continue to process remaining LogsDirViewer's
                if (firstEx == null)
                    firstEx = ex;
            }
        }

        if (firstEx != null)
            throw firstEx;
    }

/* ---------------------------------------------------------------- */

    private static boolean contains(String[] foldersToSkip, String dirName) {
        // A null skip list skips nothing. Matching is exact and case-sensitive.
        if (foldersToSkip == null)
            return false;

        boolean result = false;

        for (String oneOf : foldersToSkip) {
            if (dirName.equals(oneOf)) {
                result = true;
                break;
            }
        }

        return result;
    }

/* ---------------------------------------------------------------- */

    public void emailAllMBeans(String addresses, String subject, boolean zipped)
        throws IOException, SAXException
    {
        // The null stylesheet later becomes the configured default, and styleIsXslt is true.
        emailAllMBeans(addresses, subject, zipped, null, true);
    }

/* ---------------------------------------------------------------- */

    public void emailAllMBeans(
        // @formatter:off
        Emailer emailer,
        String addresses,
        String subject,
        boolean zipped
        // @formatter:on
    ) throws IOException, SAXException {
        emailAllMBeans(emailer, addresses, subject, zipped, null, true);
    }

/* ---------------------------------------------------------------- */

    public void emailAllMBeans(
        String addresses,
        String subject,
        boolean zipped,
        String styleUrl,
        boolean styleIsXslt
    ) throws IOException, SAXException {
        // A null emailer makes emailMBeans use the registered Emailer.
        emailAllMBeans(
            null,
            addresses,
            subject,
            zipped,
            styleUrl,
            styleIsXslt);
    }

/* ---------------------------------------------------------------- */

    public void emailAllMBeans(
        // @formatter:off
        Emailer emailer,
        String addresses,
        String subject,
        boolean zipped,
        String styleUrl,
        boolean styleIsXslt
        // @formatter:on
    ) throws IOException, SAXException {
        styleUrl = cleanupXsltString(styleUrl);
        emailMBeans(
            emailer,
            addresses,
            subject,
            new AllMBeansAsXml(styleUrl, styleIsXslt),
            zipped);
    }

/* ---------------------------------------------------------------- */

    private String cleanupXsltString(String styleUrl) {
        // A null value or the literal "String" selects the configured default stylesheet URL,
        // which may itself be null.
        styleUrl = MBeanUtilities.cleanupString(styleUrl, null);
        if (styleUrl == null || "String".equals(styleUrl))
            styleUrl = getDefaultXsltStylesheetURL();
        return styleUrl;
    }

/* ---------------------------------------------------------------- */

    private static String getExtensionForMimeType(String mimeType) {
        String extension = null;

        // Parameters after ';' are dropped before the map lookup.
        int semiColonIdx = (mimeType != null) ? mimeType.indexOf(';') : -1;
        if (semiColonIdx >= 0)
            mimeType = mimeType.substring(0, semiColonIdx);

        extension = MIME_TYPE_TO_EXT_MAP.get(mimeType);
        // Unlisted types containing "xml", such as "application/xhtml+xml", get ".xml". Everything
        // else, including null, gets ".txt".
        if (extension == null) {
            if (mimeType != null && mimeType.contains("xml"))
                extension = ".xml";
            else
                extension = ".txt";
        }

        return extension;
    }

/* ---------------------------------------------------------------- */

    private void emailMBeans(
        // @formatter:off
        Emailer emailer,
        String addresses,
        String subject,
        XmlOrXsltOutputter outputter,
        boolean zipped
        // @formatter:on
    ) throws IOException, SAXException {
        if (emailer == null)
            emailer = Emailer.getInstance(this, true);

        subject = MBeanUtilities.cleanupString(subject, null);
        // The subject defaults to "MBean Dump", and the JVM's runtime name is always appended in
        // square brackets.
        if (subject == null || "String".equals(subject))
            subject = "MBean Dump";

        RuntimeMXBean rtMBean = ManagementFactory.getRuntimeMXBean();

        subject += " [" + rtMBean.getName() + ']';

        String mimeType = outputter.getMimeType();

        Emailer.EmailContentProvider contentProvider;

        // The host and JVM id make attachment names distinct between JVMs.
        String baseFileName =
            "MBeanDump-" + JvmIdUtils.getJvmHost() + '-' + JvmIdUtils.getJvmId();

        if (zipped) {
            String extension = getExtensionForMimeType(mimeType);
            String zipEntryName = baseFileName + extension;
            // The dump goes to a temp file first, so the mail content provider can zip it from
            // disk instead of holding it in memory.
            File tempFile = File.createTempFile("MBeanDump", extension, TEMP_DIR);

            boolean completedSuccessfully = false;
            try(OutputStream output = new BufferedOutputStream(new FileOutputStream(tempFile), 8192)) {
                outputter.output(output);
                // Set only after output finishes without throwing. The finally block uses it to
                // delete a partial file on failure.
                completedSuccessfully = true;
            }
            finally {
                // Try to delete it on exception, it may get damaged
                if (!completedSuccessfully)
                    if (!tempFile.delete())
                        if (logger.isEnabledFor(Level.WARN))
                            logger.warn(
                                "emailMBeans(): failed to delete temp file: " + tempFile);
            }

            // On success the temp file is kept; ZippedTempFileProvider.destroy deletes it.
            contentProvider = new ZippedTempFileProvider(zipEntryName, tempFile);
        }
        else {
            // Get the String dump and supply it in the body of the message.
            StringWriter writer = new StringWriter();
            // The unzipped path keeps the whole dump in memory as one String body.
            outputter.output(writer);

            String attachmentFileName = null;
            // Only XML-like MIME types get an attachment file name. Other types are sent without
            // one.
            if (MBeanUtilities.matchesXmlMimePattern(mimeType))
                attachmentFileName = baseFileName + ".xml";

            contentProvider = new Emailer.SimpleTextProvider(
                writer.toString(), mimeType, attachmentFileName);
        }

        emailer.sendEmailToAddressesOrList(addresses, subject, contentProvider);
    }

/* ---------------------------------------------------------------- */

    private final class ZippedTempFileProvider
        extends Emailer.SingleZippedUrlProvider
        implements Emailer.DestroyableProvider
    {
        private final File tempFile;

        /**
         * Gives the zip provider the temp file's URL and the entry name the recipient will see,
         * which differs from the temp file's own name.
         */
        ZippedTempFileProvider(String fileName, File tempFile)
            throws MalformedURLException
        {
            super(tempFile.toURI().toURL(), fileName);
            this.tempFile = tempFile;
        }

        /**
         * A delete failure is only logged, so cleanup never makes sending fail.
         */
        public void destroy() {
            if (!tempFile.delete())
                if (logger.isEnabledFor(Level.WARN))
                    logger.warn(
                        "ZippedTempFileProvider: failed to delete temp file: " + tempFile);
        }
    }

/* ---------------------------------------------------------------- */

    public String[] dumpMBeans(ObjectName objectNamePattern) throws SAXException {
        // Untransformed XML of the matching MBeans, one array element per line.
        return dumpToStringArray(new MatchingMBeansAsXml(objectNamePattern, null, false));
    }

/* ---------------------------------------------------------------- */

    public String[] dumpMBeans(ObjectName[] objectNames) throws SAXException {
        // The given names are wrapped as a fixed-size list and dumped in array order.
        return dumpToStringArray(new MBeansAsXml(Arrays.asList(objectNames), null, false));
    }

/* ---------------------------------------------------------------- */

    public byte[] dumpMBeansToGzippedBytes(
        ObjectName pattern, String styleUrl, boolean styleIsXslt)
        throws IOException, SAXException
    {
        // Names are matched when the outputter is built, after the stylesheet has been cleaned.
        styleUrl = cleanupXsltString(styleUrl);
        return dumpMBeansToGzippedBytes(
            new MatchingMBeansAsXml(pattern, styleUrl, styleIsXslt));
    }

/* ---------------------------------------------------------------- */

    public byte[] dumpMBeansToGzippedBytes(
        ObjectName[] objectNames, String styleUrl, boolean styleIsXslt)
        throws IOException, SAXException
    {
        styleUrl = cleanupXsltString(styleUrl);
        return dumpMBeansToGzippedBytes(
            new MBeansAsXml(Arrays.asList(objectNames), styleUrl, styleIsXslt));
    }

/* ---------------------------------------------------------------- */

    public void emailMBeans(
        ObjectName objectNamePattern, String addresses, String subject, boolean zipped)
        throws IOException, SAXException
    {
        emailMBeans(
            objectNamePattern, addresses, subject, zipped, null, true);
    }

/* ---------------------------------------------------------------- */

    public void emailMBeans(
        ObjectName objectNamePattern,
        String addresses,
        String subject,
        boolean zipped,
        String styleUrl,
        boolean styleIsXslt)
        throws IOException, SAXException
    {
        // A null emailer is passed, so the registered Emailer sends the mail.
        styleUrl = cleanupXsltString(styleUrl);
        emailMBeans(
            null,
            addresses,
            subject,
            new MatchingMBeansAsXml(objectNamePattern, styleUrl, styleIsXslt),
            zipped);
    }

/* ---------------------------------------------------------------- */

    public void emailMBeans(
        ObjectName[] objectNames,
        String addresses,
        String subject,
        boolean zipped,
        String styleUrl,
        boolean styleIsXslt)
        throws IOException, SAXException
    {
        styleUrl = cleanupXsltString(styleUrl);
        emailMBeans(
            null,
            addresses,
            subject,
            new MBeansAsXml(Arrays.asList(objectNames), styleUrl, styleIsXslt),
            zipped);
    }

/* ---------------------------------------------------------------- */

    public void emailThisMBean(String addresses, String subject, boolean allInstances)
        throws Exception
    {
        // With allInstances, ",*" is appended to this MBean's name, making a property-list pattern
        // that matches any MBean whose name has these key properties and possibly more. The dump
        // is sent unzipped with the default stylesheet.
        ObjectName objectName = getObjectName();
        if (allInstances)
            objectName = new ObjectName(objectName.toString() + ",*");
        emailMBeans(objectName, addresses, subject, false, null, true);
    }

/* ---------------------------------------------------------------- */

    public void dumpAllMBeansToFile(
        String fileName,
        String xsltStyleUrl,
        boolean styleIsXslt)
        throws IOException, URISyntaxException, SAXException
    {
        // All MBeans are written to the file named by fileName, through the shared file path
        // below.
        xsltStyleUrl = cleanupXsltString(xsltStyleUrl);
        dumpMBeansToFile(
            new AllMBeansAsXml(xsltStyleUrl, styleIsXslt),
            fileName);
    }

/* ---------------------------------------------------------------- */

    public void dumpMBeansToFile(
        ObjectName objectNamePattern,
        String fileName,
        String xsltStyleUrl,
        boolean styleIsXslt)
        throws IOException, URISyntaxException, SAXException
    {
        xsltStyleUrl = cleanupXsltString(xsltStyleUrl);
        dumpMBeansToFile(
            new MatchingMBeansAsXml(objectNamePattern, xsltStyleUrl, styleIsXslt),
            fileName);
    }

/* ---------------------------------------------------------------- */

    public void dumpMBeansToFile(
        ObjectName[] objectNames,
        String fileName,
        String xsltStyleUrl,
        boolean styleIsXslt)
        throws IOException, URISyntaxException, SAXException
    {
        xsltStyleUrl = cleanupXsltString(xsltStyleUrl);
        dumpMBeansToFile(
            new MBeansAsXml(Arrays.asList(objectNames), xsltStyleUrl, styleIsXslt),
            fileName);
    }

/* ---------------------------------------------------------------- */

    private void dumpMBeansToFile(XmlOrXsltOutputter outputter, String fileName)
        throws IOException, URISyntaxException, SAXException
    {
        // Parent directories are created only for file: URLs. Other URL schemes get no directory
        // handling.
        URL url = MBeanUtilities.getAppropriateURL(fileName, false, true);

        if ("file".equals(url.getProtocol())) {
            File dir = new File(url.toURI()).getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        // The stream is closed by try-with-resources, even when the outputter throws.
        try(OutputStream output = MBeanUtilities.getOutputStream(url)) {
            outputter.output(output);
        }
    }

/* ---------------------------------------------------------------- */

    private byte[] dumpMBeansToGzippedBytes(XmlOrXsltOutputter outputter)
        throws IOException, SAXException
    {
        int initialCapacity = 8192;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(initialCapacity);
        // Closing the gzip stream writes the gzip trailer into baos. It must happen before
        // toByteArray, or the bytes would be an incomplete gzip stream.
        try(GZIPOutputStream gzos = new GZIPOutputStream(baos, initialCapacity)) {
            outputter.output(gzos);
        }
        return baos.toByteArray();
    }

/* ---------------------------------------------------------------- */

    public void sendFileToSupport(String urlString, long callNumber, String note)
        throws Exception
    {
        urlString = MBeanUtilities.cleanupString(urlString, null);

        // The transport is handed the cleaned string plus attributes built from the call number
        // and note.
        TransportFactory.getSupportTransport().sendFile(
            Transport.createAttributes(callNumber, note),
            urlString);
    }

/* ---------------------------------------------------------------- */

    public void sendDirToSupport(String urlString, long callNumber, String note)
        throws Exception
    {
        urlString = MBeanUtilities.cleanupString(urlString, null);

        // Here the cleaned string is used as a file-system path, not parsed as a URL.
        TransportFactory.getSupportTransport().sendDir(
            Transport.createAttributes(callNumber, note),
            new File(urlString));
    }

/* ---------------------------------------------------------------- */

    public void sendDirToSupport(
        String urlString,
        long callNumber,
        String note,
        boolean recurse,
        int maxAgeInDays,
        int minAgeInDays,
        String fileRegexp)
        throws Exception
    {
        urlString = MBeanUtilities.cleanupString(urlString, null);

        // Age limits, recursion and the file regexp are applied by DirView when it selects files.
        new DirView(urlString).sendFilesToSupport(
            callNumber, note, recurse, maxAgeInDays, minAgeInDays, fileRegexp);
    }

/* ---------------------------------------------------------------- */

    public String[] sendFullStackTraceToSupport(long callNumber, String note)
        throws Exception
    {
        // The transport stores the content under the fixed file name fullStackTrace.txt.
        Map<String, String> attrs = Transport.createAttributes(callNumber, note);
        attrs.put("Filename", "fullStackTrace.txt");

        Transport supportTransport = TransportFactory.getSupportTransport();

        String[] stackTrace = MBeanUtilities.getFullStackTraceAsStringArray();
        // Lines are written as UTF-8 with CRLF endings whatever the platform. The same captured
        // lines are returned to the caller.
        try(OutputStream outputStream = supportTransport.getOutputStream(attrs);
            Writer writer = new OutputStreamWriter(outputStream, utf8Charset)) {
            for (String line : stackTrace) {
                writer.write(line);
                writer.write('\r');
                writer.write('\n');
            }
        }

        return stackTrace;
    }

/* ---------------------------------------------------------------- */

    public Object executeScript(String engineName, String script) throws Exception {
        return executeScript(engineName, script, null);
    }

/* ---------------------------------------------------------------- */

    public Object executeScript(String engineName, String script, Object[] argv)
        throws Exception
    {
        // A null engine name or the literal "String" selects "JavaScript". A new
        // ScriptEngineManager is created on every call.
        engineName = MBeanUtilities.cleanupString(engineName, null);
        if ("String".equals(engineName))
            engineName = null;
        if (engineName == null)
            engineName = "JavaScript";

        ScriptEngine engine = new ScriptEngineManager().getEngineByName(engineName);
        // An unknown engine name fails with a NullPointerException carrying a formatted message.
        if (engine == null)
            throw new NullPointerException(
                MBeanUtilities.formatMessage(RESOURCE.getString("147"), engineName));

        // A missing argument list becomes an empty array, so scripts always see a non-null
        // argument array.
        if (argv == null)
            argv = new String[0];

        // Expose the arguments under both names
        engine.put("javax.script.argv", argv);
        // The same array is exposed under both binding names.
        engine.put("scriptArgs", argv);

        // Script standard output goes to a logger at INFO and standard error to another at ERROR.
        // Both writers are closed after evaluation, even when it throws.
        LogWriter scriptStdout = new LogWriter(scriptStdoutLogger, Level.INFO);
        LogWriter scriptStderr = new LogWriter(scriptStderrLogger, Level.ERROR);
        ScriptContext scriptContext = engine.getContext();
        scriptContext.setWriter(new PrintWriter(scriptStdout));
        scriptContext.setErrorWriter(new PrintWriter(scriptStderr));
        try {
            return engine.eval(script);
        }
        finally {
            scriptStdout.close();
            scriptStderr.close();
        }
    }

/* ---------------------------------------------------------------- */

    public void sendHeapDumpToSupport(
        long callNumber, String description)
        throws Exception
    {
        // The delegate returns the local heap-dump path, which is deleted after sending. The log
        // line is written only when the delete succeeds.
        String outputFile = new HeapDumpDelegate()
            .sendHeapDumpToSupport(callNumber, description);

        if (new File(outputFile).delete()) {
            if (heapDumpLogger.isInfoEnabled())
                heapDumpLogger.info(
                    "Deleted heap dump " + outputFile + "; "
                    + "after sending it to technical support "
                    + "for call number " + callNumber);
        }
    }

/* ---------------------------------------------------------------- */

    public static Dumper getInstance(StandardMBean context, boolean required) {
        // Returns null when no Dumper is ready, unless required is true, in which case it throws
        // NullPointerException with a bundled message.
        Dumper result = lookupSupport.getMBean(context);
        if (required && result == null)
            throw new NullPointerException(RESOURCE.getString("37"));
        return result;
    }

/* ---------------------------------------------------------------- */

    private final NotificationBroadcasterSupport notificationEmitter =
        new NotificationBroadcasterSupport();

    /**
     * Listener add and remove calls are delegated to the shared broadcaster, which delivers the
     * deadlock notifications.
     */
    public void addNotificationListener(
        NotificationListener listener,
        NotificationFilter filter,
        Object handback)
        throws IllegalArgumentException
    {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(
        NotificationListener listener,
        NotificationFilter filter,
        Object handback)
        throws ListenerNotFoundException
    {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener)
        throws ListenerNotFoundException
    {
        notificationEmitter.removeNotificationListener(listener);
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return NOTIFICATION_INFO;
    }

    /**
     * Deadlock notifications use the global notification sequence. The raw thread-ID array is
     * attached as user data, and the message text shows the same IDs.
     */
    void sendNotification(long[] threadIds) {
        Notification notification =
            new Notification(
                DEADLOCK_DETECTED_NOTIF_TYPE,
                getObjectName(),
                MBeanUtilities.getNotificationSequenceNumber(),
                MBeanUtilities.formatMessage(
                    RESOURCE.getString("105"),
                    Arrays.toString(threadIds)));
        notification.setUserData(threadIds);

        notificationEmitter.sendNotification(notification);
    }

/* ---------------------------------------------------------------- */

    protected void onStart() {
        // The base class starts first, then the deadlock check. The instance is marked ready last,
        // so getInstance only finds a fully started Dumper.
        super.onStart();
        deadlockChecker.start();
        lookupSupport.mbeanReady(this);
    }

/* ---------------------------------------------------------------- */

    protected void onStop() {
        // Shutdown runs in the reverse order of onStart: the instance stops being found first,
        // then the checker stops, then the base class stops.
        lookupSupport.mbeanUnready(this);
        deadlockChecker.stop();
        super.onStop();
    }

/* ---------------------------------------------------------------- */

}
