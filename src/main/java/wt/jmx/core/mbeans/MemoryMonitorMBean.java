package wt.jmx.core.mbeans;

import java.lang.management.MemoryNotificationInfo;

/**
 * MemoryMonitor MBean interface.
 *
 *
 */
public interface MemoryMonitorMBean extends SelfEmailingMBean
{
	/**
	 * Notification generated the first time the percentage of usage of the heap (in relation to
	 * the maximum heap size) exceeds the threshold in question as defined by
	 * {@link #getHeapPercentUsageThreshold()}.
	 */
	String HEAP_PERC_USAGE_TE_INITIAL_NOTIF_TYPE =
		MemoryMonitorMBean.class.getName() + ".heapPercentUsageThreshold.exceeded.initial";

	/**
	 * Notification generated subsequent times the percentage of usage of the heap (in relation to
	 * the maximum heap size) exceeds the threshold in question as defined by
	 * {@link #getHeapPercentUsageThreshold()}

	 * <br/>
	 * Note that these notifications are only sent if {@link #isNoisyStillExceededNotifications()}
	 * is <tt>true</tt>.
	 */
	String HEAP_PERC_USAGE_TE_STILL_NOTIF_TYPE =
		MemoryMonitorMBean.class.getName() + ".heapPercentUsageThreshold.exceeded.still";

	/**
	 * Notification generated when the percentage of usage of the heap (in relation to
	 * the maximum heap size) is no longer exceeding the threshold in question as defined by
	 * {@link #getHeapPercentUsageThreshold()}.
	 */
	String HEAP_PERC_USAGE_TE_NO_LONGER_NOTIF_TYPE =
		MemoryMonitorMBean.class.getName() + ".heapPercentUsageThreshold.exceeded.nolonger";

	/**
	 * Notification generated the first time the percentage of usage of the heap (in relation to
	 * the maximum heap size) exceeds the threshold in question as defined by
	 * {@link #setMinAvailableHeapThreshold(int)}.
	 */
	String MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_TYPE =
		MemoryMonitorMBean.class.getName() + ".minHeapNotAvailable.initial";

	/**
	 * Notification generated subsequent times the percentage of usage of the heap (in relation to
	 * the maximum heap size) exceeds the threshold in question as defined by
	 * {@link #setMinAvailableHeapThreshold(int)}.
	 */
	String MIN_HEAP_NOT_AVAIL_NOTIF_TYPE = MemoryMonitorMBean.class.getName() + ".minHeapNotAvailable";

	/**
	 * Notification generated when the percentage of usage of the heap (in relation to
	 * the maximum heap size) is no longer exceeding the threshold in question as defined by
	 * {@link #setMinAvailableHeapThreshold(int)}.
	 */
	String MIN_HEAP_NOT_AVAIL_NO_LONGER_NOTIF_TYPE =
		MemoryMonitorMBean.class.getName() + ".minHeapNotAvailable.nolonger";

	/**
	 * Notification generated when the percentage of usage of a <em>specific</em> memory pool
	 * (in relation to the maximum size of that memory pool) passes the usage threshold
	 * in question.
	 * <br/>
	 * Contrast with {@link #MEMORY_POOL_COLL_USAGE_TE_NOTIF_TYPE}.
	 */
	String MEMORY_POOL_USAGE_TE_NOTIF_TYPE =
		MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED;

	/**
	 * Notification generated when the percentage of usage of a <em>specific</em> pool (in relation
	 * to the maximum size of that pool) exceeds the collection usage threshold in question.
	 *
	 * <br/>
	 * Contrast with {@link #MEMORY_POOL_USAGE_TE_NOTIF_TYPE}.
	 */
	String MEMORY_POOL_COLL_USAGE_TE_NOTIF_TYPE =
		MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED;

	/**
	 * Notification generated when the percentage of usage of a  <em>specific</em> memory pool
	 * (in relation to the maximum size of that memory pool) no longer exceeds the
	 * usage threshold in question.
	 */
	String MEMORY_POOL_USAGE_TE_NO_LONGER_NOTIF_TYPE =
		MemoryMonitorMBean.class.getName() + ".poolThreshold.exceeded.nolonger";

	/**
	 * Notification generated when the percentage of usage of a  <em>specific</em> memory pool
	 * (in relation to the maximum size of that memory pool) no longer exceeds the
	 * collection usage threshold in question.
	 */
	String MEMORY_POOL_COLL_USAGE_TE_NO_LONGER_NOTIF_TYPE =
		MemoryMonitorMBean.class.getName() + ".poolThreshold.collection.exceeded.nolonger";

	/**
	 * Gets the percentage (represented as a fractional value between 0.0 and up to 100.0), which
	 * will be used to generate low old generation memory available notifications from during the checks of
	 * memory performed every {@link #getCheckIntervalSeconds()} seconds.
	 *
	 * @return A floating point number between 0.0 and 100.0, the old generation memory usage percentage when in low memory available state.
	 */
	double getOldGenPercentUsageThreshold();

	/**
	 * See the corresponding get method.
	 */
	void setOldGenPercentUsageThreshold(double oldGenPercentUsageThreshold);

	/**
	 * The notification type strings above are built from this interface's class name, so moving or
	 * renaming it changes the strings that listeners match. This value is read-only, and no setter
	 * is declared.
	 */
	double getOldGenPercentUsage();


	/**
	 * Pool exceeded notifications reuse the JDK MemoryNotificationInfo type strings. The no-longer
	 * types use this interface's name, since the JDK defines no such type.
	 */
	double getOldGenPercentCollUsageThreshold();

	/**
	 * See the corresponding get method.
	 */
	void setOldGenPercentCollUsageThreshold(double oldGenPercentCollUsageThreshold);

	/**
	 * This is the read-only counterpart of the collection usage threshold above.
	 */
	double getOldGenPercentCollUsage();

	/**
	 * This is read-only, and no setter exists to reset the peak through this interface.
	 */
	double getOldGenPercentUsagePeak();


	/**
	 * Gets the percentage (represented as a fractional value between 0.0 and up to 100.0), which
	 * will be used to generate low heap memory available notifications from during the checks of
	 * memory performed every {@link #getCheckIntervalSeconds()} seconds.
	 *
	 * @return A floating point number between 0.0 and 100.0, the heap memory usage percentage when in low memory available state.
	 */
	double getHeapPercentUsageThreshold();

	/**
	 * See the corresponding get method.
	 */
	void setHeapPercentUsageThreshold(double heapPercentUsageThreshold);

	/**
	 * This is the read-only heap value that getHeapPercentUsageThreshold and the
	 * HEAP_PERC_USAGE_TE notifications refer to.
	 */
	double getHeapPercentUsage();


	/**
	 * Gets the percentage (represented as a fractional value between 0.0 and up to 100.0), which
	 * will be used to generate low Perm Gen memory available notifications from during the checks of
	 * memory performed every {@link #getCheckIntervalSeconds()} seconds.
	 *
	 * @return A floating point number between 0.0 and 100.0, the Perm Gen memory usage percentage when in low memory available state.
	 */
	double getPermGenPercentUsageThreshold();

	/**
	 * See the corresponding get method.
	 */
	void setPermGenPercentUsageThreshold(double permGenPercentUsageThreshold);

	double getPermGenPercentUsage();


	/**
	 * This is the Perm Gen counterpart of the old generation collection usage threshold.
	 */
	double getPermGenPercentCollUsageThreshold();

	/**
	 * See the corresponding get method.
	 */
	void setPermGenPercentCollUsageThreshold(double permGenPercentCollUsageThreshold);

	double getPermGenPercentCollUsage();

	double getPermGenPercentUsagePeak();


	/**
	 * Unlike old gen and Perm Gen, the code cache has only a usage threshold here and no
	 * collection usage one.
	 */
	double getCodeCachePercentUsageThreshold();

	/**
	 * See the corresponding get method.
	 */
	void setCodeCachePercentUsageThreshold(double codeCachePercentUsageThreshold);

	double getCodeCachePercentUsage();

	double getCodeCachePercentUsagePeak();


	/**
	 * This is an int, unlike the double percentage form below, and it is referenced by the
	 * MIN_HEAP_NOT_AVAIL notifications. MemoryMonitorBeanInfo marks this property transient.
	 */
	int getMinAvailableHeapThreshold();

	/**
	 * See the corresponding get method.
	 */
	void setMinAvailableHeapThreshold(int minAvailableHeapThreshold);

	double getMinAvailableHeapPercThreshold();

	/**
	 * See the corresponding get method.
	 */
	void setMinAvailableHeapPercThreshold(double minAvailableHeapPercThreshold);

	/**
	 * When false, HEAP_PERC_USAGE_TE_STILL_NOTIF_TYPE notifications are not sent.
	 */
	boolean isNoisyStillExceededNotifications();

	/**
	 * See the corresponding get method.
	 */
	void setNoisyStillExceededNotifications(boolean noisyStillExceededNotifications);

	/**
	 * Gets the duration, in seconds, between checks of heap memory availability.
	 *
	 * @return Duration, in seconds, between checks of heap memory availability.
	 */
	int getCheckIntervalSeconds();

	/**
	 * See the corresponding get method.
	 */
	void setCheckIntervalSeconds(int checkIntervalSeconds);

	boolean isGCBaitingEnabled();

	/**
	 * See the corresponding get method.
	 */
	void setGCBaitingEnabled(boolean gcBaitingEnabled);
}
