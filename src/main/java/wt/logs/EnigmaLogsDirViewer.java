/*
 * Exposes the directory named by the enigma.log.home property as a logs directory MBean. Class
 * initialization runs before the first constructor call reads the property. If the property is not
 * already set, initialization looks it up in a 3C.properties file two levels above wt.home and
 * publishes it through setProperty.
 */
package wt.logs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

public final class EnigmaLogsDirViewer extends LogsDirViewer {
   public static final String LOGS_DIR_PROP = "enigma.log.home";

   public EnigmaLogsDirViewer() throws NotCompliantMBeanException {
      super("enigma.log.home");
   }

   static {
      if (getProperty("enigma.log.home") == null) {
         try {
            // The two getParentFile calls climb two levels, so a wt.home of /opt/app/home gives
            // /opt. A missing wt.home or a missing file throws and is caught below, which logs the
            // error and leaves the property unset.
            File parentDir = (new File(MBeanUtilities.getProperties().getProperty("wt.home"))).getParentFile().getParentFile();
            File configFilePath = new File(parentDir, "3C.properties");
            Properties configProps = new Properties();

            try (FileInputStream inputStream = new FileInputStream(configFilePath);
                 BufferedInputStream buffeInputStream = new BufferedInputStream(inputStream, 4096)) {
               configProps.load(buffeInputStream);
            }

            String log4jLogHomeConfigVal = configProps.getProperty("enigma.log.home");
            // If the file exists but lacks the key, the error is logged and nothing is set.
            if (log4jLogHomeConfigVal != null) {
               setProperty("enigma.log.home", log4jLogHomeConfigVal);
            } else {
               LogR.getLogger(EnigmaLogsDirViewer.class.getName()).error("Failed to determine enigma.log.home");
            }
         } catch (Exception e) {
            LogR.getLogger(EnigmaLogsDirViewer.class.getName()).error("Failed to determine enigma.log.home", e);
         }
      }

   }
}
