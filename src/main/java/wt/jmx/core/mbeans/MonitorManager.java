/*
 * Manages a set of JMX Monitor MBeans, which are counter, gauge and string monitors, kept in a
 * name-sorted map together with the ObjectName each one is registered under. Monitors added while
 * this manager is stopped are only stored. onStart then registers and starts every stored monitor
 * under a name built from this manager's own ObjectName plus a monitorName key, and onStop stops
 * and unregisters them all while keeping the entries. Monitors added through the public add
 * operations while the manager is running are registered but not started. setMonitorMap instead
 * replaces the whole set and starts each monitor it manages to register. getMonitorMap and
 * setMonitorMap expose the set as a plain name-to-Monitor property, without the ObjectNames.
 */
package wt.jmx.core.mbeans;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.monitor.CounterMonitor;
import javax.management.monitor.Monitor;
import javax.management.monitor.StringMonitor;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;

/**
 * @see wt.jmx.core.mbeans.MonitorManagerMBean
 */
public final class MonitorManager extends SelfAwareMBean
                                  implements MonitorManagerMBean {

    /**
     * The system ID/suffix values for MonitorManager MBeans.
     */
    public static final String[][] OBJECT_NAME_POSTFIX =
            { { "wt.subsystem", "Monitors" },
              { "wt.monitorType", "UserSpecified" } };
    
    /**
     * Localized resources associated with this class.
     */
    private static final ResourceBundle RESOURCE =
            ResourceBundle.getBundle(mbeansResource.class.getName());

    /**
     * Map from monitor names to monitor.
     */
    private final Map<String, NamedMonitor> monitorNameToMonitorMap;

    /**
     * Logger for this monitor manager.
     */
    private final Logger logger = LogR.getLogger( getClass().getName() );

    /**
     * The name of this monitor manager MBean.
     */
    private String managerName;
    
    /**
     * Construct an initially unnamed monitor manager MBean.
     * 
     * @see MonitorManagerMBean
     */
    public MonitorManager() throws NotCompliantMBeanException {
        super( MonitorManagerMBean.class );
        // A TreeMap keeps the cleaned monitor names in natural String order, so getMonitorNames
        // and getMonitorMap list them sorted. It also rejects a null key with a
        // NullPointerException.
        this.monitorNameToMonitorMap = new TreeMap<>();
    }

    /**
     * Construct a named monitor manager MBean.
     * 
     * @param managerName Name for this monitor manager. If non-null, will be
     *                    used in this monitors NAME (ObjectName suffix). If
     *                    null, a default value will be used.
     * @see MonitorManagerMBean
     */
    public MonitorManager( String managerName )
            throws NotCompliantMBeanException {
        
        // Chaining to the no-arg constructor creates the map first. That constructor leaves
        // managerName null, which is why a default is filled in below.
        this();

        // A null argument becomes "Custom Monitors". For example, new MonitorManager(null) and new
        // MonitorManager("Custom Monitors") end up with the same name.
        this.managerName = managerName != null
                           ? managerName
                           : "Custom Monitors";
    }

    @Override
    public synchronized String[][] getObjectNameSuffix() {
        return MBeanRegistry.getObjectNameSuffix(
                                    OBJECT_NAME_POSTFIX, managerName, "mml-" );
    }
    
    public String getManagerName() { return managerName; }
    public void setManagerName( String managerName )
            { this.managerName = managerName; }
    
    /**
     * Builds a new TreeMap on every call, so a caller changing the returned map does not change
     * the monitors held here. The stored ObjectNames are not copied.
     */
    public synchronized Map<String,Monitor> getMonitorMap() {
        final TreeMap<String,Monitor> map = new TreeMap<>();
        monitorNameToMonitorMap.forEach( ( monitorName, namedMonitor ) -> {
            final Monitor previous = map.put( monitorName, namedMonitor.monitor );
        } );
        return map;
    }
    
    /**
     * Replaces every monitor. Each current one is stopped and unregistered and the map is cleared;
     * only then are the new entries added with start=true. An entry whose add throws is logged and
     * skipped, and the rest are still added. This covers a name that cleans to null, and two keys
     * that clean up to the same name, where the second gets InstanceAlreadyExistsException.
     */
    public synchronized void setMonitorMap( Map<String,Monitor> map ) {
        monitorNameToMonitorMap.values().forEach(
                                        namedMonitor -> {
            namedMonitor.monitor.stop();
            MBeanRegistry.unregisterMBean( namedMonitor.objectName );
        } );
        monitorNameToMonitorMap.clear();
        map.forEach( ( monitorName, monitor ) -> {
            try {
                addMonitor( monitorName, monitor, true );
            } catch (final Exception e) {
                logger.error("Exception occured while adding monitor " + monitorName, e );
            }
        } );
    }

    /**
     * Used by the public add operations. It passes start=false, so a monitor added this way while
     * the manager runs is registered but left stopped for the caller to configure and start.
     */
    private synchronized ObjectName addMonitor( String monitorName,
                                                Monitor monitor )
                                                throws Exception {
        return addMonitor( monitorName, monitor, false );
    }
    
    private synchronized ObjectName addMonitor( String monitorName,
                                                Monitor monitor,
                                                boolean start )
            throws Exception {
        
        // The name is cleaned before use, and the cleaned form is the map key and the monitorName
        // in the ObjectName. A null result means the name cannot be used and is rejected.
        final String cleanName = MBeanUtilities.cleanupString( monitorName, null );
        
        if (cleanName == null)
            throw new IllegalArgumentException( RESOURCE.getString( "40" ) );
        
        // Duplicates are checked on the cleaned name, so two raw names that clean to the same
        // string collide.
        if (monitorNameToMonitorMap.containsKey( cleanName ))
            throw new InstanceAlreadyExistsException(
                    MBeanUtilities.formatMessage(
                            RESOURCE.getString( "39" ), cleanName ) );

        final NamedMonitor namedMonitor = new NamedMonitor( monitor );
        
        // The entry is stored before any registration, so a monitor added while the manager is
        // stopped is kept and registered later by onStart.
        monitorNameToMonitorMap.put( cleanName, namedMonitor );

        final ObjectName name;
        // Registration happens only while the manager is started; otherwise the method returns
        // null and objectName stays null.
        if (isStarted()) {
            name = MBeanRegistry.registerMBean( monitor,
                                                getMonitorObjectName( cleanName ) );
            // A null name from registerMBean leaves the monitor in the map, unregistered and not
            // started.
            if (name != null) {
                namedMonitor.objectName = name;
                if (start) monitor.start();
            }
        } else name = null;
        
        return name;
    }
    
    /**
     * Appends a single key, monitorName, set to the cleaned name, to this manager's own
     * ObjectName. Each monitor's name therefore depends on the manager's name at the time it is
     * registered.
     */
    private String getMonitorObjectName( String monitorName ) {
        return MBeanRegistry.getPostfixedObjectNameString(
                                                getObjectName(),
                                                new String[][] {
                                                    { "monitorName", 
                                                      monitorName } } );
    }
    
    @Override
    protected void onStart() {
        // The superclass start runs before any monitor is registered under a name derived from
        // getObjectName().
        super.onStart();
        
        // Every stored monitor is registered and started here, whatever start flag it was added
        // with. A monitor added via addCounterMonitor before the manager started is therefore
        // running after onStart.
        monitorNameToMonitorMap.forEach( ( monitorName, namedMonitor ) -> {
            final Monitor monitor = namedMonitor.monitor;
            final ObjectName name = MBeanRegistry.registerMBean(
                                                    monitor,
                                                    getMonitorObjectName( monitorName ) );
            namedMonitor.objectName = name;
            if (name != null) monitor.start();
        } );
    }
    
    @Override
    protected void onStop() {
        // Each monitor is stopped and unregistered, and its objectName is cleared. The entries
        // stay in the map, so a later onStart registers and starts them again.
        monitorNameToMonitorMap.values().forEach(
                                            namedMonitor -> {
            namedMonitor.monitor.stop();
            MBeanRegistry.unregisterMBean( namedMonitor.objectName );
            namedMonitor.objectName = null;
        } );        
        // The superclass stop runs last, after every monitor has been unregistered.
        super.onStop();
    }
    
    @Override
    public synchronized String[] getMonitorNames() {
        // Returns the cleaned names in sorted order as a new array.
        return monitorNameToMonitorMap.keySet().toArray(
                        new String[ monitorNameToMonitorMap.size() ] );
    }

    @Override
    public synchronized ObjectName addCounterMonitor( String monitorName )
            throws Exception {
        return addMonitor( monitorName, new CounterMonitor() );
    }

    @Override
    public synchronized ObjectName addGaugeMonitor( String monitorName )
            throws Exception {
        return addMonitor( monitorName, new ExtendedGaugeMonitor() );
    }

    @Override
    public synchronized ObjectName addStringMonitor( String monitorName )
            throws Exception {
        return addMonitor( monitorName, new StringMonitor() );
    }

    @Override
    public synchronized void removeMonitor( String monitorName ) {

        // A name that cleans to null reaches TreeMap.remove, which throws a NullPointerException
        // before the formatted message below is built.
        final String cleanName = MBeanUtilities.cleanupString( monitorName, null );
        final NamedMonitor namedMonitor = monitorNameToMonitorMap.remove(
                                                                cleanName );

        // An unknown name is reported as a NullPointerException carrying the formatted message,
        // not as a return value.
        if (namedMonitor == null)
            throw new NullPointerException(
                    MBeanUtilities.formatMessage(
                            RESOURCE.getString( "41" ), cleanName ) );
        
        // The entry has already left the map, so the monitor is stopped and unregistered even
        // though a later lookup would no longer find it.
        namedMonitor.monitor.stop();
        MBeanRegistry.unregisterMBean( namedMonitor.objectName );
    }

    
    /**
     * A monitor together with the ObjectName it is registered under.
     */
    private static final class NamedMonitor {
        final Monitor monitor;
        /**
         * Null while the monitor is unregistered. It is set on registration by addMonitor or
         * onStart and cleared by onStop.
         */
        ObjectName objectName;
        NamedMonitor( Monitor monitor ) { this.monitor = monitor; }
    }
    
}
