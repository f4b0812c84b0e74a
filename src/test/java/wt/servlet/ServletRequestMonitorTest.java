/*
 * Exercises the request monitor end to end: counts and the request log, per-request MBeans with
 * capture and interrupt, the concurrency throttle, and the threshold notification. One host serves
 * all tests, so each test that changes a monitor attribute sets it back in a finally block. Each
 * sleeping request a test starts is interrupted and its body read, so no request thread stays busy
 * into the next test. The request ID header ties a response to its MBean, its log line and its
 * capture.
 */
package wt.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.servlet.WebAppHost.MBS;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.management.Attribute;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ServletRequestMonitor (ServletRequestMonitorFilter of web.xml) and its Request MBeans on live
 * requests.
 */
class ServletRequestMonitorTest {

	private static WebAppHost host;
	private static ObjectName monitor;

	@BeforeAll
	static void start() throws Exception {
		host = new WebAppHost(null);
		monitor = WebAppHost.requestMonitor();
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	private static long completedRequests() throws Exception {
		// completedRequests grows with every finished request of the shared host, so tests compare
		// it with a value read beforehand rather than with an absolute number.
		return (Long)((CompositeData)MBS.getAttribute(monitor, "BaselineStatistics")).get("completedRequests");
	}

	/** Starts a request that sleeps in the servlet; returns once it is running there. */
	private static CompletableFuture<HttpResponse<InputStream>> sleeping(final String query) throws Exception {
		// The 20 s sleep outlasts each test's checks; tests end it through the monitor's interrupt
		// operation instead of waiting for it.
		final CompletableFuture<HttpResponse<InputStream>> response = host.getAsync("/probe/sleep?sleep=20000" + query);
		// The future completes when the headers arrive, which ProbeServlet sends by flushing
		// before it sleeps, so a done future means the request is inside the servlet.
		WebAppHost.await("request in servlet", () -> response.isDone());
		return response;
	}

	private static String body(final CompletableFuture<HttpResponse<InputStream>> response) throws Exception {
		// Blocks until the whole body is read, which for a sleeping request happens only after the
		// sleep ends or is interrupted.
		try (InputStream in = response.get().body()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void requestsAreCountedAndLogged() throws Exception {
		final long before = completedRequests();
		final HttpResponse<String> ok = host.get("/probe/a?x=1");
		final HttpResponse<String> failed = host.get("/probe/b?status=500");
		assertEquals(200, ok.statusCode());
		assertEquals(500, failed.statusCode());
		// Counting can lag behind the response, so the test polls; the ok request and the 500 make
		// before + 2.
		WebAppHost.await("2 requests counted", () -> completedRequests() == before + 2);
		final String id = ok.headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow();
		final String failedId = failed.headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow();
		WebAppHost.await("requests logged", () -> {
			final String log = new String(Files.readAllBytes(Paths.get(System.getProperty("wt.servlet.logs.dir"), "requests.log")), StandardCharsets.UTF_8);
			// Levels are matched with their padding, INFO followed by two spaces and ERROR by one,
			// each on the same line as the request ID, so the 500 response is expected to be
			// logged at ERROR.
			return log.matches("(?s).*INFO  [^\n]*" + id + ".*") && log.matches("(?s).*ERROR [^\n]*" + failedId + ".*");
		});
	}

	@Test
	void activeRequestMBeanIsRegisteredAndCaptured() throws Exception {
		// Active request MBeans exist only while registration is on; the finally block switches it
		// off again.
		MBS.setAttribute(monitor, new Attribute("RequestRegistrationEnabled", Boolean.TRUE));
		try {
			final CompletableFuture<HttpResponse<InputStream>> response = sleeping("&q=v1&q=v2");
			final String id = response.get().headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow();
			// An active request's MBean adds RequestSet=ActiveRequests and request=request-<id> to
			// the monitor's name.
			final ObjectName request = new ObjectName(monitor + ",RequestSet=ActiveRequests,request=request-" + id);
			assertTrue(MBS.isRegistered(request));
			assertEquals("/probe/sleep", MBS.getAttribute(request, "ContextRelativeRequestURI"));
			assertTrue((Double)MBS.getAttribute(request, "ElapsedSeconds") > 0d);
			final TabularData parameters = (TabularData)MBS.getAttribute(request, "RequestParameterData");
			assertEquals(List.of("v1", "v2"), List.of((String[])parameters.get(new Object[] {"q"}).get("values")));
			assertNotNull(MBS.getAttribute(request, "StackTrace"));

			// Capturing returns a set number; in the captured set the request appears as
			// request=Request-<id>, with a capital R, under the set's own name, and the set stays
			// registered until it is released.
			final long setId = (Long)MBS.invoke(monitor, "captureActiveRequests", null, null);
			final ObjectName requestSet = (ObjectName)MBS.invoke(monitor, "getRequestSetObjectName", new Object[] {setId}, new String[] {"long"});
			assertEquals(1, MBS.queryNames(new ObjectName(requestSet + ",request=Request-" + id), null).size());
			assertEquals(1, MBS.getAttribute(requestSet, "RequestCount"));

			// Interrupting the request thread makes the probe write "interrupted"; the captured
			// set then counts that request as completed.
			MBS.invoke(monitor, "interrupt", new Object[] {id}, new String[] {String.class.getName()});
			assertEquals("interrupted", body(response));
			WebAppHost.await("request unregistered", () -> !MBS.isRegistered(request));
			assertEquals(1, MBS.getAttribute(requestSet, "CompletedRequestCount"));
			MBS.invoke(monitor, "releaseCapturedRequestSet", new Object[] {setId}, new String[] {"long"});
			assertFalse(MBS.isRegistered(requestSet));
		}
		finally {
			MBS.setAttribute(monitor, new Attribute("RequestRegistrationEnabled", Boolean.FALSE));
		}
	}

	@Test
	void requestsPastTheThrottleLimitGet503() throws Exception {
		// With a zero timeout, a request beyond the limit is expected to get 503 at once instead
		// of waiting, and a limit of 1 lets the sleeping request hold the only slot.
		MBS.setAttribute(monitor, new Attribute("ThrottleTimeoutSeconds", 0L));
		MBS.setAttribute(monitor, new Attribute("ThrottleMaxConcurrency", 1));
		try {
			final CompletableFuture<HttpResponse<InputStream>> first = sleeping("");
			assertEquals(503, host.get("/probe/c").statusCode());
			MBS.invoke(monitor, "interrupt", new Object[] {first.get().headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow()},
					new String[] {String.class.getName()});
			body(first);
		}
		finally {
			// -1 lifts the limit, after which the same path is expected to return 200 again.
			MBS.setAttribute(monitor, new Attribute("ThrottleMaxConcurrency", -1));
		}
		assertEquals(200, host.get("/probe/c").statusCode());
	}

	/**
	 * The summary statistics task notifies when the average number of active requests exceeds the
	 * threshold; the NotificationHandler of WEB-INF/wtWebAppMBeans.xml (RequestCaptureDelegate)
	 * captures the active requests while it handles the notification.
	 */
	@Test
	void averageActiveRequestsThresholdNotificationCapturesActiveRequests() throws Exception {
		// Notifications arrive on other threads, hence the synchronized lists.
		final List<Notification> notifications = Collections.synchronizedList(new ArrayList<Notification>());
		final NotificationListener listener = (notification, handback) -> notifications.add(notification);
		final List<ObjectName> requestSets = Collections.synchronizedList(new ArrayList<ObjectName>());
		final NotificationListener registrations = (notification, handback) -> {
			final ObjectName name = ((MBeanServerNotification)notification).getMBeanName();
			// Keeps only the registration of a request set itself: a name with a RequestSet key
			// but no request key, which leaves out the request MBeans inside the set.
			if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType()) && name.getKeyProperty("RequestSet") != null
					&& name.getKeyProperty("request") == null)
				requestSets.add(name);
		};
		MBS.addNotificationListener(monitor, listener, null, null);
		MBS.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, registrations, null, null);
		// With a threshold of 1 and three requests sleeping, the average that the summary task
		// computes should exceed 1, as the user data check below expects.
		MBS.setAttribute(monitor, new Attribute("MaxAverageActiveRequestsThreshold", 1));
		final List<CompletableFuture<HttpResponse<InputStream>>> active = new ArrayList<>();
		try {
			for (int i = 0; i < 3; i++)
				active.add(sleeping(""));
			// Set only after the three requests are running, so the first short interval already
			// sees them; the finally block restores 600 s.
			MBS.setAttribute(monitor, new Attribute("SummaryIntervalSeconds", 1));
			WebAppHost.await("notification", () -> !notifications.isEmpty());
			assertEquals(ServletRequestMonitorMBean.MAX_ACTIVE_REQUESTS_NOTIF_TYPE, notifications.get(0).getType());
			assertTrue((Double)notifications.get(0).getUserData() > 1d);
			WebAppHost.await("captured request set", () -> !requestSets.isEmpty());
			// The test never releases this set itself, so its unregistration shows that the
			// handler released the capture it made.
			WebAppHost.await("request set released", () -> !MBS.isRegistered(requestSets.get(0)));
		}
		finally {
			// Puts the interval and threshold back to 600 s and 45, removes both listeners, then
			// interrupts every request started above and reads its body.
			MBS.setAttribute(monitor, new Attribute("SummaryIntervalSeconds", 600));
			MBS.setAttribute(monitor, new Attribute("MaxAverageActiveRequestsThreshold", 45));
			MBS.removeNotificationListener(monitor, listener);
			MBS.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, registrations);
			for (CompletableFuture<HttpResponse<InputStream>> response : active) {
				MBS.invoke(monitor, "interrupt", new Object[] {response.get().headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow()},
						new String[] {String.class.getName()});
				body(response);
			}
		}
	}
}
