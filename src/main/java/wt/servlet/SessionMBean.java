package wt.servlet;

import java.sql.Timestamp;

import javax.management.MBeanOperationInfo;
import javax.management.openmbean.TabularData;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * Management view of one HTTP session. User, address and agent are values recorded by the server
 * side, not read from the HTTP session.
 */
public interface SessionMBean
  extends SelfEmailingMBean
{

  /** Returns the identifier of this session. */
  String getId();

  /**
   * Returns the ID the session had when this MBean was created. getId returns the current ID,
   * which may differ after the session ID changes.
   */
  String getOriginalId();

  /** Returns the sorted names of this session's attributes. */
  String[] getAttributeNames();

  /** Returns the time when this session was created. */
  Timestamp getCreationTime();

  /** Returns the last time this session was accessed. */
  Timestamp getLastAccessedTime();

  /** Returns the session duration, i.e., the difference
    * between the present time and the creation time.
    *
    * @return session duration in seconds.
    */
  double getSessionDurationSeconds();

  /** Returns {@code true} if this session is new,
    * i.e. the client does not yet know about the session or has not yet joined it.
    */
  boolean isNew();

  /** Returns the name of the user of this session. */
  String getRemoteUser();

  /** Returns the IP address of the client computer. */
  String getRemoteAddr();

  /** Returns the user agent of the client, which may mean a web browser, a WebDAV client, etc. */
  String getUserAgent();

  /** Returns the identifier of the request that created this session. */
  String getCreatorRequestId();

  /** Returns the number of seconds of inactivity after which this session will be
    * automatically invalidated; zero or less means that the session never times out.
    */
  int getMaxInactiveSeconds();

  /** Specifies the number of seconds of inactivity after which this session will be
    * automatically invalidated; zero or less means that the session never times out.
    *
    * @see #getMaxInactiveSeconds
    */
  void setMaxInactiveSeconds(int value);

  /** Gets the value of the given attribute as a string only for display purposes.
    *
    * @param attrName the {@link String} key with which the attribute value
    * is associated.
    * @return the <tt>toString()</tt> of the attribute value,
    * or <tt>null</tt> if the named attribute does not exist.
    * @see javax.servlet.http.HttpSession#getAttribute(String)
    */
  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  String getAttributeAsString(String attrName);

  /** Invalidates this session, removing it from service. */
  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
  void invalidate();

  /** Estimates the total size of the session in bytes.
    * <p>
    * The estimate is derived by trying to serialize all the attributes,
    * and summing up the sizes.
    *
    * @return estimated session size in bytes.
    */
  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  long estimateTotalSize()
    throws Exception;

  /** Returns a table of session attribute names and their sizes.
    * <p>
    * The table's columns are <b>({@link Session#SESSION_ATTR_SIZE_TYPE_ITEM_NAMES})</b>.
    * The table's index is <tt>{@link Session#SESSION_ATTR_SIZE_TYPE_ITEM_NAMES}[0]</tt>.
    * <p>
    * Sizes are derived by trying to serialize the given objects. For
    * those that cannot be serialized, their entry in the table will be
    * {@code -1}.
    *
    * @return tabular list of attribute sizes, keyed by the {@link String} attribute name,
    * with the size as a {@link Long}.
    * @throws Exception if there is a problem creating the returned table.
    */
  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  TabularData estimateAttributeSizes()
    throws Exception;

}
