/*
 * Holds only the interface-level description for TechSupportMBean, under the key formed from the
 * interface name plus __descr.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class TechSupportMBeanResource extends ListResourceBundle {
  static final Object[][] contents = {
    { "TechSupportMBean__descr"
      , "Provides operation(s) to send data and files to PTC technical support."
    }
  };

  @Override
  public Object[][] getContents() {
    return contents;
  }
}
