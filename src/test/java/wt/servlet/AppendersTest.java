/*
 * Starts the web app in WebAppHost with the appenders-web.xml descriptor and checks two appenders
 * through HTTP requests to a probe servlet. One keeps a session's log events once logging is
 * enabled for that session. The other writes a row per request into an in-memory H2 database,
 * whose tables the test creates from the SQL file next to AsyncJDBCAppender and drops afterwards.
 */
package wt.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import wt.log4j.jmx.AsyncJDBCAppender;

/**
 * SessionAppender and JDBCRequestAppender, configured by the web app's log4j configuration
 * (appenders-web.xml replaces the log4j.configuration context parameter), on live requests.
 */
class AppendersTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open, so
	 * the test's connection and the web app's appender share it.
	 */
	private static final String URL = "jdbc:h2:mem:requestlog;DB_CLOSE_DELAY=-1";

	@Test
	void sessionAppenderKeepsEventsOfEnabledSessions() throws Exception {
		try (WebAppHost host = new WebAppHost(null, "src/test/resources/wt/servlet/appenders-web.xml")) {
			// "before" is logged before session logging is enabled, so it must not appear in what
			// read returns.
			host.get("/probe/x?session=create&log=before");
			host.get("/probe/x?sessionLog=enable");
			host.get("/probe/x?log=first");
			host.get("/probe/x?log=second");
			assertEquals("first\nsecond\n", host.get("/probe/x?sessionLog=read").body());
		}
	}

	@Test
	void jdbcRequestAppenderWritesARowPerRequest() throws Exception {
		try (Connection db = DriverManager.getConnection(URL); Statement st = db.createStatement();
				InputStream ddl = AsyncJDBCAppender.class.getResourceAsStream("log-table.sql")) {
			// Strips "--" comments before splitting on ";", so a semicolon inside a comment cannot
			// split a statement; blank pieces are skipped.
			for (String sql : new String(ddl.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "").split(";"))
				if (!sql.isBlank())
					st.execute(sql);
			try (WebAppHost host = new WebAppHost(null, "src/test/resources/wt/servlet/appenders-web.xml")) {
				host.get("/probe/x?session=create");
				final HttpResponse<String> response = host.get("/probe/db?action=save");
				// The request id header links this request to its row in requestlog.
				final String id = response.headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow();
				try (PreparedStatement ps = db.prepareStatement("select * from requestlog where Id = ?")) {
					ps.setString(1, id);
					// Polls until the row exists, because the appender may write it after the
					// response has been sent.
					WebAppHost.await("row", () -> {
						try (ResultSet rs = ps.executeQuery()) {
							return rs.next();
						}
						catch (Exception e) {
							throw new IllegalStateException(e);
						}
					});
					try (ResultSet rs = ps.executeQuery()) {
						assertTrue(rs.next());
						assertEquals("/wt/probe/db", rs.getString("RequestURI"));
						assertEquals(200, rs.getInt("StatusCode"));
						assertEquals("save", rs.getString("Parameters_action"));
						assertTrue(rs.getString("Cookies_JSESSIONID").startsWith("node0"));
						assertEquals("wt.servlet.ServletRequestMonitor.requestMBean.finish", rs.getString("LE_LoggerName"));
					}
				}
			}
			finally {
				// Both tables created from the script are dropped so a later run against the same
				// in-memory database can create them again.
				st.execute("drop table requestlog");
				st.execute("drop table applog");
			}
		}
	}
}
