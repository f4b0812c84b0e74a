/*
 * Exposes a log4j Layout as an MBean that reports the layout's runtime class name and whether it
 * ignores throwables. Instances come only from the static factory, which turns the checked
 * MBean-compliance exception into an unchecked one.
 */
package wt.log4j.jmx;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Layout;

final class LayoutMonitor extends DynamicLog4jMonitor implements LayoutMonitorMBean {

  static LayoutMonitor newLayoutMonitor(Layout layout) {
    try {
      return new LayoutMonitor(layout);
    }
    catch (NotCompliantMBeanException e) {
      throw new IllegalArgumentException(e); // shouldn't happen
    }
  }

  private LayoutMonitor(Layout layout) throws NotCompliantMBeanException {
    super(layout, LayoutMonitorMBean.class);
    this.layout = layout;
  }

  public String[][] getObjectNameSuffix() {
    // The key value is the layout's runtime class, so a PatternLayout yields
    // log4j-layout-class=org.apache.log4j.PatternLayout.
    return new String[][] {
      {"log4j-layout-class", getLayoutClassname()}
    };
  }

  public String getLayoutClassname() {
    return layout.getClass().getName();
  }

  public boolean getIgnoresThrowable() {
    return layout.ignoresThrowable();
  }

  Layout getLayout() {return layout;}

  private final Layout layout;
}
