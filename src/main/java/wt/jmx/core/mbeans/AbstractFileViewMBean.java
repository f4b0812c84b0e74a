package wt.jmx.core.mbeans;

import java.sql.Timestamp;

/**
 * Base interface for MBeans that provide a view of a file on
 * the file system.
 *
 * @see wt.jmx.core.mbeans.AbstractFileView
 */
public interface AbstractFileViewMBean extends SelfEmailingMBean {
	String getName();
	String getPath();
	boolean isExists();
	/**
	 * A file that does not exist reports time zero, because File.lastModified() returns 0.
	 */
	Timestamp getLastModifiedTime();
}
