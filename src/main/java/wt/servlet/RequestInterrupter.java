/*
 * Tracks, per HTTP session, which requests are children of a parent request and which belong to
 * named request groups, so that they can later be interrupted together. As a servlet filter,
 * doFilter runs preRequest, which reads a parent request id and group names from headers or
 * parameters and records the current request's id in the session's SessionData maps; postRequest
 * removes those entries in a finally block. The interrupt methods look these ids up and pass them
 * to ServletRequestMonitor. init publishes the instance as a servlet context attribute for
 * getRequestInterrupter. addToRequestGroups lets code running inside a request join more groups,
 * which postRequest then also removes.
 */
package wt.servlet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

public final
class RequestInterrupter
implements RequestInterrupterConstants, javax.servlet.Filter {


    private static final String CLASSNAME = RequestInterrupter.class.getName();
    private static final String SERVLET_CONTEXT_ATTR_NAME = CLASSNAME;
    private static final String SESSION_DATA_ATTR_NAME = CLASSNAME + ".data";
    private static final String SESSION_SEQ_ATTR_NAME = CLASSNAME + ".sequence";
    /**
     * Has the same string value as SESSION_DATA_ATTR_NAME, but it is stored on the request rather
     * than the session, so the two never collide.
     */
    private static final String REQUEST_DATA_REQ_ATTR_NAME = CLASSNAME + ".data";
    /**
     * Pattern.quote makes "&" match literally; it splits the raw query string into "name=value"
     * pieces for getParameterValues.
     */
    private static final java.util.regex.Pattern AMPERSAND_REGEX_PATTERN = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote("&"));
    /**
     * One or more spaces count as a single separator; a leading space still yields an empty first
     * piece, which getRequestGroupNamesFromHeader drops.
     */
    private static final java.util.regex.Pattern SPACES_REGEX_PATTERN = java.util.regex.Pattern.compile(" +");


    /**
     * Returns null before init has published the filter and again after destroy has removed it.
     */
    public static
    RequestInterrupter getRequestInterrupter(final javax.servlet.ServletContext servletContext)
    {
        return (RequestInterrupter) servletContext.getAttribute(SERVLET_CONTEXT_ATTR_NAME);
    }


    /**
     * Returned when a request has no query string; getParameterValues then returns null without
     * asking the request itself.
     */
    private static final String[] EMPTY_STRING_ARR = new String[0];


    /**
     * Both fields are set in init and nulled in destroy, and the interrupt and prefix methods
     * dereference logger, so those methods need an initialized filter.
     */
    private javax.servlet.ServletContext servletContext;
    private org.apache.log4j.Logger logger;


    public
    RequestInterrupter() {
        super();
    }


    /**
     * The parent is interrupted only if it is still tracked, addReference succeeds and it belongs
     * to the given session. Its registered children are interrupted whenever this session's
     * SessionData lists them, even when the parent itself is gone.
     */
    public
    void interruptRequest(final javax.servlet.http.HttpSession session,
                          final RequestId parentRequestIdObj)
    {
        if (this.logger.isInfoEnabled()) this.logger.info("Interrupting request: " + parentRequestIdObj + " - and its children");

        if (session == null) {
            this.logger.warn("No session; cannot interrupt request " + parentRequestIdObj);
            return;
        }

        final ServletRequestMonitor servletRequestMonitor = ServletRequestMonitor.getServletRequestMonitor(this.servletContext);
        if (servletRequestMonitor == null) {
            this.logger.warn("No ServletRequestMonitor; cannot interrupt request " + parentRequestIdObj);
            return;
        }

        final boolean isTraceEnabled = this.logger.isTraceEnabled();

        final String sessionId = session.getId();

        // Null when the monitor no longer tracks the parent, for example after it has completed;
        // child interruption below still runs.
        final Request parentRequest = servletRequestMonitor.getRequest(parentRequestIdObj);
        if ((parentRequest != null) && parentRequest.addReference()) {
            try
            {
                // Keeps one session from interrupting another session's request by id alone.
                if (sessionId.equals(parentRequest.getSessionId())) {
                    if (isTraceEnabled) this.logger.trace("Interrupting parent request: " + parentRequestIdObj);
                    parentRequest.interrupt();
                }
                else {
                    this.logger.warn("Parent request " + parentRequestIdObj + " not from current session; will not interrupt");
                }
            }
            finally
            {
                // Runs in finally so the reference taken by addReference is released even if
                // interrupt throws.
                parentRequest.removeReference();
            }
        }

        // Null when no request in this session has ever registered as a child or group member, in
        // which case there is nothing more to interrupt.
        final SessionData sessionData = (SessionData) session.getAttribute(SESSION_DATA_ATTR_NAME);
        if (sessionData !=      null) {
            // get returns a fresh array, so this loop is unaffected by postRequest removing
            // children at the same time.
            final RequestId[] childServletRequestIdArr = sessionData.parentToChildRequestMap.get(parentRequestIdObj);
            if (childServletRequestIdArr != null) {
                for (RequestId childServletRequestIdObj : childServletRequestIdArr) {
                    if (isTraceEnabled) this.logger.trace("Interrupting child request: " + childServletRequestIdObj);
                    servletRequestMonitor.interrupt(childServletRequestIdObj);
                }
            }
        }
    }

    public
    void interruptRequest(final javax.servlet.http.HttpSession session,
                          final String parentRequestIdString)
    {
        this.interruptRequest(session, new RequestId(parentRequestIdString));
    }

    public
    void interruptRequest(final javax.servlet.http.HttpServletRequest request,
                          final RequestId parentRequestIdObj)
    {
        // getSession(false) creates no session; without one the session overload logs a warning
        // and returns.
        this.interruptRequest(request.getSession(false), parentRequestIdObj);
    }

    public
    void interruptRequest(final javax.servlet.http.HttpServletRequest request,
                          final String parentRequestIdString)
    {
        this.interruptRequest(request, new RequestId(parentRequestIdString));
    }


    /**
     * Interrupts every request currently registered under the group name in this session's
     * requestGroupMap; unlike interruptRequest there is no parent lookup.
     */
    public
    void interruptRequestGroup(final javax.servlet.http.HttpSession session,
                               final String requestGroupName)
    {
        if (this.logger.isInfoEnabled()) this.logger.info("Interrupting request group: " + requestGroupName);

        if (session == null) {
            this.logger.warn("No session; cannot interrupt request group " + requestGroupName);
            return;
        }

        final ServletRequestMonitor servletRequestMonitor = ServletRequestMonitor.getServletRequestMonitor(this.servletContext);
        if (servletRequestMonitor == null) {
            this.logger.warn("No ServletRequestMonitor; cannot interrupt request group " + requestGroupName);
            return;
        }

        final SessionData sessionData = (SessionData) session.getAttribute(SESSION_DATA_ATTR_NAME);
        if (sessionData !=      null) {
            final boolean isTraceEnabled = this.logger.isTraceEnabled();
            final RequestId[] servletRequestIdArr = sessionData.requestGroupMap.get(requestGroupName);
            if (servletRequestIdArr != null) {
                for (RequestId servletRequestIdObj : servletRequestIdArr) {
                    if (isTraceEnabled) this.logger.trace("Interrupting request: " + servletRequestIdObj);
                    servletRequestMonitor.interrupt(servletRequestIdObj);
                }
            }
        }
    }

    public
    void interruptRequestGroup(final javax.servlet.http.HttpServletRequest request,
                               final String requestGroupName)
    {
        this.interruptRequestGroup(request.getSession(false), requestGroupName);
    }


    /**
     * A simple alpha-numeric prefix.
     * @param session the object to get/set the sequence number
     */
    public
    String getUniquePrefix(final javax.servlet.http.HttpSession session)
    {
        long sequence;
        // Locking the session keeps two concurrent requests from reading the same previous value
        // and returning the same prefix.
        synchronized (session) {
            final Long previousSequence = (Long) session.getAttribute(SESSION_SEQ_ATTR_NAME);
            sequence = (previousSequence != null) ? previousSequence.longValue() : 0L;
            // The stored counter starts at 1: the first call finds null, uses 0 and stores and
            // returns 1.
            session.setAttribute(SESSION_SEQ_ATTR_NAME, ++sequence);
        }
        // Base 36 keeps the prefix short; sequence 35 gives "z" and 36 gives "10".
        final String prefix = Long.toString(sequence, 36);

        if (this.logger.isInfoEnabled()) this.logger.info("getUniquePrefix() returning: " + prefix);

        return prefix;
    }

    public
    String getUniquePrefix(final javax.servlet.http.HttpServletRequest request)
    {
        // Creates the session if needed, because the counter lives there.
        final javax.servlet.http.HttpSession session = request.getSession(true);
        return this.getUniquePrefix(session);
    }


    public
    void addToRequestGroups(final javax.servlet.http.HttpServletRequest request,
                            final String... groupNames)
    {
        // Reuses the RequestData that preRequest stored, if any, so one object holds all of this
        // request's groups. Otherwise it creates one with no parent and stores it, so postRequest
        // can find it through the attribute fallback.
        RequestData requestData = (RequestData) request.getAttribute(REQUEST_DATA_REQ_ATTR_NAME);
        if (requestData == null) {
            requestData = new RequestData(request, null);
            request.setAttribute(REQUEST_DATA_REQ_ATTR_NAME, requestData);
        }
        final RequestId servletRequestIdObj = requestData.servletRequestId;

        if (this.logger.isDebugEnabled()) this.logger.debug("Adding request to request groups " + Arrays.toString(groupNames));

        Set<String> names;
        if (requestData.requestGroupNames == null) {
            // The set is sized for the supplied names; on later calls the existing set is reused.
            names = requestData.requestGroupNames = MBeanUtilities.newHashSet(groupNames.length, 0.75f);
        }
        else {
            names = requestData.requestGroupNames;
        }
        // Duplicate names collapse in the set, and repeated puts below are harmless because the
        // map's values are also sets.
        names.addAll(Arrays.asList(groupNames));

        final MultiRequestIdValuedMap<String> requestGroupMap = requestData.sessionData.requestGroupMap;
        for (String name : groupNames) {
            requestGroupMap.put(name, servletRequestIdObj);
        }

        if (this.logger.isTraceEnabled()) this.logger.trace("Request added to request groups.");
    }


    @Override
    public
    void init(final javax.servlet.FilterConfig filterConfig) throws javax.servlet.ServletException
    {
        this.servletContext = filterConfig.getServletContext();
        this.logger = LogR.getLogger(CLASSNAME);
        // Published here so that getRequestInterrupter and other code can reach this instance
        // through the ServletContext.
        this.servletContext.setAttribute(SERVLET_CONTEXT_ATTR_NAME, this);
        if (this.logger.isTraceEnabled()) this.logger.trace("Initialized");
    }

    @Override
    public
    void destroy()
    {
        if (this.logger.isTraceEnabled()) this.logger.trace("Destroying");
        // After removal getRequestInterrupter returns null for this context.
        this.servletContext.removeAttribute(SERVLET_CONTEXT_ATTR_NAME);
        this.servletContext = null;
        this.logger = null;
    }

    @Override
    public
    void doFilter(final javax.servlet.ServletRequest request,
                  final javax.servlet.ServletResponse response,
                  final javax.servlet.FilterChain chain) throws java.io.IOException, javax.servlet.ServletException
    {
        // Only HTTP requests carry sessions and headers, so other requests pass straight through
        // without registration.
        if (request instanceof javax.servlet.http.HttpServletRequest) {
            final javax.servlet.http.HttpServletRequest httpServletRequest = (javax.servlet.http.HttpServletRequest)request;

            final RequestData requestData = preRequest(httpServletRequest);
            try
            {
                chain.doFilter(httpServletRequest, response);
            }
            finally
            {
                // finally block guarantees that cleanup occurs even if an exception is thrown from chain.doFilter(...)
                postRequest(httpServletRequest, requestData);
            }
        }
        else {
            chain.doFilter(request, response);
        }
    }


    private
    RequestData preRequest(final javax.servlet.http.HttpServletRequest request)
    {
        RequestData requestData = null;

        // Null means parameters come from the servlet API; an array means they are parsed from the
        // raw query string.
        final String[] requestParamStrings = getParamStringsIfCantGetParamsFromRequest(request);

        final RequestId parentRequestIdObj = getParentRequestId(request, requestParamStrings);
        final Set<String> requestGroupNames = getRequestGroupNames(request, requestParamStrings);
        // A parent id maps parent to this request in parentToChildRequestMap, which is what
        // interruptRequest reads to find children.
        if (parentRequestIdObj != null) {
            requestData = new RequestData(request, parentRequestIdObj);
            request.setAttribute(REQUEST_DATA_REQ_ATTR_NAME, requestData);
            final RequestId servletRequestIdObj = requestData.servletRequestId;
                requestData.sessionData.parentToChildRequestMap.put(parentRequestIdObj, servletRequestIdObj);
            if (this.logger.isDebugEnabled()) this.logger.debug("Registered request as child of parent request: " + parentRequestIdObj);
        }

        if (requestGroupNames != null) {
            // Reuses the RequestData from the parent branch, so a single object carries both the
            // parent id and the group names for postRequest.
            if (requestData == null) requestData = new RequestData(request, null);
            requestData.requestGroupNames = requestGroupNames;
            // Stored as a request attribute so addToRequestGroups extends this same RequestData.
            request.setAttribute(REQUEST_DATA_REQ_ATTR_NAME, requestData);
            final MultiRequestIdValuedMap requestGroupMap = requestData.sessionData.requestGroupMap;
            final RequestId servletRequestIdObj = requestData.servletRequestId;
            requestGroupNames.forEach(groupName -> requestGroupMap.put(groupName, servletRequestIdObj));
            if (this.logger.isDebugEnabled()) this.logger.debug("Registered request as member of request groups: " + requestGroupNames);
        }

        return requestData;
    }


    private static
    void postRequest(final javax.servlet.http.HttpServletRequest request,
                           RequestData requestData)
    {
        // The parent id saved in RequestData selects the exact parent-to-child entry to remove.
        if (requestData != null) {
            final RequestId parentRequestIdObj = requestData.parentRequestIdObj;
            if (parentRequestIdObj != null) {
                requestData.sessionData.parentToChildRequestMap.remove(parentRequestIdObj, requestData.servletRequestId);
            }
        }

        // When preRequest registered nothing, addToRequestGroups may still have created
        // RequestData during the chain; the request attribute is checked so those groups are
        // removed too.
        if (requestData == null) requestData = (RequestData) request.getAttribute(REQUEST_DATA_REQ_ATTR_NAME);
        if (requestData == null) return;

        final Set<String> requestGroupNames = requestData.requestGroupNames;
        if (requestGroupNames != null) {
            final MultiRequestIdValuedMap<String> requestGroupMap = requestData.sessionData.requestGroupMap;
            final RequestId servletRequestIdObj = requestData.servletRequestId;
            requestGroupNames.forEach(requestGroupName -> requestGroupMap.remove(requestGroupName, servletRequestIdObj));
        }
    }


    private static
    RequestId getParentRequestId(final javax.servlet.http.HttpServletRequest request,
                                 final String[] queryParamStrings)
    {
        // The header takes precedence; per RequestInterrupterConstants its name is
        // "X-wt-parReqId", and the parameter "wt.parReqId" is used only when the header is absent.
        String value = request.getHeader(PARENT_REQUEST_ID_HEADER_NAME);
        if (value == null) value = getParameterValue(request, PARENT_REQUEST_ID_PARAM_NAME, queryParamStrings);
        if (value == null) return null;
        return new RequestId(value);
    }


    /**
     * Parse request group header and param values and produce a set of value strings.
     */
    private static Set<String> getRequestGroupNames(final javax.servlet.http.HttpServletRequest request,
                                                    final String[] queryParamStrings)
    {
        // Groups come from both wt.reqGrp parameters and X-wt-reqGrp headers and are merged into
        // one set. For example, parameters "a" and "" plus header "a b" give {a, b}.
        final String[] requestGroupNames = getParameterValues(request, REQUEST_GROUP_PARAM_NAME, queryParamStrings);
        final int requestGroupNamesCount = (requestGroupNames != null) ? requestGroupNames.length : 0;

        final Collection<String> requestGroupNamesFromHeaders = getRequestGroupNamesFromHeader(request);
        final int requestGroupNamesFromHeadersCount = (requestGroupNamesFromHeaders != null) ? requestGroupNamesFromHeaders.size() : 0;

        // Returning null rather than an empty set lets preRequest skip group registration
        // entirely.
        if ((requestGroupNamesCount == 0) && (requestGroupNamesFromHeadersCount == 0)) return null;

        final Set<String> aggregate = MBeanUtilities.newHashSet(requestGroupNamesCount + requestGroupNamesFromHeadersCount, 0.75f);

        if (requestGroupNamesCount > 0) {
            for (String name : requestGroupNames) {
                if (name.length() > 0) aggregate.add(name);
            }
        }

        if (requestGroupNamesFromHeadersCount > 0) {
            aggregate.addAll(requestGroupNamesFromHeaders);
        }

        // Still null when every parameter value was empty and no header supplied a name.
        return (aggregate.isEmpty()) ? null : aggregate;
    }


    /**
     * Parse and split (on spaces) the request group header values.
     * @return Collection of group names or null (never empty)
     */
    private static
    Collection<String> getRequestGroupNamesFromHeader(final javax.servlet.http.HttpServletRequest request)
    {
        Collection<String> requestGroupNames = null;
        // The servlet API allows getHeaders to return null when the container denies header
        // access, hence the check.
        final java.util.Enumeration enumeration = request.getHeaders(REQUEST_GROUP_HEADER_NAME);
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                final String value = (String) enumeration.nextElement();
                if (value == null) continue;
                // Several names may share one header value: " a  b" splits into "", "a" and "b",
                // and the empty piece is skipped below.
                final String[] names = SPACES_REGEX_PATTERN.split(value);
                for (String name : names) {
                    if (name.length() > 0) {
                        if (requestGroupNames == null) requestGroupNames = new ArrayList<String>();
                        requestGroupNames.add(name);
                    }
                }
            }
        }
        return requestGroupNames;
    }


    /**
     * Unless the request is a GET with a character encoding set, split the query string into parameter
     * strings to be parsed here; otherwise return null so that parameters are taken from the request.
     */
    private static
    String[] getParamStringsIfCantGetParamsFromRequest(final javax.servlet.http.HttpServletRequest request)
    {
        // For a GET with a character encoding the container's own parameter parsing is used. In
        // every other case only the query string is parsed here, so body parameters of a POST are
        // never read by this filter.
        if ((request.getCharacterEncoding() != null) && "GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        final String queryString = request.getQueryString();
        // Without a query string the empty array makes every parameter lookup return null.
        return (queryString != null) ? AMPERSAND_REGEX_PATTERN.split(queryString) : EMPTY_STRING_ARR;
    }
    private static
    String getParameterValue(final javax.servlet.http.HttpServletRequest request,
                             final String name,
                             final String[] requestParamData)
    {
        // firstOnly stops at the first match, so a repeated parent-id parameter yields only its
        // first value.
        final String[] values = getParameterValues(request, name, requestParamData, true);
        return ((values != null) && (values.length > 0)) ? values[0] : null;
    }
    private static
    String[] getParameterValues(final javax.servlet.http.HttpServletRequest request,
                                final String name,
                                final String[] requestParamData)
    { return getParameterValues(request, name, requestParamData, false); }
    private static
    String[] getParameterValues(final javax.servlet.http.HttpServletRequest request,
                                final String name,
                                final String[] queryParamStrings,
                                final boolean firstOnly)
    {
        if (queryParamStrings == null) {
            return request.getParameterValues(name);
        }
        if (queryParamStrings.length == 0) return null;

        // Matching is by the literal prefix "name=", so names are not decoded. A piece "wt.reqGrp"
        // with no "=" does not match, and "wt.reqGrp=x%20y" yields "x y".
        final String queryParamStrPrefix = name + '=';
        final int prefixLength = queryParamStrPrefix.length();
        final ArrayList<String> aggregate = firstOnly ? null : new ArrayList<String>();
        for (String queryParamString : queryParamStrings) {
            if (queryParamString.startsWith(queryParamStrPrefix)) {
                final String value = decode(queryParamString.substring(prefixLength));
                if (firstOnly) return new String[] {value};
                aggregate.add(value);
            }
        }

        // firstOnly reaching this point found no match; otherwise an empty list is reported as
        // null, like getParameterValues.
        return firstOnly ? null : aggregate.isEmpty() ? null : aggregate.toArray(new String[aggregate.size()]);
    }


    /**
     *
     * @param s string to be decoded. If a UnsupportedEncodingException is caught then original string is returned.
     */
    private static
    String decode(final String s)
    {
        try
        {
            // URLDecoder also turns '+' into a space. Because UTF-8 support is required on every
            // Java platform, the catch branch returning the raw string is not expected to run.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (final UnsupportedEncodingException e)
        {
            return s;
        }
    }


    /**
     * Holds what postRequest needs to undo registration: the session's maps, this request's id,
     * the parent id if any and the group names.
     */
    private static class RequestData
    {
        final SessionData sessionData;
        final RequestId servletRequestId;
        final RequestId parentRequestIdObj;
        /**
         * Not final because addToRequestGroups may create or extend the set after construction.
         */
        Set<String> requestGroupNames;

        RequestData(final javax.servlet.http.HttpServletRequest request,
                    final RequestId parentRequestIdObj)
        {
            // getSession(true) creates a session when none exists, since both maps live in it.
            this.sessionData = getOrCreateSessionData(request.getSession(true));
            this.servletRequestId = ServletState.getServletRequestId();
            this.parentRequestIdObj = parentRequestIdObj;
        }
    } // class


    /**
     * Synchronizing on the session makes concurrent first requests share one SessionData instead
     * of each storing their own and losing registrations.
     */
    private static
    SessionData getOrCreateSessionData(final javax.servlet.http.HttpSession session)
    {
        SessionData sessionData;
        synchronized (session)
        {
            sessionData = (SessionData) session.getAttribute(SESSION_DATA_ATTR_NAME);
            if (sessionData == null) {
                sessionData = new SessionData();
                session.setAttribute(SESSION_DATA_ATTR_NAME, sessionData);
            }
        } // synchronized
        return sessionData;
    }


    /**
     * Both maps are transient, so a deserialized session starts with empty maps. Registrations
     * made before serialization are not carried over, and later removals for them find nothing.
     */
    public static final
    class SessionData
    implements java.io.Serializable
    {
        private static final long serialVersionUID = 9046672062791291749L;


        transient MultiRequestIdValuedMap<RequestId> parentToChildRequestMap;
        transient MultiRequestIdValuedMap<String> requestGroupMap;


        public
        SessionData()
        {
            super();
            this.initTransientFields();
        }

        @Override
        public
        String toString() {
            return '{' +
                   "parentToChildRequestMap=" + this.parentToChildRequestMap + ',' +
                   "requestGroupMap=" + this.requestGroupMap +
                   '}';
        }

        private
        void readObject(final java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            // defaultReadObject leaves transient fields null; recreating them here keeps get, put
            // and remove from failing after deserialization.
            this.initTransientFields();
        }

        private
        void initTransientFields() {
            this.parentToChildRequestMap = new MultiRequestIdValuedMap<RequestId>();
            this.requestGroupMap = new MultiRequestIdValuedMap<String>();
        }
    } // class


    /**
     * Maps each key, a parent RequestId or a group name, to a set of request ids. Every method
     * locks the instance, so request threads and interrupting threads can share it.
     */
    private static final
    class MultiRequestIdValuedMap<K>
    {
        MultiRequestIdValuedMap()
        {
            super();
        }

        synchronized
        RequestId[] get(final K key)
        {
            // Returns a copy so that callers iterate without holding the lock; a key with no set
            // yields null rather than an empty array.
            final Set<RequestId> set = this.map.get(key);
            if (set != null) {
                final RequestId[] array = new RequestId[set.size()];
                set.toArray(array);
                return array;
            }
            else {
                return null;
            }
        }

        synchronized
        void put(final K key, final RequestId value)
        {
            Set<RequestId> set = this.map.get(key);
            if (set == null) {
                set = new HashSet<RequestId>(4);
                this.map.put(key, set);
            }
            set.add(value);
        }

        synchronized
        void remove(final K key, final RequestId value)
        {
            final Set<RequestId> set = this.map.get(key);
            // Only a value that was actually present triggers cleanup, and a key whose set becomes
            // empty is dropped so that finished requests leave no entries behind.
            if ((set != null) && set.remove(value)) {
                if (set.isEmpty()) {
                    this.map.remove(key); // make sure we don't leak memory
                }
            }
        }

        @Override
        public synchronized
        String toString()
        { return this.map.toString(); }


        /**
         * Initialized in an instance initializer block, before the constructor body runs.
         */
        private final Map<K, Set<RequestId>> map;
        { this.map = new HashMap<K, Set<RequestId>>(4); }
    } // class


} // class
