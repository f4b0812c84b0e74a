/*
 * Combines the appender attributes with the attach-and-detach operations for nested appenders.
 */
package wt.log4j.jmx;

public interface AsyncAppenderMonitorMBean extends AppenderAttachableMonitorMBean, AppenderMonitorMBean {
}
