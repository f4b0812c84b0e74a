package wt.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * A servlet filter which blocks all requests for web app resources.
 * <p>
 * For instance, it can be placed in the filter chain of a "/resources/*" mapping to block requests for resources in that subtree. Note that
 * it only blocks requests for resources, specifically. Requests for paths under which no resource exists (eg, directories, nonexistant paths,
 * etc), and for servlets, are allowed to pass through the filter chain unimpeded.
 */
public final class ForbidResourceAccessFilter implements Filter
{
    /**
     * Set in init() and cleared in destroy(), so doFilter() may run only between the two.
     */
    private Logger logger;
    private ServletContext servletContext;


    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        this.logger = LogR.getLogger(ForbidResourceAccessFilter.class.getName());
        this.servletContext = filterConfig.getServletContext();
    }


    @Override
    public void destroy()
    {
        this.logger = null;
        this.servletContext = null;
    }


    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
      throws IOException, ServletException
    {
        final boolean debug = this.logger.isDebugEnabled();

        // Only HTTP requests carry a request URI to check, so other requests pass straight
        // through.
        if (req instanceof HttpServletRequest && res instanceof HttpServletResponse)
        {
            HttpServletRequest httpRequest = (HttpServletRequest)req;

            // forbid all requests for resources in the web app
            String contextRelativeRequestURI = Request.getContextRelativeRequestURI(httpRequest, this.logger);
            // A non-null URL means a resource exists at this context-relative path, and only then
            // is the request refused.
            if (this.servletContext.getResource(contextRelativeRequestURI) != null)
            {
                if (debug)
                    this.logger.debug("Request is for a web app resource; forbidding request");

                HttpServletResponse httpResponse = (HttpServletResponse)res;
                // sendError commits the response, so nothing further may be written to it.
                httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
                    // don't call filterChain.doFilter() - the request was forbidden and thus must be finished

                return;
            }

            if (debug)
                this.logger.debug("Request is not for a web app resource; allowing request");
        }
        else
        {
            if (debug)
                this.logger.debug("Non-HTTP request or response; allowing request");
        }

        // allow the request
        filterChain.doFilter(req, res);
    }
}
