/*
 * Builds delegate objects of type D from scripts run in a javax.script engine and exposes the
 * script setup as MBean attributes and operations. The setup is an inline script string, an
 * ordered list of script file references and an engine short name. It lives in an immutable
 * ScriptData snapshot held in a volatile field. Each setter builds a new snapshot under the
 * instance lock, and building one runs the scripts at once and records file URLs, modification
 * times, errors and a delegate factory in a State. A periodic refresh task rebuilds that State
 * when a referenced file changes. Delegates come from the script's getDelegate function or the
 * engine's getInterface, and the subclass wraps them; script output goes to loggers.
 */
package wt.jmx.core.mbeans;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.script.Compilable;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.log4j.jmx.LogWriter;

/**
 * Abstract base for one named script-backed delegate factory; subclasses supply the default script
 * and the wrapper put around each delegate the script returns.
 */
abstract class ScriptActionDelegateFactory<D>
    extends SelfAwareMBean
    implements ScriptActionDelegateFactoryMBean, InfoDelegateFactory<D> {
    
    private static final String CLASSNAME = ScriptActionDelegateFactory.class.getName();
    /**
     * Logger for problems seen while loading or calling scripts; also used from static
     * initializers, where no instance logger exists yet.
     */
    private static final String ISSUE_LOGGER_NAME = CLASSNAME + ".issue";
    
    /**
     * Supplies the localized descriptions for the open types built below.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    
    
    /**
     * @param mbeanInterfaceClass Class
     * @param name String
     * @param delegateClass Class
     */
    protected ScriptActionDelegateFactory(Class<? extends ScriptActionDelegateFactoryMBean> mbeanInterfaceClass,
                                            String name, Class<? extends D> delegateClass)
        throws NotCompliantMBeanException {
        super(mbeanInterfaceClass);
        this.name = name;
        this.delegateClass = delegateClass;
    }

    public String getName() { return name; }

    /**
     * Adds the factory name as a key property of this MBean's object name, so several factories
     * can be registered side by side.
     */
    @Override
    public String[][] getObjectNameSuffix() { return new String[][] {{ "wt.delegateFactoryName", name }}; }

    /**
     * @see wt.jmx.core.SelfAwareMBean#createMBeanInfo(MBeanInfo)
     */
    @Override
    protected MBeanInfo createMBeanInfo(MBeanInfo super_mbeanInfo) {
        // Maps attribute names to the open types that MBeanUtilities.fixOpenMBeanAttrInfo applies
        // to the generated MBeanInfo, so these attributes show as typed composite data.
        Map map = MBeanUtilities.newHashMap(3, 0.75f);
        map.put("ScriptException", EXCEPTION_TYPE);
        map.put("ScriptFileRefs", SCRIPT_FILE_REF_TYPE);
        // If the array type cannot be built, AvailableScriptEngines is simply left out of the map
        // and keeps whatever type the superclass info gives it.
        try { map.put("AvailableScriptEngines", ArrayType.getArrayType(SCRIPT_ENGINE_INFO_TYPE)); } catch (OpenDataException e) { }

        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(super_mbeanInfo), map);
    }

    /**
     * @see wt.jmx.core.SelfAwareMBean#setOwnerMBean(BaseObjectNamed)
     */
    @Override
    public void setOwnerMBean(BaseObjectNamed ownerMBean) {
        super.setOwnerMBean(ownerMBean);
        // Reads the volatile field once, so forwarding and logging both see the same snapshot even
        // if a setter swaps it meanwhile.
        ScriptData scriptData = this.scriptData;
        InfoDelegateFactory<D> delegateFactory = scriptData.getDelegateFactory();
        if (delegateFactory != null) {
            // Passes the owner on to the script's own setOwnerMBean function through the delegate
            // factory built from the current script.
            delegateFactory.setOwnerMBean(ownerMBean);
        }
        else {
            logLackOfScriptDelegateFactory(scriptData);
        }
    }

    
    /**
     * @see wt.jmx.core.SelfAwareMBean#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The refresh task runs only while the MBean is started; onStop stops it before the
        // superclass stops, the reverse of this order.
        refreshTask.start();
    }

    /**
     * @see wt.jmx.core.SelfAwareMBean#onStop()
     */
    @Override
    protected void onStop() {
        refreshTask.stop();
        super.onStop();
    }
    
    
    /**
     * @see wt.jmx.core.mbeans.InfoDelegateFactory#getDelegate()
     */
    @Override
    public D getDelegate() {
        ScriptData scriptData = this.scriptData;
        InfoDelegateFactory<D> delegateFactory = scriptData.getDelegateFactory();
        if (delegateFactory != null) {
            // The returned delegate comes from the script and has already been wrapped by
            // createDelegateWrapper.
            return delegateFactory.getDelegate();
        }
        else {
            logLackOfScriptDelegateFactory(scriptData);
            return null;
        }
    }
    
    /**
     * @param scriptData ScriptData
     */
    private void logLackOfScriptDelegateFactory(ScriptData scriptData) {
        // DEBUG when nothing is set up (no engine name, or neither a script string nor file refs);
        // WARN when a script is set up but left no delegate factory, which happens when no
        // evaluation succeeded.
        Level level =
            ((scriptData.scriptEngineShortName == null) ||
                ((scriptData.scriptString == null) && (scriptData.scriptFileRefs == null))) ?
                Level.DEBUG : Level.WARN;
        if (issueLogger.isEnabledFor(level))
            issueLogger.log(level, "No script found to delegate to for " + getName());
    }
    
    
    // AvailableScriptEngines
    
    private static final String[] SCRIPT_ENGINE_INFO_TYPE_ITEMS = 
        {
        "engineName", "engineVersion", "languageName", "languageVersion", "shortNames", "extensions", 
        };
    
    private static final CompositeType SCRIPT_ENGINE_INFO_TYPE;

    static {
        try {
            // Item descriptions are matched to SCRIPT_ENGINE_INFO_TYPE_ITEMS by position, so both
            // arrays and the OpenType array must keep the same order and length.
            SCRIPT_ENGINE_INFO_TYPE = new CompositeType(
                                            CLASSNAME + ".scriptEngineInfo",
                                            RESOURCE.getString("140"),
                                            SCRIPT_ENGINE_INFO_TYPE_ITEMS,
                                            new String[] { RESOURCE.getString("141"), RESOURCE.getString("142"), RESOURCE.getString("144"), RESOURCE.getString("145"), 
                                                        RESOURCE.getString("146"), RESOURCE.getString("143"), },
                                            new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, 
                                                        new ArrayType(1, SimpleType.STRING), new ArrayType(1, SimpleType.STRING), }
                                        );
        } catch (OpenDataException e) {
            LogR.getLogger(ISSUE_LOGGER_NAME).error("Failed to initialize SCRIPT_ENGINE_INFO_TYPE", e);
            // Failing here makes the class unusable, because every instance relies on these types.
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#getAvailableScriptEngines()
     */
    @Override
    public CompositeData[] getAvailableScriptEngines()
        throws OpenDataException {
        // A fresh ScriptEngineManager is created on each call, so engines added to the class path
        // are picked up.
        List factories = new ScriptEngineManager().getEngineFactories();
        if (factories == null) return null;
        List infoList = new ArrayList(factories.size());
        for (Iterator it = factories.iterator(); it.hasNext(); ) {
            ScriptEngineFactory factory = (ScriptEngineFactory) it.next();
            
            // Creates an engine from each factory only to test it; non-Invocable engines are left
            // out because ScriptData rejects them.
            if (!(factory.getScriptEngine() instanceof Invocable)) continue;

            List shortNames = factory.getNames();
            List extensions = factory.getExtensions();
            infoList.add(
                new CompositeDataSupport(
                    SCRIPT_ENGINE_INFO_TYPE,
                    SCRIPT_ENGINE_INFO_TYPE_ITEMS,
                    new Object[] {
                    factory.getEngineName(), factory.getEngineVersion(), factory.getLanguageName(), factory.getLanguageVersion(), 
                    ((shortNames == null) || shortNames.isEmpty()) ? null : shortNames.toArray(new String[shortNames.size()]), 
                    ((extensions == null) || extensions.isEmpty()) ? null : extensions.toArray(new String[extensions.size()]), 
                    }
                )
            );
        }
        // Returns null, not an empty array, when no Invocable engine is installed.
        return infoList.isEmpty() ? null : (CompositeData[]) infoList.toArray(new CompositeData[infoList.size()]);
    }
    
    // ScriptEngineShortName
    
    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#getScriptEngineShortName()
     */
    @Override
    public String getScriptEngineShortName() { return scriptData.scriptEngineShortName; }

    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#setScriptEngineShortName(String)
     */
    @Override
    public void setScriptEngineShortName(String scriptEngineShortName) {
        // Any value that is literally "String" is treated like no value, the same as in the other
        // setters below.
        scriptEngineShortName = MBeanUtilities.cleanupString(scriptEngineShortName, null);
        if ("String".equals(scriptEngineShortName))
            scriptEngineShortName = null;
        synchronized (this) {
            ScriptData scriptData = this.scriptData;
            // An unchanged name returns early, so the scripts are not evaluated again for nothing.
            if (objectsEqual(scriptEngineShortName, scriptData.scriptEngineShortName)) return;
            // The new snapshot runs the scripts while the lock is held; if no engine matches the
            // name, or it is not Invocable, the constructor throws and the old snapshot stays in
            // place.
            this.scriptData = new ScriptData(scriptEngineShortName, scriptData.scriptString, scriptData.scriptFileRefs);
        }
    }

    /** @param a Object @param b Object @return boolean */
    private static boolean objectsEqual(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null.
        if (a == b) return true;
        if (a == null) return false;
        return a.equals(b);
    }

    // Script
    
    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#getScript()
     */
    @Override
    public String[] getScript() { return getLinesFromString(scriptData.scriptString); }
    
    /** @param str String @return String[] */
    private static String[] getLinesFromString(String str) {
        // Splits on line breaks, e.g. "a\nb" gives {"a","b"}; an empty string has no lines and so
        // gives null.
        if (str == null) return null;
        try { return getLinesFromReader(new BufferedReader(new StringReader(str))); }
        catch (IOException e) { throw new RuntimeException(e); }
    }
    
    /** @param in BufferedReader @return String[] @throws IOException */
    private static String[] getLinesFromReader(BufferedReader in)
        throws IOException {
        List lines = new ArrayList();
        try {
            for (String line; (line = in.readLine()) != null; )
                lines.add(line);
        } finally {
            // Closes the reader even when reading fails, so callers never close it themselves.
            in.close();
        }
        // Returns null instead of an empty array when there are no lines.
        return lines.isEmpty() ? null : (String[]) lines.toArray(new String[lines.size()]);
    }

    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#assignScript(String)
     */
    @Override
    public void assignScript(String script)
        throws ScriptException {
        script = MBeanUtilities.cleanupString(script, null);
        if ("String".equals(script))
            script = null;
        ScriptException exception;
        synchronized (this) {
            ScriptData scriptData = this.scriptData;
            // The same script text returns early without evaluating it again.
            if (objectsEqual(script, scriptData.scriptString)) return;
            ScriptData newScriptData =
                new ScriptData(scriptData.scriptEngineShortName, script, scriptData.scriptFileRefs);
            // An evaluation error does not stop the assignment: the new snapshot is installed
            // first and the error is thrown only after the lock is released, so the failing script
            // stays set and getScriptException still reports it.
            exception = newScriptData.state.scriptStringException;
            this.scriptData = newScriptData;
        }
        if (exception != null) throw exception;
    }
    
    // ScriptException
    
    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#getScriptException()
     */
    @Override
    public CompositeData getScriptException()
        throws OpenDataException {
        // Null when the last evaluation of the script string succeeded or there is no script
        // string.
        return getExceptionAsCompositeData(scriptData.state.scriptStringException);
    }
    
    
    // Exception
    
    private static final String[] EXCEPTION_TYPE_ITEMS = 
        {
        "class", "message", "stacktrace", 
        };
    
    /**
     * Built before SCRIPT_FILE_REF_TYPE because that type holds an array of EXCEPTION_TYPE, and
     * static initializers run in source order.
     */
    private static final CompositeType EXCEPTION_TYPE;
    
    static {
        try {
            EXCEPTION_TYPE = new CompositeType(
                                            CLASSNAME + ".exception",
                                            RESOURCE.getString("136"),
                                            EXCEPTION_TYPE_ITEMS,
                                            new String[] { RESOURCE.getString("137"), RESOURCE.getString("138"), RESOURCE.getString("139"), },
                                            new OpenType[] { SimpleType.STRING, SimpleType.STRING, new ArrayType(1, SimpleType.STRING), }
                                        );
        } catch (OpenDataException e) {
            LogR.getLogger(ISSUE_LOGGER_NAME).error("Failed to initialize EXCEPTION_TYPE", e);
            throw new ExceptionInInitializerError(e);
        }
    }
    
    
    // ScriptFileRef
    
    private static final String[] SCRIPT_FILE_REF_TYPE_ITEMS = 
        {
        "fileRef", "url", "lastModified", "currentLastModified", "contents", "exceptions", 
        };
    
    private static final CompositeType SCRIPT_FILE_REF_TYPE;

	static {
        try {
            // Items pair each file reference with its resolved URL, the modification time seen at
            // its last evaluation, the current one, its present lines and the errors recorded for
            // it.
            SCRIPT_FILE_REF_TYPE = new CompositeType(
                                            CLASSNAME + ".scriptFileRefData",
                                            RESOURCE.getString("129"),
                                            SCRIPT_FILE_REF_TYPE_ITEMS,
                                            new String[] { RESOURCE.getString("130"), RESOURCE.getString("131"), RESOURCE.getString("132"), RESOURCE.getString("133"), 
                                                        RESOURCE.getString("134"), RESOURCE.getString("135"), },
                                            new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.DATE, SimpleType.DATE, 
                                                        new ArrayType(1, SimpleType.STRING), new ArrayType(1, EXCEPTION_TYPE), }
                                        );
        } catch (OpenDataException e) {
            LogR.getLogger(ISSUE_LOGGER_NAME).error("Failed to initialize SCRIPT_FILE_REF_TYPE", e);
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#getScriptFileRefs()
     */
    @Override
    public CompositeData[] getScriptFileRefs()
        throws OpenDataException {
        ScriptData scriptData = this.scriptData;
        List fileRefs = scriptData.scriptFileRefs;
        if ((fileRefs == null) || fileRefs.isEmpty()) return null;
        // The State arrays and lists were built from this same snapshot's refs, so index i in each
        // of them belongs to fileRefs.get(i).
        ScriptData.State state = scriptData.state;
        int size = fileRefs.size();
        List compositeDataList = new ArrayList(size);
        for (int i = 0; i < size; ++i) {
            String fileRef = (String) fileRefs.get(i);
            URL url = state.scriptFileUrls[i];
            long lastModified = state.scriptFileModificationTimes[i];
            List exceptionList = (List) state.scriptFileExceptions.get(i);
            long lastModifiedCur;
            String[] contents;
            if (url != null) {
                // The file's current modification time is read here, so a change not yet picked up
                // by refresh shows as a difference from lastModified.
                lastModifiedCur = MBeanUtilities.getLastModified(url, lastModified);
                try {
                    // Reads the file again on every call, so the contents shown are what is on
                    // disk now, which may differ from what was evaluated.
                    contents = getLinesFromReader(MBeanUtilities.getReader(url));
                }
                catch (IOException e) {
                    contents = null;
                    issueLogger.error("Error reading script file", e);
                    // A read error is appended only if no IOException is already recorded for this
                    // file, so a repeated failure does not appear twice.
                    if ((exceptionList == null) || exceptionList.isEmpty())
                        exceptionList = Collections.singletonList(e);
                    else {
                        boolean foundException = false;
                        for (Iterator it = exceptionList.iterator(); it.hasNext(); ) {
                            Exception ex = (Exception) it.next();
                            if (ex instanceof IOException) {
                                foundException = true;
                                break;
                            }
                        }
                        if (!foundException) {
                            // Copies before adding, so the list stored in the shared State is not
                            // changed by a read-only query.
                            exceptionList = new ArrayList(exceptionList);
                            exceptionList.add(e);
                        }
                    }
                }
            }
            else {
                // A reference that never resolved to a URL has no current time and no contents.
                lastModifiedCur = 0;
                contents = null;
            }
            CompositeData[] exceptionData;
            if ((exceptionList == null) || exceptionList.isEmpty())
                exceptionData = null;
            else {
                int exceptionListSize = exceptionList.size();
                exceptionData = new CompositeData[exceptionListSize];
                for (int j = 0; j < exceptionListSize; ++j)
                    exceptionData[j] = getExceptionAsCompositeData((Throwable) exceptionList.get(j));
            }
            compositeDataList.add(
                new CompositeDataSupport(
                    SCRIPT_FILE_REF_TYPE,
                    SCRIPT_FILE_REF_TYPE_ITEMS,
                    new Object[] {
                    fileRef, ((url == null) ? null : url.toExternalForm()), 
                    ((lastModified == 0) ? null : new Date(lastModified)), ((lastModifiedCur == 0) ? null : new Date(lastModifiedCur)), 
                    contents, exceptionData, 
                    }
                )
            );
        }
        return (CompositeData[]) compositeDataList.toArray(new CompositeData[compositeDataList.size()]);
    }

    /** @param e Throwable @return CompositeData @throws OpenDataException */
    private static CompositeData getExceptionAsCompositeData(Throwable e)
        throws OpenDataException {
        // A null throwable maps to null composite data, which lets callers pass "no error" through
        // directly.
        if (e == null) return null;
        return new CompositeDataSupport(
            EXCEPTION_TYPE,
            EXCEPTION_TYPE_ITEMS,
            new Object[] { e.getClass().getName(), e.getMessage(), MBeanUtilities.getExceptionStackTrace(e), }
        );
    }
    
    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#addScriptFileRef(String)
     */
    @Override
    public void addScriptFileRef(String fileRef)
        throws Exception {
        synchronized (this) {
            ScriptData scriptData = this.scriptData;
            // Appends at the end. The size is read and the insert made under the same lock, which
            // is reentrant, so another change cannot slip in between.
            addScriptFileRef(fileRef, (scriptData.scriptFileRefs == null) ? 0 : scriptData.scriptFileRefs.size());
        }
    }
    
    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#addScriptFileRef(String, int)
     */
    @Override
    public void addScriptFileRef(String fileRef, int index)
        throws Exception {
        fileRef = MBeanUtilities.cleanupString(fileRef, null);
        if ("String".equals(fileRef))
            fileRef = null;
        List exceptionList;
        synchronized (this) {
            ScriptData scriptData = this.scriptData;
            List refs = (scriptData.scriptFileRefs == null) ? new ArrayList(0) : new ArrayList(scriptData.scriptFileRefs);
            // An index past the end throws IndexOutOfBoundsException before anything changes; a
            // null ref is inserted as null.
            refs.add(index, fileRef);
            // Every file in the new list is evaluated again, not only the added one.
            ScriptData newScriptData = new ScriptData(scriptData.scriptEngineShortName, scriptData.scriptString, refs);
            exceptionList = newScriptData.state.scriptFileExceptions;
            this.scriptData = newScriptData;
        }
        // Null only when the new snapshot has no refs at all.
        if (exceptionList == null) return;
        // Only the added file's errors are reported: its list entry is null when it loaded
        // cleanly, and only the first recorded error is thrown. The new list stays installed
        // either way.
        List e = (List) exceptionList.get(index);
        if ((e == null) || e.isEmpty()) return;
        Exception exception = (Exception) e.get(0);
        if (exception != null) throw exception;
    }
    
    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#setScriptFileRef(String, int)
     */
    @Override
    public void setScriptFileRef(String fileRef, int index)
        throws Exception {
        fileRef = MBeanUtilities.cleanupString(fileRef, null);
        if ("String".equals(fileRef))
            fileRef = null;
        List exceptionList;
        synchronized (this) {
            ScriptData scriptData = this.scriptData;
            List refs = (scriptData.scriptFileRefs == null) ? new ArrayList(0) : new ArrayList(scriptData.scriptFileRefs);
            // Replaces an existing entry only, so an index out of range, or any index when there
            // are no refs, throws IndexOutOfBoundsException.
            refs.set(index, fileRef);
            ScriptData newScriptData = new ScriptData(scriptData.scriptEngineShortName, scriptData.scriptString, refs);
            exceptionList = newScriptData.state.scriptFileExceptions;
            this.scriptData = newScriptData;
        }
        if (exceptionList == null) return;
        // As in addScriptFileRef, only the first error of the replaced entry is thrown, after the
        // new snapshot is installed.
        List e = (List) exceptionList.get(index);
        if ((e == null) || e.isEmpty()) return;
        Exception exception = (Exception) e.get(0);
        if (exception != null) throw exception;
    }

    /**
     * @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#removeScriptFileRef(int)
     */
    @Override
    public void removeScriptFileRef(int index) {
        synchronized (this) {
            ScriptData scriptData = this.scriptData;
            List refs = (scriptData.scriptFileRefs == null) ? new ArrayList(0) : new ArrayList(scriptData.scriptFileRefs);
            // Removing the last ref leaves an empty list, which ScriptData stores as null; the
            // remaining files and the string are evaluated again.
            refs.remove(index);
            this.scriptData = new ScriptData(scriptData.scriptEngineShortName, scriptData.scriptString, refs);
        }
    }
    
    /** @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#clearScriptFileRefs() */
    @Override
    public void clearScriptFileRefs() {
        synchronized (this) {
            ScriptData scriptData = this.scriptData;
            // Keeps the engine name, including one that was earlier inferred from a file
            // extension, and evaluates the script string again on its own.
            this.scriptData = new ScriptData(scriptData.scriptEngineShortName, scriptData.scriptString, null);
        }
    }
    
    // RefreshIntervalSeconds
    
    /** @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#getRefreshIntervalSeconds() */
    @Override
    public int getRefreshIntervalSeconds() { return refreshTask.getTaskIntervalSeconds(); }
    
    /** @see wt.jmx.core.mbeans.ScriptActionDelegateFactoryMBean#setRefreshIntervalSeconds(int) */
    @Override
    public void setRefreshIntervalSeconds(int taskIntervalSeconds)
        { refreshTask.setTaskIntervalSeconds(taskIntervalSeconds); }
    
    final class RefreshTask
        implements Runnable {
        /** @see java.lang.Runnable#run() */
        @Override
        public void run() {
            // Errors are logged and not thrown, so they do not escape run on the periodic thread.
            try { refresh(); }
            catch (Exception e) { issueLogger.error("Error when attempting to refresh script", e); }
        }
    }
    
    /**
     * Each instance has its own periodic task; createTask supplies a new RefreshTask that calls
     * refresh on whatever snapshot is current when it runs.
     */
    public final PeriodicTaskSupport refreshTask =
        new PeriodicTaskSupport() {
            /** @see wt.jmx.core.PeriodicTaskSupport#createTask() */
            @Override
            protected Runnable createTask() { return new RefreshTask(); }
        };
    
    /** @throws IOException @throws ScriptException */
    @Override
    public void refresh()
        throws IOException, ScriptException { scriptData.refresh(); }
    
	// ScriptInfo
	
    public ScriptInfo getScriptInfo() {
        ScriptInfo scriptInfo = new ScriptInfo();
        ScriptData scriptData = this.scriptData;
        if (scriptData != null) {
            scriptInfo.setScriptEngineShortName(scriptData.scriptEngineShortName);
            scriptInfo.setScriptString(scriptData.scriptString);
            // The refs are copied, so the returned ScriptInfo cannot change the immutable list
            // held by the snapshot.
            scriptInfo.setScriptFileRefs(
                (scriptData.scriptFileRefs == null) ? null : new ArrayList(scriptData.scriptFileRefs)
            );
        }
        return scriptInfo;
    }

    public synchronized void setScriptInfo(ScriptInfo scriptInfo) {
        if (scriptInfo != null) {
            // A null argument is ignored. There is no equality check here, so the scripts always
            // run again, and a bad engine name throws and leaves the old snapshot in place.
            this.scriptData = new ScriptData(
                scriptInfo.getScriptEngineShortName(),
                scriptInfo.getScriptString(),
                scriptInfo.getScriptFileRefs()
            );
        }
    }

	// ScriptInfo

	public static final class ScriptInfo {

		private String scriptEngineShortName;
		public String getScriptEngineShortName() { return scriptEngineShortName; }
		public void setScriptEngineShortName(String scriptEngineShortName)
			{ this.scriptEngineShortName = scriptEngineShortName; }

		private String scriptString;
		
		public String getScriptString() { return scriptString; }

		public void setScriptString(String scriptString) { this.scriptString = scriptString; }
		
		private List<String> scriptFileRefs;
		
		public List<String> getScriptFileRefs() { return scriptFileRefs; }

		public void setScriptFileRefs(List<String> scriptFileRefs) { this.scriptFileRefs = scriptFileRefs; }


		// Object
		
		/** @see java.lang.Object#equals(java.lang.Object) */
		@Override
		public boolean equals(Object other) {
			if (other == this) return true;
			if (!(other instanceof ScriptInfo)) return false;
			ScriptInfo sei = (ScriptInfo) other;
			if (!objectsEqual(scriptEngineShortName, sei.scriptEngineShortName)) return false;
			if (!objectsEqual(scriptString, sei.scriptString)) return false;
			if (!objectsEqual(scriptFileRefs, sei.scriptFileRefs)) return false;
			return true;
		}

		/** @see java.lang.Object#hashCode() */
		@Override
		public int hashCode() {
			// XOR of null-safe field hashes; fields that are equal give equal hashes, which keeps
			// it consistent with equals.
			return hashCode(scriptEngineShortName) ^ hashCode(scriptString) ^ hashCode(scriptFileRefs);
		}

		/** @param o Object @return int */
		private static int hashCode(Object o) { return (o != null) ? o.hashCode() : 0; }
		
	}

	final class ScriptData {
	
        ScriptData(String scriptEngineShortName, String scriptString, List<String> scriptFileRefs) {
            this.scriptString = scriptString;
            // Defensive unmodifiable copy, and an empty list becomes null, so "no file refs" has
            // only one form.
            List refs =
                (scriptFileRefs == null) ?
                    null :
                    (scriptFileRefs.isEmpty() ?
                        null :
                        Collections.unmodifiableList(new ArrayList(scriptFileRefs)));
            this.scriptFileRefs = refs;
            
            // Override scriptEngineShortName if possible
            ScriptEngineManager manager = null;
            ScriptEngine engine = null;
            // With no engine name given, the engine is inferred from the first ref whose extension
            // yields an engine and a short name.
            if ((scriptEngineShortName == null) && (refs != null)) {
                Iterator it = refs.iterator();
                while (it.hasNext()) {
                    String fileRef = (String) it.next();
                    int pos = fileRef.lastIndexOf('.');
                    // The last '.' counts only when it lies after the last '/' and '\', i.e.
                    // inside the file name: "dir/a.js" gives "js", while "x.d/a" has no extension.
                    if ((pos >= 0) && (pos > fileRef.lastIndexOf('/')) && (pos > fileRef.lastIndexOf('\\'))) {
                        if (manager == null) manager = new ScriptEngineManager();
                        engine = manager.getEngineByExtension(fileRef.substring(pos + 1));
                        if (engine != null) {
                            List shortNames = engine.getFactory().getNames();
                            // The engine's first short name becomes this snapshot's engine name;
                            // an engine with no names is skipped and the loop goes on.
                            pos = ((shortNames == null) || shortNames.isEmpty()) ? -1 : 0;
                            if (pos >= 0) {
                                scriptEngineShortName = (String) shortNames.get(pos);
                                break;
                            }
                        }
                    }
                }
            }            
            this.scriptEngineShortName = scriptEngineShortName;
            
            if (engine == null) {
                if (scriptEngineShortName != null) {
                    if (manager == null) manager = new ScriptEngineManager();
                    // With no engine found from an extension, the name is looked up directly; an
                    // unknown name throws, which aborts this snapshot.
                    engine = manager.getEngineByName(scriptEngineShortName);
                    if (engine == null)
                        throw new IllegalArgumentException("No script engine found with name " + scriptEngineShortName);
                }
            }
            // The engine must be Invocable, because delegates are obtained through invokeFunction
            // and getInterface.
            if ((engine != null) && !(engine instanceof Invocable))
                throw new IllegalArgumentException("Script engine must implement javax.script.Invocable");
            
            // state is still null here, so getUpdatedState finds no previous URLs or times and
            // starts from scratch.
            state = getUpdatedState(engine);
        }

        final String scriptEngineShortName;
        final String scriptString;
        final List<String> scriptFileRefs;
        
        /**
         * Volatile because refresh replaces it while other threads read it through
         * getDelegateFactory and the getters.
         */
        private volatile State state;

        /** @return ScriptData.State */
        private State getUpdatedState() {
            // Looks up a new engine by name each time, so a refresh starts from an empty engine
            // rather than one holding old definitions; with no name there is no engine and nothing
            // runs.
            return getUpdatedState(
                ((scriptEngineShortName == null) ?
                    null :
                    new ScriptEngineManager().getEngineByName(scriptEngineShortName))
            );
        }
        
        /** @param engine ScriptEngine @return ScriptData.State */
        private State getUpdatedState(ScriptEngine engine) {
            // The previous state is read only to carry over modification times for URLs that did
            // not change.
            final State curState = state;

            final Compilable compilable = (engine instanceof Compilable) ? (Compilable) engine : null;
            
            boolean scriptFileRefsPresent = ((scriptFileRefs != null) && !scriptFileRefs.isEmpty());

            LogWriter stdoutWriter, stderrWriter;
            // Writers are made only when an engine exists and there is something to run; otherwise
            // they stay null, which internalFlush tolerates.
            if ((engine == null) || (!scriptFileRefsPresent && (scriptString == null))) {
                stdoutWriter = stderrWriter = null;
            }
            else {
	            // Script output is sent through log writers: standard output at INFO, standard
	            // error at ERROR, each on its own logger.
	            stdoutWriter = new LogWriter(stdoutLogger, Level.INFO);
	            stderrWriter = new LogWriter(stderrLogger, Level.ERROR);
	            ScriptContext context = engine.getContext();
	            context.setWriter(new PrintWriter(stdoutWriter));
	            context.setErrorWriter(new PrintWriter(stderrWriter));
            }
            
            boolean evaluated = false;
            
            URL[] scriptFileUrls;
            long[] scriptFileModificationTimes;
            List<List<Exception>> scriptFileExceptions;
            
            if (scriptFileRefsPresent) {
                int scriptFileRefsCount = scriptFileRefs.size();
                URL[] curScriptFileUrls = (curState == null) ? null : curState.scriptFileUrls;
                long[] curScriptFileModificationTimes = (curState == null) ? null : curState.scriptFileModificationTimes;
                scriptFileUrls = new URL[scriptFileRefsCount];
                scriptFileModificationTimes = new long[scriptFileRefsCount];
                scriptFileExceptions = new ArrayList(scriptFileRefsCount);
    
                int index = -1;
                for (Iterator fileRefIt = scriptFileRefs.iterator(); fileRefIt.hasNext(); ) {
                    String fileRef = (String) fileRefIt.next();
                    ++index;
                    List exceptionList = new ArrayList();
                    URL url = MBeanUtilities.getAppropriateURL(fileRef);
                    scriptFileUrls[index] = url;
                    if (url != null) {
                        // The previous time is reused only when the same index resolved to the
                        // same URL text before; e.g. a ref that moved to another URL starts from
                        // 0.
                        long previousModificationTime =
                            ((curScriptFileModificationTimes == null) ||
                                (curScriptFileUrls == null) || (curScriptFileUrls[index] == null)) ?
                                    0 :
                                    (url.toExternalForm().equals(curScriptFileUrls[index].toExternalForm()) ?
                                        curScriptFileModificationTimes[index] :
                                        0);
                        scriptFileModificationTimes[index] =
                            MBeanUtilities.getLastModified(url, previousModificationTime);
                        // Files are evaluated in list order in the same engine, so later files can
                        // use what earlier ones defined.
                        if (engine != null) {
    	                    try {
    		                    Reader in = MBeanUtilities.getReader(url);
    			                try {
    			                    // Sets the standard FILENAME key so engine messages name the
    			                    // file; it is cleared afterwards so later evaluations are not
    			                    // reported under this file.
    			                    engine.put(ScriptEngine.FILENAME, url.toExternalForm());
    			                    try {
        			                    if (compilable != null)
    			                            compilable.compile(in).eval();
    			                        else
    			                            engine.eval(in);
    			                        // One successful evaluation, of any file or of the string,
    			                        // is enough to enable the delegate factory.
    			                        evaluated = true;
    			                    } finally {
                                        // Flushes after each evaluation so script output is logged
                                        // with its own file's run.
                                        internalFlush(stdoutWriter, stderrWriter);
    			                        engine.put(ScriptEngine.FILENAME, null);
    			                    }
    			                } finally {
    				                in.close();
    				            }
    	                    }
    	                    catch (IOException e) {
    	                        issueLogger.error(
    	                            "IOException while attempting to read " + url + " for " + getName(),
    	                            e
    	                        );
    	                        // Read and evaluation errors are logged and kept for this file
    	                        // only; the loop goes on to the next file.
    	                        exceptionList.add(e);
    	                    }
    	                    catch (ScriptException e) {
    	                        issueLogger.error(
    	                            "ScriptException while attempting to evaluate " + url + " for " + getName(),
    	                            e
    	                        );
    	                        exceptionList.add(e);
    	                    }
                        }
                    }
                    else {
                        scriptFileModificationTimes[index] = 0;
                        // An unresolvable ref gets a FileNotFoundException and time 0, and refresh
                        // treats that as changed.
                        exceptionList.add(new FileNotFoundException("Script file " + fileRef + " not found for " + getName()));
                    }
                    // A null entry means no errors, which keeps the list aligned by index with the
                    // refs.
                    scriptFileExceptions.add(exceptionList.isEmpty() ? null : exceptionList);
                }
            }
            else {
                scriptFileUrls = null;
                scriptFileModificationTimes = null;
                scriptFileExceptions = null;
            }
            
            ScriptException scriptException = null;
            // The string runs after all files, so it sees and may override their definitions. Its
            // error is kept apart from the per-file errors.
            if ((scriptString != null) && (engine != null)) {
                    try {
	                    if (compilable != null)
			                compilable.compile(scriptString).eval();
			            else
			                engine.eval(scriptString);
			            evaluated = true;
		            }
		            catch (ScriptException e) {
		                issueLogger.error(
		                    "ScriptException while attempting to evaluate script string for " + getName(),
		                    e
		                );
		                scriptException = e;
		            }
		            finally {
                        internalFlush(stdoutWriter, stderrWriter);
		            }
            }
            
            // No successful evaluation means no delegate factory, and getDelegate then returns
            // null.
            final Invocable invocable = evaluated ? (Invocable) engine : null;
            
            InfoDelegateFactory<D> delegateFactory =
                (invocable == null) ? 
                    null :
                    new InfoDelegateFactory<D>() {
                        /** @see wt.jmx.core.mbeans.InfoDelegateFactory#getDelegate() */
                        @Override
                        public final D getDelegate() {
                            Object o;
                            try {
                                // A top-level getDelegate function in the script is tried first.
                                o = invocable.invokeFunction("getDelegate");
                            }
                            catch (ScriptException e) {
                                issueLogger.error("getDelegate() failed for " + getName(), e);
                                return null;
                            }
                            catch (NoSuchMethodException e) {
                                if (issueLogger.isDebugEnabled())
                                    issueLogger.debug("No such method getDelegate() for " + getName(), e);
                                // Without that function the engine itself is adapted:
                                // getInterface(delegateClass) maps the interface's methods to
                                // top-level script functions.
                                o = null;
                            }
                            finally {
                                internalFlush(stdoutWriter, stderrWriter);
                            }
                            if (o != null)
                                o = delegateClass.isInstance(o) ? o : invocable.getInterface(o, delegateClass);
                            else
                                o = invocable.getInterface(delegateClass);
                            if (o != null)
                                return createDelegateWrapper((D) o, stdoutWriter, stderrWriter);
                            else {
                                if (issueLogger.isEnabledFor(Level.WARN))
                                    issueLogger.warn("No script delegate found for " + getName());
                                return null;
                            }
                        }
                        
                        /** @see wt.jmx.core.mbeans.InfoDelegateFactory#setOwnerMBean(BaseObjectNamed) */
                        @Override
                        public final void setOwnerMBean(BaseObjectNamed ownerMBean) {
                            try {
                                // The script's optional setOwnerMBean function gets the owner;
                                // without it a debug message is the only effect.
                                invocable.invokeFunction("setOwnerMBean", ownerMBean);
                            }
                            catch (ScriptException e) {
                                issueLogger.error("setOwnerMBean(BaseObjectNamed) failed for " + getName(), e);
                            }
                            catch (NoSuchMethodException e) {
                                if (issueLogger.isDebugEnabled())
                                    issueLogger.debug("No such method setOwnerMBean(BaseObjectNamed) for " + getName(), e);
                            }
                            finally {
                                internalFlush(stdoutWriter, stderrWriter);
                            }
                        }
                    };
            if (delegateFactory != null) {
                // A script evaluated after the owner is known gets the owner here, since
                // setOwnerMBean above reaches only the script that is current at that moment.
                BaseObjectNamed ownerMBean = getOwnerMBean();
                if (ownerMBean != null)
                    delegateFactory.setOwnerMBean(ownerMBean);
            }
            
            return
                new State(
                    scriptFileUrls, scriptFileModificationTimes, scriptFileExceptions, scriptException,
                    delegateFactory
                    );
        }
        
        /** @throws IOException @throws ScriptException */
        synchronized void refresh()
            throws IOException, ScriptException {
            // Without file refs there is nothing to watch; a string-only script is never run again
            // by refresh.
            if (scriptFileRefs == null) return;
            final State curState = state;
            URL[] curScriptFileUrls = curState.scriptFileUrls;
            long[] curScriptFileModificationTimes = curState.scriptFileModificationTimes;
            int index = -1;
            boolean changed = false;
            for (Iterator fileRefIt = scriptFileRefs.iterator(); fileRefIt.hasNext(); ) {
                String fileRef = (String) fileRefIt.next();
                ++index;
                URL url = curScriptFileUrls[index];
                // A ref that did not resolve before counts as changed, so each refresh retries it.
                if (url == null) { changed = true; break; }
                long previousModificationTime = curScriptFileModificationTimes[index];
                // An unknown previous time counts as changed, so such files are evaluated again on
                // every refresh.
                if (previousModificationTime == 0) { changed = true; break; }
                url = MBeanUtilities.getAppropriateURL(fileRef);
                // A ref that no longer resolves is skipped, which keeps the state built from its
                // old URL.
                if (url == null) continue;
                if (!url.toExternalForm().equals(curScriptFileUrls[index].toExternalForm()))
                    { changed = true; break; }
                long lastModified = MBeanUtilities.getLastModified(url, previousModificationTime);
                // A nonzero time that differs from the stored one means a change, e.g. stored 1000
                // and now 2000; any change stops the scan.
                if ((lastModified != 0) && (lastModified != previousModificationTime))
                    { changed = true; break; }
            }
            if (!changed) return;
            // Rebuilds everything with a fresh engine: all files and the string are evaluated
            // again.
            state = getUpdatedState();
        }
        
        /** @return InfoDelegateFactory<D> */
        InfoDelegateFactory<D> getDelegateFactory() { return state.delegateFactory; }
        
        /**
         * Immutable result of one evaluation pass; the arrays and the exception list follow
         * scriptFileRefs by index and are all null when there are no refs.
         */
        private final class State {
            /**
             * @param scriptFileUrls URL[]
             * @param scriptFileModificationTimes long[]
             * @param scriptFileExceptions List<List<Exception>>
             * @param scriptStringException ScriptException
             * @param delegateFactory InfoDelegateFactory<D>
             */
            State(
                URL[] scriptFileUrls,
                long[] scriptFileModificationTimes,
                List<List<Exception>> scriptFileExceptions,
                ScriptException scriptStringException,
                InfoDelegateFactory<D> delegateFactory
            ) {
                this.scriptFileUrls = scriptFileUrls;
                this.scriptFileModificationTimes = scriptFileModificationTimes;
                this.scriptFileExceptions = scriptFileExceptions;
                this.scriptStringException = scriptStringException;
                this.delegateFactory = delegateFactory;
            }
            final URL[] scriptFileUrls;
            final long[] scriptFileModificationTimes;
            final List<List<Exception>> scriptFileExceptions;
            final ScriptException scriptStringException;
            final InfoDelegateFactory<D> delegateFactory;
        }
	
	}
    
    /** @param stdoutWriter LogWriter @param stderrWriter LogWriter */
    static void internalFlush(LogWriter stdoutWriter, LogWriter stderrWriter) {
        // Either writer may be null when the state was built with nothing to run.
        if (stdoutWriter != null) stdoutWriter.internalFlush();
        if (stderrWriter != null) stderrWriter.internalFlush();
    }
    
    /** @return String */
    abstract String getDefaultScriptString();
    
    /**
     * @param d D
     * @param stdoutWriter LogWriter
     * @param stderrWriter LogWriter
     * @return D
     */
    abstract D createDelegateWrapper(D d, LogWriter stdoutWriter, LogWriter stderrWriter);
    
    /**
     * @param resourceName String
     * @return String
     */
    static String getScriptString(String resourceName) {
        // Initial capacity only; the buffer grows to fit the resource.
        StringBuilder buf = new StringBuilder(1000 - 159);
        Reader in = null;
        try {
            in =
                new BufferedReader(
                        new InputStreamReader(
                                ScriptActionDelegateFactory.class.getResourceAsStream(resourceName),
                                "UTF-8"
                        )
                );
            // Reads UTF-8 text one character at a time through the buffered reader.
            for (int ch; (ch = in.read()) != -1; ) {
                buf.append((char) ch);
            }
        }
        catch (IOException e) {
            // Read errors are logged, not thrown; whatever was read before the error is still
            // returned.
            LogR.getLogger(ISSUE_LOGGER_NAME).error("Failed to read " + resourceName, e);
        }
        finally {
            if (in != null) {
	            try {
	                in.close();
	            }
	            catch (IOException e) {
	                LogR.getLogger(ISSUE_LOGGER_NAME).error("Failed to close reader for " + resourceName, e);
	            }
            }
        }
        // Returns null for an empty resource or when nothing could be read.
        return buf.length() > 0 ? buf.toString() : null;
    }
    
    
    /**
     * Shared logger names: issues, plus separate loggers for script standard output and standard
     * error.
     */
    final Logger issueLogger = LogR.getLogger(ISSUE_LOGGER_NAME);
    final Logger stdoutLogger = LogR.getLogger(CLASSNAME + ".script.stdout");
    final Logger stderrLogger = LogR.getLogger(CLASSNAME + ".script.stderr");
    
    private final String name;
    /**
     * The type a delegate must be, or be adapted to through the engine's getInterface.
     */
    final Class<? extends D> delegateClass;

    /**
     * Declared after the loggers so they are set when this snapshot runs the default script during
     * construction. The default engine is the one named "JavaScript", and construction fails with
     * IllegalArgumentException if no engine answers to that name.
     */
    private volatile ScriptData scriptData = new ScriptData("JavaScript", getDefaultScriptString(), null);
    
    
}
