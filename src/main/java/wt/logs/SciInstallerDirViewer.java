/*
 * Exposes the SCI installer directory as a logs directory MBean that lists the default log
 * extensions plus .ia and .properties files. Class initialization sets sci.installer.dir when it
 * is unset and builds the extension array, and both steps happen before any constructor runs.
 */
package wt.logs;

import java.io.File;
import java.util.ArrayList;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

public final class SciInstallerDirViewer extends LogsDirViewer {
	public static final String SCI_INSTALLER_DIR_PROP = "sci.installer.dir";

    public SciInstallerDirViewer() throws NotCompliantMBeanException {
        super(SCI_INSTALLER_DIR_PROP, FILE_EXTENSIONS);
    }

    private static final String[] FILE_EXTENSIONS;

    static {
        if (getProperty(SCI_INSTALLER_DIR_PROP) == null) {
        		try {
        			final File homeDir = new File(MBeanUtilities.getProperties().getProperty("wt.home"));
        			// The path climbs three levels above wt.home: /opt/a/b/home gives
        			// /opt/SCI/installer. Its existence is not checked.
        			final File sciInstallerDir = new File(homeDir.getParentFile().getParentFile().getParentFile(), new StringBuilder("SCI").
        			    append(File.separatorChar).append("installer").toString());
        			setProperty(SCI_INSTALLER_DIR_PROP, sciInstallerDir.getPath());
	             } 
	             catch (Exception e) {
	                 LogR.getLogger(SciInstallerDirViewer.class.getName()).error("Failed to determine " + 
	                     SCI_INSTALLER_DIR_PROP, e);
	             }
        }
        // The capacity covers the four defaults plus the two additions, giving a six-entry array.
        final ArrayList<String> fileExtensions = new ArrayList<String>(DEFAULT_FILE_EXTENSIONS.size() + 2); 
        fileExtensions.addAll(DEFAULT_FILE_EXTENSIONS);
        fileExtensions.add(".ia");
        fileExtensions.add(".properties");
        FILE_EXTENSIONS = fileExtensions.toArray(new String[fileExtensions.size()]);
    }
}
