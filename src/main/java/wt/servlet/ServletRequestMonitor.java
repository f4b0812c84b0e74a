package wt.servlet;

import java.io.BufferedReader;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.CharBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.log4j.spi.LoggingEvent;
import org.xml.sax.SAXException;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NonPeriodicTaskSupport;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.mbeans.DeluxeStatsAndListenersMonitor;
import wt.jmx.core.mbeans.DeluxeStatsMonitor;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.mbeansResource;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.log4j.jmx.AsyncJDBCAppender;
import wt.method.jmx.MSStats;
import wt.util.CallInfo;

/**
 * JMX monitor that records and maintains statistics on all
 * active and completed requests in a servlet context.
 */
public final class ServletRequestMonitor
        extends DeluxeStatsAndListenersMonitor<RequestMBean>
        implements ServletRequestMonitorMBean, NotificationEmitter
{
    /* ************************
     * CONSTANTS
     ***************************/


    public static final String[][] OBJECT_NAME_POSTFIX = new String[][]{{"wt.subsystem", "Monitors"},
                                                                        {"wt.servlet.subsystem", "ServletRequests"}};

    private static final String CLASSNAME = ServletRequestMonitor.class.getName();


    // The name to use for a ServletRequest attribute whose value is a request's remote user.
    public static final String REMOTE_USER_REQUEST_ATTR_NAME = CLASSNAME + ".remoteUser";

    // If this ServletRequest attribute is set to Boolean.TRUE, the
    // corresponding request will not be subject to request throttling.
    public static final String EXCLUDE_FROM_THROTTLING_ATTR_NAME = CLASSNAME + ".excludeFromThrottling";

    // Name of request attribute used to determine whether the
    // request has already passed through this filter.
    public static final String REQUEST_FILTERED_ATTR_NAME = CLASSNAME + ".inFilter";

    private static final double NANOSECONDS_PER_SECOND = 1.0e9;


    /**
     * Name of {@link javax.servlet.ServletContext}
     * attribute to which an instance of this class is attached.
     */
    private static String SERVLET_REQUEST_MONITOR_CONTEXT_ATTR_NAME = CLASSNAME;

    // A class name used in constructing a Log4j LoggingEvent.
    private static final String loggerClassname = Logger.class.getName();


    // ----- NOTIFICATION TYPES SUPPORTED BY THIS MBEAN -----


    public static final String[] NOTIF_TYPES = new String[]{MAX_ACTIVE_REQUESTS_NOTIF_TYPE};


    // ----- RESOURCES -----


    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(servletResource.class.getName());
    private static final ResourceBundle MB_RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

    private static final MBeanNotificationInfo[] NOTIF_INFO;
    static
    {
        NOTIF_INFO = new MBeanNotificationInfo[]{new MBeanNotificationInfo(NOTIF_TYPES,
                                                                           Notification.class.getName(),
                                                                           RESOURCE.getString("0"))};

    }


    /* ************************
     * LOCAL STATE
     ***************************/


    /* ************ RESOURCES ************** */

    /**
     * Ref to emitter helper.
     */
    private NotificationBroadcasterSupport notificationEmitter;


    /* ************ SERVLET INFO/STATE ************** */


    /** FilterConfig passed in {@link #filterInitialized} */
    private FilterConfig filterConfig;

    /**
     * Servlet context to which this monitor is attached.
     */
    private ServletContext servletContext;


    /* ************ RELATED MONITORS ************** */

    /**
     * The ContextMonitor for the context to which this monitor is attached.
     */
    private ContextMonitor contextMonitor;

    /**
     * The SessionMonitor for the context to which this monitor is attached.
     */
    private SessionMonitor sessionMonitor;


    /* ************ LOGGERS ************** */

    /**
     * Miscellaneous general logger used for stuff that can't go to the other loggers.
     * Its name is {@link #CLASSNAME}.
     */
    private Logger miscLogger;

    /**
     * Logger for the attributes of each completed request, and for
     * trace output on request processing.
     */
    Logger requestLogger;

    /**
     * Logger to which each request MBean is logged at the DEBUG level when the request starts.
     */
    private Logger mbeanStartLogger;

    /**
     * Logger to which each request MBean is logged when the request completes.
     */
    private Logger mbeanFinishLogger;

    /**
     * Logger for per-request MSSTATS information: the request ID, the number of JDBC calls made during
     * the request, the total JDBC call time, the number of JNDI calls made during the request,
     * and the total JNDI call time.
     * It is logged at the very end of a request, at the WARN level if the
     * request time exceeds the request time warning threshold, and at the INFO level otherwise.
     */
    private Logger msstatsLogger;

    /**
     * Logger for very long requests.
     */
    private Logger vlrLogger;

    /**
     * Logger for very long requests' stack traces.
     */
    private Logger vlrStackLogger;

    /**
     * Logger to which active requests are logged.
     */
    private Logger activeRequestLogger;


    /**
     * Logger to which raw statistics are logged.
     * The raw data is collected in a {@link AttributeList}
     * and the AttributeList is logged.
     * This information is only logged if this logger is enabled for the INFO level.
     */
    private Logger rawStatisticsLogger;


    /* ************ LOGGING CONTROL ATTRIBUTES ************** */


    /** List of attributes of {@link Request} MBeans to log with the request. */
    private String[] requestLoggerOutputAttributes = DEFAULT_REQUEST_LOG_ATTRS;

    /** Control for whether to use short format when logging request information. */
    private boolean requestLoggerUseShortFormat = true;

    /**
     * Control for whether to use a multi-line format when logging request information.
     */
    private boolean requestLoggerMultiLineFormat;

    /** Separator value to use when logging request information. */
    private String requestLoggerSeparatorString = AttributeListWrapper.getDefaultSeparator();

    /** Format string to use when logging request information. */
    private String requestLoggerFormatString;


    /* ************ GENERAL PERFORMANCE STATE VARS ************** */

    /**
     * Current number of active requests.
     * This is the number of requests that have been started but not completed.
     */
    volatile int activeRequests;

    /** Cumulative time spent servicing active requests.
     * This is the sum of active request time, across all active requests.
     * This value is read/written using {@link #ACTIVE_REQUESTS_LOCK}.
     */
    long totalActiveRequestNanos;

    /** Time that {@link #totalActiveRequestNanos} was last updated. */
    long lastActiveRequestChangeNanos = System.nanoTime();


    /* ************ SPECIALIZED PERFORMANCE STATE VARS ************** */

    /**
     * Baseline data for the recent statistics.
     * @see #summaryBaselineData
     * @see #baselineData
     */
    BaselineRequestData recentBaselineData;

    /**
     * Baseline data for the summary statistics.
     */
    BaselineRequestData summaryBaselineData;

    /**
     * The raw request data corresponding to the current statistics.
     * Set by {@link #baselineDataAccessor}.
     * @see #recentBaselineData
     * @see #summaryBaselineData
     */
    volatile BaselineRequestData baselineData;

    /**
     * Threshold number of average active requests at which the
     * {@link ServletRequestMonitorMBean#MAX_ACTIVE_REQUESTS_NOTIF_TYPE}
     * notification is sent.
     */
    volatile int maxAverageActiveRequestsThreshold;

    /**
     * Control for whether to add the <tt>PTC-Request-Id</tt>
     * response header to the response for each request.
     */
    volatile boolean addRequestIdResponseHeader;

    /**
     * Control for whether to add the <tt>X-Frame-Options</tt>
     * response header to the response for each request.
     * Does nothing if the <tt>X-Frame-Options</tt> header is already set.
     * <p>
     * The default of this option is <tt>true</tt>.
     */
    volatile boolean addXFrameOptionsResponseHeader;

    /**
     * Threshold elapsed wall-clock time for a completed request.
     * If the actual elapsed time exceeds this value, the request
     * will be logged at the WARN log level.
     */
    private volatile double requestTimeWarnThreshold;

    /**
     * {@link #requestTimeWarnThreshold}
     * expressed as a number of nanoseconds rather than seconds.
     */
    private volatile long requestTimeWarnThresholdNanos;

    /**
     * Control for whether request registration is enabled.
     * If this control is set to <tt>true</tt>, a newly created
     * Request is registered as an MBean when its processing starts,
     * and is unregistered again when processing completes.
     * <p>
     * The default value of this control is <tt>false</tt>.
     */
    private volatile boolean requestRegistrationEnabled;


    /**
     * Control for whether to call {@code Runtime.getRuntime().halt(-1)} on a {@link VirtualMachineError}.
     * <p>
     * The default value of this control is <tt>true</tt>.
     */
    private volatile boolean haltJvmOnVirtualMachineError;


    /**
     * Whether process CPU time monitoring is enabled.
     * The default value is <tt>false</tt>.
     */
    boolean processCpuTimeMonitoringEnabled;


    /**
     * XSLT stylesheet to use with
     * {@link ServletRequestMonitorMBean#emailActiveRequests emailActiveRequests}.
     *
     * @see #setRequestXsltStylesheet
     * @see #getRequestXsltStylesheet
     */
    private String requestXsltStylesheet;

    /**
     * The character encoding to use for servlet requests that don't specify one.
     * The default is "UTF-8".
     */
    private volatile String requestCharacterEncoding;


    /** Request throttle semaphore */  // see setThrottleMaxConcurrency, setThrottleFair
    private volatile ThrottleSemaphore throttleSemaphore;

    /** Request throttle timeout in seconds.  See {@link #setThrottleTimeoutSeconds(long)}. */
    private volatile long throttleTimeoutSeconds;

    /** Request-exclusion pattern for throttling. */
    private Pattern throttleExcludesPattern;


    /* ************ ACTIVE REQUEST SUPPORT ************** */


    /**
     * Map of IDs to currently active Requests.
     */
    final ConcurrentHashMap<RequestId, Request> requestIdToMBeanMap;


    /* ************ OVERALL-STATISTICS SUPPORT ************** */

    /** Lock object for the active-request fields. */
    final Object ACTIVE_REQUESTS_LOCK = new Object();

    /** Lock object for the overall-statistics fields. */
    final Object OVERALL_STATISTICS_LOCK;

    /** Total number of requests that have been completed. */
    long totalCompletedRequests;

    /** Total number of requests that resulted in an error. */
    long totalErrorCount;

    /** Total time spent servicing requests. */
    long totalRequestNanos;

    /** Total CPU time spent servicing requests. */
    long totalRequestCpuNanos;

    /** Total user time spent servicing requests. */
    long totalRequestUserNanos;


    /** Total number of times request threads blocked. */
    long totalBlockedCount;

    /** Total time request threads blocked, in milliseconds. */
    long totalBlockedMillis;

    /** Total number of times request threads waited. */
    long totalWaitedCount;

    /** Total time request threads waited, in milliseconds. */
    long totalWaitedMillis;


    /** Total time spent in making RMI calls. */
    long totalRMINanos;

    /** Total number of RMI calls made. */
    long totalRMICalls;

    /** Total time spent in making IE calls. */
    long totalIENanos;

    /** Total number of IE calls made. */
    long totalIECalls;

    /** Total time spent in making SOAP calls. */
    long totalSOAPNanos;

    /** Total number of SOAP calls made. */
    long totalSOAPCalls;

    /** Total time spent in making JNDI calls. */
    long totalJNDINanos;

    /** Total number of JNDI calls made. */
    long totalJNDICalls;


    /**
     * These are the content totals of completed requests. Only endRequest adds to them, under
     * OVERALL_STATISTICS_LOCK.
     */
    long totalBytesRead;
    long totalCharsRead;
    long totalBytesOutput;
    long totalCharsOutput;
    long totalUncompressedBytesOutput;


    /* ************ REQUEST CAPTURE ************** */

    /**
     * Map of capture ID to the object name of the captured request set.
     * The key is a long that counts request captures.
     */
    private final Map<Long, ObjectName> requestCaptureSets;

    /** Number of {@link #captureActiveRequest} or {@link #captureActiveRequests} calls so far. */
    private long captureRequestsSoFar;


    /* ***************************
     * TASKS
     *******************************/


    /**
     * Periodically produces the recent statistics.
     * @see #summaryStatisticsTask
     */
    private final PeriodicTaskSupport recentStatisticsTask =
            new PeriodicTaskSupport(60)
            {
                @Override
                protected final Runnable createTask()
                {
                    return new RecentRequestStatisticsTask();
                }
            };

    /**
     * Periodically produces the summary statistics.
     * @see #recentStatisticsTask
     */
    private final PeriodicTaskSupport summaryStatisticsTask =
            new PeriodicTaskSupport(600)
            {
                @Override
                protected final Runnable createTask()
                {
                    return new SummaryRequestStatisticsTask();
                }
            };

    /**
     * This task, if enabled, periodically logs raw statistics and active requests.
     */
    private final PeriodicTaskSupport samplingTask =
            new PeriodicTaskSupport()
            {
                @Override
                protected final Runnable createTask()
                {
                    return new SamplingTask();
                }
            };


    private final class SamplingTask
            implements Runnable
    {
        @Override
        public final void run()
        {
            // Temporarily install the sample start time so that it gets logged.
            Object savedStartTimeStamp = MDC.get("sampleStartTime");
            MDC.put("sampleStartTime", new Timestamp(System.currentTimeMillis()));
            try
            {
                logRawStatistics();
                logActiveRequests();
            }
            finally
            {
                // An outer value is restored if one was present. Otherwise the key is removed, so
                // it does not carry over into later log events on this thread.
                if (savedStartTimeStamp != null)
                    MDC.put("sampleStartTime", savedStartTimeStamp);
                else
                    MDC.remove("sampleStartTime");
            }

            // If we have an active AsyncJDBCAppender, flush it.
            Enumeration allAppenders = rawStatisticsLogger.getAllAppenders();
            // getAllAppenders returns only this logger's own appenders, so appenders of parent
            // loggers are not searched. Only the first AsyncJDBCAppender found is flushed.
            while (allAppenders.hasMoreElements())
            {
                Object appender = allAppenders.nextElement();
                if (appender instanceof AsyncJDBCAppender)
                {
                    ((AsyncJDBCAppender)appender).flushAll();
                    break;
                }
            }
        }
    }


    private final class VeryLongRequestChecker
            extends NonPeriodicTaskSupport
    {
        /**
         * Volatile, because the checker task reads both values without the monitor that the
         * setters hold.
         */
        private volatile double veryLongRequestTimeThreshold;
        private volatile int veryLongRequestTimeCheckIntervalSeconds;

        VeryLongRequestChecker(double veryLongRequestTimeThreshold, int veryLongRequestTimeCheckIntervalSeconds)
        {
            this.veryLongRequestTimeThreshold = veryLongRequestTimeThreshold;
            this.veryLongRequestTimeCheckIntervalSeconds = veryLongRequestTimeCheckIntervalSeconds;
        }

        @Override
        protected Runnable createTask()
        {
            return new Task();
        }

        private final class Task
                implements Runnable
        {
            @Override
            public void run()
            {
                checkForVeryLongRequests(this);
            }
        }


        @Override
        protected boolean shouldStartTask()
        {
            // An interval of 0 or less keeps the checker from starting. The checker is created
            // with an interval of 0, so checks stay off until a positive interval is set.
            return (veryLongRequestTimeCheckIntervalSeconds > 0);
        }


        int getVeryLongRequestTimeCheckIntervalSeconds()
        {
            return veryLongRequestTimeCheckIntervalSeconds;
        }


        synchronized void setVeryLongRequestTimeCheckIntervalSeconds(int veryLongRequestTimeCheckIntervalSeconds)
        {
            // Setting the same value does nothing. Any other value stops and restarts the task, so
            // the new interval applies at once rather than after the run already scheduled.
            if (veryLongRequestTimeCheckIntervalSeconds == this.veryLongRequestTimeCheckIntervalSeconds)
                return;
            stopTask();
            this.veryLongRequestTimeCheckIntervalSeconds = veryLongRequestTimeCheckIntervalSeconds;
            startTask();
        }


        double getVeryLongRequestTimeThreshold()
        {
            return veryLongRequestTimeThreshold;
        }


        synchronized void setVeryLongRequestTimeThreshold(double veryLongRequestTimeThreshold)
        {
            // A new threshold also restarts the task, so the next run is timed from the new
            // threshold.
            if (veryLongRequestTimeThreshold == this.veryLongRequestTimeThreshold)
                return;
            stopTask();
            this.veryLongRequestTimeThreshold = veryLongRequestTimeThreshold;
            startTask();
        }
    }


    /**
     * The {@link VeryLongRequestChecker} instance associated with this ServletRequestMonitor.
     */
    private final VeryLongRequestChecker veryLongRequestCheckerTask =
            new VeryLongRequestChecker(120.0, 0);


    /**
     * The BaselineDataAccessor instance associated with this ServletRequestMonitor.
     */
    private final BaselineRequestDataAccessor baselineDataAccessor = new BaselineRequestDataAccessor();



    /* ***************************
     * STATIC FACILITIES
     *******************************/

    // Array of items for the raw aggregate data composite type.
    private static final String[] RAW_AGG_DATA_ITEMS;

    // Equivalent to RAW_AGG_DATA_ITEMS, but with each item's name capitalized.
    private static final String[] CAPPED_RAW_AGG_DATA_ITEMS;

    private static final CompositeType RAW_AGG_DATA_TYPE;

    private static final String[] DEFAULT_STATISTICS_LOG_ATTRS;

    private static final String[] STATS_DATA_ITEMS;

    private static final String[] SUPPORTED_STATISTICS_LOG_ATTRS;

    private static final CompositeType STATS_DATA_TYPE;

    private static final String[] DEFAULT_REQUEST_LOG_ATTRS;

    /**
     * These 90 ms are added when the next very-long-request check is timed for the moment the
     * oldest request reaches the threshold.
     */
    private static final long EXTRA_DELAY_NANOS = TimeUnit.MILLISECONDS.toNanos(90L);


    private enum RawDataItem
    {
        timeMillis,
        timeNanos,
        totalActiveRequestSeconds,
        totalCompletedRequests,
        totalErrorCount,
        totalRequestSeconds,
        totalRequestCpuSeconds,
        totalRequestUserSeconds,
        totalBlockedCount,
        totalBlockedSeconds,
        totalWaitedCount,
        totalWaitedSeconds,
        totalIECalls,
        totalIESeconds,
        totalJNDICalls,
        totalJNDISeconds,
        totalRMICalls,
        totalRMISeconds,
        totalSOAPCalls,
        totalSOAPSeconds,
        totalContentBytesRead,
        totalContentCharsRead,
        totalContentBytesOutput,
        totalContentCharsOutput,
        totalUncompressedBytesOutput;

        /**
         * index is the ordinal and places each value in the Object[] data arrays. Reordering the
         * constants reorders the composite type's items.
         */
        final int index = ordinal();
        final String capitalizedName = MBeanUtilities.capitalizeString(toString());
        static final int N_ITEMS = values().length;
    }


    private enum StatsDataItem
    {
        startTime,
        endTime,
        elapsedSeconds,
        activeRequestsStart,
        activeRequestsEnd,
        activeRequestsAverage,
        activeRequestsMax,
        completedRequests,
        errorCount,
        requestsPerSecond,
        requestSecondsAverage,
        requestSecondsMax,
        requestCpuSecondsAverage,
        requestUserSecondsAverage,
        averageBlockedCountPerRequest,
        averageWaitedCountPerRequest,
        averageRMICallsPerRequest,
        averageIECallsPerRequest,
        averageJNDICallsPerRequest,
        averageSOAPCallsPerRequest,
        percentageOfRequestTimeBlocked,
        percentageOfRequestTimeWaited,
        percentageOfRequestTimeInRMICalls,
        percentageOfRequestTimeInIECalls,
        percentageOfRequestTimeInJNDICalls,
        percentageOfRequestTimeInSOAPCalls;

        final int index = ordinal();
        final String capitalizedName = MBeanUtilities.capitalizeString(toString());
        static final int N_ITEMS = values().length;
    }


    static
    {
        // Populate array of items for the raw aggregate data composite type.
        RAW_AGG_DATA_ITEMS = new String[RawDataItem.N_ITEMS];
        CAPPED_RAW_AGG_DATA_ITEMS = new String[RawDataItem.N_ITEMS];
        // The arrays are indexed by ordinal, so the enum's declaration order fixes the item order
        // of the composite type.
        for (RawDataItem item : RawDataItem.values())
        {
            RAW_AGG_DATA_ITEMS[item.index] = item.toString();
            CAPPED_RAW_AGG_DATA_ITEMS[item.index] = item.capitalizedName;
        }


        // Create CompositeType for the raw aggregate data
        try
        {
            // Descriptions and open types match RAW_AGG_DATA_ITEMS by position. A new RawDataItem
            // needs an entry at the same position in both arrays, with Long for counts and Double
            // for seconds, as getRawDataArray stores them. Arrays of different lengths make this
            // constructor throw, which fails class initialization.
            RAW_AGG_DATA_TYPE =
                    new CompositeType(CLASSNAME + ".rawAggregateDataType",
                            RESOURCE.getString("55"),
                            RAW_AGG_DATA_ITEMS,
                            new String[]{RESOURCE.getString("40"),
                                    RESOURCE.getString("62"),
                                    RESOURCE.getString("41"),
                                    RESOURCE.getString("42"),
                                    RESOURCE.getString("43"),
                                    RESOURCE.getString("51"),
                                    RESOURCE.getString("50"),
                                    RESOURCE.getString("52"),
                                    RESOURCE.getString("117"),
                                    RESOURCE.getString("118"),
                                    RESOURCE.getString("119"),
                                    RESOURCE.getString("120"),
                                    RESOURCE.getString("44"),
                                    RESOURCE.getString("45"),
                                    RESOURCE.getString("46"),
                                    RESOURCE.getString("47"),
                                    RESOURCE.getString("48"),
                                    RESOURCE.getString("49"),
                                    RESOURCE.getString("53"),
                                    RESOURCE.getString("54"),
                                    RESOURCE.getString("66"),
                                    RESOURCE.getString("67"),
                                    RESOURCE.getString("63"),
                                    RESOURCE.getString("64"),
                                    RESOURCE.getString("65"),
                            },
                            new OpenType[]{SimpleType.LONG,   // timeMillis
                                    SimpleType.LONG,   // timeNanos
                                    SimpleType.DOUBLE, // totalActiveRequestSeconds
                                    SimpleType.LONG,   // totalCompletedRequests
                                    SimpleType.LONG,   // totalErrorCount
                                    SimpleType.DOUBLE, // totalRequestSeconds
                                    SimpleType.DOUBLE, // totalRequestCpuSeconds
                                    SimpleType.DOUBLE, // totalRequestUserSeconds
                                    SimpleType.LONG,   // totalBlockedCount
                                    SimpleType.DOUBLE, // totalBlockedSeconds
                                    SimpleType.LONG,   // totalWaitedCount
                                    SimpleType.DOUBLE, // totalWaitedSeconds
                                    SimpleType.LONG,   // totalIECalls
                                    SimpleType.DOUBLE, // totalIESeconds
                                    SimpleType.LONG,   // totalJNDICalls
                                    SimpleType.DOUBLE, // totalJNDISeconds
                                    SimpleType.LONG,   // totalRMICalls
                                    SimpleType.DOUBLE, // totalRMISeconds
                                    SimpleType.LONG,   // totalSOAPCalls
                                    SimpleType.DOUBLE, // totalSOAPSeconds
                                    SimpleType.LONG,   // totalContentBytesRead
                                    SimpleType.LONG,   // totalContentCharsRead
                                    SimpleType.LONG,   // totalContentBytesOutput
                                    SimpleType.LONG,   // totalContentCharsOutput
                                    SimpleType.LONG    // totalUncompressedBytesOutput
                            });
        }
        catch (OpenDataException ex)
        {
            // After an ExceptionInInitializerError the class cannot be used; later uses throw
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }


        // ContextPath is not a StatsDataItem. getStatisticsLogData supplies it from the context
        // monitor.
        DEFAULT_STATISTICS_LOG_ATTRS = new String[]{"ContextPath",
                                                    StatsDataItem.elapsedSeconds.capitalizedName,
                                                    StatsDataItem.completedRequests.capitalizedName,
                                                    StatsDataItem.errorCount.capitalizedName,
                                                    StatsDataItem.requestSecondsAverage.capitalizedName,
                                                    StatsDataItem.requestSecondsMax.capitalizedName,
                                                    StatsDataItem.requestCpuSecondsAverage.capitalizedName,
                                                    StatsDataItem.requestUserSecondsAverage.capitalizedName,
                                                    StatsDataItem.activeRequestsAverage.capitalizedName,
                                                    StatsDataItem.activeRequestsMax.capitalizedName,
                                                    StatsDataItem.activeRequestsStart.capitalizedName,
                                                    StatsDataItem.activeRequestsEnd.capitalizedName,};


        // Populate array of items for stats data.
        STATS_DATA_ITEMS = new String[StatsDataItem.N_ITEMS];
        // There is one slot more than StatsDataItem has items, for ContextPath.
        SUPPORTED_STATISTICS_LOG_ATTRS = new String[StatsDataItem.N_ITEMS + 1];   // includes "ContextPath"
        {
            int index = 0;
            for (StatsDataItem item : StatsDataItem.values())
            {
                STATS_DATA_ITEMS[index] = item.toString();

                SUPPORTED_STATISTICS_LOG_ATTRS[index] = item.capitalizedName;

                index++;
            }

            // Supported but not part of the stats data
            SUPPORTED_STATISTICS_LOG_ATTRS[index] = "ContextPath";

            // The array is sorted after ContextPath is added, so all supported names are in
            // alphabetical order. getStatisticsLoggerOutputAttributesSupported returns this array
            // as is.
            Arrays.sort(SUPPORTED_STATISTICS_LOG_ATTRS);
        }


        // Create CompositeType for the stats data
        try
        {
            // As with the raw type, descriptions and types follow StatsDataItem order. The
            // active-request counts are INTEGER because getDataArray stores them as int.
            STATS_DATA_TYPE =
                    new CompositeType(CLASSNAME + ".statsDataType",
                            RESOURCE.getString("20"),
                            STATS_DATA_ITEMS,
                            new String[]{MB_RESOURCE.getString("66"),
                                    MB_RESOURCE.getString("67"),
                                    MB_RESOURCE.getString("70"),
                                    RESOURCE.getString("21"),
                                    RESOURCE.getString("22"),
                                    RESOURCE.getString("23"),
                                    RESOURCE.getString("24"),
                                    RESOURCE.getString("25"),
                                    RESOURCE.getString("26"),
                                    RESOURCE.getString("27"),
                                    RESOURCE.getString("28"),
                                    RESOURCE.getString("29"),
                                    RESOURCE.getString("30"),
                                    RESOURCE.getString("31"),
                                    RESOURCE.getString("113"),
                                    RESOURCE.getString("114"),
                                    RESOURCE.getString("32"),
                                    RESOURCE.getString("33"),
                                    RESOURCE.getString("34"),
                                    RESOURCE.getString("35"),
                                    RESOURCE.getString("115"),
                                    RESOURCE.getString("116"),
                                    RESOURCE.getString("36"),
                                    RESOURCE.getString("37"),
                                    RESOURCE.getString("38"),
                                    RESOURCE.getString("39")},
                            new OpenType[]{SimpleType.DATE,     // startTime
                                    SimpleType.DATE,     // endTime
                                    SimpleType.DOUBLE,   // elapsedSeconds
                                    SimpleType.INTEGER,  // activeRequestsStart
                                    SimpleType.INTEGER,  // activeRequestsEnd
                                    SimpleType.DOUBLE,   // activeRequestsAverage
                                    SimpleType.INTEGER,  // activeRequestsMax
                                    SimpleType.LONG,     // completedRequests
                                    SimpleType.LONG,     // errorCount
                                    SimpleType.DOUBLE,   // requestsPerSecond
                                    SimpleType.DOUBLE,   // requestSecondsAverage
                                    SimpleType.DOUBLE,   // requestSecondsMax
                                    SimpleType.DOUBLE,   // requestCpuSecondsAverage
                                    SimpleType.DOUBLE,   // requestUserSecondsAverage
                                    SimpleType.DOUBLE,   // averageBlockedCountPerRequest
                                    SimpleType.DOUBLE,   // averageWaitedCountPerRequest
                                    SimpleType.DOUBLE,   // averageRMICallsPerRequest
                                    SimpleType.DOUBLE,   // averageIECallsPerRequest
                                    SimpleType.DOUBLE,   // averageJNDICallsPerRequest
                                    SimpleType.DOUBLE,   // averageSOAPCallsPerRequest
                                    SimpleType.DOUBLE,   // percentageOfRequestTimeBlocked
                                    SimpleType.DOUBLE,   // percentageOfRequestTimeWaited
                                    SimpleType.DOUBLE,   // percentageOfRequestTimeInRMICalls
                                    SimpleType.DOUBLE,   // percentageOfRequestTimeInIECalls
                                    SimpleType.DOUBLE,   // percentageOfRequestTimeInJNDICalls
                                    SimpleType.DOUBLE,   // percentageOfRequestTimeInSOAPCalls
                            });
        }
        catch (OpenDataException ex)
        {
            throw new ExceptionInInitializerError(ex);
        }

        DEFAULT_REQUEST_LOG_ATTRS = new String[]{"StartTime",
                                                 "Id",
                                                 "RemoteUser",
                                                 "RemoteAddr",
                                                 "RequestURI",
                                                 "QueryString",
                                                 "Method",
                                                 "StatusCode",
                                                 "ElapsedCpuSeconds",
                                                 "ElapsedSeconds",};
    }



    /* ***************************
     * CONSTRUCTION, DESTRUCTION, INITIALIZATION
     *******************************/



    /**
     * Sets the default values of this monitor's controls.
     */
    ServletRequestMonitor()
            throws NotCompliantMBeanException
    {
        super(ServletRequestMonitorMBean.class);


        requestIdToMBeanMap = new ConcurrentHashMap<RequestId, Request>(32, 0.5f);

        OVERALL_STATISTICS_LOCK = new Object();

        requestCaptureSets = new HashMap<Long, ObjectName>();


        // All three baselines start as the same snapshot. Each one is later replaced separately by
        // its own task or accessor.
        recentBaselineData = summaryBaselineData = baselineData = newBaselineData();

        maxAverageActiveRequestsThreshold = 45;
        addXFrameOptionsResponseHeader = true;

        // The setter is used so that the nanosecond copy is set too: 8.0 s becomes 8,000,000,000
        // ns.
        setRequestTimeWarnThreshold(8.0);

        haltJvmOnVirtualMachineError = true;


        requestCharacterEncoding = "UTF-8";


        // Initialize request throttling (disabled by default).
        throttleSemaphore = new ThrottleSemaphore(-1, false);
        // A permit count of -1 means unlimited, so throttling is off until
        // setThrottleMaxConcurrency gets 0 or more. A timeout of -1 waits without limit.
        throttleTimeoutSeconds = -1L;
    }


    /**
     * Overrides the open type of the
     * {@link ServletRequestMonitorMBean#getRequestListenerData RequestListenerData} attribute.
     */
    @Override
    protected MBeanInfo createMBeanInfo(MBeanInfo mbeanInfo)
    {
        // The open type of RequestListenerData is replaced with the context listener data type,
        // the type of what getRequestListenerData returns.
        Map openAttrTypeOverridesMap = Collections.singletonMap("RequestListenerData", getContextListenerDataType());
        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(mbeanInfo), openAttrTypeOverridesMap);
    }


    /**
     * Gets the ServletRequestMonitor attached to <tt>servletContext</tt>.
     * If <tt>servletContext</tt> is <tt>null</tt>,
     * this method does nothing but return <tt>null</tt>.
     *
     * @param servletContext the servlet context for which to return the ServletRequestMonitor
     * @return the ServletRequestMonitor instance for the servlet context,
     *         or null if the servlet context is null or no monitor is attached to it
     * @see SessionMonitor#getSessionMonitor
     * @see ContextMonitor#getContextMonitor
     */
    public static ServletRequestMonitor getServletRequestMonitor(ServletContext servletContext)
    {
        // A null context gives null, without a lookup.
        return (servletContext != null ? (ServletRequestMonitor)servletContext.getAttribute(SERVLET_REQUEST_MONITOR_CONTEXT_ATTR_NAME) : null);
    }


    @Override
    public String[][] getObjectNameSuffix()
    {
        return OBJECT_NAME_POSTFIX;
    }



    /* ***************************
     * STATISTICS SUPPORT
     *******************************/


    /**
     * Snapshot of the overall request statistics at a given time.
     */
    private final class BaselineRequestData
            extends DeluxeStatsMonitor.BaselineData
    {
        private final long timeMillis;
        private final long timeNanos;
        private final long completedRequests;
        private final long errorCount;
        private final long completedRequestNanos;
        private final long activeRequestNanos;
        private final long requestCpuNanos;
        private final long requestUserNanos;
        private final long blockedCount;
        private final long blockedMillis;
        private final long waitedCount;
        private final long waitedMillis;
        private final long rmiNanos;
        private final long rmiCalls;
        private final long ieNanos;
        private final long ieCalls;
        private final long soapNanos;
        private final long soapCalls;
        private final long jndiNanos;
        private final long jndiCalls;
        private final long bytesRead;
        private final long charsRead;
        private final long bytesOutput;
        private final long charsOutput;
        private final long uncompressedBytesOutput;
        private final int activeRequests;
        /**
         * startRequest raises this under ACTIVE_REQUESTS_LOCK. It is volatile so that getDataArray
         * and the error handler can read it without the lock.
         */
        volatile int activeRequestsMax;
        /**
         * endRequest raises this under OVERALL_STATISTICS_LOCK. It is volatile for readers that do
         * not hold the lock.
         */
        volatile long longestRequestNanos;


        BaselineRequestData()
        {
            super();
            int activeRequests;
            // updateTotalActiveRequestNanos first brings the integral up to now.
            // activeRequestNanos and timeNanos then describe the same instant; timeNanos is that
            // change time, not a separate nanoTime reading.
            synchronized (ACTIVE_REQUESTS_LOCK)
            {
                timeMillis = System.currentTimeMillis();
                updateTotalActiveRequestNanos();
                activeRequestNanos = totalActiveRequestNanos;
                timeNanos = lastActiveRequestChangeNanos;
                activeRequests = ServletRequestMonitor.this.activeRequests;
            }
            this.activeRequests = activeRequests;
            // The maximum starts at the count at snapshot time. startRequest raises it afterwards.
            activeRequestsMax = activeRequests;
            // This block is entered after ACTIVE_REQUESTS_LOCK has been released. The two halves
            // form one consistent snapshot only when the caller already holds both locks, as
            // createAndSetBaselineData does. logRawStatistics calls this without either lock.
            synchronized (OVERALL_STATISTICS_LOCK)
            {
                completedRequests = totalCompletedRequests;
                errorCount = totalErrorCount;
                completedRequestNanos = totalRequestNanos;
                requestCpuNanos = totalRequestCpuNanos;
                requestUserNanos = totalRequestUserNanos;
                blockedCount = totalBlockedCount;
                blockedMillis = totalBlockedMillis;
                waitedCount = totalWaitedCount;
                waitedMillis = totalWaitedMillis;
                rmiNanos = totalRMINanos;
                rmiCalls = totalRMICalls;
                ieNanos = totalIENanos;
                ieCalls = totalIECalls;
                soapNanos = totalSOAPNanos;
                soapCalls = totalSOAPCalls;
                jndiNanos = totalJNDINanos;
                jndiCalls = totalJNDICalls;
                bytesRead = totalBytesRead;
                charsRead = totalCharsRead;
                bytesOutput = totalBytesOutput;
                charsOutput = totalCharsOutput;
                uncompressedBytesOutput = totalUncompressedBytesOutput;
            }
        }


        /**
         * Computes the statistics between this baseline and <tt>data</tt>.
         * If <tt>includeCurrent</tt> is true, the maxima also take the recent
         * baseline and the currently active requests into account.
         */
        @Override
        protected Object[] getDataArray(DeluxeStatsMonitor.BaselineData data, boolean includeCurrent)
        {
            BaselineRequestData endData = (BaselineRequestData)data;
            // Elapsed time comes from the nanoTime values captured with the integral, not from the
            // wall-clock times. Changes to the system clock therefore do not affect the rates and
            // averages.
            double elapsedNanos = endData.timeNanos - timeNanos;
            double elapsedSeconds = elapsedNanos / NANOSECONDS_PER_SECOND;
            long completed = endData.completedRequests - completedRequests;
            double completedCount = completed;
            double requestNanos = endData.completedRequestNanos - completedRequestNanos;
            // Time percentages divide by one percent of the completed request time. Example: 200 s
            // of request time makes one percent 2,000,000,000 ns, or 2,000 ms, so 500 ms blocked
            // is 25%. Blocked and waited times are kept in milliseconds, which is why there is a
            // second divisor.
            double requestNanosPerPercent = requestNanos / 100.0;
            double requestMillisPerPercent = requestNanosPerPercent / 1.0e6;
            int activeRequestsMax = this.activeRequestsMax;
            long longestRequestNanos = this.longestRequestNanos;
            // With includeCurrent, a request that is still running counts toward requestSecondsMax
            // before it completes.
            if (includeCurrent)
            {
                BaselineRequestData recentBaselineData = ServletRequestMonitor.this.recentBaselineData;
                activeRequestsMax = Math.max(activeRequestsMax, recentBaselineData.activeRequestsMax);
                longestRequestNanos = Math.max(longestRequestNanos, recentBaselineData.longestRequestNanos);
                for (Request request : requestIdToMBeanMap.values())
                {
                    long requestElapsedNanos = request.getElapsedNanos();
                    if (requestElapsedNanos > longestRequestNanos)
                        longestRequestNanos = requestElapsedNanos;
                }
            }
            Object[] values = new Object[StatsDataItem.N_ITEMS];
            values[StatsDataItem.startTime.index] = new Date(timeMillis);
            values[StatsDataItem.endTime.index] = new Date(endData.timeMillis);
            values[StatsDataItem.elapsedSeconds.index] = elapsedSeconds;
            values[StatsDataItem.activeRequestsStart.index] = activeRequests;
            values[StatsDataItem.activeRequestsEnd.index] = endData.activeRequests;
            // Average concurrency is the growth of the integral over the interval divided by the
            // interval's length. Example: 120,000,000,000 active-request nanos over a 60 s
            // interval gives an average of 2.0 active requests.
            values[StatsDataItem.activeRequestsAverage.index] = (endData.activeRequestNanos - activeRequestNanos) / elapsedNanos;
            values[StatsDataItem.activeRequestsMax.index] = activeRequestsMax;
            values[StatsDataItem.completedRequests.index] = completed;
            values[StatsDataItem.errorCount.index] = endData.errorCount - errorCount;
            // These are double divisions. An interval with no completed requests therefore gives
            // NaN (0/0) for the per-request averages and the percentages, and a zero-length
            // interval gives NaN for the rate; no exception is thrown.
            values[StatsDataItem.requestsPerSecond.index] = completedCount / elapsedSeconds;
            values[StatsDataItem.requestSecondsAverage.index] = requestNanos / NANOSECONDS_PER_SECOND / completedCount;
            values[StatsDataItem.requestSecondsMax.index] = longestRequestNanos / NANOSECONDS_PER_SECOND;
            values[StatsDataItem.requestCpuSecondsAverage.index] = (endData.requestCpuNanos - requestCpuNanos) / NANOSECONDS_PER_SECOND / completedCount;
            values[StatsDataItem.requestUserSecondsAverage.index] = (endData.requestUserNanos - requestUserNanos) / NANOSECONDS_PER_SECOND / completedCount;
            values[StatsDataItem.averageBlockedCountPerRequest.index] = (endData.blockedCount - blockedCount) / completedCount;
            values[StatsDataItem.averageWaitedCountPerRequest.index] = (endData.waitedCount - waitedCount) / completedCount;
            values[StatsDataItem.averageRMICallsPerRequest.index] = (endData.rmiCalls - rmiCalls) / completedCount;
            values[StatsDataItem.averageIECallsPerRequest.index] = (endData.ieCalls - ieCalls) / completedCount;
            values[StatsDataItem.averageJNDICallsPerRequest.index] = (endData.jndiCalls - jndiCalls) / completedCount;
            values[StatsDataItem.averageSOAPCallsPerRequest.index] = (endData.soapCalls - soapCalls) / completedCount;
            values[StatsDataItem.percentageOfRequestTimeBlocked.index] = (endData.blockedMillis - blockedMillis) / requestMillisPerPercent;
            values[StatsDataItem.percentageOfRequestTimeWaited.index] = (endData.waitedMillis - waitedMillis) / requestMillisPerPercent;
            values[StatsDataItem.percentageOfRequestTimeInRMICalls.index] = (endData.rmiNanos - rmiNanos) / requestNanosPerPercent;
            values[StatsDataItem.percentageOfRequestTimeInIECalls.index] = (endData.ieNanos - ieNanos) / requestNanosPerPercent;
            values[StatsDataItem.percentageOfRequestTimeInJNDICalls.index] = (endData.jndiNanos - jndiNanos) / requestNanosPerPercent;
            values[StatsDataItem.percentageOfRequestTimeInSOAPCalls.index] = (endData.soapNanos - soapNanos) / requestNanosPerPercent;
            return values;
        }


        @Override
        protected Object[] getRawDataArray()
        {
            Object[] values = new Object[RawDataItem.N_ITEMS];
            values[RawDataItem.timeMillis.index] = timeMillis;
            values[RawDataItem.timeNanos.index] = timeNanos;
            values[RawDataItem.totalActiveRequestSeconds.index] = activeRequestNanos / NANOSECONDS_PER_SECOND;
            values[RawDataItem.totalCompletedRequests.index] = completedRequests;
            values[RawDataItem.totalErrorCount.index] = errorCount;
            values[RawDataItem.totalRequestSeconds.index] = completedRequestNanos / NANOSECONDS_PER_SECOND;
            values[RawDataItem.totalRequestCpuSeconds.index] = requestCpuNanos / NANOSECONDS_PER_SECOND;
            values[RawDataItem.totalRequestUserSeconds.index] = requestUserNanos / NANOSECONDS_PER_SECOND;
            values[RawDataItem.totalBlockedCount.index] = blockedCount;
            values[RawDataItem.totalBlockedSeconds.index] = blockedMillis / 1000.0;
            values[RawDataItem.totalWaitedCount.index] = waitedCount;
            values[RawDataItem.totalWaitedSeconds.index] = waitedMillis / 1000.0;
            values[RawDataItem.totalIECalls.index] = ieCalls;
            values[RawDataItem.totalIESeconds.index] = ieNanos / NANOSECONDS_PER_SECOND;
            values[RawDataItem.totalJNDICalls.index] = jndiCalls;
            values[RawDataItem.totalJNDISeconds.index] = jndiNanos / NANOSECONDS_PER_SECOND;
            values[RawDataItem.totalRMICalls.index] = rmiCalls;
            values[RawDataItem.totalRMISeconds.index] = rmiNanos / NANOSECONDS_PER_SECOND;
            values[RawDataItem.totalSOAPCalls.index] = soapCalls;
            values[RawDataItem.totalSOAPSeconds.index] = soapNanos / NANOSECONDS_PER_SECOND;
            values[RawDataItem.totalContentBytesRead.index] = bytesRead;
            values[RawDataItem.totalContentCharsRead.index] = charsRead;
            values[RawDataItem.totalContentBytesOutput.index] = bytesOutput;
            values[RawDataItem.totalContentCharsOutput.index] = charsOutput;
            values[RawDataItem.totalUncompressedBytesOutput.index] = uncompressedBytesOutput;
            return values;
        }
    }


    @Override
    protected BaselineRequestData newBaselineData()
    {
        return new BaselineRequestData();
    }


    private final class RecentRequestStatisticsTask
            extends DeluxeStatsMonitor.RecentStatisticsTask
    {
        private RecentRequestStatisticsTask()
        {
            super();
        }


        @Override
        protected RecentBaselineDataAccessor getBaselineDataAccessor()
        {
            return new RecentBaselineDataAccessor();
        }
    }


    private final class SummaryRequestStatisticsTask
            extends DeluxeStatsMonitor.SummaryStatisticsTask
    {
        private SummaryRequestStatisticsTask()
        {
            super();
        }


        @Override
        protected SummaryBaselineDataAccessor getBaselineDataAccessor()
        {
            return new SummaryBaselineDataAccessor();
        }


        @Override
        protected void sendNotifications(Object[] statsData)
        {
            int maxAverageActiveRequestsThreshold = ServletRequestMonitor.this.maxAverageActiveRequestsThreshold;
            // A threshold of 0 or less turns the notification off. Only the summary task sends it,
            // so it is judged on the average over the summary interval.
            if (maxAverageActiveRequestsThreshold > 0)
            {
                // A NaN average compares false, so an empty interval sends no notification.
                double averageActiveRequests = (Double)statsData[StatsDataItem.activeRequestsAverage.index];
                if (averageActiveRequests > maxAverageActiveRequestsThreshold)
                    sendMaxAveActiveRequestThresholdNotification(averageActiveRequests);
            }
        }
    }


    private abstract class BaselineRequestDataAccessorBase
            extends DeluxeStatsMonitor.BaselineDataAccessor
    {
        private BaselineRequestDataAccessorBase()
        {
            super();
        }


        @Override
        protected final DeluxeStatsMonitor.BaselineData createAndSetBaselineData()
        {
            DeluxeStatsMonitor.BaselineData data;
            // Both locks are held, ACTIVE_REQUESTS_LOCK first, while the new baseline is built and
            // installed. During that time no request can start, end, or raise a maximum, so the
            // snapshot's counters and the installed object stay consistent with each other.
            synchronized (ACTIVE_REQUESTS_LOCK)
            {
                synchronized (OVERALL_STATISTICS_LOCK)
                {
                    data = super.createAndSetBaselineData();
                }
            }
            return data;
        }
    }


    private final class BaselineRequestDataAccessor
            extends BaselineRequestDataAccessorBase
    {
        private BaselineRequestDataAccessor()
        {
            super();
        }


        @Override
        protected BaselineRequestData getBaselineData()
        {
            return baselineData;
        }


        @Override
        protected void setBaselineData(DeluxeStatsMonitor.BaselineData data)
        {
            baselineData = (BaselineRequestData)data;
        }
    }


    @Override
    protected BaselineRequestDataAccessor getBaselineDataAccessor()
    {
        return baselineDataAccessor;
    }


    private final class RecentBaselineDataAccessor
            extends BaselineRequestDataAccessorBase
    {
        private RecentBaselineDataAccessor()
        {
            super();
        }


        @Override
        protected BaselineRequestData getBaselineData()
        {
            return recentBaselineData;
        }


        @Override
        protected void setBaselineData(DeluxeStatsMonitor.BaselineData data)
        {
            recentBaselineData = (BaselineRequestData)data;
        }
    }


    private final class SummaryBaselineDataAccessor
            extends BaselineRequestDataAccessorBase
    {
        private SummaryBaselineDataAccessor()
        {
            super();
        }


        @Override
        protected BaselineRequestData getBaselineData()
        {
            return summaryBaselineData;
        }


        @Override
        protected void setBaselineData(DeluxeStatsMonitor.BaselineData data)
        {
            summaryBaselineData = (BaselineRequestData)data;
        }
    }


    @Override
    protected String[] getRawDataItems()
    {
        return RAW_AGG_DATA_ITEMS;
    }


    @Override
    protected CompositeType getRawDataType()
    {
        return RAW_AGG_DATA_TYPE;
    }


    @Override
    protected String[] getDefaultStatisticsLoggerOutputAttributes()
    {
        return DEFAULT_STATISTICS_LOG_ATTRS;
    }


    @Override
    protected String[] getStatsDataItems()
    {
        return STATS_DATA_ITEMS;
    }


    @Override
    public String[] getStatisticsLoggerOutputAttributesSupported()
    {
        return SUPPORTED_STATISTICS_LOG_ATTRS;
    }


    @Override
    protected CompositeType getStatsDataType()
    {
        return STATS_DATA_TYPE;
    }


    /**
     * Statistics are logged at the WARN level if the average request time or the
     * average number of active requests exceeds its threshold, and at the INFO level otherwise.
     */
    @Override
    protected Level getLevelForStatistics(Object[] statsData)
    {
        double requestSecondsAverage = (Double)statsData[StatsDataItem.requestSecondsAverage.index];
        double activeRequestsAverage = (Double)statsData[StatsDataItem.activeRequestsAverage.index];
        double requestTimeWarnThreshold = this.requestTimeWarnThreshold;
        int maxAverageActiveRequestsThreshold = this.maxAverageActiveRequestsThreshold;
        // A threshold of 0 or less drops out of the test. Example with the defaults of 8 s and 45:
        // an average of 9 s per request, or 50 active requests on average, logs at WARN. NaN
        // averages compare false and never warn.
        boolean warning = (requestTimeWarnThreshold > 0.0 && requestSecondsAverage > requestTimeWarnThreshold)
                || (maxAverageActiveRequestsThreshold > 0 && activeRequestsAverage > maxAverageActiveRequestsThreshold);
        return (warning ? Level.WARN : Level.INFO);
    }


    @Override
    protected AttributeListWrapper getStatisticsLogData(Object[] statsData)
    {
        HashMap map = MBeanUtilities.newHashMap(StatsDataItem.N_ITEMS + 1, 0.75f);
        for (StatsDataItem item : StatsDataItem.values())
            map.put(item.capitalizedName, statsData[item.index]);
        map.put("ContextPath", contextMonitor.getContextPath());
        return AttributeListWrapper.newInstance(map, getStatisticsLoggerOutputAttributeArray());
    }


    @Override
    protected PeriodicTaskSupport getRecentStatisticsTask()
    {
        return recentStatisticsTask;
    }


    @Override
    protected PeriodicTaskSupport getSummaryStatisticsTask()
    {
        return summaryStatisticsTask;
    }



    /* ***************************
     * ACCESSORS
     *******************************/


    /**
     * Gets the current number of active requests.
     *
     * @return the number of active requests.
     */
    @Override
    public int getActiveRequests()
    {
        return activeRequests;
    }


    /**
     * Gets the default character encoding to use for processing a request.
     *
     * @return the default character encoding; null means the container default is used
     */
    @Override
    public String getRequestCharacterEncoding()
    {
        return requestCharacterEncoding;
    }


    /**
     * {@inheritDoc}
     * The default can be cleared by specifying null.
     */
    @Override
    public void setRequestCharacterEncoding(String requestCharacterEncoding)
    {
        this.requestCharacterEncoding = MBeanUtilities.cleanupString(requestCharacterEncoding, null);
    }


    @Override
    public int getMaxAverageActiveRequestsThreshold()
    {
        return maxAverageActiveRequestsThreshold;
    }


    @Override
    public void setMaxAverageActiveRequestsThreshold(int maxAverageActiveRequestsThreshold)
    {
        this.maxAverageActiveRequestsThreshold = maxAverageActiveRequestsThreshold;
    }


    @Override
    public double getRequestTimeWarnThreshold()
    {
        return requestTimeWarnThreshold;
    }


    @Override
    public void setRequestTimeWarnThreshold(double requestTimeWarnThreshold)
    {
        this.requestTimeWarnThreshold = requestTimeWarnThreshold;
        // This nanosecond copy is what endRequest and logActiveRequests compare against. Example:
        // 2.5 s gives 2,500,000,000 ns. A value of 0 or less turns the time-based warnings off.
        requestTimeWarnThresholdNanos = Math.round(this.requestTimeWarnThreshold * NANOSECONDS_PER_SECOND);
    }


    @Override
    public double getVeryLongRequestTimeThreshold()
    {
        return veryLongRequestCheckerTask.getVeryLongRequestTimeThreshold();
    }


    @Override
    public void setVeryLongRequestTimeThreshold(double veryLongRequestTimeThreshold)
    {
        veryLongRequestCheckerTask.setVeryLongRequestTimeThreshold(veryLongRequestTimeThreshold);
    }


    @Override
    public int getVeryLongRequestTimeCheckIntervalSeconds()
    {
        return veryLongRequestCheckerTask.getVeryLongRequestTimeCheckIntervalSeconds();
    }


    @Override
    public void setVeryLongRequestTimeCheckIntervalSeconds(int veryLongRequestTimeCheckIntervalSeconds)
    {
        veryLongRequestCheckerTask.setVeryLongRequestTimeCheckIntervalSeconds(veryLongRequestTimeCheckIntervalSeconds);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRequestRegistrationEnabled()
    {
        return requestRegistrationEnabled;
    }


    /**
     * {@inheritDoc}
     *
     * @param requestRegistrationEnabled {@inheritDoc}
     */
    @Override
    public void setRequestRegistrationEnabled(boolean requestRegistrationEnabled)
    {
        this.requestRegistrationEnabled = requestRegistrationEnabled;
    }


    /**
     * Whether process CPU time monitoring is enabled.
     * @see #setProcessCpuTimeMonitoringEnabled
     */
    @Override
    public boolean isProcessCpuTimeMonitoringEnabled()
    {
        return processCpuTimeMonitoringEnabled;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setProcessCpuTimeMonitoringEnabled(boolean processCpuTimeMonitoringEnabled)
    {
        this.processCpuTimeMonitoringEnabled = processCpuTimeMonitoringEnabled;
    }


    /**
     * Gets the Log4j <tt>Logger</tt> with the name {@link #CLASSNAME}.
     *
     * @return the Log4j {@link Logger} instance with the name {@link #CLASSNAME}, or
     *         null if the monitor has not been initialized
     */
    Logger getMiscLogger()
    {
        return miscLogger;
    }



    /* ***************************
     * SETTERS/GETTERS FOR REQUEST LOGGER
     *******************************/


    /**
     * {@inheritDoc}
     * @see #getRequestLoggerLevel
     */
    @Override
    public String getRequestLoggerName()
    {
        return requestLogger.getName();
    }


    /**
     * {@inheritDoc}
     * @see #getRequestLoggerName
     * @see #setRequestLoggerLevel
     */
    @Override
    public String getRequestLoggerLevel()
    {
        return Log4jUtilities.getLevelAsString(requestLogger);
    }


    /**
     * {@inheritDoc}
     * @see #getRequestLoggerName
     * @see #getRequestLoggerLevel
     *
     * @param newLevelValue {@inheritDoc}
     */
    @Override
    public void setRequestLoggerLevel(String newLevelValue)
    {
        Log4jUtilities.setLoggerLevel(requestLogger, newLevelValue);
    }


    /**
     * {@inheritDoc}
     * @see #setRequestLoggerOutputAttributes
     */
    @Override
    public String getRequestLoggerOutputAttributes()
    {
        return MBeanUtilities.getStringArrayAsString(requestLoggerOutputAttributes);
    }


    /**
     * {@inheritDoc}
     * @see #getRequestMBeanInfo
     */
    @Override
    public String[] getRequestLoggerOutputAttributesSupported()
    {
        String[] result = AttributeListWrapper.getNamesOfReadableAttributes(getRequestMBeanInfo());
        Arrays.sort(result);
        return result;
    }


    /**
     * {@inheritDoc}
     * @see #getRequestLoggerOutputAttributes
     */
    @Override
    public void setRequestLoggerOutputAttributes(String requestLoggerOutputAttributes)
    {
        this.requestLoggerOutputAttributes = MBeanUtilities.getStringArrayFromString(requestLoggerOutputAttributes, DEFAULT_REQUEST_LOG_ATTRS);
    }


    /**
     * {@inheritDoc}
     * @see #setRequestLoggerUseShortFormat
     */
    @Override
    public boolean isRequestLoggerUseShortFormat()
    {
        return requestLoggerUseShortFormat;
    }


    /**
     * {@inheritDoc}
     * @see #isRequestLoggerUseShortFormat
     */
    @Override
    public void setRequestLoggerUseShortFormat(boolean requestLoggerUseShortFormat)
    {
        this.requestLoggerUseShortFormat = requestLoggerUseShortFormat;
    }


    /**
     * {@inheritDoc}
     * @see #setRequestLoggerMultiLineFormat
     */
    @Override
    public boolean isRequestLoggerMultiLineFormat()
    {
        return requestLoggerMultiLineFormat;
    }


    /**
     * {@inheritDoc}
     * @see #isRequestLoggerMultiLineFormat
     */
    @Override
    public void setRequestLoggerMultiLineFormat(boolean requestLoggerMultiLineFormat)
    {
        this.requestLoggerMultiLineFormat = requestLoggerMultiLineFormat;
    }


    /**
     * {@inheritDoc}
     * @see #setRequestLoggerSeparatorString
     */
    @Override
    public String getRequestLoggerSeparatorString()
    {
        return requestLoggerSeparatorString;
    }


    /**
     * {@inheritDoc}
     * @see #getRequestLoggerSeparatorString
     * @see AttributeListWrapper#getActualSeparator AttributeListWrapper.getActualSeparator
     */
    @Override
    public void setRequestLoggerSeparatorString(String requestLoggerSeparatorString)
    {
        this.requestLoggerSeparatorString = AttributeListWrapper.getActualSeparator(requestLoggerSeparatorString);
    }


    /**
     * {@inheritDoc}
     * @see #setRequestLoggerFormatString
     */
    @Override
    public String getRequestLoggerFormatString()
    {
        return requestLoggerFormatString;
    }


    /**
     * {@inheritDoc}
     * @see #getRequestLoggerFormatString
     *
     * @param requestLoggerFormatString {@inheritDoc}
     */
    @Override
    public void setRequestLoggerFormatString(String requestLoggerFormatString)
    {
        this.requestLoggerFormatString = MBeanUtilities.cleanupString(requestLoggerFormatString, null);
    }



    /* ***************************
     * THROTTLE ATTRIBUTES
     *******************************/


    /**
     * Sets the maximum number of concurrent servlet requests.
     * If <tt>&lt; 0</tt>, request throttling is disabled.
     * Otherwise, if a request comes in and no permit is currently available,
     * the request waits until a permit becomes available
     * or the throttle timeout expires, whichever comes first.
     *
     * @param maxConcurrency the maximum number of concurrent servlet requests
     * @see #getThrottleMaxConcurrency
     * @see #isThrottleFair
     */
    @Override
    public void setThrottleMaxConcurrency(int maxConcurrency)
    {
        throttleSemaphore.setTotalPermits(maxConcurrency);
    }


    /**
     * The maximum number of concurrent servlet requests.
     * If <tt>&lt; 0</tt>, request throttling is disabled.
     *
     * @return the maximum number of concurrent servlet requests
     * @see #setThrottleMaxConcurrency
     */
    @Override
    public int getThrottleMaxConcurrency()
    {
        return throttleSemaphore.getTotalPermits();
    }


    /**
     * Whether to throttle requests "fairly", i.e., by FIFO order.
     *
     * @return whether to throttle requests "fairly", i.e., by FIFO order
     * @see #setThrottleFair
     */
    @Override
    public boolean isThrottleFair()
    {
        return throttleSemaphore.isFair();
    }


    /**
     * Sets whether to throttle requests "fairly", i.e., by FIFO order.
     * <p>
     * The default value is <tt>false</tt>.
     *
     * @param throttleFairly whether to throttle requests "fairly", i.e., by FIFO order
     * @see #isThrottleFair
     * @see Semaphore#Semaphore(int,boolean)
     */
    @Override
    public void setThrottleFair(boolean throttleFairly)
    {
        // Fairness can only be set when a Semaphore is constructed, so a new instance replaces the
        // old one. Requests holding a permit release it to the old instance they captured in
        // doFilter. The new instance starts with its full count, and threads already waiting on
        // the old one keep waiting there.
        throttleSemaphore = new ThrottleSemaphore(throttleSemaphore.getTotalPermits(), throttleFairly);
    }


    /**
     * Gets the number of threads waiting to acquire a throttle permit.
     *
     * @see Semaphore#getQueueLength
     */
    @Override
    public int getThrottledRequests()
    {
        return throttleSemaphore.getQueueLength();
    }


    /**
     * Sets the number of seconds to wait if there are no available throttle permits.
     * If the throttle timeout is reached before a permit becomes available,
     * an HTTP request gets a service-unavailable error; any other request gets a
     * {@link ServletException}.
     * <p>
     * The default value is <tt>-1</tt>.
     *
     * @param throttleTimeoutSeconds the number of seconds to wait if there are no available
     *                               permits; a value <tt>&lt;0</tt> specifies to never timeout
     */
    @Override
    public void setThrottleTimeoutSeconds(long throttleTimeoutSeconds)
    {
        this.throttleTimeoutSeconds = throttleTimeoutSeconds;
    }


    /**
     * Gets the number of seconds to wait if there are no available throttle permits.
     * If the timeout is <tt>&lt;0</tt>, there is no timeout.
     * @return  the timeout
     */
    @Override
    public long getThrottleTimeoutSeconds()
    {
        return throttleTimeoutSeconds;
    }


    /**
     * Sets the request-exclusion pattern for throttling.
     * The syntax is the pattern syntax of {@link Pattern}.
     * If <tt>null</tt>, no requests are excluded by pattern.
     * Otherwise, when throttling is enabled, requests whose entire context-relative request URI matches this pattern
     * are not subject to throttling.
     * <p>
     * If the pattern contains {@code \?} (the escaped question mark),
     * and if the pattern does not match a request's URI, the
     * {@link HttpServletRequest#getQueryString query string} of the request,
     * if any, is appended to the URI with a literal {@code ?},
     * and matched against the pattern.
     * Requests can also be excluded by setting a request attribute named
     * {@link #EXCLUDE_FROM_THROTTLING_ATTR_NAME} to <tt>Boolean.TRUE</tt>.
     * <p>
     * The default is <tt>null</tt>.
     *
     * @see #getThrottleExcludesPattern
     */
    @Override
    public void setThrottleExcludesPattern(String excludesPattern)
    {
        // An invalid pattern makes Pattern.compile throw PatternSyntaxException, and the previous
        // pattern stays in place.
        throttleExcludesPattern = (excludesPattern != null ? Pattern.compile(excludesPattern) : null);
    }


    /** {@inheritDoc}
     * @see #setThrottleExcludesPattern
     */
    @Override
    public String getThrottleExcludesPattern()
    {
        Pattern throttleExcludesPattern = this.throttleExcludesPattern;
        return (throttleExcludesPattern != null ? throttleExcludesPattern.toString() : null);
    }



    /* ***************************
     * ACTIVE-REQUEST SUPPORT
     *******************************/


    public Request getRequest(String requestIdStr)
    {
        return requestIdToMBeanMap.get(new RequestId(requestIdStr));
    }


    public Request getRequest(RequestId requestId)
    {
        return requestIdToMBeanMap.get(requestId);
    }


    /**
     * Convenience method for obtaining the MBean corresponding to a servlet request.
     *
     * @return the request MBean
     */
    public static Request getRequestMBean(ServletRequest servletRequest)
    {
        return Request.getRequestMBean(servletRequest);
    }


    public Request[] getRequests()
    {
        return requestIdToMBeanMap.values().toArray(new Request[]{});
    }



    /* ***************************
     * RESPONSE HEADER SUPPORT
     *******************************/


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAddRequestIdResponseHeader()
    {
        return addRequestIdResponseHeader;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setAddRequestIdResponseHeader(boolean addRequestIdResponseHeader)
    {
        this.addRequestIdResponseHeader = addRequestIdResponseHeader;
    }


    /**
     * {@inheritDoc}
     * @see #setAddXFrameOptionsResponseHeader
     */
    @Override
    public boolean isAddXFrameOptionsResponseHeader()
    {
        return addXFrameOptionsResponseHeader;
    }


    /**
     * {@inheritDoc}
     * <p>
     * Does nothing if the <tt>X-Frame-Options</tt> header is already set.
     * @see #isAddXFrameOptionsResponseHeader
     */
    @Override
    public void setAddXFrameOptionsResponseHeader(boolean addXFrameOptionsResponseHeader)
    {
        this.addXFrameOptionsResponseHeader = addXFrameOptionsResponseHeader;
    }



    /* ***************************
     * REQUEST-LISTENER-SUPPORT OPERATIONS
     *******************************/


    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getRequestListenerNames()
    {
        return getContextListenerNames();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public TabularData getRequestListenerData()
            throws OpenDataException
    {
        return getContextListenerData();
    }


    /**
     * {@inheritDoc}
     *
     * @param listenerName  {@inheritDoc}
     * @param listenerClass {@inheritDoc}
     */
    @Override
    public void addRequestListener(String listenerName, String listenerClass)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        addContextListener(listenerName, listenerClass);
    }


    /**
     * {@inheritDoc}
     *
     * @param listenerName {@inheritDoc}
     */
    @Override
    public synchronized void removeRequestListener(String listenerName)
    {
        removeContextListener(listenerName);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Map getRequestListeners()
    {
        return getContextListeners();
    }


    /**
     * {@inheritDoc}
     *
     * @param listeners {@inheritDoc}
     */
    @Override
    public void setRequestListeners(Map listeners)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        setContextListeners(listeners);
    }



    /* ***************************
     * THREAD-INTERRUPT SUPPORT
     *******************************/


    @Override
    public void interrupt(String requestIdStr)
    {
        Request request = getRequest(requestIdStr);
        if (request != null)
            request.interrupt();
    }


    public void interrupt(RequestId requestId)
    {
        Request request = getRequest(requestId);
        if (request != null)
            request.interrupt();
    }



    /* ***************************
     * SAMPLING
     *******************************/



    /**
     * Gets the interval, in seconds, between "samplings"
     * of raw statistics and active requests.
     *
     * @return the sampling interval in seconds.
     */
    @Override
    public int getSamplingIntervalSeconds()
    {
        return samplingTask.getTaskIntervalSeconds();
    }


    /**
     * Sets the interval, in seconds, between "samplings"
     * of raw statistics and active requests.
     *
     * @param samplingIntervalSeconds the new sampling interval in seconds.
     */
    @Override
    public void setSamplingIntervalSeconds(int samplingIntervalSeconds)
    {
        samplingTask.setTaskIntervalSeconds(samplingIntervalSeconds);
    }



    /* ***************************
     * ACCESSOR WRAPPERS FOR REQUEST ATTRIBUTES
     *******************************/


    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeList[] getActiveRequestAttributes(String[] attributeNames)
    {
        return getActiveRequestAttributes(attributeNames, (RequestMBeanFilter)null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeList[] getActiveRequestAttributes(String[] attributeNames, double elapsedSecondsThreshold)
    {
        return getActiveRequestAttributes(attributeNames,
                                          new RequestMBeanFilter()
                                          {
                                              public boolean accept(RequestMBean rmb)
                                              {
                                                  return (rmb.getElapsedSeconds() >= elapsedSecondsThreshold);
                                              }
                                          });
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeList[] getActiveRequestAttributes(String[] attributeNames, RequestMBeanFilter filter)
    {
        // Null means every readable attribute of the request MBean.
        if (attributeNames == null)
        {
            MBeanInfo mbeanInfo = getRequestMBeanInfo();
            attributeNames = AttributeListWrapper.getNamesOfReadableAttributes(mbeanInfo);
        }
        ConcurrentHashMap<RequestId, Request> requestIdToMBeanMap = this.requestIdToMBeanMap;
        Collection<Request> requestMBeans = requestIdToMBeanMap.values();
        // The values view of the ConcurrentHashMap is weakly consistent. Requests that start or
        // end during the loop may or may not be included, and the presized list may grow.
        ArrayList<AttributeList> result = new ArrayList<AttributeList>(requestMBeans.size());
        for (Request request : requestMBeans)
        {
            // The reference keeps the request readable while its attributes are copied. Requests
            // for which addReference returns false are skipped, and each successful addReference
            // is paired with removeReference.
            if (request.addReference())
            {
                try
                {
                    if ((filter == null) || filter.accept(request))
                        result.add(request.getAttributes(attributeNames));
                }
                finally
                {
                    request.removeReference();
                }
            }
        }
        return result.toArray(new AttributeList[result.size()]);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeList getActiveRequestAttributes(String requestIdStr,
                                                    String[] attributeNames)
    {
        if (requestIdStr == null)
            return null;

        if (attributeNames == null)
        {
            MBeanInfo mbeanInfo = getRequestMBeanInfo();
            attributeNames = AttributeListWrapper.getNamesOfReadableAttributes(mbeanInfo);
        }
        Request requestMBean = getRequest(requestIdStr);
        if (requestMBean == null)
            return null;
        if (!requestMBean.addReference())
            return null;
        try
        {
            return requestMBean.getAttributes(attributeNames);
        }
        finally
        {
            requestMBean.removeReference();
        }
    }



    /* ***************************
     * EXTERNAL STATE HELPERS
     *******************************/



    /**
     * Retrieves a map of Thread ID -> data for those threads
     * currently associated with active requests.  If no requests are active,
     * the map will be empty.
     *
     * @return a Map of Thread ID -> data; the returned data is
     *         not necessarily a "snapshot", since any of the threads
     *         could be terminated at any time.
     */
    public static Map<Long, Object[]> getCurrentMinimalDataMap()
    {
        // The empty map returned here is immutable, unlike the HashMap built below.
        if (servletRequestMonitors.isEmpty())
            return Collections.emptyMap();
        HashMap<Long, Object[]> result = MBeanUtilities.newHashMap(30, 0.625f);
        // The map is keyed by thread ID, across all started monitors. If more than one active
        // request maps to the same thread, the one visited last wins.
        servletRequestMonitors.forEach(srm -> srm.requestIdToMBeanMap.values().forEach(req ->
                                result.put(req.getThreadId(), new Object[]{req.getRequestId(), new MBeanUtilities.ExtraThreadDeltaData(req.getElapsedCpuNanos(), req.getElapsedNanos(), req.getBytesAllocated())})));
        return result;
    }


    /**
     * Retrieves a map of Thread ID -> Request ID for those threads
     * currently associated with active requests.  If no requests are active,
     * the map will be empty.
     *
     * @return a Map of Thread ID -> Request ID; the returned data is
     *         not necessarily a "snapshot", since any of the threads
     *         could be terminated at any time.
     */
    public static Map<Long, Object> getCurrentRequestIdMap()
    {
        if (servletRequestMonitors.isEmpty())
            return Collections.emptyMap();
        HashMap<Long, Object> result = MBeanUtilities.newHashMap(30, 0.625f);
        servletRequestMonitors.forEach(srm -> srm.requestIdToMBeanMap.values().forEach(req ->
                                result.put(req.getThreadId(), req.getRequestId())));
        return result;
    }



    /* ***************************
     * LOG DIAGNOSTIC INFORMATION
     *******************************/


    /**
     * {@inheritDoc}
     */
    @Override
    public void logActiveRequests()
    {
        logActiveRequests((RequestMBeanFilter)null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void logActiveRequests(double elapsedSecondsThreshold)
    {
        logActiveRequests(new RequestMBeanFilter()
        {
            public boolean accept(RequestMBean rmb)
            {
                return (rmb.getElapsedSeconds() >= elapsedSecondsThreshold);
            }
        });
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void logActiveRequests(RequestMBeanFilter filter)
    {
        // Log active requests only if the active request logger is at least WARN-enabled;
        // below INFO, only requests exceeding the request time warn threshold are logged.
        final Logger activeRequestLogger = this.activeRequestLogger;
        // Log4j level values grow with severity, so an effective level above WARN_INT (ERROR,
        // FATAL or OFF) turns this off. Example: at WARN with an 8 s threshold, a request running
        // 10 s is logged and one running 3 s is not. At INFO or below, all requests are logged,
        // each at WARN or INFO by the same test.
        final int activeRequestLoggerLevel = activeRequestLogger.getEffectiveLevel().toInt();
        if (activeRequestLoggerLevel > Level.WARN_INT)
            return;
        final boolean enabledForInfo = (activeRequestLoggerLevel <= Level.INFO_INT);
        final long nanosTimeWarnThreshold = requestTimeWarnThresholdNanos;
        final boolean isTimeWarnThreshold = (nanosTimeWarnThreshold > 0L);
        // Requests that have completed but are still in the map are left out.
        getIncompleteRequests().forEach((req) ->
        {
            boolean warning;
            if (req.addReference())
            {
                try
                {
                    if (filter == null || filter.accept(req))
                    {
                        warning = (isTimeWarnThreshold && (req.getElapsedNanos() > nanosTimeWarnThreshold));
                        // The logger's level was checked by hand above, so callAppenders is used
                        // directly and does not test it again.
                        if (enabledForInfo || warning)
                            activeRequestLogger.callAppenders(new LoggingEvent(loggerClassname, activeRequestLogger, warning ? Level.WARN : Level.INFO, req, null));
                    }
                }
                finally
                {
                    req.removeReference();
                }
            }
        });
    }

    private Collection<Request> getIncompleteRequests() {
        final ArrayList<Request> requests = new ArrayList<Request>(this.requestIdToMBeanMap.size());
        this.requestIdToMBeanMap.values().forEach((req) -> {
            if (!req.isCompleted()) {
                requests.add(req);
            }
        });
        return requests;
    }


    /**
     * Logs the raw statistics to the raw statistics logger if it is enabled for INFO.
     */
    @Override
    public void logRawStatistics()
    {
        if (rawStatisticsLogger.isInfoEnabled())
        {
            AttributeList list = new AttributeList(RawDataItem.N_ITEMS + 2); // 2 = ContextPath, ActiveRequests
            list.add(new Attribute("ContextPath", contextMonitor.getContextPath()));
            list.add(new Attribute("ActiveRequests", getActiveRequests()));
            // This is a fresh snapshot that is not stored anywhere. Its only side effect is
            // bringing the active-request integral up to now.
            Object[] rawData = newBaselineData().getRawDataArray();
            for (int i = 0; i < RawDataItem.N_ITEMS; i++)
                list.add(new Attribute(CAPPED_RAW_AGG_DATA_ITEMS[i], rawData[i]));
            rawStatisticsLogger.info(AttributeListWrapper.newInstance(list));
        }
    }



    /* ***************************
     * REQUEST CAPTURE SUPPORT
     *******************************/


    /**
     * {@inheritDoc}
     *
     * @param requestIdStr {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public long captureActiveRequest(String requestIdStr)
    {
        long captureId;
        synchronized (requestCaptureSets)
        {
            // The ID is taken before the lookup, so an unknown request ID still uses up a number
            // and -1 is returned. Capture IDs can therefore have gaps.
            captureId = ++captureRequestsSoFar;
            Request requestMBean = requestIdToMBeanMap.get(new RequestId(MBeanUtilities.cleanupString(requestIdStr, null)));
            if (requestMBean == null)
                return -1L;
            addCaptureSet(captureId, Collections.singleton(requestMBean));
        }
        return captureId;
    }


    /**
     * To be invoked only within a {@code synchronized (requestCaptureSets)} block.
     *
     * @param captureId the capture ID
     * @param requests  the requests to add to the set
     */
    private void addCaptureSet(long captureId, Collection<Request> requests)
    {
        RequestSet requestSetMBean = RequestSet.newRequestSet(this, captureId, requests);
        ObjectName objectName;
        // The set is recorded only if registration returned a name. Otherwise the capture ID is
        // still returned, but getRequestSetObjectName gives null for it.
        if ((objectName = requestSetMBean.register(this)) != null)
            requestCaptureSets.put(captureId, objectName);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long captureActiveRequests()
    {
        long captureId;
        synchronized (requestCaptureSets)
        {
            captureId = ++captureRequestsSoFar;
            addCaptureSet(captureId, requestIdToMBeanMap.values());
        }
        return captureId;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseCapturedRequests()
    {
        ObjectName[] requestCaptureSets;
        synchronized (this.requestCaptureSets)
        {
            // The names are copied and the map cleared under the lock, and the MBeans are
            // unregistered outside it, so MBean server calls never run while the lock is held.
            requestCaptureSets = this.requestCaptureSets.values().toArray(new ObjectName[this.requestCaptureSets.size()]);
            this.requestCaptureSets.clear();
        }
        for (ObjectName captureObjectName : requestCaptureSets)
            MBeanRegistry.unregisterMBean(captureObjectName);
    }


    /**
     * {@inheritDoc}
     *
     * @param captureId {@inheritDoc}
     */
    @Override
    public void releaseCapturedRequestSet(long captureId)
    {
        ObjectName objectName;
        synchronized (requestCaptureSets)
        {
            objectName = requestCaptureSets.remove(captureId);
        }
        if (objectName != null)
            MBeanRegistry.unregisterMBean(objectName);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void emailActiveRequests(String recipients,
                                    String subject,
                                    boolean compress)
            throws IOException, MalformedObjectNameException, SAXException
    {
        long captureId;
        ObjectName objectName;
        // The lock is held across the capture and the lookup, so the name read is the one
        // registered for this capture ID. The monitor is reentrant, so captureActiveRequests can
        // take it again.
        synchronized (requestCaptureSets)
        {
            captureId = captureActiveRequests();
            objectName = requestCaptureSets.get(captureId);
        }
        try
        {
            Dumper.getInstance(this, true).emailMBeans(new ObjectName(objectName + ",*"),
                                                       recipients,
                                                       subject,
                                                       compress,
                                                       requestXsltStylesheet,
                                                       true);
        }
        finally
        {
            // The capture set is released even if mailing fails.
            releaseCapturedRequestSet(captureId);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getRequestXsltStylesheet()
    {
        return requestXsltStylesheet;
    }


    /**
     * {@inheritDoc}
     *
     * @param requestXsltStylesheet {@inheritDoc}
     */
    @Override
    public void setRequestXsltStylesheet(String requestXsltStylesheet)
    {
        this.requestXsltStylesheet = requestXsltStylesheet;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHaltJvmOnVirtualMachineError()
    {
        return haltJvmOnVirtualMachineError;
    }


    /**
     * {@inheritDoc}
     *
     * @param haltJvmOnVirtualMachineError {@inheritDoc}
     */
    @Override
    public void setHaltJvmOnVirtualMachineError(boolean haltJvmOnVirtualMachineError)
    {
        this.haltJvmOnVirtualMachineError = haltJvmOnVirtualMachineError;
    }


    /**
     * {@inheritDoc}
     *
     * @param captureId {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public ObjectName getRequestSetObjectName(long captureId)
    {
        synchronized (requestCaptureSets)
        {
            return requestCaptureSets.get(captureId);
        }
    }


    /**
     * Returns the {@link MBeanInfo info object} for request MBeans of this
     * ServletRequestMonitor.
     *
     * @return an MBeanInfo for requests
     */
    @Override
    public MBeanInfo getRequestMBeanInfo()
    {
        // A new Request is built on every call just to obtain its MBeanInfo. It is never started
        // or put in the map.
        return Request.newRequest(this).getMBeanInfo();
    }



    /* ***************************
     * FILTER INITIALIZATION
     *******************************/



    /**
     * To be called when the servlet filter is initialized.
     */
    void filterInitialized(FilterConfig filterConfig)
            throws ServletException
    {
        // The fields are set before init() because onInit reads servletContext and filterConfig.
        // The context attribute is set last, so getServletRequestMonitor only finds a monitor that
        // is already initialized and registered.
        this.filterConfig = filterConfig;
        servletContext = filterConfig.getServletContext();
        contextMonitor = ContextMonitor.getContextMonitor(servletContext);
        init();
        register(contextMonitor);
        servletContext.setAttribute(SERVLET_REQUEST_MONITOR_CONTEXT_ATTR_NAME, this);
    }


    /**
     * To be called when the servlet filter is destroyed.
     */
    void filterDestroyed()
    {
        // The order is reversed: the attribute goes first, so no new lookup finds a monitor that
        // is being torn down.
        servletContext.removeAttribute(SERVLET_REQUEST_MONITOR_CONTEXT_ATTR_NAME);
        deregister();
        destroy();
        contextMonitor = null;
        servletContext = null;
        filterConfig = null;
    }



    /* ***************************
     * JMX INITIALIZATION
     *******************************/



    /**
     * {@inheritDoc}
     * <p>
     * Sets up the loggers and applies the filter's init parameters.
     */
    @Override
    protected void onInit()
    {
        super.onInit();

        sessionMonitor = SessionMonitor.getSessionMonitor(servletContext);

        notificationEmitter = new NotificationBroadcasterSupport();


        String classname = CLASSNAME;
        miscLogger = LogR.getLogger(classname);


        // Initialize loggers.
        requestLogger = LogR.getLogger(classname + ".request");
        mbeanStartLogger = LogR.getLogger(classname + ".requestMBean.start");
        mbeanFinishLogger = LogR.getLogger(classname + ".requestMBean.finish");
        msstatsLogger = LogR.getLogger(classname + ".msstats");
        vlrLogger = LogR.getLogger(classname + ".veryLongRequest");
        vlrStackLogger = LogR.getLogger(classname + ".veryLongRequest.stackTrace");
        activeRequestLogger = LogR.getLogger(classname + ".activeRequest");
        rawStatisticsLogger = LogR.getLogger(classname + ".rawStatistics");


        // The time base of the integral is restarted at initialization, so the first segment added
        // covers only the time since then.
        lastActiveRequestChangeNanos = System.nanoTime();


        // This comes last because applying the init parameters passes miscLogger, which must exist
        // by then.
        initializeFromInitParams();
    }



    /* ***************************
     * START/STOP
     *******************************/



    @Override
    protected void onStart()
    {
        super.onStart();
        // A monitor is added to the global set only once started, so the static thread maps see
        // only running monitors.
        servletRequestMonitors.add(this);
        veryLongRequestCheckerTask.start();
        samplingTask.start();
    }


    @Override
    protected void onStop()
    {
        // The tasks stop before the capture sets are released and the monitor leaves the global
        // set. super.onStop runs last, mirroring onStart.
        samplingTask.stop();
        veryLongRequestCheckerTask.stop();
        releaseCapturedRequests();
        servletRequestMonitors.remove(this);
        super.onStop();
    }



    /* ***************************
     * TERMINATION
     *******************************/



    /**
     * {@inheritDoc}
     * <p>
     * Releases the loggers and clears out the {@link #requestIdToMBeanMap}.
     */
    @Override
    protected void onDestroy()
    {
        miscLogger = null;
        requestLogger = null;
        mbeanStartLogger = null;
        mbeanFinishLogger = null;
        msstatsLogger = null;
        vlrLogger = null;
        vlrStackLogger = null;
        activeRequestLogger = null;
        rawStatisticsLogger = null;
        notificationEmitter = null;
        requestIdToMBeanMap.clear();
        // The count is zeroed along with clearing the map, so a later start begins with no active
        // requests.
        activeRequests = 0;
        sessionMonitor = null;
        super.onDestroy();
    }




    /* ***************************
     * MISCELLANEOUS SUB-OPERATIONS
     *******************************/



    private void initializeFromInitParams()
    {
        // Use HashMap rather than TreeMap so that null values can be represented.
        Map<String, String> initParams = new HashMap<String, String>();
        for (Enumeration<String> paramNames = filterConfig.getInitParameterNames(); paramNames.hasMoreElements(); )
        {
            String paramName = paramNames.nextElement();
            String paramValue = filterConfig.getInitParameter(paramName);
            initParams.put(paramName, paramValue);
        }

        MBeanUtilities.configureMBeanFromStringMap(this, miscLogger, initParams);
    }


    /**
     * Runs the request.
     * <p>
     * Requests that have already passed through this filter are handled as sub-requests.
     * Otherwise the request and response are wrapped, the request is started, passed
     * down the filter chain (throttled if appropriate), and ended.
     *
     * @param request  the servlet request to process
     * @param response the servlet response to which to send back data
     * @param chain    the next filter to process the request
     * @throws IOException if an I/O exception occurs
     */
    void doFilter(ServletRequest request,
                  ServletResponse response,
                  FilterChain chain)
            throws IOException, ServletException
    {
        // The attribute marks a request that is already inside this filter, for example a forward
        // or include passing through it again. Such a pass goes straight down the chain, with no
        // second MBean, count or throttle permit.
        if (Boolean.TRUE.equals(request.getAttribute(REQUEST_FILTERED_ATTR_NAME)))
        {
            doSubRequest(request, response, chain);
            return;
        }
        // The attribute is set before any monitoring starts and removed in the outermost finally.
        // Every nested pass while this request runs is therefore treated as a sub-request.
        request.setAttribute(REQUEST_FILTERED_ATTR_NAME, Boolean.TRUE);
        Throwable rootThrowable = null;
        boolean virtualMachineError = false;
        Request requestMBean;
        // The wrapper is created first so that startRequest can attach the MBean to it. Bytes and
        // characters read from the body are then counted into that MBean.
        ManagedServletRequest wrappedHttpRequest = getWrappedRequest(request);
        requestMBean = startRequest(wrappedHttpRequest, response);
        try
        {
            try
            {
                // The order is: begin, then registration and listeners in startRequest(Request),
                // then the chain. complete runs in the inner finally and endRequest in the outer
                // one. The MBean therefore carries its final throwable and status before the
                // totals are updated and it is logged.
                requestMBean.begin();
                try
                {
                    startRequest(requestMBean);
                    ServletResponse wrappedHttpResponse = getWrappedResponse(response, requestMBean);

                    // The field is read once into a local. setThrottleFair may replace it, and a
                    // permit must be released to the same instance it was taken from.
                    final ThrottleSemaphore throttleSemaphore = this.throttleSemaphore;
                    if (throttleSemaphore.shouldThrottle() && !shouldExcludeRequestFromThrottling(request))
                        doThrottledRequest(wrappedHttpRequest, wrappedHttpResponse, chain, throttleSemaphore, requestMBean);
                    else
                        chain.doFilter(wrappedHttpRequest, wrappedHttpResponse);
                }
                catch (Throwable rootThrowable2)
                {
                    // Only the root cause is kept. A VirtualMachineError wrapped in a
                    // ServletException is still recognized and logged at FATAL.
                    rootThrowable = MBeanUtilities.getRootCause(rootThrowable2);
                    virtualMachineError = (rootThrowable instanceof VirtualMachineError);
                    // Rethrowing a Throwable compiles because Java's precise rethrow lets only
                    // IOException, ServletException and unchecked throwables out of the try block.
                    throw rootThrowable2;    // just leave the stack trace as originally set
                }
                finally
                {
                    requestMBean.complete(rootThrowable, response);
                }
            }
            finally
            {
                endRequest(requestMBean, rootThrowable);
            }
        }
        catch (VirtualMachineError error)
        {
            // A VirtualMachineError not already seen above, e.g. one thrown while ending the request.
            if (!virtualMachineError)
                handleVirtualMachineError(error);
            // Handling may halt the JVM. If it returns, the error still propagates.
            throw error;
        }
        finally
        {
            // Handling is deferred to here so that a VirtualMachineError from the chain is dealt
            // with only after complete and endRequest have recorded and logged the request. With
            // halting enabled, nothing after this point runs.
            if (virtualMachineError)
                handleVirtualMachineError((VirtualMachineError)rootThrowable);
            // The attribute is removed on every path out of the try. A later pass of the same
            // request object is then monitored again as a top-level request.
            request.removeAttribute(REQUEST_FILTERED_ATTR_NAME);
        }
    }


    private boolean shouldExcludeRequestFromThrottling(ServletRequest request)
    {
        // The attribute is checked first and needs no pattern, so it also excludes non-HTTP
        // requests.
        if (Boolean.TRUE.equals(request.getAttribute(EXCLUDE_FROM_THROTTLING_ATTR_NAME)))
        {
            requestLogger.trace("Request excluded from throttling based on request attribute");
            return true;
        }

        Pattern throttleExcludesPattern = this.throttleExcludesPattern;
        if (throttleExcludesPattern == null)
            return false;
        if (!(request instanceof HttpServletRequest))
            return false;
        HttpServletRequest httpServletRequest = (HttpServletRequest)request;

        String requestURI = Request.getContextRelativeRequestURI(httpServletRequest, miscLogger);
        // matches() requires the whole context-relative URI to match. Example: the pattern
        // /servlet/Ping matches /servlet/Ping but not /servlet/Ping/x.
        boolean excluded = throttleExcludesPattern.matcher(requestURI).matches();
        if (excluded)
        {
            requestLogger.trace("Request excluded from throttling based on context-relative request URI");
            return true;
        }

        // Only try matching with the query string if the pattern contains an escaped question mark.
        if (throttleExcludesPattern.pattern().contains("\\?"))
        {
            String queryString = httpServletRequest.getQueryString();
            if (queryString != null)
            {
                // This second match runs only when the pattern's source text contains a literal
                // backslash before a question mark. Example: the pattern /app/do\?op=ping.* with
                // the query string op=ping&x=1 matches /app/do?op=ping&x=1.
                requestURI = requestURI + '?' + queryString;
                excluded = throttleExcludesPattern.matcher(requestURI).matches();
                if (excluded)
                {
                    requestLogger.trace("Request excluded from throttling based on context-relative request URL");
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * precondition: throttleSemaphore.shouldThrottle() is true
     */
    private void doThrottledRequest(ServletRequest request, ServletResponse response, FilterChain chain, Semaphore throttleSemaphore, Request requestMBean)
            throws IOException, ServletException
    {
        boolean acquired;
        final boolean traceEnabled = requestLogger.isTraceEnabled();
        if (traceEnabled)
            requestLogger.trace("Trying to acquire throttle semaphore");

        // The untimed tryAcquire is the fast path. Throttle start and end times are recorded only
        // when it fails, so requests that get a permit at once carry no throttle time. The untimed
        // tryAcquire takes a free permit even on a fair semaphore, ahead of waiting threads.
        if (!(acquired = throttleSemaphore.tryAcquire()))
        {
            // No permit immediately available; record the time spent waiting for one.
            long startNanos = System.nanoTime();
            requestMBean.startThrottleNanos = startNanos;
            requestMBean.startThrottleNanosSet = true;

            CallInfo callInfo = CallInfo.push("Servlet-Request Throttler", startNanos, null, null);
            try
            {
                // A timeout of 0 or more waits at most that long, and 0 gives up at once. A
                // negative timeout waits until a permit is free or the thread is interrupted.
                final long throttleTimeoutSeconds = this.throttleTimeoutSeconds;
                if (throttleTimeoutSeconds >= 0L)
                    acquired = throttleSemaphore.tryAcquire(throttleTimeoutSeconds, TimeUnit.SECONDS);
                else
                {
                    throttleSemaphore.acquire();
                    acquired = true;
                }
            }
            catch (InterruptedException e)
            {
                // Convert interruption to a servlet exception
                throw new ServletException(e);
            }
            finally
            {
                // The pop and the end time run on every path, including interruption. Once the
                // start time is set, the end time is set too.
                callInfo.pop();

                requestMBean.endThrottleNanos = System.nanoTime();
                requestMBean.endThrottleNanosSet = true;
            }
        }

        if (acquired)
        {
            try
            {
                if (traceEnabled)
                    requestLogger.trace("Throttle semaphore acquired; passing request to FilterChain");

                chain.doFilter(request, response);
            }
            finally
            {
                // A permit is released only after it was acquired, and on every path out of the
                // chain. Releasing without a matching acquire would raise the permit count for
                // good.
                throttleSemaphore.release();
                if (traceEnabled)
                    requestLogger.trace("FilterChain processing complete; throttle semaphore released");
            }
        }
        else
        {
            // Acquisition timeout expired

            if (!(response instanceof HttpServletResponse))
                throw new ServletException("Could not acquire throttle semaphore to process servlet request");
            // A timed-out HTTP request gets 503 and the chain never runs. The error goes through
            // the wrapped response, so BaseHttpResponseWrapper records the status on the MBean.
            HttpServletResponse httpServletResponse = (HttpServletResponse)response;
            if (traceEnabled)
                requestLogger.trace("Throttle semaphore acquistion timed out; sending server-busy/service-unavailable error");
            httpServletResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Could not acquire throttle semaphore to process servlet request");
        }
    }


    /**
     * Adds the request to {@link #requestIdToMBeanMap}, registers it as an MBean if
     * {@link #requestRegistrationEnabled} is <tt>true</tt>, and notifies the listeners.
     *
     * @see #requestRegistrationEnabled
     */
    private void startRequest(Request requestMBean)
    {
        RequestId requestId = requestMBean.id;


        // The request is put in the map before registration and the listeners, so it can be found
        // by ID while they run.
        requestIdToMBeanMap.put(requestId, requestMBean);


        if (requestRegistrationEnabled)
        {
            // Register the request MBean so it can be seen from "outside".
            requestMBean.objectName =
                    MBeanRegistry.registerMBean(requestMBean,
                                  MBeanRegistry.getPostfixedObjectNameString(getObjectName(),
                                                               new String[][]{{"RequestSet", "ActiveRequests"},
                                                                              {"request", "request-" + requestId}}));
        }


        notifyDynaTraceOfRequestStart(requestMBean, requestMBean.getRemoteUser());


        notifyContextStarted(requestMBean);


        // The extra reference is taken only when the effective level is exactly ALL, not merely
        // DEBUG or TRACE.
        if (mbeanStartLogger.getEffectiveLevel().toInt() == Level.ALL_INT)
            requestMBean.addReference();
        mbeanStartLogger.debug(requestMBean);
    }


    private static void notifyDynaTraceOfRequestStart(RequestMBean requestMBean, String remoteUser)
    {
    }


    /**
     * Utility method that handles cleanup actions in the case of an
     * unexpected {@link VirtualMachineError}.
     *
     * @param virtualMachineError the real error that caused this to be
     *                            called
     */
    private void handleVirtualMachineError(VirtualMachineError virtualMachineError)
    {
        try
        {
            // The severity is FATAL when the JVM will be halted, and ERROR otherwise.
            Level severity = (haltJvmOnVirtualMachineError ? Level.FATAL : Level.ERROR);
            boolean outOfMemoryError = (virtualMachineError instanceof OutOfMemoryError);
            if (outOfMemoryError)
            {
                // Each logging step has its own catch-all. With memory exhausted, any of them may
                // throw again, and the halt in the finally block must still run.
                try
                {
                    Runtime runtime = Runtime.getRuntime();
                    miscLogger.log(severity, "Total memory = " + runtime.totalMemory());
                    // Boolean.getBoolean reads a system property. Only the value true, in any
                    // case, skips the report.
                    if (!Boolean.getBoolean("wt.skipFreeMemoryReportOnOutOfMemory"))
                        miscLogger.log(severity, "Free memory = " + runtime.freeMemory());
                    miscLogger.log(severity, "Active requests [not including one just completed] = " + getActiveRequests());
                    miscLogger.log(severity, "Recent max requests = " + recentBaselineData.activeRequestsMax);
                }
                catch (Throwable throwable)
                {
                    // ignore errors here
                }
            }
            if (!outOfMemoryError || !Boolean.getBoolean("wt.skipFullStackTraceOnOutOfMemoryError"))
            {
                try
                {
                    miscLogger.log(severity, MBeanUtilities.getFullStackTraceAsString());
                }
                catch (Throwable throwable)
                {
                    try
                    {
                        miscLogger.error("Failed to log full stack trace", throwable);
                    }
                    catch (Throwable t3)
                    {
                        // ignore errors here
                    }
                }
            }
        }
        finally
        {
            // This runs even if the logging above failed with another error.
            if (haltJvmOnVirtualMachineError)
                haltJvm();
        }
    }


    private void haltJvm()
    {
        try
        {
            try
            {
                miscLogger.fatal("Halting JVM...");
            }
            finally
            {
                try
                {
                    // The class is loaded by reflection, so this class needs no compile-time link
                    // to it. If it cannot be loaded or invoked, the JVM is halted anyway.
                    Class wtContextClass = Class.forName("wt.util.WTContext");
                    try
                    {
                        wtContextClass.getMethod("globalHalt").invoke(null);
                    }
                    catch (InvocationTargetException exception)
                    {
                        miscLogger.error("Could not halt WTContext", exception.getTargetException());
                    }
                    catch (Throwable throwable)
                    {
                        miscLogger.error("Could not halt WTContext", throwable);
                    }
                }
                catch (Throwable t)
                {
                    // ignore; the class may not be available
                }
            }
        }
        finally
        {
            // Runtime.halt ends the JVM at once, without running shutdown hooks. The outer finally
            // makes it run whatever happens above.
            Runtime.getRuntime().halt(-1);
        }
    }


    /**
     * Allow subrequests, but don't do ServletRequestMonitor stuff.
     */
    private void doSubRequest(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        Throwable rootThrowable = null;
        // A sub-request gets debug logging only: no MBean, no statistics and no throttling.
        if (requestLogger.isDebugEnabled())
            requestLogger.debug("Starting sub-request: " + getServerRelativeRequestURL(request));
        try
        {
            chain.doFilter(request, response);
        }
        catch (Throwable th)
        {
            rootThrowable = MBeanUtilities.getRootCause(th);
            throw th;
        }
        finally
        {
            if (requestLogger.isDebugEnabled())
            {
                if (rootThrowable != null)
                    requestLogger.debug("Errored out of sub-request: " + getServerRelativeRequestURL(request), rootThrowable);
                else
                    requestLogger.debug("Completed sub-request: " + getServerRelativeRequestURL(request));
            }
        }
    }


    /**
     * Return the server-relative request URL (i.e., requestURI + ("?" + queryString)? if
     * queryString != null).
     */
    private static String getServerRelativeRequestURL(ServletRequest request)
    {
        if (!(request instanceof HttpServletRequest))
            return "<unknown>";
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        String requestURL = httpRequest.getRequestURI();
        String queryString = httpRequest.getQueryString();
        if (queryString != null)
            requestURL = requestURL + '?' + queryString;
        return requestURL;
    }


    /**
     * Wraps the <tt>input</tt> ServletRequest in a counting wrapper,
     * an HttpServletRequest wrapper if it is an HttpServletRequest.
     *
     * @param input the ServletRequest to wrap
     * @return the wrapped request
     */
    private static ManagedServletRequest getWrappedRequest(ServletRequest input)
    {
        return (input instanceof HttpServletRequest ? new CountingHttpRequest((HttpServletRequest)input) :
                new CountingRequest(input));
    }


    /**
     * A servlet request to which the request MBean can be attached.
     */
    private interface ManagedServletRequest
            extends ServletRequest
    {
        void setRequestMBean(Request requestMBean);
    }


    /**
     * Simple wrapper for ServletRequest that counts the content read.
     * {@link CountingHttpRequest} is used instead if the request is an HttpServletRequest.
     */
    private static final class CountingRequest
            extends ServletRequestWrapper
            implements ManagedServletRequest
    {
        private Request requestMBean;


        CountingRequest(ServletRequest servletRequest)
        {
            super(servletRequest);
        }


        @Override
        public void setRequestMBean(Request requestMBean)
        {
            this.requestMBean = requestMBean;
        }


        @Override
        public ServletInputStream getInputStream() throws IOException
        {
            // Each call creates a new wrapper, and all of them add to the same request MBean.
            return new CountingInputStream(super.getInputStream(), requestMBean);
        }


        @Override
        public BufferedReader getReader() throws IOException
        {
            return new CountingReader(super.getReader(), requestMBean);
        }
    }


    /**
     * Simple wrapper for {@link HttpServletRequest} that counts the content read.
     */
    private static final class CountingHttpRequest
            extends HttpServletRequestWrapper
            implements ManagedServletRequest
    {
        private Request requestMBean;


        CountingHttpRequest(HttpServletRequest httpServletRequest)
        {
            super(httpServletRequest);
        }


        @Override
        public void setRequestMBean(Request requestMBean)
        {
            this.requestMBean = requestMBean;
        }


        @Override
        public ServletInputStream getInputStream() throws IOException
        {
            return new CountingInputStream(super.getInputStream(), requestMBean);
        }


        @Override
        public BufferedReader getReader() throws IOException
        {
            return new CountingReader(super.getReader(), requestMBean);
        }
    }


    /**
     * Keeps track of how many bytes are read from the request input stream.
     */
    private static final class CountingInputStream
            extends ServletInputStream
    {
        private final ServletInputStream servletInputStream;
        private final Request requestMBean;


        CountingInputStream(ServletInputStream servletInputStream, Request requestMBean)
        {
            this.servletInputStream = servletInputStream;
            this.requestMBean = requestMBean;
        }


        @Override
        public int read() throws IOException
        {
            int result = servletInputStream.read();
            // -1 means end of stream and is not counted.
            if (result >= 0)
                requestMBean.contentBytesRead++;
            return result;
        }


        @Override
        public int read(byte[] buffer, int off, int len) throws IOException
        {
            int result = servletInputStream.read(buffer, off, len);
            // A result of 0 or -1 adds nothing.
            if (result > 0)
                requestMBean.contentBytesRead += result;
            return result;
        }


        @Override
        public int read(byte[] buffer) throws IOException
        {
            int result = servletInputStream.read(buffer);
            if (result > 0)
                requestMBean.contentBytesRead += result;
            return result;
        }


        @Override
        public int readLine(byte[] buffer, int off, int len) throws IOException
        {
            int result = servletInputStream.readLine(buffer, off, len);
            if (result > 0)
                requestMBean.contentBytesRead += result;
            return result;
        }


        @Override
        public long skip(long n) throws IOException
        {
            long result = servletInputStream.skip(n);
            // The actual number skipped is added, which may be less than n, or 0.
            requestMBean.contentBytesRead += result;
            return result;
        }


        @Override
        public void close() throws IOException
        {
            servletInputStream.close();
        }


        @Override
        public boolean isFinished() {
            return servletInputStream.isFinished();
        }


        @Override
        public boolean isReady() {
            return servletInputStream.isReady();
        }


        @Override
        public void setReadListener(ReadListener listener) {
            servletInputStream.setReadListener(listener);
        }
    }


    /**
     * Keeps track of how many characters are read
     * from the request reader, since a total <i>byte</i> count won't
     * be accurate when converted to characters in an encoding like UTF-8.
     */
    private static final class CountingReader
            extends BufferedReader
    {
        private final BufferedReader reader;
        private final Request requestMBean;


        CountingReader(BufferedReader reader, Request requestMBean)
        {
            // The superclass gets a buffer of size 1. Every read, mark and reset method is
            // overridden to go to the wrapped reader, so this object's own buffer is never filled.
            // The wrapped reader is the lock for the counting methods.
            super(reader, 1);
            lock = reader;
            this.reader = reader;
            this.requestMBean = requestMBean;
        }


        @Override
        public void mark(int readAheadLimit) throws IOException
        {
            synchronized (lock)
            {
                reader.mark(readAheadLimit);
                // The count at the mark is remembered so that reset can roll back to it.
                charsReadAtMark = requestMBean.contentCharsRead;
            }
        }


        @Override
        public void reset() throws IOException
        {
            synchronized (lock)
            {
                reader.reset();
                // On reset, the count returns to its value at the mark, and the furthest count
                // reached is kept in contentCharsReadHWM. Example: mark at 10, read to 50, then
                // reset: the count is 10 and the high-water mark is 50. Reading up to 50 again
                // leaves the mark at 50.
                long charsReadPassed = requestMBean.contentCharsRead;
                if (charsReadPassed > requestMBean.contentCharsReadHWM)
                    requestMBean.contentCharsReadHWM = charsReadPassed;
                requestMBean.contentCharsRead = charsReadAtMark;
            }
        }


        @Override
        public int read() throws IOException
        {
            synchronized (lock)
            {
                int result = reader.read();
                if (result >= 0)
                    requestMBean.contentCharsRead++;
                return result;
            }
        }


        @Override
        public int read(char[] cbuf, int off, int len) throws IOException
        {
            synchronized (lock)
            {
                int result = reader.read(cbuf, off, len);
                if (result > 0)
                    requestMBean.contentCharsRead += result;
                return result;
            }
        }


        @Override
        public int read(char[] cbuf) throws IOException
        {
            synchronized (lock)
            {
                int result = reader.read(cbuf);
                if (result > 0)
                    requestMBean.contentCharsRead += result;
                return result;
            }
        }


        @Override
        public int read(CharBuffer target) throws IOException
        {
            synchronized (lock)
            {
                int result = reader.read(target);
                if (result > 0)
                    requestMBean.contentCharsRead += result;
                return result;
            }
        }


        @Override
        public String readLine() throws IOException
        {
            synchronized (lock)
            {
                String result = reader.readLine();
                // One extra character per returned line stands for the terminator that readLine
                // strips. A CRLF terminator counts as one, and so does a last line that had no
                // terminator.
                if (result != null)
                    requestMBean.contentCharsRead += result.length() + 1L;
                return result;
            }
        }


        @Override
        public boolean ready() throws IOException
        {
            return reader.ready();
        }


        @Override
        public long skip(long n) throws IOException
        {
            synchronized (lock)
            {
                long result = reader.skip(n);
                // The actual number skipped is added, which may be less than n, or 0.
                requestMBean.contentCharsRead += result;
                return result;
            }
        }


        private long charsReadAtMark = 0L;
    }


    /**
     * If response is not an HttpServletResponse, the return value is a CountingResponse.<br />
     * Else, the return value is also an HttpServletResponse.
     */
    private ServletResponse getWrappedResponse(ServletResponse response, Request requestMBean)
    {
        // There are two layers. The inner Base wrapper records status, headers and content length;
        // the outer wrapper counts the bytes and characters written. A reset on the outer wrapper
        // therefore runs both resets.
        if (response instanceof HttpServletResponse)
            return new CountingHttpResponse(new BaseHttpResponseWrapper((HttpServletResponse)response, requestMBean), requestMBean);
        else
            return new CountingResponse(new BaseResponseWrapper(response, requestMBean), requestMBean);
    }


    /**
     * Response wrapper that counts the content output.
     */
    private static final class CountingResponse
            extends ServletResponseWrapper
    {
        private final Request requestMBean;
        private ServletOutputStream outputStream;
        private PrintWriter writer;


        CountingResponse(ServletResponse servletResponse, Request requestMBean) {
            super(servletResponse);
            this.requestMBean = requestMBean;
        }


        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            // The wrapper is created once and cached, so repeated calls return the same counting
            // stream or writer and the counts are not split.
            if (outputStream == null)
                outputStream = new CountingOutputStream(super.getOutputStream(), requestMBean);
            return outputStream;
        }


        @Override
        public PrintWriter getWriter() throws IOException {
            if (writer == null)
                writer = createCountingPrintWriter(super.getWriter(), requestMBean);
            return writer;
        }


        @Override
        public void reset() {
            super.reset();
            // The counts are zeroed only after the delegate reset succeeds, because the buffered
            // content they describe has been discarded. On a committed response the delegate
            // throws and the counts stay.
            resetOutputCounts(requestMBean);
        }


        @Override
        public void resetBuffer() {
            super.resetBuffer();
            resetOutputCounts(requestMBean);
        }
    }


    /**
     * HTTP response wrapper that counts the content output.
     */
    private static final class CountingHttpResponse
            extends HttpServletResponseWrapper
    {
        private final Request requestMBean;
        private ServletOutputStream outputStream;
        private PrintWriter writer;


        CountingHttpResponse(HttpServletResponse httpServletResponse, Request requestMBean) {
            super(httpServletResponse);
            this.requestMBean = requestMBean;
        }


        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (outputStream == null)
                outputStream = new CountingOutputStream(super.getOutputStream(), requestMBean);
            return outputStream;
        }


        @Override
        public PrintWriter getWriter() throws IOException {
            if (writer == null)
                writer = createCountingPrintWriter(super.getWriter(), requestMBean);
            return writer;
        }


        @Override
        public void reset() {
            super.reset();
            resetOutputCounts(requestMBean);
        }


        @Override
        public void resetBuffer() {
            super.resetBuffer();
            resetOutputCounts(requestMBean);
        }
    }


    /**
     * Keeps track of how many bytes are written to the response output stream.
     */
    private static final class CountingOutputStream
            extends ServletOutputStream
    {
        private final ServletOutputStream outputStream;
        private final Request requestMBean;


        CountingOutputStream(ServletOutputStream outputStream, Request requestMBean) {
            this.outputStream = outputStream;
            this.requestMBean = requestMBean;
        }



        @Override
        public void write(int b) throws IOException
        {
            outputStream.write(b);
            // Bytes are counted after the write returns, so a write that throws is not counted.
            requestMBean.contentBytesOutput++;
        }


        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // write(byte[]) is not overridden. The inherited OutputStream version calls this
            // method with offset 0 and the full length, so those bytes are counted once, here.
            outputStream.write(b, off, len);
            requestMBean.contentBytesOutput += len;
        }


        @Override
        public void flush() throws IOException {
            outputStream.flush();
        }


        @Override
        public void close() throws IOException {
            outputStream.close();
        }


        @Override
        public boolean isReady() {
            return outputStream.isReady();
        }


        @Override
        public void setWriteListener(WriteListener writeListener) {
            outputStream.setWriteListener(writeListener);
        }
    }


    static PrintWriter createCountingPrintWriter(PrintWriter writer, Request requestMBean) {
        return new ChainedPrintWriter(new CountingWriter(writer, requestMBean), writer, writer);
    }


    private static final class ChainedPrintWriter
            extends PrintWriter
    {
        private final PrintWriter nextPrintWriterInChain;

        ChainedPrintWriter(Writer writer, Object lock, PrintWriter nextPrintWriterInChain)
        {
            super(writer);
            // The container's writer is the lock. The counting writer also locks on it through
            // FilterWriter, so print calls and counted writes share one monitor.
            this.lock = lock;
            this.nextPrintWriterInChain = nextPrintWriterInChain;
        }


        /**
         * Also reports errors of the next print writer in the chain,
         * since this writer writes through it.
         */
        @Override
        public boolean checkError()
        {
            boolean result;

            // PrintWriter swallows IOExceptions and only sets its own error flag. A failure inside
            // the container's writer would be flagged only there, so that writer is asked as well.
            if (super.checkError())
                result = true;
            else
                result = nextPrintWriterInChain.checkError();
            return result;
        }
    }


    /**
     * Keeps track of how many characters are written to the response writer.
     */
    private static final class CountingWriter
            extends FilterWriter
    {
        private final Request requestMBean;


        CountingWriter(Writer writer, Request requestMBean)
        {
            super(writer);
            this.requestMBean = requestMBean;
        }


        @Override
        public void write(int c) throws IOException
        {
            // lock is the wrapped writer, because FilterWriter hands it to Writer. Characters are
            // counted after the write returns. Writer's write(String) and write(char[]) delegate
            // to the offset versions below, so their characters are counted once.
            synchronized (lock)
            {
                out.write(c);
                requestMBean.contentCharsOutput++;
            }
        }


        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            synchronized (lock)
            {
                out.write(cbuf, off, len);
                requestMBean.contentCharsOutput += len;
            }
        }


        @Override
        public void write(String str, int off, int len) throws IOException
        {
            synchronized (lock)
            {
                out.write(str, off, len);
                requestMBean.contentCharsOutput += len;
            }
        }
    }


    static void resetOutputCounts(Request requestMBean) {
        requestMBean.contentBytesOutput = 0L;
        requestMBean.contentCharsOutput = 0L;
    }


    /**
     * Records the response content length in the request MBean.
     */
    private final class BaseResponseWrapper
            extends ServletResponseWrapper
    {
        private final ServletResponse servletResponse;
        private final Request requestMBean;


        BaseResponseWrapper(ServletResponse servletResponse, Request requestMBean)
        {
            super(servletResponse);
            this.servletResponse = servletResponse;
            this.requestMBean = requestMBean;
        }


        @Override
        public void reset()
        {
            if (requestLogger.isTraceEnabled())
                requestLogger.trace("Status reset");
            servletResponse.reset();
            resetResponse(requestMBean);
        }


        @Override
        public void setContentLength(int length) {
            servletResponse.setContentLength(length);
            // As with the header, the length is recorded only while the response is uncommitted.
            if (!servletResponse.isCommitted())
                requestMBean.setResponseContentLength(length);
        }


        @Override
        public void setContentLengthLong(long length) {
            servletResponse.setContentLengthLong(length);
            if (!servletResponse.isCommitted())
                requestMBean.setResponseContentLength(length);
        }
    }


    /**
     * Sets the standard response headers and records the response status,
     * status message and content length in the request MBean.
     */
    private final class BaseHttpResponseWrapper
            extends HttpServletResponseWrapper
    {
        private final HttpServletResponse httpServletResponse;
        private final Request requestMBean;


        BaseHttpResponseWrapper(HttpServletResponse httpServletResponse, Request requestMBean)
        {
            super(httpServletResponse);
            // The fields are assigned before the headers are set, because setHeader is overridden
            // and reads them. The headers are set when the response is wrapped, before the chain
            // runs, so later code can still change them.
            this.httpServletResponse = httpServletResponse;
            this.requestMBean = requestMBean;

            // Set response headers as appropriate.
            setResponseHeadersAsAppropriate();
        }


        private void setResponseHeadersAsAppropriate()
        {
            setHeader("X-Ptc-Connected", "1");


            setRequestIdHeaderIfAppropriate();
            setXFrameOptionsHeaderIfAppropriate();
        }


        private void setRequestIdHeaderIfAppropriate()
        {
            if (addRequestIdResponseHeader)
                setHeader("PTC-Request-Id", requestMBean.getId());
        }


        private void setXFrameOptionsHeaderIfAppropriate()
        {
            if (addXFrameOptionsResponseHeader)
            {
                if (getHeader("X-Frame-Options") == null)
                    setHeader("X-Frame-Options", "SAMEORIGIN");
            }
        }


        /**
         * Records the content length only if the header was not already present.
         */
        @Override
        public void addHeader(String header, String value)
        {
            // Presence is checked before the add. When a header is added a second time, the
            // recorded content length keeps the first value.
            boolean containsHeader = httpServletResponse.containsHeader(header);
            httpServletResponse.addHeader(header, value);
            if (!containsHeader)
                handleSetHeader(header, value);
        }


        @Override
        public void setHeader(String header, String value)
        {
            httpServletResponse.setHeader(header, value);
            handleSetHeader(header, value);
        }


        private void handleSetHeader(String header, String value)
        {
            // The length is recorded only while the response is uncommitted, since header changes
            // after commit do not reach the client. Header names compare case-insensitively. An
            // unparsable value is logged and leaves the recorded length unchanged.
            if (!httpServletResponse.isCommitted() && "Content-Length".equalsIgnoreCase(header))
            {
                try
                {
                    requestMBean.setResponseContentLength(Long.parseLong(value));
                }
                catch (NumberFormatException ex)
                {
                    getMiscLogger().warn("handleAddOrSetHeader: could not parse Content-Length", ex);
                }
            }
        }


        /**
         * Records the content length only if the header was not already present.
         */
        @Override
        public void addIntHeader(String header, int value)
        {
            boolean containsHeader = httpServletResponse.containsHeader(header);
            httpServletResponse.addIntHeader(header, value);
            if (!containsHeader)
                handleSetIntHeader(header, value);
        }


        @Override
        public void setIntHeader(String header, int value)
        {
            httpServletResponse.setIntHeader(header, value);
            handleSetIntHeader(header, value);
        }


        private void handleSetIntHeader(String header, int value)
        {
            if (!httpServletResponse.isCommitted() && "Content-Length".equalsIgnoreCase(header))
                requestMBean.setResponseContentLength(value);
        }


        @Override
        public void setContentLength(int length) {
            httpServletResponse.setContentLength(length);
            if (!httpServletResponse.isCommitted())
                requestMBean.setResponseContentLength(length);
        }


        @Override
        public void setContentLengthLong(long length) {
            httpServletResponse.setContentLengthLong(length);
            if (!httpServletResponse.isCommitted())
                requestMBean.setResponseContentLength(length);
        }


        /**
         * Resets the recorded response data and sets the standard response headers again.
         */
        @Override
        public void reset()
        {
            if (requestLogger.isTraceEnabled())
                requestLogger.trace("Status reset");
            httpServletResponse.reset();
            // The container reset clears headers and status. The recorded status and length are
            // then cleared too, and the standard headers are set again.
            resetResponse(requestMBean);


            // Set response headers as appropriate.
            setResponseHeadersAsAppropriate();
        }


        @Override
        public void sendError(int sc) throws IOException
        {
            traceSetResponseStatus(sc);
            // The status is recorded only after the delegate call returns. If it throws, for
            // example on a committed response, the MBean keeps its earlier status.
            httpServletResponse.sendError(sc);
            requestMBean.setStatusCode(sc);
        }


        @Override
        public void sendError(int sc, String msg) throws IOException
        {
            traceSetResponseStatus(sc);
            httpServletResponse.sendError(sc, msg);
            requestMBean.setStatusCode(sc);
            requestMBean.setStatusMessage(msg);
        }


        @Override
        public void sendRedirect(String location) throws IOException
        {
            // A redirect is recorded as 302, with the location as the status message.
            int status = HttpServletResponse.SC_MOVED_TEMPORARILY;
            traceSetResponseStatus(status);
            httpServletResponse.sendRedirect(location);
            requestMBean.setStatusCode(status);
            requestMBean.setStatusMessage(location);
        }


        @Override
        public void setStatus(int sc)
        {
            traceSetResponseStatus(sc);
            httpServletResponse.setStatus(sc);
            requestMBean.setStatusCode(sc);
        }


        /**
         * @deprecated
         */
        @Override
        @Deprecated
        public void setStatus(int sc, String sm)
        {
            traceSetResponseStatus(sc);
            httpServletResponse.setStatus(sc, sm);
            requestMBean.setStatusCode(sc);
            requestMBean.setStatusMessage(sm);
        }
    }


    static void resetResponse(Request requestMBean)
    {
        requestMBean.resetResponseContentLength();
        requestMBean.resetStatusCode();
        requestMBean.setStatusMessage(null);
    }


    void traceSetResponseStatus(int sc)
    {
        if (requestLogger.isTraceEnabled())
        {
            // For 400 and above the trace includes a stack trace, so it shows the caller that set
            // the error status.
            if (sc >= HttpServletResponse.SC_BAD_REQUEST)
                requestLogger.trace("Status set to error code: " + sc, new Exception("Stack trace"));
            else
                requestLogger.trace("Status set to: " + sc);
        }
    }



    /* ***************************
     * ACTIVE REQUEST TIME
     *******************************/



    long[] getTotalActiveRequestNanosAndNanoTimeChanged()
    {
        long totalActiveRequestNanos;
        long lastActiveRequestChangeNanos;
        // The integral is brought up to now first, so the returned pair describes the same
        // instant.
        synchronized (ACTIVE_REQUESTS_LOCK)
        {
            updateTotalActiveRequestNanos();
            totalActiveRequestNanos = this.totalActiveRequestNanos;
            lastActiveRequestChangeNanos = this.lastActiveRequestChangeNanos;
        }
        return new long[]{totalActiveRequestNanos, lastActiveRequestChangeNanos};
    }


    /**
     * To be called only under control of {@link #ACTIVE_REQUESTS_LOCK}.
     */
    void updateTotalActiveRequestNanos()
    {
        long currentNanos = System.nanoTime();
        // This integrates the active-request count over time. The count has been constant since
        // the last change, so the count times the elapsed nanos is the area to add. Example: 3
        // active requests for 2 s add 3 × 2,000,000,000 = 6,000,000,000 ns. The caller must hold
        // ACTIVE_REQUESTS_LOCK so that the count, the total and the change time move together.
        totalActiveRequestNanos += activeRequests * (currentNanos - lastActiveRequestChangeNanos);
        lastActiveRequestChangeNanos = currentNanos;
    }



    /* ***************************
     * SPECIALIZED HELPERS
     *******************************/


    /**
     * Does whatever's appropriate for the beginning of request processing:
     * records the servlet state, sets the request character encoding if none is set,
     * creates the request MBean and updates the active request counts.
     */
    private Request startRequest(ManagedServletRequest servletRequest, ServletResponse servletResponse)
    {
        {
            ServletState.setServletContext(servletContext);

            ServletState.setServletRequest(servletRequest);

            if (servletRequest instanceof HttpServletRequest)
            {
                // Record the remote user as a request attribute.
                HttpServletRequest httpServletRequest = (HttpServletRequest)servletRequest;
                String remoteUser = httpServletRequest.getRemoteUser();
                if (remoteUser != null)
                    httpServletRequest.setAttribute(REMOTE_USER_REQUEST_ATTR_NAME, remoteUser);
            }
        }

        // Set the request character encoding if it has not already been set.
        String requestCharacterEncoding = this.requestCharacterEncoding;
        // This must happen before anything reads parameters or the body, because the servlet API
        // ignores setCharacterEncoding after that. A request that already has an encoding keeps
        // it. An unsupported encoding is logged, and the request goes on with the container's
        // encoding.
        if (requestCharacterEncoding != null && servletRequest.getCharacterEncoding() == null)
        {
            try
            {
                servletRequest.setCharacterEncoding(requestCharacterEncoding);
            }
            catch (UnsupportedEncodingException ex)
            {
                miscLogger.error("Could not set request encoding to " + requestCharacterEncoding, ex);
            }
        }


        Request requestMBean = Request.newRequest(this, servletRequest, servletResponse);
        // The MBean is attached before the chain runs. Counting streams and readers created from
        // this request therefore always have an MBean to count into.
        servletRequest.setRequestMBean(requestMBean);


        RequestId requestIdObject = requestMBean.getRequestId();
        String requestIdStr = requestIdObject.toString();


        // Pushed here and popped in endRequest, so log lines written while the request runs carry
        // its ID.
        NDC.push("ServletRequestId=" + requestIdStr);


        ServletState.setServletRequestId(servletRequest, requestIdObject);


        if (requestLogger.isDebugEnabled())
            requestLogger.debug("REQUEST STARTED: " + requestIdStr);

        long currentNanos = System.nanoTime();
        final long totalActiveRequestNanos;
        synchronized (ACTIVE_REQUESTS_LOCK)
        {
            int activeRequests = this.activeRequests;

            // The segment of the active-time integral up to now is closed before the count
            // changes. If nanoTime is not later than the last change, because it is equal or came
            // from a thread that got here late, no time is added and the last change time is used
            // instead. The integral then never goes backwards, and this request's recorded start
            // never comes before the recorded change.
            if (currentNanos > this.lastActiveRequestChangeNanos)
            {
                this.totalActiveRequestNanos += (activeRequests * (currentNanos - this.lastActiveRequestChangeNanos));
                this.lastActiveRequestChangeNanos = currentNanos;
            }
            else
                currentNanos = this.lastActiveRequestChangeNanos;
            totalActiveRequestNanos = this.totalActiveRequestNanos;

            // The new count includes this request, and it is the value the three maxima below are
            // compared against.
            ++activeRequests;

            this.activeRequests = activeRequests;


            BaselineRequestData bd;

            // Each baseline keeps its own maximum, because the tasks replace the baselines
            // independently. Right after construction all three are one object, so the three
            // updates hit the same instance. createAndSetBaselineData replaces a baseline while
            // holding this lock, so an update here lands either in the old baseline before it is
            // captured or in the new one, and is never lost in between.
            if (activeRequests > (bd = baselineData).activeRequestsMax)
                bd.activeRequestsMax = activeRequests;

            if (activeRequests > (bd = this.recentBaselineData).activeRequestsMax)
                bd.activeRequestsMax = activeRequests;

            if (activeRequests > (bd = this.summaryBaselineData).activeRequestsMax)
                bd.activeRequestsMax = activeRequests;
        }

        // These are the integral and the change time at this request's start. They pair with the
        // end values that endRequest stores on the same MBean.
        requestMBean.startTotalActiveRequestNanos = totalActiveRequestNanos;
        requestMBean.startActiveRequestsNanos = currentNanos;


        return requestMBean;
    }


    /**
     * Does whatever's appropriate for the end of request processing:
     * updates the active request counts and the overall statistics,
     * notifies the listeners, unregisters the request and logs it.
     *
     * @see #requestLogger
     */
    private void endRequest(Request requestMBean, Throwable rootThrowable)
    {
        long currentNanos = System.nanoTime();
        long totalActiveRequestNanos;
        // ACTIVE_REQUESTS_LOCK is released before OVERALL_STATISTICS_LOCK is taken. Wherever both
        // are held together, ACTIVE_REQUESTS_LOCK comes first. Keep that order, or this path and
        // createAndSetBaselineData can deadlock.
        synchronized (ACTIVE_REQUESTS_LOCK)
        {
            int activeRequests = this.activeRequests;

            // This is the same bookkeeping as in startRequest, in the other direction. The segment
            // up to now is added with this request still counted, and only then does the count
            // drop.
            if (currentNanos > this.lastActiveRequestChangeNanos)
            {
                this.totalActiveRequestNanos += (activeRequests * (currentNanos - this.lastActiveRequestChangeNanos));
                this.lastActiveRequestChangeNanos = currentNanos;
            }
            else
                currentNanos = this.lastActiveRequestChangeNanos;
            totalActiveRequestNanos = this.totalActiveRequestNanos;

            --activeRequests;

            this.activeRequests = activeRequests;
        }

        requestMBean.endTotalActiveRequestNanos = totalActiveRequestNanos;
        requestMBean.endActiveRequestsNanos = currentNanos;


        boolean error = requestMBean.isError();

        long elapsedRequestTimeNanos = requestMBean.getElapsedNanos();
        long elapsedCpuTimeNanos = requestMBean.getElapsedCpuNanos();
        long elapsedUserTimeNanos = requestMBean.getElapsedUserNanos();

        long elapsedBlockCount = requestMBean.getBlockedCount();
        long elapsedBlockMillis = requestMBean.getBlockedMillis();
        long elapsedWaitCount = requestMBean.getWaitedCount();
        long elapsedWaitMillis = requestMBean.getWaitedMillis();

        long elapsedRMITimeNanos = requestMBean.getRMIElapsedNanos();
        long elapsedRMICount = requestMBean.getRMICalls();

        long elapsedIETimeNanos = requestMBean.getIEElapsedNanos();
        long elapsedIECount = requestMBean.getIECalls();

        long elapsedSOAPTimeNanos = requestMBean.getSOAPElapsedNanos();
        long elapsedSOAPCount = requestMBean.getSOAPCalls();

        long elapsedJNDITimeNanos = requestMBean.getJNDIElapsedNanos();
        long elapsedJNDICount = requestMBean.getJNDICalls();


        final long contentBytesRead = requestMBean.contentBytesRead;
        final long contentCharsRead = requestMBean.getContentCharsRead();
        final long contentBytesOutput = requestMBean.contentBytesOutput;
        final long contentCharsOutput = requestMBean.contentCharsOutput;
        final long uncompressedBytesOutput = requestMBean.getUncompressedBytesOutput();


        // Update the overall statistics.
        synchronized (OVERALL_STATISTICS_LOCK)
        {
            // All of one request's totals are added under a single lock. A baseline snapshot
            // copies them under the same lock, so it sees either all of this request's
            // contribution or none of it.
            ++totalCompletedRequests;
            if (error)
                ++totalErrorCount;

            totalRequestNanos += elapsedRequestTimeNanos;
            totalRequestCpuNanos += elapsedCpuTimeNanos;
            totalRequestUserNanos += elapsedUserTimeNanos;


            totalBlockedCount += elapsedBlockCount;
            totalBlockedMillis += elapsedBlockMillis;
            totalWaitedCount += elapsedWaitCount;
            totalWaitedMillis += elapsedWaitMillis;


            totalRMINanos += elapsedRMITimeNanos;
            totalRMICalls += elapsedRMICount;

            totalIENanos += elapsedIETimeNanos;
            totalIECalls += elapsedIECount;

            totalSOAPNanos += elapsedSOAPTimeNanos;
            totalSOAPCalls += elapsedSOAPCount;

            totalJNDINanos += elapsedJNDITimeNanos;
            totalJNDICalls += elapsedJNDICount;

            totalBytesRead += contentBytesRead;
            totalCharsRead += contentCharsRead;
            totalBytesOutput += contentBytesOutput;
            totalCharsOutput += contentCharsOutput;
            totalUncompressedBytesOutput += uncompressedBytesOutput;


            BaselineRequestData bd;
            // Each baseline keeps its own longest request. It is guarded by
            // OVERALL_STATISTICS_LOCK, which is also held while baselines are replaced.
            if (elapsedRequestTimeNanos > (bd = baselineData).longestRequestNanos)
                bd.longestRequestNanos = elapsedRequestTimeNanos;
            if (elapsedRequestTimeNanos > (bd = recentBaselineData).longestRequestNanos)
                bd.longestRequestNanos = elapsedRequestTimeNanos;
            if (elapsedRequestTimeNanos > (bd = summaryBaselineData).longestRequestNanos)
                bd.longestRequestNanos = elapsedRequestTimeNanos;
        }


        // sessionMonitor is null when no session monitor is attached to the context.
        if (sessionMonitor != null)
            sessionMonitor.accumulateStatistics(requestMBean);


        // Notify registered listeners that the request has ended.
        notifyContextCompleted(requestMBean);


        ObjectName objectName = requestMBean.objectName;
        if (objectName != null)
        {
            MBeanRegistry.unregisterMBean(objectName);
            requestMBean.objectName = null;
        }


        // The request is removed only after the listeners have run and it has been unregistered,
        // so it can be found by ID until then. The logging below no longer sees it as active.
        requestIdToMBeanMap.remove(requestMBean.getRequestId());


        if (mbeanFinishLogger.getEffectiveLevel().toInt() == Level.ALL_INT)
            requestMBean.addReference();
        requestMBean.copyVolatileDataIfAppropriate();


        // A request failed if an exception was thrown or the status code is 500 or greater;
        // it warrants a warning if it took too long or has a client error status other than 404.
        int statusCode = requestMBean.getStatusCode();
        boolean failed = (rootThrowable != null || statusCode >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // A warn threshold of 0 or less turns the time check off. Example with the default 8 s: a
        // 404 in 2 s logs at INFO, a 403 in 2 s at WARN, a 200 in 9 s at WARN, and a 503 at ERROR.
        long requestTimeWarnThresholdNanos = this.requestTimeWarnThresholdNanos;
        boolean warning = (requestTimeWarnThresholdNanos > 0L && elapsedRequestTimeNanos > requestTimeWarnThresholdNanos);
        boolean worthWarning = (warning || (statusCode >= HttpServletResponse.SC_BAD_REQUEST && statusCode != HttpServletResponse.SC_NOT_FOUND));
        Level requestFinishLevel = (failed ? (rootThrowable instanceof VirtualMachineError ? Level.FATAL : Level.ERROR)
                                           : (worthWarning ? Level.WARN : Level.INFO));


        mbeanFinishLogger.log(requestFinishLevel, requestMBean, rootThrowable);


        // Attributes are collected only if the request logger would log at this level.
        if (requestLogger.isEnabledFor(requestFinishLevel))
        {
            AttributeListWrapper attrList = AttributeListWrapper.newInstance(requestMBean.getAttributes(requestLoggerOutputAttributes));
            setUpRequestLogData(attrList);
            requestLogger.log(requestFinishLevel, attrList, rootThrowable);
        }


        // Log MSSTATS request data in a format convenient to parse.
        final Level level = (warning ? Level.WARN : Level.INFO);
        // Only the time check decides this level. The status code and any throwable do not, so a
        // quick failed request is logged here at INFO.
        if (msstatsLogger.isEnabledFor(level))
        {
            AttributeList data = new AttributeList(5);
            data.add(new Attribute("Id", requestMBean.getId()));

            MSStats.DataForThread mssd = requestMBean.getMSStatsData();
            data.add(new Attribute("JDBCCalls", Long.valueOf(mssd.jdbcCalls)));
            data.add(new Attribute("JDBCSeconds", Double.valueOf(mssd.jdbcNanos / NANOSECONDS_PER_SECOND)));
            data.add(new Attribute("JNDICalls", Long.valueOf(mssd.jndiCalls)));
            data.add(new Attribute("JNDISeconds", Double.valueOf(mssd.jndiNanos / NANOSECONDS_PER_SECOND)));

            AttributeListWrapper attrList = AttributeListWrapper.newInstance(data);
            attrList.setShortFormat(true);
            attrList.toString();

            msstatsLogger.log(level, attrList);
        }


        ServletState.setServletRequest(null);


        // This pops the entry pushed in startRequest. At depth 1, NDC.remove drops the thread's
        // whole diagnostic context instead of leaving an empty stack behind. At depth 0 nothing is
        // done.
        int depth = NDC.getDepth();
        if (depth > 1)
            NDC.pop();
        else if (depth == 1)
            NDC.remove();
    }


    private void setUpRequestLogData(AttributeListWrapper attrList)
    {
        attrList.setShortFormat(requestLoggerUseShortFormat);
        attrList.setMultiLineFormat(requestLoggerMultiLineFormat);
        attrList.setSeparator(requestLoggerSeparatorString);
        attrList.setFormatString(requestLoggerFormatString);
        attrList.toString();
    }


    /**
     * Logs the requests that have been active longer than the very-long-request time threshold,
     * and schedules the next check.
     *
     * @see #veryLongRequestCheckerTask
     */
    void checkForVeryLongRequests(Runnable runnable)
    {
        // A one-element array, so that the filter can hand back the oldest start time it saw.
        long[] oldestRequestStartNanos = new long[1];
        AtomicReference<String[]> outputAttrsRef = new AtomicReference<String[]>(requestLoggerOutputAttributes);
        // The flag records whether StackTrace was already among the request logger's output
        // attributes. When it was not, it is added to the list used here, and below it is split
        // off each entry and written to vlrStackLogger. When it was, it stays in the main entry.
        boolean initialSetStackTraceAlready = MBeanUtilities.insertEntryIfNotPresent(outputAttrsRef, "StackTrace");
        String[] outputAttrsArray = outputAttrsRef.get();


        final Logger vlrLogger = this.vlrLogger;
        final Logger vlrStackLogger = this.vlrStackLogger;
        AttributeList[] activeRequestsInfo =
                getActiveRequestAttributes(outputAttrsArray,
                                           new GetOldestStartNanosFilter(getVeryLongRequestTimeThreshold(), oldestRequestStartNanos));
        for (AttributeList attrList : activeRequestsInfo)
        {
            // If the stack trace was added above, log it separately to the stack trace logger.
            String[] stackTraceLog = (initialSetStackTraceAlready ? null : (String[])MBeanUtilities.removeAttribute(attrList, "StackTrace"));

            AttributeListWrapper attrListWrapper = AttributeListWrapper.newInstance(attrList);
            setUpRequestLogData(attrListWrapper);
            // callAppenders skips the logger's own level check. Every very long request is
            // therefore written at WARN whatever the logger's level.
            vlrLogger.callAppenders(new LoggingEvent(loggerClassname, vlrLogger, Level.WARN, attrListWrapper, null));
            if (stackTraceLog != null)
                vlrStackLogger.callAppenders(new LoggingEvent(loggerClassname, vlrStackLogger, Level.WARN, MBeanUtilities.getStringArrayAsMultilineString(stackTraceLog), null));
        }


        // Now reschedule.
        synchronized (veryLongRequestCheckerTask)
        {
            // Only the runnable that is still current reschedules itself. A run left over from a
            // stop and restart by one of the checker's setters ends here. The monitor is the one
            // those synchronized setters hold.
            if (veryLongRequestCheckerTask.isCurrentRunnable(runnable))
            {
                if (activeRequestsInfo.length > 0)
                {
                    // Reschedule at the next check interval.
                    veryLongRequestCheckerTask.scheduleNextRun(runnable, getVeryLongRequestTimeCheckIntervalSeconds(), TimeUnit.SECONDS);
                }
                else
                {
                    // Reschedule for when the oldest active request would reach the threshold,
                    // but no sooner than the check interval.
                    long nextRunNanos = Math.max(Math.round(NANOSECONDS_PER_SECOND * getVeryLongRequestTimeThreshold()) - (System.nanoTime() - oldestRequestStartNanos[0]) + EXTRA_DELAY_NANOS,
                                                 TimeUnit.SECONDS.toNanos(getVeryLongRequestTimeCheckIntervalSeconds()));
                    // Example with a 120 s threshold and a 30 s interval: if the oldest active
                    // request started 50 s ago, the next run is in 120 − 50 + 0.09 = 70.09 s. With
                    // no active requests, the oldest start is when the filter was created, so the
                    // next run is about 120.09 s away. The extra 90 ms puts the oldest request
                    // past the threshold when the check runs.
                    veryLongRequestCheckerTask.scheduleNextRun(runnable, nextRunNanos, TimeUnit.NANOSECONDS);
                }
            }
        }
    }


    private static final class GetOldestStartNanosFilter
            implements RequestMBeanFilter
    {
        private final long elapsedNanosThreshold;
        // Receives the oldest start time of the requests seen by this filter.
        private final long[] oldestStartNanosHolder;


        GetOldestStartNanosFilter(double elapsedSeconds, long[] oldestStartNanosHolder)
        {
            this.elapsedNanosThreshold = Math.round(NANOSECONDS_PER_SECOND * elapsedSeconds);
            this.oldestStartNanosHolder = oldestStartNanosHolder;
            // The holder starts at now, so with no active requests the oldest start is the current
            // time.
            oldestStartNanosHolder[0] = System.nanoTime();
        }


        @Override
        public boolean accept(RequestMBean req)
        {
            final Request req2 = (Request)req;
            // Every request the filter is offered updates the oldest start, not only the ones that
            // match.
            final long activationNanos = req2.getStartNanos();
            if (activationNanos < oldestStartNanosHolder[0])
                oldestStartNanosHolder[0] = activationNanos;
            final long elapsedNanos = req2.getElapsedNanos();
            return (elapsedNanos >= elapsedNanosThreshold);
        }
    }


    private void sendMaxAveActiveRequestThresholdNotification(double averageActiveRequests)
    {
        Notification notification = new Notification(MAX_ACTIVE_REQUESTS_NOTIF_TYPE,
                                                      getObjectName(),
                                                      MBeanUtilities.getNotificationSequenceNumber(),
                                                      MBeanUtilities.formatMessage(RESOURCE.getString("2"), Double.valueOf(averageActiveRequests)));
        notification.setUserData(averageActiveRequests);
        notificationEmitter.sendNotification(notification);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        return NOTIF_INFO;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws IllegalArgumentException
    {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNotificationListener(NotificationListener listener)
            throws ListenerNotFoundException
    {
        notificationEmitter.removeNotificationListener(listener);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws ListenerNotFoundException
    {
        notificationEmitter.removeNotificationListener(listener, filter, handback);
    }


    /**
     * A Semaphore that allows setting a new permit count and
     * treats negative permit counts as unlimited
     * (i.e., in the semaphore sense, Integer.MAX_VALUE).
     */
    private static final class ThrottleSemaphore
            extends Semaphore
    {
        private static final long serialVersionUID = 1L;


        ThrottleSemaphore(int permits, boolean fair)
        {
            super(getPhysicalPermits(permits), fair);
            totalPermits = permits;
        }


        boolean shouldThrottle()
        {
            // A count of 0 still throttles, so every request waits for the timeout. Only negative
            // counts turn throttling off.
            return (totalPermits >= 0);
        }


        int getTotalPermits()
        {
            return totalPermits;
        }


        void setTotalPermits(int newPermits)
        {
            // The live semaphore is adjusted by the difference instead of being replaced, so
            // permits held by running requests stay counted. Example: going from 10 to 4 with 8
            // permits in use leaves 2 available. reducePermits(6) takes that to -4, and new
            // requests wait until 5 permits have been released.
            int newPhysicalPermits = getPhysicalPermits(newPermits);
            // This serializes concurrent setters, so the old count read and the new count written
            // belong to one adjustment. Semaphore's own acquire and release do not use this
            // monitor.
            synchronized (this)
            {
                int oldPhysicalPermits = getPhysicalPermits(totalPermits);
                if (newPhysicalPermits > oldPhysicalPermits)
                    release(newPhysicalPermits - oldPhysicalPermits);
                else if (newPhysicalPermits < oldPhysicalPermits)
                    reducePermits(oldPhysicalPermits - newPhysicalPermits);
                totalPermits = newPermits;
            }
        }


        private static int getPhysicalPermits(int permits)
        {
            // A negative count means unlimited, which in semaphore terms is Integer.MAX_VALUE
            // permits. Example: changing from -1 to 10 calls reducePermits(Integer.MAX_VALUE -
            // 10).
            return ((permits >= 0) ? permits : Integer.MAX_VALUE);
        }


        private volatile int totalPermits;
    }



    /* ***************************
     * GLOBAL FACILITIES
     *******************************/


    /**
     * Global set of all started ServletRequestMonitor instances.
     */
    private static final CopyOnWriteArraySet<ServletRequestMonitor> servletRequestMonitors = new CopyOnWriteArraySet<ServletRequestMonitor>();

}
