package wt.jmx.core.mbeans;

import java.io.IOException;
import java.sql.Timestamp;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Provides persistence (load/store ability) for a set of JMX management beans
 */
public interface MBeanLoaderMBean extends SelfEmailingMBean
{
    /**
     * Each type is this interface's fully qualified name plus a suffix, for example
     * "wt.jmx.core.mbeans.MBeanLoaderMBean.start". Listeners match these exact strings.
     */
    public String START_NOTIF_TYPE = MBeanLoaderMBean.class.getName() + ".start";
    public String STOP_NOTIF_TYPE = MBeanLoaderMBean.class.getName() + ".stop";
    public String LOAD_STARTED_NOTIF_TYPE = MBeanLoaderMBean.class.getName() + ".load.started";
    public String LOAD_FINISHED_NOTIF_TYPE = MBeanLoaderMBean.class.getName() + ".load.finished";
    public String UNLOAD_STARTED_NOTIF_TYPE = MBeanLoaderMBean.class.getName() + ".unload.started";
    public String UNLOAD_FINISHED_NOTIF_TYPE = MBeanLoaderMBean.class.getName() + ".unload.finished";
    public String SAVE_STARTED_NOTIF_TYPE = MBeanLoaderMBean.class.getName() + ".save.started";
    public String SAVE_FINISHED_NOTIF_TYPE = MBeanLoaderMBean.class.getName() + ".save.finished";

    public String getName();

    public boolean isStarted();

    /**
     * Null while stopping or when not started.
     */
    public Timestamp getTimeStarted();

    /**
     * Null while reload() is running.
     */
    public Timestamp getTimeLoaded();

    /**
     * Null selects the default domain.
     */
    public ObjectName getBaseObjectName();

    public String getMBeanConfigFileURLString();

    public String getMBeanConfigFileRef();

    public void setMBeanConfigFileRef(String mbeanConfigFileRef) throws IOException;

    public int getMBeanConfigFileCheckInterval();

    /**
     * The value is in seconds. Zero or a negative value turns off checking of MBeanConfigFileRef
     * for updates.
     */
    public void setMBeanConfigFileCheckInterval(int mbeanConfigFileCheckIntervalInSeconds);

    /**
     * Number of objects currently loaded by this loader
     */
    public int getNumberOfObjectsLoaded();

    /**
     * ObjectNames that are targeted for injection by this loader.
     */
    public ObjectName[] getInjectionTargetMBeans();

    /**
     * Determines whether a given ObjectName is currently an injection target of this loader.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public boolean isInjectionTargetMBean(ObjectName targetObjectName);

    /**
     * Known ObjectNames of MBeans currently loaded by this loader
     */
    public ObjectName[] getLoadedObjectNames();

    /**
     * Known ObjectNames of MBeans currently loaded by this loader that implement or extend the
     * specified class
     * 
     * @param classname name of class which MBeans must implement or extend to be represented in the
     *            results
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public ObjectName[] getLoadedObjectNames(String classname) throws ClassNotFoundException;

    /**
     * ACTION marks operations that change state, while INFO marks read-only ones. TimeLoaded is
     * null until the reload completes.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void reload() throws java.io.IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void save() throws java.io.IOException, java.net.URISyntaxException;

    /**
     * Writes to the given reference and makes it the new MBeanConfigFileRef.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void saveAs(String mbeanConfigFileRef) throws java.io.IOException, java.net.URISyntaxException;

    /**
     * Writes to the given reference but leaves MBeanConfigFileRef unchanged.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void saveACopyAs(String mbeanConfigFileRef) throws java.io.IOException, java.net.URISyntaxException;

    /**
     * Instantiates an object of the specified classname and adds it to the set of objects
     * controlled (and saved) by this loader.
     * 
     * @param classname name of class to instantiate
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void addObject(String classname) throws Exception;

    /**
     * Instantiates an object of the specified classname and adds it to the set of objects
     * controlled (and saved) by this loader.
     * 
     * @param classname name of class to instantiate
     * @param constructorStringArgument single string to be passed to the class constructor
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void addObject(String classname, String constructorStringArgument) throws Exception;

    /**
     * Instantiates a loader with the given name and adds it to the set of objects controlled (and
     * saved) by this loader.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void addSubloader(String name) throws javax.management.OperationsException, NullPointerException;

    /**
     * Instantiates an MBean and registers it under an ObjectName relative to this loader's
     * BaseObjectName.
     * 
     * @param classname name of class to instantiate
     * @param relativeObjectName String to extend BaseObjectName by to obtain an ObjectName for the
     *            new MBean
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void addAndNameMBean(String classname, String relativeObjectName) throws Exception;

    /**
     * Removes the object from this loader's control without destroying it.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public boolean removeObject(ObjectName objectName);

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public boolean removeObject(ObjectName objectName, boolean destroy);

    /**
     * Adds an objectName to this loader's set of injection targets.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void addInjectionTargetMBean(ObjectName objectName);

    /**
     * Removes an objectName from this loader's set of injection targets.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void removeInjectionTargetMBean(ObjectName objectName);

    /**
     * Normally used only internally. isStarted is true when start was called more recently than
     * stop.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void start();

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    public void stop();

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public String[] viewMBeanConfigFile() throws java.io.IOException;

    /**
     * Takes a comma-delimited list of addresses or the name of an e-mail list, and sends the raw
     * file.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public void emailMBeanConfigFile(String addressesOrEmailList, String subject) throws java.io.IOException;

    /**
     * When applyXslt is false, the stylesheet is not applied; only a processing instruction
     * referring to it is inserted.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public void emailMBeanConfigFile(String addressesOrEmailList, String subject, String xslt, boolean applyXslt)
            throws java.io.IOException, org.xml.sax.SAXException, javax.xml.parsers.ParserConfigurationException;

    /**
     * callNumber must be an existing technical support call number.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    public void sendMBeanConfigFileToSupport(long callNumber, String description) throws java.lang.Exception;

}
