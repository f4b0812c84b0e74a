/*
 * Management view of one appender: class name, settable layout class name, and whether filters
 * apply.
 */
package wt.log4j.jmx;

import wt.jmx.core.mbeans.SelfEmailingMBean;

public interface AppenderMonitorMBean extends SelfEmailingMBean {
	public String getAppenderClassname();
	public String getLayout();
    public void setLayout(String layoutClassname);
	public boolean isFiltered();
}
