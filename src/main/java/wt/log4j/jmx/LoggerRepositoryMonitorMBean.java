package wt.log4j.jmx;

import java.io.IOException;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * MBean interface for wt.log4j.jmx.LoggerRepositoryMonitor.<P>
 *
 * Provides a means to monitor and control log4j logging: view and set
 * levels for loggers, view, search, e-mail and re-apply the log4j
 * configuration file, and filter logging events using
 * wt.log4j.jmx.LoggingEventFilter instances.
 */

public interface LoggerRepositoryMonitorMBean
	extends SelfEmailingMBean
{
	/**
	 * Each type is this interface's fully qualified name plus a suffix, e.g.
	 * "wt.log4j.jmx.LoggerRepositoryMonitorMBean.appender.added". Renaming or moving the interface
	 * changes every string that listeners filter on.
	 */
	static final String ADD_APPENDER_NOTIF_TYPE					= LoggerRepositoryMonitorMBean.class.getName() + ".appender.added";
	static final String REMOVE_APPENDER_NOTIF_TYPE				= LoggerRepositoryMonitorMBean.class.getName() + ".appender.removed";
	static final String RECONFIGURING_NOTIF_TYPE				= LoggerRepositoryMonitorMBean.class.getName() + ".reconfiguring";
	static final String RECONFIGURED_NOTIF_TYPE					= LoggerRepositoryMonitorMBean.class.getName() + ".reconfigured";
	static final String RESETTING_CONFIGURATION_NOTIF_TYPE		= LoggerRepositoryMonitorMBean.class.getName() + ".resetting";
	static final String CONFIGURATION_RESET_NOTIF_TYPE			= LoggerRepositoryMonitorMBean.class.getName() + ".reset";
	static final String LEVEL_CHANGED_NOTIF_TYPE				= LoggerRepositoryMonitorMBean.class.getName() + ".levelChanged";

	/**
	 * Configuration as an absolute URL reference.
	 * @see #getConfigurationFileRef
	 */
	String getConfigurationURLString();

	/**
	 * Reference to configuration file (via URL, file path, or resource path),
	 * if known/provided; this attribute is externally controlled and is not
	 * persisted with this MBean.
	 * @see #getConfigurationURLString
	 */
	String getConfigurationFileRef();

	/**
	 * With the getter, this makes ConfigurationFileRef a writable attribute. A change can fail
	 * with IOException, which callers must handle.
	 */
	void setConfigurationFileRef(String ref) throws IOException;

	/**
	 * Get contents of configuration file.
	 * @see #viewConfigurationFile
	 */
	String[] getConfigurationFileContents() throws IOException;

	/**
	 * Interval (in seconds) at which configuration file is checked for changes.
	 */
	int getConfigurationCheckInterval();

	/**
	 * With the getter, this makes ConfigurationCheckInterval writable; the value is in seconds.
	 */
	void setConfigurationCheckInterval(int interval);

	/**
	 * Whether loggers MBeans use hierarchically displayable names.
	 */
    boolean isHierarchicalLoggerDisplay();
	/**
	 * With the isX getter, this makes HierarchicalLoggerDisplay a writable boolean attribute.
	 */
	void setHierarchicalLoggerDisplay(boolean hierarchicalLoggerDisplay);

	/**
	 * Names of all known appenders.
	 */
	String[] getAppenderNames();

	/**
	 * Names of all loggers registered with this logging hierarchy.
	 */
	String[] getLoggerNames();

	/**
	 * Basic configuration information on loggers registered with this
	 * logging hierarchy which have a non-default configuration.
	 */
	TabularData getLoggerInfo() throws OpenDataException;

	/**
	 * Get basic configuration information on loggers registered with
	 * this logging hierarchy.
	 * @param nonDefaultOnly Whether results should contain only those
	 * loggers which have a non-default configuration
	 */
	@MBeanOperationImpact(0)
	TabularData getLoggerInfo(boolean nonDefaultOnly) throws OpenDataException;

	/**
	 * Global logging level below which log events are immediately ignored;
	 * valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF
	 */
	String getThreshold();

	/**
	 * With getThreshold, this makes Threshold writable; pass one of the level names listed on the
	 * getter.
	 */
	void setThreshold(String value);

	/**
	 * Verbosity level of root logger; valid values are ALL, TRACE,
	 * DEBUG, INFO, WARN, ERROR, FATAL, OFF
	 * @see #setRootLoggerLevel
	 */
	String getRootLoggerLevel();

	/**
	 * Verbosity level of root logger; valid values are ALL, TRACE,
	 * DEBUG, INFO, WARN, ERROR, FATAL, OFF
	 * @see #getRootLoggerLevel
	 */
	void setRootLoggerLevel(String rootLogLevel);

	/**
	 * Names and classes of wt.log4j.jmx.LoggingEventFilter filter instances;
	 * when FiltersEnabled is true, these are applied to logging events
	 * prior to being handed to appenders.
	 */
	TabularData getFilters() throws OpenDataException;

	/**
	 * Whether wt.log4j.jmx.LoggingEventFilter instances in Filters are enabled
	 */
	boolean isFiltersEnabled();
	/**
	 * With isFiltersEnabled, this makes FiltersEnabled writable. The filters added by addFilter
	 * are applied only while it is true.
	 */
	void setFiltersEnabled(boolean filtersEnabled);

	/**
	 * Ensure set of logger management entries matches current set of loggers.
	 * @see #unregisterLoggers
	 */
	@MBeanOperationImpact(0)
	void registerLoggers();

	/**
	 * Register all loggers whose names match the given regular expression.
	 * @param matchingExpression Regular expression; MBeans will be registered
	 * for all loggers whose names match this.
	 * @see #unregisterLoggers
	 */
	@MBeanOperationImpact(0)
	void registerLoggers(String matchingExpression);

	/**
	 * Ensure set of logger management entries includes a particular existing
	 * logger, if it exists.
	 * @see #unregisterLoggers
	 */
	@MBeanOperationImpact(0)
	void registerLogger(String loggerName);

	/**
	 * Ensure set of logger management entries includes a particular logger,
	 * optionally creating the logger as necessary.
	 * @param loggerName Name of logger
	 * @param create Whether to create logger if it does not already exist
	 * @see #unregisterLoggers
	 */
	@MBeanOperationImpact(0)
	void registerLogger(String loggerName, boolean create);

	/**
	 * Unregister all loggers.
	 * @see #registerLoggers()
	 * @see #registerLoggers(String)
	 */
	@MBeanOperationImpact(1)
	void unregisterLoggers();

	//
	// Operations
	//

	/**
	 * Returns the all logger names which match the given regular expression.
	 * @param matchingExpression Regular expression; logger names which match this
	 * will be returned.
	 * @return Matching logger names
	 */
	@MBeanOperationImpact(0)
	String[] getMatchingLoggerNames(String matchingExpression);

	/**
	 * Get effective log level for a given logger.
	 * @param loggerName Name of logger
	 */
	@MBeanOperationImpact(0)
	String getEffectiveLevel(String loggerName);

	/**
	 * Get log level for a given logger.
	 * @param loggerName Name of logger
	 */
	@MBeanOperationImpact(0)
	String getLevel(String loggerName);

	/**
	 * Set log level for a given logger.
	 * @param loggerName Name of logger
	 * @param level Level to assign logger; valid values are ALL, TRACE,
	 * DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)
	 */
	@MBeanOperationImpact(1)
	void setLevel(String loggerName,String level);

	/**
	 * Reapplies logging configuration when ConfigurationURL is known, else
	 * does nothing
	 */
	@MBeanOperationImpact(1)
	void reconfigure() throws IOException;

	/**
	 * Resets and then reapplies logging configuration when ConfigurationURL is
	 * known, else does nothing; WARNING: this operation should be used with great
	 * caution as it resets (and does not restore) numerous settings which are
	 * applied dynamically under normal operation
	 */
	@MBeanOperationImpact(1)
	void resetAndReconfigure() throws IOException;

	/**
	 * View the log4j configuration file.
	 * @see wt.log4j.jmx.RenderStringArrayAsMultiLineString
	 */
	@MBeanOperationImpact(0)
	String[] viewConfigurationFile() throws IOException;

	/**
	 * View all lines of log4j configuration file that match a specified regular expression.
	 * @see wt.log4j.jmx.RenderStringArrayAsMultiLineString
	 * @param searchRegexp Regular expression to search with
	 * @param numberLines Whether resulting lines should include original line
	 *  numbers
	 */
	@MBeanOperationImpact(0)
	String[] searchConfigurationFile(String searchRegexp, boolean numberLines) throws IOException;

	/**
	 * E-mail the log4j configuration file.
	 * @param addressesOrEmailList Comma-delimited list of e-mail addresses
	 * or name of e-mail list to send e-mail to
	 * @param subject Subject to give e-mail
	 * @see #sendConfigurationFileToSupport
	 */
	@MBeanOperationImpact(0)
	void emailConfigurationFile(String addressesOrEmailList, String subject) throws IOException;

	/**
	 * Send log4j configuration file to technical support.
	 * @param callNumber Existing technical support call number to associate
	 * this data with
	 * @param description Description to give data
	 * @see #emailConfigurationFile
	 */
	@MBeanOperationImpact(0)
	void sendConfigurationFileToSupport(long callNumber,String description) throws Exception;

	/**
	 * Add an wt.log4j.jmx.LoggingEventFilter instance as a filter to apply to
	 * logging events prior to being handed to appenders.
	 * @param filterName Name to give filter instance
	 * @param filterClassname Classname of filter to add; must implement
	 * wt.log4j.jmx.LoggingEventFilter
	 * @see #removeFilter
	 */
	@MBeanOperationImpact(1)
	void addFilter(String filterName, String filterClassname) throws ClassNotFoundException, InstantiationException, IllegalAccessException;

	/**
	 * Remove the wt.log4j.jmx.LoggingEventFilter instance with given name from
	 * set of filters.
	 * See the addFilter() operation and Filters attribute.
	 * @see #addFilter
	 */
	@MBeanOperationImpact(1)
	void removeFilter(String filterName);

}
