/*
 * Collects timing statistics for completed servlet requests, grouped by URI, and exposes them over
 * JMX as open-type composite data, as text lines and as log4j events. Each completed request is
 * keyed by the first grouping regex it matches, or by its raw URI if none match. The request
 * becomes a one-request BucketData, which is merged into a concurrent map inside the current Data
 * period. Request threads merge while holding the shared read lock, and resetData takes the
 * exclusive write lock only to swap in a fresh Data, so no merge is in progress at the swap.
 * Reports copy each bucket into a StatsDataBucket, sort them in a TreeMap, derive averages and
 * percentages, and then format them. A periodic task started in onStart and stopped in onStop can
 * call resetData at a configurable interval.
 */
package wt.servlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.ContextListener;
import wt.jmx.core.mbeans.mbeansResource;
import wt.log4j.LogR;
import wt.method.jmx.MSStats;

/**
 * Registered as a ContextListener of RequestMBean; started() records nothing, and only completed()
 * adds data.
 */
public final class RequestHistogrammer
    extends SelfAwareMBean
    implements ContextListener<RequestMBean>, RequestHistogrammerMBean
{
    /**
     * Prefix for both logger names and for the names of every open type built in the static
     * initializer.
     */
    private static final String CLASSNAME = RequestHistogrammer.class.getName();
    /**
     * Passed as the fully qualified logger class in each hand-built LoggingEvent, which log4j uses
     * to find the caller frame for location information.
     */
    private static final String LOGGER_CLASSNAME = Logger.class.getName();
    
    /**
     * Package-visible bundle for every formatted text line and for most open-type descriptions;
     * looked up by key, so a missing key throws MissingResourceException.
     */
    static final ResourceBundle RESOURCE = ResourceBundle.getBundle (servletResource.class.getName());
    /**
     * Used only for the startTime, endTime and elapsedSeconds descriptions of STATS_DATA_TYPE.
     */
    private static final ResourceBundle MB_RESOURCE = ResourceBundle.getBundle (mbeansResource.class.getName());
    
    /**
     * Work unit the periodic task runs; each run closes the current period through resetData.
     */
    private final class ResetDataTask
        implements Runnable
    {
        public final void run() {
            resetData();
        }
    }
    
    /**
     * createTask supplies a fresh ResetDataTask; the interval is read and written through the
     * AutoResetIntervalSeconds attribute, and the task is started and stopped by the lifecycle
     * hooks.
     */
    private final PeriodicTaskSupport resetDataTask
        = new PeriodicTaskSupport() {
            protected final Runnable createTask() {
                return new ResetDataTask();
            }
        };
    
    /**
     * The name appears in the ObjectName suffix and in both logger names, so name "foo" gives
     * CLASSNAME + ".foo" and CLASSNAME + ".structuredData.foo", whose levels can be set
     * separately.
     */
    public RequestHistogrammer (String name)
        throws NotCompliantMBeanException
    {
        super (RequestHistogrammerMBean.class);
        
        this.name = name;
        
        logger = LogR.getLogger(CLASSNAME + '.' + name);
        structuredLogger = LogR.getLogger (CLASSNAME + ".structuredData." + name);
    }

    /**
     * Key/value pairs for the ObjectName suffix, in order: grouping=Listeners, then name=<name>.
     */
    public String[][] getObjectNameSuffix()
    {
        return (new String[][] {
            {"grouping", "Listeners"},
            {"name", name}
        });
    }
    
    /**
     * getData is declared to return plain CompositeData, so the generated MBeanInfo is patched to
     * describe the "Data" attribute with the full STATS_DATA_TYPE structure.
     */
    protected MBeanInfo createMBeanInfo (final MBeanInfo openInfo)
    {
        return (MBeanUtilities.fixOpenMBeanAttrInfo (super.createMBeanInfo (openInfo),
                                                     Collections.singletonMap ("Data", STATS_DATA_TYPE)));
    }

    /**
     * The superclass starts first and then the auto-reset task; onStop undoes these in reverse
     * order.
     */
    protected void onStart()
    {
        super.onStart();
        resetDataTask.start();
    }
	
    protected void onStop()
    {
        resetDataTask.stop();
        super.onStop();
    }
	
    public String getName()
    {
        return (name);
    }
    
	/**
	 * Delegated to the periodic task; this class keeps no copy of the interval.
	 */
	public int getAutoResetIntervalSeconds()
	{
		return (resetDataTask.getTaskIntervalSeconds());
	}
	
	public void setAutoResetIntervalSeconds (int seconds)
    {
        resetDataTask.setTaskIntervalSeconds (seconds);
    }
	
    public boolean isLogOnReset()
    {
        return (logOnReset);
    }
    
    /**
     * Stored in a volatile field; resetData reads it once into a local so that a single reset acts
     * on a single value.
     */
    public void setLogOnReset (boolean newLogOnReset)
    {
        logOnReset = newLogOnReset;
    }
    
    public String getLoggerName()
    {
        return (logger.getName());
    }
    
    public String getStructuredDataLoggerName()
    {
        return (structuredLogger.getName());
    }
    
    /**
     * Reports the running period up to now without resetting it. Merges keep going while the
     * buckets are copied, so different buckets may reflect slightly different moments, though each
     * bucket is copied whole.
     */
    public CompositeData getData()
        throws OpenDataException
    {
        return ((new StatsData (data)).getCompositeData());
    }
    
    /**
     * Same snapshot as getData, rendered as localized lines.
     */
    public String[] getDataAsStrings()
    {
        return ((new StatsData (data)).getDataAsStrings());
    }
	
    /**
     * An empty list yields null rather than an empty array.
     */
    public String[] getURIGroupingExpressions()
    {
        final Collection coll = getURIGroupingExpressionsColl();
        
        return (coll.isEmpty()  ?  null  :  (String[])coll.toArray (new String[coll.size()]));
    }
    
    /**
     * The expression is compiled before the lock is taken, so an invalid regex throws
     * PatternSyntaxException and leaves the list unchanged. Appended patterns are tried last,
     * since the first match wins. Duplicates are not checked.
     */
    public void addURIGroupingExpression (final String expression)
    {
        final RequestPattern reqPattern = new RequestPattern (expression);
        
        synchronized (this) {
            requestGroupingPatterns.add (reqPattern);
        }
    }
    
    /**
     * Inserting at a lower index gives the pattern earlier matching precedence; an out-of-range
     * index throws IndexOutOfBoundsException from the list.
     */
    public void addURIGroupingExpression (int index, final String expression)
    {
        final RequestPattern reqPattern = new RequestPattern (expression);
        
        synchronized (this) {
            requestGroupingPatterns.add (index, reqPattern);
        }
    }
    
    /**
     * Removal goes through RequestPattern.equals, which compares source text. The argument must
     * compile and equal a stored expression exactly, and only the first equal entry is removed.
     */
    public void removeURIGroupingExpression (final String expression)
    {
        final RequestPattern reqPattern = new RequestPattern (expression);
        
        synchronized (this) {
            requestGroupingPatterns.remove (reqPattern);
        }
    }
    
    /**
     * Closes the current period and starts a new one. The new Data's start time also serves as the
     * end of the old period, so consecutive periods meet with no gap: if the old period began at
     * nanoTime t0 and newData was made at t1, the report covers t1 - t0.
     */
    public void resetData()
    {
        final Data oldData;
        final long oldDataNanoTime;
        
        // The write lock waits for every completed() call holding the read lock, so once it is
        // released no thread is still merging into oldData and its totals are final.
        masterDataResetLock.lock();
        
        try {
            oldData = data;
            
            final Data newData = new Data();
            
            data = newData;
            oldDataNanoTime = newData.nanoTime;
        }
        finally {
            masterDataResetLock.unlock();
        }
        
        // A snapshot of the volatile flag plus a single level check, so both decisions below rest
        // on the same values.
        final boolean logOnReset = this.logOnReset;
        final boolean structDataLogEnabled = structuredLogger.isInfoEnabled();
        
        // The old period's report is built only when some output will consume it; otherwise
        // oldData is dropped.
        if (logOnReset  ||  structDataLogEnabled) {
            // Built outside the lock, so formatting a large report does not hold up request
            // threads. The end time is the swap instant rather than the current time.
            final StatsData sdata = new StatsData (oldData, oldDataNanoTime);
            
            if (structDataLogEnabled) {
                sdata.logStructuredData();
            }
            // The text is the report lines joined by the platform line separator, starting with a
            // separator so the block begins on its own line.
            if (logOnReset) {
                // The event goes straight to the appenders, bypassing the logger's level check
                logger.callAppenders
                    (new LoggingEvent
                        (LOGGER_CLASSNAME,
                         logger,
                         Level.INFO,
                         getLineSeparatedString (sdata.getDataAsStrings()),
                         null))
                ;
            }
        }
    }
    
    //------------------
    // ContextListener
    //------------------
	
    public void started (RequestMBean serviceRequest) {}
	
    /**
     * The bucket key (regex matching) and the per-request figures are computed before locking, so
     * the shared read lock is held only for the map update. Many request threads can hold it at
     * once, and only resetData excludes them.
     */
    public void completed (RequestMBean serviceRequest) 
    {
        final HistoBucket bucket = new HistoBucket (serviceRequest);
        final BucketData rqData = new BucketData (serviceRequest);
        
        masterDataUpdateLock.lock();
        
        try {
            // The get finds an existing bucket without an insert attempt. If two threads race to
            // create the same bucket, putIfAbsent returns the winner's entry and the loser merges
            // into it, so no request is lost.
            BucketData bucketData = data.histoData.get (bucket);
            
            // When putIfAbsent inserts rqData it returns null, and rqData itself becomes the
            // bucket with nothing to merge.
            if (bucketData == null) {
                bucketData = data.histoData.putIfAbsent (bucket, rqData);
            }
            if (bucketData != null) {
                // The bucket already existed, so merge this request's data into it
                bucketData.addDataFrom (rqData);
            }
        }
        finally {
            masterDataUpdateLock.unlock();
        }
    }
	
    /**
     * CopyOnWriteArrayList.forEach walks a snapshot, so this returns a consistent copy of the
     * expressions in matching order even while the list is being changed.
     */
    public Collection<String> getURIGroupingExpressionsColl()
    {
        final ArrayList<String> strings = new ArrayList (requestGroupingPatterns.size());
        
        requestGroupingPatterns.forEach (e -> strings.add (e.expression));
        
        return (strings);
    }
    
    /**
     * Replaces the whole list in the given order; a null argument empties it. Every string is
     * compiled before the lock is taken, so one invalid regex throws and changes nothing.
     */
    public void setURIGroupingExpressionsColl (final Collection<String> strings)
    {
        if (strings != null) {
            final ArrayList<RequestPattern> patterns = new ArrayList (strings.size());
            
            strings.forEach (s -> patterns.add (new RequestPattern (s)));
            
            synchronized (this) {
                // New patterns are prepended and the old tail is cut off, rather than clearing and
                // re-adding, so concurrent matchers never see an empty list. For example, old
                // [a,b] and new [c] go [c,a,b] then [c], and c is tried first in both states.
                requestGroupingPatterns.addAll (0, patterns);
                requestGroupingPatterns.subList (patterns.size(), requestGroupingPatterns.size()).clear();
            }
        }
        else {
            synchronized (this) {
                requestGroupingPatterns.clear();
            }
        }
    }
    
    //----------
    // Private
    //----------
    
    private static final class RequestPattern
    {
        /**
         * Used with matches(), so the whole URI (or URI plus query) must match, not a substring.
         */
        final Pattern pattern;
        /**
         * Taken from Pattern.toString, which returns the source regex; it is the identity used for
         * equality and in bucket keys.
         */
        final String  expression;
        /**
         * True when the regex text holds a backslash followed by '?', an escaped literal question
         * mark. Such a pattern is matched against "uri?query"; for example, /app/x\?id=.* matches
         * "/app/x?id=5".
         */
        final boolean includeQueryString;
        
        RequestPattern (final String expression)
        {
            this (Pattern.compile (expression));
        }
        
        RequestPattern (final Pattern pattern)
        {
            this.pattern = pattern;
            
            final String re = pattern.toString();
            
            this.expression = re;
            this.includeQueryString = (re.contains ("\\?"));            
        }
        
        /**
         * Equality and hashCode both rest on the source text alone, which is what lets
         * removeURIGroupingExpression find an entry from a freshly compiled copy.
         */
        public boolean equals (final Object other)
        {
            if (other == this) {
                return (true);
            }
            else if (!(other instanceof RequestPattern)) {
                return (false);
            }
            
            final RequestPattern rp = (RequestPattern)other;
            
            return (expression.equals (rp.expression));
        }
        
        public int hashCode()
        {
            return (expression.hashCode());
        }
    }
    
    /**
     * Patterns are tried in list order and the first match wins. A match returns its expression
     * plus " [RE]", which keeps regex keys apart from raw URIs. With no match the raw URI is
     * returned, so each distinct unmatched URI gets its own bucket.
     */
    private String getMatchingRequestPatternExpression (final String requestURI,
                                                        final String queryString)
    {
        String queryField = null;
        
        for (final RequestPattern requestPattern : requestGroupingPatterns) {
            final String requestField;
            
            if (requestPattern.includeQueryString) {
                // The combined field is built at most once per call and only if some pattern needs
                // it; a null query string is appended as the text "null".
                if (queryField == null) {
                    queryField = requestURI + '?' + queryString;
                }
                requestField = queryField;
            }
            else {
                requestField = requestURI;
            }
            if (requestPattern.pattern.matcher(requestField).matches()) {
                return (requestPattern.expression + " [RE]");
            }
        }
        
        return (requestURI);
    }
    
    /**
     * One reporting period. nanoTime is its monotonic start, and histoData holds one entry per
     * bucket key, created with capacity 128 and load factor 0.5.
     */
    private static final class Data 
    {
        final long nanoTime;
        final ConcurrentHashMap<HistoBucket,BucketData> histoData;
        
        Data()
        {
            nanoTime = System.nanoTime();
            histoData = new ConcurrentHashMap (128, 0.5f);
        }
    }
    
    /**
     * An inner class because its constructor calls the instance method that consults this
     * histogrammer's grouping patterns. Equality, hashing and ordering all use the resolved key
     * string alone, so the TreeMap in StatsData sorts buckets by that string.
     */
    private class HistoBucket
        implements Comparable<HistoBucket>
    {
        private final String requestPattern;
        
        /**
         * The key is fixed when the bucket is built, so later pattern changes do not move requests
         * already counted.
         */
        HistoBucket (final RequestMBean serviceRequest)
        {
            requestPattern = getMatchingRequestPatternExpression
                (serviceRequest.getContextRelativeRequestURI(),
                 serviceRequest.getQueryString());
        }
        
        public boolean equals (final Object other)
        {
            if (other == this) {
                return (true);
            }
            if (!(other instanceof HistoBucket)) {
                return (false);
            }
            
            final HistoBucket hb = (HistoBucket)other;
            
            return (requestPattern.equals (hb.requestPattern));
        }
        
        public int hashCode()
        {
            return (requestPattern.hashCode());
        }
        
        public String toString()
        {
            return (requestPattern);
        }
        
        public int compareTo (final HistoBucket other) 
        {
            return (requestPattern.compareTo (other.requestPattern));
        }
        
        /**
         * Adds the key as a structured log attribute; addItemsToMap below supplies the same key as
         * the open-type item "requestPattern".
         */
        void addAttrs (AttributeList alist)
        {
            alist.add (new Attribute ("RequestPattern", requestPattern));
        }
        
        void addItemsToMap (Map<String,Object> map)
        {
            map.put ("requestPattern", requestPattern);
        }
    }
	
    /**
     * Running totals for one bucket. completedRequests and errorCount are counts,
     * maxRequestSeconds is a maximum, and every other field is a sum in seconds.
     */
    private static class BucketData
    {
        long    completedRequests;
        long    errorCount;
        double  requestSeconds;
        double  maxRequestSeconds;
        double  cpuSeconds;
        double  userSeconds;
        double  blockedSeconds;
        double  waitedSeconds;
        double  ieSeconds;
        double  jndiSeconds;
        double  rmiSeconds;
        double  soapSeconds;
        double  jdbcSeconds;
        double  corbaSeconds;
        double  remoteCacheSeconds;
        
        /**
         * Starts at all zeros; used only through StatsDataBucket.
         */
        BucketData() {}
        
        /**
         * Figures for a single request: a count of one, an error count of one or zero, and max
         * equal to its own elapsed time. Precondition: serviceRequest must be a Request, or the
         * cast below throws ClassCastException.
         */
        BucketData (final RequestMBean serviceRequest)
        {
            completedRequests = 1;
            
            if (serviceRequest.isError()) {
                errorCount = 1;
            }
            requestSeconds = serviceRequest.getElapsedSeconds();
            maxRequestSeconds = requestSeconds;
            cpuSeconds = serviceRequest.getElapsedCpuSeconds();
            userSeconds = serviceRequest.getElapsedUserSeconds();
            // -1 (unavailable) counts as 0, as the "% Time in BLOCKED" text says
            blockedSeconds = Math.max(0d, serviceRequest.getBlockedSeconds());
            waitedSeconds =  Math.max(0d, serviceRequest.getWaitedSeconds());
            ieSeconds = serviceRequest.getIEElapsedSeconds();
            rmiSeconds = serviceRequest.getRMIElapsedSeconds();
            soapSeconds = serviceRequest.getSOAPElapsedSeconds();
            
            final Request rq = (Request)serviceRequest;
            final MSStats.DataForThread data = rq.getMSStatsData();
            
            // Nanoseconds are converted to seconds; for example 2,500,000,000 ns gives 2.5 s.
            jdbcSeconds = (double)data.jdbcNanos/1000000000;
            // JNDI time starts from the request's own figure; the MSStats JNDI nanoseconds are
            // added only when ContextMonitor.inProcessServletEngineMode is false.
            jndiSeconds = serviceRequest.getJNDIElapsedSeconds();
            if (!ContextMonitor.inProcessServletEngineMode) {
                jndiSeconds += (double)data.jndiNanos/1000000000;
            }
            corbaSeconds = rq.getElapsedCORBASeconds();
            remoteCacheSeconds = rq.getElapsedRemoteCacheSeconds();
        }
	
        // Synchronized on the bucket being updated, since several request
        // threads may add to the same bucket concurrently.
        final synchronized void addDataFrom (final BucketData other)
        {
            completedRequests += other.completedRequests;
            errorCount += other.errorCount;
            requestSeconds += other.requestSeconds;
            
            // The maximum is kept instead of summed, so a merged bucket's max is the slowest
            // single request it holds.
            final double omaxRq = other.maxRequestSeconds;
            
            if (omaxRq > maxRequestSeconds) {
                maxRequestSeconds = omaxRq;
            }
            cpuSeconds += other.cpuSeconds;
            userSeconds += other.userSeconds;
            blockedSeconds += other.blockedSeconds;
            waitedSeconds += other.waitedSeconds;
            ieSeconds += other.ieSeconds;
            jndiSeconds += other.jndiSeconds;
            rmiSeconds += other.rmiSeconds;
            soapSeconds += other.soapSeconds;
            jdbcSeconds += other.jdbcSeconds;
            corbaSeconds += other.corbaSeconds;
            remoteCacheSeconds += other.remoteCacheSeconds;
        }
    }
	
    /**
     * Immutable snapshot of one Data period: buckets sorted by key, overall totals, and the
     * period's wall-clock bounds.
     */
    private final class StatsData 
    {
        private final StatsDataBucket globalStats;
        private final Map<HistoBucket,StatsDataBucket> histogram;
		private final Date startTime;
		private final Date endTime;
		private final double elapsedSeconds;
		
        /**
         * Used for live reads, where the period ends at the current monotonic time.
         */
        StatsData (final Data data)
        {
            this (data, System.nanoTime());
        }
        
        /**
         * The start time is derived from wall-clock now minus the monotonic elapsed time. For
         * example, nowTime 1,000,000 ms and nanoElapsed 90,000,000,000 give msElapsed 90,000 and a
         * start of 910,000 ms.
         */
        StatsData (final Data data,
                   final long nowNanoTime)
        {
            final long nowTime = System.currentTimeMillis();
            
            histogram = new TreeMap();
            
            // Each bucket is copied under its own monitor by the StatsDataBucket constructor.
            data.histoData.forEach
                ((k,v) -> {
                    histogram.put (k, new StatsDataBucket (v));
                });
            
            final long nanoElapsed = nowNanoTime - data.nanoTime;
            final long msElapsed = nanoElapsed/1000000;
            
            startTime = new Date (nowTime - msElapsed);
            endTime = new Date (nowTime);
            elapsedSeconds = (double)nanoElapsed/1000000000;
            
            globalStats = new StatsDataBucket();
            
            // The overall totals are sums of the bucket copies, and through addDataFrom the
            // overall max is the largest bucket max. Derived values are computed only after all
            // sums are in.
            histogram.values().forEach (globalStats::addDataFrom);
            histogram.values().forEach (s -> s.process());
            // With no buckets, every overall sum is zero, so the averages and percentages come out
            // as NaN (0.0/0).
            globalStats.process();
        }
        
        /**
         * Writes one event for the overall totals first, then one event per bucket in sorted key
         * order.
         */
        void logStructuredData()
        {
            logStructuredData (null, globalStats);
            histogram.forEach (this::logStructuredData);
        }
        
        /**
         * A null bucket marks the overall row. Each event carries endTime as its timestamp, so its
         * time is the end of the period rather than the moment it was logged.
         */
        private void logStructuredData (final HistoBucket bucket,
                                        final StatsDataBucket sdata)
        {
            final AttributeList alist = new AttributeList (17);
            
            // The overall row gets OverallStats=true in place of a RequestPattern attribute.
            if (bucket != null) {
                bucket.addAttrs (alist);
            }
            else {
                alist.add (new Attribute ("OverallStats", Boolean.TRUE));
            }
            alist.add (new Attribute ("StartTime", startTime));
            alist.add (new Attribute ("ElapsedSeconds", Double.valueOf (elapsedSeconds)));
            
            sdata.addAttrs (alist);
            // The caller has already checked that the structured data logger is
            // enabled for INFO, so the event goes straight to the appenders.
            structuredLogger.callAppenders
                (new LoggingEvent
                    (LOGGER_CLASSNAME,
                     structuredLogger,
                     endTime.getTime(),
                     Level.INFO,
                     AttributeListWrapper.newInstance (alist),
                     null))
            ;
        }
        
        /**
         * Three period lines (start, end, elapsed), then the overall block, then one block per
         * bucket in sorted order.
         */
        String[] getDataAsStrings()
        {
            final ArrayList al = new ArrayList();
            
            al.add (formatDataMessage ("68", startTime));
            al.add (formatDataMessage ("69", endTime));
            al.add (formatDataMessage ("70", Double.valueOf (elapsedSeconds)));
            
            // The overall block is labelled by a bundle string, while bucket blocks are labelled
            // by their key.
            addDataFor (al, RESOURCE.getString ("71"), globalStats);
            
            histogram.forEach ((k,v) -> addDataFor (al, k.toString(), v));
            
            return ((String[])(al.toArray (new String [al.size()])));
        }
	
        /**
         * Each block is a blank line, the label with a colon, and then the fifteen statistic lines
         * from StatsDataBucket.addDataFor.
         */
        private void addDataFor (final List al, 
                                 final String name, 
                                 final StatsDataBucket data)
        {
            al.add ("");
            al.add (name + ':');
            data.addDataFor (al);
        }

        /**
         * Builds the nested value of STATS_DATA_TYPE: an overall composite, a table with one row
         * per bucket, and the period bounds.
         */
        CompositeData getCompositeData()
            throws OpenDataException
        {
            final Map itemValues = MBeanUtilities.newHashMap (OVERALL_DATA_ITEMS.length, 0.75f);
            
            globalStats.addItemsToMap (itemValues);
            // checkItemMap only logs a count mismatch; a wrong key set makes the
            // CompositeDataSupport constructor throw OpenDataException.
            checkItemMap (OVERALL_DATA_TYPE, itemValues, OVERALL_DATA_ITEMS.length);
            
            final CompositeDataSupport overallData = new CompositeDataSupport (OVERALL_DATA_TYPE, itemValues);
            final TabularData histoData = MBeanUtilities.newTabularDataSupport (HISTOGRAM_TYPE,
                                                                                histogram.size(),
                                                                                0.75f);
            
            for (final Map.Entry<HistoBucket,StatsDataBucket> entry : histogram.entrySet()) {
                final Map bucketItemVals = MBeanUtilities.newHashMap (HISTO_BUCKET_DATA_ITEMS.length, 0.75f);
                
                // The key goes in first and the fifteen statistics after it, giving the sixteen
                // items of HISTO_BUCKET_DATA_TYPE.
                entry.getKey().addItemsToMap (bucketItemVals);
                entry.getValue().addItemsToMap (bucketItemVals);
                checkItemMap (HISTO_BUCKET_DATA_TYPE, bucketItemVals, HISTO_BUCKET_DATA_ITEMS.length);
                
                histoData.put (new CompositeDataSupport (HISTO_BUCKET_DATA_TYPE, bucketItemVals));
            }
            
            final Map statsMap = MBeanUtilities.newHashMap (STATS_DATA_ITEMS.length, 0.75f);
            
            statsMap.put ("startTime", startTime);
            statsMap.put ("endTime", endTime);
            statsMap.put ("elapsedSeconds", Double.valueOf (elapsedSeconds));
            statsMap.put ("overallStatistics", overallData);
            statsMap.put ("histogramStatistics", histoData);
            checkItemMap (STATS_DATA_TYPE, statsMap, STATS_DATA_ITEMS.length);
            
            return (new CompositeDataSupport (STATS_DATA_TYPE, statsMap));
        }
        
        /**
         * Logs a count mismatch through the instance logger and returns; it does not throw or
         * alter the map.
         */
        private void checkItemMap (final CompositeType bucketType,
                                   final Map<String,?> map,
                                   final int expectedEntries)
        {
            final int actualEntries = map.size();
            
            if (actualEntries != expectedEntries) {
                logger.error ("Incorrect number of items for " + bucketType.getTypeName() +
                              "; was " + actualEntries + ", should be " + expectedEntries);
            }
        }
    }
	
    /**
     * Adds the derived fields that process() fills in from the copied totals; used both for bucket
     * copies and for the overall totals.
     */
    private static final class StatsDataBucket
        extends BucketData
    {
        double  avgRequestSeconds;
        double  avgCpuSeconds;
        double  avgUserSeconds;
        double  percTimeBlocked;
        double  percTimeWaited;
        double  percTimeInIe;
        double  percTimeInJndi;
        double  percTimeInRmi;
        double  percTimeInSoap;
        double  percTimeInJdbc;
        double  percTimeInCorba;
        double  percTimeInRemoteCache;

        StatsDataBucket()
        {
            super();
        }
        
        /**
         * Copies while holding the source bucket's monitor, the same one addDataFrom holds, so all
         * fields come from one moment and never from a half-finished merge.
         */
        StatsDataBucket (final BucketData bkData)
        {
            super();
            
            synchronized (bkData) {
                completedRequests    = bkData.completedRequests;
                errorCount           = bkData.errorCount;
                requestSeconds       = bkData.requestSeconds;
                maxRequestSeconds    = bkData.maxRequestSeconds;
                cpuSeconds           = bkData.cpuSeconds;
                userSeconds          = bkData.userSeconds;
                blockedSeconds       = bkData.blockedSeconds;
                waitedSeconds        = bkData.waitedSeconds;
                ieSeconds            = bkData.ieSeconds;
                jndiSeconds          = bkData.jndiSeconds;
                rmiSeconds           = bkData.rmiSeconds;
                soapSeconds          = bkData.soapSeconds;
                jdbcSeconds          = bkData.jdbcSeconds;
                corbaSeconds         = bkData.corbaSeconds;
                remoteCacheSeconds   = bkData.remoteCacheSeconds;
            }
        }
 
        /**
         * Averages are per completed request, and percentages are shares of total request time.
         * For example, 4 requests, requestSeconds 10 and jdbcSeconds 2.5 give an average of 2.5,
         * onePercent 0.1 and percTimeInJdbc 25. Zero totals give NaN or infinite results.
         */
        void process()
        {
            avgRequestSeconds    = requestSeconds/completedRequests;
            avgCpuSeconds        = cpuSeconds/completedRequests;
            avgUserSeconds       = userSeconds/completedRequests;
            
            final double onePercent = requestSeconds/100;
            
            percTimeBlocked      = blockedSeconds/onePercent;
            percTimeWaited       = waitedSeconds/onePercent;
            percTimeInIe         = ieSeconds/onePercent;
            percTimeInJndi       = jndiSeconds/onePercent;
            percTimeInRmi        = rmiSeconds/onePercent;
            percTimeInSoap       = soapSeconds/onePercent;
            percTimeInJdbc       = jdbcSeconds/onePercent;
            percTimeInCorba      = corbaSeconds/onePercent;
            percTimeInRemoteCache= remoteCacheSeconds/onePercent;
        }
        
        /**
         * Adds fifteen lines in a fixed order, each from its bundle pattern and one value.
         */
        void addDataFor (final List al)
        {
            al.add (formatDataMessage ("78", Long.valueOf (completedRequests)));
            al.add (formatDataMessage ("79", Long.valueOf (errorCount)));
            al.add (formatDataMessage ("80", Double.valueOf (avgRequestSeconds)));
            al.add (formatDataMessage ("81", Double.valueOf (maxRequestSeconds)));
            al.add (formatDataMessage ("82", Double.valueOf (avgCpuSeconds)));
            al.add (formatDataMessage ("83", Double.valueOf (avgUserSeconds)));
            al.add (formatDataMessage ("121", Double.valueOf (percTimeBlocked)));
            al.add (formatDataMessage ("122", Double.valueOf (percTimeWaited)));
            al.add (formatDataMessage ("84", Double.valueOf (percTimeInIe)));
            al.add (formatDataMessage ("85", Double.valueOf (percTimeInJndi)));
            al.add (formatDataMessage ("86", Double.valueOf (percTimeInRmi)));
            al.add (formatDataMessage ("87", Double.valueOf (percTimeInSoap)));
            al.add (formatDataMessage ("88", Double.valueOf (percTimeInJdbc)));
            al.add (formatDataMessage ("123", Double.valueOf (percTimeInCorba)));
            al.add (formatDataMessage ("107", Double.valueOf (percTimeInRemoteCache)));
        }
        
        /**
         * These attribute names differ from the open-type item keys in addItemsToMap, so a new
         * statistic has to be added to both methods, and to addDataFor.
         */
        void addAttrs (AttributeList alist)
        {
            alist.add (new Attribute ("CompletedRequests", Long.valueOf (completedRequests)));
            alist.add (new Attribute ("ErrorCount", Long.valueOf (errorCount)));
            alist.add (new Attribute ("RequestSecondsAverage", Double.valueOf (avgRequestSeconds)));
            alist.add (new Attribute ("RequestSecondsMax", Double.valueOf (maxRequestSeconds)));
            alist.add (new Attribute ("RequestCpuSecondsAverage", Double.valueOf (avgCpuSeconds)));
            alist.add (new Attribute ("RequestUserSecondsAverage", Double.valueOf (avgUserSeconds)));
            alist.add (new Attribute ("PercentageOfRequestTimeBlocked", Double.valueOf (percTimeBlocked)));
            alist.add (new Attribute ("PercentageOfRequestTimeWaited", Double.valueOf (percTimeWaited)));
            alist.add (new Attribute ("PercentageOfRequestTimeInIE", Double.valueOf (percTimeInIe)));
            alist.add (new Attribute ("PercentageOfRequestTimeInJNDI", Double.valueOf (percTimeInJndi)));
            alist.add (new Attribute ("PercentageOfRequestTimeInRMI", Double.valueOf (percTimeInRmi)));
            alist.add (new Attribute ("PercentageOfRequestTimeInSOAP", Double.valueOf (percTimeInSoap)));
            alist.add (new Attribute ("PercentageOfRequestTimeInJDBC", Double.valueOf (percTimeInJdbc)));
            alist.add (new Attribute ("PercentageOfRequestTimeInCORBA", Double.valueOf (percTimeInCorba)));
            alist.add (new Attribute ("PercOfRequestTimeInRemoteCache", Double.valueOf (percTimeInRemoteCache)));
        }
        
        /**
         * Keys must match OVERALL_DATA_ITEMS exactly: fifteen entries here, plus requestPattern
         * for a bucket row.
         */
        void addItemsToMap (Map<String,Object> map)
        {
            map.put ("completedRequests", Long.valueOf (completedRequests));
            map.put ("errorCount", Long.valueOf (errorCount));
            map.put ("requestSecondsAverage", Double.valueOf (avgRequestSeconds));
            map.put ("requestSecondsMax", Double.valueOf (maxRequestSeconds));
            map.put ("requestCpuSecondsAverage", Double.valueOf (avgCpuSeconds));
            map.put ("requestUserSecondsAverage", Double.valueOf (avgUserSeconds));
            map.put ("percentageOfRequestTimeBlocked", Double.valueOf (percTimeBlocked));
            map.put ("percentageOfRequestTimeWaited", Double.valueOf (percTimeWaited));
            map.put ("percentageOfRequestTimeInIECalls", Double.valueOf (percTimeInIe));
            map.put ("percentageOfRequestTimeInJNDICalls", Double.valueOf (percTimeInJndi));
            map.put ("percentageOfRequestTimeInRMICalls", Double.valueOf (percTimeInRmi));
            map.put ("percentageOfRequestTimeInSOAPCalls", Double.valueOf (percTimeInSoap));
            map.put ("percentageOfRequestTimeInJDBCCalls", Double.valueOf (percTimeInJdbc));
            map.put ("percentageOfRequestTimeInCORBACalls", Double.valueOf (percTimeInCorba));
            map.put ("percentageOfRequestTimeInRemoteCacheCalls", Double.valueOf (percTimeInRemoteCache));
        }
    }
    
    private static final String lineSeparator;
    
    /**
     * Falls back to "\n" when the system property is absent.
     */
    static
    {
        lineSeparator = System.getProperty ("line.separator", "\n");
    }
        
    /**
     * The exact length is reserved up front: the sum of string lengths plus one separator before
     * the first line and one after each line. For example, ["a","bc"] with "\n" gives 3 + 3 = 6
     * characters, "\na\nbc\n".
     */
    private static String getLineSeparatedString (final String[] data)
    {
        int len = 0;
        
        for (final String s : data) {
            len += s.length();
        }
        len += (lineSeparator.length() * (data.length + 1));
        
        final StringBuilder builder = new StringBuilder (len);
        
        builder.append (lineSeparator);
        for (final String s : data) {
            builder.append (s);
            builder.append (lineSeparator);
        }
        
        return (builder.toString());
    }
    
    /**
     * Looks up the pattern for the key and formats one value into it.
     */
    static String formatDataMessage (final String key, final Object value)
    {
        return (MBeanUtilities.formatMessage (RESOURCE.getString (key), value));
    }
    
    /**
     * Positions must line up with overallDataDescr and overallDataTypes in the static initializer
     * and match the keys written by addItemsToMap.
     */
    static final String[] OVERALL_DATA_ITEMS = 
        { "completedRequests",
          "errorCount",
          "requestSecondsAverage",
          "requestSecondsMax",
          "requestCpuSecondsAverage",
          "requestUserSecondsAverage",
          "percentageOfRequestTimeBlocked",
          "percentageOfRequestTimeWaited",
          "percentageOfRequestTimeInIECalls",
          "percentageOfRequestTimeInJNDICalls",
          "percentageOfRequestTimeInRMICalls",
          "percentageOfRequestTimeInSOAPCalls",
          "percentageOfRequestTimeInJDBCCalls",
          "percentageOfRequestTimeInCORBACalls",
          "percentageOfRequestTimeInRemoteCacheCalls" }
        ;
        
    /**
     * The key column of a bucket row, placed before the statistic items.
     */
    static final String[] HISTO_BUCKET_KEY_ITEMS = 
        { "requestPattern" };
        
    static final String[] HISTO_BUCKET_DATA_ITEMS;
        
    static final CompositeType OVERALL_DATA_TYPE;
    static final CompositeType HISTO_BUCKET_DATA_TYPE;
    static final TabularType HISTOGRAM_TYPE;
        
    static final String[] STATS_DATA_ITEMS;
        
    static final CompositeType STATS_DATA_TYPE;
        
    /**
     * Static initializers run in textual order, so RESOURCE and MB_RESOURCE exist by the time this
     * block runs, and each type below is built after the types it nests.
     */
    static
    {
        // Statistics are copied to offset 1 and the key goes into slot 0, giving
        // ["requestPattern", "completedRequests", ...].
        HISTO_BUCKET_DATA_ITEMS = new String [OVERALL_DATA_ITEMS.length + HISTO_BUCKET_KEY_ITEMS.length];
        
        System.arraycopy (OVERALL_DATA_ITEMS,
                          0,
                          HISTO_BUCKET_DATA_ITEMS,
                          HISTO_BUCKET_KEY_ITEMS.length,
                          OVERALL_DATA_ITEMS.length);
        System.arraycopy (HISTO_BUCKET_KEY_ITEMS, 0, HISTO_BUCKET_DATA_ITEMS, 0, HISTO_BUCKET_KEY_ITEMS.length)
        ;
        
        try {
            // Aligned position by position with OVERALL_DATA_ITEMS.
            final String[] overallDataDescr =
                { RESOURCE.getString ("25"),
                  RESOURCE.getString ("26"),
                  RESOURCE.getString ("28"),
                  RESOURCE.getString ("29"),
                  RESOURCE.getString ("30"),
                  RESOURCE.getString ("31"),
                  RESOURCE.getString ("115"),
                  RESOURCE.getString ("116"),
                  RESOURCE.getString ("37"),
                  RESOURCE.getString ("38"),
                  RESOURCE.getString ("36"),
                  RESOURCE.getString ("39"),
                  RESOURCE.getString ("72"),
                  RESOURCE.getString ("124"),
                  RESOURCE.getString ("108") }
                ;
            // The two counts are LONG, matching the Long values from addItemsToMap; the other
            // thirteen items are DOUBLE.
            final OpenType[] overallDataTypes =
                { SimpleType.LONG,
                  SimpleType.LONG,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE,
                  SimpleType.DOUBLE }
                ;
            
            OVERALL_DATA_TYPE = new CompositeType (CLASSNAME + ".overallData",
                                                   RESOURCE.getString ("73"),
                                                   OVERALL_DATA_ITEMS,
                                                   overallDataDescr,
                                                   overallDataTypes);
        
            // Descriptions and types are spliced in the same way as the item names, with the key's
            // description and STRING type in slot 0, so all three arrays stay aligned.
            final String[] histoKeyDataDescr = { RESOURCE.getString ("74") };
            final String[] histoBucketDataDescr = new String [overallDataDescr.length + histoKeyDataDescr.length];
            
            System.arraycopy (overallDataDescr,
                              0,
                              histoBucketDataDescr,
                              histoKeyDataDescr.length,
                              overallDataDescr.length);
            System.arraycopy (histoKeyDataDescr, 0, histoBucketDataDescr, 0, histoKeyDataDescr.length);
            
            final OpenType[] histoKeyDataTypes = { SimpleType.STRING };
            final OpenType[] histoBucketDataTypes = new OpenType [overallDataTypes.length + histoKeyDataTypes.length];
            
            System.arraycopy (overallDataTypes,
                              0,
                              histoBucketDataTypes,
                              histoKeyDataTypes.length,
                              overallDataTypes.length);
            System.arraycopy (histoKeyDataTypes, 0, histoBucketDataTypes, 0, histoKeyDataTypes.length)
            ;
                
            HISTO_BUCKET_DATA_TYPE = new CompositeType (CLASSNAME + ".histogramGroupingData",
                                                        RESOURCE.getString ("75"),
                                                        HISTO_BUCKET_DATA_ITEMS,
                                                        histoBucketDataDescr,
                                                        histoBucketDataTypes);
        }
        catch (OpenDataException e) {
            // Rethrowing as ExceptionInInitializerError makes the class fail to load instead of
            // leaving the types null.
            LogR.getLogger (CLASSNAME).error ("Failed to set up nested CompositeTypes", e);
            throw (new ExceptionInInitializerError (e));
        }
            
        try {
            // A table whose rows are HISTO_BUCKET_DATA_TYPE composites, with index names taken
            // from HISTO_BUCKET_DATA_ITEMS.
            HISTOGRAM_TYPE = new TabularType (CLASSNAME + ".histogramType",
                                              RESOURCE.getString ("76"),
                                              HISTO_BUCKET_DATA_TYPE,
                                              HISTO_BUCKET_DATA_ITEMS);
        }
        catch (OpenDataException e) {
            LogR.getLogger (CLASSNAME).error ("Failed to set up TabularType", e);
            throw (new ExceptionInInitializerError (e));
        }
        
        // Order is aligned with the description and type arrays of STATS_DATA_TYPE and with the
        // keys put in getCompositeData.
        STATS_DATA_ITEMS =
            new String[]
            { "startTime",
              "endTime",
              "elapsedSeconds",
              "overallStatistics",
              "histogramStatistics" }
            ;
        try {
            // Nests OVERALL_DATA_TYPE and HISTOGRAM_TYPE, so it must come after both have been
            // built.
            STATS_DATA_TYPE = 
                new CompositeType (CLASSNAME + ".statsDataType",
                                   RESOURCE.getString ("77"),
                                   STATS_DATA_ITEMS,
                                   new String[] { 
                                       MB_RESOURCE.getString ("66"),
                                       MB_RESOURCE.getString ("67"),
                                       MB_RESOURCE.getString ("70"),
                                       RESOURCE.getString("73"),
                                       RESOURCE.getString("76") },
                                   new OpenType[] {
                                       SimpleType.DATE, 
                                       SimpleType.DATE,
                                       SimpleType.DOUBLE,
                                       OVERALL_DATA_TYPE,
                                       HISTOGRAM_TYPE }
                                   )
                ;
        }
        catch (OpenDataException e) {
            LogR.getLogger (CLASSNAME).error ("Failed to set up top-level CompositeType", e);
            throw (new ExceptionInInitializerError (e));
        }
    }
        
    private final String name;
    
    // Request threads iterate this list without locking; changes are made under synchronized (this)
    private final CopyOnWriteArrayList<RequestPattern> requestGroupingPatterns =
        new CopyOnWriteArrayList();
    
    final Logger logger;
    final Logger structuredLogger;

    /**
     * The read lock is shared by many concurrent updaters, and the write lock is taken only to
     * swap periods, hence the update and reset names.
     */
    private final ReentrantReadWriteLock masterDataReadWriteLock =
        new ReentrantReadWriteLock();
    private final Lock masterDataUpdateLock =
        masterDataReadWriteLock.readLock();
    private final Lock masterDataResetLock =
        masterDataReadWriteLock.writeLock();
    
    /**
     * Volatile because getData, getDataAsStrings and completed() read it, and resetData replaces
     * it, without other synchronization between them.
     */
    private volatile Data data = new Data();
    private volatile boolean logOnReset;
}
