/*
 * Supplies the default JMX description strings for the AsyncJDBCAppender monitor. Keys join the
 * operation name, its parameter types and the parameter index with double underscores; for
 * example, purge__int__param_0__name names the first int argument of purge.
 */
package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
Resource data for {@link AsyncJDBCAppenderMonitorMBean}.
**/

public class AsyncJDBCAppenderMonitorMBeanResource extends ListResourceBundle {

	/**
	 * getContents returns this static array directly rather than a copy, so its entries must stay
	 * unchanged at runtime.
	 */
	static final Object[][] contents = {

		{
			"AsyncJDBCAppenderMonitorMBean__descr",
			"Sends log event data to the database table specified by the LogTable attribute. If a target database is not specified the current Windchill database is assumed. "
			+ "Logging is done in a background thread to minimize impact on calling threads."
		}, {
			"clearBacklog__descr",
			"Clear log record handling backlog; exposed for such use cases as low-memory condition handling"
		}, {
			"flushAll__descr",
			"Flush all batched records associated with this database connection (which may be shared with other AsyncJDBCAppenders)"
		}, {
			"flush__descr",
			"Flush batched records for this table to database"
		},
		{
			"purge__int__descr",
			"Deletes records older than specified threshold"
		}, {
			"purge__int__param_0__descr",
			"age (in days) above which records are deleted"
		}, {
			"purge__int__param_0__name",
			"ageThresholdInDays"
		}
	};

	public AsyncJDBCAppenderMonitorMBeanResource() {}

	public Object[][] getContents() { return contents; }
}
