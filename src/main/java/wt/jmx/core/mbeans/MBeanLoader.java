/*
 * Loads objects from an XMLEncoder-format config file that a FileWatcher tracks; the watcher's
 * load, unload and save callbacks reach the synchronized load, unload and save methods here.
 * Decoded objects go to one of three holders: plain loaded objects, NamedMBeans registered at once
 * under a name joined to the base ObjectName, and InjectionTargets whose attribute maps are pushed
 * into MBeans this loader does not own, on load and whenever the MBean server delegate reports
 * such a name registered. onStart starts the watcher, loads and registers, onStop reverses it,
 * onDestroy unloads, and each phase sends a notification.
 */
package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.Statement;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.Attribute;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.monitor.CounterMonitor;
import javax.management.monitor.GaugeMonitor;
import javax.management.monitor.Monitor;
import javax.management.monitor.StringMonitor;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.FileWatcher;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.XMLDumper;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.log4j.LogR;

/**
 * Loads a set of MBeans from a java.beans long-term persistence (XMLEncoder) file, registers them
 * under its base ObjectName, watches the file for changes and saves the current set back to it.
 * Besides the objects it owns, it holds sub-loaders, MBeans registered under a name relative to
 * its base name and injection targets: MBeans it does not own whose readable and writable
 * attributes it saves and restores.
 */
public class MBeanLoader extends SelfAwareMBean implements MBeanLoaderMBean, NotificationEmitter
{
    /**
     * Key and value appended to the base ObjectName for this loader; getObjectNameSuffix adds a
     * second loaderName pair once a name is set.
     */
    public static final String[][] OBJECT_NAME_POSTFIX = new String[][] { { "wt.subsystem", "MBeanLoader" } };

    private static final String CLASSNAME = MBeanLoader.class.getName();
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * The single notification descriptor returned by getNotificationInfo; it lists each of the
     * eight types that sendNotification is called with in this class.
     */
    private static final MBeanNotificationInfo[] NOTIF_INFO = new MBeanNotificationInfo[] { new MBeanNotificationInfo(
        new String[] { START_NOTIF_TYPE, STOP_NOTIF_TYPE, LOAD_STARTED_NOTIF_TYPE, LOAD_FINISHED_NOTIF_TYPE,
            UNLOAD_STARTED_NOTIF_TYPE, UNLOAD_FINISHED_NOTIF_TYPE, SAVE_STARTED_NOTIF_TYPE, SAVE_FINISHED_NOTIF_TYPE },
        Notification.class.getName(), RESOURCE.getString("25")) };

    public MBeanLoader() throws NotCompliantMBeanException {
        super(MBeanLoaderMBean.class);
        // Reloads run on timer threads, so the creator's (web application's) class loader is kept
        // for instantiating the configured classes.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's defining loader when the creating thread has no context
        // loader, so Class.forName and the decoder have a loader to use.
        classLoader = cl != null ? cl : MBeanLoader.class.getClassLoader();
    }

    /**
     * Creates a loader for the given file reference and registers it under the given parent.
     * Returns null when it could not be created or registered.
     */
    public static MBeanLoader createAndRegisterMBeanLoader(String mbeanConfigFileRef,
            int mbeanConfigFileCheckIntervalSeconds, boolean existingFileOnly, BaseObjectNamed parent) {
        // File reference, existence rule and check interval are set on the watcher before
        // register, so the watcher knows its file when the loader starts.
        try {
            MBeanLoader loader = new MBeanLoader();
            loader.watcher.setExistingFileOnly(existingFileOnly);
            loader.setMBeanConfigFileRef(mbeanConfigFileRef);
            loader.setMBeanConfigFileCheckInterval(mbeanConfigFileCheckIntervalSeconds);
            // A null result from register counts as failure and gives null; exceptions from any
            // step above are logged and also give null, so callers only test for null.
            return loader.register(parent) != null ? loader : null;
        }
        catch (Exception e) {
            logger.error("Could not create MBean loader for " + mbeanConfigFileRef, e);
            return null;
        }
    }

    /**
     * Gives the top-most loader among the given MBean and its owners, or null if there is none.
     */
    public static MBeanLoader getRootLoader(SelfAwareMBean mbean) {
        MBeanLoader root = null;
        // Walks up the owner chain until an owner is not a SelfAwareMBean; each MBeanLoader met
        // overwrites root, so the highest one wins. Example: mbean, owned by loader A, owned by
        // loader B, owned by a non-SelfAwareMBean, gives B.
        for(Object o = mbean; o instanceof SelfAwareMBean; o = ((SelfAwareMBean)o).getOwnerMBean()) {
            if(o instanceof MBeanLoader) {
                root = (MBeanLoader)o;
            }
        }
        return root;
    }

    /**
     * Gives an object of the given class loaded by the nearest loader among the given MBean and
     * its owners (started objects first), else by the loaders above it, else null.
     */
    public static <T> T getRelatedInstance(SelfAwareMBean mbean, Class<T> c) {
        // Stops at the first loader on the way up that has a match, so an instance from a nearer
        // loader hides one from a loader higher up.
        for(Object o = mbean; o instanceof SelfAwareMBean; o = ((SelfAwareMBean)o).getOwnerMBean()) {
            if(o instanceof MBeanLoader) {
                T t = ((MBeanLoader)o).getLoadedInstance(c);
                if(t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first match that is not a SelfAwareMBean or is started; if every match is an
     * unstarted SelfAwareMBean, the first of those is returned instead, and null if nothing
     * matches.
     */
    private synchronized <T> T getLoadedInstance(Class<T> c) {
        T found = null;
        for(Object o : getAllLoadedObjects()) {
            if(c.isInstance(o)) {
                if(!(o instanceof SelfAwareMBean) || ((SelfAwareMBean)o).isStarted()) {
                    return c.cast(o);
                }
                if(found == null) {
                    found = c.cast(o);
                }
            }
        }
        return found;
    }

    /**
     * Builds a new list, plain loaded objects first and then the named MBeans' objects, so callers
     * iterate a copy; it is called while this loader's monitor is held.
     */
    private List<Object> getAllLoadedObjects() {
        List<Object> all = new ArrayList<Object>(loadedObjects);
        for(NamedMBean named : namedMBeans.values()) {
            all.add(named.getMBean());
        }
        return all;
    }

    @Override
    public synchronized String[][] getObjectNameSuffix() {
        // Example: a name of "sub" gives the pairs wt.subsystem=MBeanLoader and loaderName=sub;
        // with no name only the first pair is used.
        return name == null ? OBJECT_NAME_POSTFIX : new String[][] { OBJECT_NAME_POSTFIX[0], { "loaderName", name } };
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        // Once a non-null name is set, any further call throws, even with the same value; setting
        // null leaves the field open.
        if(this.name != null) {
            throw new IllegalStateException(RESOURCE.getString("21"));
        }
        this.name = name;
    }

    public Timestamp getTimeStarted() {
        return timeStarted;
    }

    public Timestamp getTimeLoaded() {
        return timeLoaded;
    }

    /**
     * Base name of the loaded objects: the one set, else the owner's base name, else null for the
     * default domain.
     */
    @Override
    public ObjectName getBaseObjectName() {
        // The volatile field is read once into a local so a concurrent setter cannot change the
        // value between the test and the return.
        ObjectName base = baseObjectName;
        if(base != null) {
            return base;
        }
        BaseObjectNamed owner = getOwnerMBean();
        return owner != null ? owner.getBaseObjectName() : null;
    }

    public void setBaseObjectName(ObjectName baseObjectName) {
        this.baseObjectName = baseObjectName;
    }

    /**
     * The config file's location, its check interval, reload and save are all held by the watcher;
     * these accessors only delegate to it.
     */
    public String getMBeanConfigFileURLString() {
        return watcher.getFileURLString();
    }

    public URL getMBeanConfigFileURL() {
        return watcher.getFileURL();
    }

    public void setMBeanConfigFileURL(URL url) throws IOException {
        watcher.setFileURL(url);
    }

    public String getMBeanConfigFileRef() {
        return watcher.getFileRef();
    }

    public void setMBeanConfigFileRef(String mbeanConfigFileRef) throws IOException {
        watcher.setFileRef(mbeanConfigFileRef);
    }

    public int getMBeanConfigFileCheckInterval() {
        return watcher.getFileCheckInterval();
    }

    public void setMBeanConfigFileCheckInterval(int mbeanConfigFileCheckIntervalInSeconds) {
        watcher.setFileCheckInterval(mbeanConfigFileCheckIntervalInSeconds);
    }

    /**
     * Counts plain loaded objects only; named MBeans and injection targets are not included.
     */
    public synchronized int getNumberOfObjectsLoaded() {
        return loadedObjects.size();
    }

    public ObjectName[] getInjectionTargetMBeans() {
        // A Collections.synchronizedMap needs explicit locking on the map while its key set is
        // iterated to fill the array.
        synchronized(injectionTargets) {
            return injectionTargets.keySet().toArray(new ObjectName[injectionTargets.size()]);
        }
    }

    public boolean isInjectionTargetMBean(ObjectName targetObjectName) {
        return injectionTargets.containsKey(targetObjectName);
    }

    public ObjectName[] getLoadedObjectNames() {
        return getLoadedObjectNames((Class<?>)null);
    }

    public ObjectName[] getLoadedObjectNames(String classname) throws ClassNotFoundException {
        // Resolves the class without initialising it, through the loader captured at construction,
        // so classes visible to the creator can be named.
        return getLoadedObjectNames(Class.forName(classname, false, classLoader));
    }

    private synchronized ObjectName[] getLoadedObjectNames(Class<?> c) {
        List<ObjectName> names = new ArrayList<ObjectName>();
        for(Object o : loadedObjects) {
            // Only loaded SelfAwareMBeans with a current ObjectName are listed; a null class
            // matches every object. Named MBeans follow, under the names the registry returned for
            // them.
            if(o instanceof SelfAwareMBean && (c == null || c.isInstance(o))) {
                ObjectName on = ((SelfAwareMBean)o).getObjectName();
                if(on != null) {
                    names.add(on);
                }
            }
        }
        for(Map.Entry<ObjectName, NamedMBean> e : namedMBeans.entrySet()) {
            if(c == null || c.isInstance(e.getValue().getMBean())) {
                names.add(e.getKey());
            }
        }
        return names.toArray(new ObjectName[names.size()]);
    }

    public void reload() throws IOException {
        watcher.reload();
    }

    public void save() throws IOException, URISyntaxException {
        URL url = watcher.getFileURL();
        // FileWatcher turns a jar: URL back into a local file before writing.
        if(url == null || !("file".equals(url.getProtocol()) || "jar".equals(url.getProtocol()))) {
            // Any protocol other than file or jar, or no URL at all, is refused before the watcher
            // is asked to write.
            throw new IOException(RESOURCE.getString("19"));
        }
        watcher.save();
    }

    public void saveAs(String mbeanConfigFileRef) throws IOException, URISyntaxException {
        watcher.saveAs(mbeanConfigFileRef);
    }

    public void saveACopyAs(String mbeanConfigFileRef) throws IOException, URISyntaxException {
        watcher.saveACopyAs(mbeanConfigFileRef);
    }

    public void addObject(String classname) throws Exception {
        // Uses the public no-argument constructor of a class loaded and initialised with the
        // captured loader; addLoadedObject then initialises it and registers it if this loader is
        // started.
        addLoadedObject(Class.forName(classname, true, classLoader).getConstructor().newInstance());
    }

    public void addObject(String classname, String constructorStringArgument) throws Exception {
        addLoadedObject(Class.forName(classname, true, classLoader).getConstructor(String.class)
            .newInstance(constructorStringArgument));
    }

    public synchronized void addSubloader(String name) throws OperationsException, NullPointerException {
        // When cleanupString yields null a NullPointerException with a message is thrown; a loaded
        // sub-loader with the same name gives InstanceAlreadyExistsException.
        name = MBeanUtilities.cleanupString(name, null);
        if(name == null) {
            throw new NullPointerException(RESOURCE.getString("20"));
        }
        for(Object o : loadedObjects) {
            if(o instanceof MBeanLoader && name.equals(((MBeanLoader)o).getName())) {
                throw new InstanceAlreadyExistsException(name);
            }
        }
        // Added through addLoadedObject, so the sub-loader is saved with this loader's objects and
        // registered under this loader when it is started.
        MBeanLoader subloader = new MBeanLoader();
        subloader.setName(name);
        addLoadedObject(subloader);
    }

    public void addAndNameMBean(String classname, String relativeObjectName) throws Exception {
        relativeObjectName = MBeanUtilities.cleanupString(relativeObjectName, null);
        if(relativeObjectName == null) {
            throw new IllegalArgumentException(RESOURCE.getString("42"));
        }
        Object mbean = Class.forName(classname, true, classLoader).getConstructor().newInstance();
        // addNamedMBean returns false when the registry gives no ObjectName; the new instance is
        // then not kept.
        if(!addNamedMBean(new NamedMBean(relativeObjectName, mbean))) {
            throw new IllegalStateException(RESOURCE.getString("22"));
        }
    }

    public boolean removeObject(ObjectName objectName) {
        return removeObject(objectName, false);
    }

    public boolean removeObject(ObjectName objectName, boolean destroy) {
        // Loaded objects are searched first by their current ObjectName; only when none matches
        // are the named MBeans looked up. The loop breaks right after removing, so the iterator is
        // not advanced over the changed list.
        Object removed = null;
        synchronized(this) {
            for(Object o : loadedObjects) {
                if(o instanceof SelfAwareMBean && objectName.equals(((SelfAwareMBean)o).getObjectName())) {
                    removed = o;
                    loadedObjects.remove(o);
                    ((SelfAwareMBean)o).deregister();
                    break;
                }
            }
            if(removed == null) {
                NamedMBean named = namedMBeans.remove(objectName);
                if(named != null) {
                    removed = named.getMBean();
                    MBeanRegistry.unregisterMBean(objectName);
                }
            }
        }
        // Destruction runs after the lock is released; a removed object that is not a
        // SelfAwareMBean is only dropped.
        if(destroy && removed instanceof SelfAwareMBean) {
            ((SelfAwareMBean)removed).destroy();
        }
        return removed != null;
    }

    public void addInjectionTargetMBean(ObjectName objectName) {
        // Patterns are refused because targets are looked up by exact name, both on load and in
        // the registration listener.
        if(objectName.isPattern()) {
            throw new IllegalArgumentException(RESOURCE.getString("63"));
        }
        synchronized(injectionTargets) {
            // An existing entry keeps its stored values; a new one starts empty and is filled from
            // the live MBean when the loader saves.
            if(!injectionTargets.containsKey(objectName)) {
                injectionTargets.put(objectName, new LinkedHashMap<String, Object>());
            }
        }
    }

    public void removeInjectionTargetMBean(ObjectName objectName) {
        // Removal only stops later injection and saving; values already set on the target stay as
        // they are.
        injectionTargets.remove(objectName);
    }

    public String[] viewMBeanConfigFile() throws IOException {
        return MBeanUtilities.tail(MBeanUtilities.getReader(getMBeanConfigFileURL()), 0L, 0L, true);
    }

    public void emailMBeanConfigFile(String addressesOrEmailList, String subject) throws IOException {
        Emailer.getInstance(this, true).emailFile(getMBeanConfigFileURLString(), addressesOrEmailList, subject, false);
    }

    public void emailMBeanConfigFile(String addressesOrEmailList, String subject, String xslt, boolean applyXslt)
            throws IOException, SAXException, ParserConfigurationException {
        // A null result from cleanupString falls back to sending the raw file; otherwise the file
        // is run through a namespace-aware SAX parser into the XMLDumper serializer built with the
        // xslt and applyXslt flag, and the text goes out with that serializer's MIME type.
        xslt = MBeanUtilities.cleanupString(xslt, null);
        if(xslt == null) {
            emailMBeanConfigFile(addressesOrEmailList, subject);
            return;
        }
        StringWriter writer = new StringWriter();
        ContentHandler handler = XMLDumper.getSerializer(writer, true, xslt, applyXslt);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        InputStream in = MBeanUtilities.getInputStream(getMBeanConfigFileURL());
        try {
            reader.parse(new InputSource(in));
        }
        finally {
            in.close();
        }
        Emailer.getInstance(this, true).sendEmailToAddressesOrList(addressesOrEmailList, subject,
            new Emailer.SimpleTextProvider(writer.toString(), XMLDumper.getOutputMimeTypeWithEncoding(handler)));
    }

    public void sendMBeanConfigFileToSupport(long callNumber, String description) throws Exception {
        TransportFactory.getSupportTransport().sendURL(Transport.createAttributes(callNumber, description),
            getMBeanConfigFileURL());
    }

    // framework methods
    @Override
    protected void onStart() {
        super.onStart();
        timeStarted = new Timestamp(System.currentTimeMillis());
        try {
            // Registration notifications from the server delegate let injection reach targets that
            // appear later; if adding the listener fails it is only logged and loading still goes
            // on.
            MBeanRegistry.getMBeanServer().addNotificationListener(MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME,
                registrationListener, null, null);
        }
        catch (Exception e) {
            logger.warn("Could not listen for MBean registrations", e);
        }
        watcher.start();
        // The first load runs here, so the MBeans exist once the loader is registered.
        try {
            watcher.reload();
        }
        catch (Exception e) {
            logger.error("Could not load MBeans from " + getMBeanConfigFileURLString(), e);
        }
        // Registers every loaded SelfAwareMBean under this loader, covering objects that
        // addLoadedObject did not register during the load.
        synchronized(this) {
            for(Object o : loadedObjects) {
                if(o instanceof SelfAwareMBean) {
                    ((SelfAwareMBean)o).register(this);
                }
            }
        }
        // The START notification carries the file URL, formatted into its message.
        sendNotification(START_NOTIF_TYPE, "26", getMBeanConfigFileURL());
    }

    @Override
    protected void onStop() {
        // Start time, watcher and registration listener are cleared before the loaded MBeans are
        // deregistered, so the steps of onStart are undone.
        timeStarted = null;
        watcher.stop();
        try {
            MBeanRegistry.getMBeanServer().removeNotificationListener(MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME,
                registrationListener);
        }
        catch (Exception e) {
            logger.debug("Could not remove MBean registration listener", e);
        }
        synchronized(this) {
            // Objects are only deregistered and stay in the list, so a later onStart can register
            // them again; destruction happens in unload.
            for(Object o : loadedObjects) {
                if(o instanceof SelfAwareMBean) {
                    ((SelfAwareMBean)o).deregister();
                }
            }
        }
        sendNotification(STOP_NOTIF_TYPE, "27", getMBeanConfigFileURL());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // unload runs before super.onDestroy, which destroys the loaded objects and unregisters
        // the named MBeans.
        unload();
        super.onDestroy();
    }

    /**
     * Reads every object of the config file; a missing file loads as empty.
     */
    synchronized void load() throws IOException {
        // timeLoaded stays null while loading and when the load throws, so null means the last
        // load did not finish.
        timeLoaded = null;
        URL url = getMBeanConfigFileURL();
        sendNotification(LOAD_STARTED_NOTIF_TYPE, "28", url);
        // A FileNotFoundException means no file: the load finishes with nothing read and still
        // sends LOAD_FINISHED; other IOExceptions propagate.
        InputStream in;
        try {
            in = MBeanUtilities.getInputStream(url);
        }
        catch (FileNotFoundException e) {
            logger.debug("No MBean config file at " + url);
            in = null;
        }
        if(in != null) {
            // The thread's context class loader is switched to the captured one for decoding and
            // restored in finally, so code run by decoded constructors and setters sees the same
            // loader as the decoder.
            Thread currentThread = Thread.currentThread();
            ClassLoader prevCL = currentThread.getContextClassLoader();
            currentThread.setContextClassLoader(classLoader);
            // The decoder's owner is this loader, so the file can refer to it; decoding problems
            // are logged through the listener and the load continues.
            XMLDecoder decoder = new XMLDecoder(in, this, new ExceptionListener() {
                public void exceptionThrown(Exception e) {
                    logger.warn("Problem while loading MBeans from " + url, e);
                }
            }, classLoader);
            try {
                for(;;) {
                    Object o;
                    try {
                        // XMLDecoder reports the end of its objects with
                        // ArrayIndexOutOfBoundsException, which ends the loop.
                        o = decoder.readObject();
                    }
                    catch (ArrayIndexOutOfBoundsException end) {
                        break;
                    }
                    // An InjectionTarget's map, or an empty one, replaces any stored entry for
                    // that name and is applied at once if the MBean is already registered; later
                    // registrations are handled by registrationListener.
                    if(o instanceof InjectionTarget) {
                        InjectionTarget target = (InjectionTarget)o;
                        Map<String, Object> attributes = target.getAttributes() != null
                                ? target.getAttributes()
                                : new LinkedHashMap<String, Object>();
                        injectionTargets.put(target.getObjectName(), attributes);
                        if(MBeanRegistry.isObjectNameRegistered(target.getObjectName())) {
                            inject(target.getObjectName(), attributes);
                        }
                    }
                    else if(o instanceof NamedMBean) {
                        if(!addNamedMBean((NamedMBean)o)) {
                            logger.warn(RESOURCE.getString("22") + ": " + ((NamedMBean)o).getRelativeObjectName());
                        }
                    }
                    else if(o != null) {
                        addLoadedObject(o);
                    }
                }
            }
            finally {
                decoder.close();
                currentThread.setContextClassLoader(prevCL);
            }
        }
        timeLoaded = new Timestamp(System.currentTimeMillis());
        sendNotification(LOAD_FINISHED_NOTIF_TYPE, "29", url);
    }

    /**
     * Deregisters and destroys all loaded objects, unregisters the named MBeans and forgets the
     * injection targets.
     */
    synchronized void unload() {
        sendNotification(UNLOAD_STARTED_NOTIF_TYPE, "88", null);
        // Only SelfAwareMBeans are destroyed, and this happens while the lock is held; other
        // objects are just dropped from the list.
        for(Object o : loadedObjects) {
            if(o instanceof SelfAwareMBean) {
                ((SelfAwareMBean)o).destroy();
            }
        }
        loadedObjects.clear();
        // Named MBeans are unregistered but, unlike loaded ones, not destroyed.
        for(ObjectName on : namedMBeans.keySet()) {
            MBeanRegistry.unregisterMBean(on);
        }
        namedMBeans.clear();
        // Injection targets are forgotten, but values already set on those MBeans stay.
        injectionTargets.clear();
        sendNotification(UNLOAD_FINISHED_NOTIF_TYPE, "89", null);
    }

    /**
     * Writes the loaded objects, named MBeans and injection targets in XMLEncoder format.
     */
    synchronized void save(OutputStream os, String target) {
        sendNotification(SAVE_STARTED_NOTIF_TYPE, "127", target);
        // Writes an XML declaration with UTF-8 encoding and no indentation.
        XMLEncoder encoder = new XMLEncoder(os, "UTF-8", true, 0);
        try {
            // References to this loader are written as the decoder's owner.
            encoder.setOwner(this);
            encoder.setExceptionListener(new ExceptionListener() {
                public void exceptionThrown(Exception e) {
                    logger.warn("Problem while saving MBeans to " + target, e);
                }
            });
            // ObjectName has no bean setters, so it is written as a constructor call with its
            // canonical name.
            encoder.setPersistenceDelegate(ObjectName.class, new DefaultPersistenceDelegate(new String[] { "canonicalName" }));
            // Observed objects and gauge thresholds of monitors are not plain properties, so each
            // monitor class is given MONITOR_DELEGATE.
            encoder.setPersistenceDelegate(GaugeMonitor.class, MONITOR_DELEGATE);
            encoder.setPersistenceDelegate(ExtendedGaugeMonitor.class, MONITOR_DELEGATE);
            encoder.setPersistenceDelegate(CounterMonitor.class, MONITOR_DELEGATE);
            encoder.setPersistenceDelegate(StringMonitor.class, MONITOR_DELEGATE);
            // Objects are written as loaded objects, then named MBeans, then injection targets;
            // load handles each kind wherever it appears.
            for(Object o : loadedObjects) {
                encoder.writeObject(o);
            }
            for(NamedMBean named : namedMBeans.values()) {
                encoder.writeObject(named);
            }
            for(ObjectName on : getInjectionTargetMBeans()) {
                // Each target's values are re-read from the live MBean when it is registered,
                // otherwise the last stored values are written.
                encoder.writeObject(new InjectionTarget(on, getTargetAttributes(on)));
            }
        }
        finally {
            encoder.close();
        }
        sendNotification(SAVE_FINISHED_NOTIF_TYPE, "128", target);
    }

    /**
     * Every object is kept; SelfAwareMBeans are initialised at once and registered under this
     * loader only while it is started, otherwise onStart registers them later.
     */
    private synchronized void addLoadedObject(Object o) {
        loadedObjects.add(o);
        if(o instanceof SelfAwareMBean) {
            SelfAwareMBean mbean = (SelfAwareMBean)o;
            mbean.init();
            if(isStarted()) {
                mbean.register(this);
            }
        }
    }

    private synchronized boolean addNamedMBean(NamedMBean named) {
        ObjectName base = getBaseObjectName();
        // Example: base d:a=1 and relative name b=2 give d:a=1,b=2; without a base the registry's
        // domain and a colon are prefixed, giving DOMAIN_NAME:b=2.
        String name = base != null
                ? base + "," + named.getRelativeObjectName()
                : MBeanRegistry.DOMAIN_NAME + ":" + named.getRelativeObjectName();
        ObjectName on = MBeanRegistry.registerMBean(named.getMBean(), name);
        if(on == null) {
            return false;
        }
        // Keyed by the ObjectName the registry returned, which removeObject and unload later use
        // to unregister.
        namedMBeans.put(on, named);
        return true;
    }

    /**
     * Current readable and writable, non-transient attributes of a registered target, else the
     * values last loaded.
     */
    private Map<String, Object> getTargetAttributes(ObjectName on) {
        // For an unregistered target the stored map is returned unchanged, null if the name was
        // never added.
        Map<String, Object> attributes = injectionTargets.get(on);
        if(!MBeanRegistry.isObjectNameRegistered(on)) {
            return attributes;
        }
        MBeanServer server = MBeanRegistry.getMBeanServer();
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        try {
            // Introspecting the MBean's class only serves to find properties marked transient; if
            // the class cannot be loaded, no attribute counts as transient.
            PropertyDescriptor[] pds = new PropertyDescriptor[0];
            try {
                Class<?> c = Class.forName(server.getObjectInstance(on).getClassName(), false, classLoader);
                pds = Introspector.getBeanInfo(c).getPropertyDescriptors();
            }
            catch (Exception e) {
                logger.debug("No bean info for " + on, e);
            }
            for(MBeanAttributeInfo info : server.getMBeanInfo(on).getAttributes()) {
                // Only attributes that are both readable and writable are kept, since only those
                // can be injected again on load.
                if(!info.isReadable() || !info.isWritable() || isTransient(pds, info.getName())) {
                    continue;
                }
                // Attributes declared as Object are skipped with a warning.
                if(Object.class.getName().equals(info.getType())) {
                    logger.warn(MBeanUtilities.formatMessage(RESOURCE.getString("64"), info.getType()));
                    continue;
                }
                values.put(info.getName(), server.getAttribute(on, info.getName()));
            }
        }
        catch (Exception e) {
            // Any failure while reading leaves the stored map untouched and returns it, so a save
            // still writes the last known values.
            logger.warn("Could not read attributes of " + on, e);
            return attributes;
        }
        // Fresh values replace the stored map, so they are also what gets injected if the MBean
        // registers again.
        injectionTargets.put(on, values);
        return values;
    }

    private static boolean isTransient(PropertyDescriptor[] pds, String attributeName) {
        for(PropertyDescriptor pd : pds) {
            // Names are compared ignoring case because JMX attribute names start upper-case where
            // bean property names start lower-case; the first match decides.
            if(pd.getName().equalsIgnoreCase(attributeName)) {
                return Boolean.TRUE.equals(pd.getValue("transient"));
            }
        }
        return false;
    }

    private void inject(ObjectName on, Map<String, Object> attributes) {
        MBeanServer server = MBeanRegistry.getMBeanServer();
        for(Map.Entry<String, Object> e : attributes.entrySet()) {
            // Each attribute is set separately; a failure is logged and the remaining attributes
            // are still tried.
            try {
                server.setAttribute(on, new Attribute(e.getKey(), e.getValue()));
            }
            catch (Exception ex) {
                logger.warn("Could not set attribute " + e.getKey() + " of " + on, ex);
            }
        }
    }

    /**
     * The source is this loader's ObjectName; the message is the resource pattern for key with arg
     * formatted in.
     */
    private void sendNotification(String type, String key, Object arg) {
        notificationEmitter.sendNotification(new Notification(type, getObjectName(), MBeanUtilities.getNotificationSequenceNumber(),
            System.currentTimeMillis(), MBeanUtilities.formatMessage(RESOURCE.getString(key), arg)));
    }

    /**
     * Listener management goes to the same NotificationBroadcasterSupport that sendNotification
     * uses.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws IllegalArgumentException {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return NOTIF_INFO;
    }

    /**
     * Config file entry for an MBean registered under a name relative to the loader's base name.
     */
    public static final class NamedMBean
    {
        /**
         * The no-argument constructor and the setters let XMLDecoder rebuild entries from the
         * file.
         */
        public NamedMBean() {
        }

        public NamedMBean(String relativeObjectName, Object mbean) {
            this.relativeObjectName = relativeObjectName;
            this.mbean = mbean;
        }

        public String getRelativeObjectName() {
            return relativeObjectName;
        }

        public void setRelativeObjectName(String relativeObjectName) {
            this.relativeObjectName = relativeObjectName;
        }

        public Object getMBean() {
            return mbean;
        }

        public void setMBean(Object mbean) {
            this.mbean = mbean;
        }

        private String relativeObjectName;
        private Object mbean;
    }

    /**
     * Config file entry for the saved attribute values of an MBean the loader does not own.
     */
    public static final class InjectionTarget
    {
        /**
         * The no-argument constructor and the setters let XMLDecoder rebuild entries from the
         * file.
         */
        public InjectionTarget() {
        }

        public InjectionTarget(ObjectName objectName, Map<String, Object> attributes) {
            this.objectName = objectName;
            this.attributes = attributes;
        }

        public ObjectName getObjectName() {
            return objectName;
        }

        public void setObjectName(ObjectName objectName) {
            this.objectName = objectName;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }

        public void setAttributes(Map<String, Object> attributes) {
            this.attributes = attributes;
        }

        private ObjectName objectName;
        private Map<String, Object> attributes;
    }

    /**
     * Saves what JMX monitors keep outside bean properties: all observed objects and the
     * thresholds.
     */
    private static final DefaultPersistenceDelegate MONITOR_DELEGATE = new DefaultPersistenceDelegate() {
        @Override
        protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
            super.initialize(type, oldInstance, newInstance, out);
            // Called again for each superclass; the statements are written once.
            if(type != oldInstance.getClass()) {
                return;
            }
            // Each observed object is written as an addObservedObject call on the recreated
            // monitor.
            for(ObjectName on : ((Monitor)oldInstance).getObservedObjects()) {
                out.writeStatement(new Statement(oldInstance, "addObservedObject", new Object[] { on }));
            }
            if(oldInstance instanceof GaugeMonitor) {
                GaugeMonitor gm = (GaugeMonitor)oldInstance;
                // Both gauge thresholds are written together as one setThresholds call.
                out.writeStatement(new Statement(oldInstance, "setThresholds",
                    new Object[] { gm.getHighThreshold(), gm.getLowThreshold() }));
            }
        }
    };

    /**
     * Handles MBean server delegate notifications; when a newly registered name has an injection
     * target entry, its stored values are set on the new MBean without taking this loader's lock.
     */
    private final NotificationListener registrationListener = new NotificationListener() {
        public void handleNotification(Notification notification, Object handback) {
            if(notification instanceof MBeanServerNotification
                    && MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())) {
                ObjectName on = ((MBeanServerNotification)notification).getMBeanName();
                Map<String, Object> attributes = injectionTargets.get(on);
                if(attributes != null) {
                    inject(on, attributes);
                }
            }
        }
    };

    /**
     * Routes FileWatcher callbacks to this loader, so load, unload and save run under this
     * loader's monitor.
     */
    private final FileWatcher watcher = new FileWatcher(this) {
        @Override
        public void load() throws IOException {
            MBeanLoader.this.load();
        }

        @Override
        public void unload() {
            MBeanLoader.this.unload();
        }

        @Override
        public void save(OutputStream os) throws IOException, URISyntaxException {
            // While a copy is being saved the notifications name the copy's target, otherwise the
            // watcher's file.
            MBeanLoader.this.save(os, isSavingCopy() ? copyTarget : getFileURLString());
        }

        @Override
        public void saveACopyAs(String fileref) throws IOException, URISyntaxException {
            // copyTarget is assigned under the watcher's lock object before the copy is written,
            // for save(OutputStream) to report.
            synchronized(getLockObject()) {
                copyTarget = fileref;
                super.saveACopyAs(fileref);
            }
        }

        /** Target of the copy being saved, for the save notifications. */
        private String copyTarget;
    };

    /**
     * Loader captured at construction, used by Class.forName, the decoder and the context-loader
     * switch during load.
     */
    private final ClassLoader classLoader;
    /**
     * Guarded by this loader's monitor, as is namedMBeans.
     */
    private final List<Object> loadedObjects = new ArrayList<Object>();
    private final Map<ObjectName, NamedMBean> namedMBeans = new LinkedHashMap<ObjectName, NamedMBean>();
    /**
     * A synchronized map because the registration listener reads it from notification threads
     * without this loader's lock.
     */
    private final Map<ObjectName, Map<String, Object>> injectionTargets = Collections
        .synchronizedMap(new LinkedHashMap<ObjectName, Map<String, Object>>());
    private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();
    /**
     * Guarded by this loader's monitor; it can be set only while still null.
     */
    private String name;
    /**
     * Volatile fields, read without locking by the getters.
     */
    private volatile ObjectName baseObjectName;
    private volatile Timestamp timeStarted;
    private volatile Timestamp timeLoaded;
}
