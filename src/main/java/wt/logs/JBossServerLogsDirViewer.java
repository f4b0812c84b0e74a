/*
 * Exposes the jboss.server.log.dir directory as a logs directory MBean. If no value is set yet,
 * class initialization derives one from wt.home before the constructor reads it.
 */
package wt.logs;

import java.io.File;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

public final class JBossServerLogsDirViewer extends LogsDirViewer {
   public static final String LOGS_DIR_PROP = "jboss.server.log.dir";

   public JBossServerLogsDirViewer() throws NotCompliantMBeanException {
      super("jboss.server.log.dir");
   }

   static {
      if (getProperty("jboss.server.log.dir") == null) {
         try {
            File parentDir = (new File(MBeanUtilities.getProperties().getProperty("wt.home"))).getParentFile().getParentFile();
            // The path is built under wt.home's grandparent without checking that it exists. For
            // example, a wt.home of /opt/app/home yields /opt/System/WildFly/standalone/log where
            // the separator is /.
            StringBuilder jbossServerLogDir = new StringBuilder();
            jbossServerLogDir.append("System");
            jbossServerLogDir.append(File.separatorChar);
            jbossServerLogDir.append("WildFly");
            jbossServerLogDir.append(File.separatorChar);
            jbossServerLogDir.append("standalone");
            jbossServerLogDir.append(File.separatorChar);
            jbossServerLogDir.append("log");
            setProperty("jboss.server.log.dir", (new File(parentDir, jbossServerLogDir.toString())).getPath());
         } catch (Exception e) {
            // Failures, such as a missing wt.home, are only logged, and the property stays unset.
            LogR.getLogger(JBossServerLogsDirViewer.class.getName()).error("Failed to determine jboss.server.log.dir", e);
         }
      }

   }
}
