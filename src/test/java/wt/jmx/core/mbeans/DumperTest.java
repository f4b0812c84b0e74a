/*
 * Exercises the Dumper MBean loaded by MBeanLoader from a config that also defines an Emailer,
 * with the deadlock check set to run every second. All objects are registered in the shared SERVER
 * from MBeansTestSupport, and each test calls operations through SERVER.invoke with explicit
 * signature strings, as a remote client would. Results are checked directly, or through written
 * files, captured logger output, mail received by a GreenMail SMTP server, or a deadlock
 * notification. setUp starts SMTP before loading because the emailer config embeds its port, and
 * tearDown destroys the loader before stopping mail.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.jmx.core.mbeans.MBeansTestSupport.SERVER;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

/**
 * Dumper loaded from a config file: thread, MBean and heap dumps, text files, scripts, deadlock
 * checks and MBean dumps by e-mail.
 */
class DumperTest {
	/**
	 * Signature entry for String parameters in the invoke calls below.
	 */
	private static final String STRING = String.class.getName();

	@TempDir
	Path dir;

	private MBeanLoader loader;
	private GreenMail greenMail;
	private ObjectName dumper;

	@BeforeEach
	void setUp() throws Exception {
		greenMail = MBeansTestSupport.startSmtp();
		// A one-second deadlock check interval lets notifiesDeadlocks get its notification well
		// inside its 20-second wait.
		loader = MBeansTestSupport.load(dir, "DumperTest", MBeansTestSupport.emailerXml(greenMail.getSmtp().getPort())
				+ " <object class=\"wt.jmx.core.mbeans.Dumper\">\n"
				+ "  <void property=\"deadlockCheckIntervalSeconds\"><int>1</int></void>\n"
				+ " </object>\n");
		// The name is resolved relative to the loader's base object name.
		dumper = MBeansTestSupport.name(loader, "wt.subsystem=Dumper");
	}

	@AfterEach
	void tearDown() {
		loader.destroy();
		greenMail.stop();
	}

	@Test
	void dumpsThreadsAsLinesToFileAndToLog() throws Exception {
		// Null params and signature invoke a no-argument operation; the test method name shows up
		// because a local MBean server runs the operation on the calling thread.
		final String[] lines = (String[])SERVER.invoke(dumper, "dumpFullStackTrace", null, null);
		assertTrue(Arrays.stream(lines).anyMatch(l -> l.contains("dumpsThreadsAsLinesToFileAndToLog")));

		final Path logsDir = Files.createDirectory(dir.resolve("logs"));
		// wt.logs.dir is pointed at a fresh directory, and the previous value is restored, or the
		// property cleared when there was none, so later tests see the original setting.
		final String previous = System.setProperty("wt.logs.dir", logsDir.toString());
		try {
			SERVER.invoke(dumper, "dumpFullStackTraceToFile", null, null);
		}
		finally {
			if (previous != null)
				System.setProperty("wt.logs.dir", previous);
			else
				System.clearProperty("wt.logs.dir");
		}
		try (Stream<Path> files = Files.list(logsDir)) {
			// findFirst().get() throws when no file matches the jvm-...-stack-<digits>.log
			// pattern, which fails the test.
			final Path file = files.filter(f -> f.getFileName().toString().matches("jvm-.*-stack-\\d+\\.log")).findFirst().get();
			assertTrue(Files.readString(file).contains("dumpsThreadsAsLinesToFileAndToLog"));
		}

		final String logger = Dumper.class.getName() + ".stacktraces";
		// Output to this logger is collected until stopCapture, which sits in finally so a failing
		// invoke never leaves the capture active.
		final StringWriter log = MBeansTestSupport.capture(logger);
		try {
			SERVER.invoke(dumper, "logFullStackTrace", null, null);
		}
		finally {
			MBeansTestSupport.stopCapture(logger);
		}
		assertTrue(log.toString().contains("dumpsThreadsAsLinesToFileAndToLog"));
	}

	@Test
	void dumpsMBeansAsXmlAndStyledHtmlAndByMail() throws Exception {
		final String all = String.join("\n", (String[])SERVER.invoke(dumper, "dumpAllMBeans", null, null));
		// The failure message shows at most the first 500 characters; Math.min guards against
		// shorter output.
		assertTrue(all.contains("<mbeanserver") && all.contains("objectName=\"" + dumper + "\"")
				&& all.contains("java.lang:type=Runtime"), all.substring(0, Math.min(all.length(), 500)));

		// The trailing wildcard matches the Emailer and its child objects, such as the admins
		// email list checked below.
		final ObjectName pattern = new ObjectName(loader.getBaseObjectName() + ",wt.subsystem=Emailer,*");
		final String some = String.join("\n", (String[])SERVER.invoke(dumper, "dumpMBeans", new Object[] {pattern},
				new String[] {ObjectName.class.getName()}));
		assertTrue(some.contains("description=\"Mail server host name\">127.0.0.1</attr>") && some.contains("listName=admins"), some);
		// The Dumper itself must be absent, showing that only pattern matches are dumped.
		assertFalse(some.contains("wt.subsystem=Dumper"));

		// styled with the default stylesheet
		final Path html = dir.resolve("dump/emailer.html");
		// The dump subdirectory does not exist beforehand, so reading the file afterwards shows
		// the operation created it.
		SERVER.invoke(dumper, "dumpMBeansToFile", new Object[] {pattern, html.toString(), null, true},
				new String[] {ObjectName.class.getName(), STRING, STRING, "boolean"});
		final String page = Files.readString(html);
		assertTrue(page.contains("<html>") && page.contains("<td title=") && page.contains("MailServer"), page);
		// This variant takes an explicit array of names rather than a pattern and returns the page
		// as gzip bytes, decoded here as UTF-8.
		final byte[] gzipped = (byte[])SERVER.invoke(dumper, "dumpMBeansToGzippedBytes",
				new Object[] {new ObjectName[] {dumper}, null, true}, new String[] {ObjectName[].class.getName(), STRING, "boolean"});
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
			final String listed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(listed.contains("<html>") && listed.contains("DeadlockCheckIntervalSeconds"), listed);
		}

		SERVER.invoke(dumper, "emailMBeans", new Object[] {pattern, "admins", "emailer dump", false},
				new String[] {ObjectName.class.getName(), STRING, STRING, "boolean"});
		// Two messages are awaited because the admins list has two addresses and GreenMail keeps a
		// copy per recipient.
		final MimeMessage[] messages = MBeansTestSupport.awaitMessages(greenMail, 2);
		// The given subject is followed by a bracketed suffix, so only its start is compared.
		assertTrue(messages[0].getSubject().startsWith("emailer dump ["));
		final String body = GreenMailUtil.getBody(messages[0]);
		assertTrue(body.contains("text/html") && body.contains("MailServer"), body);
	}

	@Test
	void dumpsHeapViewsAndSearchesFilesAndRunsScripts() throws Exception {
		final Path heap = dir.resolve("heap.hprof");
		SERVER.invoke(dumper, "dumpHeap", new Object[] {heap.toString(), true}, new String[] {STRING, "boolean"});
		// More than 1000 bytes shows a real heap dump was written, not an empty file.
		assertTrue(Files.size(heap) > 1000);

		final Path text = dir.resolve("app.log");
		Files.write(text, Arrays.asList("alpha", "beta", "gamma", "delta"));
		// With 2 and 0 only the last two lines come back: gamma and delta, but not beta.
		final String[] tail = (String[])SERVER.invoke(dumper, "viewTextFile", new Object[] {text.toString(), 2L, 0L},
				new String[] {STRING, "long", "long"});
		assertTrue(Arrays.asList(tail).containsAll(Arrays.asList("gamma", "delta")) && !Arrays.asList(tail).contains("beta"),
				Arrays.toString(tail));
		// The pattern must match a whole line: alpha and gamma start with a or g, while delta
		// would only match as a substring, so its exclusion shows whole-line matching.
		final String[] found = (String[])SERVER.invoke(dumper, "searchTextFile", new Object[] {text.toString(), "[ag].*", false},
				new String[] {STRING, STRING, "boolean"});
		final String foundText = String.join("\n", found);
		assertTrue(foundText.contains("alpha") && foundText.contains("gamma") && !foundText.contains("delta"), foundText);

		final String logger = Dumper.class.getName() + ".script.stdout";
		final StringWriter out = MBeansTestSupport.capture(logger);
		final Object result;
		try {
			// The script sees the third argument as scriptArgs, its print goes to the
			// .script.stdout logger, and its last expression 6 * 7 = 42 is the result; a
			// JavaScript engine must be available.
			result = SERVER.invoke(dumper, "executeScript",
					new Object[] {"JavaScript", "print('hello ' + scriptArgs[0]); 6 * 7", new Object[] {"world"}},
					new String[] {STRING, STRING, Object[].class.getName()});
		}
		finally {
			MBeansTestSupport.stopCapture(logger);
		}
		// The result is read through Number because the script engine picks the numeric type.
		assertEquals(42, ((Number)result).intValue());
		assertTrue(out.toString().contains("hello world"), out.toString());
	}

	@Test
	void notifiesDeadlocks() throws Exception {
		// The listener may run on another thread; the blocking queue hands its notification to
		// poll, which waits up to 20 seconds.
		final BlockingQueue<Notification> notifications = new LinkedBlockingQueue<>();
		final NotificationListener listener = (n, handback) -> notifications.add(n);
		SERVER.addNotificationListener(dumper, listener, null, null);
		final ReentrantLock a = new ReentrantLock();
		final ReentrantLock b = new ReentrantLock();
		// A count of 2 makes each thread hold its first lock before either asks for its second, so
		// t1 holds a and waits for b while t2 holds b and waits for a.
		final CountDownLatch bothLocked = new CountDownLatch(2);
		final Thread t1 = deadlocker(a, b, bothLocked);
		final Thread t2 = deadlocker(b, a, bothLocked);
		try {
			final Notification n = notifications.poll(20, TimeUnit.SECONDS);
			assertNotNull(n, "no deadlock notification");
			assertEquals(DumperMBean.DEADLOCK_DETECTED_NOTIF_TYPE, n.getType());
			final long[] ids = (long[])n.getUserData();
			// The notification's user data is an array of deadlocked thread ids, and it must
			// include both threads.
			assertTrue(Arrays.stream(ids).anyMatch(id -> id == t1.getId()) && Arrays.stream(ids).anyMatch(id -> id == t2.getId()));
		}
		finally {
			SERVER.removeNotificationListener(dumper, listener);
			// Interrupting ends both lockInterruptibly waits, and the joins are bounded at 5
			// seconds each so teardown cannot hang.
			t1.interrupt();
			t2.interrupt();
			t1.join(5000);
			t2.join(5000);
		}
	}

	/** A daemon thread that locks first, then (interruptibly) second. */
	private static Thread deadlocker(final ReentrantLock first, final ReentrantLock second, final CountDownLatch bothLocked) {
		// first is taken with plain lock before any deadlock exists; only second uses
		// lockInterruptibly, which is what lets an interrupt break the cycle, and finally releases
		// first on either path.
		final Thread thread = new Thread(() -> {
			first.lock();
			try {
				bothLocked.countDown();
				bothLocked.await();
				second.lockInterruptibly();
				second.unlock();
			}
			catch (final InterruptedException e) {
				// deadlock broken by the test
			}
			finally {
				first.unlock();
			}
		}, "DumperTest-deadlock");
		// Daemon threads cannot keep the VM alive if a join times out.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
