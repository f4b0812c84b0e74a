/*
 * English bundle with no entries, so getBundle lookups for every key fall back to the base
 * PropertiesMonitorMBeanResource.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class PropertiesMonitorMBeanResource_en extends ListResourceBundle 
{ 
   public PropertiesMonitorMBeanResource_en()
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
