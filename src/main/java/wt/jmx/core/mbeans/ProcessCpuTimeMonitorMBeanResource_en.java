/*
 * English bundle with no entries, so every key lookup through ResourceBundle.getBundle falls back
 * to the base ProcessCpuTimeMonitorMBeanResource bundle.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class ProcessCpuTimeMonitorMBeanResource_en extends ListResourceBundle 
{ 
   public ProcessCpuTimeMonitorMBeanResource_en()
   {
   }

   @Override
   public Object[][] getContents()
   {
      return contents;
   }

   static final Object[][] contents =
   {
   };

}
