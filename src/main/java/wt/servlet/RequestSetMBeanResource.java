/*
 * Supplies English descriptions for the request-set MBean and its members as a ListResourceBundle,
 * using the same member-name-plus-__descr key scheme; its empty locale subclasses fall back to it.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class RequestSetMBeanResource extends ListResourceBundle {

    /**
     * One row for each of the 16 members declared in RequestSetMBean, plus RequestSetMBean__descr
     * for the bean itself. None of these operations take parameters, so there are no __param_
     * rows.
     */
    static final Object[][] contents = {
        {"RequestSetMBean__descr", "Set of servlet requests and aggregate data thereon"},
        {"getAverageRequestCpuSeconds__descr", "Average CPU seconds consumed by each request"},
        {"getAverageRequestSeconds__descr", "Average requests duration in seconds"},
        {"getCompletedRequestCount__descr", "Number of completed requests in this set"},
        {"getCreationTime__descr", "Time at which this request set was created."},
        {"getErrorCount__descr", "Number of requests in this set that encountered an error"},
        {"getId__descr", "Id of request set; unique within a ServletRequestMonitorMBean"},
        {"getLongestRequestCpuSeconds__descr", "Most CPU seconds consumed by any request"},
        {"getLongestRequestSeconds__descr", "Longest request duration in seconds"},
        {"getRemoteUsers__descr", "Remote users of the requests"},
        {"getRequestCount__descr", "Number of requests in this set"},
        {"getRequestIdsByCpuTime__descr", "List of request ids in order of decreasing CPU time"},
        {"getRequestIdsByPercentageCpuTime__descr", "List of request ids in order of decreasing percentage CPU time consumed"},
        {"getRequestIdsByRequestTime__descr", "List of request ids in order of decreasing request duration"},
        {"getRequestURIs__descr", "Request URIs of the requests"},
        {"removeCompletedRequests__descr", "Remove all completed requests from the set"},
        {"remove__descr", "Remove this request set"}
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
