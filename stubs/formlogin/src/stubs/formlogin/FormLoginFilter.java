// Stand-in for the host's form sign-in (see README): the pages FormBasedLogin reads, guarding /servlet/*.
package stubs.formlogin;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the host's form-based sign-in that com.lorlevik.fba.FormBasedLogin logs into. It
 * answers, relative to the web app: wtcore/getWtProperties.jsp (the wt.auth.form.* properties),
 * login/login.jsp (an XHTML login form), login/submit (the submit URL, checking the user and
 * password init parameters) and wtcore/jsp/testAuthAccess.jsp (the test header once signed in).
 * Every other request under /servlet/ gets the login page until the session has signed in.
 */
public class FormLoginFilter implements Filter {

    private static final String SIGNED_IN_ATTR = FormLoginFilter.class.getName() + ".user";

    private String user;
    private String password;

    @Override
    public void init(FilterConfig config) {
        user = config.getInitParameter("user");
        password = config.getInitParameter("password");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        final HttpServletRequest req = (HttpServletRequest)request;
        final HttpServletResponse resp = (HttpServletResponse)response;
        final String path = req.getServletPath()
            + ((req.getPathInfo() != null) ? req.getPathInfo() : "");
        final HttpSession session = req.getSession(true);
        final boolean signedIn = session.getAttribute(SIGNED_IN_ATTR) != null;

        if ("/wtcore/getWtProperties.jsp".equals(path)) {
            resp.setContentType("text/plain;charset=UTF-8");
            final PrintWriter out = resp.getWriter();
            out.println("wt.auth.form.enabled=true");
            out.println("wt.auth.form.browserLogin.enabled=false");
            out.println("wt.auth.form.submitUrl=" + req.getScheme() + "://" + req.getServerName()
                + ':' + req.getServerPort() + req.getContextPath() + "/login/submit");
        } else if ("/login/submit".equals(path) && "POST".equals(req.getMethod())) {
            if ((user != null) && user.equals(req.getParameter("j_username"))
                    && (password != null) && password.equals(req.getParameter("j_password"))) {
                session.setAttribute(SIGNED_IN_ATTR, user);
                resp.sendRedirect(req.getContextPath() + "/wtcore/jsp/testAuthAccess.jsp");
            } else {
                sendLoginPage(resp);
            }
        } else if ("/wtcore/jsp/testAuthAccess.jsp".equals(path) && signedIn) {
            resp.setHeader("X-PTC-Test-Header", "PTC Test Header Expected Value");
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().println("OK");
        } else if (path.startsWith("/servlet/") && signedIn) {
            chain.doFilter(request, response);
        } else if (path.startsWith("/servlet/") || path.startsWith("/login/")
                || path.startsWith("/wtcore/")) {
            sendLoginPage(resp);
        } else {
            chain.doFilter(request, response);
        }
    }

    private static void sendLoginPage(HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        final PrintWriter out = resp.getWriter();
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Login</title></head><body>");
        out.println("<form method=\"post\" action=\"submit\">");
        out.println("<label for=\"username\">User name:</label>"
            + "<input id=\"username\" name=\"j_username\"/>");
        out.println("<label for=\"password\">Password:</label>"
            + "<input type=\"password\" id=\"password\" name=\"j_password\"/>");
        out.println("<input type=\"submit\" value=\"Log in\"/>");
        out.println("</form></body></html>");
    }

    @Override
    public void destroy() {
    }
}
