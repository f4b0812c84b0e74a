/*
 * Empty English bundle, so every key falls back to the base jmxResource text.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class jmxResource_en extends ListResourceBundle {
   static final Object[][] contents = new Object[0][];

   public Object[][] getContents() {
      return contents;
   }
}
