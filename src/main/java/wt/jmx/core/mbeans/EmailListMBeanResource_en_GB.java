/*
 * Supplies no entries, so lookups go through the English bundle to the base
 * EmailListMBeanResource.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class EmailListMBeanResource_en_GB extends ListResourceBundle {

  static final Object[][] contents = new Object[0][];
  @Override
  public Object[][] getContents() {return contents;}

} // EmailListMBeanResource_en_GB
