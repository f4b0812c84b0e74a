/*
 * Exposes a file's name, path, existence and last-modified time as MBean attributes, and builds a
 * one-entry object-name suffix from the file name and the number of separator characters in its
 * path.
 */
package wt.jmx.core.mbeans;

import java.io.File;
import java.sql.Timestamp;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.SelfAwareMBean;

/**
 * Abstract base class for MBean "views" of a file on the file system.
 * 
 * @see wt.jmx.core.mbeans.AbstractFileViewMBean
 */

public abstract class AbstractFileView extends SelfAwareMBean implements AbstractFileViewMBean {
	private final File file;
	private final String[][] objectNameSuffix;

	AbstractFileView(Class mbeanClass, File file) throws NotCompliantMBeanException {
		super(mbeanClass);

		this.file = file;

		String filePath = file.getPath();

		// count the separators in the path
		int offset = 0;
		int counter = 0;
		// Each match moves offset one past the separator, and indexOf returning -1 turns offset to
		// 0 and ends the loop; for "a/b/c.txt" with '/' the matches are at 1 and 3, so counter
		// ends at 2.
		while ((offset = filePath.indexOf(File.separatorChar, offset) + 1) > 0) {
			counter++;
		}

		// That example gives the key "fpc-2" paired with "c.txt"; a bare name with no separator
		// gives "fpc-0".
		objectNameSuffix = new String[][]{{"fpc-" + counter, file.getName()}};
	}

	public File getFile() {
		return file;
	}

	public String[][] getObjectNameSuffix() {
		return objectNameSuffix;
	}

	public String getName() {
		return file.getName();
	}

	public String getPath() {
		return file.getPath();
	}

	public boolean isExists() {
		return file.exists();
	}

	public Timestamp getLastModifiedTime() {
		// File.lastModified returns 0 for a missing file, so a missing file reports the epoch
		// rather than null.
		return new Timestamp(file.lastModified());
	}
}
