package wt.servlet;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

/** Wraps a {@link HttpSession}.
  *
  * @see SessionMonitor
  */
public final class Session
  extends SelfAwareMBean
  implements SessionMBean
{

  private static final String CLASSNAME =
    Session.class.getName();

  /** Name of the attribute added to {@link HttpSession}s
    * that stores the corresponding {@link SessionMBean}
    * as an attribute of the HTTP session.
    */
  private static final String SESSION_MBEAN_ATTR_NAME =
    CLASSNAME + '@' + ManagementFactory.getRuntimeMXBean().getName();

  /**
   * Stored as an attribute of the HTTP session itself, so the creator ID stays with the session.
   * It is read back through toString.
   */
  private static final String CREATOR_REQUEST_ID_ATTR_NAME =
    CLASSNAME + ".creatorRequestId";

  private static final ResourceBundle RESOURCE =
    ResourceBundle.getBundle(servletResource.class.getName());

  /**
   * Turns the checked MBean exception into an unchecked one for callers.
   */
  public static Session newSession(
    final SessionMonitor monitor, final HttpSession httpSession)
  {
    try
    {
      return new Session(monitor, httpSession);
    }
    catch (final NotCompliantMBeanException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  private Session(final SessionMonitor sessionMonitor, final HttpSession httpSession)
    throws NotCompliantMBeanException
  {
    super(SessionMBean.class);
    this.sessionMonitor = sessionMonitor;
    this.httpSession = httpSession;
    // A null session gives null IDs here. Methods that read httpSession directly still need a
    // non-null session.
    final String sessionId = (httpSession != null) ? httpSession.getId() : null;
    this.originalId = sessionId;
    // Starts equal to originalId, so updateSessionId reports a change only if the ID moves after
    // construction.
    lastKnownSessionId = sessionId;
  }

  /** Stores the receiver in the {@link #httpSession http session}.
    */
  /* package */ void storeSessionInHttpSession()
  {
    // Read the volatile field once, so the null check and the call use the same session even if
    // updateHttpSession runs meanwhile.
    final HttpSession session = this.httpSession;
    if (session != null)
    {
      // A Holder is stored rather than this object. The Holder is Serializable and its session
      // field is transient, so serializing the HTTP session never serializes the MBean.
      session.setAttribute(SESSION_MBEAN_ATTR_NAME, new Holder(this));
    }
  }

  /** Detaches the receiver from the {@link #httpSession http session}.
    */
  /* package */ void removeSessionFromHttpSession()
  {
    final HttpSession session = this.httpSession;
    if (session != null)
    {
      session.removeAttribute(SESSION_MBEAN_ATTR_NAME);
    }
  }

  /** Gets the {@link Session} associated with a {@link HttpSession HTTP session}.
    */
  /* package */ static Session getSessionFromHttpSession(final HttpSession session)
  {
    if (session == null) return null;
    final Object obj = session.getAttribute(SESSION_MBEAN_ATTR_NAME);
    // Absent or foreign values give null. A deserialized Holder also gives null, because its
    // transient session field is null.
    if (!(obj instanceof Holder)) return null;
    final Holder holder = (Holder)obj;
    return holder.session;
  }

  /** Used to store the {@link Session} instance into the {@link HttpSession}.
    */
  private static final class Holder
    implements Serializable
  {
    private static final long serialVersionUID = 1L;

    Holder(final Session sess)
    {
      super();
      session = sess;
    }

    @Override
    public String toString()
    {
      // The session is null after deserialization, hence the empty string.
      return session != null ? session.toString() : "";
    }

    /** We don't try to serialize the {@link #session} field. */
    final transient Session session;
  }

  protected MBeanInfo createMBeanInfo(final MBeanInfo mbeanInfo)
  {
    return adjustEstimateAttributeSizesReturnType(super.createMBeanInfo(mbeanInfo));
  }

  @Override
  public String[][] getObjectNameSuffix()
  {
    // Uses the current ID, which can differ from originalId after an ID change.
    return new String[][]{
      { "HttpSession.id", getId() }
    };
  }

  @Override
  public String toString()
  {
    return getId();
  }

  @Override
  public String getId()
  {
    return httpSession.getId();
  }

  @Override
  public String getOriginalId()
  {
    return originalId;
  }

  /* package */ boolean sessionIdUnchangedSinceLastKnownState()
  {
    return Objects.equals(lastKnownSessionId, httpSession.getId());
  }

  /** Records the current session ID.
    *
    * @return the previously known ID if it changed, otherwise {@code null}.
    */
  /* package */ String updateSessionId()
  {
    // For example, last known "A" and current "B" returns "A" and records "B". Calling again then
    // returns null.
    final String oldId = lastKnownSessionId;
    final String id = httpSession.getId();
    if (!Objects.equals(oldId, id))
    {
      lastKnownSessionId = id;
      return oldId;
    }
    else
    {
      return null;
    }
  }


  /** Returns the corresponding HTTP session.
    */
  public HttpSession getHttpSession()
  {
    return httpSession;
  }

  /* package */ void updateHttpSession(final HttpSession newSession)
  {
    // Leaves originalId and lastKnownSessionId unchanged. The next updateSessionId compares
    // against the new session's ID.
    this.httpSession = newSession;
  }

  @Override
  public String[] getAttributeNames()
  {
    final ArrayList<String> names = new ArrayList<String>();
    final Enumeration<String> attrNames = httpSession.getAttributeNames();
    while (attrNames.hasMoreElements())
    {
      names.add(attrNames.nextElement());
    }
    final String[] namesArray = names.toArray(new String[names.size()]);
    // Sorted so the order is stable across calls, as SessionMBean promises.
    Arrays.sort(namesArray);
    return namesArray;
  }

  @Override
  public Timestamp getCreationTime()
  {
    return new Timestamp(httpSession.getCreationTime());
  }

  /* package */ long getLastAccessedMillis()
  {
    return httpSession.getLastAccessedTime();
  }

  @Override
  public Timestamp getLastAccessedTime()
  {
    return new Timestamp(getLastAccessedMillis());
  }

  @Override
  public double getSessionDurationSeconds()
  {
    // For example, a session created 90500 ms ago gives 90.5.
    return (System.currentTimeMillis() - httpSession.getCreationTime()) / 1000.0;
  }

  @Override
  public boolean isNew()
  {
    return httpSession.isNew();
  }

  @Override
  public String getRemoteUser()
  {
    return remoteUser;
  }

  /* package */ void setRemoteUser(final String aUser)
  {
    this.remoteUser = aUser;
  }

  @Override
  public String getRemoteAddr()
  {
    return remoteAddr;
  }

  /* package */ void setRemoteAddr(final String addr)
  {
    this.remoteAddr = addr;
  }

  @Override
  public String getUserAgent()
  {
    return userAgent;
  }

  /* package */ void setUserAgent(final String agent)
  {
    this.userAgent = agent;
  }

  @Override
  public int getMaxInactiveSeconds()
  {
    return httpSession.getMaxInactiveInterval();
  }

  @Override
  public void setMaxInactiveSeconds(final int value)
  {
    httpSession.setMaxInactiveInterval(value);
  }

  @Override
  public String getCreatorRequestId()
  {
    return getAttributeAsString(CREATOR_REQUEST_ID_ATTR_NAME);
  }

  /* package */ void setCreator(final ServletRequest request)
  {
    final Request requestMBean = Request.getRequestMBean(request);
    if (requestMBean != null)
    {
      // Nothing is stored when the request has no Request MBean. getCreatorRequestId then returns
      // null.
      httpSession.setAttribute(CREATOR_REQUEST_ID_ATTR_NAME, requestMBean.getId());
    }
  }

  @Override
  public String getAttributeAsString(final String key)
  {
    final Object obj = httpSession.getAttribute(key);
    return (obj != null) ? obj.toString() : null;
  }

  @Override
  public void invalidate()
  {
    httpSession.invalidate();
  }

  /** Names of the object fields representing a specific session attribute size.
    * These will be the keys of the {@link Map} associated with the
    * {@link #SESSION_ATTR_SIZE_TYPE}.
    */
  /* package */static final String[] SESSION_ATTR_SIZE_TYPE_ITEM_NAMES = new String[]{
      "attribute",
      "size"
  };

  /** The OpenMBean data type for the size of a session attribute.
    * <p>
    * The items are <b>({@link #SESSION_ATTR_SIZE_TYPE_ITEM_NAMES})</b>
    */
  /* package */static final CompositeType SESSION_ATTR_SIZE_TYPE;
  static
  {
    try
    {
      // The names, descriptions and types are matched by position: attribute is a String, size is
      // a Long.
      SESSION_ATTR_SIZE_TYPE = new CompositeType(
        CLASSNAME + ".sessionAttrType",
        RESOURCE.getString("7"),
        SESSION_ATTR_SIZE_TYPE_ITEM_NAMES,
        new String[]{
          RESOURCE.getString("8"),
          RESOURCE.getString("9")
        },
        new OpenType[]{
          SimpleType.STRING,
          SimpleType.LONG
        });
    }
    catch (final OpenDataException e)
    {
      // There shouldn't really be a checked OpenDataException thrown in
      // the constructor since the parameters passed to the
      // constructor should be hard-coded sane values.
      throw new ExceptionInInitializerError(e);
    }
  }

  /** The OpenMBean data type for a table of session attribute sizes.
    * <p>
    * The columns are <b>({@link #SESSION_ATTR_SIZE_TYPE_ITEM_NAMES})</b>
    * <p>
    * <b>Index:</b> {@link #SESSION_ATTR_SIZE_TYPE_ITEM_NAMES}[0]
    */
  /* package */static final TabularType SESSION_ATTR_SIZES_TYPE;
  static
  {
    try
    {
      // Indexed by attribute name. Names are unique within one session, so rows never collide.
      SESSION_ATTR_SIZES_TYPE = new TabularType(
        CLASSNAME + ".sessionAttrsType",
        RESOURCE.getString("10"),
        SESSION_ATTR_SIZE_TYPE,
        new String[]{
          SESSION_ATTR_SIZE_TYPE_ITEM_NAMES[0]
        });
    }
    catch (final OpenDataException e)
    {
      // There shouldn't really be a checked OpenDataException thrown in
      // the constructor since the parameters passed to the
      // constructor should be hard-coded sane values.
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public TabularData estimateAttributeSizes()
    throws Exception
  {
    final Map<String, Long> nameToSizeMap = getAttrNameToSizeMap();
    // Initial capacity is the entry count, with the usual 0.75 load factor.
    final TabularData tabularData =
      MBeanUtilities.newTabularDataSupport(SESSION_ATTR_SIZES_TYPE, nameToSizeMap.size(),
        (float)(0.75));

    final Set<Map.Entry<String, Long>> entrySet = nameToSizeMap.entrySet();
    for (final Iterator<Map.Entry<String, Long>> itEntrySet = entrySet.iterator(); itEntrySet.hasNext();)
    {
      final Map.Entry<String, Long> entry = itEntrySet.next();
      tabularData.put(new CompositeDataSupport(SESSION_ATTR_SIZE_TYPE,
        SESSION_ATTR_SIZE_TYPE_ITEM_NAMES, new Object[]{ entry.getKey(), entry.getValue() }));
    }
    return tabularData;
  }

  @Override
  public long estimateTotalSize()
  {
    long result = 0;
    final Map<String, Long> nameToSizeMap = getAttrNameToSizeMap();
    for (final Iterator<Long> itSizes = nameToSizeMap.values().iterator(); itSizes.hasNext();)
    {
      final long size = itSizes.next().longValue();
      // Skips -1, which marks a failed serialization, and null attributes, which count 0. For
      // example, sizes 120, -1 and 0 total 120.
      if (size > 0)
      {
        result += size;
      }
    }
    return result;
  }

  /** Returns map from each attribute name to its size.
    * <p>
    * Sizes are derived by trying to serialize the given objects. For
    * those that cannot be serialized, their entry in the table will be
    * {@code -1}.
    *
    * @return map from session attribute names to sizes
    * in bytes.
    */
  /* package */ Map<String, Long> getAttrNameToSizeMap()
  {
    final Map<String, Long> result = new HashMap<String, Long>();
    // One read of the volatile field, so all attributes are taken from the same session.
    final HttpSession sess = this.httpSession;
    final Enumeration<String> en = sess.getAttributeNames();
    while (en.hasMoreElements())
    {
      final String attrName = en.nextElement();
      long estSize;
      try
      {
        // Only IOException is caught, and NotSerializableException is one. Runtime exceptions from
        // writeObject propagate to the caller.
        estSize = estimateSize(sess.getAttribute(attrName));
      }
      catch (final IOException ex)
      {
        estSize = -1;
        // The monitor must be non-null once a serialization fails. The constructor does not check
        // it.
        final Logger logger = this.sessionMonitor.miscLogger;
        if (logger.isDebugEnabled())
        {
          logger.debug(
            "Failed to serialize attribute " + attrName + " of session " + sess.getId(), ex);
        }
      }
      result.put(attrName, Long.valueOf(estSize));
    }
    return result;
  }

  /**
   * The count includes ObjectOutputStream's 4-byte stream header, so any non-null value counts at
   * least 4. A null value counts 0, with no header.
   */
  private static int estimateSize(final Object object)
    throws IOException
  {
    if (object == null)
    {
      return 0;
    }
    final CounterOutputStream counter = new CounterOutputStream();
    // Closing flushes block data buffered by ObjectOutputStream into the counter. That is why the
    // size is read only after the try block.
    try (final ObjectOutputStream objectStream = new ObjectOutputStream(counter))
    {
      // If the value cannot be serialized, an exception should be thrown
      // here.
      objectStream.writeObject(object);
    }
    return counter.size();
  }

  private static final class CounterOutputStream
    extends OutputStream
  {

    CounterOutputStream()
    {
      super();
    }

    int size()
    {
      return size;
    }

    /**
     * Only the single-byte write is overridden. OutputStream's array writes fall back to it byte
     * by byte, so every byte is counted. The int counter wraps past Integer.MAX_VALUE.
     */
    public void write(final int b)
      throws IOException
    {
      ++size;
    }

    private int size;

  }

  /** Replaces the estimateAttributeSizes operation info with one
    * whose return type is the open type of the returned table.
    */
  /* package */static MBeanInfo adjustEstimateAttributeSizesReturnType(final MBeanInfo info)
  {
    if (info == null)
    {
      return null;
    }
    try
    {
      final MBeanOperationInfo[] operations = info.getOperations();
      for (int idx = 0, len = operations.length; idx < len; ++idx)
      {
        final MBeanOperationInfo op = operations[idx];
        // Only the no-argument form is replaced, and only its first occurrence.
        if ("estimateAttributeSizes".equals(op.getName()) && (op.getSignature().length == 0))
        {
          operations[idx] =
            new OpenMBeanOperationInfoSupport(
              op.getName(),
              op.getDescription(),
              new OpenMBeanParameterInfo[0],
              SESSION_ATTR_SIZES_TYPE,
              op.getImpact());
          break;
        }
      }
      // A new MBeanInfo is built because its operations cannot be set in place. The descriptor and
      // all other parts are kept.
      return new MBeanInfo(
        info.getClassName(), info.getDescription(), info.getAttributes(), info.getConstructors(),
        operations, info.getNotifications(), info.getDescriptor());
    }
    catch (final Exception ex)
    {
      // Any failure while rebuilding leaves the original info in use.
      return info;
    }
  }

  private final SessionMonitor sessionMonitor;
  private volatile String lastKnownSessionId;
  private final String originalId;
  /**
   * Volatile because JMX threads read these fields without locking while the server replaces or
   * updates them.
   */
  private volatile HttpSession httpSession;
  private volatile String remoteUser, remoteAddr, userAgent;

}
