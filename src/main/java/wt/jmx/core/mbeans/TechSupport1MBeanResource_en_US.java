/*
 * Empty US English variant; lookups fall through to the _en bundle, then the base table.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class TechSupport1MBeanResource_en_US extends ListResourceBundle {
  static final Object[][] contents = new Object[0][];

  @Override
  public Object[][] getContents() {
    return contents;
  }
}
