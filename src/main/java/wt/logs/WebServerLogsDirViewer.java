/*
 * Exposes the web server logs directory as a logs directory MBean. When wt.webserver.logs.dir is
 * unset, it is filled from the installed Apache location that LogsDirUtilities reports. If none is
 * found, the property stays unset.
 */
package wt.logs;

import java.io.File;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;

public final class WebServerLogsDirViewer extends LogsDirViewer {
    public static final String LOGS_DIR_PROP = "wt.webserver.logs.dir";

    public WebServerLogsDirViewer() throws NotCompliantMBeanException {
        super(LOGS_DIR_PROP);
    }

    static {
        if (getProperty(LOGS_DIR_PROP) == null) {
        	 final File logsDir = LogsDirUtilities.getLogsDirFromInstalledProperties(MBeanUtilities.getProperties(), 
        		  "Apache");
             if (logsDir != null) {
                 setProperty(LOGS_DIR_PROP, logsDir.toString());
             }
        }
    }
}
