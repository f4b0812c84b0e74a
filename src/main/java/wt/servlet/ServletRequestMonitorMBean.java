/*
 * Declares the JMX management interface for monitoring servlet requests. It combines read-write
 * tuning attributes (encoding, time thresholds, request logging format, throttling, response
 * headers, registered request listeners) with operations that act on requests in flight:
 * interrupting them, capturing them into numbered sets, emailing them, querying their attributes
 * and logging them. Each attribute and operation takes effect only through whatever class
 * implements it.
 */
package wt.servlet;

import java.util.Map;

import javax.management.MBeanInfo;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.DeluxeStatsMonitorMBean;
import wt.jmx.core.mbeans.RawStatisticsProviderMBean;

/**
 * Extending both parent interfaces merges their attributes and operations into this one management
 * view; logRawStatistics below is the logging counterpart of the raw statistics parent.
 */
public interface ServletRequestMonitorMBean extends DeluxeStatsMonitorMBean, RawStatisticsProviderMBean {

    /**
     * Kept as an interface constant so implementors and clients share one spelling of the header
     * name. Its name matches the add-request-id response header setting further down.
     */
    String REQUEST_ID_HEADER_NAME = "PTC-Request-Id";

    /**
     * Built from this interface's fully qualified name plus a fixed suffix, so the type is this
     * interface's qualified name followed by ".maxAverageActiveRequestsThreshold.exceeded". A
     * notification filter must match that whole string.
     */
    String MAX_ACTIVE_REQUESTS_NOTIF_TYPE = ServletRequestMonitorMBean.class.getName() + ".maxAverageActiveRequestsThreshold.exceeded";


    /**
     * Under standard MBean naming, each get/set or is/set pair becomes a read-write attribute. A
     * getter with no setter, such as getActiveRequests or getRequestLoggerName, is read-only.
     */
    String getRequestCharacterEncoding();
    void setRequestCharacterEncoding(String requestCharacterEncoding);

    int getActiveRequests();

    int getMaxAverageActiveRequestsThreshold();
    void setMaxAverageActiveRequestsThreshold(int count);

    double getRequestTimeWarnThreshold();
    void setRequestTimeWarnThreshold(double requestTimeWarnThreshold);

    double getVeryLongRequestTimeThreshold();
    void setVeryLongRequestTimeThreshold(double veryLongRequestTimeThreshold);

    int getVeryLongRequestTimeCheckIntervalSeconds();
    void setVeryLongRequestTimeCheckIntervalSeconds(int intervalSeconds);


    String getRequestLoggerName();
    
    String getRequestLoggerLevel();
    void setRequestLoggerLevel(String requestLoggerLevel);

    String getRequestLoggerOutputAttributes();
    void setRequestLoggerOutputAttributes(String requestLoggerOutputAttributes);
    /**
     * Lists the values offered for the output attributes setting just above.
     */
    String[] getRequestLoggerOutputAttributesSupported();

    boolean isRequestLoggerUseShortFormat();
    void setRequestLoggerUseShortFormat(boolean requestLoggerUseShortFormat);

    boolean isRequestLoggerMultiLineFormat();
    void setRequestLoggerMultiLineFormat(boolean requestLoggerMultiLineFormat);

    String getRequestLoggerSeparatorString();
    void setRequestLoggerSeparatorString(String requestLoggerSeparatorString);

    String getRequestLoggerFormatString();
    void setRequestLoggerFormatString(String requestLoggerFormatString);


    boolean isRequestRegistrationEnabled();
    void setRequestRegistrationEnabled(boolean requestRegistrationEnabled);

    boolean isProcessCpuTimeMonitoringEnabled();
    void setProcessCpuTimeMonitoringEnabled(boolean processCpuTimeMonitoringEnabled);

    String getRequestXsltStylesheet();
    void setRequestXsltStylesheet(String requestXsltStylesheet);


    boolean isHaltJvmOnVirtualMachineError();
    void setHaltJvmOnVirtualMachineError(boolean haltJvmOnVirtualMachineError);


    int getSamplingIntervalSeconds();
    void setSamplingIntervalSeconds(int samplingIntervalSeconds);

    
    int getThrottleMaxConcurrency();
    void setThrottleMaxConcurrency(int throttleMaxConcurrency);

    boolean isThrottleFair();
    void setThrottleFair(boolean throttleFair);

    int getThrottledRequests();

    long getThrottleTimeoutSeconds();
    void setThrottleTimeoutSeconds(long throttleTimeoutSeconds);

    String getThrottleExcludesPattern();
    void setThrottleExcludesPattern(String throttleExcludesPattern);


    MBeanInfo getRequestMBeanInfo();


    boolean isAddRequestIdResponseHeader();
    void setAddRequestIdResponseHeader(boolean addRequestIdResponseHeader);

    boolean isAddXFrameOptionsResponseHeader();
    void setAddXFrameOptionsResponseHeader(boolean addXFrameOptionsResponseHeader);


    Map getRequestListeners();
    /**
     * Takes a raw Map, and the setter may throw any checked exception, so JMX clients must handle
     * a generic failure.
     */
    void setRequestListeners(Map requestListeners) throws Exception;

    String[] getRequestListenerNames();

    TabularData getRequestListenerData() throws OpenDataException;

    /**
     * Its checked exceptions are those of loading a class by name and instantiating it
     * reflectively. A wrong, abstract or inaccessible class name therefore fails at the call.
     */
    @MBeanOperationImpact(javax.management.MBeanOperationInfo.ACTION) void addRequestListener(String name, String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException;

    @MBeanOperationImpact(javax.management.MBeanOperationInfo.ACTION) void removeRequestListener(String name);


    /**
     * Impact ACTION marks operations that change state, and INFO marks ones that only report,
     * following the MBeanOperationInfo constants they pass.
     */
    @MBeanOperationImpact(javax.management.MBeanOperationInfo.ACTION) void interrupt(String requestId);

    /**
     * Both capture operations return a long, the same type as the set id taken by
     * releaseCapturedRequestSet and getRequestSetObjectName.
     */
    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) long captureActiveRequest(String requestId);

    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) long captureActiveRequests();

    @MBeanOperationImpact(javax.management.MBeanOperationInfo.ACTION) void releaseCapturedRequests();

    @MBeanOperationImpact(javax.management.MBeanOperationInfo.ACTION) void releaseCapturedRequestSet(long setId);

    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) javax.management.ObjectName getRequestSetObjectName(long setId);


    /**
     * Tagged INFO even though it sends mail, since it changes no monitor state.
     */
    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) void emailActiveRequests(String recipient, String subject, boolean compress) throws Exception;


    /**
     * The overloads differ only in selection: all active requests, those past an elapsed-seconds
     * threshold, or those accepted by a filter. Each returns one AttributeList per request.
     */
    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) javax.management.AttributeList[] getActiveRequestAttributes(String[] attrNames);


    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) javax.management.AttributeList[] getActiveRequestAttributes(String[] attrNames, double elapsedSecondsThreshold);


    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) javax.management.AttributeList[] getActiveRequestAttributes(String[] attrNames, RequestMBeanFilter requestFilter);


    /**
     * Unlike the overloads above, this targets one request by id and returns a single
     * AttributeList.
     */
    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) javax.management.AttributeList getActiveRequestAttributes(String requestId, String[] attrNames);



    /**
     * These logging overloads select requests in the same three ways as
     * getActiveRequestAttributes.
     */
    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) void logActiveRequests();

    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) void logActiveRequests(double elapsedSecondsThreshold);

    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) void logActiveRequests(RequestMBeanFilter requestFilter);


    @MBeanOperationImpact(javax.management.MBeanOperationInfo.INFO) void logRawStatistics();

}
