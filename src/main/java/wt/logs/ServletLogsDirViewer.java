/*
 * Exposes the servlet container's logs directory as a logs directory MBean. When
 * wt.servlet.logs.dir is unset, class initialization looks for a logs folder under catalina.base,
 * or under catalina.home when catalina.base is unset. If that fails, it asks LogsDirUtilities for
 * the installed Tomcat location.
 */
package wt.logs;

import java.io.File;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;

public final class ServletLogsDirViewer extends LogsDirViewer {
	public static final String LOGS_DIR_PROP = "wt.servlet.logs.dir";

    public ServletLogsDirViewer() throws NotCompliantMBeanException {
       super(LOGS_DIR_PROP);
    }

    static {
        if (getProperty(LOGS_DIR_PROP) == null) {
            boolean found = false;

            String catalinaBase = getProperty("catalina.base");
            if (catalinaBase == null) {
                catalinaBase = getProperty("catalina.home");
            }

           if (catalinaBase != null) {
              File logsDir = new File(catalinaBase, "logs");
              // Only an existing directory counts. Otherwise the Tomcat fallback below is tried,
              // and if it also finds nothing the property stays unset.
              if (logsDir.isDirectory()) {
                  setProperty(LOGS_DIR_PROP, logsDir.toString());
                  found = true;
              }
           }

           if (! found) {
        	   final File logsDir = LogsDirUtilities.getLogsDirFromInstalledProperties(MBeanUtilities.getProperties(), 
        		   "Tomcat");
        	   if (logsDir != null) {
               	   setProperty(LOGS_DIR_PROP, logsDir.toString());
        	   }
           }
        }
    }
}
