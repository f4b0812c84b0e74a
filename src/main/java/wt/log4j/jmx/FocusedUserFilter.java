package wt.log4j.jmx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

/**
 * Implements filter for use with <tt>wt.log4j.jmx.LoggerRepositoryMonitorMBean</tt>.
 * This implementation allows log levels to be adjusted for particular loggers
 * and for events of certain users to be preserved.
 */
public final class FocusedUserFilter
		extends SelfAwareMBean
		implements LoggingEventFilter, FocusedUserFilterMBean
{
	/** Name of this class. */
	private static final String CLASSNAME = FocusedUserFilter.class.getName();

	/** Resource bundle for this class. */
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());

	/*------------------------- required by MBeanServer ------------------------------*/

	/** This constructor is required by MBeanServer; the filter is named "FocusedUserFilter". */
	public FocusedUserFilter() throws NotCompliantMBeanException
	{
		// Every filter built this way gets the same name, and therefore the same object name
		// suffix.
		this("FocusedUserFilter");
	}

	/** @param name Name of this filter instance. */
	public FocusedUserFilter(final String name) throws NotCompliantMBeanException
	{
		super(FocusedUserFilterMBean.class);
		this.name = name;
	}

	/**
	 * Override to identify this as an object of various groupings.
	 * @return <tt>String[2][2]</tt> {{"grouping", "Filters"}, {"name", <I>filterName</I>}}.
	 */
	@Override
	public String[][] getObjectNameSuffix()
	{
		// Only the grouping and the filter name go into the suffix, so filters with equal names
		// produce equal suffixes.
		return new String[][] {{"grouping", "Filters"}, {"name", this.name}};
	}

	/**
	 * Overriden to sets other properties of the MBeanInfo after the base impl.
	 */
	@Override
	protected MBeanInfo createMBeanInfo(final MBeanInfo src) {
		// The key is the attribute name derived from getOtherUserLogLevelData(). It pairs that
		// attribute with the tabular open type declared below.
		final Map<String, OpenType> translations = Collections.singletonMap("OtherUserLogLevelData", LOG_LEVELS_DATA_TYPE);
		return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(src), translations);
	}

	/**
	 * Overridden only to take this object's monitor, which is the same one held by the bulk
	 * setters below.
	 */
	@Override
	public synchronized void setOwnerMBean(final BaseObjectNamed owner) {
		super.setOwnerMBean(owner);
	}

	/*------------------------------ Management Operations ------------------------------*/

	/** @return Name of this filter instance. */
	@Override
	public String getName()
	{
		return this.name;
	}

	/**
	 * @return Name of user of interest to focus upon; no logging events
	 *              are rejected when this is unspecified/null.
	 */
	@Override
	public String getFocusUser()
	{
		return this.focusUser;
	}

	/**
	 * Sets user of interest to focus upon.
	 * @param focusUser Name of user of interest to focus upon;
	 *                 no logging events are rejected when this is unspecified/null.
	 */
	@Override
	public void setFocusUser(final String focusUser)
	{
		// A null result turns filtering off: accept() then passes every event.
		this.focusUser = MBeanUtilities.cleanupString(focusUser, null);
	}

	/** Keys for logging levels data. */
	private static final String[] LOG_LEVEL_DATA_ITEMS = {"logger", "level"};
	/**  Composite data type for log level data. */
	private static final CompositeType LOG_LEVEL_DATA_TYPE;
	static
	{
		// A missing resource key makes getString throw MissingResourceException. That exception is
		// not caught here, so class initialization fails.
		try
		{
			LOG_LEVEL_DATA_TYPE =
					new CompositeType(CLASSNAME + ".loggerLevel", RESOURCE.getString("50"), LOG_LEVEL_DATA_ITEMS,
							new String[] {RESOURCE.getString("40"), RESOURCE.getString("41")},
							new OpenType[] {SimpleType.STRING, SimpleType.STRING});
		}
		catch (final OpenDataException e)
		{
			// Failing class loading keeps the type from being left null.
			throw new ExceptionInInitializerError(e);
		}
	}
	/** Tabular data type for log level data, indexed by logger name. */
	private static final TabularType LOG_LEVELS_DATA_TYPE;
	static
	{
		try
		{
			// The table is indexed by "logger" alone, so each logger name can appear only once.
			// This matches the map being keyed by logger name.
			LOG_LEVELS_DATA_TYPE =
					new TabularType(CLASSNAME + ".loggerLevels", RESOURCE.getString("51"), LOG_LEVEL_DATA_TYPE,
							new String[] {LOG_LEVEL_DATA_ITEMS[0]});
		}
		catch (final OpenDataException e)
		{
			/* should never happen */
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @return Log levels that are applied to users other than the focus user.
	 */
	@Override
	public TabularData getOtherUserLogLevelData() throws OpenDataException
	{
		// Returns null rather than an empty table when no levels are set.
		if (this.otherUserLogLevelMap.isEmpty())
		{
			return null;
		}
		final TabularDataSupport tds = MBeanUtilities.newTabularDataSupport(LOG_LEVELS_DATA_TYPE,
				this.otherUserLogLevelMap.size(), 0.75F);
		for (final Map.Entry<String, Level> entry : this.otherUserLogLevelMap.entrySet())
		{
			tds.put(new CompositeDataSupport(LOG_LEVEL_DATA_TYPE, LOG_LEVEL_DATA_ITEMS,
					new String[] {entry.getKey(), entry.getValue().toString()}));
		}
		// The map can be emptied by another thread between the check above and the loop, so
		// emptiness is checked again.
		return tds.isEmpty() ? null : tds;
	}

	/**
	 * @return {@code Map} of other-user logger levels indexed by
	 *   logger names, or {@code null} if there are none.
	 * @see #setOtherUserLogLevelMap(Map)
	 * @see #getOtherUserLogLevelData()
	 * @see #setOtherUserLogLevel(String,String)
	 * @see #clearOtherUserLogLevels()
	 */
	public Map<String, String> getOtherUserLogLevelMap()
	{
		if (this.otherUserLogLevelMap.isEmpty())
		{
			return null;
		}
		// Returns a copy with each level as its name, for example "WARN".
		final HashMap<String, String> result = MBeanUtilities.newHashMap(this.otherUserLogLevelMap.size(), 0.75F);
		this.otherUserLogLevelMap.forEach((loggerName, level) -> result.put(loggerName, level.toString()));
		return result;
	}

	/**
	 * Sets {@link #getOtherUserLogLevelMap()} from given {@code Map} of log levels.
	 * @param map New log levels for other users.
	 */
	public synchronized void setOtherUserLogLevelMap(final Map<String, String> map)
	{
		// Clearing and refilling happen under this object's monitor. accept() and the single-entry
		// methods do not take that monitor, so they can see the map empty or partly filled in the
		// meantime.
		this.otherUserLogLevelMap.clear();
		if (null != map)
		{
			// Names are not cleaned up here. An unrecognized or null level name becomes DEBUG
			// through Level.toLevel. A null logger name throws NullPointerException from
			// ConcurrentHashMap.
			map.forEach((loggerName, levelName) -> this.otherUserLogLevelMap.put(loggerName, Level.toLevel(levelName)));
		}
	}

	/**
	 * Sets the log level the specified logger is to have for other users.
	 * @param loggerName Logger name to set log level for.
	 * @param levelName Name of log level to set; <tt>null</tt>
	 *                  clears other-user log level for specified logger.
	 */
	@Override
	public void setOtherUserLogLevel(final String loggerName, final String levelName)
	{
		final String logger = MBeanUtilities.cleanupString(loggerName, null);
		// A logger name that cleans up to null is rejected; its message comes from resource key
		// "3".
		if (null == logger) throw new NullPointerException(RESOURCE.getString("3"));
		final String primaryLevel = MBeanUtilities.cleanupString(levelName, null);
		if (null != primaryLevel)
		{
			// Level.toLevel maps an unrecognized name to DEBUG.
			this.otherUserLogLevelMap.put(logger, Level.toLevel(primaryLevel));
		}
		else
		{
			this.otherUserLogLevelMap.remove(logger);
		}
	}

	/**
	 * Clear all log level settings for users other than the focus user.
	 */
	@Override
	public void clearOtherUserLogLevels()
	{
		this.otherUserLogLevelMap.clear();
	}

	/**
	 * @return Names of appenders to which this filter is not applied.
	 */
	@Override
	public String[] getAppendersNotToFilter()
	{
		// Returns null rather than an empty array when the set is empty.
		final String[] names = this.appendersNotToFilter.keySet().toArray(new String[0]);
		return (names.length > 0 ? names : null);
	}

	/**
	 * @return {@code Collection} of names of appenders to which this
	 *   filter is not applied, or {@code null} if there are none.
	 * @see #setAppendersNotToFilterColl(Collection)
	 * @see #getAppendersNotToFilter()
	 * @see #addAppenderNotToFilter(String)
	 * @see #removeAppenderNotToFilter(String)
	 * @see #clearAppendersNotToFilter()
	 */
	public Collection<String> getAppendersNotToFilterColl()
	{
		if (this.appendersNotToFilter.isEmpty())
		{
			return null;
		}
		return new ArrayList<>(appendersNotToFilter.keySet());
	}

	/**
	 * Sets appenders to which this filter will not be applied.
	 * @param appenderNames Appender names.
	 */
	public synchronized void setAppendersNotToFilterColl(final Collection<String> appenderNames)
	{
		this.appendersNotToFilter.clear();
		if (null != appenderNames)
		{
			// Names are stored as given, without cleanup. A null name throws NullPointerException
			// from ConcurrentHashMap.
			appenderNames.forEach((appenderName) -> this.appendersNotToFilter.put(appenderName, Boolean.TRUE));
		}
	}

	/**
	 * Adds an appender to the set of appenders to which this filter is not applied.
	 * @param appenderName Name of appender to add.
	 */
	@Override
	public void addAppenderNotToFilter(final String appenderName)
	{
		// If cleanupString yields null, ConcurrentHashMap rejects the key with
		// NullPointerException.
		this.appendersNotToFilter.put(MBeanUtilities.cleanupString(appenderName, null), Boolean.TRUE);
	}

	/**
	 * Removes an appender from the set of appenders to which this filter
	 * is not applied.
	 * @param appenderName Name of appender to remove.
	 */
	@Override
	public void removeAppenderNotToFilter(final String appenderName)
	{
		// If cleanupString yields null, ConcurrentHashMap.remove throws NullPointerException.
		this.appendersNotToFilter.remove(MBeanUtilities.cleanupString(appenderName, null));
	}

	/**
	 * Clears the set of appenders to which this
	 * filter is not applied.
	 */
	@Override
	public void clearAppendersNotToFilter()
	{
		this.appendersNotToFilter.clear();
	}


	/**
	 * Logging events are filtered for all users other than the focused-on user
	 * unless an appender is among those to which this filter does not apply.
	 * The likelihood of an event being rejected also depends upon appropriate
	 * configured log levels for non-interesting users.
	 * @param appender Appender to which the specified event will be logged.
	 * @param event Logging event that may be acceptable for logging to the specified appender.
	 * @return <tt>false</tt> if the specified event should not be logged to the specified appender.
	 */
	@Override
	public boolean accept(final Appender appender, final LoggingEvent event)
	{
		// The volatile field is read once, so the null check and the comparison below use the same
		// value.
		final String focusUser = this.focusUser;
		if (focusUser == null)
		{
			return true;
		}
		if (appender.getName() != null && this.appendersNotToFilter.containsKey(appender.getName()))
		{
			return true;
		}
		// Matching uses equals, so an MDC value that is not a String never matches the focus user.
		final Object eventUser = event.getMDC("user");
		if (focusUser.equals(eventUser)) // accept all events by or related to a user of interest
		{
			return true;
		}
		final Logger root = Logger.getRootLogger();
		// Example: with "a.b" mapped to WARN, an INFO event on a.b.c compares 20000 >= 30000 and
		// is rejected.
		final int levelVal = event.getLevel().toInt();
		// walk up the logger hierarchy to the nearest logger with an other-user level or an explicit level
		for (Category logger = event.getLogger(); logger != null; logger = logger.getParent())
		{
			final Level effectiveLevel;
			// The root logger is looked up in the map under the key "root".
			final String loggerName = (logger != root ? logger.getName() : "root");
			if (null != (effectiveLevel = this.otherUserLogLevelMap.get(loggerName)))
			{
				return (levelVal >= effectiveLevel.toInt());
			}
			// If a logger has its own level and no map entry, the walk stops and the event is
			// accepted. Map entries on its ancestors are then never consulted.
			if (logger.getLevel() != null)
			{
				return true;
			}
		}
		// No logger in the chain has a map entry or an explicit level, so the event is accepted.
		return true;
	}

	/*-------------------------------- Instance Data ------------------------------------*/

	/** Name of this filter instance. */
	private final String name;
	/**
	 * Set of appender names to which the filter does not apply.
	 */
	private final ConcurrentHashMap<String, Boolean> appendersNotToFilter = new ConcurrentHashMap<> ();
	/**
	 * Assigned primary log levels for non-focus users indexed by logger name.
	 */
	private final ConcurrentHashMap<String, Level> otherUserLogLevelMap = new ConcurrentHashMap<> ();
	/**
	 * Name of user of interest; <tt>null</tt> when no user is focused upon. */
	private volatile String focusUser;

}
