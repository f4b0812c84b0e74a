/*
 * Management interface giving the two read-only attributes that a layout monitor publishes.
 */
package wt.log4j.jmx;

import wt.jmx.core.mbeans.SelfEmailingMBean;

public interface LayoutMonitorMBean extends SelfEmailingMBean {

  public String getLayoutClassname();
  public boolean getIgnoresThrowable();
}
