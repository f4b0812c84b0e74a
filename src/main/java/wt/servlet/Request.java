/*
 * Measures one servlet request and exposes it as a JMX MBean. The constructor captures the fixed
 * request data and the start times on the request thread. begin() then takes per-thread baselines:
 * CPU, user time, blocked and waited counts and times, allocated bytes, and optionally process
 * CPU. complete() records the matching end values, so each figure is an end value minus a start
 * value, or a live reading minus a start value while the request runs. Getters read the live
 * ServletRequest and ServletResponse while they are held and fall back to snapshots once
 * copyVolatileDataIfAppropriate() has let them go; the reference count decides whether those
 * snapshots are taken.
 */
package wt.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ThreadInfo;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.Emailer;
import wt.log4j.LogR;
import wt.method.jmx.MSStats;
import wt.util.CallInfo;

/**
 * MBean for one servlet request, created by {@link ServletRequestMonitor} on the request thread
 * (see {@link #newRequest(ServletRequestMonitor, ServletRequest, ServletResponse)}), measured
 * between {@link #begin()} and {@link #complete(Throwable, ServletResponse)}. While the request is
 * active its live request data is read; holders of a reference ({@link #addReference()}) get a
 * snapshot of that data once the request has ended.
 */
public final class Request extends SelfAwareMBean implements RequestMBean {

    /**
     * Serves as the prefix of every open type name, the request attribute key and the logger name
     * used when type setup fails.
     */
    private static final String CLASSNAME = Request.class.getName();

    /** Request attribute holding the request's Request MBean. */
    private static final String REQUEST_MBEAN_ATTR_NAME = CLASSNAME;

    /**
     * Supplies the localized descriptions of the parameter, header and cookie items; it is loaded
     * during class initialization, so a missing bundle makes the class fail to load.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(servletResource.class.getName());

    /**
     * Divisor for every nanosecond-to-second conversion; for example, 2,500,000,000 ns / 1e9 = 2.5
     * s.
     */
    private static final double NANOSECONDS_PER_SECOND = 1000000000d;

    /**
     * These open types are built once in the static block and shared by all instances; they
     * describe the tabular and composite attributes to JMX clients.
     */
    static final CompositeType REQUEST_PARAM_TYPE;
    static final TabularType REQUEST_PARAMS_TYPE;
    static final CompositeType REQUEST_HEADER_TYPE;
    static final TabularType REQUEST_HEADERS_TYPE;
    static final CompositeType COOKIE_TYPE;
    static final CompositeType BLOCKING_CALL_INFO_TYPE;

    /**
     * Item names of a cookie row; CompositeType pairs names, descriptions and types by position,
     * and getCookieData supplies values in this same order.
     */
    private static final String[] COOKIE_ITEMS = {"name", "comment", "domain", "maxAge", "path", "secure", "version", "value", "httpOnly"};
    /**
     * Item names of a blocking-call row, in the order getBlockingCallInfo supplies its four
     * values.
     */
    private static final String[] BLOCKING_CALL_ITEMS = {"target", "callId", "elapsedSeconds", "info"};

    /**
     * Maps MBean attribute names (matching getters such as getRequestParameterData) to their open
     * types; createMBeanInfo hands this map to MBeanUtilities.
     */
    private static final Map<String, OpenType> OPEN_TYPES;

    static {
        try {
            // One-dimensional String array type used for the "values" item of parameter and header
            // rows, because one name can carry several values.
            final ArrayType<String[]> stringArrayType = new ArrayType<String[]>(1, SimpleType.STRING);
            // A parameter row pairs a name with all of its values.
            REQUEST_PARAM_TYPE = new CompositeType(CLASSNAME + ".requestParameter", RESOURCE.getString(servletResource.REQUEST_PARAM_TYPE_DESCR),
                    new String[]{"name", "values"},
                    new String[]{RESOURCE.getString(servletResource.REQUEST_PARAM_NAME_ITEM_DESCR), RESOURCE.getString(servletResource.REQUEST_PARAM_VALUES_ITEM_DESCR)},
                    new OpenType[]{SimpleType.STRING, stringArrayType});
            // The table is indexed by "name", so each parameter name may appear in only one row;
            // the unique keys of the source map satisfy this.
            REQUEST_PARAMS_TYPE = new TabularType(CLASSNAME + ".requestParameters", RESOURCE.getString(servletResource.REQUEST_PARAMS_TYPE_DESCR),
                    REQUEST_PARAM_TYPE, new String[]{"name"});
            // A header row has the same shape as a parameter row: a name and its values.
            REQUEST_HEADER_TYPE = new CompositeType(CLASSNAME + ".requestHeader", RESOURCE.getString(servletResource.REQUEST_HEADER_TYPE_DESCR),
                    new String[]{"name", "values"},
                    new String[]{RESOURCE.getString(servletResource.REQUEST_HEADER_NAME_ITEM_DESCR), RESOURCE.getString(servletResource.REQUEST_HEADER_VALUES_ITEM_DESCR)},
                    new OpenType[]{SimpleType.STRING, stringArrayType});
            // Indexed by the header name as the container reports it, one row per name.
            REQUEST_HEADERS_TYPE = new TabularType(CLASSNAME + ".requestHeaders", RESOURCE.getString(servletResource.REQUEST_HEADERS_TYPE_DESCR),
                    REQUEST_HEADER_TYPE, new String[]{"name"});
            // Cookie row; the nine types line up with COOKIE_ITEMS, giving maxAge and version as
            // INTEGER and secure and httpOnly as BOOLEAN.
            COOKIE_TYPE = new CompositeType(CLASSNAME + ".cookie", RESOURCE.getString(servletResource.COOKIE_TYPE_DESCR),
                    COOKIE_ITEMS,
                    new String[]{RESOURCE.getString(servletResource.COOKIE_NAME_ITEM_DESCR),
                                 RESOURCE.getString(servletResource.COOKIE_COMMENT_ITEM_DESCR),
                                 RESOURCE.getString(servletResource.COOKIE_DOMAIN_ITEM_DESCR),
                                 RESOURCE.getString(servletResource.COOKIE_MAX_AGE_ITEM_DESCR),
                                 RESOURCE.getString(servletResource.COOKIE_PATH_ITEM_DESCR),
                                 RESOURCE.getString(servletResource.COOKIE_SECURE_ITEM_DESCR),
                                 RESOURCE.getString(servletResource.COOKIE_VERSION_ITEM_DESCR),
                                 RESOURCE.getString(servletResource.COOKIE_VALUE_ITEM_DESCR),
                                 RESOURCE.getString(servletResource.COOKIE_HTTP_ONLY_ITEM_DESCR)},
                    new OpenType[]{SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER, SimpleType.STRING,
                                   SimpleType.BOOLEAN, SimpleType.INTEGER, SimpleType.STRING, SimpleType.BOOLEAN});
            // Blocking-call descriptions are literal strings rather than bundle lookups;
            // elapsedSeconds is a DOUBLE computed at read time.
            BLOCKING_CALL_INFO_TYPE = new CompositeType(CLASSNAME + ".blockingCallInfo", "Blocking call information",
                    BLOCKING_CALL_ITEMS,
                    new String[]{"Call target", "Call id", "Elapsed seconds of call", "Call information"},
                    new OpenType[]{SimpleType.STRING, SimpleType.STRING, SimpleType.DOUBLE, SimpleType.STRING});
            // Four entries fit within the initial capacity of 8 without a resize.
            final Map<String, OpenType> openTypes = new HashMap<String, OpenType>(8);
            openTypes.put("RequestParameterData", REQUEST_PARAMS_TYPE);
            openTypes.put("RequestHeaderData", REQUEST_HEADERS_TYPE);
            // CookieData is an array of rows, not a table, so no key item is needed and rows with
            // the same name can coexist.
            openTypes.put("CookieData", new ArrayType<CompositeData[]>(1, COOKIE_TYPE));
            openTypes.put("BlockingCallInfo", BLOCKING_CALL_INFO_TYPE);
            // Wrapped as unmodifiable because the one map is shared by every MBeanInfo built from
            // it.
            OPEN_TYPES = Collections.unmodifiableMap(openTypes);
        } catch (OpenDataException e) {
            // Any OpenDataException is logged and then rethrown as ExceptionInInitializerError, so
            // the class cannot be used with half-built types.
            LogR.getLogger(CLASSNAME).error("Failed to set up open types", e);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Source of the process-CPU setting, the active-request totals and the emailer context;
     * begin() allows it to be null, but getAverageActiveRequests calls it directly while the
     * request is incomplete.
     */
    private final ServletRequestMonitor monitor;

    // package-visible fields written directly by ServletRequestMonitor
    final RequestId id;
    /**
     * Name under which the MBean is registered, if it is registered.
     */
    volatile ObjectName objectName;
    /**
     * The throttle start and end times come with separate Set flags because any nanoTime value,
     * including 0, is a valid reading.
     */
    volatile long startThrottleNanos;
    volatile long endThrottleNanos;
    volatile boolean startThrottleNanosSet;
    volatile boolean endThrottleNanosSet;
    /**
     * Byte and character counters are plain volatile longs that are read here without locking.
     */
    volatile long contentBytesRead;
    volatile long contentCharsRead;
    /**
     * getContentCharsRead reports the larger of this and contentCharsRead.
     */
    volatile long contentCharsReadHWM;
    volatile long contentBytesOutput;
    volatile long contentCharsOutput;
    /**
     * Monitor totals taken at the start and end of the request; getAverageActiveRequests divides
     * the difference of one pair by the difference of the other.
     */
    volatile long startTotalActiveRequestNanos;
    volatile long startActiveRequestsNanos;
    volatile long endTotalActiveRequestNanos;
    volatile long endActiveRequestsNanos;

    /**
     * The id is formatted once and reused by getId, toString and the object name suffix.
     */
    private final String idString;
    /**
     * The thread is kept so interrupt() can reach it and getParameterMap can tell whether it is
     * running on the request thread.
     */
    private final Thread thread;
    /**
     * Key for every ThreadMXBean query made here; these queries only describe the request while
     * this thread runs it.
     */
    private final long threadId;
    private final String threadName;
    /**
     * Wall-clock start time, used only for getStartTime.
     */
    private final long startMillis;
    /**
     * Monotonic start time that every elapsed-time figure subtracts.
     */
    private final long startNanos;

    // request data that does not change during the request
    private final String method;
    private final String requestURI;
    private final String queryString;
    private final String contextPath;
    private final String contextRelativeRequestURI;
    private final String servletPath;
    private final String protocol;
    private final String remoteAddr;
    private final String userAgent;
    private final String contentType;
    /**
     * -1 when the length is unknown or there is no request.
     */
    private final long contentLength;
    private final String authType;
    private final String requestedSessionId;
    private final String characterEncoding;

    // response state
    private volatile int statusCode = -1;
    private volatile String statusMessage;
    /**
     * -1 means no content length has been set.
     */
    private volatile long responseContentLength = -1L;

    // baselines taken by begin()
    private long startCpuNanos;
    private long startUserNanos;
    private long startBlockedCount;
    private long startBlockedMillis;
    private long startWaitedCount;
    private long startWaitedMillis;
    private long startBytesAllocated;
    private long startProcessCpuNanos;
    /**
     * Fixed at begin(), so the start and end process-CPU readings are either both taken or both
     * skipped, even if the monitor setting changes mid-request.
     */
    private boolean processCpuMonitored;

    // end values set by complete()
    private volatile long endNanos;
    private volatile long endCpuNanos;
    private volatile long endUserNanos;
    private volatile long endBlockedCount;
    private volatile long endBlockedMillis;
    private volatile long endWaitedCount;
    private volatile long endWaitedMillis;
    private volatile long endBytesAllocated;
    private volatile long endProcessCpuNanos;
    /** The request's JDBC/JNDI figures (nothing records them, so they stay 0). */
    private final MSStats.DataForThread msStatsData = new MSStats.DataForThread();
    /**
     * The root throwable passed to complete(), or null; isError and the exception getters read it.
     */
    private volatile Throwable throwableThrown;
    private volatile boolean responseCommitted;
    private volatile String responseContentType;
    private volatile boolean outputCompressed;
    private volatile long uncompressedBytesOutput;
    /**
     * Set last in complete(); getters use it to choose between live readings and the recorded end
     * values.
     */
    private volatile boolean completed;

    // live request data, replaced by a snapshot when references are held at the end
    private volatile ServletRequest liveRequest;
    private volatile ServletResponse liveResponse;
    /**
     * refCount and closed are only touched inside synchronized methods, so taking and releasing
     * references is serialized against the end-of-request copy.
     */
    private int refCount;
    /**
     * Once true, addReference refuses and the snapshot step returns at once.
     */
    private boolean closed;
    /**
     * These snapshots are filled only when references are held as the request ends; otherwise they
     * stay null or false.
     */
    private volatile String remoteUserSnapshot;
    private volatile String sessionIdSnapshot;
    private volatile boolean requestedSessionIdValidSnapshot;
    private volatile Map<String, String[]> parametersSnapshot;
    private volatile Map<String, String[]> headersSnapshot;
    private volatile Cookie[] cookiesSnapshot;

    /**
     * A request that is never started, only used for its MBeanInfo.
     */
    static Request newRequest(ServletRequestMonitor monitor) {
        // With a null request and response, the constructor leaves the request fields null or -1,
        // and no attribute is set.
        return newRequest(monitor, null, null);
    }

    /**
     * Creates the MBean of the given request on the request thread and attaches it to the request
     * (see {@link #getRequestMBean(ServletRequest)}).
     */
    static Request newRequest(ServletRequestMonitor monitor, ServletRequest request, ServletResponse response) {
        // The constructor must run on the request thread, because it captures
        // Thread.currentThread() as the thread to measure.
        final Request requestMBean;
        try {
            requestMBean = new Request(monitor, request, response);
        } catch (NotCompliantMBeanException e) {
            // The checked compliance exception is wrapped so that callers do not have to declare
            // it.
            throw new IllegalArgumentException(e);
        }
        if (request != null) {
            // Attaching the MBean lets code that holds only the ServletRequest find it again
            // through getRequestMBean.
            request.setAttribute(REQUEST_MBEAN_ATTR_NAME, requestMBean);
        }
        return requestMBean;
    }

    private Request(ServletRequestMonitor monitor, ServletRequest request, ServletResponse response) throws NotCompliantMBeanException {
        // Registers RequestMBean as the management interface whose getters become the attributes.
        super(RequestMBean.class);
        this.monitor = monitor;
        // Each construction draws a fresh id, and that id also names the MBean.
        this.id = RequestId.newRequestId();
        this.idString = id.toString();
        this.thread = Thread.currentThread();
        this.threadId = thread.getId();
        this.threadName = thread.getName();
        this.startMillis = System.currentTimeMillis();
        this.startNanos = System.nanoTime();
        this.liveRequest = request;
        this.liveResponse = response;
        // Non-HTTP requests fill only the generic fields and leave the HTTP-specific ones null.
        final HttpServletRequest httpRequest = (request instanceof HttpServletRequest) ? (HttpServletRequest) request : null;
        if (request != null) {
            this.protocol = request.getProtocol();
            this.remoteAddr = request.getRemoteAddr();
            this.contentType = request.getContentType();
            // The servlet API returns -1 here when the length is not known.
            this.contentLength = request.getContentLengthLong();
            this.characterEncoding = request.getCharacterEncoding();
        } else {
            this.protocol = null;
            this.remoteAddr = null;
            this.contentType = null;
            this.contentLength = -1L;
            this.characterEncoding = null;
        }
        if (httpRequest != null) {
            this.method = httpRequest.getMethod();
            this.requestURI = httpRequest.getRequestURI();
            this.queryString = httpRequest.getQueryString();
            this.contextPath = httpRequest.getContextPath();
            this.servletPath = httpRequest.getServletPath();
            this.userAgent = httpRequest.getHeader("User-Agent");
            this.authType = httpRequest.getAuthType();
            this.requestedSessionId = httpRequest.getRequestedSessionId();
            // Strips the context path when it is a prefix; for example, "/app/x/y" with context
            // "/app" gives "/x/y", while any other URI is kept whole.
            this.contextRelativeRequestURI = ((requestURI != null) && (contextPath != null) && requestURI.startsWith(contextPath))
                    ? requestURI.substring(contextPath.length()) : requestURI;
        } else {
            this.method = null;
            this.requestURI = null;
            this.queryString = null;
            this.contextPath = null;
            this.servletPath = null;
            this.userAgent = null;
            this.authType = null;
            this.requestedSessionId = null;
            this.contextRelativeRequestURI = null;
        }
    }

    /**
     * @return the Request MBean of the given servlet request, or null if it has none
     */
    public static Request getRequestMBean(ServletRequest request) {
        // The request must be non-null; an attribute of some other type yields null rather than a
        // ClassCastException.
        final Object requestMBean = request.getAttribute(REQUEST_MBEAN_ATTR_NAME);
        return (requestMBean instanceof Request) ? (Request) requestMBean : null;
    }

    /**
     * Returns the request URI relative to the web app's context path, decoded and normalised by
     * the container, always starting with "/".
     *
     * @param request the request
     * @param logger  logger told when the servlet path and path info cannot be used
     */
    public static String getContextRelativeRequestURI(HttpServletRequest request, Logger logger) {
        // First choice is servletPath + pathInfo; for example, "/servlet" and "/a" give
        // "/servlet/a", and a null pathInfo counts as "".
        final String pathInfo = request.getPathInfo();
        final String uri = request.getServletPath() + ((pathInfo != null) ? pathInfo : "");
        // Only a result that starts with "/" is accepted; an empty concatenation falls through to
        // the fallback.
        if (uri.startsWith("/")) {
            return uri;
        }
        final String requestURI = request.getRequestURI();
        final String contextPath = request.getContextPath();
        // The fallback strips the context path from the request URI; for example, "/app" with
        // context "/app" gives "", which then becomes "/".
        String fallbackURI = requestURI.startsWith(contextPath) ? requestURI.substring(contextPath.length()) : requestURI;
        if (!fallbackURI.startsWith("/")) {
            fallbackURI = "/" + fallbackURI;
        }
        // The guard avoids building the message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Servlet path and path info give no context-relative URI; using " + fallbackURI);
        }
        return fallbackURI;
    }

    @Override
    public String[][] getObjectNameSuffix() {
        // A single key/value pair, for example "request" -> "request-" followed by the id, which
        // is unique per request.
        return new String[][]{{"request", "request-" + idString}};
    }

    @Override
    protected MBeanInfo createMBeanInfo(MBeanInfo info) {
        // The default MBeanInfo is passed with OPEN_TYPES so the tabular, composite and array
        // attributes carry their open types.
        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(info), OPEN_TYPES);
    }

    @Override
    public String toString() {
        // For example "Request-<id> GET /app/x?a=1"; the info-only instance prints "null" for the
        // method and URI.
        return "Request-" + idString + " " + method + " " + requestURI + ((queryString != null) ? ("?" + queryString) : "");
    }


    /* ***************************
     * LIFE CYCLE (request thread)
     *******************************/

    /**
     * Takes the baselines of the request thread's measurements; called on the request thread.
     */
    void begin() {
        // The false and true forms feed the CPU and user-time figures respectively; a negative
        // reading is later treated as unavailable by getElapsed.
        startCpuNanos = MBeanUtilities.getCpuTime(threadId, false);
        startUserNanos = MBeanUtilities.getCpuTime(threadId, true);
        // ThreadInfo is null if the thread is no longer alive; the blocked and waited baselines
        // then stay 0.
        final ThreadInfo threadInfo = MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadId);
        if (threadInfo != null) {
            startBlockedCount = threadInfo.getBlockedCount();
            startBlockedMillis = threadInfo.getBlockedTime();
            startWaitedCount = threadInfo.getWaitedCount();
            startWaitedMillis = threadInfo.getWaitedTime();
        }
        // A negative reading here makes getBytesAllocated report -1.
        startBytesAllocated = MBeanUtilities.getThreadAllocatedBytes(threadId);
        // A null monitor disables process-CPU measurement for this request.
        processCpuMonitored = (monitor != null) && monitor.processCpuTimeMonitoringEnabled;
        if (processCpuMonitored) {
            startProcessCpuNanos = MBeanUtilities.getProcessCpuTime();
        }
    }

    /**
     * Records the end values of the request; called on the request thread once the chain is done.
     */
    void complete(Throwable rootThrowable, ServletResponse response) {
        // The end time is taken first, so the elapsed time does not include the remaining
        // measurement work.
        endNanos = System.nanoTime();
        endCpuNanos = MBeanUtilities.getCpuTime(threadId, false);
        endUserNanos = MBeanUtilities.getCpuTime(threadId, true);
        final ThreadInfo threadInfo = MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadId);
        if (threadInfo != null) {
            endBlockedCount = threadInfo.getBlockedCount();
            endBlockedMillis = threadInfo.getBlockedTime();
            endWaitedCount = threadInfo.getWaitedCount();
            endWaitedMillis = threadInfo.getWaitedTime();
        }
        endBytesAllocated = MBeanUtilities.getThreadAllocatedBytes(threadId);
        if (processCpuMonitored) {
            endProcessCpuNanos = MBeanUtilities.getProcessCpuTime();
        }
        throwableThrown = rootThrowable;
        // An explicitly recorded status takes precedence; getStatus is read only while the status
        // is still -1.
        if ((statusCode == -1) && (response instanceof HttpServletResponse)) {
            statusCode = ((HttpServletResponse) response).getStatus();
        }
        // Commit state and content type are captured here, because after completion the getters
        // stop consulting the live response.
        if (response != null) {
            responseCommitted = response.isCommitted();
            responseContentType = response.getContentType();
        }
        final ServletRequest request = liveRequest;
        // Compression state is read from the live request now, because later reads use only these
        // captured values.
        outputCompressed = (request != null) && CompressionFilter.isOutputCompressed(request);
        // Without compression, the uncompressed count equals contentBytesOutput.
        uncompressedBytesOutput = outputCompressed ? CompressionFilter.getUncompressedBytesOutput(request) : contentBytesOutput;
        // Must be the last write, so readers that see completed as true find every end value
        // already set.
        completed = true;
    }

    /**
     * Takes a reference, so the request's data stays readable after it ends.
     *
     * @return false if the request has ended and its live data has already been let go
     */
    synchronized boolean addReference() {
        // After the request has ended with no references held, taking a reference is refused.
        if (closed) {
            return false;
        }
        refCount++;
        return true;
    }

    synchronized void removeReference() {
        // The count stays at 0 or above, so an unmatched removal cannot push it negative.
        if (refCount > 0) {
            refCount--;
        }
    }

    /**
     * Called on the request thread as the request ends: if references are held, copies the live
     * request data they may still read and lets go of the live request; otherwise no further
     * reference can be taken.
     */
    synchronized void copyVolatileDataIfAppropriate() {
        if (closed) {
            return;
        }
        // The snapshots are taken before liveRequest is nulled, because getRemoteUser,
        // getSessionId and isRequestedSessionIdValid still read the live request.
        if (refCount > 0) {
            final ServletRequest request = liveRequest;
            if (request != null) {
                // Parameters are copied with their value arrays cloned, and cookies are cloned one
                // by one, so the snapshots do not share arrays or cookie objects with the
                // container.
                parametersSnapshot = copyParameterMap(request.getParameterMap());
                headersSnapshot = getLiveHeaders();
                cookiesSnapshot = cloneCookies(getLiveCookies());
                remoteUserSnapshot = getRemoteUser();
                sessionIdSnapshot = getSessionId();
                requestedSessionIdValidSnapshot = isRequestedSessionIdValid();
            }
            // From here the getters fall back to the snapshots and the end values recorded in
            // complete().
            liveRequest = null;
            liveResponse = null;
        } else {
            // With no references held, no snapshot is made, and any later addReference returns
            // false.
            closed = true;
        }
    }

    /**
     * Overrides the status that complete() would otherwise read from the response.
     */
    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Restores the -1 sentinel, so complete() reads the status from the response again.
     */
    void resetStatusCode() {
        this.statusCode = -1;
    }

    void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    void setResponseContentLength(long responseContentLength) {
        this.responseContentLength = responseContentLength;
    }

    /**
     * Restores the -1 sentinel meaning no content length has been set.
     */
    void resetResponseContentLength() {
        this.responseContentLength = -1L;
    }


    /* ***************************
     * JAVA ACCESSORS
     *******************************/

    public RequestId getRequestId() {
        return id;
    }

    public long getStartNanos() {
        return startNanos;
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * Uses the recorded end time once completed, otherwise the current time; for example, a start
     * of 1e9 and a now of 4e9 gives 3e9 ns.
     */
    public long getElapsedNanos() {
        return (completed ? endNanos : System.nanoTime()) - startNanos;
    }

    public long getElapsedCpuNanos() {
        // Uses the recorded end reading once completed, otherwise a fresh one; getElapsed turns an
        // unavailable reading into 0.
        return getElapsed(completed ? endCpuNanos : MBeanUtilities.getCpuTime(threadId, false), startCpuNanos);
    }

    public long getElapsedUserNanos() {
        return getElapsed(completed ? endUserNanos : MBeanUtilities.getCpuTime(threadId, true), startUserNanos);
    }

    private static long getElapsed(long end, long start) {
        // Returns 0 when either reading is negative; for example, start 5e6 and end 8e6 gives 3e6.
        return ((end < 0L) || (start < 0L)) ? 0L : (end - start);
    }

    private long getElapsedProcessCpuNanos() {
        if (!processCpuMonitored) {
            return 0L;
        }
        // Returns 0 when process CPU was not monitored; otherwise the end reading, or the current
        // reading while running, minus the start reading.
        return (completed ? endProcessCpuNanos : MBeanUtilities.getProcessCpuTime()) - startProcessCpuNanos;
    }

    /**
     * @return the blocked count, blocked millis, waited count and waited millis so far (millis -1
     * when unavailable)
     */
    private long[] getThreadStateDeltas() {
        // Indices: 0 is blocked count, 1 is blocked ms, 2 is waited count and 3 is waited ms;
        // completed requests use the recorded end values.
        if (completed) {
            return new long[]{endBlockedCount - startBlockedCount, getDeltaMillis(endBlockedMillis, startBlockedMillis),
                              endWaitedCount - startWaitedCount, getDeltaMillis(endWaitedMillis, startWaitedMillis)};
        }
        final ThreadInfo threadInfo = MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadId);
        // A vanished thread gives zero counts and -1 times.
        if (threadInfo == null) {
            return new long[]{0L, -1L, 0L, -1L};
        }
        return new long[]{threadInfo.getBlockedCount() - startBlockedCount, getDeltaMillis(threadInfo.getBlockedTime(), startBlockedMillis),
                          threadInfo.getWaitedCount() - startWaitedCount, getDeltaMillis(threadInfo.getWaitedTime(), startWaitedMillis)};
    }

    private static long getDeltaMillis(long end, long start) {
        // -1 marks a time as unavailable; ThreadInfo reports -1 times when thread contention
        // monitoring is off.
        return ((end < 0L) || (start < 0L)) ? -1L : (end - start);
    }

    /**
     * @return milliseconds in BLOCKED state, 0 if unavailable
     */
    public long getBlockedMillis() {
        // The clamp turns the -1 unavailable marker into 0.
        return Math.max(0L, getThreadStateDeltas()[1]);
    }

    /**
     * @return milliseconds in WAITING or TIMED_WAITING state, 0 if unavailable
     */
    public long getWaitedMillis() {
        return Math.max(0L, getThreadStateDeltas()[3]);
    }

    /** No per-thread source of RMI calls: 0. */
    public long getRMIElapsedNanos() {
        return 0L;
    }

    /** No per-thread source of IE calls: 0. */
    public long getIEElapsedNanos() {
        return 0L;
    }

    /** No per-thread source of SOAP calls: 0. */
    public long getSOAPElapsedNanos() {
        return 0L;
    }

    /** No per-thread source of JNDI calls apart from MSStats: 0. */
    public long getJNDIElapsedNanos() {
        return 0L;
    }

    /** No per-thread source of CORBA calls: 0. */
    public double getElapsedCORBASeconds() {
        return 0d;
    }

    /** No per-thread source of remote cache calls: 0. */
    public double getElapsedRemoteCacheSeconds() {
        return 0d;
    }

    public Throwable getThrowableThrown() {
        return throwableThrown;
    }

    /**
     * @return the request's JDBC/JNDI figures (all 0: nothing records them), never null
     */
    public MSStats.DataForThread getMSStatsData() {
        // The same object is returned on every call.
        return msStatsData;
    }

    /**
     * @return the request's session, or null if it has none or the request has been let go
     */
    public HttpSession getSession() {
        final ServletRequest request = liveRequest;
        // getSession(false) does not create a session; a null or non-HTTP request gives null.
        return (request instanceof HttpServletRequest) ? ((HttpServletRequest) request).getSession(false) : null;
    }

    public Cookie[] getCookieObjects() {
        // While the request is live this returns the container's cookie array itself; after
        // release it returns the cloned snapshot.
        return (liveRequest != null) ? getLiveCookies() : cookiesSnapshot;
    }

    private Cookie[] getLiveCookies() {
        final ServletRequest request = liveRequest;
        return (request instanceof HttpServletRequest) ? ((HttpServletRequest) request).getCookies() : null;
    }


    /* ***************************
     * REQUEST MBEAN
     *******************************/

    @Override
    public String getId() {
        return idString;
    }

    @Override
    public long getThreadId() {
        return threadId;
    }

    @Override
    public String getThreadName() {
        return threadName;
    }

    @Override
    public Timestamp getStartTime() {
        // A new Timestamp is built on each call from the wall-clock start time.
        return new Timestamp(startMillis);
    }

    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public String getAuthType() {
        return authType;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getRemoteUser() {
        // Reads the live request while one is held, otherwise the snapshot, which is null unless
        // references were held at the end.
        final ServletRequest request = liveRequest;
        if (request instanceof HttpServletRequest) {
            return ((HttpServletRequest) request).getRemoteUser();
        }
        return remoteUserSnapshot;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getRequestURI() {
        return requestURI;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getContextRelativeRequestURI() {
        return contextRelativeRequestURI;
    }

    @Override
    public String getServletPath() {
        return servletPath;
    }

    @Override
    public String getRequestedSessionId() {
        return requestedSessionId;
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        final ServletRequest request = liveRequest;
        if (request instanceof HttpServletRequest) {
            return ((HttpServletRequest) request).isRequestedSessionIdValid();
        }
        return requestedSessionIdValidSnapshot;
    }

    @Override
    public String getSessionId() {
        // A live request with no session gives null; after release the snapshot value is used.
        if (liveRequest != null) {
            final HttpSession session = getSession();
            return (session != null) ? session.getId() : null;
        }
        return sessionIdSnapshot;
    }

    @Override
    public double getAverageActiveRequests() {
        final long totalActiveRequestNanos;
        final long activeRequestsNanos;
        // Once completed, both differences come from the values the monitor recorded at start and
        // end.
        if (completed) {
            totalActiveRequestNanos = endTotalActiveRequestNanos - startTotalActiveRequestNanos;
            activeRequestsNanos = endActiveRequestsNanos - startActiveRequestsNanos;
        } else {
            // While the request runs, the monitor supplies current totals, so a null monitor is
            // not allowed at this point.
            final long[] totalAndNanoTime = monitor.getTotalActiveRequestNanosAndNanoTimeChanged();
            totalActiveRequestNanos = totalAndNanoTime[0] - startTotalActiveRequestNanos;
            activeRequestsNanos = totalAndNanoTime[1] - startActiveRequestsNanos;
        }
        // Ratio of the two differences; for example, 6e9 over 2e9 gives 3.0, and a zero or
        // negative divisor gives 0.
        return (activeRequestsNanos > 0L) ? (totalActiveRequestNanos / (double) activeRequestsNanos) : 0d;
    }

    @Override
    public double getElapsedSeconds() {
        return getElapsedNanos() / NANOSECONDS_PER_SECOND;
    }

    @Override
    public boolean isBeingThrottled() {
        // Throttled from the moment the start is set until the end is set.
        return startThrottleNanosSet && !endThrottleNanosSet;
    }

    @Override
    public double getThrottledSeconds() {
        if (!startThrottleNanosSet) {
            return 0d;
        }
        // Counts up to now until the end is set; for example, a start of 1e9 and a now of 3.5e9
        // gives 2.5 s.
        return ((endThrottleNanosSet ? endThrottleNanos : System.nanoTime()) - startThrottleNanos) / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getElapsedProcessCpuSeconds() {
        return getElapsedProcessCpuNanos() / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getElapsedCpuSeconds() {
        return getElapsedCpuNanos() / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getElapsedUserSeconds() {
        return getElapsedUserNanos() / NANOSECONDS_PER_SECOND;
    }

    @Override
    public long getWaitedCount() {
        // This count is a delta and is 0 when the thread is gone.
        return getThreadStateDeltas()[2];
    }

    @Override
    public double getWaitedSeconds() {
        final long waitedMillis = getThreadStateDeltas()[3];
        // -1 passes through as -1 seconds; otherwise, for example, 1500 ms gives 1.5 s.
        return (waitedMillis < 0L) ? -1d : (waitedMillis / 1000d);
    }

    @Override
    public long getBlockedCount() {
        return getThreadStateDeltas()[0];
    }

    @Override
    public double getBlockedSeconds() {
        final long blockedMillis = getThreadStateDeltas()[1];
        // Same mapping as getWaitedSeconds: -1 stays -1, and millis are divided by 1000.
        return (blockedMillis < 0L) ? -1d : (blockedMillis / 1000d);
    }

    @Override
    public long getBytesAllocated() {
        // -1 when either allocation reading is unavailable; otherwise the current or end reading
        // minus the baseline.
        final long end = completed ? endBytesAllocated : MBeanUtilities.getThreadAllocatedBytes(threadId);
        return ((end < 0L) || (startBytesAllocated < 0L)) ? -1L : (end - startBytesAllocated);
    }

    @Override
    public long getRMICalls() {
        return 0L;
    }

    @Override
    public double getRMIElapsedSeconds() {
        return getRMIElapsedNanos() / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getPercentageOfElapsedTimeInRMI() {
        return getPercentageOfElapsedTime(getRMIElapsedNanos());
    }

    @Override
    public long getIECalls() {
        return 0L;
    }

    @Override
    public double getIEElapsedSeconds() {
        return getIEElapsedNanos() / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getPercentageOfElapsedTimeInIE() {
        return getPercentageOfElapsedTime(getIEElapsedNanos());
    }

    @Override
    public long getSOAPCalls() {
        return 0L;
    }

    @Override
    public long getJNDICalls() {
        return 0L;
    }

    @Override
    public double getSOAPElapsedSeconds() {
        return getSOAPElapsedNanos() / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getJNDIElapsedSeconds() {
        return getJNDIElapsedNanos() / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getPercentageOfElapsedTimeInSOAP() {
        return getPercentageOfElapsedTime(getSOAPElapsedNanos());
    }

    @Override
    public double getPercentageOfElapsedTimeInJNDI() {
        return getPercentageOfElapsedTime(getJNDIElapsedNanos());
    }

    private double getPercentageOfElapsedTime(long nanos) {
        final long elapsedNanos = getElapsedNanos();
        // For example, 0.5e9 ns out of 2e9 ns elapsed gives 25; zero elapsed time gives 0.
        return (elapsedNanos > 0L) ? ((100d * nanos) / elapsedNanos) : 0d;
    }

    @Override
    public double getPercentageOfTotalCpuTime() {
        final long elapsedNanos = getElapsedNanos();
        // Share of the whole machine's CPU capacity; for example, 1 s of CPU in 2 s on 4
        // processors gives 100×1/(2×4) = 12.5.
        return (elapsedNanos > 0L) ? ((100d * getElapsedCpuNanos()) / ((double) elapsedNanos * MBeanUtilities.getAvailableProcessors())) : 0d;
    }

    @Override
    public double getProcessPercentageOfTotalCpuTime() {
        final long elapsedNanos = getElapsedNanos();
        // The same formula with the process CPU delta, which is 0 unless process CPU is monitored.
        return (elapsedNanos > 0L) ? ((100d * getElapsedProcessCpuNanos()) / ((double) elapsedNanos * MBeanUtilities.getAvailableProcessors())) : 0d;
    }

    @Override
    public double getPercentageOfProcessCpuTime() {
        final long processCpuNanos = getElapsedProcessCpuNanos();
        // Thread CPU as a share of process CPU; for example, 0.3 s of 1.2 s gives 25, and 0 is
        // returned when there is no process CPU.
        return (processCpuNanos > 0L) ? ((100d * getElapsedCpuNanos()) / processCpuNanos) : 0d;
    }

    @Override
    public String getBlockingCallTarget() {
        // Null when the request is completed or CallInfo reports no current call.
        final CallInfo callInfo = getCurrentCallInfo();
        return (callInfo != null) ? callInfo.getTarget() : null;
    }

    @Override
    public String getBlockingCallId() {
        final CallInfo callInfo = getCurrentCallInfo();
        return (callInfo != null) ? callInfo.getCallId() : null;
    }

    @Override
    public CompositeData getBlockingCallInfo() throws OpenDataException {
        final CallInfo callInfo = getCurrentCallInfo();
        if (callInfo == null) {
            return null;
        }
        final Object info = callInfo.getInfo();
        // Elapsed seconds are measured at read time from the call's start; for example, a call
        // started 1.5e9 ns ago gives 1.5.
        return new CompositeDataSupport(BLOCKING_CALL_INFO_TYPE, BLOCKING_CALL_ITEMS,
                new Object[]{callInfo.getTarget(), callInfo.getCallId(),
                             Double.valueOf((System.nanoTime() - callInfo.getStartNanos()) / NANOSECONDS_PER_SECOND),
                             (info != null) ? info.toString() : null});
    }

    private CallInfo getCurrentCallInfo() {
        // A completed request reports no call, because the thread's current call no longer belongs
        // to it.
        return completed ? null : CallInfo.getCurrent(threadId);
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public String[] getRequestParameters() {
        // One "name=value" string per value, so a parameter with two values gives two entries.
        return toStrings(getParameterMap(), "=");
    }

    @Override
    public TabularData getRequestParameterData() throws OpenDataException {
        return toTabularData(getParameterMap(), REQUEST_PARAMS_TYPE, REQUEST_PARAM_TYPE);
    }

    @Override
    public String[] getRequestHeaderNames() {
        final Map<String, String[]> headers = getHeaders();
        // Header names in container order, or null for a non-HTTP request or a released request
        // without a snapshot.
        return (headers != null) ? headers.keySet().toArray(new String[headers.size()]) : null;
    }

    @Override
    public String[] getRequestHeaders() {
        // One "name: value" string per header value.
        return toStrings(getHeaders(), ": ");
    }

    @Override
    public TabularData getRequestHeaderData() throws OpenDataException {
        return toTabularData(getHeaders(), REQUEST_HEADERS_TYPE, REQUEST_HEADER_TYPE);
    }

    @Override
    public String[] getCookies() {
        // Null when there are no cookies; otherwise one "name=value" per cookie.
        final Cookie[] cookies = getCookieObjects();
        if (cookies == null) {
            return null;
        }
        final String[] strings = new String[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            strings[i] = cookies[i].getName() + "=" + cookies[i].getValue();
        }
        return strings;
    }

    @Override
    public CompositeData[] getCookieData() throws OpenDataException {
        final Cookie[] cookies = getCookieObjects();
        if (cookies == null) {
            return null;
        }
        final CompositeData[] data = new CompositeData[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            final Cookie cookie = cookies[i];
            // Values are given in COOKIE_ITEMS order, with primitive fields boxed to match the
            // INTEGER and BOOLEAN item types.
            data[i] = new CompositeDataSupport(COOKIE_TYPE, COOKIE_ITEMS,
                    new Object[]{cookie.getName(), cookie.getComment(), cookie.getDomain(), Integer.valueOf(cookie.getMaxAge()),
                                 cookie.getPath(), Boolean.valueOf(cookie.getSecure()), Integer.valueOf(cookie.getVersion()),
                                 cookie.getValue(), Boolean.valueOf(cookie.isHttpOnly())});
        }
        return data;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public long getContentBytesRead() {
        return contentBytesRead;
    }

    @Override
    public long getContentCharsRead() {
        // Reports whichever of the two character counters is larger.
        return Math.max(contentCharsRead, contentCharsReadHWM);
    }

    @Override
    public long getResponseContentLength() {
        return responseContentLength;
    }

    @Override
    public long getContentBytesOutput() {
        return contentBytesOutput;
    }

    @Override
    public long getContentCharsOutput() {
        return contentCharsOutput;
    }

    @Override
    public boolean isOutputCompressed() {
        // Live state while the request runs, and the value captured in complete() afterwards.
        if (completed) {
            return outputCompressed;
        }
        final ServletRequest request = liveRequest;
        return (request != null) && CompressionFilter.isOutputCompressed(request);
    }

    @Override
    public long getUncompressedBytesOutput() {
        if (completed) {
            return uncompressedBytesOutput;
        }
        final ServletRequest request = liveRequest;
        // Falls back to contentBytesOutput when there is no live request or the output is not
        // compressed.
        return ((request != null) && CompressionFilter.isOutputCompressed(request)) ? CompressionFilter.getUncompressedBytesOutput(request) : contentBytesOutput;
    }

    @Override
    public double getCompressionRatioAsPercent() {
        final long uncompressed = getUncompressedBytesOutput();
        // Compressed bytes as a percentage of uncompressed bytes; for example, 250 of 1000 gives
        // 25, and 100 is returned when the uncompressed count is 0.
        return (uncompressed > 0L) ? ((100d * contentBytesOutput) / uncompressed) : 100d;
    }

    @Override
    public boolean isResponseCommitted() {
        final ServletResponse response = liveResponse;
        // Asks the live response only while the request is incomplete, otherwise uses the value
        // captured in complete().
        return (!completed && (response != null)) ? response.isCommitted() : responseCommitted;
    }

    @Override
    public String getResponseContentType() {
        final ServletResponse response = liveResponse;
        return (!completed && (response != null)) ? response.getContentType() : responseContentType;
    }

    @Override
    public boolean isError() {
        // An error is a thrown throwable or any status of 400 or above; -1 (unset) does not count.
        return (throwableThrown != null) || (statusCode >= HttpServletResponse.SC_BAD_REQUEST);
    }

    @Override
    public String getExceptionClass() {
        final Throwable t = throwableThrown;
        return (t != null) ? t.getClass().getName() : null;
    }

    @Override
    public String getExceptionMessage() {
        final Throwable t = throwableThrown;
        return (t != null) ? t.getMessage() : null;
    }

    @Override
    public String[] getExceptionStackTrace() {
        return MBeanUtilities.getExceptionStackTrace(throwableThrown);
    }

    @Override
    public String[] getStackTrace() {
        return dumpStackTrace();
    }

    @Override
    public String[] dumpStackTrace() {
        // Null once completed, because the thread is then no longer running this request.
        return completed ? null : MBeanUtilities.getThreadInfoAsStringArray(threadId);
    }

    @Override
    public void emailStackTrace(String to, String subject) throws IOException, SAXException {
        // Sends the current thread dump as plain text to the given addresses or list.
        Emailer.getInstance(monitor, true).sendEmailToAddressesOrList(to, subject,
                new Emailer.SimpleTextProvider(MBeanUtilities.getStringArrayAsMultilineString(dumpStackTrace())));
    }

    @Override
    public String[] getRequestParameterValues(String paramName) {
        final Map<String, String[]> parameters = getParameterMap();
        // Null if the parameter is absent or no parameter map is available.
        return (parameters != null) ? parameters.get(paramName) : null;
    }

    @Override
    public String[] getRequestHeaderValues(String headerName) {
        final Map<String, String[]> headers = getHeaders();
        if (headers == null) {
            return null;
        }
        // The scan ignores case because the map keys keep the container's spelling; the first
        // match is returned.
        for (Map.Entry<String, String[]> entry : headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(headerName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public void interrupt() {
        // Only a running request interrupts its thread, so later work on that thread is not
        // disturbed.
        if (!completed) {
            thread.interrupt();
        }
    }


    /* ***************************
     * REQUEST DATA HELPERS
     *******************************/

    /**
     * Parameters: the container's on the request thread; from another thread while the request is
     * active only those of the query string (else the container would parse a posted body on that
     * thread); the snapshot once the live request has been let go.
     */
    private Map<String, String[]> getParameterMap() {
        final ServletRequest request = liveRequest;
        if (request == null) {
            return parametersSnapshot;
        }
        if (Thread.currentThread() == thread) {
            return copyParameterMap(request.getParameterMap());
        }
        // Another thread gets only the query-string parameters; for example, "a=1&a=2" gives a ->
        // [1, 2].
        return parseQueryString(queryString, characterEncoding);
    }

    private Map<String, String[]> getHeaders() {
        return (liveRequest != null) ? getLiveHeaders() : headersSnapshot;
    }

    private Map<String, String[]> getLiveHeaders() {
        final ServletRequest request = liveRequest;
        if (!(request instanceof HttpServletRequest)) {
            return null;
        }
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        // A LinkedHashMap keeps the order in which the container lists the headers.
        final Map<String, String[]> headers = new LinkedHashMap<String, String[]>();
        final Enumeration<String> names = httpRequest.getHeaderNames();
        // The servlet API allows getHeaderNames to return null, which gives an empty map here.
        while ((names != null) && names.hasMoreElements()) {
            final String name = names.nextElement();
            headers.put(name, Collections.list(httpRequest.getHeaders(name)).toArray(new String[0]));
        }
        return headers;
    }

    private static Map<String, String[]> copyParameterMap(Map<String, String[]> parameters) {
        final Map<String, String[]> copy = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            // Value arrays are cloned, so later changes to the container's arrays do not reach the
            // copy.
            copy.put(entry.getKey(), entry.getValue().clone());
        }
        return copy;
    }

    private static Map<String, String[]> parseQueryString(String queryString, String encoding) {
        final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        if (queryString != null) {
            // For example, "a=1&&b" gives a -> ["1"] and b -> [""]; the empty pair between the
            // ampersands is skipped.
            for (String pair : queryString.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                final int eq = pair.indexOf('=');
                final String name = decode((eq >= 0) ? pair.substring(0, eq) : pair, encoding);
                final String value = decode((eq >= 0) ? pair.substring(eq + 1) : "", encoding);
                // Repeated names collect their values in order of appearance.
                values.computeIfAbsent(name, k -> new ArrayList<String>(1)).add(value);
            }
        }
        final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
        values.forEach((name, list) -> parameters.put(name, list.toArray(new String[list.size()])));
        return parameters;
    }

    private static String decode(String string, String encoding) {
        try {
            // UTF-8 is used when the request declared no encoding; a malformed escape or an
            // unsupported encoding leaves the text undecoded.
            return URLDecoder.decode(string, (encoding != null) ? encoding : "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return string;
        }
    }

    private static Cookie[] cloneCookies(Cookie[] cookies) {
        if (cookies == null) {
            return null;
        }
        final Cookie[] clones = new Cookie[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            // Each cookie is cloned, so the snapshot keeps its values after the container reuses
            // or changes the originals.
            clones[i] = (Cookie) cookies[i].clone();
        }
        return clones;
    }

    private static String[] toStrings(Map<String, String[]> map, String separator) {
        if (map == null) {
            return null;
        }
        final List<String> strings = new ArrayList<String>(map.size());
        // Values of one name stay together, in the order of the map and then of the value array.
        map.forEach((name, values) -> {
            for (String value : values) {
                strings.add(name + separator + value);
            }
        });
        return strings.toArray(new String[strings.size()]);
    }

    private static TabularData toTabularData(Map<String, String[]> map, TabularType tabularType, CompositeType rowType) throws OpenDataException {
        if (map == null) {
            return null;
        }
        final TabularDataSupport data = new TabularDataSupport(tabularType);
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            // One row per map entry, with the value array used as the "values" item.
            data.put(new CompositeDataSupport(rowType, new String[]{"name", "values"}, new Object[]{entry.getKey(), entry.getValue()}));
        }
        return data;
    }
}
