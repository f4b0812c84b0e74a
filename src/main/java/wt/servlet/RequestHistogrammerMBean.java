package wt.servlet;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * Definition for MBean that produces histogram statistics for
 * servlet requests.
 */
public interface RequestHistogrammerMBean extends SelfEmailingMBean {

	/**
	 * Get name of this MBean.
	 */
	public String getName();

	/**
	 * Get interval (in seconds) between automatic calls to
	 * <code>resetData()</code> operation.
	 */
	public int getAutoResetIntervalSeconds();

	/**
	 * Set interval (in seconds) between automatic calls to
	 * <code>resetData()</code> operation.
	 */
	public void setAutoResetIntervalSeconds(int resetIntervalSeconds);

	/**
	 * Whether data is logged (to logger indicated by
	 * <code>LoggerName</code> attribute) on invocations of
	 * <code>resetData()</code> operation.
	 */
	public boolean isLogOnReset();

	/**
	 * Whether data is logged (to logger indicated by
	 * <code>LoggerName</code> attribute) on invocations of
	 * <code>resetData()</code> operation.
	 */
	public void setLogOnReset(boolean logOnReset);

	/**
	 * Get name of logger this MBean uses for normal logging of
	 * data and errors.
	 *
	 * Data output to this logger is controlled by the <code>LogOnReset</code>
	 * attribute.
	 *
	 * @see #getStructuredDataLoggerName()
	 * @see #isLogOnReset()
	 */
	public String getLoggerName();

	/**
	 * Get name of logger this MBean uses for structured data logging.
	 *
	 * Structured data logging is only performed when the verbosity level
	 * of this logger is at least <code>INFO</code>.
	 *
	 * @see #getLoggerName()
	 */
	public String getStructuredDataLoggerName();

	/**
	 * Get histogram data for servlet requests as structured
	 * <code>CompositeData</code>.
	 */
	CompositeData getData() throws OpenDataException;

	/**
	 * Get histogram data for servlet requests as array of strings.
	 */
	public String[] getDataAsStrings();

	/**
	 * Get regular expressions under which requests with matching
	 * context relative URIs are grouped.
	 *
	 * @return expressions under which requests with
	 * matching context relative URIs are grouped; expressions containing
	 * <code>"/?"</code> are matched against the context relative
	 * request URL instead
	 */
	public String[] getURIGroupingExpressions();

	/**
	 * Add <i>uriGroupingExpression</i> to
	 * <code>URIGroupingExpressions</code> attribute array
	 * at given array <i>index</i>.
	 *
	 * @see #getURIGroupingExpressions()
	 */
	@MBeanOperationImpact(1)
	public void addURIGroupingExpression(int index, String uriGroupingExpression);

	/**
	 * Add <i>uriGroupingExpression</i> to
	 * <code>URIGroupingExpressions</code> attribute array.
	 *
	 * @see #getURIGroupingExpressions()
	 */
	@MBeanOperationImpact(1)
	public void addURIGroupingExpression(String uriGroupingExpression);

	/**
	 * Remove <i>uriGroupingExpression</i> from
	 * <code>URIGroupingExpressions</code> attribute array.
	 *
	 * @see #getURIGroupingExpressions()
	 * @see #addURIGroupingExpression(String)
	 */
	@MBeanOperationImpact(1)
	public void removeURIGroupingExpression(String uriGroupingExpression);

	/**
	 * Reset collected data, starting aggregation of data afresh.
	 * Logs data collected to this point when <code>LogOnReset</code>
	 * is <code>true</code>.
	 */
	@MBeanOperationImpact(1)
	public void resetData();

}
