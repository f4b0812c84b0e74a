/*
 * Test servlet whose behaviour each request chooses through its parameters, checked in a fixed
 * order. First it looks up or creates the session, optionally turns on session logging, and writes
 * the log line. Then the first of status, fail, sleep, sessionLog=read and bytes that is present
 * ends the request. If none is present, it writes "ok" and the remote user. Because of this order,
 * status wins over fail and sleep, and a log message is written even when the request then fails.
 */
package wt.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.LogR;
import wt.servlet.log4j.SessionAppender;

/**
 * The web app's part in the tests (mapped by test-web.xml), driven by request parameters:
 * session=create, sessionLog=enable|read, log=msg, sleep=ms (flushed first), bytes=n, status=sc,
 * fail=1, tempFiles=1 (after the body, headers telling whether the response is committed and how
 * many response buffer files exist).
 */
public class ProbeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Without session=create, getSession(false) gives null when the client has no session yet,
		// and that null is what enableForSession and getLoggingEventsForSession then receive.
		HttpSession session = req.getSession("create".equals(req.getParameter("session")));
		if ("enable".equals(req.getParameter("sessionLog")))
			SessionAppender.enableForSession(session, true);
		if (req.getParameter("log") != null)
			LogR.getLogger("wt.servlet.ProbeServlet").info(req.getParameter("log"));
		if (req.getParameter("status") != null) {
			resp.sendError(Integer.parseInt(req.getParameter("status")));
			return;
		}
		if (req.getParameter("fail") != null)
			throw new ServletException("probe failure");
		resp.setContentType("text/plain");
		if (req.getParameter("sleep") != null) {
			// Flushing commits the headers before the sleep, so a client's async send completes
			// while the servlet still sleeps; ServletRequestMonitorTest's sleeping() relies on
			// this to know the request is inside the servlet.
			resp.flushBuffer();
			try {
				Thread.sleep(Long.parseLong(req.getParameter("sleep")));
				resp.getWriter().print("slept");
			}
			catch (InterruptedException e) {
				resp.getWriter().print("interrupted");
			}
			return;
		}
		if ("read".equals(req.getParameter("sessionLog"))) {
			final StringBuilder sb = new StringBuilder();
			for (LoggingEvent event : SessionAppender.getLoggingEventsForSession(session))
				sb.append(event.getRenderedMessage()).append('\n');
			resp.getWriter().print(sb);
			return;
		}
		if (req.getParameter("bytes") != null) {
			final byte[] body = new byte[Integer.parseInt(req.getParameter("bytes"))];
			Arrays.fill(body, (byte)'a');
			final OutputStream out = resp.getOutputStream();
			out.write(body);
			if (req.getParameter("tempFiles") != null) {
				// The servlet API ignores headers set after the response is committed, so these
				// two headers reach the client only while the body still fits in the response
				// buffer; the count is of files named respBuff* in the wt.temp directory.
				out.flush();
				final File[] files = new File(System.getProperty("wt.temp")).listFiles((dir, name) -> name.startsWith("respBuff"));
				resp.setHeader("X-Committed", String.valueOf(resp.isCommitted()));
				resp.setHeader("X-Temp-Files", String.valueOf(files.length));
			}
			return;
		}
		resp.getWriter().print("ok " + req.getRemoteUser());
	}
}
