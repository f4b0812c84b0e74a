package wt.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.MDC;

import wt.log4j.Log4jUtilities;

/** Contains {@link ServletRequest}-specific state.
  *
  * @see BaseServletState
  */
public class ServletState
  extends BaseServletState
{

  /** The name for an attribute of {@link ServletRequest} instances
    * that stores the ID of the request.
    *
    * <p>
    * For the ID of the current thread's request one should use
    * {@link #getServletRequestId()} instead of this.
    */
  private static final String SERVLET_REQUEST_ID_ATTR_NAME =
    "wt.servlet.ServletState.ServletRequest.id";

  /** Returns the {@link ThreadLocal} <tt>ServletRequest</tt> object for the current thread. */
  public static ServletRequest getServletRequest()
  {
    return servletRequestForThread.get();
  }

  /** Sets the {@link ThreadLocal} <tt>ServletRequest</tt> object for the current thread. */
  public static void setServletRequest(final ServletRequest request)
  {
    // Set the request first: setServletRequestId reads it to decide whether remoteCallId goes into
    // the MDC.
    servletRequestForThread.set(request);
    if (request != null)
    {
      MDC.put("contextType", "ServletRequest");
      setRemoteAddr(request.getRemoteAddr());
    }
    else
    {
      setRemoteAddr(null);
    }
    // A null request also fails instanceof, so clearing the request removes these HTTP-only MDC
    // keys. A plain non-HTTP request removes them too.
    if (request instanceof HttpServletRequest)
    {
      final HttpServletRequest hsr = (HttpServletRequest)request;
      Log4jUtilities.putStringInMDC("webappContextPath", hsr.getContextPath());
      Log4jUtilities.putStringInMDC("user", hsr.getRemoteUser());
      Log4jUtilities.putStringInMDC("contextLabel", hsr.getRequestURI());
    }
    else
    {
      MDC.remove("webappContextPath");
      MDC.remove("user");
      MDC.remove("contextLabel");
    }
  }

  /** Returns the {@link RequestId} of the current servlet request. */
  public static RequestId getServletRequestId()
  {
    // The base class's stored ID must be a RequestId or null. Any other type fails this cast.
    return (RequestId)BaseServletState.getServletRequestId();
  }

  /** Returns the {@link RequestId} for the given servlet request. */
  public static RequestId getServletRequestId(final ServletRequest request)
  {
    final Object attr = request.getAttribute(SERVLET_REQUEST_ID_ATTR_NAME);
    // Yields null when the attribute is absent or holds another type, rather than throwing.
    return (attr instanceof RequestId) ? (RequestId)attr : null;
  }

  /** Sets the {@link RequestId} for the given servlet request. */
  /* package */static void setServletRequestId(
    final ServletRequest request, final RequestId requestId)
  {
    // A null ID removes the attribute. Either way the current thread's ID is also replaced, even
    // if the request is not the thread's own.
    if (requestId != null)
    {
      request.setAttribute(SERVLET_REQUEST_ID_ATTR_NAME, requestId);
    }
    else
    {
      request.removeAttribute(SERVLET_REQUEST_ID_ATTR_NAME);
    }
    setServletRequestId(requestId);
  }

  /** Returns the {@link InheritableThreadLocal} <tt>ServletContext</tt> object for the current thread. */
  public static ServletContext getServletContext()
  {
    return servletContextForThread.get();
  }

  /** Sets the {@link InheritableThreadLocal} <tt>ServletContext</tt> object for the current thread. */
  /* package */static void setServletContext(final ServletContext context)
  {
    servletContextForThread.set(context);
  }

  /** Sets the {@link ThreadLocal} {@link RequestId} object for the current thread. */
  public static void setServletRequestId(final RequestId requestId)
  {
    servletRequestIdForThread.set(requestId);
    if (requestId != null)
    {
      MDC.put("servletRequestId", requestId);
    }
    else
    {
      MDC.remove("servletRequestId");
    }

    // remoteCallId is set only while both a request and an ID are present on this thread.
    if ((getServletRequest() != null) && (requestId != null))
    {
      MDC.put("remoteCallId", requestId);
    }
    else
    {
      MDC.remove("remoteCallId");
    }
  }

  /** Sets the {@link ThreadLocal} remote client address.
    *
    * @param remoteAddr the remote client address, such as {@link ServletRequest#getRemoteAddr()}.
    */
  public static void setRemoteAddr(final String remoteAddr)
  {
    remoteAddrForThread.set(remoteAddr);
    Log4jUtilities.putStringInMDC("clientAddr", remoteAddr);
  }

  private static final ThreadLocal<ServletRequest> servletRequestForThread =
    new ThreadLocal<ServletRequest>();

  /**
   * Inheritable, so threads started after the context is set see it. The request and its ID are
   * plain ThreadLocals and are not inherited.
   */
  private static final InheritableThreadLocal<ServletContext> servletContextForThread =
    new InheritableThreadLocal<ServletContext>();

}
