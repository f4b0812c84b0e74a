/*
 * Empty en_US bundle with no entries, so lookups fall back to less specific bundles of this
 * family.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class NotificationHandlerMBeanResource_en_US extends ListResourceBundle {
   static final Object[][] contents = {};
   public Object[][] getContents() {
      return contents;
   }
}
