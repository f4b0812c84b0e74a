package wt.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/** Wraps a {@link ServletResponse}.
  *
  * <p>This is an analog
  * to the {@link javax.servlet.ServletResponseWrapper} JEE class.
  * This base class is not abstract.
  * <p>
  * The {@link #isWrapperFor(ServletResponse)} and {@link #isWrapperFor(Class)} methods
  * unwind chains made of both {@link ServletResponseWrapper} and
  * {@link javax.servlet.ServletResponseWrapper} instances.
  *
  * @see BaseServletState
  * @see ServletRequestWrapper
  */
public class ServletResponseWrapper
  implements ServletResponse
{
  /**
   * The wrapped response, fixed at construction. Null is not rejected, so it only fails when a
   * forwarded call is made.
   */
  private final ServletResponse origResponse;

  public ServletResponseWrapper(final ServletResponse response)
  {
    super();
    origResponse = response;
  }

  /** Returns the response that was used to construct the receiver.
    * <p>
    * This does not involve unwinding what may be a chain of several
    * {@link ServletResponseWrapper}-derived objects.
    */
  public final ServletResponse getResponse()
  {
    return origResponse;
  }

  public final boolean isWrapperFor(final ServletResponse response)
  {
    return isWrapperFor(this, response);
  }

  public final boolean isWrapperFor(final Class<?> class_)
  {
    return isWrapperFor(this, class_);
  }

  /** Indicates if {@code outInterface} wraps, directly or indirectly, {@code inResponse}.
    */
  public static boolean isWrapperFor(
    final ServletResponse outInterface, final ServletResponse inResponse)
  {
    // Only inner links are compared, by identity. The outer response itself never matches, so
    // isWrapperFor(x, x) is false unless the chain leads back to x.
    ServletResponse response = outInterface;
    // The loop ends at the first link that is neither wrapper kind. A chain that leads back to an
    // earlier link would never end it.
    for (;;)
    {
      final ServletResponse inner = getWrappedResponse(response);
      if (inner == null)
      {
        return false;
      }
      else if (inner == inResponse)
      {
        return true;
      }
      response = inner;
    }
  }

  /** Indicates if {@code servletResponse} wraps, directly or indirectly,
    * an instance of {@code responseClass}.
    */
  public static boolean isWrapperFor(
    final ServletResponse servletResponse, final Class<?> responseClass)
  {
    ServletResponse response = servletResponse;
    for (;;)
    {
      // The first inner link of the given class wins. A null responseClass fails only once there
      // is an inner link to test.
      final ServletResponse inner = getWrappedResponse(response);
      if (inner == null)
      {
        return false;
      }
      else if (responseClass.isInstance(inner))
      {
        return true;
      }
      response = inner;
    }
  }
  
  /**
   * Returns null for null or for a response of neither wrapper kind. Either case ends the
   * unwinding.
   */
  private static ServletResponse getWrappedResponse(
    final ServletResponse response)
  {
    if (response instanceof ServletResponseWrapper)
    {
      final ServletResponseWrapper wrapper = (ServletResponseWrapper)response;
      return wrapper.getResponse();
    }
    else
    if (response instanceof javax.servlet.ServletResponseWrapper)
    {
      final javax.servlet.ServletResponseWrapper wrapper =
        (javax.servlet.ServletResponseWrapper)response;
      return wrapper.getResponse();
    }
    return null;
  }

  ///////////////////////////////////////////////////////////////////////
  // These methods are trivially implemented just to delegate to the
  // original response.
  ///////////////////////////////////////////////////////////////////////

  @Override
  public void flushBuffer()
    throws IOException
  {
    origResponse.flushBuffer();
  }

  @Override
  public int getBufferSize()
  {
    return origResponse.getBufferSize();
  }

  @Override
  public String getCharacterEncoding()
  {
    return origResponse.getCharacterEncoding();
  }

  @Override
  public String getContentType()
  {
    return origResponse.getContentType();
  }

  @Override
  public Locale getLocale()
  {
    return origResponse.getLocale();
  }

  @Override
  public ServletOutputStream getOutputStream()
    throws IOException
  {
    return origResponse.getOutputStream();
  }

  @Override
  public PrintWriter getWriter()
    throws IOException
  {
    return origResponse.getWriter();
  }

  @Override
  public boolean isCommitted()
  {
    return origResponse.isCommitted();
  }

  @Override
  public void reset()
  {
    origResponse.reset();
  }

  @Override
  public void resetBuffer()
  {
    origResponse.resetBuffer();
  }

  @Override
  public void setBufferSize(final int size)
  {
    origResponse.setBufferSize(size);
  }

  @Override
  public void setCharacterEncoding(final String charset)
  {
    origResponse.setCharacterEncoding(charset);
  }

  @Override
  public void setContentLength(int length)
  {
    origResponse.setContentLength(length);
  }

  @Override
  public void setContentLengthLong(final long length)
  {
    origResponse.setContentLengthLong(length);
  }

  @Override
  public void setContentType(final String type)
  {
    origResponse.setContentType(type);
  }

  @Override
  public void setLocale(final Locale locale)
  {
    origResponse.setLocale(locale);
  }
}
