package wt.servlet;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.servlet.WebAppHost.MBS;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The log directory viewers of WEB-INF/wtWebAppMBeans.xml on the directories their system
 * properties name (wt.logs.dir, wt.servlet.logs.dir; set by the build) and the web app logs to.
 */
class LogsDirViewersTest {

	@Test
	void viewersShowTheLogsOfTheirDirectories() throws Exception {
		try (WebAppHost host = new WebAppHost(null)) {
			final String id = host.get("/probe/viewed").headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow();
			final ObjectName logs = WebAppHost.name("wt.subsystem=LogsDirViewers,property=wt.logs.dir");
			final ObjectName servletLogs = WebAppHost.name("wt.subsystem=LogsDirViewers,property=wt.servlet.logs.dir");
			assertTrue(String.join("\n", (String[])MBS.invoke(logs, "listFiles", new Object[] {false}, new String[] {"boolean"})).contains("wt-webapp.log"));
			WebAppHost.await("request in the request log", () -> String.join("\n",
					(String[])MBS.invoke(servletLogs, "viewFile", new Object[] {"requests.log"}, new String[] {String.class.getName()})).contains(id));
		}
	}
}
