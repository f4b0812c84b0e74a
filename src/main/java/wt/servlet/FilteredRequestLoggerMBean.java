package wt.servlet;

import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * An MBean which allows selective logging of ServletRequest MBeans.
 */
public interface FilteredRequestLoggerMBean extends SelfEmailingMBean
{
    /**
     * Returns the MBean's name.
     * The name is the string by which this MBean may be registered with a {@link wt.servlet.ServletRequestMonitorMBean request monitor MBean}.
     * 
     * @return  the MBean's name.
     */
    String getName();

    /**
     * Returns whether this MBean is enabled.
     * Only enabled MBeans actually log anything.
     * 
     * @return  whether this MBean is enabled.
     */
    boolean isEnabled();

    /**
     * Sets whether this MBean is enabled.
     * Only enabled MBeans actually log anything.
     * 
     * @param   enabled
     *          whether this MBean is enabled.
     */
    void setEnabled(boolean enabled);

    /**
     * Returns the name of the logger this MBean logs via.
     * 
     * @return  the name of the logger this MBean logs via.
     */
    String getLoggerName();

    /**
     * Returns the level of the logger this MBean logs via.
     * This is normally TRACE, DEBUG, WARN, ERROR (or blank, to inherit).
     * 
     * @return  the level of the logger this MBean logs via.
     */
    String getLoggerLevel();

    /**
     * Sets the level of the logger this MBean logs via.
     * This is normally TRACE, DEBUG, WARN, ERROR (or blank, to inherit).
     * 
     * @param   level
     *          the level of the logger this MBean logs via.
     */
    void setLoggerLevel(String level);

    /**
     * Returns the names of the users whose requests are to be logged.
     * If non-null, only requests for authenticated principals with one of these names will be logged.
     * 
     * @return  the names of the users whose requests are to be logged.
     */
    String getUserNamesToLog();

    /**
     * Sets the names of the users whose requests are to be logged.
     * If non-null, only requests for authenticated principals with one of these names will be logged.
     * 
     * @param   userNames
     *          the names of the users whose requests are to be logged.
     */
    void setUserNamesToLog(String userNames);

    /**
     * Returns the regular expression pattern for request URIs whose requests are to be logged.
     * If non-null, only requests whose {@link wt.servlet.RequestMBean#getContextRelativeRequestURI() context-relative request URIs} match
     * this pattern will be logged.
     * 
     * @return  the pattern for request URIs whose requests are to be logged.
     * 
     * @see     java.util.regex.Pattern
     */
    String getURIPatternToLog();

    /**
     * Sets the regular expression pattern for request URIs whose requests are to be logged.
     * If non-null, only requests whose {@link wt.servlet.RequestMBean#getContextRelativeRequestURI() context-relative request URIs} match
     * this pattern will be logged.
     * 
     * @param   pattern
     *          the pattern for request URIs whose requests are to be logged.
     * 
     * @see     java.util.regex.Pattern
     */
    void setURIPatternToLog(String pattern);

    /**
     * Returns whether servlet request data should be logged as a {@link wt.servlet.RequestMBean} or instead formatted as specified by the
     * {@link wt.servlet.ServletRequestMonitorMBean request monitor} MBean's <code>RequestLogger*</code> attributes (and thus as an
     * {@link wt.jmx.core.AttributeListWrapper}). Normally the latter approach is useful in order to allow selection of servlet request data
     * to log and formatting thereof, but in cases one might wish to log as a RequestMBean in order to allow a log4j Appender like
     * {@link wt.log4j.jmx.AsyncJDBCAppender} to independently select the data of interest.
     * 
     * @return  whether servlet request data should be logged as a RequestMBean.
     */
    boolean isLogAsDynamicMBean();

    /**
     * Sets whether servlet request data should be logged as a {@link wt.servlet.RequestMBean} or instead formatted as specified by the
     * {@link wt.servlet.ServletRequestMonitorMBean request monitor} MBean's <code>RequestLogger*</code> attributes (and thus as an
     * {@link wt.jmx.core.AttributeListWrapper}). Normally the latter approach is useful in order to allow selection of servlet request data
     * to log and formatting thereof, but in cases one might wish to log as a RequestMBean in order to allow a log4j Appender like
     * {@link wt.log4j.jmx.AsyncJDBCAppender} to independently select the data of interest.
     * 
     * @param   logAsDynamicMBean
     *          whether servlet request data should be logged as a RequestMBean.
     */
    void setLogAsDynamicMBean(boolean logAsDynamicMBean);
}
