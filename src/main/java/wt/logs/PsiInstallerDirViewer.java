/*
 * Exposes the PSI installer directory as a logs directory MBean that lists the default log
 * extensions plus .ia and .properties files. Class initialization sets psi.installer.dir when it
 * is unset and builds the extension array, and both steps happen before any constructor runs.
 */
package wt.logs;

import java.io.File;
import java.util.ArrayList;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

public final class PsiInstallerDirViewer extends LogsDirViewer {
	public static final String PSI_INSTALLER_DIR_PROP = "psi.installer.dir";

    public PsiInstallerDirViewer() throws NotCompliantMBeanException {
        super(PSI_INSTALLER_DIR_PROP, FILE_EXTENSIONS);
    }

    private static final String[] FILE_EXTENSIONS;

    static {
        if (getProperty(PSI_INSTALLER_DIR_PROP) == null) {
	    		try {
	                final File homeDir = new File(MBeanUtilities.getProperties().getProperty("wt.home"));
	        		// The directory is a sibling of wt.home: a wt.home of /opt/app/home gives
	        		// /opt/app/PSI/installer. Its existence is not checked.
	        		final File psiInstallerDir = new File(homeDir.getParentFile(), new StringBuilder("PSI").append(File.separatorChar).
	        		    append("installer").toString());
        			setProperty(PSI_INSTALLER_DIR_PROP, psiInstallerDir.getPath());
	             } 
	             catch (Exception e) {
	                 LogR.getLogger(PsiInstallerDirViewer.class.getName()).error("Failed to determine " + 
	                     PSI_INSTALLER_DIR_PROP, e);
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
