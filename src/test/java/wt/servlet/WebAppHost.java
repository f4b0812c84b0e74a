/*
 * Runs an embedded Jetty server for each instance and gives tests an HTTP client plus helpers for
 * URLs, BASIC credentials, monitor ObjectNames and polling. The constructor builds the whole
 * server and returns only once it has started, so a host is usable as soon as it exists; close
 * stops it. The MBean server is a single static shared by every host. Every monitor name derives
 * from the fixed /wt context.
 */
package wt.servlet;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;

import wt.jmx.core.MBeanRegistry;

/**
 * Embedded Jetty running the project's web app (src/main/webapp/WEB-INF/web.xml) at /wt on
 * 127.0.0.1, plus test-web.xml (ProbeServlet, BASIC user "alice") and any further override
 * descriptors; static files of the tests come from a directory layered over src/main/webapp.
 */
final class WebAppHost implements AutoCloseable {

	static final String CONTEXT = "/wt";
	/**
	 * The one MBean server, taken from MBeanRegistry, that tests query for the MBeans the web app
	 * registers.
	 */
	static final MBeanServer MBS = MBeanRegistry.getMBeanServer();
	/**
	 * Root ObjectName of the /wt context's MBeans; name() appends keys to it.
	 */
	static final String CONTEXT_MONITOR = "com.lorlevik:wt.servlet.system=WebAppContexts,wt.webAppContext=/wt";

	final Server server = new Server();
	final WebAppContext webApp = new WebAppContext();
	final Path staticDir;
	final HttpClient client;
	final int port;

	/** Starts the web app; staticDir (may be null) holds extra static files. */
	WebAppHost(final Path staticDir, final String... overrideDescriptors) throws Exception {
		this.staticDir = staticDir;
		// No port is set, so the connector binds a free one at start; its number is read back into
		// port once the server has started.
		final ServerConnector http = new ServerConnector(server);
		http.setHost("127.0.0.1");
		server.addConnector(http);
		webApp.setContextPath(CONTEXT);
		webApp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// With a static directory, files are served from both roots through a ResourceCollection,
		// with the project's webapp listed first.
		webApp.setBaseResource(staticDir == null ? Resource.newResource("src/main/webapp")
				: new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource(staticDir.toFile())));
		// test-web.xml is always applied, ahead of any descriptors the caller passes.
		webApp.addOverrideDescriptor("src/test/resources/wt/servlet/test-web.xml");
		for (String descriptor : overrideDescriptors)
			webApp.addOverrideDescriptor(descriptor);
		// Parent-first class loading makes the web app use the test classpath's classes, so the
		// tests and the web app share statics such as the MBean server.
		webApp.setParentLoaderPriority(true);
		// A startup failure of the web app then makes server.start() throw instead of leaving a
		// context that does not serve.
		webApp.setThrowUnavailableOnStartupException(true);
		final UserStore users = new UserStore();
		// The BASIC test user, with password secret and role user; basic() builds its
		// Authorization header.
		users.addUser("alice", Credential.getCredential("secret"), new String[] {"user"});
		final HashLoginService loginService = new HashLoginService("test");
		loginService.setUserStore(users);
		webApp.getSecurityHandler().setLoginService(loginService);
		server.addBean(loginService);
		server.setHandler(webApp);
		// Caps graceful shutdown at 1 s, so close() does not wait long for requests still running.
		server.setStopTimeout(1000);
		server.start();
		port = http.getLocalPort();
		// This client keeps cookies, so a host's requests share a session once a response sets
		// one; tests that need a separate session build their own client.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10)).build();
	}

	/** A static file under the static directory. */
	static Path staticFile(final Path dir, final String path, final String content) throws Exception {
		final Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	HttpRequest.Builder request(final String pathAndQuery, final String... headers) {
		// Extra headers come as name, value pairs, such as "Authorization", basic(...); every
		// request times out after 30 s.
		final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + CONTEXT + pathAndQuery))
				.timeout(Duration.ofSeconds(30));
		for (int i = 0; i < headers.length; i += 2)
			builder.header(headers[i], headers[i + 1]);
		return builder;
	}

	HttpResponse<String> get(final String pathAndQuery, final String... headers) throws Exception {
		return client.send(request(pathAndQuery, headers).build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<byte[]> getBytes(final String pathAndQuery, final String... headers) throws Exception {
		return client.send(request(pathAndQuery, headers).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Completes once the response headers have arrived. */
	CompletableFuture<HttpResponse<InputStream>> getAsync(final String pathAndQuery, final String... headers) {
		return client.sendAsync(request(pathAndQuery, headers).build(), HttpResponse.BodyHandlers.ofInputStream());
	}

	static String basic(final String user, final String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	static ObjectName name(final String suffix) throws Exception {
		// An empty suffix gives the context root itself; any other suffix has its keys appended
		// after a comma.
		return new ObjectName(CONTEXT_MONITOR + (suffix.isEmpty() ? "" : "," + suffix));
	}

	static ObjectName requestMonitor() throws Exception {
		return name("wt.subsystem=Monitors,wt.servlet.subsystem=ServletRequests");
	}

	static ObjectName sessionMonitor() throws Exception {
		return name("wt.subsystem=Monitors,wt.servlet.subsystem=ServletSessions");
	}

	/** A condition that may throw. */
	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits (at most 20 s) until the condition holds; the request thread may still be finishing the request. */
	static void await(final String what, final Condition condition) throws Exception {
		// Polls every 20 ms; a condition that throws ends the wait with that exception rather than
		// being retried.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
