/*
 * Tests the session monitor on a web app of its own, with one anonymous session and one signed-in
 * session from a separate client. It then invalidates the signed-in session through its MBean.
 * Counts come from the monitor MBean, and each session's MBean is found by a HttpSession.id
 * wildcard query.
 */
package wt.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static wt.servlet.WebAppHost.MBS;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.Test;

/**
 * SessionMonitor (listener of web.xml) and the Session MBeans it registers
 * (SessionRegistrationEnabled in web.xml).
 */
class SessionMonitorTest {

	private static long statistic(final ObjectName monitor, final String item) throws Exception {
		// Reads one Long count, such as sessionsCreated or sessionsDestroyed, from the monitor's
		// BaselineStatistics composite.
		return (Long)((CompositeData)MBS.getAttribute(monitor, "BaselineStatistics")).get(item);
	}

	@Test
	void sessionsAreCreatedCountedAndDestroyed() throws Exception {
		try (WebAppHost host = new WebAppHost(null)) {
			final ObjectName monitor = WebAppHost.sessionMonitor();
			assertEquals(200, host.get("/probe/anonymous?session=create").statusCode());
			// alice, signed in, in a client of her own
			final HttpClient alice = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			final HttpResponse<String> aliceResponse = alice.send(host.request("/secure/x?session=create", "Authorization", WebAppHost.basic("alice", "secret")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals("ok alice", aliceResponse.body());

			// the remote user reaches the session as the request ends
			WebAppHost.await("alice's session", () -> Integer.valueOf(1).equals(MBS.getAttribute(monitor, "ActiveUserCount")));
			// The anonymous session and the signed-in one give ActiveSessions 2 and
			// sessionsCreated 2, but only the signed-in one adds a user.
			assertEquals(2, MBS.getAttribute(monitor, "ActiveSessions"));
			assertEquals(2L, statistic(monitor, "sessionsCreated"));
			assertArrayEquals(new String[] {"alice"}, (String[])MBS.getAttribute(monitor, "ActiveUsers"));

			final Set<ObjectName> sessions = MBS.queryNames(new ObjectName(monitor + ",HttpSession.id=*"), null);
			assertEquals(2, sessions.size());
			ObjectName aliceSession = null;
			for (ObjectName session : sessions)
				if ("alice".equals(MBS.getAttribute(session, "RemoteUser")))
					aliceSession = session;
			// The session records the ID of the request that created it, which is the same ID its
			// response carried.
			assertEquals(aliceResponse.headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow(),
					MBS.getAttribute(aliceSession, "CreatorRequestId"));

			// Invalidation through the MBean takes effect at once, so the checks below need no
			// polling: one session left, one destroyed, and no signed-in user.
			MBS.invoke(aliceSession, "invalidate", null, null);
			assertFalse(MBS.isRegistered(aliceSession));
			assertEquals(1, MBS.getAttribute(monitor, "ActiveSessions"));
			assertEquals(1L, statistic(monitor, "sessionsDestroyed"));
			assertEquals(0, MBS.getAttribute(monitor, "ActiveUserCount"));
		}
	}
}
