/*
 * Tests TechSupport's sendFilesToSupport operation against three destinations. System properties
 * set once in @BeforeAll choose the transport. The default is a local-directory transport that
 * writes under sent/, and one test points it at an HTTP upload server instead. Each test loads
 * fresh Dumper, TechSupport and LogsDirViewer MBeans and destroys them afterwards.
 * assertDumpAndLogsSent then opens every zip at the target and requires exactly one MBean dump and
 * exactly one copy of the logs.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.jmx.core.mbeans.MBeansTestSupport.SERVER;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.servermanager.MethodServers;
import stubs.uploadserver.UploadServer;
import wt.jmx.core.transport.TransportFactory;

/**
 * TechSupport and Dumper (loaded under no base name, as in a server manager's loader) sending the
 * MBean dump and a logs directory to support: to a local directory, to the upload server stand-in,
 * and cluster-wide through the server manager stand-in.
 */
class TechSupportTest {
	/**
	 * The property value has the form transport class, colon, instance name. The instance name
	 * also appears inside per-instance property keys, as in the targetDir key below.
	 */
	private static final String SUPPORT = TransportFactory.SUPPORT_IMPL_PROPERTY;
	private static final String LOCAL_DIR = "wt.jmx.core.transport.LocalDirTransport:techSupportTest";
	private static final String LOGS_PROP = "wt.mbeans.test.techsupport.logs.dir";
	/**
	 * Signature of the seven-argument overload: a call number, a description, two booleans, two
	 * ints and a boolean.
	 */
	private static final String[] SEND_SIGNATURE = {"long", String.class.getName(), "boolean", "boolean", "int", "int", "boolean"};

	@TempDir
	static Path dir;

	private MBeanLoader loader;
	private ObjectName techSupport;

	@BeforeAll
	static void configure() throws IOException {
		// The logs directory holds one app.log whose text contains "started";
		// assertDumpAndLogsSent looks for that word.
		Files.write(Files.createDirectories(dir.resolve("logs")).resolve("app.log"), "2026-01-01 started\n".getBytes(StandardCharsets.UTF_8));
		// LogsDirViewer receives the name of this property in setUp and finds the logs directory
		// through it.
		System.setProperty(LOGS_PROP, dir.resolve("logs").toString());
		System.setProperty("wt.support.scn", "SCN-TEST");
		System.setProperty(SUPPORT, LOCAL_DIR);
		// Under this target, the local-directory transport writes into a folder named C plus the
		// call number, for example sent/C1234567.
		System.setProperty("wt.jmx.core.transport.LocalDirTransport.instance.techSupportTest.targetDir", dir.resolve("sent").toString());
	}

	@AfterAll
	static void unconfigure() throws Exception {
		for (final String p : new String[] {LOGS_PROP, "wt.support.scn", SUPPORT})
			System.clearProperty(p);
		// The cluster-wide test registers the server manager MBean on the shared server. It is
		// unregistered here so later test classes do not find it.
		final ObjectName methodServers = new ObjectName(MethodServers.OBJECT_NAME);
		if (SERVER.isRegistered(methodServers))
			SERVER.unregisterMBean(methodServers);
	}

	@BeforeEach
	void setUp() throws Exception {
		// The base name is null, so MBeans are named as they would be in a server manager's
		// loader.
		loader = MBeansTestSupport.load(dir, null, " <object class=\"wt.jmx.core.mbeans.Dumper\"/>\n"
				+ " <object class=\"wt.jmx.core.mbeans.TechSupport\"/>\n"
				+ " <object class=\"wt.logs.LogsDirViewer\"><string>" + LOGS_PROP + "</string></object>\n");
		techSupport = MBeansTestSupport.name(loader, "wt.subsystem=Support");
	}

	@AfterEach
	void tearDown() {
		loader.destroy();
	}

	@Test
	void sendsMBeanDumpAndLogsToLocalDir() throws Exception {
		SERVER.invoke(techSupport, "sendFilesToSupport", new Object[] {1234567L, "local send", true, true, 0, 0, false}, SEND_SIGNATURE);
		assertDumpAndLogsSent(dir.resolve("sent/C1234567"));
		final Properties attrs = new Properties();
		try (Stream<Path> files = Files.list(dir.resolve("sent/C1234567"))) {
			// The first .properties file written with the send is loaded; get() throws if there is
			// none.
			try (InputStream in = Files.newInputStream(files.filter(f -> f.toString().endsWith(".properties")).findFirst().get())) {
				attrs.load(in);
			}
		}
		assertEquals("local send", attrs.getProperty("Description"));
		assertEquals("SCN-TEST", attrs.getProperty("SCN"));
	}

	@Test
	void sendsToUploadServer() throws Exception {
		final UploadServer uploadServer = new UploadServer(0, dir.resolve("uploaded").toFile());
		// Port 0 lets the upload server pick a free port. Putting that port into the instance name
		// gives every run its own per-instance property key.
		System.setProperty(SUPPORT, "wt.jmx.core.transport.SimpleHttpTransport:techSupportTest" + uploadServer.getPort());
		System.setProperty("wt.jmx.core.transport.SimpleHttpTransport.instance.techSupportTest" + uploadServer.getPort() + ".targetURL",
				"http://127.0.0.1:" + uploadServer.getPort() + "/upload");
		try {
			SERVER.invoke(techSupport, "sendFilesToSupport", new Object[] {1234568L, "http send", true, true, 0, 0, false},
					SEND_SIGNATURE);
		}
		finally {
			// The local-directory transport is restored before the server stops, even if invoke
			// fails, so later tests use it again.
			System.setProperty(SUPPORT, LOCAL_DIR);
			uploadServer.stop();
		}
		assertDumpAndLogsSent(dir.resolve("uploaded"));
	}

	@Test
	void sendsClusterWideThroughServerManager() throws Exception {
		// This is the one-argument overload. With the local transport still selected, the files
		// are expected under sent/C1234569.
		SERVER.invoke(techSupport, "sendFilesToSupport", new Object[] {1234569L}, new String[] {"long"});
		// The server manager MBean being registered shows that the call went through the server
		// manager.
		assertTrue(SERVER.isRegistered(new ObjectName(MethodServers.OBJECT_NAME)), "server manager not reached");
		assertDumpAndLogsSent(dir.resolve("sent/C1234569"));
	}

	@Test
	void refusesInvalidCallNumber() {
		// The MBean server wraps the operation's runtime exception in RuntimeMBeanException. The
		// IllegalArgumentException is its cause, and its message names the rejected number.
		final RuntimeMBeanException e = assertThrows(RuntimeMBeanException.class,
				() -> SERVER.invoke(techSupport, "sendFilesToSupport", new Object[] {999L}, new String[] {"long"}));
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
		assertTrue(e.getCause().getMessage().contains("999"), e.getCause().getMessage());
	}

	/** Exactly one zip holds the styled MBean dump, and one the logs directory. */
	private static void assertDumpAndLogsSent(final Path target) throws IOException {
		// Zip file names are collected rather than counted, so a failure message shows which zips
		// matched.
		final List<String> dumps = new ArrayList<>();
		final List<String> logs = new ArrayList<>();
		try (Stream<Path> files = Files.list(target)) {
			// The listing is collected first so that each zip is opened while the directory stream
			// is still open.
			for (final Path zip : files.filter(f -> f.toString().endsWith(".zip")).collect(Collectors.toList())) {
				try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
					for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
						// readAllBytes reads only the current entry, up to its end.
						final String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
						// A zip counts as the dump when its mbeans.html entry is HTML and mentions
						// the Support MBean's name.
						if (entry.getName().equals("mbeans.html") && content.contains("<html>") && content.contains("wt.subsystem=Support"))
							dumps.add(zip.getFileName().toString());
						else if (entry.getName().endsWith("app.log") && content.contains("started"))
							logs.add(zip.getFileName().toString());
					}
				}
			}
		}
		// Exactly one of each is required, so sending the same dump twice, or not sending it,
		// fails.
		assertEquals(1, dumps.size(), "MBean dumps " + dumps);
		assertEquals(1, logs.size(), "log zips " + logs);
	}
}
