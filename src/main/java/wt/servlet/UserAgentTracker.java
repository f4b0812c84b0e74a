/*
 * Records the calendar day of the most recent request for each distinct pair of remote user and
 * user-agent string seen on started requests, in a ConcurrentHashMap shared by all request
 * threads. The first sighting of a pair, and each later sighting on a different day, emits an INFO
 * event straight to the logger's appenders; the event carries the date, its year, month and day
 * numbers, the user and the user agent. getUserAgentUsageCounts groups the stored pairs by user
 * agent into an open-type table of user counts. That table uses composite and tabular types built
 * once in the static initializer, which createMBeanInfo also passes on for the
 * UserAgentUsageCounts attribute.
 */
package wt.servlet;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.ContextListener;
import wt.log4j.LogR;

public final class UserAgentTracker extends SelfAwareMBean
						implements UserAgentTrackerMBean, ContextListener<RequestMBean> {
	/** Class name, used to name the open types. */
	private static final String CLASSNAME = UserAgentTracker.class.getName();
	/** Suffix used to form our MBean ObjectName. */
	private static final String[][] OBJECT_NAME_SUFFIX = {
		{ "grouping", "Listeners", },
		{ "name", "UserAgentTracker", },
	};
	/** resources. */
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(servletResource.class.getName());
	/** Class name of org.apache.log4j.Logger, for fqcn. */
	private static final String LOGGER_CLASSNAME = Logger.class.getName();
	/** Logger. */
	private static final Logger logger = LogR.getLogger(UserAgentTracker.class.getName());

	/** Name of the UserAgent item. */
	private static final String userAgentItemName = "UserAgent";

	/** Creates a new instance. */
	public UserAgentTracker() throws NotCompliantMBeanException {
		super(UserAgentTrackerMBean.class);
	}

	/** {@inheritDoc} */
	public String[][] getObjectNameSuffix() { return OBJECT_NAME_SUFFIX; }

	/** {@inheritDoc} */
	protected MBeanInfo createMBeanInfo(MBeanInfo wrappedMBeanInfo) {
		// The tabular type is already set here because static initialization finishes before any
		// instance exists, even though the field is declared further down. The superclass's info
		// goes through MBeanUtilities.fixOpenMBeanAttrInfo together with this attribute's open
		// type.
		Map<String, ? extends OpenType<?>> attrName2OpenTypeMap = Collections.singletonMap(
						"UserAgentUsageCounts",
						userAgentUsageCountsType);
		return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(wrappedMBeanInfo), attrName2OpenTypeMap);
	}

	/** {@inheritDoc} */
	public void started(RequestMBean requestMBean) {
		// Requests without a remote user are not tracked, so anonymous traffic is neither counted
		// nor logged.
		String user = requestMBean.getRemoteUser();
		if (user == null) {
			return;
		}

		String userAgent = requestMBean.getUserAgent();
		UserAgentInfo tmpUserAgentInfo = new UserAgentInfo(user, userAgent);
		// Assumes every RequestMBean delivered here is a Request; any other implementation fails
		// this cast with ClassCastException. The request's start time, not the current time,
		// decides the day.
		long startedMillis = ((Request)requestMBean).getStartMillis();
		DateInfo tmpDateInfo = new DateInfo(startedMillis);

		// put atomically replaces the pair's day and returns the previous one, or null on first
		// sighting; DateInfo.equals(null) is false, so that case logs. For example, requests at
		// 09:00 and 17:00 on one day log once, and a request the next day logs again. Two
		// concurrent same-day requests for a new pair also log once, since only one put sees null.
		DateInfo existingDateInfo = userAgentInfoMap.put(tmpUserAgentInfo, tmpDateInfo);
		boolean newTrackingEntry = !tmpDateInfo.equals(existingDateInfo);
		// Checking the level first skips building the attribute list when INFO is off.
		if (newTrackingEntry && logger.isInfoEnabled()) {
			logInfo(startedMillis, tmpUserAgentInfo, tmpDateInfo);
		}
	}

	/** Passes a new user/user-agent/date entry directly to the logger's appenders. */
	private void logInfo(long startedMillis,
						UserAgentInfo userAgentInfo,
						DateInfo dateInfo) {
		AttributeList attrList = new AttributeList(6);
		attrList.add(new Attribute("DateInfo", dateInfo));
		attrList.add(new Attribute("YearNmb", Integer.valueOf(dateInfo.year)));
		attrList.add(new Attribute("MonthNmb", Integer.valueOf(dateInfo.month)));
		attrList.add(new Attribute("DayNmb", Integer.valueOf(dateInfo.day)));
		attrList.add(new Attribute("UserName", userAgentInfo.user));
		attrList.add(new Attribute(userAgentItemName, userAgentInfo.userAgent));
		AttributeListWrapper attrListWrapper = AttributeListWrapper.newInstance(attrList);
		// Builds the LoggingEvent by hand so its timestamp is the request start, and passes the
		// wrapped attribute list as the message object rather than as formatted text.
		// callAppenders hands it to this logger's appenders and, through additivity, to its
		// ancestors'.
		logger.callAppenders(new LoggingEvent(LOGGER_CLASSNAME, logger, startedMillis, Level.INFO, attrListWrapper, null));
	}
	
	/** {@inheritDoc} */
	public void completed(RequestMBean requestMBean) {}

	/** {@inheritDoc} */
	public TabularData getUserAgentUsageCounts() throws OpenDataException {
		// Each int[] is a one-slot mutable counter, so a repeated agent is incremented in place
		// without storing a new boxed value.
		Map<String, int[]> userAgent2UserCount = new HashMap<String, int[]>();
		// Iterating the concurrent key set never throws ConcurrentModificationException; pairs
		// added meanwhile may or may not be counted. For example, the pairs (alice, A), (bob, A)
		// and (alice, B) yield A mapped to 2 and B mapped to 1.
		userAgentInfoMap.keySet().forEach((UserAgentInfo userAgentInfo) -> {
			final String userAgent = userAgentInfo.userAgent;
			int[] userCount = userAgent2UserCount.get(userAgent);
			if (userCount != null) {
				++userCount[0];
			} else {
				userAgent2UserCount.put(userAgent, new int[] {1});
			}
		});
		// Returns null, not an empty table, while no pair has been tracked.
		if (userAgent2UserCount.isEmpty()) {
			return null;
		} else {
			TabularDataSupport userAgentUsageCounts = MBeanUtilities.newTabularDataSupport(
									userAgentUsageCountsType,
									userAgent2UserCount.size(),
									0.75F);
			for (Map.Entry<String, int[]> entry : userAgent2UserCount.entrySet()) {
				// Values follow the order of userAgentUsageCountTypeItems, agent then count. The
				// table is indexed by agent, and the grouping above keeps each agent to one row.
				CompositeDataSupport cData = new CompositeDataSupport(
							userAgentUsageCountType, 
							userAgentUsageCountTypeItems,
							new Object[] {
								entry.getKey(),			// UserAgent
								Integer.valueOf(entry.getValue()[0]),	// UserCount
							});
				userAgentUsageCounts.put(cData);
			}
			return userAgentUsageCounts;
		}
	}

	/**
	 * Map key for one user and user-agent pair; either part may be null. The hash is the XOR of
	 * both parts' hashes, computed once, with 0 standing in for null, and equality compares both
	 * parts with Objects.equals.
	 */
	private static final class UserAgentInfo {
		final String user;
		final String userAgent;
		private final int hashCode;
		UserAgentInfo(String user, String userAgent) {
			this.user = user;
			this.userAgent = userAgent;
			this.hashCode = hashCode(user) ^ hashCode(userAgent);
		}

		private static final int hashCode(Object obj) {
			return (obj != null) ? obj.hashCode() : 0;
		}

		/** {@inheritDoc} */
		public int hashCode() { return hashCode; }

		/** {@inheritDoc} */
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj instanceof UserAgentInfo) {
				UserAgentInfo other = (UserAgentInfo)obj;
				return Objects.equals(this.user, other.user)
					&& Objects.equals(this.userAgent, other.userAgent);
			} else {
				return false;
			}
		}
	}

	/**
	 * Calendar day of a timestamp in MBeanUtilities' default time zone. Equality ignores the time
	 * of day, which is what lets started detect a new day.
	 */
	private static final class DateInfo {
		final int year;
		final int month;
		final int day;
		DateInfo(long millis) {
			Calendar cal = new GregorianCalendar(MBeanUtilities.getDefaultTimeZone());
			cal.setTimeInMillis(millis);
			this.year = cal.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so adding 1 makes January 1.
			this.month = cal.get(Calendar.MONTH) + 1;
			this.day = cal.get(Calendar.DAY_OF_MONTH);
		}
		/** {@inheritDoc} */
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj instanceof DateInfo) {
				DateInfo other = (DateInfo)obj;
				return (this.day == other.day)
					&& (this.month == other.month)
					&& (this.year == other.year);
			} else {
				return false;
			}
		}
		/** {@inheritDoc} */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.year);
			sb.append('-');
			// Zero-pads month and day to two digits, so month 3 and day 7 print as "03" and "07".
			if (this.month < 10) {
				sb.append('0');
			}
			sb.append(this.month);
			sb.append('-');
			if (this.day < 10) {
				sb.append('0');
			}
			sb.append(this.day);
			return sb.toString();
		}
	}

	/**
	 * Item names, whose order must line up with the descriptions and open types in the static
	 * initializer and with the values in getUserAgentUsageCounts.
	 */
	private static final String[] userAgentUsageCountTypeItems = {
					"UserAgent",
					"UserCount",
					};
	private static final CompositeType userAgentUsageCountType;
	private static final TabularType userAgentUsageCountsType;
	static {
		// Runs after RESOURCE and CLASSNAME are set, since static initializers run in textual
		// order. An OpenDataException is rethrown as ExceptionInInitializerError, and a missing
		// resource key also escapes as that error, leaving the class unusable.
		try {
			final String[] itemDescriptions = {
					RESOURCE.getString("110"),
					RESOURCE.getString("111"),
			};
			userAgentUsageCountType = new CompositeType(
						CLASSNAME + ".userAgentUsageCount",
						RESOURCE.getString("109"),
						userAgentUsageCountTypeItems,
						itemDescriptions,
						new OpenType<?>[] {
							SimpleType.STRING,
							SimpleType.INTEGER,
						});
		} catch (OpenDataException exc) {
			throw new ExceptionInInitializerError(exc);
		}
		try {
			// Rows are indexed by the UserAgent item alone, so two rows with the same agent cannot
			// coexist.
			userAgentUsageCountsType = new TabularType(
						CLASSNAME + ".userAgentUsageCounts",
						RESOURCE.getString("112"),
						userAgentUsageCountType,
						new String[] { userAgentItemName });
		} catch (OpenDataException exc) {
			throw new ExceptionInInitializerError(exc);
		}
	}

	// Date each user/user-agent pair was last seen on
	private final ConcurrentHashMap<UserAgentInfo, DateInfo> userAgentInfoMap =
			new ConcurrentHashMap<UserAgentInfo, DateInfo>(32, 0.5F);
}
