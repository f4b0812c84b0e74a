package wt.servlet;

import java.util.regex.Pattern;

import javax.management.DynamicMBean;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.ContextListener;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;

/**
 * An MBean which allows selective logging of Request MBeans.
 */
public final class FilteredRequestLogger extends SelfAwareMBean
  implements FilteredRequestLoggerMBean, ContextListener<RequestMBean>
{
    /**
     * The MBean's name, by which it may be registered with a {@link wt.servlet.ServletRequestMonitorMBean request monitor MBean}.
     */
    private final String name;

    /**
     * The logger this MBean logs via.
     */
    private final Logger logger;

    /**
     * Our owning request monitor MBean.
     */
    private ServletRequestMonitorMBean requestMonitor;

    /**
     * Whether this MBean is enabled.
     */
    private volatile boolean enabled;

    /**
     * User names whose requests are to be logged. If non-null, only requests for authenticated principals with one of these names will be logged.
     */
    private volatile String[] userNamesToLog;

    /**
     * Pattern which request's ContextRelativeRequestURI must match in order to be logged.
     * If non-null, only requests whose {@link wt.servlet.Request#getContextRelativeRequestURI() context-relative request URI} matches this pattern will be logged.
     */
    private volatile Pattern uriPatternToLog;
    
    /**
     * Whether servlet request data should be logged as a {@link wt.servlet.RequestMBean} or instead formatted as specified by the
     * request monitor MBean's <code>RequestLogger*</code> attributes (and thus as an {@link wt.jmx.core.AttributeListWrapper}).
     * Normally the latter approach is useful in order to allow selection of servlet request data to log and formatting thereof, but in
     * cases one might wish to log as a RequestMBean in order to allow a log4j Appender like {@link wt.log4j.jmx.AsyncJDBCAppender} to
     * independently select the data of interest.
     */
    private boolean logAsDynamicMBean;
    
    // -------------------------------------------------------------------------------------------------------------------------------
    //  Construction
    // -------------------------------------------------------------------------------------------------------------------------------

    /**
     * Constructs the MBean.
     *
     * @param   name
     *          the name of the MBean.
     */
    public FilteredRequestLogger(String name)
      throws NotCompliantMBeanException
    {
        super(FilteredRequestLoggerMBean.class);

        this.name = name;

        // The logger name is the class name plus the MBean name. A name of "slow" gives
        // "wt.servlet.FilteredRequestLogger.slow", so each instance has its own level and
        // otherwise inherits from the class logger.
        this.logger = LogR.getLogger(FilteredRequestLogger.class.getName() + '.' + name);
    }
    
    // -------------------------------------------------------------------------------------------------------------------------------
    //  SelfAwareMBean implementation
    // -------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Returns the last portion of the MBean's {@link javax.management.ObjectName}, as [key,value] pairs.
     * 
     * @return  the last portion of the MBean's object name.
     */
    @Override
    public String[][] getObjectNameSuffix()
    {
        // Gives an object name ending in "grouping=Listeners,name=<name>", so two loggers under
        // one owner need different names.
        return new String[][] {{"grouping", "Listeners"}, {"name", this.name}};
    }
    
    /**
     * Sets the owning MBean for this MBean.
     * 
     * @param   owner
     *          the owning MBean, or null if this MBean has no owning MBean.
     */
    @Override
    public synchronized void setOwnerMBean(BaseObjectNamed owner)
    {
        super.setOwnerMBean(owner);
        
        // The owner must be a ServletRequestMonitorMBean, or this cast throws ClassCastException.
        // completed() reads the monitor's settings through this field, so it needs an owner to be
        // set.
        this.requestMonitor = (ServletRequestMonitorMBean)owner;
    }
    
    // -------------------------------------------------------------------------------------------------------------------------------
    //  FilteredRequestLoggerMBean implementation
    // -------------------------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoggerName()
    {
        return this.logger.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoggerLevel()
    {
        return Log4jUtilities.getLevelAsString(this.logger);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLoggerLevel(String level)
    {
        Log4jUtilities.setLoggerLevel(this.logger, level);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserNamesToLog()
    {
        String[] userNames = this.userNamesToLog;

        return (userNames != null) ? MBeanUtilities.getStringArrayAsString(userNames) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserNamesToLog(String userNames)
    {
        // A null array turns the user name filter off; see isRequestOfInterest.
        this.userNamesToLog = MBeanUtilities.getStringArrayFromString(userNames, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getURIPatternToLog()
    {
        // The field is volatile and an immutable Pattern is swapped whole, so a reader sees either
        // the old pattern or the new one.
        return toString(this.uriPatternToLog);        // synchronization not required
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setURIPatternToLog(String uriPattern)
    {
        // A null or empty string clears the filter. An invalid regex throws PatternSyntaxException
        // before the assignment, so the previous pattern stays in effect.
        this.uriPatternToLog = compile(uriPattern);   // synchronization not required
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLogAsDynamicMBean()
    {
        return this.logAsDynamicMBean;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLogAsDynamicMBean(boolean logAsDynamicMBean)
    {
        this.logAsDynamicMBean = logAsDynamicMBean;
    }

    // -------------------------------------------------------------------------------------------------------------------------------
    //  ContextListener<RequestMBean> implementation
    // -------------------------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void started(RequestMBean request)
    {
        // Checks run cheapest first: the enabled flag, then the logger level, then the user and
        // URI filters.
        if (!this.enabled)
            return;

        Logger logger = this.logger;
        
        // request starts are only logged at DEBUG
        if (!logger.isDebugEnabled())
            return;
        
        if (!isRequestOfInterest(request))
            return;
        
        logger.debug("REQUEST STARTED: " + request.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void completed(RequestMBean request)
    {
        if (!this.enabled)
            return;

        // Filtering comes before the level check here, because the level depends on the request
        // outcome.
        if (!isRequestOfInterest(request))
            return;

        // determine the logging level to log at
        ServletRequestMonitorMBean requestMonitor = this.requestMonitor;
        // The request must be a Request implementation, or this cast throws ClassCastException.
        Throwable t = ((Request)request).getThrowableThrown();
        int statusCode = request.getStatusCode();
        // A thrown exception or a status code of 500 or more counts as failed.
        boolean failed = t != null || statusCode >= 500;
        double slowRequestThresholdSeconds = requestMonitor.getRequestTimeWarnThreshold();
        // && binds tighter than ||. With a threshold of 10 s, a 12 s request is slow. Any 4xx
        // status except 404 is also slow, for example 403. A threshold of 0 or less turns off the
        // time test.
        boolean slow = (slowRequestThresholdSeconds > 0) && (request.getElapsedSeconds() > slowRequestThresholdSeconds) || (statusCode >= 400) && (statusCode != 404);
        // A 503 logs at ERROR, and an OutOfMemoryError (a VirtualMachineError) logs at FATAL. A
        // fast 200 or 404 logs at INFO.
        Level level = failed ? (t instanceof VirtualMachineError ? Level.FATAL : Level.ERROR) : (slow ? Level.WARN : Level.INFO);
        
        Logger logger = this.logger;
        // Returning here skips building the attribute wrapper when the level would discard the
        // event anyway.
        if (!logger.isEnabledFor(level))
            return;
        
        Object logged;
        
        if (this.logAsDynamicMBean)
        {
            // Hands the live request to the appender, which chooses the attributes to record
            // itself.
            logged = request;
        }
        else
        {
            // log the request as the attributes specified by the request monitor MBean
            String[] attributesToLog = MBeanUtilities.getStringArrayFromString(requestMonitor.getRequestLoggerOutputAttributes(), null);
            AttributeListWrapper wrapper = AttributeListWrapper.newInstance(((DynamicMBean)request).getAttributes(attributesToLog));
            wrapper.setShortFormat(requestMonitor.isRequestLoggerUseShortFormat());
            wrapper.setMultiLineFormat(requestMonitor.isRequestLoggerMultiLineFormat());
            wrapper.setSeparator(requestMonitor.getRequestLoggerSeparatorString());
            wrapper.setFormatString(requestMonitor.getRequestLoggerFormatString());
            
            logged = wrapper;
        }
        
        // Passing t attaches its stack trace. When t is null, only the message is logged.
        logger.log(level, logged, t);
    }

    // -------------------------------------------------------------------------------------------------------------------------------
    //  Operations
    // -------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Determines if the specified request is of interest to this listener.
     * 
     * @param   request
     *          the request to check.
     * 
     * @return  true if the specified request is of interest; false if it is not of interest.
     */
    private boolean isRequestOfInterest(RequestMBean request)
    {
        // check the user name
        String[] userNames = this.userNamesToLog;
        // With a user filter set, unauthenticated requests (null remote user) are never logged.
        // Names are compared exactly and case-sensitively.
        if (userNames != null)
        {
            String userName = request.getRemoteUser();
            if (userName == null)
                return false;
            
            if (!contains(userNames, userName))
                return false;
        }
        
        // check the request URI
        Pattern pattern = this.uriPatternToLog;
        // matches() requires the whole context-relative URI to match, not a substring. A null URI
        // never matches.
        if (pattern != null)
            if (!matches(pattern, request.getContextRelativeRequestURI()))
                return false;
        
        return true;
    }
    
    // -------------------------------------------------------------------------------------------------------------------------------
    //  Utilities
    // -------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Determines if the array contains the value.
     * 
     * @param   array
     *          the array to check.
     *          
     * @param   value
     *          the value to search for.
     *          
     * @return  true if the array contains the value; false otherwise.
     */
    private static boolean contains(String[] array, String value)
    {
        // Linear scan. value must be non-null; the only caller checks this first.
        for (String element : array)
            if (value.equals(element))
                return true;

        return false;
    }

    /**
     * Determines whether the string matches the pattern, treating a null string as not matching.
     * 
     * @param   pattern
     *          the pattern against which to check.
     * 
     * @param   str
     *          the string to check.
     * 
     * @return  true if the string matches the pattern; false otherwise.
     */
    private static boolean matches(Pattern pattern, String str)
    {
        return (str != null) && pattern.matcher(str).matches();
    }
    
    /**
     * Returns the printable representation of the pattern.
     * 
     * @param   pattern
     *          the pattern.
     * 
     * @return  the printable representation of the pattern.
     */
    private static String toString(Pattern pattern)
    {
        return (pattern != null) ? pattern.toString() : null;
    }
    
    /**
     * Returns the compiled pattern of the string.
     * 
     * @param   regex
     *          the regular expression from which to compile the pattern.
     *          
     * @return  the compiled pattern, or null if the string was null or empty.
     */
    private static Pattern compile(String regex)
    {
        // An empty string is treated like null, meaning no URI filter.
        return ((regex == null) || (regex.length() == 0)) ? null : Pattern.compile(regex);
    }
}
