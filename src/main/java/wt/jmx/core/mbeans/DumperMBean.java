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
     * Evaluates to "wt.jmx.core.mbeans.DumperMBean.deadlockDetected". Listeners match this exact
     * string, so moving or renaming the interface changes the type they must filter on.
     */
    String DEADLOCK_DETECTED_NOTIF_TYPE = DumperMBean.class.getName() + ".deadlockDetected";

    int getDeadlockCheckIntervalSeconds();

    void setDeadlockCheckIntervalSeconds(int interval);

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
     * Takes the stylesheet XML itself, not a URL, unlike getDefaultXsltStylesheetURL.
     */
    void setDefaultXsltStylesheet(String xsltStylesheetXml);

    /**
     * @return default regexp for new entries or null
     */
    String getDefaultNewEntryRegexp();

    /**
     * Sets default regexp for new entries.
     */
    void setDefaultNewEntryRegexp(String regexp);

    /**
     * These heap dump accessors declare the same checked exceptions as MBeanServer.invoke.
     */
    boolean isHeapDumpOnOutOfMemoryError()
        throws InstanceNotFoundException, MBeanException, ReflectionException;

    /**
     * DumperBeanInfo writes persistence statements that call this setter and setHeapDumpPath by
     * name, so renaming either breaks restoring saved settings.
     */
    void setHeapDumpOnOutOfMemoryError(boolean heapDumpOnOutOfMemoryError)
        throws InstanceNotFoundException, MBeanException, ReflectionException;

    String getHeapDumpPath() throws InstanceNotFoundException, MBeanException, ReflectionException;

    void setHeapDumpPath(String heapDumpPath)
        throws InstanceNotFoundException, MBeanException, ReflectionException;

    /**
     * Impact values are the MBeanOperationInfo constants. Overloads share a name and are told
     * apart only by parameter types, e.g. {"java.lang.String", "java.lang.String", "boolean"} here
     * versus four types for the next one.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    String[] searchTextFile(String searchPattern, String fileName, boolean noLines) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    String[] searchTextFile(String searchPattern, String fileName, String varArgs, boolean noBefore)
        throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    String[] searchTextFile(String searchPattern, String fileName, String varArgs,
        boolean noBefore, int viewMaxLines) throws IOException;

    /**
     * Limits are long here, so the invoke signature must say "long", not "int".
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    String[] viewTextFile(String fileName, long timeoutSeconds, long maxLines) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    void emailFile(String toAddrs, String fileName, String description, boolean gzipFile) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    void emailTextFile(String toAddrs, String fileName, String description, long timeoutSeconds, long maxLines)
        throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendFileToSupport(String fileName, long supportTicketNo, String accessCode) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendDirToSupport(String dirName, long supportTicketNo, String accessCode) throws Exception;

    void sendDirToSupport(String dirName, long supportTicketNo, String accessCode,
            boolean gzipDir, int timeoutSeconds, int maxLines, String varArgs)
            throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] dumpFullStackTrace();

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void dumpFullStackTraceToFile() throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] sendFullStackTraceToSupport(long ticketNumber, String description) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void logFullStackTrace();

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void logComment(String message);

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailFullStackTrace(String toAddrs, String description)
        throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void dumpHeap(String fileName, boolean live)
            throws InstanceNotFoundException, MBeanException, ReflectionException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendHeapDumpToSupport(long ticketNumber, String description) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] dumpAllMBeans() throws SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    byte[] dumpAllMBeansToGzippedBytes(String xsltStylesheetUrl, boolean classAttributes) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailAllMBeans(String toAddrs, String description, boolean gzipped) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailAllMBeans(String toAddrs, String description, boolean gzipped,
        String xsltStylesheetUrl, boolean classAttributes) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] dumpMBeans(ObjectName pattern) throws SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    byte[] dumpMBeansToGzippedBytes(ObjectName pattern, String xsltStylesheetUrl, boolean classAttributes)
        throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] dumpMBeans(ObjectName[] patterns) throws SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    byte[] dumpMBeansToGzippedBytes(ObjectName[] patterns, String xsltStylesheetUrl, boolean classAttributes)
        throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailMBeans(ObjectName pattern, String toAddrs, String description, boolean gzipped)
            throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailMBeans(ObjectName pattern, String toAddrs, String description, boolean gzipped,
            String xsltStylesheetUrl, boolean classAttributes) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void emailMBeans(ObjectName[] patterns, String toAddrs, String description, boolean gzipped,
            String xsltStylesheetUrl, boolean classAttributes) throws IOException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void dumpAllMBeansToFile(String fileName, String xsltStylesheetUrl, boolean includeClassAttributes)
        throws IOException, URISyntaxException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void dumpMBeansToFile(ObjectName pattern, String fileName, String xsltStylesheetUrl, boolean classAttributes)
        throws IOException, URISyntaxException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void dumpMBeansToFile(ObjectName[] patterns, String fileName, String xsltStylesheetUrl, boolean classAttributes)
        throws IOException, URISyntaxException, SAXException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendAllMBeansToSupport(long supportTicketNo, String accessCode) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendAllMBeansToSupport(long supportTicketNo, String accessCode, String xsltStylesheetUrl)
        throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendLogsDirsToSupport(long supportTicketNo, String accessCode, int timeoutSeconds,
            int maxTotalLogSizeMbs, String varArgs) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    void sendLogsDirsToSupport(long supportTicketNo, String accessCode, int timeoutSeconds,
        int maxTotalLogSizeMbs, String varArgs, String[] dirFullPaths) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String[] getResources(String resourceName) throws IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    CompositeData[] checkResources(String resourceName) throws IOException, OpenDataException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Object invokeInfoOperation(ObjectName name, String operationName, Object[] params, String[] signature)
        throws InstanceNotFoundException, IntrospectionException, MBeanException,
        ReflectionException, IOException;

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    MBeanInfo getMBeanInfo(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException,
            ReflectionException;

    /**
     * Generic array return types erase to plain Map[] at runtime, so remote clients see untyped
     * maps.
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Map<ObjectName, MBeanInfo>[] getMBeanInfos(ObjectName[] objectNames, QueryExp[] queryExps);

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Map<ObjectName, AttributeList>[] getAttributes(
            ObjectName[] objectNames, QueryExp[] queryExps, String[][] attributes);

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    Map<ObjectName, AttributeList>[] setAttributes(
            ObjectName[] objectNames, QueryExp[] queryExps, AttributeList[] attributes);

    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    Map<ObjectName, Object>[] invokeOperations(ObjectName[] objectNames, QueryExp[] queryExps,
            String[] operationNames, Object[][] params, String[][] signatures);

    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    Map<ObjectName, Object>[] invokeInfoOperations(ObjectName[] objectNames, QueryExp[] queryExps,
            String[] operationNames, Object[][] params, String[][] signatures);

    /**
     * Declared as ACTION_INFO and throws Exception, so callers must handle any checked exception.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    Object executeScript(String scriptUrl, String scriptLanguage) throws Exception;

    @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
    Object executeScript(String scriptUrl, String scriptLanguage, Object[] bindings) throws Exception;
}
