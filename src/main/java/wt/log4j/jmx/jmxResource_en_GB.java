/*
 * Empty British English bundle: keys fall back through jmxResource_en to jmxResource.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class jmxResource_en_GB extends ListResourceBundle {
   static final Object[][] contents = new Object[0][];

   public Object[][] getContents() {
      return contents;
   }
}
