/*
 * Declares Dumper's management interface on top of SelfEmailingMBean. It exposes attributes for
 * deadlock checking, XSLT defaults and heap dump settings. Its operations capture stack traces,
 * heap and MBean contents; view, search and e-mail text files; send files, directories and dumps
 * to support; query, set or invoke across many MBeans at once; and run scripts. Most operations
 * are classed INFO, ACTION or ACTION_INFO from MBeanOperationInfo. MBean dumps target an
 * ObjectName pattern, an ObjectName array or all MBeans, and return text lines, gzipped bytes,
 * e-mail or a file, with xslt and applyXslt arguments on most forms.
 */
package wt.jmx.core.mbeans;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.xml.sax.SAXException;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Management interface for dumping stack traces, heap and MBean contents.
 *
 * @see Dumper
 */
public interface DumperMBean extends SelfEmailingMBean {

    /**
     * Implicitly public static final, the value is
     * wt.jmx.core.mbeans.DumperMBean.deadlockDetected, built from the interface's class name when
     * the class initializes. Moving or renaming the interface therefore changes the notification
     * type that listeners must filter on.
     */
    String DEADLOCK_DETECTED_NOTIF_TYPE = DumperMBean.class.getName() + ".deadlockDetected";

    /**
     * Paired with the setter below, this forms the read-write attribute
     * DeadlockCheckIntervalSeconds under standard MBean naming rules.
     */
    int getDeadlockCheckIntervalSeconds();

    void setDeadlockCheckIntervalSeconds(int deadlockCheckIntervalSeconds);

    /**
     * No setter is declared, so DeadlockedThreadIds is a read-only attribute returning a long
     * array.
     */
    long[] getDeadlockedThreadIds();

    String[] getFullStackTrace();

    /**
     * @return URL to the default XSLT stylesheet
     */
    String getDefaultXsltStylesheetURL();

    /**
     * @return default XSLT stylesheet
     */
    String getDefaultXsltStylesheet();

    /**
     * Takes a reference (URL, file, or resource) to the stylesheet, which
     * getDefaultXsltStylesheetURL resolves to a URL.
     */
    void setDefaultXsltStylesheet(String defaultXsltStylesheet);

    /**
     * @return default regexp for new entries or null
     */
    String getDefaultNewEntryRegexp();

    /**
     * Sets default regexp for new entries.
     */
    void setDefaultNewEntryRegexp(String defaultNewEntryRegexp);

    /**
     * These heap dump accessors declare InstanceNotFoundException, MBeanException and
     * ReflectionException, the same checked exceptions MBeanServer.invoke declares, so clients
     * must handle them even for plain reads.
     */
    boolean isHeapDumpOnOutOfMemoryError()
        throws InstanceNotFoundException, MBeanException, ReflectionException;

    void setHeapDumpOnOutOfMemoryError(boolean heapDumpOnOutOfMemoryError)
        throws InstanceNotFoundException, MBeanException, ReflectionException;

    String getHeapDumpPath() throws InstanceNotFoundException, MBeanException, ReflectionException;

    /**
     * DumperBeanInfo writes a call to this setter with the current path when that path came from
     * management and differs from the property default. setHeapDumpOnOutOfMemoryError is persisted
     * the same way, but only for true.
     */
    void setHeapDumpPath(String heapDumpPath)
        throws InstanceNotFoundException, MBeanException, ReflectionException;

    /**
     * Classed ACTION_INFO, which MBeanOperationInfo defines as both read-like and write-like; the
     * same class applies to viewTextFile and the file e-mail operations.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    String[] searchTextFile(String fileRef, String searchRegexp, boolean numberLines) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    String[] searchTextFile(String fileRef, String searchRegexp, String newEntryRegexp, boolean numberLines)
        throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    String[] searchTextFile(String fileRef, String searchRegexp, String newEntryRegexp,
        boolean numberLines, int maxLines) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    String[] viewTextFile(String fileRef, long maxLines, long maxChars) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    void emailFile(String fileRef, String addressesOrEmailList, String subject, boolean compress) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    void emailTextFile(String fileRef, String addressesOrEmailList, String subject, long maxLines, long maxChars)
        throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendFileToSupport(String fileRef, long callNumber, String description) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendDirToSupport(String dir, long callNumber, String description) throws Exception;

    /**
     * Adds recursive, maxAgeInDays, minAgeInDays and matchingExpression to the three-argument
     * form; unlike that form, no impact annotation is declared.
     */
    void sendDirToSupport(String dir, long callNumber, String description,
            boolean recursive, int maxAgeInDays, int minAgeInDays, String matchingExpression)
            throws Exception;

    /**
     * Returns the stack trace as lines through an operation, while getFullStackTrace above exposes
     * a String[] as a read-only attribute.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] dumpFullStackTrace();

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void dumpFullStackTraceToFile() throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] sendFullStackTraceToSupport(long callNumber, String description) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void logFullStackTrace();

    /**
     * Classed ACTION, unlike the INFO stack trace operations around it.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void logComment(String comment);

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailFullStackTrace(String addressesOrEmailList, String subject)
        throws IOException;

    /**
     * Classed ACTION, and declares the same three MBeanServer.invoke exceptions as the heap dump
     * attributes.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void dumpHeap(String fileToDumpTo, boolean liveRefsOnly)
            throws InstanceNotFoundException, MBeanException, ReflectionException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendHeapDumpToSupport(long callNumber, String description) throws Exception;

    /**
     * The String[] dumps throw only SAXException; the gzipped-bytes, e-mail and file variants also
     * throw IOException, and the file variants add URISyntaxException.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] dumpAllMBeans() throws SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    byte[] dumpAllMBeansToGzippedBytes(String xslt, boolean applyXslt) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailAllMBeans(String addressesOrEmailList, String subject, boolean compress) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailAllMBeans(String addressesOrEmailList, String subject, boolean compress,
        String xslt, boolean applyXslt) throws IOException, SAXException;

    /**
     * An ObjectName may be a pattern; the ObjectName[] overload below takes a list of names, and
     * the All variants take neither.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] dumpMBeans(ObjectName objectNamePattern) throws SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    byte[] dumpMBeansToGzippedBytes(ObjectName objectNamePattern, String xslt, boolean applyXslt)
        throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] dumpMBeans(ObjectName[] objectNames) throws SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    byte[] dumpMBeansToGzippedBytes(ObjectName[] objectNames, String xslt, boolean applyXslt)
        throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailMBeans(ObjectName objectNamePattern, String addressesOrEmailList, String subject, boolean compress)
            throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailMBeans(ObjectName objectNamePattern, String addressesOrEmailList, String subject, boolean compress,
            String xslt, boolean applyXslt) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailMBeans(ObjectName[] objectNames, String addressesOrEmailList, String subject, boolean compress,
            String xslt, boolean applyXslt) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void dumpAllMBeansToFile(String outputFileRef, String xslt, boolean applyXslt)
        throws IOException, URISyntaxException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void dumpMBeansToFile(ObjectName objectNamePattern, String outputFileRef, String xslt, boolean applyXslt)
        throws IOException, URISyntaxException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void dumpMBeansToFile(ObjectName[] objectNames, String outputFileRef, String xslt, boolean applyXslt)
        throws IOException, URISyntaxException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendAllMBeansToSupport(long callNumber, String description) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendAllMBeansToSupport(long callNumber, String description, String baseFilenameNoSuffix)
        throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendLogsDirsToSupport(long callNumber, String description, int maxAgeInDays,
            int minAgeInDays, String matchingExpression) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendLogsDirsToSupport(long callNumber, String description, int maxAgeInDays,
        int minAgeInDays, String matchingExpression, String[] logsDirViewersToSkip) throws Exception;

    /**
     * getResources returns plain strings, while checkResources returns CompositeData, a JMX open
     * type that generic clients can read without this project's classes; building it may throw
     * OpenDataException.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] getResources(String resourceName) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    CompositeData[] checkResources(String resourceName) throws IOException, OpenDataException;

    /**
     * Takes the same four arguments in the same order as MBeanServer.invoke: the MBean name, the
     * operation name, the argument values and their type names as the signature.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Object invokeInfoOperation(ObjectName mbean, String operation, Object[] params, String[] signature)
        throws InstanceNotFoundException, IntrospectionException, MBeanException,
        ReflectionException, IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    MBeanInfo getMBeanInfo(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException,
            ReflectionException;

    /**
     * Patterns and QueryExps arrive as arrays, and results come back as an array of maps keyed by
     * ObjectName. Because Java erases generics, the element maps are not type-checked at runtime.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Map<ObjectName, MBeanInfo>[] getMBeanInfos(ObjectName[] objectNamePatterns, QueryExp[] queryExps);

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Map<ObjectName, AttributeList>[] getAttributes(
            ObjectName[] objectNamePatterns, QueryExp[] queryExps, String[][] attributeNamesArrs);

    /**
     * setAttributes and invokeOperations are ACTION; invokeInfoOperations below has the same
     * parameters but is classed INFO.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    Map<ObjectName, AttributeList>[] setAttributes(
            ObjectName[] objectNamePatterns, QueryExp[] queryExps, AttributeList[] attributeLists);

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    Map<ObjectName, Object>[] invokeOperations(ObjectName[] objectNamePatterns, QueryExp[] queryExps,
            String[] operations, Object[][] paramArrs, String[][] signatures);

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Map<ObjectName, Object>[] invokeInfoOperations(ObjectName[] objectNamePatterns, QueryExp[] queryExps,
            String[] operations, Object[][] paramArrs, String[][] signatures);

    /**
     * Classed ACTION_INFO and declares Exception, so any checked failure from the script engine or
     * the script may reach the caller; the three-argument form adds scriptArgs.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    Object executeScript(String scriptEngineShortName, String script) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    Object executeScript(String scriptEngineShortName, String script, Object[] scriptArgs) throws Exception;
}
