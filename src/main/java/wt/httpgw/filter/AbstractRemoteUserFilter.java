package wt.httpgw.filter;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import wt.log4j.LogR;
import wt.servlet.HttpServletRequestWrapper;
import wt.servlet.ServletState;

/**
 * Base servlet filter that passes the request down the filter chain as the
 * remote user determined by the subclass, wrapping the request so that
 * {@code getRemoteUser()} and {@code getUserPrincipal()} report that user.
 */
public abstract class AbstractRemoteUserFilter implements Filter {

    /**
     * The name of a servlet request attribute holding the effective user
     * while the request is passed down the filter chain.
     */
    public static final String EFFECTIVE_USER_REQUEST_ATTR_NAME =
                        AbstractRemoteUserFilter.class.getName() + ".effectiveUser";

    /**
     * Set in init and cleared in destroy. doFilter depends on init having run.
     */
    private Logger logger;

    private String filterName;

    @Override
    public void init(final FilterConfig config) throws ServletException {
        logger = LogR.getLogger(getClass().getName());
        filterName = config.getFilterName();
    }

    @Override
    public void destroy() {
        logger = null;
        filterName = null;
    }

    @Override
    public final void doFilter(final ServletRequest request,
                               final ServletResponse response,
                               final FilterChain chain)
            throws IOException, ServletException {

        // Both the request and the response must be HTTP for the user to be replaced.
        if (request instanceof HttpServletRequest &&
            response instanceof HttpServletResponse) {

            doFilter((HttpServletRequest) request,
                     (HttpServletResponse) response,
                     chain);

        } else {
            // non-HTTP request or response objects are passed along unchanged
            chain.doFilter(request, response);
        }
    }

    /**
     * Implementation should return the authenticated remote user or null if
     * no remote user could be determined from the passed in {@code request}
     * and {@code response}.
     *
     * @param request the servlet request being filtered.
     * @param response the servlet response being filtered.
     *
     * @return the remote user for the request and response.
     * @throws IOException if an I/O error occurs.
     * @throws ServletException if a servlet error occurs.
     */
    protected abstract String getRemoteUser(HttpServletRequest request,
                                            HttpServletResponse response)
            throws IOException, ServletException;

    /**
     * getRemoteUser runs first. A status of 300 or above afterwards, such as a redirect or an
     * authentication challenge, means the subclass has already answered, so the chain is not
     * invoked. A null user passes the original, unwrapped request down.
     */
    private void doFilter(final HttpServletRequest request,
                          final HttpServletResponse response,
                          final FilterChain chain)
            throws IOException, ServletException {

        final String remoteUser = getRemoteUser(request, response);
        // stop if the subclass already produced a non-success status
        if (response.getStatus() >= HttpServletResponse.SC_MULTIPLE_CHOICES) {
            return;
        }
        if (remoteUser == null) {
            chain.doFilter(request, response);
        } else {
            final String currentRemoteUser = request.getRemoteUser();
            // The previous user may be null. It is then logged as an empty string.
            final String oldUserAsString = asNonNullString(currentRemoteUser);

            // put the new user into the log4j mapped diagnostic context
            final Object oldUserNdc = MDC.get("user");
            // The MDC value is set before the outer try, whose finally restores it. The thread's
            // logging context therefore never keeps this user after the call, even if the chain
            // throws.
            MDC.put("user", remoteUser);

            notifyDynaTraceOfChangeOfUser(filterName, remoteUser);

            try {
                final WrappedRequest wrappedRequest =
                        new WrappedRequest(request, remoteUser);

                // save any attribute set in the actual request (not wrapped instance)
                final Object effectiveUserRequestAttribute =
                        request.getAttribute(EFFECTIVE_USER_REQUEST_ATTR_NAME);
                // The attribute is set on the underlying request, not the wrapper. Its saved value
                // is put back afterwards, so nested filters each restore their caller's user.
                request.setAttribute(EFFECTIVE_USER_REQUEST_ATTR_NAME, remoteUser);

                final ServletRequest oldServletRequest = ServletState.getServletRequest();
                // Code reading the request through ServletState sees the wrapped request, with the
                // new user, only while the chain runs. The inner finally restores the previous
                // one.
                ServletState.setServletRequest(wrappedRequest);
                try {
                    // Subclasses choose the level of the change message. The revert message below
                    // is always logged at INFO.
                    final Level logLevel = getLogLevel(request);
                    // Log that the user has changed.
                    if (logger.isEnabledFor(logLevel)) {
                        logger.log(logLevel,
                                filterName + ": Request user is now '" +
                                remoteUser + "' ( was '" + oldUserAsString + "')");
                    }
                    delegateWrappedRequest(wrappedRequest, response, chain);

                } finally {
                    ServletState.setServletRequest(oldServletRequest);

                    // reset the request attribute to its previous value
                    if (effectiveUserRequestAttribute != null) {
                        request.setAttribute(EFFECTIVE_USER_REQUEST_ATTR_NAME,
                                             effectiveUserRequestAttribute);
                    } else {
                        request.removeAttribute(EFFECTIVE_USER_REQUEST_ATTR_NAME);
                    }
                }
            } finally {
                // Restores the previous MDC user, or removes the key if there was none.
                if (oldUserNdc != null) {
                    MDC.put("user", oldUserNdc);
                } else {
                    MDC.remove("user");
                }
                if (logger.isInfoEnabled()) {
                    // log that the remote user has changed back
                    logger.info(filterName +
                                ": Request user reverted back to previous user, '" +
                                oldUserAsString + '\'');
                }

                notifyDynaTraceOfResetOfUser(filterName, currentRemoteUser);
            }
        }
    }

    /**
     * Returns the {@link Level} to use when logging the change of request
     * user for the passed in {@code request}.
     *
     * @param request the HTTP servlet request being filtered.
     * @return the Level to use in the {@code doFilter} code.
     */
    protected Level getLogLevel(final HttpServletRequest request) {
        return Level.INFO;
    }

    /**
     * Passes the wrapped request down the passed in {@link FilterChain}.
     * Subclasses may override this to adjust how the wrapped request
     * is processed.
     *
     * @param request the HTTP servlet request to use in the request filtering.
     * @param response the HTTP servlet response to pass down in filtering.
     * @param chain the FilterChain to delegate the request to.
     *
     * @throws IOException if an I/O error occurs.
     * @throws ServletException if a servlet error occurs.
     */
    protected void delegateWrappedRequest(final HttpServletRequest request,
                                          final HttpServletResponse response,
                                          final FilterChain chain)
            throws IOException, ServletException {

        chain.doFilter(request, response);
    }

    private static String asNonNullString(final Object object) {
        return object != null ? object.toString() : "";
    }

    /**
     * Hook for notifying Dynatrace of a change of request user; currently
     * does nothing.
     *
     * @param filterName the servlet filter name.
     * @param remoteUser the new remote user.
     */
    private static void notifyDynaTraceOfChangeOfUser(final String filterName,
                                                      final String remoteUser) {
    }


    /**
     * Hook for notifying Dynatrace that the request user was reset; currently
     * does nothing.
     *
     * @param filterName the servlet filter name.
     * @param remoteUser the previous remote user.
     */
    private static void notifyDynaTraceOfResetOfUser(final String filterName,
                                                     final Object remoteUser) {
    }

    private static final class WrappedRequest extends HttpServletRequestWrapper {

        private final String remoteUser;

        private Principal userPrincipal;

        WrappedRequest(final HttpServletRequest request,
                       final String remoteUser) {
            super(request);
            this.remoteUser = remoteUser;
        }

        @Override
        public String getRemoteUser() {
            return remoteUser;
        }

        @Override
        public Principal getUserPrincipal() {
            // The principal is created on first call and cached. Concurrent first calls may each
            // create one, and the results compare equal.
            Principal principal = userPrincipal;
            if (principal == null) {
                userPrincipal = principal = new SimplePrincipal(remoteUser);
            }
            return principal;
        }
    }

    /**
     * Identified only by its name: equals and hashCode both use it. The filter only constructs
     * this with a non-null user.
     */
    private static final class SimplePrincipal implements Principal {

        private final String remoteUser;

        SimplePrincipal(final String remoteUser) {
            this.remoteUser = remoteUser;
        }

        @Override
        public String getName() {
            return remoteUser;
        }

        @Override
        public boolean equals (final Object obj) {

            if (obj == this) {
                return true;
            }

            if (!(obj instanceof SimplePrincipal)) {
                return false;
            }

            final String remoteUser2 = ((SimplePrincipal) obj).remoteUser;
            return remoteUser.equals(remoteUser2);
        }

        @Override
        public int hashCode() {
            return remoteUser.hashCode();
        }

        @Override
        public String toString() {
            return remoteUser;
        }
    }
}
