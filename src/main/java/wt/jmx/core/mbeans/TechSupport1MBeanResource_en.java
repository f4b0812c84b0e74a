/*
 * Empty English variant, so every lookup falls through to the parent TechSupport1MBeanResource
 * table.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class TechSupport1MBeanResource_en extends ListResourceBundle {
  static final Object[][] contents = new Object[0][];

  @Override
  public Object[][] getContents() {
    return contents;
  }
}
