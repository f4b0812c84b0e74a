package wt.servlet;

/** Holds thread-local state that {@link ServletState} sets: the current request's id (which it
  * also reads) and the remote client address.
  */
public class BaseServletState
{

  protected BaseServletState()
  {
  }

  /** The current thread's request id; {@link ServletState} stores a {@link RequestId} here. */
  protected static final ThreadLocal<Object> servletRequestIdForThread = new ThreadLocal<Object>();

  /** The current thread's remote client address. */
  protected static final ThreadLocal<String> remoteAddrForThread = new ThreadLocal<String>();

  /** Returns the id of the current thread's servlet request, or null. */
  public static Object getServletRequestId()
  {
    return servletRequestIdForThread.get();
  }

}
