/*
 * Starts one WebAppHost for all tests, serving a static directory that holds a file under
 * resources/ and a public file, with the wt.temp property pointing at a fresh temporary directory.
 * Tests send requests through the filters and check headers, bodies, status codes and leftover
 * temp files. The host and the property are static state set in BeforeAll and undone in AfterAll,
 * so tests must not depend on each other's requests.
 */
package wt.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filters of web.xml on live requests: CompressionFilter, BufferToFileFilter,
 * ForbidResourceAccessFilter and RequestInterrupter.
 */
class FiltersTest {

	private static Path dir;
	private static WebAppHost host;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("wt-filters");
		final Path temp = Files.createDirectories(dir.resolve("temp"));
		// Set before the host starts so buffered responses are written to this directory, which
		// the buffering test expects empty afterwards.
		System.setProperty("wt.temp", temp.toString());
		final Path staticDir = Files.createDirectories(dir.resolve("static"));
		WebAppHost.staticFile(staticDir, "resources/secret.txt", "secret");
		WebAppHost.staticFile(staticDir, "public.txt", "public");
		host = new WebAppHost(staticDir);
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
		System.clearProperty("wt.temp");
	}

	@Test
	void compressionFilterGzipsLargeResponsesForClientsAcceptingGzip() throws Exception {
		// A 20000-byte body with Accept-Encoding gzip comes back compressed and smaller, and
		// decompresses to exactly 20000 bytes; without the header the same body is sent plain.
		final HttpResponse<byte[]> gzipped = host.getBytes("/probe/big?bytes=20000", "Accept-Encoding", "gzip");
		assertEquals("gzip", gzipped.headers().firstValue("Content-Encoding").orElse(null));
		assertTrue(gzipped.body().length < 20000);
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped.body()))) {
			assertEquals(20000, in.readAllBytes().length);
		}
		final HttpResponse<byte[]> plain = host.getBytes("/probe/big?bytes=20000");
		assertFalse(plain.headers().firstValue("Content-Encoding").isPresent());
		assertEquals(20000, plain.body().length);
		// below compressionThreshold
		assertFalse(host.getBytes("/probe/small?bytes=100", "Accept-Encoding", "gzip").headers().firstValue("Content-Encoding").isPresent());
	}

	@Test
	void bufferToFileFilterHoldsTheResponseInATempFile() throws Exception {
		// The response is held in a temp file, so it is still uncommitted when the probe sets its
		// headers: X-Committed is "false" and X-Temp-Files is "1", and the temp directory is empty
		// once the response has been sent.
		final HttpResponse<byte[]> response = host.getBytes("/buffered/x?bytes=200000&tempFiles=1");
		assertEquals(200, response.statusCode());
		assertEquals("false", response.headers().firstValue("X-Committed").orElse(null));
		assertEquals("1", response.headers().firstValue("X-Temp-Files").orElse(null));
		assertEquals(200000, response.body().length);
		try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("temp"))) {
			assertEquals(0, files.count());
		}
		// elsewhere the response is sent (committed) before the headers are set
		assertFalse(host.getBytes("/probe/x?bytes=200000&tempFiles=1").headers().firstValue("X-Committed").isPresent());
	}

	@Test
	void forbidResourceAccessFilterAnswers403ForStaticResources() throws Exception {
		assertEquals(403, host.get("/resources/secret.txt").statusCode());
		// The filter answers 403 for an existing file under resources/, while a missing one still
		// gets 404.
		assertEquals(404, host.get("/resources/missing.txt").statusCode());
		assertEquals("public", host.get("/public.txt").body());
	}

	@Test
	void requestInterrupterInterruptsRecordedRequests() throws Exception {
		host.get("/probe/s?session=create");
		final RequestInterrupter interrupter = RequestInterrupter.getRequestInterrupter(host.webApp.getServletContext());
		// parent.get() completes once the response headers arrive, giving the request id while the
		// request is still sleeping.
		final CompletableFuture<HttpResponse<InputStream>> parent = host.getAsync("/probe/parent?sleep=20000");
		final String parentId = parent.get().headers().firstValue(ServletRequestMonitorMBean.REQUEST_ID_HEADER_NAME).orElseThrow();
		final CompletableFuture<HttpResponse<InputStream>> child = host.getAsync("/probe/child?sleep=20000",
				RequestInterrupterConstants.PARENT_REQUEST_ID_HEADER_NAME, parentId);
		final CompletableFuture<HttpResponse<InputStream>> member = host.getAsync("/probe/member?sleep=20000&wt.reqGrp=grp1");
		child.get();
		member.get();
		// Reads the session id from the client's cookie; the regex stops at ";" or ".", cutting
		// off a node suffix so the id matches what the session handler looks up.
		final String sessionId = host.client.cookieHandler().get().get(java.net.URI.create("http://127.0.0.1:" + host.port + "/wt/"), java.util.Map.of())
				.get("Cookie").get(0).replaceAll(".*JSESSIONID=([^;.]*).*", "$1");
		final HttpSession session = host.webApp.getSessionHandler().getSession(sessionId);

		// Interrupting grp1 ends only the member; the await then expects two active requests, the
		// parent and the child.
		interrupter.interruptRequestGroup(session, "grp1");
		assertEquals("interrupted", body(member));
		// parent and child still run
		WebAppHost.await("member ended", () -> Integer.valueOf(2).equals(WebAppHost.MBS.getAttribute(WebAppHost.requestMonitor(), "ActiveRequests")));
		// Interrupting the parent also ends the child that named it in its header.
		interrupter.interruptRequest(session, parentId);
		assertEquals("interrupted", body(child));
		assertEquals("interrupted", body(parent));
	}

	/**
	 * Reads the whole body as UTF-8 and closes the stream; it blocks until the request has
	 * finished.
	 */
	private static String body(final CompletableFuture<HttpResponse<InputStream>> response) throws Exception {
		try (InputStream in = response.get().body()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
