package wt.servlet;

/** Decides whether a given {@link SessionMBean} is accepted.
  */
public interface SessionMBeanFilter
{

  /** @param sessionMBean non-null.
    * @return <tt>true</tt> if the object is acceptable, <tt>false</tt> if not.
    */
  boolean accept(SessionMBean sessionMBean);

}
