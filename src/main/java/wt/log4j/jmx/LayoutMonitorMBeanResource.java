/*
 * Default descriptions for the layout MBean and its attributes, each keyed by the member name plus
 * "__descr"; locale-specific bundles may override them.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

public class LayoutMonitorMBeanResource extends ListResourceBundle {

  public Object[][] getContents() {
    return contents;
  }

  static final Object[][] contents = new Object[][] {
    {"LayoutMonitorMBean__descr", "Log4j layout"},
    {"getIgnoresThrowable__descr", "Whether the layout ignores the logging event's throwable object"},
    {"getLayoutClassname__descr", "Name of layout class"}
  };
}
