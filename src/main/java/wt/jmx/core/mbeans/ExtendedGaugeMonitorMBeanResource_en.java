/*
 * Empty English bundle: lookups for English locales fall through to the base bundle.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class ExtendedGaugeMonitorMBeanResource_en extends ListResourceBundle {
   @Override
   public Object[][] getContents() {
      return contents;
   }

   static final Object[][] contents = new Object[0][0];
}
