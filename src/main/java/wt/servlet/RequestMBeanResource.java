/*
 * Supplies the English description text for a single servlet-request MBean, its attributes, its
 * operations and those operations' parameters, as a Java ListResourceBundle. The bundle machinery
 * calls getContents to get the key/value rows and answers each lookup by key from them. The locale
 * subclasses in this package add no rows of their own, so English lookups reach this base table
 * through the parent chain. Each key is a member name plus a suffix, and rows for operation
 * parameters also carry the parameter type names and a zero-based parameter index.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * As the base bundle with no locale suffix, it is the last one ResourceBundle.getBundle falls back
 * to for any locale. Any key asked for must therefore be present here or in a locale bundle, or
 * getString throws MissingResourceException. Several attributes share one text here, for example
 * getCookieData and getCookies both read "HTTP cookies", and getRequestHeaderData and
 * getRequestHeaders do the same.
 */
public class RequestMBeanResource extends ListResourceBundle {

    /**
     * Each row is a two-element {key, value} pair, and ListResourceBundle rejects a null key or
     * value with a NullPointerException when it loads the rows. A member name plus __descr gives
     * that attribute's or operation's text, as in getStatusCode__descr, and RequestMBean__descr
     * describes the bean itself. An operation with parameters spells out their types with dots
     * turned into underscores, as in emailStackTrace__java_lang_String__java_lang_String__descr.
     * Each parameter then has a __param_N__descr row and a __param_N__name row, with N counting
     * from 0, so emailStackTrace's two String parameters are named addressesOrEmailList and
     * subject.
     */
    static final Object[][] contents = {
        {"RequestMBean__descr", "Detailed information related to a single servlet engine request."},
        {"dumpStackTrace__descr", "Returns detailed information on the thread running this request (returns null after request has completed)"},
        {"emailStackTrace__java_lang_String__java_lang_String__descr", "E-mails detailed information on the thread running this request (only functions until request is completed)"},
        {"emailStackTrace__java_lang_String__java_lang_String__param_0__descr", "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to"},
        {"emailStackTrace__java_lang_String__java_lang_String__param_0__name", "addressesOrEmailList"},
        {"emailStackTrace__java_lang_String__java_lang_String__param_1__descr", "Subject to give e-mail"},
        {"emailStackTrace__java_lang_String__java_lang_String__param_1__name", "subject"},
        {"getAuthType__descr", "Name of the authentication scheme used to protect the resource"},
        {"getAverageActiveRequests__descr", "Get average requests active during this request"},
        {"getBlockedCount__descr", "Number of times request thread was in BLOCKED state"},
        {"getBlockedSeconds__descr", "Time request thread spent in BLOCKED state; -1 unless ThreadContentionMonitoringEnabled is set"},
        {"getBlockingCallId__descr", "Id of a call (to another server process, for example) that this request is currently waiting upon, when the call has been specifically instrumented to register this (which is most often not the case)"},
        {"getBlockingCallInfo__descr", "Information on call (to another server process, for example) that this request is currently waiting upon, when the call has been specifically instrumented to register this (which is most often not the case)"},
        {"getBlockingCallTarget__descr", "Description of the target of a call (to another server process, for example) that this request is currently waiting upon, when the call has been specifically instrumented to register this (which is most often not the case)"},
        {"getBytesAllocated__descr", "Estimated number of bytes allocated by the request thread during this request; -1 when this information is not available"},
        {"getCompressionRatioAsPercent__descr", "Ratio of compressed to uncompressed bytes output as a percentage (100*ContentBytesOutput/UncompressedBytesOutput)"},
        {"getContentBytesOutput__descr", "Number of bytes actually output to content body via the response output stream"},
        {"getContentBytesRead__descr", "Number of bytes read from request content body via the request input stream; does not include reads by getParameter*() APIs"},
        {"getContentCharsOutput__descr", "Number of characters actually output to content body via the response writer"},
        {"getContentCharsRead__descr", "Approximate number of characters read from request content body via the request reader; does not include reads by getParameter*() APIs"},
        {"getContentLength__descr", "Length of request body as specified in request headers"},
        {"getContentType__descr", "Content type of the request as specified in request headers"},
        {"getContextPath__descr", "Portion of the request URI that indicates the web application context of the request"},
        {"getContextRelativeRequestURI__descr", "RequestURI relative to the web application context path"},
        {"getCookieData__descr", "HTTP cookies"},
        {"getCookies__descr", "HTTP cookies"},
        {"getElapsedCpuSeconds__descr", "Elapsed CPU time of request thread during request"},
        {"getElapsedProcessCpuSeconds__descr", "Elapsed CPU time of overall servlet engine process during request; only meaningful if ServletRequestMonitorMBean's ProcessCpuTimeMonitoringEnabled attribute is true"},
        {"getElapsedSeconds__descr", "Elapsed time of request"},
        {"getElapsedUserSeconds__descr", "Elapsed CPU time executing in user mode for request thread during request"},
        {"getExceptionClass__descr", "Class name of exception thrown by request"},
        {"getExceptionMessage__descr", "Message of exception thrown by request"},
        {"getExceptionStackTrace__descr", "Stack trace of exception thrown by request"},
        {"getIECalls__descr", "IE calls recorded as occurring from request thread during request"},
        {"getIEElapsedSeconds__descr", "Elapsed time of IE calls recorded as occurring from request thread during request"},
        {"getId__descr", "Reference id of request"},
        {"getJNDICalls__descr", "JNDI calls recorded as occurring from request thread during request"},
        {"getJNDIElapsedSeconds__descr", "Elapsed time of JNDI calls recorded as occurring from request thread during request"},
        {"getMethod__descr", "Name of the HTTP method with which this request was made"},
        {"getPercentageOfElapsedTimeInIE__descr", "Percentage of elapsed request time spent in IE calls"},
        {"getPercentageOfElapsedTimeInJNDI__descr", "Percentage of elapsed request time spent in JNDI calls"},
        {"getPercentageOfElapsedTimeInRMI__descr", "Percentage of elapsed request time spent in RMI calls"},
        {"getPercentageOfElapsedTimeInSOAP__descr", "Percentage of elapsed request time spent in SOAP calls"},
        {"getPercentageOfProcessCpuTime__descr", "Request CPU time as a percent of servlet engine process during request time frame; only meaningful if ServletRequestMonitorMBean's ProcessCpuTimeMonitoringEnabled attribute is true"},
        {"getPercentageOfTotalCpuTime__descr", "Request CPU time as a percent of overall during request time frame"},
        {"getProcessPercentageOfTotalCpuTime__descr", "Servlet engine process CPU time as a percent of overall during request time frame; only meaningful if ServletRequestMonitorMBean's ProcessCpuTimeMonitoringEnabled attribute is true"},
        {"getProtocol__descr", "Name and version of the protocol the request uses"},
        {"getQueryString__descr", "Query string that is contained in the request URL after the path"},
        {"getRMICalls__descr", "RMI calls recorded as occurring from request thread during request"},
        {"getRMIElapsedSeconds__descr", "Elapsed time of RMI calls recorded as occurring from request thread during request"},
        {"getRemoteAddr__descr", "Internet Protocol (IP) address of the client that sent the request"},
        {"getRemoteUser__descr", "Login of the user making this request, if the user has been authenticated"},
        {"getRequestHeaderData__descr", "HTTP request headers"},
        {"getRequestHeaderNames__descr", "HTTP request header names"},
        {"getRequestHeaderValues__java_lang_String__descr", "Returns values for a specified HTTP request header"},
        {"getRequestHeaderValues__java_lang_String__param_0__descr", "Name of HTTP request header to retrieve values of"},
        {"getRequestHeaderValues__java_lang_String__param_0__name", "headerName"},
        {"getRequestHeaders__descr", "HTTP request headers"},
        {"getRequestParameterData__descr", "Servlet request parameters (contained in the query string and/or posted form data)"},
        {"getRequestParameterValues__java_lang_String__descr", "Returns values for a specified servlet request parameter"},
        {"getRequestParameterValues__java_lang_String__param_0__descr", "Name of servlet request parameter to retrieve values of"},
        {"getRequestParameterValues__java_lang_String__param_0__name", "paramName"},
        {"getRequestParameters__descr", "Servlet request parameters (contained in the query string and/or posted form data)"},
        {"getRequestURI__descr", "Part of this request's URL from the protocol name up to the query string in the first line of the HTTP request"},
        {"getRequestedSessionId__descr", "Session ID specified by the client; may not be the same as the ID of the actual session in use"},
        {"getResponseContentLength__descr", "Length of the content body in the response according to the HTTP Content-Length header or -1 if not set"},
        {"getResponseContentType__descr", "Content type of the response being sent to the client according to Content-Type header, if set"},
        {"getSOAPCalls__descr", "SOAP calls recorded as occurring from request thread during request"},
        {"getSOAPElapsedSeconds__descr", "Elapsed time of SOAP calls recorded as occurring from request thread during request"},
        {"getServletPath__descr", "Portion of the request URI that calls the servlet."},
        {"getSessionId__descr", "ID of session actually in use"},
        {"getStackTrace__descr", "Detailed information on the thread running this request (returns null after request has completed)"},
        {"getStartTime__descr", "Time application code started process request"},
        {"getStatusCode__descr", "HTTP status code returned; -1 if not known"},
        {"getStatusMessage__descr", "HTTP response status message"},
        {"getThreadId__descr", "Id of the thread in which the request is running"},
        {"getThreadName__descr", "Name of the thread in which the request is running"},
        {"getThrottledSeconds__descr", "Time for which request has been throttled"},
        {"getUncompressedBytesOutput__descr", "Number of bytes output to content body via the response output stream prior to compression"},
        {"getUserAgent__descr", "User-agent of client that sent the request"},
        {"getWaitedCount__descr", "Number of times request thread was in either WAITING or TIMED_WAITING state"},
        {"getWaitedSeconds__descr", "Time request thread spent in either WAITING or TIMED_WAITING state; -1 unless ThreadContentionMonitoringEnabled is set"},
        {"interrupt__descr", "If the request is not completed, interrupts its thread. WARNING: This is a somewhat drastic operation which may have side-effects."},
        {"isBeingThrottled__descr", "Whether the request is currently being throttled"},
        {"isCompleted__descr", "Whether request has been completed (with or without error)"},
        {"isError__descr", "Whether the request generated an error status code"},
        {"isOutputCompressed__descr", "Whether output is compressed by wt.servlet.CompressionFilter"},
        {"isRequestedSessionIdValid__descr", "Whether the requested session ID is still valid"},
        {"isResponseCommitted__descr", "Whether response (and its headers and response status code) has been committed yet or not"}
    };

    /**
     * This is the one abstract method of ListResourceBundle. The superclass calls it the first
     * time it needs a lookup or the key list, and copies the pairs into its own hash map, so the
     * rows' order has no effect on lookups. The rows here are kept in ASCII key order, with
     * uppercase before lowercase, which only makes them easier to scan.
     */
    @Override
    public Object[][] getContents() {
        // Returns the shared static table itself on every call. If two rows ever had the same key,
        // the later row would win, because the superclass fills its map with plain puts.
        return contents;
    }
}
