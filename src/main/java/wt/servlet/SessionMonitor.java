package wt.servlet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;

import javax.management.AttributeList;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.mbeans.DeluxeStatsMonitor;
import wt.jmx.core.mbeans.mbeansResource;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;

/**
 * An {@link HttpSessionListener} that keeps track of HTTP sessions, the {@link Session} MBeans describing them and
 * session-related statistics.  This listener also handles {@link HttpSessionActivationListener} and
 * {@link HttpSessionIdListener} events.
 * SessionMonitor is the main point of access to {@link Session} MBeans.
 */
public final class SessionMonitor
    extends DeluxeStatsMonitor
    implements SessionMonitorMBean, HttpSessionListener, HttpSessionActivationListener, ServletContextListener,
               HttpSessionIdListener, NotificationEmitter
{
    /**
     * 10<sup>9</sup>: The number of nanoseconds per second.
     */
    private static final double NANOSECONDS_PER_SECOND = 1_000_000_000.0;

    /**
     * One PE unit is 50 ns, which gives 20,000,000 units per second.
     */
    private static final long NANOS_PER_PE_UNIT = 50;


    /**
     * {@code NANOS_PER_PE_UNIT} divided by 2: half of the number of nanoseconds per PE unit.
     */
    private static final long NANOS_PER_PE_UNIT_DIV2 = NANOS_PER_PE_UNIT / 2;

    /**
     * The number of performance evaluation units per second.
     */
    private static final double PE_UNITS_PER_SECOND = NANOSECONDS_PER_SECOND / NANOS_PER_PE_UNIT;

    public static final String [] NOTIF_TYPES = { MAX_AVG_SESSIONS_NOTIF_TYPE };

    /**
     * The name-value pairs appended to the ObjectName of this MBean.
     */
    public static final String [][] OBJECT_NAME_POSTFIX =
    {
        { "wt.subsystem", "Monitors" },
        { "wt.servlet.subsystem", "ServletSessions" }
    };


    private static final String CLASSNAME = SessionMonitor.class.getName();
    /**
     * The monitor is stored in the context under its class name.
     */
    private static final String SESSION_MONITOR_CONTEXT_ATTR_NAME = CLASSNAME;
    private static final String SESSION_MONITOR_SA_LISTENER_ATTR_NAME = CLASSNAME + ".sessionActivationListener";

    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(servletResource.class.getName());
    private static final ResourceBundle MB_RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

    /**
     * Must stay declared after RESOURCE, because static initializers run in source order.
     */
    private static final MBeanNotificationInfo [] NOTIFICATION_INFO =
    {
        new MBeanNotificationInfo(NOTIF_TYPES, Notification.class.getName(), RESOURCE.getString("1"))
    };


    /**
     * Constructor.
     */
    public SessionMonitor() throws NotCompliantMBeanException
    {
        super(SessionMonitorMBean.class);
        // All three baselines start as the same object until the accessors replace them. Telling
        // that object about a new maximum three times is harmless because the update only ever
        // raises the value. Field initializers such as sessionLock have already run, so the lock
        // used by the BaselineSessionData constructor exists here.
        this.recentBaselineData = this.summaryBaselineData = this.baselineData = newBaselineData();
        // Defaults to 200. Because onInit configures writable attributes from init parameters, a
        // context parameter can override this value.
        this.maxAverageActiveSessionsThreshold = 200;
    }


    /**
     * Returns the {@link SessionMonitor} associated with the given {@link ServletContext} that was previously stored in
     * the context's attributes or {@code null} if it wasn't found or {@code context} is {@code null}.
     */
    public static SessionMonitor getSessionMonitor(ServletContext context)
    {
        // Anything else stored under this attribute name causes a ClassCastException here.
        return context != null ? (SessionMonitor) context.getAttribute(SESSION_MONITOR_CONTEXT_ATTR_NAME) : null;
    }


    /**
     * Returns an unmodifiable view of all known {@link Session}s.
     */
    public Collection<Session> getSessions()
    {
        // This is a live view that can list one Session twice during an id change. Use
        // getUniqueSessions for a de-duplicated snapshot.
        return Collections.unmodifiableCollection(this.idToSessionMap.values());
    }


    /**
     * Returns a snapshot of a unique set of known {@link Session}s.
     */
    public Set<Session> getUniqueSessions()
    {
        // A set is used because a Session may briefly be mapped under both its old and new id.
        Set<Session> set = MBeanUtilities.newHashSet(this.idToSessionMap.size(), .75f);

        set.addAll(this.idToSessionMap.values());

        return set;
    }


    /**
     * Returns the {@link Session} associated with the given session id or {@code null} if the session has been
     * destroyed, passivated, or if the id is unknown.
     */
    public Session getSession(String id)
    {
        return this.idToSessionMap.get(id);
    }


    /**
     * Adjusts the {@code estimateAttributeSizes} operation to return the {@link TabularData} interface.
     */
    protected MBeanInfo createMBeanInfo(MBeanInfo mbeanInfo)
    {
        return Session.adjustEstimateAttributeSizesReturnType(super.createMBeanInfo(mbeanInfo));
    }


    /**
     * Returns the name-value pairs appended to this MBean's {@code ObjectName}.
     */
    public String [][] getObjectNameSuffix()
    {
        return OBJECT_NAME_POSTFIX;
    }


    /**
     * Registers this {@link ServletContextListener} as a {@code Managed Bean}, initializes it, and stores a reference
     * to it as an attribute in the servlet context with the name {@code SESSION_MONITOR_CONTEXT_ATTR_NAME}.
     */
    public void contextInitialized(ServletContextEvent servletContextEvent)
    {
        // servletContext must be set before init(), because onInit reads the init parameters
        // through it.
        this.servletContext = servletContextEvent.getServletContext();
        this.servletContext.log("Initializing " + CLASSNAME + "...");

        this.contextMonitor = ContextMonitor.getContextMonitor(this.servletContext);

        init();
        register(this.contextMonitor);

        // The attribute is published last, so getSessionMonitor and the activation listener only
        // find a monitor that is already initialized and registered.
        this.servletContext.setAttribute(SESSION_MONITOR_CONTEXT_ATTR_NAME, this);

        this.servletContext.log(CLASSNAME + " initialized.");
    }


    /**
     * Undoes anything initialized or created in {@link #contextInitialized}.
     */
    public void contextDestroyed(ServletContextEvent servletContextEvent)
    {
        this.servletContext.log("Destroying " + CLASSNAME + "...");

        // Removing the attribute first makes later activation events ignore this monitor while it
        // is being torn down.
        this.servletContext.removeAttribute(SESSION_MONITOR_CONTEXT_ATTR_NAME);

        deregister();

        destroy();

        this.contextMonitor = null;

        this.servletContext.log(CLASSNAME + " destroyed.");

        // Cleared last because the log call above still uses it.
        this.servletContext = null;
    }


    protected void onInit()
    {
        super.onInit();

        this.notificationEmitter = new NotificationBroadcasterSupport();
        this.miscLogger = LogR.getLogger(CLASSNAME);

        String prefix = CLASSNAME + ".session";

        this.sessionLogger = LogR.getLogger(prefix);
        this.sessionCreationLogger = LogR.getLogger(prefix + ".creation");
        this.sessionActivationLogger = LogR.getLogger(prefix + ".activation");
        this.sessionPassivationLogger = LogR.getLogger(prefix + ".passivation");
        this.sessionDestructionLogger = LogR.getLogger(prefix + ".destruction");
        this.sessionIdChangeLogger = LogR.getLogger(prefix + ".idChange");
        // The active-session time accounting starts from init rather than from construction.
        this.lastActiveSessionChangeNanos = System.nanoTime();

        // This runs after miscLogger is set, because the configuration step reports through that
        // logger.
        initializeFromInitParams();
    }


    protected void onStart()
    {
        super.onStart();
        // Registration of known sessions runs after the superclass has started.
        registerSessionsIfApprop();
    }


    protected void onStop()
    {
        // Session MBeans are deregistered before the superclass stops.
        deregisterSessions();
        super.onStop();
    }


    protected void onDestroy()
    {
        this.miscLogger = null;

        this.sessionLogger = null;
        this.sessionCreationLogger = null;
        this.sessionActivationLogger = null;
        this.sessionPassivationLogger = null;
        this.sessionDestructionLogger = null;
        this.sessionIdChangeLogger = null;

        this.notificationEmitter = null;

        // The count is reset together with the map so a later init starts from zero.
        this.idToSessionMap.clear();
        this.activeSessions = 0;

        super.onDestroy();
    }


    /**
     * Registers all known {@link Session} MBeans iff {@link #setSessionRegistrationEnabled} was called with a {@code
     * true} argument.
     */
    private void registerSessionsIfApprop()
    {
        synchronized (this.sessionLock)
        {
            // Called from setSessionRegistrationEnabled while sessionLock is already held. Java
            // monitors are reentrant, so this does not block.
            if (this.sessionRegistrationEnabled)
            {
                this.idToSessionMap.values().forEach(session -> session.register(this));
            }
        }
    }


    /**
     * Deregisters all known {@link Session} MBeans.
     */
    private void deregisterSessions()
    {
        synchronized (this.sessionLock)
        {
            this.idToSessionMap.values().forEach(session -> session.deregister());
        }
    }


    /**
     * Returns an array containing a map of selected session attribute names and values of each active {@link Session}.
     *
     * @param attrNames The names of the attributes to get.  This parameter may be null to get all attributes.
     *
     * @see #getActiveSessionAttributes(String [], SessionMBeanFilter)
     */
    public AttributeList [] getActiveSessionAttributes(String [] attrNames)
    {
        return getActiveSessionAttributes(attrNames, null);
    }


    /**
     * Returns an array containing a map of selected session attribute names and values of each active {@link Session}
     * that passes the given filter.
     *
     * @param attrNames The names of the attributes to get.  This parameter may be null to get all attributes.
     * @param filter    The filter to apply to active {@link Session} MBeans before requesting their attribute values.
     *                  {@code filter} may be {@code null} to indicate that it should not be applied.
     */
    public AttributeList [] getActiveSessionAttributes(String [] attrNames, SessionMBeanFilter filter)
    {
        if (attrNames == null)
        {
            // A Session built with no HttpSession serves only as a template for reading the MBean
            // attribute names.
            attrNames =
                AttributeListWrapper.getNamesOfReadableAttributes(Session.newSession(this, null).getMBeanInfo());
        }

        Collection sessions = this.idToSessionMap.values();
        int capacity = sessions.size();
        ArrayList attrLists = new ArrayList(capacity);
        Set uniqueSessions = MBeanUtilities.newHashSet(capacity, .75f);

        for (Object tmpSession : sessions)
        {
            Session session = (Session) tmpSession;

            // The same Session can appear under two ids while its id is changing, because this
            // method iterates without sessionLock. The identity set returns each Session only
            // once.
            if ((filter == null || filter.accept(session)) && uniqueSessions.add(session))
            {
                attrLists.add(session.getAttributes(attrNames));
            }
        }

        return (AttributeList []) attrLists.toArray(new AttributeList[attrLists.size()]);
    }


    /**
     * Returns a map of selected session attribute names and values of the session of the given {@code sessionId} if
     * such session is active.
     *
     * @param sessionId The session id of the {@link Session} to get.
     * @param attrNames The names of the attributes to get.  This parameter may be null to get all attributes.
     */
    public AttributeList getActiveSessionAttributes(String sessionId, String [] attrNames)
    {
        if (sessionId == null)
        {
            return null;
        }

        if (attrNames == null)
        {
            attrNames =
                AttributeListWrapper.getNamesOfReadableAttributes(Session.newSession(this, null).getMBeanInfo());
        }

        Session session = this.idToSessionMap.get(sessionId);

        return session != null ? session.getAttributes(attrNames) : null;
    }


    /**
     * Configures this {@link SessionMonitor} from the servlet context-level init parameters named
     * <i>classname</i>.<i>attrname</i>, where <i>attrname</i> is the name of a writable MBean attribute.
     */
    private void initializeFromInitParams()
    {
        // Only parameters starting with the class name and a dot are used, with the prefix
        // removed. For example, "wt.servlet.SessionMonitor.SessionRegistrationEnabled" is passed
        // on as "SessionRegistrationEnabled".
        String prefix = getClass().getName() + '.';
        int prefixLen = prefix.length();
        String name, value;
        Map map = new HashMap();

        Enumeration names = this.servletContext.getInitParameterNames();

        while (names.hasMoreElements())
        {
            name = (String) names.nextElement();

            if (!name.startsWith(prefix))
            {
                continue;
            }

            value = this.servletContext.getInitParameter(name);
            map.put(name.substring(prefixLen), value);
        }

        MBeanUtilities.configureMBeanFromStringMap(this, this.miscLogger, map);
    }


    /**
     * Returns the SessionMBean associated with the given {@link javax.servlet.http.HttpSession} or {@code null} if none
     * was recorded.
     */
    public Session getSession(HttpSession httpSession)
    {
        return Session.getSessionFromHttpSession(httpSession);
    }


    /**
     * Returns the current number of active sessions.
     */
    public int getActiveSessions()
    {
        return this.activeSessions;
    }


    /**
     * Returns the current number of active user sessions.
     */
    public int getActiveUserCount()
    {
        Session [] sessions = this.idToSessionMap.values().toArray(new Session [0]);
        Session session;
        Set uniqueUsers = MBeanUtilities.newHashSet(sessions.length, .75f);

        for (Object sessionObj : sessions)
        {
            session = (Session) sessionObj;

            String remoteUser = session.getRemoteUser();

            // Sessions without a remote user are not counted. A user with several sessions counts
            // once.
            if (remoteUser != null)
            {
                uniqueUsers.add(remoteUser);
            }
        }

        return uniqueUsers.size();
    }


    /**
     * Returns the list of active users.
     */
    public String [] getActiveUsers()
    {
        Session [] sessions = this.idToSessionMap.values().toArray(new Session [0]);

        // Returns null when there are no sessions. Returns an empty array when sessions exist but
        // none has a remote user.
        if (sessions.length == 0)
        {
            return null;
        }

        // A TreeSet gives a sorted list with each user once.
        Set uniqueUsers = new TreeSet();
        Session session;

        for (Object sessionObj : sessions)
        {
            session = (Session) sessionObj;

            String remoteUser = session.getRemoteUser();

            if (remoteUser != null)
            {
                uniqueUsers.add(remoteUser);
            }
        }

        return (String []) uniqueUsers.toArray(new String[uniqueUsers.size()]);
    }


    /**
     * Returns the maximum number of seconds ago that any Session was accessed.
     */
    public double getMaxSecondsSinceSessionAccessed()
    {
        long nowMillis = System.currentTimeMillis();
        long maxMillis = 0;
        long lastAccessedMillis;

        for (Session session : this.idToSessionMap.values())
        {
            try
            {
                lastAccessedMillis = session.getLastAccessedMillis();
            }
            catch (IllegalStateException ise)
            {
                //Session is invalid so it is skipped.
                continue;
            }

            // Sessions without a positive access time, and invalidated ones, are skipped. With
            // none left, 0.0 is returned.
            if (lastAccessedMillis > 0)
            {
                long millis = nowMillis - lastAccessedMillis;

                if (millis > maxMillis)
                {
                    maxMillis = millis;
                }
            }
        }

        // Milliseconds are converted to seconds, so 1500 ms gives 1.5.
        return (double) maxMillis / 1000.0;
    }


    /**
     * Returns the average number of seconds ago that a Session was accessed.
     */
    public double getAveSecondsSinceSessionAccessed()
    {
        long nowMillis = System.currentTimeMillis();
        long totalMillis = 0;
        int sessions = 0;

        for (Session session : this.idToSessionMap.values())
        {
            long lastAccessedMillis;

            try
            {
                lastAccessedMillis = session.getLastAccessedMillis();
            }
            catch (IllegalStateException ise)
            {
                //Session is invalid so it is skipped.
                continue;
            }

            if (lastAccessedMillis > 0)
            {
                totalMillis += (nowMillis - lastAccessedMillis);
                ++sessions;
            }
        }

        if (sessions == 0)
        {
            return 0.0;
        }

        // This averages only sessions with a positive access time. Access ages of 2000 ms and 4000
        // ms give 3.0.
        return (double) totalMillis / sessions / 1000.0;
    }


    /**
     * Estimates the approximate total size of all sessions by iterating through all known Session MBeans and summing
     * their estimates.
     */
    public long estimateTotalSize()
    {
        Session [] sessions = this.idToSessionMap.values().toArray(new Session [0]);
        long totalSize = 0;

        for (Session session : sessions)
        {
            try
            {
                // A session that fails its estimate is left out, so the total can undercount.
                totalSize += session.estimateTotalSize();
            }
            catch (Exception ex)
            {
                // skip the session...
            }
        }

        return totalSize;
    }


    /**
     * Estimates the approximate sizes of the values of all non-standard and unique attributes of all known Session
     * MBeans that can support this operation by iterating through all of them and summing their individual values.
     */
    public TabularData estimateAttributeSizes()
        throws OpenDataException
    {
        Map nameToSizeMap = new HashMap();

        for (Session session : this.idToSessionMap.values().toArray(new Session[0]))
        {
            Map perSessionMap;

            try
            {
                perSessionMap = session.getAttrNameToSizeMap();
            }
            catch (Exception ex)
            {
                // Something went wrong...   We'll skip it.
                continue;
            }

            perSessionMap.forEach((BiConsumer<String, Long>)
                (attrName, size) ->
                {
                    // Sizes are summed per attribute name over all sessions, counting only
                    // positive sizes. A "cart" of 100 in one session and 250 in another reports
                    // 350.
                    if (size > 0)
                    {
                        Long curSize = (Long) nameToSizeMap.get(attrName);

                        nameToSizeMap.put(attrName,
                            (curSize != null ? curSize + size : size));
                    }
                });
        }

        TabularData tabData = MBeanUtilities.newTabularDataSupport(
            Session.SESSION_ATTR_SIZES_TYPE, nameToSizeMap.size(), .75f);

        for (Object o : nameToSizeMap.entrySet())
        {
            Map.Entry entry = (Map.Entry) o;
            tabData.put(new CompositeDataSupport(Session.SESSION_ATTR_SIZE_TYPE,
                Session.SESSION_ATTR_SIZE_TYPE_ITEM_NAMES, new Object[]{entry.getKey(), entry.getValue()}));
        }

        return tabData;
    }


    /**
     * Prints and/or logs information about a newly created {@link HttpSession} and increments the number of sessions
     * that have been created.
     *
     * @param httpSessionEvent The event.
     *
     * @see HttpSessionListener#sessionCreated(HttpSessionEvent)
     */
    public void sessionCreated(HttpSessionEvent httpSessionEvent)
    {
        sessionCreatedOrActivated(httpSessionEvent, this.sessionCreationLogger, this.totalSessionsCreated);
    }


    private void sessionCreatedOrActivated(HttpSessionEvent httpSessionEvent, Logger logger, LongAdder totalCounter)
    {
        HttpSession httpSession = httpSessionEvent.getSession();
        Session session = getOrAddSession(httpSession);

        totalCounter.increment();

        // With no current request, only the counter and the log are updated.
        ServletRequest request = ServletState.getServletRequest();

        if (request != null)
        {
            if (request instanceof HttpServletRequest)
            {
                HttpServletRequest httpRequest = ((HttpServletRequest) request);

                String remoteUser = httpRequest.getRemoteUser();

                // A null remote user never clears one recorded earlier.
                if (remoteUser != null)
                {
                    session.setRemoteUser(remoteUser);
                }

                session.setUserAgent(httpRequest.getHeader("User-agent"));
            }

            session.setRemoteAddr(request.getRemoteAddr());

            // The creator is recorded only for a session the container reports as new.
            if (httpSession.isNew())
            {
                session.setCreator(request);
            }
        }

        logSessionEvent(logger, session);
    }


    /**
     * Returns the {@link Session} corresponding to the given {@link HttpSession}.  If one didn't exist, create it,
     * register it if appropriate and increment the active session count.
     */
    private Session getOrAddSession(HttpSession httpSession)
    {
        // The fast path reads the Session stored in the HttpSession without taking the lock. Only
        // sessions not yet stored there go through the locked path.
        Session session = Session.getSessionFromHttpSession(httpSession);

        if (session != null)
        {
            session.updateHttpSession(httpSession);
        }
        else
        {
            // The Session is built before the lock is taken. If another thread wins the
            // putIfAbsent below, this instance is simply dropped.
            session = Session.newSession(this, httpSession);

            synchronized (this.sessionLock)
            {
                String sessionId = httpSession.getId();
                // putIfAbsent keeps a single Session per id when two threads race to add the same
                // HttpSession. The loser returns the winner's Session, and the active count is
                // left unchanged.
                Session session2 = this.idToSessionMap.putIfAbsent(sessionId, session);

                if (session2 != null)
                {
                    session2.updateHttpSession(httpSession);
                    
                    return session2;
                }

                // Storing into the HttpSession throws IllegalStateException when the session has
                // already been invalidated. The map entry is rolled back so no Session stays
                // listed without being counted. Registration and the count increment come after
                // this point, so they never happen in that case.
                try
                {
                    // This listener is what routes activation and passivation of this session back
                    // to the monitor. It must be stored before the Session so that a failure here
                    // leaves nothing behind in the HttpSession.
                    httpSession.setAttribute(
                        SESSION_MONITOR_SA_LISTENER_ATTR_NAME, new SessionActivationListener());

                    session.storeSessionInHttpSession();
                }
                catch (IllegalStateException ise)
                {
                    this.idToSessionMap.remove(sessionId);
                    throw ise;
                }

                if (this.sessionRegistrationEnabled)
                {
                    session.register(this);
                }

                // The count increments only for a Session newly added to the map. Repeated events
                // for a known session leave it alone, and removeSession is the only place that
                // decrements it.
                incrementActiveSession();
            }
        }

        return session;
    }


    /**
     * Performs the house-keeping involved in incrementing the active session count.  This method should be called with
     * {@link #sessionLock} already held.
     */
    private void incrementActiveSession()
    {
        // The elapsed interval must be credited at the old count before the increment. Reversing
        // these two steps would weight time that already passed with the new count.
        updateTotalActiveSessionNanos();

        int active = ++this.activeSessions;

        // Every open interval keeps its own peak. All three baselines are told about each new
        // count, because any of them may be replaced on its own schedule. Decrements never raise a
        // peak, so decrementActiveSession skips this step.
        this.baselineData.updateMaxActiveSessions(active);
        this.recentBaselineData.updateMaxActiveSessions(active);
        this.summaryBaselineData.updateMaxActiveSessions(active);
    }


    /**
     * Ensures that {@link #totalActiveSessionTimeInPEUnits} and {@link #totalElapsedTimeInPEUnits} are up to date
     * so it can be used to calculate the average number of active sessions.
     */
    void updateTotalActiveSessionNanos()
    {
        // Callers hold sessionLock, so the two totals and the timestamp move together.
        // BaselineSessionData reads all three under the same lock.
        long now = System.nanoTime();
        // Converts the nanoseconds since the last change into whole PE units, rounding to the
        // nearest unit by adding half a unit before the integer division. With 50 ns per unit, 124
        // ns gives (124 + 25) / 50 = 2 units and 74 ns gives 1 unit. The remainder is dropped when
        // lastActiveSessionChangeNanos is reset, so each call can gain or lose up to 25 ns.
        long elapsedPEUnits = (now - this.lastActiveSessionChangeNanos + NANOS_PER_PE_UNIT_DIV2) / NANOS_PER_PE_UNIT;

        // Weights the elapsed units by the session count that held during them. This only works
        // because every caller runs this before changing activeSessions. Three sessions for
        // 2,000,000 units and then five for 1,000,000 add 11,000,000, which over 3,000,000 elapsed
        // units averages about 3.67 active sessions. The sum grows by activeSessions × 20,000,000
        // per second of wall time.
        this.totalActiveSessionTimeInPEUnits += (this.activeSessions * elapsedPEUnits);
        this.totalElapsedTimeInPEUnits += elapsedPEUnits;
        this.lastActiveSessionChangeNanos = now;
    }


    /**
     * Prints and/or logs information about an existing HttpSession and increments the number of sessions that have been
     * destroyed.
     *
     * @param httpSessionEvent The event.
     *
     * @see HttpSessionListener#sessionDestroyed(HttpSessionEvent)
     */
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent)
    {
        sessionPassivatingOrDestroyed(httpSessionEvent, this.sessionDestructionLogger, this.totalSessionsDestroyed);
    }


    private void sessionPassivatingOrDestroyed(HttpSessionEvent httpSessionEvent, Logger logger, LongAdder totalCounter)
    {
        Session session = removeSession(httpSessionEvent.getSession());

        totalCounter.increment();

        logSessionEvent(logger, session);
    }


    /**
     * Ensures that the given {@link HttpSession} is unregistered and removed from any internal collections and
     * decrements the number of active sessions.
     */
    private Session removeSession(HttpSession httpSession)
    {
        boolean idChanged = false;
        Session session;

        synchronized (this.sessionLock)
        {
            String httpSessionId = httpSession.getId();

            // A passivated or destroyed session leaves the map and the active count. Later
            // activation re-adds it through getOrAddSession, which counts it again.
            session = this.idToSessionMap.remove(httpSessionId);

            if (session != null)
            {
                session.updateHttpSession(httpSession);
            }
            else
            {
                // The id may have changed without this monitor hearing of it, so the map is keyed
                // under the old id. The Session stored in the HttpSession is then used to find it
                // and remap it through sessionIdMayHaveChanged.
                session = Session.getSessionFromHttpSession(httpSession);

                if (session != null)
                {
                    session.updateHttpSession(httpSession);

                    if (this.miscLogger.isInfoEnabled())
                    {
                        this.miscLogger.info("removeSession: Found Session in HttpSession but not in idToSessionMap; " +
                            "id: " + httpSessionId);
                    }

                    String prevId = sessionIdMayHaveChanged(session);

                    if (prevId != null)
                    {
                        idChanged = true;
                        // sessionIdMayHaveChanged may have just mapped the current id to this
                        // Session. Removing the current id again takes it out of the map before it
                        // is deregistered.
                        this.idToSessionMap.remove(httpSessionId);
                    }
                    else if (this.miscLogger.isEnabledFor(Level.WARN))
                    {
                        this.miscLogger.warn("removeSession: Found Session in HttpSession but not in " +
                            "idToSessionMap and was not an id change; id: " + httpSessionId);
                    }
                }
            }

            // Only a Session that was being tracked decrements the count. This keeps the count
            // from going below the number of sessions added.
            if (session != null)
            {
                decrementActiveSession();
                session.deregister();
                session.removeSessionFromHttpSession();
            }
            else
            {
                // An unknown HttpSession still gets a Session to log, but it is not counted,
                // stored or registered.
                session = Session.newSession(this, httpSession);
            }
        }

        // The id change is logged after sessionLock is released so logging does not hold up other
        // session events.
        if (idChanged)
        {
            logSessionEvent(this.sessionIdChangeLogger, session);
        }

        return session;
    }


    /**
     * Performs the house-keeping involved in decrementing the active session count.  This method should be called with
     * {@link #sessionLock} already held.
     */
    private void decrementActiveSession()
    {
        updateTotalActiveSessionNanos();
        --this.activeSessions;
    }


    /**
     * Is called to notify the specified {@link HttpSessionListener} that the session identified in the event has just
     * been activated.
     *
     * @param httpSessionEvent The event.
     */
    public void sessionDidActivate(HttpSessionEvent httpSessionEvent)
    {
        sessionCreatedOrActivated(httpSessionEvent, this.sessionActivationLogger, this.totalSessionsActivated);
    }


    /**
     * Is called to notify the specified {@link HttpSessionListener} that the session identified in the event is about
     * to be passivated.
     *
     * @param httpSessionEvent The event.
     */
    public void sessionWillPassivate(HttpSessionEvent httpSessionEvent)
    {
        sessionPassivatingOrDestroyed(httpSessionEvent, this.sessionPassivationLogger, this.totalSessionsPassivated);
    }


    /**
     * Is called when a change to the session id  has occurred.
     *
     * @param httpSessionEvent The event.
     * @param oldSessionId     The old session id.  Note that this may differ from the last known id of the session
     *                         recorded by this {@link SessionMonitor}.
     */
    public void sessionIdChanged(HttpSessionEvent httpSessionEvent, String oldSessionId)
    {
        HttpSession httpSession = httpSessionEvent.getSession();

        Session session = getOrAddSession(httpSession);
        // getOrAddSession may have just added a session seen here for the first time. Any pending
        // remap to its current id is applied before logging.
        String lastKnownSessionId = sessionIdMayHaveChanged(session);

        if (this.miscLogger.isDebugEnabled() && !Objects.equals(lastKnownSessionId, oldSessionId))
        {
            this.miscLogger.debug("Old session id " + "passed to HttpSessionIdListener, " + oldSessionId +
                ", differed " + "from last known session id, " + lastKnownSessionId);
        }

        logSessionEvent(this.sessionIdChangeLogger, session);
    }


    /**
     * If the session id has been changed, then this method updates {@link #idToSessionMap} so that it no longer points
     * to the old id.
     *
     * @return The previous session id that was replaced or {@code null} if it has not changed.
     */
    private String sessionIdMayHaveChanged(Session session)
    {
        String prevSessionId;

        synchronized (this.sessionLock)
        {
            // The value returned by updateSessionId is passed as the id being replaced, and
            // session.getId() as the id to map to. sessionIdMayHaveChanged returns the first, or
            // null when it reports no change.
            if ((prevSessionId = session.updateSessionId()) != null)
            {
                handleSessionIdChange(session, prevSessionId, session.getId());
            }
        }

        return prevSessionId;
    }


    private void handleSessionIdChange(Session session, String prevSessionId, String newSessionId)
    {
        // The new id is mapped before the old one is removed, so the Session is never missing from
        // the map. Readers that do not take sessionLock can briefly see it under both ids, which
        // is why the unique-session methods use a set.
        Session session2 = this.idToSessionMap.put(newSessionId, session);

        if (session2 != null &&
            this.miscLogger.isEnabledFor(Level.WARN))
        {
            this.miscLogger.warn(session2 != session ?
                "sessionIdChanged: idToSessionMap already had a different entry for new session id: " +
                newSessionId :
                "sessionIdChanged: idToSessionMap already had an identical entry for new session id: " +
                newSessionId);
        }

        // Warnings only. A missing or foreign entry under the old id does not stop the remapping.
        session2 = this.idToSessionMap.remove(prevSessionId);

        if (session2 != session &&
            this.miscLogger.isEnabledFor(Level.WARN))
        {
            this.miscLogger.warn( session2 != null ?
                "sessionIdChanged: idToSessionMap had a different entry for old session id: " + prevSessionId :
                "sessionIdChanged: idToSessionMap had no entry for old session id: " + prevSessionId);
        }

        // The ObjectName is based on the id, so the MBean is re-registered under the new name.
        if (this.sessionRegistrationEnabled)
        {
            // Re-register the Session MBean under an ObjectName based on the new id.
            session.deregister();
            session.resetObjectName();
            session.register();
        }
    }


    /**
     * Logs the configured attributes of the given session through the given logger if it is enabled for INFO.
     */
    private void logSessionEvent(Logger logger, Session session)
    {
        if (logger.isInfoEnabled())
        {
            AttributeListWrapper alw = AttributeListWrapper.newInstance(
                session.getAttributes(this.sessionLoggerOutputAttributes));

            alw.setShortFormat(this.sessionLoggerUseShortFormat);
            alw.setMultiLineFormat(this.sessionLoggerMultiLineFormat);
            alw.setSeparator(this.sessionLoggerSeparatorString);
            alw.setFormatString(this.sessionLoggerFormatString);

            // A stack trace of the calling thread is attached only when TRACE is enabled.
            logger.info(alw, logger.isTraceEnabled() ? new Exception("Stack trace") : null);
        }
    }


    /**
     * Updates the statistics associated with the given {@link Request}.  This {@link SessionMonitor} should be
     * associated with it.
     */
    final void accumulateStatistics(Request request)
    {
        HttpSession httpSession = request.getSession();

        if (httpSession != null)
        {
            // A session first seen through a request is added and counted here as well.
            Session session = getOrAddSession(httpSession);
            String remoteUser = request.getRemoteUser();

            if (remoteUser != null)
            {
                session.setRemoteUser(remoteUser);
            }

            session.setUserAgent(request.getUserAgent());
            session.setRemoteAddr(request.getRemoteAddr());
        }
    }


    /**************************************************************************
     ************************** Inner Class Section ***************************
     **************************************************************************/

    /**
     * Encapsulates session-related statistics recorded at a particular instant in time.
     */
    private final class BaselineSessionData
        extends BaselineData
    {
        final private long timeMillis;
        final private long timeNanos;
        final private long sessionsCreated;
        final private long sessionsDestroyed;
        final private long sessionsActivated;
        final private long sessionsPassivated;
        final private long totalActiveSessionTimeInPEUnits;
        final private long totalElapsedTimeInPEUnits;
        final private int activeSessions;
        volatile private int activeSessionsMax;


        BaselineSessionData()
        {
            super();

            // The PE totals and the timestamp must come from one consistent moment. Refreshing
            // them under sessionLock means timeNanos equals the instant the totals were brought up
            // to date.
            synchronized (SessionMonitor.this.sessionLock)
            {
                this.timeMillis = System.currentTimeMillis();
                updateTotalActiveSessionNanos();
                this.totalActiveSessionTimeInPEUnits = SessionMonitor.this.totalActiveSessionTimeInPEUnits;
                this.totalElapsedTimeInPEUnits = SessionMonitor.this.totalElapsedTimeInPEUnits;
                this.timeNanos = SessionMonitor.this.lastActiveSessionChangeNanos;
            }

            // The LongAdder counters are read outside the lock. They may therefore include events
            // slightly after timeNanos, and the counters are not read atomically as a group.
            this.sessionsCreated = SessionMonitor.this.totalSessionsCreated.longValue();
            this.sessionsDestroyed = SessionMonitor.this.totalSessionsDestroyed.longValue();
            this.sessionsActivated = SessionMonitor.this.totalSessionsActivated.longValue();
            this.sessionsPassivated = SessionMonitor.this.totalSessionsPassivated.longValue();
            // The peak of a new interval starts at the count current when the baseline is taken.
            this.activeSessions = this.activeSessionsMax = SessionMonitor.this.activeSessions;
        }


        /**
         * Returns an array with the statistical data aggregated and formatted for direct loading into a {@code
         * CompositeData} instance.  The indices of the returned array must be correspond to the indices returned by
         * {@link #getRawDataItems()}.
         */
        protected Object [] getRawDataArray()
        {
            // Element order must match RAW_AGG_DATA_ITEMS and the open types of RAW_AGG_DATA_TYPE,
            // which are LONG, LONG, DOUBLE, then four LONGs. The third item turns session-weighted
            // PE units into session-seconds at 20,000,000 units per second, so 40,000,000 becomes
            // 2.0.
            return new Object []
            {
                Long.valueOf(this.timeMillis),
                Long.valueOf(this.timeNanos),
                Double.valueOf(this.totalActiveSessionTimeInPEUnits / PE_UNITS_PER_SECOND),
                Long.valueOf(this.sessionsCreated),
                Long.valueOf(this.sessionsDestroyed),
                Long.valueOf(this.sessionsActivated),
                Long.valueOf(this.sessionsPassivated),
            };
        }


        /**
         * Returns an array with the session-related statistics between this data and {@code laterData} aggregated and
         * formatted for the {@code CompositeData} instance returned by {@link #getStatsData}.  The indices of the
         * returned array must be correspond to the indices returned by {@link #getStatsDataItems}.
         *
         * @param laterData     The data for a later time up to which to generate this statistical data.
         * @param includeRecent If true, the maximum number of active sessions also takes the recent baseline data into
         *                      account.
         */
        protected Object [] getDataArray(BaselineData laterData, boolean includeRecent)
        {
            BaselineSessionData data = (BaselineSessionData) laterData;

            final long priorTimeMillis = this.timeMillis;
            final long newTimeMillis = data.timeMillis;
            final long priorTimeNanos = this.timeNanos;
            // timeNanos is the nanoTime at which the totals were last brought up to date. Since
            // the constructor refreshes them, it is the snapshot time, and elapsedSeconds is
            // measured on the monotonic clock rather than on timeMillis.
            final long newTimeNanos = data.timeNanos;
            final long priorTotalSessionTimePEUnits = this.totalElapsedTimeInPEUnits;
            final long newTotalSessionTimePEUnits = data.totalElapsedTimeInPEUnits;
            int maxActiveSessions = this.activeSessionsMax;

            // When requested, the reported peak also covers the peak held by the current recent
            // baseline.
            if (includeRecent)
            {
                maxActiveSessions = Math.max(maxActiveSessions,
                    SessionMonitor.this.recentBaselineData.activeSessionsMax);
            }

            // Element order must match StatsDataItem and the item types of STATS_DATA_TYPE.
            // Counters are reported as differences between the two baselines.
            // activeSessionsAverage is the change in weighted units divided by the change in
            // elapsed units. In double arithmetic it becomes NaN when both baselines saw the same
            // total of elapsed units, since that is 0/0.
            return new Object []
            {
                new Date(priorTimeMillis),                                         // startTime
                new Date(newTimeMillis),                                           // endTime of this stats collection interval
                Double.valueOf((newTimeNanos - priorTimeNanos) / NANOSECONDS_PER_SECOND),  // elapsedSeconds
                Integer.valueOf(this.activeSessions),     // activeSessionsStart
                Integer.valueOf(data.activeSessions),     // activeSessionsEnd
                Integer.valueOf(maxActiveSessions),       // activeSessionsMax
                Double.valueOf((double)(data.totalActiveSessionTimeInPEUnits - this.totalActiveSessionTimeInPEUnits) /
                    (newTotalSessionTimePEUnits - priorTotalSessionTimePEUnits)),  //activeSessionsAverage
                Long.valueOf(data.sessionsCreated - this.sessionsCreated),         //sessionsCreated
                Long.valueOf(data.sessionsDestroyed -
                    this.sessionsDestroyed),                                       //sessionsDestroyed
                Long.valueOf(data.sessionsActivated -
                    this.sessionsActivated),                                       //sessionsActivated
                Long.valueOf(data.sessionsPassivated - this.sessionsPassivated),   //sessionsPassivated
            };
        }


        /**
         * Adjusts the calculation of the max active sessions for the next set of statistics.
         */
        void updateMaxActiveSessions(int activeSessions)
        {
            if (activeSessions > this.activeSessionsMax)
            {
                this.activeSessionsMax = activeSessions;
            }
        }
    }


    /**
     * Generates "recent" statistics using the {@link #recentBaselineData}.
     */
    private final class RecentSessionStatisticsTask
        extends RecentStatisticsTask
    {
        /**
         * A new accessor is created on each call. It reads and replaces recentBaselineData.
         */
        protected RecentBaselineDataAccessor getBaselineDataAccessor()
        {
            return new RecentBaselineDataAccessor();
        }
    }


    /**
     * Generates "summary" statistics using the {@link #summaryBaselineData}.
     */
    private final class SummarySessionStatisticsTask
        extends SummaryStatisticsTask
    {
        protected SummaryBaselineDataAccessor getBaselineDataAccessor()
        {
            return new SummaryBaselineDataAccessor();
        }

        /**
         * Issues an {@code maxAverageActiveSessionThreshold} notification iff appropriate.
         */
        protected void sendNotifications(Object [] statsData)
        {
            // The volatile threshold is read once so the comparison uses a single value. A value
            // of 0 or below disables the notification.
            int threshold = SessionMonitor.this.maxAverageActiveSessionsThreshold;

            if (threshold > 0)
            {
                double averageActiveSession = ((Number)
                    statsData[StatsDataItem.activeSessionsAverage.index]).doubleValue();

                if (averageActiveSession > threshold)
                {
                    sendMaxAverageActiveSessionsThresholdNotification(averageActiveSession);
                }
            }
        }
    }


    /**
     * A common base class for declaring getBaselineData() and setBaselineData(BaselineData) for instances of {@code
     * BaselineDataAccessor}s that access {@link BaselineSessionData} members.
     */
    private abstract class BaselineSessionDataAccessorBase
        extends BaselineDataAccessor
    {
        /**
         * Extends the default method by also ensuring that the baseline data is created from consistent data by
         * acquiring {@link SessionMonitor#sessionLock}.
         */
        protected final BaselineData createAndSetBaselineData()
        {
            BaselineData baselineData;

            synchronized (SessionMonitor.this.sessionLock)
            {
                // The superclass creates the baseline while sessionLock is held, so no count
                // change falls between the snapshot and its installation.
                baselineData = super.createAndSetBaselineData();
            }

            return baselineData;
        }
    }


    /**
     * Accesses/replaces the value of {@link SessionMonitor#baselineData} which is the baseline used for generating
     * {@code getDelta...} values.
     */
    private final class BaselineSessionDataAccessor
        extends BaselineSessionDataAccessorBase
    {
        protected BaselineSessionData getBaselineData()
        {
            return SessionMonitor.this.baselineData;
        }


        protected void setBaselineData(BaselineData data)
        {
            // Replaces the baseline used for the getDelta values. The field is volatile so readers
            // see the new one.
            SessionMonitor.this.baselineData = (BaselineSessionData) data;
        }
    }


    /**
     * Overrides {@link DeluxeStatsMonitor#getBaselineDataAccessor} to return {@link #baselineDataAccessor}.
     */
    protected BaselineSessionDataAccessor getBaselineDataAccessor()
    {
        return this.baselineDataAccessor;
    }


    /**
     * Accesses/replaces the value of {@link #recentBaselineData} which is the baseline used for generating "recent"
     * statistics.
     */
    private final class RecentBaselineDataAccessor
        extends BaselineSessionDataAccessorBase
    {
        protected BaselineSessionData getBaselineData()
        {
            return SessionMonitor.this.recentBaselineData;
        }


        protected void setBaselineData(BaselineData data)
        {
            SessionMonitor.this.recentBaselineData = (BaselineSessionData) data;
        }
    }


    /**
     * Accesses/replaces the value of {@link #summaryBaselineData} which is the baseline used for generating the
     * "summary" statistics logs.
     */
    private final class SummaryBaselineDataAccessor
        extends BaselineSessionDataAccessorBase
    {
        protected BaselineSessionData getBaselineData()
        {
            return SessionMonitor.this.summaryBaselineData;
        }


        protected void setBaselineData(BaselineData data)
        {
            SessionMonitor.this.summaryBaselineData = (BaselineSessionData) data;
        }
    }


    /**
     * Returns a new instance of {@link BaselineSessionData}.
     */
    protected BaselineSessionData newBaselineData()
    {
        return new BaselineSessionData();
    }


    /**************************************************************************
     ********************* Static Constants/Helper Methods ********************
     **************************************************************************/

    private static final String [] RAW_AGG_DATA_ITEMS;
    private static final CompositeType RAW_AGG_DATA_TYPE;

    static
    {
        try
        {
            RAW_AGG_DATA_ITEMS = new String []
            {
                "timeMillis",
                "timeNanos",
                "totalActiveSessionSeconds",
                "totalSessionsCreated",
                "totalSessionsDestroyed",
                "totalSessionsActivated",
                "totalSessionsPassivated",
            };

            RAW_AGG_DATA_TYPE = new CompositeType(
                ServletRequestMonitor.class.getName() + ".rawAggregateDataType",
                RESOURCE.getString("56"),
                RAW_AGG_DATA_ITEMS,
                new String []
                {
                    RESOURCE.getString("40"),
                    RESOURCE.getString("62"),
                    RESOURCE.getString("57"),
                    RESOURCE.getString("58"),
                    RESOURCE.getString("59"),
                    RESOURCE.getString("60"),
                    RESOURCE.getString("61"),
                },
                new OpenType [] { SimpleType.LONG, SimpleType.LONG, SimpleType.DOUBLE,
                    SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, });
        }
        catch (OpenDataException ode)
        {
            // Shouldn't happen...
            throw new ExceptionInInitializerError(ode);
        }
    }


    /*** StatisticsLogger variables and constants ***/
    private static final String [] DEFAULT_STATISTICS_LOG_ATTRS;
    private static final String [] STATS_DATA_ITEMS;
    private static final String [] SUPPORTED_STATISTICS_LOG_ATTRS;
    private static final CompositeType STATS_DATA_TYPE;

    /**
     * The order of these constants fixes the indices used by getDataArray and the item names,
     * descriptions and types of STATS_DATA_TYPE. Reordering them means changing all of those
     * together.
     */
    private enum StatsDataItem
    {
        startTime,
        endTime,
        elapsedSeconds,
        activeSessionsStart,
        activeSessionsEnd,
        activeSessionsMax,
        activeSessionsAverage,
        sessionsCreated,
        sessionsDestroyed,
        sessionsActivated,
        sessionsPassivated,
        ;


        /**
         * Ordinal for faster access.
         */
        final int index = ordinal();


        /**
         * Capitalized version of the constant's name.
         */
        final String capitalizedName = MBeanUtilities.capitalizeString(toString());


        /**
         * Number of items - used to size data structures below.
         */
        private static final int N_ITEMS = StatsDataItem.values().length;
    }


    static
    {
        try
        {
            DEFAULT_STATISTICS_LOG_ATTRS = new String []
            {
                "ContextPath",
                StatsDataItem.activeSessionsAverage.capitalizedName,
                StatsDataItem.activeSessionsMax.capitalizedName,
                StatsDataItem.activeSessionsStart.capitalizedName,
                StatsDataItem.activeSessionsEnd.capitalizedName,
                StatsDataItem.elapsedSeconds.capitalizedName,
                StatsDataItem.sessionsCreated.capitalizedName,
                StatsDataItem.sessionsDestroyed.capitalizedName,
                StatsDataItem.sessionsActivated.capitalizedName,
                StatsDataItem.sessionsPassivated.capitalizedName,
            };

            STATS_DATA_ITEMS = new String [StatsDataItem.N_ITEMS];
            // Sized for the enum items plus the four names added below.
            SUPPORTED_STATISTICS_LOG_ATTRS = new String [StatsDataItem.N_ITEMS + 4];

            int i = 0;

            for (StatsDataItem statItem : StatsDataItem.values())
            {
                STATS_DATA_ITEMS[i] = statItem.toString();
                SUPPORTED_STATISTICS_LOG_ATTRS[i] = statItem.capitalizedName;

                ++i;
            }

            SUPPORTED_STATISTICS_LOG_ATTRS[i++] = "ContextPath";
            SUPPORTED_STATISTICS_LOG_ATTRS[i++] = "ActiveUserCount";
            SUPPORTED_STATISTICS_LOG_ATTRS[i++] = "MaxSecondsSinceSessionAccessed";
            SUPPORTED_STATISTICS_LOG_ATTRS[i] = "AveSecondsSinceSessionAccessed";

            // The array is sorted after filling, so its positions no longer match StatsDataItem
            // indices.
            Arrays.sort(SUPPORTED_STATISTICS_LOG_ATTRS);

            STATS_DATA_TYPE = new CompositeType(CLASSNAME + ".statsDataType",
                RESOURCE.getString("11"),
                STATS_DATA_ITEMS,
                new String []
                {
                    MB_RESOURCE.getString("66"),
                    MB_RESOURCE.getString("67"),
                    MB_RESOURCE.getString("70"),
                    RESOURCE.getString("12"),
                    RESOURCE.getString("13"),
                    RESOURCE.getString("14"),
                    RESOURCE.getString("15"),
                    RESOURCE.getString("16"),
                    RESOURCE.getString("17"),
                    RESOURCE.getString("18"),
                    RESOURCE.getString("19"),
                },
                new OpenType [] { SimpleType.DATE, SimpleType.DATE, SimpleType.DOUBLE,
                    SimpleType.INTEGER, SimpleType.INTEGER, SimpleType.INTEGER,
                    SimpleType.DOUBLE, SimpleType.LONG, SimpleType.LONG,
                    SimpleType.LONG, SimpleType.LONG, });
        }
        catch (OpenDataException ode)
        {
            // Shouldn't happen...
            throw new ExceptionInInitializerError(ode);
        }
    }


    /**
     * Returns an array of attribute names used internally for statistics aggregation.
     */
    protected String [] getRawDataItems()
    {
        return RAW_AGG_DATA_ITEMS;
    }


    /**
     * Returns the {@link CompositeType} describing the aggregated raw data returned by {@link #getRawDataArray()}.
     */
    protected CompositeType getRawDataType()
    {
        return RAW_AGG_DATA_TYPE;
    }


    /**
     * Returns an array of default attributes to log by the {@link StatisticsLogger}.
     */
    protected String [] getDefaultStatisticsLoggerOutputAttributes()
    {
        return DEFAULT_STATISTICS_LOG_ATTRS;
    }


    /**
     * Returns the names of the statistics data items recorded by this monitor.
     */
    protected String [] getStatsDataItems()
    {
        return STATS_DATA_ITEMS;
    }


    /**
     * Returns the attributes supported by the {@link StatisticsLogger}.  The returned array must be brought in line
     * with {@link #getStatsData}.
     */
    public String [] getStatisticsLoggerOutputAttributesSupported()
    {
        return SUPPORTED_STATISTICS_LOG_ATTRS;
    }


    /**
     * Returns the {@code CompositeType} describing the statistics data returned by {@link #getStatsData}.
     */
    protected CompositeType getStatsDataType()
    {
        return STATS_DATA_TYPE;
    }


    /**
     * Returns {@code WARN} if the average number of active sessions exceeds a positive
     * {@link #maxAverageActiveSessionsThreshold}, otherwise {@code INFO}.  {@code statsData} is based on
     * {@link #getStatsDataItems()}.
     */
    protected Level getLevelForStatistics(Object [] statsData)
    {
        double averageActiveSession = ((Number)
            statsData[StatsDataItem.activeSessionsAverage.index]).doubleValue();
        // Same threshold rule as the summary notification. Read once because the field may change
        // concurrently.
        int maxAverageActiveSessionThreshold = this.maxAverageActiveSessionsThreshold;
        boolean isWarn = maxAverageActiveSessionThreshold > 0 &&
            averageActiveSession > maxAverageActiveSessionThreshold;

        return isWarn ? Level.WARN : Level.INFO;
    }


    /**
     * Converts the given {@code statsData} to a {@link Map} suitable for wrapping in an {@link AttributeListWrapper}.
     * {@code statsData} is based on {@link #getStatsData}.
     */
    protected AttributeListWrapper getStatisticsLogData(Object [] statsData)
    {
        Map dataMap = MBeanUtilities.newHashMap(StatsDataItem.N_ITEMS + 4, .75f);

        for (StatsDataItem statsDataItem : StatsDataItem.values())
        {
            dataMap.put(statsDataItem.capitalizedName, statsData[statsDataItem.index]);
        }

        dataMap.put("ContextPath", this.contextMonitor.getContextPath());

        String [] statisticsLoggerOutputAttributes = getStatisticsLoggerOutputAttributeArray();

        // Each of these values iterates over all sessions, so it is computed only when it is
        // configured for output.
        if (contains(statisticsLoggerOutputAttributes, "ActiveUserCount"))
        {
            dataMap.put("ActiveUserCount", getActiveUserCount());
        }

        if (contains(statisticsLoggerOutputAttributes, "MaxSecondsSinceSessionAccessed"))
        {
            dataMap.put("MaxSecondsSinceSessionAccessed", getMaxSecondsSinceSessionAccessed());
        }

        if (contains(statisticsLoggerOutputAttributes, "AveSecondsSinceSessionAccessed"))
        {
            dataMap.put("AveSecondsSinceSessionAccessed", getAveSecondsSinceSessionAccessed());
        }

        return AttributeListWrapper.newInstance(dataMap, statisticsLoggerOutputAttributes);
    }


    /**
     * Helper method to check if the given {@link String} {@code array} contains the given {@code value}.
     */
    private static boolean contains(String [] array, String value)
    {
        for (String s : array)
        {
            if (s.equals(value))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns an instance of the {@link #recentStatisticsTask}.
     */
    protected PeriodicTaskSupport getRecentStatisticsTask()
    {
        return recentStatisticsTask;
    }


    /**
     * Returns an instance of the {@link #summaryStatisticsTask}.
     */
    protected PeriodicTaskSupport getSummaryStatisticsTask()
    {
        return summaryStatisticsTask;
    }


    /**
     * Task to collect "recent" statistics.
     */
    private final PeriodicTaskSupport recentStatisticsTask = new PeriodicTaskSupport(60)
    {
        protected final Runnable createTask()
        {
            return new RecentSessionStatisticsTask();
        }
    };


    /**
     * Task to collect and optionally log "summary" statistics.
     */
    private final PeriodicTaskSupport summaryStatisticsTask = new PeriodicTaskSupport(600)
    {
        protected final Runnable createTask()
        {
            return new SummarySessionStatisticsTask();
        }
    };


    /**
     * Our baseline accessor.
     */
    private final BaselineSessionDataAccessor baselineDataAccessor = new BaselineSessionDataAccessor();


    /*** Statistics ***/

    /**
     * The number of {@link Session}s created by this monitor.
     */
    final LongAdder totalSessionsCreated = new LongAdder();


    /**
     * The number of {@link Session}s destroyed by this monitor.
     */
    final LongAdder totalSessionsDestroyed = new LongAdder();


    /**
     * The number of {@link Session}s activated by this monitor.
     */
    final LongAdder totalSessionsActivated = new LongAdder();


    /**
     * The number of {@link Session}s passivated by this monitor.
     */
    final LongAdder totalSessionsPassivated = new LongAdder();




    /**************************************************************************
     *********************** Instance Variables Section ***********************
     **************************************************************************/

    /**
     * The lock held when adding or removing {@link Session}s or incrementing or decrementing the current number of
     * active session.
     */
    final Object sessionLock = new Object();


    /**
     * All active {@link Session}s keyed by id.
     */
    private final ConcurrentHashMap<String, Session> idToSessionMap = new ConcurrentHashMap<>(32, 0.5f);


    /**
     * The {@link ServletContext} associated with this {@link SessionMonitor}.
     */
    private ServletContext servletContext;


    /**
     * The parent {@link ContextMonitor} associated with this {@link SessionMonitor}.
     */
    private ContextMonitor contextMonitor;


    /**
     * Aids us in sending notifications that we support.
     */
    private NotificationBroadcasterSupport notificationEmitter;


    /**
     * The default logger for {@link SessionMonitor}.
     */
    /*package*/
    Logger miscLogger;


    /**
     * The default logger for sessions.
     */
    private Logger sessionLogger;


    /**
     * The logger for allocations of new HTTP sessions.
     */
    private Logger sessionCreationLogger;


    /**
     * The logger for HTTP session activations.
     */
    private Logger sessionActivationLogger;


    /**
     * The logger for HTTP session passivations.
     */
    private Logger sessionPassivationLogger;


    /**
     * The logger for HTTP session destructions.
     */
    private Logger sessionDestructionLogger;


    /**
     * The logger for HTTP session id changes.
     */
    private Logger sessionIdChangeLogger;


    /**
     * The session attributes to log to the session logger if it's enabled for {@code INFO} level or greater logging.
     */
    private String [] sessionLoggerOutputAttributes = DEFAULT_SESSION_LOG_ATTRS;


    /**
     * True means the session logger is in "short" format; false means "long" format.
     */
    private boolean sessionLoggerUseShortFormat = true;


    /**
     * Indicates whether to put all the fields on the same line when logging or to display it in a more
     * human-readable, multi-line format.
     */
    private boolean sessionLoggerMultiLineFormat;


    /**
     * Holds the separator {@link String} to use between attribute-value pairs in the session log.
     */
    private String sessionLoggerSeparatorString = AttributeListWrapper.getDefaultSeparator();


    /**
     * Holds the {@link String} to pass to {@code format()} when displaying each attribute value in the session log.
     */
    private String sessionLoggerFormatString;


    /**
     * The number of active {@link Session}s.
     */
    volatile int activeSessions;


    /**
     * The sum of the number of performance evaluation (PE) units multiplied by the number of active sessions for that
     * duration.
     */
    long totalActiveSessionTimeInPEUnits;


    /**
     * The total elapsed time in PE units.
     */
    long totalElapsedTimeInPEUnits;


    /**
     * The number of nanoseconds recorded by {@link System#nanoTime()} when the number of active sessions was last
     * updated.
     */
    long lastActiveSessionChangeNanos = System.nanoTime();


    /**
     * The baseline data used for the "recent" session statistics.
     */
    BaselineSessionData recentBaselineData;


    /**
     * The baseline data used for the "summary" session statistics.
     */
    BaselineSessionData summaryBaselineData;


    /**
     * The baseline data accessed through {@link #baselineDataAccessor}.
     */
    volatile BaselineSessionData baselineData;




    /**************************************************************************
     ************************** Runtime Parameters ****************************
     **************************************************************************/

    /**
     * Holds the threshold for the average number of active sessions.  If the average exceeds it, the statistics logs
     * are elevated from {@code INFO} to {@code WARN} level and a {@code JMX Notification} of type
     * {@link #MAX_AVG_SESSIONS_NOTIF_TYPE} is emitted by the summary statistics task.  If set to {@code 0} or less,
     * it does nothing.
     */
    volatile int maxAverageActiveSessionsThreshold;


    /**
     * If set to {@code true}, then each session found in {@link #idToSessionMap} is registered as an MBean.
     */
    private volatile boolean sessionRegistrationEnabled;




    /**************************************************************************
     ************************* Public API Extension ***************************
     **************************************************************************/

    /*** MBean-exposed attribute methods ***/

    public int getMaxAverageActiveSessionsThreshold()
    {
        return this.maxAverageActiveSessionsThreshold;
    }


    public void setMaxAverageActiveSessionsThreshold(int maxAverageActiveSessionsThreshold)
    {
        this.maxAverageActiveSessionsThreshold = maxAverageActiveSessionsThreshold;
    }


    /**
     * Returns {@code true} iff automatic registration is enabled.
     */
    public boolean isSessionRegistrationEnabled()
    {
        return this.sessionRegistrationEnabled;
    }


    /**
     * If {@code enableIt} is {@code true}, enables automatic registration of all known {@link Session}s as MBeans.
     * If {@code enableIt} is {@code false}, deregisters all known sessions but sessions added after that point will not
     * be registered.
     */
    public void setSessionRegistrationEnabled(boolean enableIt)
    {
        // The flag change and the registration pass run under one lock, so a session added
        // concurrently sees a consistent flag.
        synchronized(this.sessionLock)
        {
            this.sessionRegistrationEnabled = enableIt;

            if (enableIt)
            {
                registerSessionsIfApprop();
            }
            else
            {
                deregisterSessions();
            }
        }
    }


    /**
     * Returns the full name of the session logger used by this {@link SessionMonitor}.
     */
    public String getSessionLoggerName()
    {
        return this.sessionLogger.getName();
    }


    /**
     * Returns the current level of this {@link SessionMonitor}'s session logger.
     */
    public String getSessionLoggerLevel()
    {
        return Log4jUtilities.getLevelAsString(this.sessionLogger);
    }


    /**
     * Sets the new level of this {@link SessionMonitor}'s session logger.
     *
     * @param newLevel The new level.
     */
    public void setSessionLoggerLevel(String newLevel)
    {
        Log4jUtilities.setLoggerLevel(this.sessionLogger, newLevel);
    }


    /**
     * Returns a string representation of the attributes of an active
     * {@link Session} output by this {@link SessionMonitor}'s
     * {@link #sessionLogger}.
     */
    public String getSessionLoggerOutputAttributes()
    {
        return MBeanUtilities.getStringArrayAsString(this.sessionLoggerOutputAttributes);
    }


    /**
     * Accepts a string representation of the {@link Session} attributes that
     * this {@link SessionMonitor} is to log.
     */
    public void setSessionLoggerOutputAttributes(String attribs)
    {
        // DEFAULT_SESSION_LOG_ATTRS is passed as the fallback list.
        this.sessionLoggerOutputAttributes = MBeanUtilities.getStringArrayFromString(
            attribs, SessionMonitor.DEFAULT_SESSION_LOG_ATTRS);
    }


    /**
     * Returns the Session Logger attributes supported by this {@link SessionMonitor}.
     */
    public String [] getSessionLoggerOutputAttributesSupported()
    {
        // A template Session with no HttpSession supplies the attribute names, which are sorted
        // for display.
        String [] attrNameArray = AttributeListWrapper.getNamesOfReadableAttributes(
            Session.newSession(this, null).getMBeanInfo());

        Arrays.sort(attrNameArray);

        return attrNameArray;
    }


    /**
     * Returns a boolean indicating whether or not the {@link
     * #getSessionLoggerOutputAttributes()} output by this {@link SessionMonitor}'s
     * {@link #sessionLogger} is in "short" format.
     */
    public boolean isSessionLoggerUseShortFormat()
    {
        return this.sessionLoggerUseShortFormat;
    }


    /**
     * If {@code useShortFormat} is {@code true}, then sets the {@link
     * #getSessionLoggerOutputAttributes()} output by this {@link SessionMonitor}'s
     * {@link #sessionLogger} to use a more compact representation otherwise
     * a more complete "long" format is used.
     */
    public void setSessionLoggerUseShortFormat(boolean useShortFormat)
    {
        this.sessionLoggerUseShortFormat = useShortFormat;
    }


    /**
     * Returns a {@code boolean} indicating whether or not the statistics
     * output by this {@link SessionMonitor}'s {@link #sessionLogger} is in or
     * put in multi-line format.
     */
    public boolean isSessionLoggerMultiLineFormat()
    {
        return this.sessionLoggerMultiLineFormat;
    }


    /**
     * If {@code setIt} is {@code true}, configures the {@link
     * #getSessionLoggerOutputAttributes()} output by this {@link SessionMonitor}'s
     * {@link #sessionLogger} to use a more human-readable multi-line format otherwise
     * to put all fields on the same line.
     */
    public void setSessionLoggerMultiLineFormat(boolean setIt)
    {
        this.sessionLoggerMultiLineFormat = setIt;
    }


    /**
     * Returns the separator string used between attribute-value pairs if in not
     * in short or multi-line format.
     */
    public String getSessionLoggerSeparatorString()
    {
        return this.sessionLoggerSeparatorString;
    }


    /**
     * Sets the separator string used between attribute-value pairs if in not
     * in short or multi-line format.
     */
    public void setSessionLoggerSeparatorString(String newSep)
    {
        this.sessionLoggerSeparatorString = AttributeListWrapper.getActualSeparator(newSep);
    }


    /**
     * Returns the {@code formatString} passed to {@code format()} when displaying each value of
     * the {@code AttributeList} within the session logger.
     */
    public String getSessionLoggerFormatString()
    {
        return this.sessionLoggerFormatString;
    }


    /**
     * Sets the {@code String} passed to {@code format()} when displaying each value of
     * the {@code AttributeList} within the session logger.
     */
    public void setSessionLoggerFormatString(String format)
    {
        this.sessionLoggerFormatString = MBeanUtilities.cleanupString(format, null);
    }



    /*** Notification Stuff ***/

    /**
     * Is called to send a notification that the maximum observed average active sessions exceeded some configurable
     * threshold.
     *
     * @param maxAvgActiveSessions The value that exceeded the threshold.
     */
    private void sendMaxAverageActiveSessionsThresholdNotification(double maxAvgActiveSessions)
    {
        Notification notification = new Notification(MAX_AVG_SESSIONS_NOTIF_TYPE, getObjectName(),
            MBeanUtilities.getNotificationSequenceNumber(),
            MBeanUtilities.formatMessage(RESOURCE.getString("3"),
                Double.valueOf(maxAvgActiveSessions)));

        // The user data carries the average that crossed the threshold.
        notification.setUserData(Double.valueOf(maxAvgActiveSessions));
        this.notificationEmitter.sendNotification(notification);
    }


    /**
     * Returns the {@code Notifications} this {@code MBean} may emit.
     */
    public MBeanNotificationInfo [] getNotificationInfo()
    {
        return NOTIFICATION_INFO;
    }


    /**
     * Adds the specified notification listener to receive notifications from this {@code MBean}.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object objectOfInterest)
        throws IllegalArgumentException
    {
        this.notificationEmitter.addNotificationListener(listener, filter, objectOfInterest);
    }


    /**
     * Removes the specified listener from the broadcaster so that it's no longer used.
     */
    public void removeNotificationListener(NotificationListener listener)
        throws ListenerNotFoundException
    {
        this.notificationEmitter.removeNotificationListener(listener);
    }


    /**
     * Removes the specified listener, filter and handback from the listeners notified by this {@code MBean}.
     */
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object objectOfInterest)
        throws ListenerNotFoundException
    {
        this.notificationEmitter.removeNotificationListener(listener, filter, objectOfInterest);
    }



    /**************************************************************************
     ********************** Session DefaultLogger Variables *******************
     **************************************************************************/

    /**
     * The default session attributes to log if {@link #sessionLoggerOutputAttributes} was not set to anything else.
     *
     * @see #sessionLoggerOutputAttributes
     */
    private static final String [] DEFAULT_SESSION_LOG_ATTRS = new String []
    {
        "Id",
        "OriginalId",
        "New",
        "RemoteUser",
        "RemoteAddr",
        "CreatorRequestId",
        "CreationTime",
        "LastAccessedTime"
    };




    /**************************************************************************
     ******************* Inner Class - SessionActivationListener **************
     **************************************************************************/

    /**
     * Stored as an attribute of each monitored HttpSession so that the activation and passivation of the session are
     * forwarded to the {@link SessionMonitor} of the session's servlet context.  It is serializable because it is
     * stored in the session.
     */
    private static final class SessionActivationListener
        implements HttpSessionActivationListener, Serializable
    {
        static final long serialVersionUID = -5861481857557530462L;


        /**
         * Constructor.
         */
        SessionActivationListener()
        {}


        /**
         * Is called to notify the specified {@code HttpSessionListener} that the session identified in the event just activated.
         */
        public void sessionDidActivate(HttpSessionEvent httpSessionEvent)
        {
            handleSessionEvent(httpSessionEvent, true);
        }


        /**
         * Is called to notify the specified {@code HttpSessionListener} that the session identified in the event is about to be
         * passivated.
         */
        public void sessionWillPassivate(HttpSessionEvent httpSessionEvent)
        {
            handleSessionEvent(httpSessionEvent, false);
        }


        /**
         * Actual notification of a session activation or passivation.
         *
         * @param httpSessionEvent The event.
         * @param sessionActivated {@code true} iff the session has just been activated or {@code false} if it will be passivated.
         */
        private static void handleSessionEvent(HttpSessionEvent httpSessionEvent, boolean sessionActivated)
        {
            // Each step of the lookup can come up empty. This includes a context whose monitor
            // attribute is not yet set or was removed in contextDestroyed. In every such case the
            // event is ignored.
            if (httpSessionEvent == null)
            {
                return;
            }

            HttpSession session = httpSessionEvent.getSession();

            if (session == null)
            {
                return;
            }

            ServletContext servletContext = session.getServletContext();

            if (servletContext == null)
            {
                return;
            }

            // The listener is static and holds no reference to a monitor, so serializing it with
            // the session writes no SessionMonitor. The monitor is looked up again from the
            // context each time an event arrives.
            SessionMonitor sessionMonitor = SessionMonitor.getSessionMonitor(servletContext);

            if (sessionMonitor == null)
            {
                return;
            }

            if (sessionActivated)
            {
                sessionMonitor.sessionDidActivate(httpSessionEvent);
            }
            else
            {
                sessionMonitor.sessionWillPassivate(httpSessionEvent);
            }
        }
    }
}
