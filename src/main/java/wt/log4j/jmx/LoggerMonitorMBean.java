/*
 * Management interface for one logger: its name, parent, explicit and effective level, and
 * additivity, plus appender operations inherited from AppenderAttachableMonitorMBean.
 */
package wt.log4j.jmx;

import wt.jmx.core.mbeans.SelfEmailingMBean;

public interface LoggerMonitorMBean extends AppenderAttachableMonitorMBean,
  SelfEmailingMBean {

  public String getName();

  public String getParent();

  public String getEffectiveLevel();

  public String getLevel();
  public void setLevel(String level);

  public boolean getAdditivity();
  public void setAdditivity(boolean additivity);
}
