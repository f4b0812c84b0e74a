/*
 * A servlet filter that hands all its lifecycle and per-request work to one ServletRequestMonitor
 * it owns, and logs to the servlet context before and after initialization and destruction. init
 * has to run before destroy, because destroy logs through the context that init saves.
 */
package wt.servlet;

import java.io.IOException;

import javax.management.NotCompliantMBeanException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public final class ServletRequestMonitorFilter implements Filter {

    /**
     * Built together with the filter, so the NotCompliantMBeanException that this construction can
     * throw has to be declared on the filter's constructor.
     */
    private final ServletRequestMonitor servletRequestMonitor = new ServletRequestMonitor();
    private String filterName;
    private ServletContext servletContext;

    public ServletRequestMonitorFilter() throws NotCompliantMBeanException {
        super();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterName = filterConfig.getFilterName();
        this.servletContext = filterConfig.getServletContext();
        servletContext.log("Initializing " + filterName + "...");
        servletRequestMonitor.filterInitialized(filterConfig);
        servletContext.log(filterName + " initialized.");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Every request goes straight to the monitor, which is given the chain so that it is the
        // one that invokes it.
        servletRequestMonitor.doFilter(request, response, chain);
    }

    @Override
    public void destroy() {
        servletContext.log("Destroying " + filterName + "...");
        servletRequestMonitor.filterDestroyed();
        servletContext.log(filterName + " destroyed.");
        // The references are dropped only after the last log line, which still needs them.
        servletContext = null;
        filterName = null;
    }
}
