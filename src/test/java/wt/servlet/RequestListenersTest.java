/*
 * Tests three request listeners of the request monitor against one web app, started once for the
 * class and read through the shared MBean server. Each test first configures its listener over JMX
 * and sends requests through the host. It then polls, because a listener's result can appear after
 * the response has arrived. The host is shared by all tests, so each test uses its own URI
 * prefixes to keep its counts from mixing with the others.
 */
package wt.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.servlet.WebAppHost.MBS;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The request listeners that WEB-INF/wtWebAppMBeans.xml gives the ServletRequestMonitor, on live
 * requests.
 */
class RequestListenersTest {

	private static WebAppHost host;

	@BeforeAll
	static void start() throws Exception {
		host = new WebAppHost(null);
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	private static ObjectName listener(final String name) throws Exception {
		// Listener MBeans are named by appending grouping and name keys to the request monitor's
		// ObjectName, for example ...,grouping=Listeners,name=RequestHistogrammer.
		return new ObjectName(WebAppHost.requestMonitor() + ",grouping=Listeners,name=" + name);
	}

	private static String id(final java.net.http.HttpResponse<?> response) {
		return response.headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow();
	}

	private static String log() throws Exception {
		// Reads the whole web app log on every call, so repeated checks inside await see the lines
		// appended since the previous read.
		return new String(Files.readAllBytes(Paths.get(System.getProperty("wt.logs.dir"), "wt-webapp.log")), StandardCharsets.UTF_8);
	}

	@Test
	void filteredRequestLoggerLogsMatchingRequests() throws Exception {
		final ObjectName logger = listener("FilteredRequestLogger");
		MBS.setAttribute(logger, new Attribute("URIPatternToLog", "/probe/logged.*"));
		MBS.setAttribute(logger, new Attribute("Enabled", Boolean.TRUE));
		final String other = id(host.get("/probe/other"));
		final String logged = id(host.get("/probe/logged?x=1"));
		// The regex needs a log line that names FilteredRequestLogger and carries the request ID
		// on that same line; (?s) lets the leading .* span earlier lines, while [^\n]* keeps the
		// ID on the logger's line.
		final String line = "(?s).*wt\\.servlet\\.FilteredRequestLogger\\.FilteredRequestLogger[^\n]*";
		WebAppHost.await("request logged", () -> log().matches(line + logged + ".*"));
		// This check runs only after the later, matching request has been logged, so the missing
		// line for the other request is not merely a write that has not happened yet.
		assertFalse(log().matches(line + other + ".*"));
	}

	@Test
	void requestHistogrammerGroupsRequests() throws Exception {
		final ObjectName histogrammer = listener("RequestHistogrammer");
		MBS.invoke(histogrammer, "addURIGroupingExpression", new Object[] {"/probe/histo.*"}, new String[] {String.class.getName()});
		host.get("/probe/histo1");
		// The 404 from status=404 makes this request the group's one error, and /probe/elsewhere
		// falls outside the pattern, so the group ends with completedRequests 2 and errorCount 1.
		host.get("/probe/histo2?status=404");
		host.get("/probe/elsewhere");
		// The group row may not exist yet, hence the null check before its count is read.
		WebAppHost.await("2 requests in the group", () -> group(histogrammer) != null && Long.valueOf(2L).equals(group(histogrammer).get("completedRequests")));
		final CompositeData group = group(histogrammer);
		assertEquals(1L, group.get("errorCount"));
		assertTrue((Double)group.get("percentageOfRequestTimeBlocked") >= 0d);
	}

	private static CompositeData group(final ObjectName histogrammer) throws Exception {
		// Scans the rows of histogramStatistics for the pattern added above, which the
		// histogrammer labels with a trailing " [RE]"; null means no request has matched yet.
		final TabularData histogram = (TabularData)((CompositeData)MBS.getAttribute(histogrammer, "Data")).get("histogramStatistics");
		for (Object row : histogram.values())
			if ("/probe/histo.* [RE]".equals(((CompositeData)row).get("requestPattern")))
				return (CompositeData)row;
		return null;
	}

	@Test
	void userAgentTrackerCountsUsersPerAgent() throws Exception {
		host.get("/secure/agent", "Authorization", WebAppHost.basic("alice", "secret"), "User-Agent", "ProbeAgent/1.0");
		// Two requests by the same user with the same agent still count as one user for that
		// agent.
		host.get("/secure/agent", "Authorization", WebAppHost.basic("alice", "secret"), "User-Agent", "ProbeAgent/1.0");
		final TabularData counts = (TabularData)MBS.getAttribute(listener("UserAgentTracker"), "UserAgentUsageCounts");
		assertEquals(1, counts.get(new Object[] {"ProbeAgent/1.0"}).get("UserCount"));
	}
}
