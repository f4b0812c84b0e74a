/*
 * Declares the management interface for a directory view on top of AbstractFileViewMBean. It adds
 * space, percentage and file-filter attributes, with no setters declared here. It also adds
 * operations that list, read, gzip, stream, search, e-mail and send files named by a
 * relativeFilePath string. Refresh and every method that takes parameters carry impact 0.
 * Overloads extend a basic call with recursion, maxAgeInDays and minAgeInDays limits, a caller
 * matching expression and line or size caps. This interface fixes only their signatures, not how
 * the shorter forms relate to the longer ones.
 */
package wt.jmx.core.mbeans;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;

import wt.jmx.annotations.MBeanOperationImpact;

public interface DirViewMBean extends AbstractFileViewMBean {

    long getFreeSpace();

    long getUsableSpace();

    long getTotalSpace();

    double getPercentFreeSpace();

    double getPercentUsableSpace();

    String[] getFileExtensions();

    /**
     * Returns the Boolean wrapper rather than boolean, so the attribute can be null, and callers
     * that unbox it without a null check can hit NullPointerException; the same holds for
     * AllowGzip.
     */
    Boolean getAllowNumericSuffixes();

    Boolean getAllowGzip();

    String getFileMatchingExpression();

    /**
     * 0 is the value of MBeanOperationInfo.INFO, the constant DumperMBean passes to this same
     * annotation by name.
     */
    @MBeanOperationImpact(0)
    void refresh();

    @MBeanOperationImpact(0)
    String[] listFiles(boolean recursive) throws IOException;

    @MBeanOperationImpact(0)
    String[] listFiles(boolean recursive, int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr) throws IOException;

    @MBeanOperationImpact(0)
    String[] viewFile(String relativeFilePath) throws IOException;

    @MBeanOperationImpact(0)
    String[] viewFile(String relativeFilePath, long maxLines, long maxChars) throws IOException;

    /**
     * It takes a parameter, so under standard MBean naming rules it is an operation rather than an
     * attribute despite its get prefix. The same holds for getFileAsGzippedBytes and the streaming
     * getters.
     */
    @MBeanOperationImpact(0)
    Timestamp getLastModifiedTime(String relativeFilePath);

    @MBeanOperationImpact(0)
    byte[] getFileAsGzippedBytes(String relativeFilePath) throws IOException;

    /**
     * The result is declared as Object, so the interface fixes no result type, and a remote client
     * needs the implementation's runtime class available to deserialize it.
     */
    @MBeanOperationImpact(0)
    Object getFileAsStreamingResult(String relativeFilePath);

    @MBeanOperationImpact(0)
    Object getFileAsStreamingResult(String relativeFilePath, boolean compressIfNotGzipFile);

    @MBeanOperationImpact(0)
    Object getFilesAsStreamingResult(boolean recursive);

    @MBeanOperationImpact(0)
    Object getFilesAsStreamingResult(boolean recursive, int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr);

    @MBeanOperationImpact(0)
    String[] searchFiles(String searchRegexp) throws IOException;

    @MBeanOperationImpact(0)
    String[] searchFiles(String searchRegexp, int maxLines) throws IOException;

    @MBeanOperationImpact(0)
    String[] searchFiles(String searchRegexp, String newEntryRegexp, boolean recursive,
        int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr) throws IOException;

    @MBeanOperationImpact(0)
    String[] searchFiles(String searchRegexp, String newEntryRegexp, boolean recursive,
        int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr, int maxLines)
            throws IOException;

    @MBeanOperationImpact(0)
    Map<String, String[]> searchFilesAsMap(String searchRegexp) throws IOException;

    @MBeanOperationImpact(0)
    Map<String, String[]> searchFilesAsMap(String searchRegexp, int maxLines) throws IOException;

    @MBeanOperationImpact(0)
    Map<String, String[]> searchFilesAsMap(String searchRegexp, String newEntryRegexp, boolean recursive,
        int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr) throws IOException;

    @MBeanOperationImpact(0)
    Map<String, String[]> searchFilesAsMap(String searchRegexp, String newEntryRegexp, boolean recursive,
        int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr, int maxLines)
            throws IOException;

    /**
     * The value type is the wildcard ?, so map values are not fixed to String[] as they are in
     * searchFilesAsMap. The extra streamThresholdCharCount is the only parameter beyond the
     * seven-argument map search.
     */
    @MBeanOperationImpact(0)
    Map<String,?> searchFilesAsStreamingMap(String searchRegexp, String newEntryRegexp, boolean recursive,
        int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr, int maxLines,
        int streamThresholdCharCount) throws IOException;

    @MBeanOperationImpact(0)
    void emailFiles(String addressesOrEmailList, String subject, boolean oneMessagePerFile, boolean recursive) throws IOException;

    @MBeanOperationImpact(0)
    void emailFiles(String addressesOrEmailList, String subject, boolean oneMessagePerFile, boolean recursive,
        int maxAgeInDays) throws IOException;

    @MBeanOperationImpact(0)
    void emailFiles(String addressesOrEmailList, String subject, boolean oneMessagePerFile, boolean recursive,
        int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr) throws IOException;

    /**
     * Declares throws Exception rather than IOException, so any checked exception may reach the
     * JMX caller.
     */
    @MBeanOperationImpact(0)
    void sendFilesToSupport(long callNumber, String description, boolean recursive) throws Exception;

    @MBeanOperationImpact(0)
    void sendFilesToSupport(long callNumber, String description, boolean recursive,
        int maxAgeInDays) throws Exception;

    @MBeanOperationImpact(0)
    void sendFilesToSupport(long callNumber, String description, boolean recursive,
        int maxAgeInDays, int minAgeInDays, String callerFileMatchingExpr) throws Exception;
}
