/*
 * Forwards the HTTP-specific response calls to one wrapped HttpServletResponse, so a subclass can
 * override only the calls it needs to change and inherit pass-through for the rest. The wrapped
 * object is passed to the superclass and also kept in a final field with its HTTP type. Each
 * method declared here only delegates to that field, returning its result and letting its
 * exceptions propagate unchanged.
 */
package wt.servlet;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Wrapper for HttpServletResponse interface implementations.
 *
 * This class is suitable for implementing a
 * decorator pattern for the HttpServletResponse interface.
 */
public class HttpServletResponseWrapper extends ServletResponseWrapper
		implements HttpServletResponse {

	/**
	 * The reference is kept here with its HTTP type so the methods below can forward HTTP calls
	 * without casting.
	 */
	public HttpServletResponseWrapper(HttpServletResponse origHttpResponse) {
		super(origHttpResponse);
		this.origHttpResponse = origHttpResponse;
	}

  @Override
  public void addCookie(Cookie cookie) {
    origHttpResponse.addCookie(cookie);
  }

  @Override
  public void addDateHeader(String name, long date) {
    origHttpResponse.addDateHeader(name, date);
  }

  @Override
  public void addHeader(String name, String value) {
    origHttpResponse.addHeader(name, value);
  }

  @Override
  public void addIntHeader(String name, int value) {
    origHttpResponse.addIntHeader(name, value);
  }

  @Override
  public boolean containsHeader(String name) {
    return origHttpResponse.containsHeader(name);
  }

  @Override
  public String encodeRedirectURL(String url) {
    return origHttpResponse.encodeRedirectURL(url);
  }

  @Override
  @Deprecated
  public String encodeRedirectUrl(String url) {
    // Deprecated in the Servlet API but still required by the interface, so it is forwarded like
    // the others.
    return origHttpResponse.encodeRedirectUrl(url);
  }

  @Override
  public String encodeURL(String url) {
    return origHttpResponse.encodeURL(url);
  }

  @Override
  @Deprecated
  public String encodeUrl(String url) {
    return origHttpResponse.encodeUrl(url);
  }

  @Override
  public void sendError(int sc, String msg) throws IOException {
    // An IOException from the wrapped response reaches the caller unchanged; nothing is caught or
    // logged here.
    origHttpResponse.sendError(sc, msg);
  }

  @Override
  public void sendError(int sc) throws IOException {
    origHttpResponse.sendError(sc);
  }

  @Override
  public void sendRedirect(String location) throws IOException {
    origHttpResponse.sendRedirect(location);
  }

  @Override
  public void setDateHeader(String name, long date) {
    origHttpResponse.setDateHeader(name, date);
  }

  @Override
  public void setHeader(String name, String value) {
    origHttpResponse.setHeader(name, value);
  }

  @Override
  public void setIntHeader(String name, int value) {
    origHttpResponse.setIntHeader(name, value);
  }

  @Override
  public void setStatus(int sc) {
    origHttpResponse.setStatus(sc);
  }

  @Override
  @Deprecated
  public void setStatus(int sc, String sm) {
    origHttpResponse.setStatus(sc, sm);
  }

  @Override
  public String getHeader(String name) {
    return origHttpResponse.getHeader(name);
  }

  @Override
  public Collection<String> getHeaderNames() {
    // Returns the wrapped response's own collection object; no copy is made at this layer.
    return origHttpResponse.getHeaderNames();
  }

  @Override
  public Collection<String> getHeaders(String name) {
    return origHttpResponse.getHeaders(name);
  }

  @Override
  public int getStatus() {
    return origHttpResponse.getStatus();
  }

  /**
   * Set once in the constructor and never reassigned, so every call targets the same response.
   */
  private final HttpServletResponse origHttpResponse;
}
