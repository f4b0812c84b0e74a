// Stand-in for the support upload server (see README): receives SimpleHttpTransport uploads and stores them.
package stubs.uploadserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the support upload server that wt.jmx.core.transport.SimpleHttpTransport sends to.
 * Receives each upload (POST or PUT, any path, plain or chunked body) and stores it in a directory
 * under its X-UniquifiedFilename header, with the other X- headers (URL-decoded) in a
 * "&lt;name&gt;.properties" file beside it, as LocalDirTransport does.
 * <p>
 * Run: {@code java stubs/uploadserver/src/stubs/uploadserver/UploadServer.java <port> <dir>} (port 0 picks a free one),
 * then point the transport at it:
 * {@code -Dwt.jmx.core.transport.Transport.support=wt.jmx.core.transport.SimpleHttpTransport
 * -Dwt.jmx.core.transport.SimpleHttpTransport.targetURL=http://localhost:<port>/upload}.
 */
public final class UploadServer {
	private final HttpServer server;
	private final File dir;
	private final AtomicInteger count = new AtomicInteger();

	/** Starts the server on 127.0.0.1 and the given port (0 = free port), storing into dir. */
	public UploadServer(final int port, final File dir) throws IOException {
		this.dir = dir;
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new IOException("Could not create directory: " + dir);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			final String method = exchange.getRequestMethod();
			if (!"POST".equals(method) && !"PUT".equals(method)) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			final Properties attrs = new Properties();
			String name = null;
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				final String key = header.getKey();
				if (key.length() > 2 && key.regionMatches(true, 0, "X-", 0, 2) && !header.getValue().isEmpty()) {
					final String value = URLDecoder.decode(header.getValue().get(0), StandardCharsets.UTF_8);
					if (key.equalsIgnoreCase("X-UniquifiedFilename"))
						name = value;
					else
						attrs.setProperty(key.substring(2), value);
				}
			}
			// only the last path element of the sent name, so uploads stay in dir
			name = (name != null) ? new File(name).getName() : "";
			if (name.isEmpty() || name.startsWith("."))
				name = "upload-" + count.get();
			final File file = new File(dir, name);
			try (InputStream in = exchange.getRequestBody()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			try (OutputStream out = new java.io.FileOutputStream(new File(dir, name + ".properties"))) {
				attrs.store(out, exchange.getRequestURI().toString());
			}
			count.incrementAndGet();
			System.out.println("Stored " + file + " (" + file.length() + " bytes)");
			final byte[] body = ("Stored " + name + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		finally {
			exchange.close();
		}
	}

	public static void main(final String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java stubs/uploadserver/src/stubs/uploadserver/UploadServer.java <port> <dir>");
			System.exit(2);
		}
		final UploadServer uploadServer = new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Upload server listening on http://localhost:" + uploadServer.getPort() + "/upload, storing into "
				+ new File(args[1]).getAbsolutePath());
	}
}
