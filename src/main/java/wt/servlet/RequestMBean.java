package wt.servlet;

import java.io.IOException;
import java.sql.Timestamp;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import org.xml.sax.SAXException;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * This MBean records data about a servlet request.
 */
public
interface RequestMBean
{


    // access request state //

    /**
     * Gets the ID for this request.
     */
    String getId();

    /**
     * Gets thread id.
     */
    long getThreadId();

    /**
     * Gets the request thread's name.
     */
    String getThreadName();

    /**
     * Gets the time at which this request was received.
     */
    Timestamp getStartTime();

    /**
     * @return the Internet Protocol (IP) address of the client that sent the request
     */
    String getRemoteAddr();

    /**
     * @return {@code User-Agent} header or null if header NOT present
     */
    String getUserAgent();


    /**
     * Get the name and version of the protocol the request uses in the form
     * <code>protocol/majorVersion.minorVersion</code>, for example,
     * HTTP/1.1.
     *
     * @return  a <code>java.lang.String</code> containing the protocol
     *          name and version number
     */
    String getProtocol();


    /**
     * Gets the string name of authentication type.
     */
    String getAuthType();

    /**
     * Gets the length in bytes of the request's HTTP body.
     */
    long getContentLength();

    /**
     * Gets the content type of the request.
     */
    String getContentType();

    /**
     * Gets current authenticated user or null if there is no authenticated user.
     */
    String getRemoteUser();


    // request //

    /**
     * Gets the HTTP Method used.
     */
    String getMethod();

    /**
     * Gets the query string received in the request.
     */
    String getQueryString();

    /**
     * Gets the request URI.
     */
    String getRequestURI();

    /**
     * Under JMX standard MBean rules, each getX or isX method in this interface is exposed as a
     * read-only attribute named X. Renaming a method therefore renames the attribute that
     * management clients see.
     */
    String getContextPath();

    /**
     * Gets the request URI relative to the context path, for example, <code>/foo/bar.jsp</code>.
     *
     */
    String getContextRelativeRequestURI();

    /**
     * Gets the servlet path portion of the request.
     */
    String getServletPath();


    /**
     * Gets the session ID claimed by the client.  This may or may not
     * correspond to an active session.
     */
    String getRequestedSessionId();

    /**
     * Tests whether the session ID included with this request corresponds
     * to an active session.
     */
    boolean isRequestedSessionIdValid();

    String getSessionId();



    // statistics //

    /**
     * Average number of requests for which this request has been active, as determined from polling.
     */
    double getAverageActiveRequests();

    /**
     * Gets the elapsed time since this request was received.
     */
    double getElapsedSeconds();


    /**
     * Tests whether the request is being throttled.
     */
    boolean isBeingThrottled();

    /**
     * Gets the time, in seconds, this request has been throttled.
     */
    double getThrottledSeconds();


    /**
     * Gets the elapsed cpu time spent, in seconds, executing in this request.
     */
    double getElapsedProcessCpuSeconds();

    /**
     * Gets the elapsed cpu time spent, in seconds, executing in this request.
     */
    double getElapsedCpuSeconds();

    /**
     * Gets the elapsed user time spent, in seconds, executing in this request.
     */
    double getElapsedUserSeconds();

    /**
     * Gets the number of times the request thread waited.
     */
    long getWaitedCount();

    /**
     * Gets the number of seconds the request thread waited.
     */
    double getWaitedSeconds();

    /**
     * Gets the number of times the thread was blocked waiting for other threads
     * @return count of times thread was blocked since the request was created
     */
    long getBlockedCount();

    /**
     * Gets the number of seconds this request was blocked.
     */
    double getBlockedSeconds();


    long getBytesAllocated();


    /**
     * The attribute name follows the method name exactly, so it is "RMICalls", capitals included.
     */
    long getRMICalls();

    /**
     * Gets the elapsed time, in seconds, spent in RMI calls made by this request.
     */
    double getRMIElapsedSeconds();


    /**
     * Percentage of the request's elapsed time spent inside RMI calls.
     */
    double getPercentageOfElapsedTimeInRMI();


    long getIECalls();


    /**
     * Gets the elapsed time, in seconds, spent in IE calls made by this request.
     */
    double getIEElapsedSeconds();

    double getPercentageOfElapsedTimeInIE();


    /**
     * Exposed as attributes "SOAPCalls" and "JNDICalls"; the same naming rule applies to the
     * elapsed-time and percentage getters below.
     */
    long getSOAPCalls();
    long getJNDICalls();

    double getSOAPElapsedSeconds();
    double getJNDIElapsedSeconds();


    double getPercentageOfElapsedTimeInSOAP();
    double getPercentageOfElapsedTimeInJNDI();




    double getPercentageOfTotalCpuTime();

    double getProcessPercentageOfTotalCpuTime();

    double getPercentageOfProcessCpuTime();

    /**
     * @return class or instance where request is currently blocked
     */
    String getBlockingCallTarget();

    /**
     * @return id of the blocked call.
     */
    String getBlockingCallId();

    /**
     * @return information about the blocking call
     */
    javax.management.openmbean.CompositeData getBlockingCallInfo()
    throws javax.management.openmbean.OpenDataException;


    /**
     * Tests whether or not this request has been completed.
     */
    boolean isCompleted();


    // request parameters //

    /**
     * @return raw query parameters and values
     * @see #getQueryString()
     */
    String[] getRequestParameters();

    /**
     * @return request parameter data
     * @see #getQueryString()
     */
    javax.management.openmbean.TabularData getRequestParameterData() throws javax.management.openmbean.OpenDataException;

    String[] getRequestHeaderNames();

    String[] getRequestHeaders();

    /**
     * Open types such as TabularData can be read by generic JMX clients without these classes.
     * Building the value may throw OpenDataException.
     */
    javax.management.openmbean.TabularData getRequestHeaderData()
    throws javax.management.openmbean.OpenDataException;


    // cookies //

    /**
     * @return the request's cookies as strings
     */
    String[] getCookies();

    /**
     * @return composite array of cookies
     * @see #getCookies()
     */
    javax.management.openmbean.CompositeData[] getCookieData()
    throws javax.management.openmbean.OpenDataException;

    // response //


    /**
     * @return HTTP status code
     */
    int getStatusCode();

    /**
     * @return status message
     */
    String getStatusMessage();


    /**
     * Gets number of bytes read from the HTTP body.
     */
    long getContentBytesRead();

    /**
     * Gets number of chars read from a reader from the HTTP body.
     */
    long getContentCharsRead();



    /**
     * Gets the content length of the response.
     */
    long getResponseContentLength();

    /**
     * Gets the number of content-body bytes written by the server.
     */
    long getContentBytesOutput();

    /**
     * Returns the number of content-body characters written by the server.
     */
    long getContentCharsOutput();

    /**
     * @return true if response output is compressed
     */
    boolean isOutputCompressed();

    /**
     * @return number of bytes output before compression
     */
    long getUncompressedBytesOutput();

    double getCompressionRatioAsPercent();

    /**
     * A boolean "is" getter, so JMX exposes it as attribute "ResponseCommitted".
     */
    boolean isResponseCommitted();
    /**
     * @return the response content type, or null if no content type has been set
     */
    String getResponseContentType();


    boolean isError();

    String getExceptionClass();

    String getExceptionMessage();

    String[] getExceptionStackTrace();

    /**
     * As a getter, this is read as attribute "StackTrace". dumpStackTrace below is not a getter,
     * so JMX exposes it as an operation instead.
     */
    String[] getStackTrace();

    /**
     * Dumps the request thread's stack trace.
     */
    @MBeanOperationImpact(0)
    String[] dumpStackTrace();

    /**
     * E-mails the request thread's stack trace.
     */
    @MBeanOperationImpact(0)
    void emailStackTrace(String to, String subject)
        throws java.io.IOException, org.xml.sax.SAXException;


    /**
     * @return values for a request parameter or null if there is no parameter with the supplied name.
     */
    @MBeanOperationImpact(0)
    String[] getRequestParameterValues(String paramName);

    /**
     * @return all the values of the specified request header or null if there are no such headers.
     */
    @MBeanOperationImpact(0)
    String[] getRequestHeaderValues(String headerName);


    /**
     * Interrupts this request.
     */
    @MBeanOperationImpact(1)
    void interrupt();

} // interface
