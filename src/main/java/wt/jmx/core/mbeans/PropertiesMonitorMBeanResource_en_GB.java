/*
 * British English bundle with no entries; getBundle lookups resolve every key through the _en and
 * base parents.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class PropertiesMonitorMBeanResource_en_GB extends ListResourceBundle 
{ 
   public PropertiesMonitorMBeanResource_en_GB()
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
