package wt.jmx.core.mbeans;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Every operation here is tagged with impact 0, which is the value of MBeanOperationInfo.INFO. All
 * of them, including the emailing and support-sending ones, are therefore declared as
 * information-only.
 */
public interface DirViewMBean extends AbstractFileViewMBean {

    long getFreeSpace();

    long getUsableSpace();

    long getTotalSpace();

    double getPercentFreeSpace();

    double getPercentUsableSpace();

    String[] getFileExtensions();

    /**
     * Boxed Boolean, not boolean, so the attribute type is java.lang.Boolean and callers must
     * check for null before unboxing.
     */
    Boolean getAllowNumericSuffixes();

    Boolean getAllowGzip();

    String getFileMatchingExpression();

    @MBeanOperationImpact(0)
    void refresh();

    @MBeanOperationImpact(0)
    String[] listFiles(boolean allLevels) throws IOException;

    /**
     * Remote clients choose among overloads by the signature they pass, e.g. {"boolean"} for the
     * short form and {"boolean", "int", "int", "java.lang.String"} for this one. Parameter types
     * of an existing overload cannot change without breaking those callers.
     */
    @MBeanOperationImpact(0)
    String[] listFiles(boolean allLevels, int timeoutSeconds, int maxLines, String varArgs) throws IOException;

    @MBeanOperationImpact(0)
    String[] viewFile(String fileName) throws IOException;

    /**
     * Unlike listFiles, both limits here are long, so the invoke signature must name "long" rather
     * than "int".
     */
    @MBeanOperationImpact(0)
    String[] viewFile(String fileName, long timeoutSeconds, long maxLines) throws IOException;

    @MBeanOperationImpact(0)
    Timestamp getLastModifiedTime(String fileName);

    @MBeanOperationImpact(0)
    byte[] getFileAsGzippedBytes(String fileName) throws IOException;

    @MBeanOperationImpact(0)
    Object getFileAsStreamingResult(String fileName);

    @MBeanOperationImpact(0)
    Object getFileAsStreamingResult(String fileName, boolean noTail);

    @MBeanOperationImpact(0)
    Object getFilesAsStreamingResult(boolean allLevels);

    @MBeanOperationImpact(0)
    Object getFilesAsStreamingResult(boolean allLevels, int timeoutSeconds, int maxLines, String varArgs);

    @MBeanOperationImpact(0)
    String[] searchFiles(String patternString) throws IOException;

    @MBeanOperationImpact(0)
    String[] searchFiles(String patternString, int searchTimeoutSecondsPerDir) throws IOException;

    @MBeanOperationImpact(0)
    String[] searchFiles(String patternString, String viewParms, boolean allLevels,
        int searchTimeoutSecondsPerDir, int filesTimeoutSeconds, String varArgs) throws IOException;

    @MBeanOperationImpact(0)
    String[] searchFiles(String patternString, String viewParms, boolean allLevels,
        int searchTimeoutSecondsPerDir, int filesTimeoutSeconds, String varArgs, int viewMaxLines)
            throws IOException;

    @MBeanOperationImpact(0)
    Map<String, String[]> searchFilesAsMap(String patternString) throws IOException;

    @MBeanOperationImpact(0)
    Map<String, String[]> searchFilesAsMap(String patternString, int searchTimeoutSecondsPerDir) throws IOException;

    @MBeanOperationImpact(0)
    Map<String, String[]> searchFilesAsMap(String patternString, String viewParms, boolean allLevels,
        int searchTimeoutSecondsPerDir, int filesTimeoutSeconds, String varArgs) throws IOException;

    @MBeanOperationImpact(0)
    Map<String, String[]> searchFilesAsMap(String patternString, String viewParms, boolean allLevels,
        int searchTimeoutSecondsPerDir, int filesTimeoutSeconds, String varArgs, int viewMaxLines)
            throws IOException;

    /**
     * Adds viewMaxLineTimeoutSeconds after the seven parameters of the longest searchFilesAsMap
     * overload.
     */
    @MBeanOperationImpact(0)
    Map<String,?> searchFilesAsStreamingMap(String patternString, String viewParms, boolean allLevels,
        int searchTimeoutSecondsPerDir, int filesTimeoutSeconds, String varArgs, int viewMaxLines,
        int viewMaxLineTimeoutSeconds) throws IOException;

    @MBeanOperationImpact(0)
    void emailFiles(String toAddrs, String description, boolean allLevels, boolean filesGzipped) throws IOException;

    @MBeanOperationImpact(0)
    void emailFiles(String toAddrs, String description, boolean allLevels, boolean filesGzipped,
        int maxTotalFiles) throws IOException;

    @MBeanOperationImpact(0)
    void emailFiles(String toAddrs, String description, boolean allLevels, boolean filesGzipped,
        int timeoutSeconds, int maxLines, String varArgs) throws IOException;

    @MBeanOperationImpact(0)
    void sendFilesToSupport(long ticketNumber, String description, boolean gzipped) throws Exception;

    @MBeanOperationImpact(0)
    void sendFilesToSupport(long ticketNumber, String description, boolean gzipped,
        int viewMaxTotalFiles) throws Exception;

    @MBeanOperationImpact(0)
    void sendFilesToSupport(long ticketNumber, String description, boolean gzipped,
        int viewTimeoutSeconds, int viewMaxLines, String zipFileMaxBytes) throws Exception;
}
