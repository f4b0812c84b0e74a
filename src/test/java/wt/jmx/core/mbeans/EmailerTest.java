/*
 * Exercises the Emailer and its EmailList loaded from a config, sending through a GreenMail SMTP
 * server. The first test configures a host and checks attachments, bodies, recipients and the
 * success counter of mail it receives. The second loads an Emailer with no properties and checks
 * the exception an operation raises. Each test sets up its own loader and, when needed, mail
 * server, so teardown checks both for null.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.jmx.core.mbeans.MBeansTestSupport.SERVER;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.RuntimeMBeanException;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * Emailer and EmailList loaded from a config file, sending to a GreenMail SMTP server.
 */
class EmailerTest {
	@TempDir
	Path dir;

	private MBeanLoader loader;
	private GreenMail greenMail;

	@AfterEach
	void tearDown() {
		// refusesToSendWithoutMailHost never starts GreenMail, so each resource is released only
		// if it was created.
		if (loader != null)
			loader.destroy();
		if (greenMail != null)
			greenMail.stop();
	}

	@Test
	void mailsFilesTextThreadInfoAndNamedList() throws Exception {
		greenMail = MBeansTestSupport.startSmtp();
		// The shared emailer config supplies the admins list and the sender address checked below.
		loader = MBeansTestSupport.load(dir, "EmailerTest", MBeansTestSupport.emailerXml(greenMail.getSmtp().getPort()));
		final ObjectName emailer = MBeansTestSupport.name(loader, "wt.subsystem=Emailer");

		final Path file = dir.resolve("notes.txt");
		Files.write(file, "line 1\nline 2\nline 3\n".getBytes(StandardCharsets.UTF_8));
		final String[] str = {String.class.getName(), String.class.getName(), String.class.getName()};
		// With true the test expects the file as a .zip attachment sent to every address on the
		// admins list.
		SERVER.invoke(emailer, "emailFile", new Object[] {file.toString(), "admins", "zipped file", true},
				new String[] {str[0], str[1], str[2], "boolean"});
		// 2 and 0 make the body the last two lines of the file, as the assertions below check.
		SERVER.invoke(emailer, "emailTextFile", new Object[] {file.toString(), "ops@localhost", "text file", 2L, 0L},
				new String[] {str[0], str[1], str[2], "long", "long"});
		final long threadId = Thread.currentThread().getId();
		// A null subject makes the emailer use its default, Stack Trace for Thread <id>, which is
		// how the message is found later.
		SERVER.invoke(emailer, "emailThreadInfo", new Object[] {threadId, "ops@localhost", null},
				new String[] {"long", str[1], str[2]});

		final Map<String, MimeMessage> bySubject = new HashMap<>();
		// Four messages are expected: two copies of the zipped file, one per list address, plus
		// the text file and thread info; keying by subject merges the two copies.
		for (final MimeMessage message : MBeansTestSupport.awaitMessages(greenMail, 4))
			bySubject.put(message.getSubject(), message);

		// the list's two addresses get the zipped file as attachment
		final MimeMessage zipped = bySubject.get("zipped file");
		assertEquals(Arrays.asList("admin1@localhost", "admin2@localhost"),
				Arrays.stream(zipped.getAllRecipients()).map(Address::toString).sorted().toList());
		assertEquals("jmx@localhost", zipped.getFrom()[0].toString());
		final Multipart parts = (Multipart)zipped.getContent();
		final String fileName = parts.getBodyPart(0).getFileName();
		assertTrue(fileName.endsWith(".zip"), fileName);
		try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(0).getInputStream())) {
			final ZipEntry entry = zip.getNextEntry();
			assertEquals("notes.txt", entry.getName());
			assertEquals("line 1\nline 2\nline 3\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}

		// the tail of the text file as body
		final String text = GreenMailUtil.getBody(bySubject.get("text file"));
		assertTrue(text.contains("line 2") && text.contains("line 3") && !text.contains("line 1"), text);
		// the thread's stack as body
		final String threadInfo = GreenMailUtil.getBody(bySubject.get("Stack Trace for Thread " + threadId));
		assertTrue(threadInfo.contains("mailsFilesTextThreadInfoAndNamedList"), threadInfo);
		// Successes counts operations, not recipients: three sends succeeded though four messages
		// arrived.
		assertEquals(3L, SERVER.getAttribute(emailer, "Successes"));
	}

	@Test
	void refusesToSendWithoutMailHost() throws Exception {
		// An Emailer with no properties has no mail host configured.
		loader = MBeansTestSupport.load(dir, "EmailerNoHostTest", " <object class=\"wt.jmx.core.mbeans.Emailer\"/>");
		final ObjectName emailer = MBeansTestSupport.name(loader, "wt.subsystem=Emailer");
		final RuntimeMBeanException e = assertThrows(RuntimeMBeanException.class, () -> SERVER.invoke(emailer, "emailThreadInfo",
				new Object[] {Thread.currentThread().getId(), "ops@localhost", "no host"},
				new String[] {"long", String.class.getName(), String.class.getName()}));
		// The MBean server wraps the operation's NullPointerException in RuntimeMBeanException,
		// and its message must equal the resource string with key 148.
		assertEquals(NullPointerException.class, e.getCause().getClass());
		assertEquals(new mbeansResource().getString("148"), e.getCause().getMessage());
	}
}
