/*
 * Base MBean that exposes one directory of log files, chosen by a property name, through
 * ManagedDirView. Subclasses here set their property in static initializers via setProperty, and
 * these run before their constructors call getProperty to resolve the directory. Started instances
 * register with a shared lookup support so that getInstances can list them, and they drop out when
 * stopped. Property reads try the MBeanUtilities properties first and then a class-local copy.
 */
package wt.logs;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.mbeans.MBeanLookupSupport;
import wt.jmx.core.mbeans.ManagedDirView;

public class LogsDirViewer extends ManagedDirView {
    public static final String DEFAULT_LOGS_DIR_PROP = "wt.logs.dir";

    /**
     * Holds a copy of each value written by setProperty; getProperty reads it when the shared
     * properties lack the name.
     */
    private static final Properties localProperties = new Properties();

    public LogsDirViewer() throws NotCompliantMBeanException {
        this(DEFAULT_LOGS_DIR_PROP);
    }

    private static final String[] DEFAULT_FILE_EXTENSIONS_ARRAY = new String[] { ".log", "_log", ".xml", ".tsv" };
    protected static final Collection<String> DEFAULT_FILE_EXTENSIONS = Collections.unmodifiableCollection(Arrays.asList(
        DEFAULT_FILE_EXTENSIONS_ARRAY));

    public LogsDirViewer(final String propertyName) throws NotCompliantMBeanException {
        this(propertyName, DEFAULT_FILE_EXTENSIONS_ARRAY);
    }

    protected LogsDirViewer(final String propertyName, final String[] fileExtensions) throws NotCompliantMBeanException {
        // The property must have a value before construction, because File rejects a null path.
        super(new File(getProperty(propertyName)), fileExtensions, true, false, true);
        this.propertyName = propertyName;
        objectNameSuffix = new String[][] { { "wt.subsystem", "LogsDirViewers" }, { "property", propertyName } };
    }

    /**
     * 
     * @return the current ready LogsDirViewer instances
     */
    public static Collection<LogsDirViewer> getInstances() {
    	return lookupSupport.getReadyMBeans();
    }

    public String[][] getObjectNameSuffix() {
        return objectNameSuffix;
    }

    public String getPropertyName() {
        return propertyName;
    }

    protected void onStart() {
        super.onStart();
        // Each viewer is registered only after the base start finishes and is unregistered below
        // before the base stop, so getInstances lists only started viewers.
        lookupSupport.mbeanReady(this);
    }

    protected void onStop() {
        lookupSupport.mbeanUnready(this);
        super.onStop();
    }

    /**
     * Dots become underscores, so wt.logs.dir gives wt_logs_dir.
     */
    protected String getLogicalDirname() {
        return propertyName.replace('.', '_');
    }

    protected static String getProperty(final String propName) {
    	String result = MBeanUtilities.getProperties().getProperty(propName);
    	if (result == null) {
    		result = localProperties.getProperty(propName);
    	}
    	return result;
    }

    protected static void setProperty(final String propName, final String propValue) {
    	localProperties.setProperty(propName, propValue);
    	Properties properties = MBeanUtilities.getProperties();
    	properties.setProperty(propName, propValue);
    	
    	// When the shared properties are the system properties themselves, the write above already
    	// covered them, so the second write is skipped.
    	if (properties != System.getProperties()) {
    		System.setProperty(propName, propValue);
    	}
    	
    	MBeanUtilities.getBaseSystemProperties().setProperty(propName, propValue);
    }
    
    private static final MBeanLookupSupport<LogsDirViewer> lookupSupport = new MBeanLookupSupport<LogsDirViewer>(
        LogsDirViewer.class);

    private final String propertyName;
    private final String[][] objectNameSuffix;
}
