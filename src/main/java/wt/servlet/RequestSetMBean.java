package wt.servlet;

import java.sql.Timestamp;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * Management interface exposed by RequestSet. The two operations are marked ACTION because they
 * remove requests or the set itself.
 */
public interface RequestSetMBean extends SelfEmailingMBean {

    long getId();

    Timestamp getCreationTime();

    int getRequestCount();

    int getCompletedRequestCount();

    int getErrorCount();

    /**
     * @return a sorted set of all remote users in this request set
     */
    String[] getRemoteUsers();

    /**
     * @return a sorted set of all distinct request URIs in this request set
     */
    String[] getRequestURIs();

    double getAverageRequestSeconds();

    double getLongestRequestSeconds();

    double getAverageRequestCpuSeconds();

    double getLongestRequestCpuSeconds();

    String[] getRequestIdsByRequestTime();

    String[] getRequestIdsByCpuTime();

    String[] getRequestIdsByPercentageCpuTime();

    /**
     * Unregisters and drops only the completed requests; running ones stay.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void removeCompletedRequests();

    /**
     * Discards the whole set via its monitor.
     */
    @MBeanOperationImpact(MBeanOperationInfo.ACTION)
    void remove();
}
