package wt.jmx.core.mbeans;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Dumps heap to file.
 */
public interface HeapDumpDelegateMBean extends SelfEmailingMBean {
    /**
     * Name given at construction. It becomes the wt.delegateFactoryName key of the object name, so
     * distinct instances need distinct names.
     */
    String getName();

    /**
     * Base directory against which relative dump directories are resolved.
     *
     * @return base directory
     */
    String getBaseDir();

    /**
     * Returns directory used to dump heap files.
     * <p/>
     * <p>If the value is relative, it will be relative to
     * <code>{@link #getBaseDir()}</code>.
     * <p/>
     * <p>The value returned will have converted the OS-specific separator
     * characters into '<code>/</code>' characters.
     *
     * @return directory where heap dumps will be written
     */
    String getDumpDir();

    /**
     * Sets directory used to dump heap files.
     * <p/>
     * <p>If the new value is relative, it will be relative to
     * <code>{@link #getBaseDir()}</code>.
     * <p/>
     * <p>The new value will be interpreted with '<code>/</code>' characters
     * as delimiters being allowed.
     *
     * @param dumpDirPath directory where heap dumps will be written
     */
    void setDumpDir(String dumpDirPath);

    /**
     * Returns base preferred filename for heap dump.
     *
     * @return base filename
     */
    String getBaseFilename();

    /**
     * Sets base preferred filename for heap dump. A unique
     * filename will be computed from this base name by adding additional
     * information.
     */
    void setBaseFilename(String baseFilename);

    /**
     * Returns true if heap dump should include only live references.
     *
     * @return true if only live references included in dump
     */
    boolean isLiveRefsOnly();

    /**
     * Sets whether or not heap dump should include only live references.
     */
    void setLiveRefsOnly(boolean liveRefsOnly);

    /**
     * Dumps heap.
     *
     * @return path to heap dump
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String dumpHeap()
            throws InstanceNotFoundException, MBeanException,
                   ReflectionException;

    /**
     * Dumps heap to local file and uploads the file through the support
     * transport.
     *
     * @param callNumber call number passed to the support transport
     * @param description  arbitrary description for request
     * @return path to heap dump
     * @throws Exception if heap dump cannot be made or uploaded
     */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
    String sendHeapDumpToSupport(
            long callNumber,
            String description)
            throws Exception;
}
