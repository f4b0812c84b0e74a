/*
 * Exercises DirView with its FileViewer children, ManagedDirView maintenance and SimpleDirViewer,
 * all loaded from a config together with an Emailer and reached through the shared SERVER.
 * configure sets system properties once for the class: a support SCN and a local-directory
 * transport whose target is dir/sent, so support sends become files under sent/C<case number>. dir
 * is a static temp directory shared by every test, so setUp makes fresh views and managed
 * directories for each test and reloads the config pointing at them. Streaming results are
 * serialized and read back to check what a remote client would receive.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.jmx.core.mbeans.MBeansTestSupport.SERVER;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import wt.jmx.core.TempFileResult;
import wt.jmx.core.transport.TransportFactory;

/**
 * File views loaded from a config file: DirView (list, view, search plain and streaming, e-mail,
 * send), its FileViewer children, ManagedDirView maintenance and SimpleDirViewer.
 */
class FileViewsTest {
	private static final String STRING = String.class.getName();
	/**
	 * Names the system property holding the directory SimpleDirViewer shows; setUp sets it and
	 * unconfigure clears it.
	 */
	private static final String SIMPLE_PROP = "wt.mbeans.test.simple.dir";
	/** Start of a log4j log line (the default start of a new entry in searches). */
	private static final String LINE = "2026-01-01 10:00:00,000 INFO  [main] app - ";

	/**
	 * Static so configure can use it before any instance exists; all tests share it.
	 */
	@TempDir
	static Path dir;

	private MBeanLoader loader;
	private GreenMail greenMail;
	private Path views;
	private Path managed;

	@BeforeAll
	static void configure() {
		System.setProperty("wt.support.scn", "SCN-TEST");
		// The transport is given as class name plus instance name fileViewsTest, and the next
		// property sets that instance's target directory.
		System.setProperty(TransportFactory.SUPPORT_IMPL_PROPERTY, "wt.jmx.core.transport.LocalDirTransport:fileViewsTest");
		System.setProperty("wt.jmx.core.transport.LocalDirTransport.instance.fileViewsTest.targetDir", dir.resolve("sent").toString());
	}

	@AfterAll
	static void unconfigure() {
		for (final String p : new String[] {"wt.support.scn", TransportFactory.SUPPORT_IMPL_PROPERTY, SIMPLE_PROP})
			System.clearProperty(p);
	}

	@BeforeEach
	void setUp() throws Exception {
		// The nanoTime suffix keeps each test's directories apart inside the shared dir.
		views = Files.createDirectories(dir.resolve("views" + System.nanoTime()));
		Files.createDirectories(views.resolve("sub"));
		// The third line lacks the log-line prefix, so searches treat it as part of the beta entry
		// before it.
		Files.write(views.resolve("app.log"), Arrays.asList(LINE + "alpha one", LINE + "beta two", "  continued", LINE + "alpha three"));
		Files.write(views.resolve("sub/deep.log"), Arrays.asList(LINE + "alpha deep"));
		managed = Files.createDirectories(dir.resolve("managed" + System.nanoTime()));
		// Set before the loader creates the SimpleDirViewer that reads it.
		System.setProperty(SIMPLE_PROP, views.toString());
		greenMail = MBeansTestSupport.startSmtp();
		// DirView and ManagedDirView are given a directory path, while SimpleDirViewer is given
		// the name of the property that holds one.
		loader = MBeansTestSupport.load(dir, "FileViewsTest", MBeansTestSupport.emailerXml(greenMail.getSmtp().getPort())
				+ " <object class=\"wt.jmx.core.mbeans.DirView\"><string>" + views + "</string></object>\n"
				+ " <object class=\"wt.jmx.core.mbeans.ManagedDirView\"><string>" + managed + "</string></object>\n"
				+ " <object class=\"wt.jmx.core.mbeans.SimpleDirViewer\"><string>" + SIMPLE_PROP + "</string></object>\n");
	}

	@AfterEach
	void tearDown() {
		loader.destroy();
		greenMail.stop();
	}

	/** The name of a file view: its parent's name plus {@code fpc-<separators>=<file name>}. */
	private static ObjectName viewName(final ObjectName parent, final Path file) throws Exception {
		final String path = file.toString();
		// The key counts separator characters in the full path: on Unix, /tmp/x/views1 has three,
		// giving fpc-3=views1.
		final long separators = path.chars().filter(c -> c == File.separatorChar).count();
		return new ObjectName(parent + ",fpc-" + separators + "=" + file.getFileName());
	}

	/** What a JMX client gets: the result serialized and read back. */
	@SuppressWarnings("unchecked")
	private static <T> T viaClient(final Object result) throws Exception {
		// Round-trips the result through Java serialization, so it must be Serializable and must
		// still be readable after deserialization.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(result);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T)in.readObject();
		}
	}

	private static Map<String, String> unzip(final InputStream zipped) throws IOException {
		final Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(zipped)) {
			// Entry names are normalized to forward slashes so the path comparisons hold whichever
			// separator the zip uses.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
				entries.put(entry.getName().replace('\\', '/'), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	@Test
	void dirViewListsViewsSearchesStreamsMailsAndSends() throws Exception {
		// The DirView is registered under the base name plus the fpc key of its directory.
		final ObjectName dirView = viewName(loader.getBaseObjectName(), views);
		// With true the listing includes files in subdirectories, such as sub/deep.log.
		final List<String> files = Arrays.stream((String[])SERVER.invoke(dirView, "listFiles", new Object[] {true}, new String[] {"boolean"}))
				.map(f -> f.replace('\\', '/')).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList("app.log", "sub/deep.log"), files);
		assertTrue(Arrays.asList((String[])SERVER.invoke(dirView, "viewFile", new Object[] {"app.log"}, new String[] {STRING}))
				.contains("  continued"));
		// The search covers the subdirectory too, so alpha deep is found along with alpha three.
		final String found = String.join("\n", (String[])SERVER.invoke(dirView, "searchFiles", new Object[] {".*alpha.*"}, new String[] {STRING}));
		assertTrue(found.contains("alpha three") && found.contains("alpha deep") && !found.contains("beta"), found);

		// streaming results, read back by a client
		final Map<String, ?> streamed = viaClient(SERVER.invoke(dirView, "searchFilesAsStreamingMap",
				new Object[] {".*alpha.*", null, true, Integer.MAX_VALUE, 0, null, -1, 0},
				new String[] {STRING, STRING, "boolean", "int", "int", STRING, "int", "int"}));
		// The streaming map is keyed by file, and each value is a TempFileResult holding that
		// file's matches; keys are matched by suffix since they may carry a path.
		final String streamedAppLog = streamed.entrySet().stream().filter(e -> e.getKey().endsWith("app.log")).map(e -> {
			try (InputStream in = ((TempFileResult)e.getValue()).getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			catch (final IOException x) {
				// The IOException is wrapped because a stream lambda cannot throw checked
				// exceptions.
				throw new IllegalStateException(x);
			}
		}).findFirst().get();
		assertTrue(streamedAppLog.contains("alpha one") && streamedAppLog.contains("alpha three") && !streamedAppLog.contains("beta"),
				streamedAppLog);
		// With true the zip of all files includes the subdirectory entry.
		final TempFileResult zip = viaClient(SERVER.invoke(dirView, "getFilesAsStreamingResult", new Object[] {true}, new String[] {"boolean"}));
		try (InputStream in = zip.getInputStream()) {
			final Map<String, String> entries = unzip(in);
			assertTrue(entries.keySet().stream().anyMatch(n -> n.endsWith("sub/deep.log")), entries.keySet().toString());
		}
		final TempFileResult one = viaClient(SERVER.invoke(dirView, "getFileAsStreamingResult", new Object[] {"app.log"}, new String[] {STRING}));
		try (InputStream in = one.getInputStream()) {
			// A single file is streamed unchanged, byte for byte.
			assertArrayEquals(Files.readAllBytes(views.resolve("app.log")), in.readAllBytes());
		}

		SERVER.invoke(dirView, "emailFiles", new Object[] {"admins", "view files", false, true},
				new String[] {STRING, STRING, "boolean", "boolean"});
		// Two copies arrive, one per address on the admins list; only the first is inspected.
		final MimeMessage mail = MBeansTestSupport.awaitMessages(greenMail, 2)[0];
		assertEquals("view files", mail.getSubject());
		try (InputStream in = ((Multipart)mail.getContent()).getBodyPart(0).getInputStream()) {
			assertEquals(Arrays.asList("app.log", "sub/deep.log"), unzip(in).keySet().stream().sorted().collect(Collectors.toList()));
		}

		SERVER.invoke(dirView, "sendFilesToSupport", new Object[] {2345678L, "dir send", true}, new String[] {"long", STRING, "boolean"});
		// Case number 2345678 becomes directory C2345678 under the transport's sent directory.
		try (Stream<Path> sent = Files.list(dir.resolve("sent/C2345678"))) {
			final Path sentZip = sent.filter(f -> f.toString().endsWith(".zip")).findFirst().get();
			try (InputStream in = Files.newInputStream(sentZip)) {
				assertTrue(unzip(in).entrySet().stream().anyMatch(e -> e.getKey().endsWith("deep.log") && e.getValue().contains("alpha deep")));
			}
		}
	}

	@Test
	void dirViewViewsAFileWithATwoCharacterName() throws Exception {
		// The file is written after the config was loaded, so viewFile must read the directory
		// when called.
		Files.write(views.resolve("ab"), Arrays.asList("two"));
		assertEquals(Arrays.asList("two"), Arrays.asList((String[])SERVER.invoke(viewName(loader.getBaseObjectName(), views),
				"viewFile", new Object[] {"ab"}, new String[] {STRING})));
	}

	@Test
	void fileViewerOfRefreshedDirViewViewsSearchesMailsAndSends() throws Exception {
		final ObjectName dirView = viewName(loader.getBaseObjectName(), views);
		// refresh registers a FileViewer child for each file and subdirectory, named below the
		// DirView by viewName.
		SERVER.invoke(dirView, "refresh", null, null);
		final ObjectName fileViewer = viewName(dirView, views.resolve("app.log"));
		assertTrue(SERVER.isRegistered(fileViewer), fileViewer.toString());
		assertTrue(SERVER.isRegistered(viewName(dirView, views.resolve("sub"))));

		assertTrue(Arrays.asList((String[])SERVER.invoke(fileViewer, "viewFile", null, null)).contains(LINE + "alpha three"));
		// the entry of a matching line, with its continuation line
		final String[] found = (String[])SERVER.invoke(fileViewer, "searchFile", new Object[] {".*beta.*", null, false},
				new String[] {STRING, STRING, "boolean"});
		// A match returns the whole entry: the matching line plus its continuation line that lacks
		// the log-line prefix.
		assertEquals(Arrays.asList(LINE + "beta two", "  continued"), Arrays.asList(found));

		// 1 and 0 mail only the last line of the file.
		SERVER.invoke(fileViewer, "emailTextFile", new Object[] {"ops@localhost", "app tail", 1L, 0L}, new String[] {STRING, STRING, "long", "long"});
		final MimeMessage mail = MBeansTestSupport.awaitMessages(greenMail, 1)[0];
		assertEquals("app tail", mail.getSubject());

		SERVER.invoke(fileViewer, "sendFileToSupport", new Object[] {3456789L, "file send"}, new String[] {"long", STRING});
		// Case number 3456789 maps to directory C3456789, where the sent file name starts with
		// app.
		try (Stream<Path> sent = Files.list(dir.resolve("sent/C3456789"))) {
			assertTrue(sent.anyMatch(f -> f.getFileName().toString().startsWith("app")));
		}
	}

	@Test
	void managedDirViewCompressesOldAndDeletesReallyOldFiles() throws Exception {
		final Path fresh = Files.write(managed.resolve("fresh.log"), Arrays.asList("fresh"));
		final Path old = Files.write(managed.resolve("old.log"), Arrays.asList("old"));
		final Path reallyOld = Files.write(managed.resolve("really-old.log"), Arrays.asList("really old"));
		// old is dated 20 days back and really-old 40 days; maintenance keeps fresh, replaces old
		// with old.log.gz, and deletes really-old without compressing it, so the compress
		// threshold lies below 20 days and the delete threshold between 20 and 40.
		final long now = System.currentTimeMillis();
		Files.setLastModifiedTime(old, FileTime.fromMillis(now - TimeUnit.DAYS.toMillis(20)));
		Files.setLastModifiedTime(reallyOld, FileTime.fromMillis(now - TimeUnit.DAYS.toMillis(40)));

		SERVER.invoke(viewName(loader.getBaseObjectName(), managed), "performMaintenance", null, null);
		assertTrue(Files.exists(fresh));
		assertFalse(Files.exists(old));
		assertTrue(Files.exists(managed.resolve("old.log.gz")));
		assertFalse(Files.exists(reallyOld));
		assertFalse(Files.exists(managed.resolve("really-old.log.gz")));
	}

	@Test
	void simpleDirViewerShowsDirNamedByProperty() throws Exception {
		// SimpleDirViewer is named by MiscDirViewers plus the property it reads; its Path
		// attribute is that property's value, and listFiles with false still lists top-level
		// app.log.
		final ObjectName viewer = MBeansTestSupport.name(loader, "wt.subsystem=MiscDirViewers,property=" + SIMPLE_PROP);
		assertEquals(views.toString(), SERVER.getAttribute(viewer, "Path"));
		assertTrue(Arrays.asList((String[])SERVER.invoke(viewer, "listFiles", new Object[] {false}, new String[] {"boolean"}))
				.contains("app.log"));
	}
}
