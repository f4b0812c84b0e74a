/*
 * Holds a fixed snapshot of servlet requests and exposes it as an MBean that reports counts,
 * averages, maxima and sorted listings over the set. A static factory builds the set and keeps
 * only those passed-in requests whose addReference call returns true. When the MBean starts, each
 * kept request is registered as its own child MBean under a name derived from the set's object
 * name, and the names are remembered so removeCompletedRequests and onStop can unregister them.
 * The object's own monitor guards the request list and the name map, and every method that reads
 * the list holds that monitor while doing so.
 */
package wt.servlet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

final class RequestSet extends SelfAwareMBean implements RequestSetMBean {

    /**
     * Divisor that turns nanoseconds into seconds, e.g. 2,500,000,000 ns / 1e9 = 2.5 s. It is a
     * double so the division is done in floating point.
     */
    private static final double NANOSECONDS_PER_SECOND = 1000000000d;

    private final ServletRequestMonitor servletRequestMonitor;
    private final long id;
    private final long creationTimeMillis;
    /**
     * Only the requests that accepted addReference at construction, held in an ArrayList so
     * removeCompletedRequests can drop entries through its iterator; guarded by this.
     */
    private final Collection<Request> requests;
    /**
     * Object names of the child request MBeans: onStart fills it, and removeCompletedRequests and
     * onStop empty it; guarded by this.
     */
    private final Map<Request, ObjectName> requestToObjectNameMap;

    /**
     * Lets callers skip the checked NotCompliantMBeanException that the constructor declares; it
     * is rethrown as an IllegalArgumentException with the original as its cause.
     */
    static RequestSet newRequestSet(ServletRequestMonitor servletRequestMonitor, long id, Collection<Request> requests) {
        try {
            return new RequestSet(servletRequestMonitor, id, requests);
        } catch (NotCompliantMBeanException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private RequestSet(ServletRequestMonitor servletRequestMonitor, long id, Collection<Request> requests) throws NotCompliantMBeanException {
        super(RequestSetMBean.class);
        this.servletRequestMonitor = servletRequestMonitor;
        this.id = id;
        List<Request> intermediateRequests = new ArrayList<Request>(requests.size());
        this.creationTimeMillis = System.currentTimeMillis();
        requests.forEach(request -> {
            // Requests whose addReference returns false are left out of every count and aggregate,
            // so getRequestCount can be smaller than the size of the collection passed in.
            if (request.addReference()) {
                intermediateRequests.add(request);
            }
        });
        this.requests = intermediateRequests;
        // Sized from the number of kept requests, since onStart puts exactly one entry per
        // request.
        this.requestToObjectNameMap = MBeanUtilities.newHashMap(intermediateRequests.size(), 0.75f);
    }

    @Override
    public String[][] getObjectNameSuffix() {
        // Adds the key RequestSet=RequestSet-<id> to the object name, so sets with different ids
        // get different names; onStart builds the child names from this one.
        return new String[][]{{"RequestSet", "RequestSet-" + id}};
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Timestamp getCreationTime() {
        return new Timestamp(creationTimeMillis);
    }

    @Override
    public synchronized int getRequestCount() {
        return requests.size();
    }

    /**
     * Counts requests that report isCompleted at the moment of the call; an empty set gives 0.
     */
    @Override
    public int getCompletedRequestCount() {
        int completedRequestCount = 0;
        synchronized (this) {
            for (Request request : requests) {
                if (request.isCompleted()) {
                    completedRequestCount++;
                }
            }
        }
        return completedRequestCount;
    }

    @Override
    public int getErrorCount() {
        int errorCount = 0;
        synchronized (this) {
            for (Request request : requests) {
                if (request.isError()) {
                    errorCount++;
                }
            }
        }
        return errorCount;
    }

    @Override
    public double getAverageRequestSeconds() {
        long sumOfNanoseconds = 0L;
        int requestsCount;
        synchronized (this) {
            for (Request request : requests) {
                sumOfNanoseconds += request.getElapsedNanos();
            }
            requestsCount = requests.size();
        }
        // The sum and the count are both read under the same lock. For example, 1e9, 2e9 and 3e9
        // ns give 6e9 / 3 = 2e9 ns = 2.0 s. With no requests both are 0, and the double division
        // yields NaN rather than throwing.
        return ((double) sumOfNanoseconds / (double) requestsCount) / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getLongestRequestSeconds() {
        // Starts from 0, so an empty set reports 0.0 and only a positive reading can become the
        // maximum.
        long longestRequestElapsedNanos = 0L;
        synchronized (this) {
            for (Request request : requests) {
                long requestElapsedNanos = request.getElapsedNanos();
                if (requestElapsedNanos > longestRequestElapsedNanos) {
                    longestRequestElapsedNanos = requestElapsedNanos;
                }
            }
        }
        return longestRequestElapsedNanos / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getAverageRequestCpuSeconds() {
        long sumOfNanoseconds = 0L;
        int requestsCount;
        synchronized (this) {
            for (Request request : requests) {
                sumOfNanoseconds += request.getElapsedCpuNanos();
            }
            requestsCount = requests.size();
        }
        // Same averaging as getAverageRequestSeconds but over CPU nanoseconds, so an empty set
        // again gives NaN.
        return ((double) sumOfNanoseconds / (double) requestsCount) / NANOSECONDS_PER_SECOND;
    }

    @Override
    public double getLongestRequestCpuSeconds() {
        long longestRequestElapsedCpuNanos = 0L;
        synchronized (this) {
            for (Request request : requests) {
                long requestElapsedCpuNanos = request.getElapsedCpuNanos();
                if (requestElapsedCpuNanos > longestRequestElapsedCpuNanos) {
                    longestRequestElapsedCpuNanos = requestElapsedCpuNanos;
                }
            }
        }
        return longestRequestElapsedCpuNanos / NANOSECONDS_PER_SECOND;
    }

    /**
     * @return a sorted set of all remote users in this request set
     */
    @Override
    public String[] getRemoteUsers() {
        // The TreeSet both drops duplicate names and sorts them in natural String order. Requests
        // with a null remote user are skipped, so the array can be shorter than the request count.
        TreeSet<String> distinctRemoteUsers = new TreeSet<String>();
        synchronized (this) {
            requests.forEach(request -> {
                String remoteUser = request.getRemoteUser();
                if (remoteUser != null) {
                    distinctRemoteUsers.add(remoteUser);
                }
            });
        }
        return distinctRemoteUsers.toArray(new String[distinctRemoteUsers.size()]);
    }

    /**
     * @return a sorted set of all distinct request URIs in this request set
     */
    @Override
    public String[] getRequestURIs() {
        TreeSet<String> distinctRequestURIs = new TreeSet<String>();
        synchronized (this) {
            // Repeated URIs collapse to a single entry, and the rest come out in natural String
            // order.
            requests.forEach(request -> distinctRequestURIs.add(request.getRequestURI()));
        }
        return distinctRequestURIs.toArray(new String[distinctRequestURIs.size()]);
    }

    @Override
    public String[] getRequestIdsByRequestTime() {
        // Elapsed nanoseconds are boxed as a Long so the key meets the Comparable bound.
        return getRequestIdsSortedByData(request -> Long.valueOf(request.getElapsedNanos()));
    }

    @Override
    public String[] getRequestIdsByCpuTime() {
        return getRequestIdsSortedByData(request -> Long.valueOf(request.getElapsedCpuNanos()));
    }

    @Override
    public String[] getRequestIdsByPercentageCpuTime() {
        return getRequestIdsSortedByData(Request::getPercentageOfTotalCpuTime);
    }

    /**
     * Pairs every request with its sort key while holding the lock, so all keys come from one view
     * of the list. The sort then runs outside the lock, on this private ArrayList.
     */
    private <T extends Comparable<? super T>> String[] getRequestIdsSortedByData(RequestDataGetter<T> requestDataGetter) {
        ArrayList<ComparableRequest<T>> comparableRequests;
        synchronized (this) {
            comparableRequests = new ArrayList<ComparableRequest<T>>(requests.size());
            requests.forEach(request -> comparableRequests.add(new ComparableRequest<T>(request, requestDataGetter.get(request))));
        }
        return sortAndReturnAsStrings(comparableRequests);
    }

    /**
     * Orders by the key alone, and its toString gives the request id, which is what
     * sortAndReturnAsStrings puts in the array.
     */
    private static class ComparableRequest<T extends Comparable<? super T>> implements Comparable<ComparableRequest<T>> {

        private final Request request;
        private final T comparable;

        ComparableRequest(Request request, T comparable) {
            this.request = request;
            this.comparable = comparable;
        }

        @Override
        public int compareTo(ComparableRequest<T> other) {
            // Keys 5, 9 and 2 therefore come out as 9, 5, 2. Equal keys compare as 0, and
            // Collections.sort, being stable, keeps them in list order.
            return other.comparable.compareTo(this.comparable); // reverse order so the largest value comes first
        }

        @Override
        public String toString() {
            return request.getId();
        }
    }

    private static interface RequestDataGetter<T> {

        T get(Request request);
    }

    /**
     * Sorts the list in place, then maps each element through toString; for ComparableRequest
     * elements that gives request ids ordered by key.
     */
    private static <T extends Comparable<? super T>> String[] sortAndReturnAsStrings(List<T> comparables) {
        Collections.sort(comparables);
        int size = comparables.size();
        String[] array = new String[size];
        for (int i = 0; i < size; i++) {
            array[i] = comparables.get(i).toString();
        }
        return array;
    }

    @Override
    public synchronized void removeCompletedRequests() {
        for (Iterator iterator = requests.iterator(); iterator.hasNext();) {
            Request request = (Request) iterator.next();
            if (request.isCompleted()) {
                // The name-map entry is removed first and its object name passed for
                // unregistration, then Iterator.remove drops the request from the list in the same
                // pass.
                MBeanRegistry.unregisterMBean(requestToObjectNameMap.remove(request));
                iterator.remove();
            }
        }
    }

    @Override
    public void remove() {
        // Leaves the request list alone and hands this set's id to the owning monitor to release.
        servletRequestMonitor.releaseCapturedRequestSet(getId());
    }

    @Override
    protected synchronized void onStart() {
        super.onStart();
        requests.forEach(request -> {
            // Each child name appends request=Request-<id> to this set's object name, and the name
            // that registration returns is stored for later unregistration.
            requestToObjectNameMap.put(request, MBeanRegistry.registerMBean(request, MBeanRegistry.getPostfixedObjectNameString(getObjectName(), new String[][]{{"request", "Request-" + request.getId()}})));
        });
    }

    @Override
    protected synchronized void onStop() {
        // Unregisters every child recorded in the map and clears the map before super.onStop, so a
        // later onStart begins with an empty map.
        requestToObjectNameMap.values().forEach(MBeanRegistry::unregisterMBean);
        requestToObjectNameMap.clear();
        super.onStop();
    }
}
