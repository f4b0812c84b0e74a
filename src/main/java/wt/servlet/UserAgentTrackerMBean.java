/*
 * Management interface adding one attribute: a table counting users per client user-agent string.
 */
package wt.servlet;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import wt.jmx.core.mbeans.SelfEmailingMBean;

public interface UserAgentTrackerMBean extends SelfEmailingMBean {
	public TabularData getUserAgentUsageCounts() throws OpenDataException;
}
