/*
 * Decorates an HttpServletRequest by forwarding each HTTP-specific method it overrides unchanged
 * to the request given at construction, so a subclass overrides only the methods whose behavior it
 * needs to alter. The superclass receives the same request and handles the generic request
 * methods, while this class keeps its own typed reference for the HTTP ones. Each override here is
 * a single delegating call with no added state, checks or caching, so results, nulls and
 * exceptions come straight from the wrapped request.
 */
package wt.servlet;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Provides a convenient implementation of the HttpServletRequest interface that can be subclassed by developers wishing to adapt the request to a Servlet.
 * This class implements the Wrapper or Decorator pattern.
 * Methods default to calling through to the wrapped request object.
 */
public class HttpServletRequestWrapper extends ServletRequestWrapper implements HttpServletRequest
{
    /**
     * Typed reference to the same object handed to the superclass; being final, the wrapped
     * request is fixed for the wrapper's lifetime, and calls through it need no cast.
     */
    private final HttpServletRequest origHttpRequest;

    /**
     * Constructs a request object wrapping the given request.
     * 
     * @param   request
     *          the request to wrap.
     */
    public HttpServletRequestWrapper(HttpServletRequest request)
    {
        // Both references must point at the one request, so generic and HTTP-specific calls reach
        // the same underlying object.
        super(request);
        this.origHttpRequest = request;
    }

    @Override
    public String getAuthType()
    {
        return this.origHttpRequest.getAuthType();
    }

    @Override
    public String getContextPath()
    {
        return this.origHttpRequest.getContextPath();
    }

    @Override
    public Cookie[] getCookies()
    {
        return this.origHttpRequest.getCookies();
    }

    @Override
    public long getDateHeader(String name)
    {
        // Under the Servlet API the wrapped request returns -1 when the header is absent; no
        // conversion happens here.
        return this.origHttpRequest.getDateHeader(name);
    }

    @Override
    public String getHeader(String name)
    {
        return this.origHttpRequest.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaderNames()
    {
        return this.origHttpRequest.getHeaderNames();
    }

    @Override
    public Enumeration<String> getHeaders(String name)
    {
        return this.origHttpRequest.getHeaders(name);
    }

    @Override
    public int getIntHeader(String name)
    {
        // The wrapped request returns -1 when the header is absent and throws
        // NumberFormatException for a non-integer value; both pass through.
        return this.origHttpRequest.getIntHeader(name);
    }

    @Override
    public String getMethod()
    {
        return this.origHttpRequest.getMethod();
    }

    @Override
    public String getPathInfo()
    {
        return this.origHttpRequest.getPathInfo();
    }

    @Override
    public String getPathTranslated()
    {
        return this.origHttpRequest.getPathTranslated();
    }

    @Override
    public String getQueryString()
    {
        return this.origHttpRequest.getQueryString();
    }

    @Override
    public String getRemoteUser()
    {
        return this.origHttpRequest.getRemoteUser();
    }

    @Override
    public String getRequestURI()
    {
        return this.origHttpRequest.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL()
    {
        return this.origHttpRequest.getRequestURL();
    }

    @Override
    public String getRequestedSessionId()
    {
        return this.origHttpRequest.getRequestedSessionId();
    }

    @Override
    public String getServletPath()
    {
        return this.origHttpRequest.getServletPath();
    }

    @Override
    public HttpSession getSession(boolean create)
    {
        return this.origHttpRequest.getSession(create);
    }

    @Override
    public HttpSession getSession()
    {
        // Delegates directly rather than through getSession(true), so a subclass that overrides
        // getSession(boolean) must override this method too to change both paths.
        return this.origHttpRequest.getSession();
    }

    @Override
    public Principal getUserPrincipal()
    {
        return this.origHttpRequest.getUserPrincipal();
    }

    @Override
    public boolean isRequestedSessionIdFromCookie()
    {
        return this.origHttpRequest.isRequestedSessionIdFromCookie();
    }

    @Override
    public boolean isRequestedSessionIdFromURL()
    {
        return this.origHttpRequest.isRequestedSessionIdFromURL();
    }

    @Override
    @Deprecated
    public boolean isRequestedSessionIdFromUrl()
    {
        // Forwards to the wrapped request's deprecated method, not to isRequestedSessionIdFromURL,
        // so overriding one of the pair leaves the other unchanged.
        return this.origHttpRequest.isRequestedSessionIdFromUrl();
    }

    @Override
    public boolean isRequestedSessionIdValid()
    {
        return this.origHttpRequest.isRequestedSessionIdValid();
    }

    @Override
    public boolean isUserInRole(String role)
    {
        return this.origHttpRequest.isUserInRole(role);
    }

    @Override
    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException
    {
        return this.origHttpRequest.authenticate(response);
    }

    @Override
    public Part getPart(String name) throws IOException, IllegalStateException, ServletException
    {
        return this.origHttpRequest.getPart(name);
    }

    @Override
    public Collection<Part> getParts() throws IOException, IllegalStateException, ServletException
    {
        return this.origHttpRequest.getParts();
    }

    @Override
    public void login(String username, String password) throws ServletException
    {
        // Authentication state changes on the wrapped request, so getRemoteUser and
        // getUserPrincipal on this wrapper reflect it afterwards, since they also delegate.
        this.origHttpRequest.login(username, password);
    }

    @Override
    public void logout() throws ServletException
    {
        this.origHttpRequest.logout();
    }

    @Override
    public String changeSessionId()
    {
        return this.origHttpRequest.changeSessionId();
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException
    {
        return this.origHttpRequest.upgrade(handlerClass);
    }
}
