/*
 * Wraps a servlet request so other classes can extend it, passing every ServletRequest call
 * straight to the request given at construction. The static isWrapperFor overloads walk a chain of
 * wrappers one link at a time through getWrappedRequest. That helper understands both this class
 * and the standard javax.servlet.ServletRequestWrapper, so mixed chains unwind fully. A walk stops
 * with false at the first request that is neither kind of wrapper. The instance overloads just
 * start that walk at the receiver.
 */
package wt.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Wraps a {@link ServletRequest}.
  *
  * <p>This is an analog
  * to the {@link javax.servlet.ServletRequestWrapper} JEE class.
  * This base class is not abstract.
  * <p>
  * The {@link #isWrapperFor(ServletRequest)} and {@link #isWrapperFor(Class)} methods
  * unwind chains made of both {@link ServletRequestWrapper} and
  * {@link javax.servlet.ServletRequestWrapper} instances.
  *
  * @see BaseServletState
  * @see RequestId
  * @see ServletRequest
  * @see javax.servlet.ServletRequestWrapper
  */
public class ServletRequestWrapper
  implements ServletRequest
{
  /**
   * The inner request, fixed for the life of the wrapper. Each delegating method forwards to it,
   * and getWrappedRequest reads it through getRequest. The constructor stores null as given, in
   * which case a chain walk treats this wrapper as the end of the chain.
   */
  private final ServletRequest origRequest;

  public ServletRequestWrapper(final ServletRequest request)
  {
    super();
    origRequest = request;
  }

  /** Returns the request that was used to construct the receiver.
    * <p>
    * This does not involve unwinding what may be a chain of several
    * {@link ServletRequestWrapper}-derived objects.
    */
  public final ServletRequest getRequest()
  {
    return origRequest;
  }

  /**
   * Only requests inside the receiver are compared, never the receiver itself, so calling
   * w.isWrapperFor(w) on a plain chain is false.
   */
  public final boolean isWrapperFor(final ServletRequest request)
  {
    return isWrapperFor(this, request);
  }

  public final boolean isWrapperFor(final Class<?> class_)
  {
    return isWrapperFor(this, class_);
  }

  /** Indicates if {@code outInterface} wraps, directly or indirectly, {@code inRequest}.
    */
  public static boolean isWrapperFor(
    final ServletRequest outInterface, final ServletRequest inRequest)
  {
    // Compares each inner link by identity (==), not equals. For example, if A wraps B and B wraps
    // plain request C, then isWrapperFor(A, C) first sees B, which is not C, then sees C and
    // returns true. If the target is some other request D, the walk reaches C, gets null from
    // getWrappedRequest and returns false.
    ServletRequest request = outInterface;
    for (;;)
    {
      final ServletRequest inner = getWrappedRequest(request);
      if (inner == null)
      {
        return false;
      }
      else if (inner == inRequest)
      {
        return true;
      }
      request = inner;
    }
  }

  /** Indicates if {@code servletRequest} wraps, directly or indirectly,
    * an instance of {@code requestClass}.
    */
  public static boolean isWrapperFor(
    final ServletRequest servletRequest, final Class<?> requestClass)
  {
    // Tests each inner link with isInstance, so subclasses of requestClass also match; the
    // starting request is never tested itself. With A wrapping a standard javax wrapper B around
    // C, asking for javax.servlet.ServletRequestWrapper returns true at B.
    ServletRequest request = servletRequest;
    for (;;)
    {
      final ServletRequest inner = getWrappedRequest(request);
      if (inner == null)
      {
        return false;
      }
      else if (requestClass.isInstance(inner))
      {
        return true;
      }
      request = inner;
    }
  }
  
  /**
   * Returns the next link inward, or null when the request is not a wrapper; that null is what
   * ends both isWrapperFor loops. The two instanceof tests cannot both hold, since both are
   * classes and no type extends both.
   */
  private static ServletRequest getWrappedRequest(
    final ServletRequest request)
  {
    if (request instanceof ServletRequestWrapper)
    {
      final ServletRequestWrapper wrapper = (ServletRequestWrapper)request;
      return wrapper.getRequest();
    }
    else if (request instanceof javax.servlet.ServletRequestWrapper)
    {
      final javax.servlet.ServletRequestWrapper wrapper =
        (javax.servlet.ServletRequestWrapper)request;
      // The standard wrapper's getRequest yields its own inner request, which lets a chain cross
      // from one wrapper family to the other.
      return wrapper.getRequest();
    }
    return null;
  }

  ///////////////////////////////////////////////////////////////////////
  // These methods are trivially implemented just to delegate to the
  // original request.
  ///////////////////////////////////////////////////////////////////////

  public Object getAttribute(String name)
  {
    return origRequest.getAttribute(name);
  }

  public Enumeration<String> getAttributeNames()
  {
    return origRequest.getAttributeNames();
  }

  public String getCharacterEncoding()
  {
    return origRequest.getCharacterEncoding();
  }

  public int getContentLength()
  {
    return origRequest.getContentLength();
  }

  public long getContentLengthLong()
  {
    return origRequest.getContentLengthLong();
  }

  public String getContentType()
  {
    return origRequest.getContentType();
  }

  public ServletInputStream getInputStream()
    throws IOException
  {
    return origRequest.getInputStream();
  }

  public String getLocalAddr()
  {
    return origRequest.getLocalAddr();
  }

  public String getLocalName()
  {
    return origRequest.getLocalName();
  }

  public int getLocalPort()
  {
    return origRequest.getLocalPort();
  }

  public Locale getLocale()
  {
    return origRequest.getLocale();
  }

  public Enumeration<Locale> getLocales()
  {
    return origRequest.getLocales();
  }

  public String getParameter(final String name)
  {
    return origRequest.getParameter(name);
  }

  public Map<String, String[]> getParameterMap()
  {
    return origRequest.getParameterMap();
  }

  public Enumeration<String> getParameterNames()
  {
    return origRequest.getParameterNames();
  }

  public String[] getParameterValues(String name)
  {
    return origRequest.getParameterValues(name);
  }

  public String getProtocol()
  {
    return origRequest.getProtocol();
  }

  public BufferedReader getReader()
    throws IOException
  {
    return origRequest.getReader();
  }

  /** @deprecated Use {@link ServletContext#getRealPath(String)} */
  @Deprecated
  public String getRealPath(String path)
  {
    // Kept only so the interface is fully implemented; it delegates like the rest.
    return origRequest.getRealPath(path);
  }

  public String getRemoteAddr()
  {
    return origRequest.getRemoteAddr();
  }

  public String getRemoteHost()
  {
    return origRequest.getRemoteHost();
  }

  public int getRemotePort()
  {
    return origRequest.getRemotePort();
  }

  public RequestDispatcher getRequestDispatcher(String path)
  {
    return origRequest.getRequestDispatcher(path);
  }

  public String getScheme()
  {
    return origRequest.getScheme();
  }

  public String getServerName()
  {
    return origRequest.getServerName();
  }

  public int getServerPort()
  {
    return origRequest.getServerPort();
  }

  public boolean isSecure()
  {
    return origRequest.isSecure();
  }

  public void removeAttribute(String name)
  {
    origRequest.removeAttribute(name);
  }

  public void setAttribute(String name, Object value)
  {
    origRequest.setAttribute(name, value);
  }

  /**
   * Under the servlet API this must be called before parameters or the body reader are read for
   * the new encoding to apply, and that holds here because the call goes straight through.
   */
  public void setCharacterEncoding(String charsetName)
    throws UnsupportedEncodingException
  {
    origRequest.setCharacterEncoding(charsetName);
  }

  @Override
  public AsyncContext getAsyncContext()
  {
    return origRequest.getAsyncContext();
  }

  @Override
  public DispatcherType getDispatcherType()
  {
    return origRequest.getDispatcherType();
  }

  @Override
  public ServletContext getServletContext()
  {
    return origRequest.getServletContext();
  }

  @Override
  public boolean isAsyncStarted()
  {
    return origRequest.isAsyncStarted();
  }

  @Override
  public boolean isAsyncSupported()
  {
    return origRequest.isAsyncSupported();
  }

  @Override
  public AsyncContext startAsync()
  {
    return origRequest.startAsync();
  }

  /**
   * Hands the caller's request and response to the wrapped request unchanged, so the async context
   * holds exactly those objects.
   */
  @Override
  public AsyncContext startAsync(
    ServletRequest servletRequest, ServletResponse servletResponse)
  {
    return origRequest.startAsync(servletRequest, servletResponse);
  }

}
