package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanRegistry;
import wt.log4j.LogR;

/**
 * Shared set-up of the MBean tests: MBeans loaded by an MBeanLoader from a config file, a GreenMail
 * SMTP server on 127.0.0.1, and log capture.
 */
final class MBeansTestSupport {
	static final MBeanServer SERVER = MBeanRegistry.getMBeanServer();

	private MBeansTestSupport() {
	}

	/**
	 * Writes a loader config file holding the given objects and loads it under the base name
	 * {@code com.lorlevik:wt.servlet.system=<system>,wt.webAppContext=/test}, or under no base name
	 * (the default domain) when system is null.
	 */
	static MBeanLoader load(final Path dir, final String system, final String objectsXml) throws Exception {
		final Path file = dir.resolve("mbeans-" + (system != null ? system : "global") + ".xml");
		Files.write(file, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java version=\"17\" class=\"java.beans.XMLDecoder\">\n"
				+ objectsXml + "\n</java>\n").getBytes(StandardCharsets.UTF_8));
		final BaseObjectNamed parent;
		if (system != null) {
			final ObjectName base = new ObjectName("com.lorlevik:wt.servlet.system=" + system + ",wt.webAppContext=/test");
			parent = () -> base;
		}
		else
			parent = null;
		final MBeanLoader loader = MBeanLoader.createAndRegisterMBeanLoader(file.toString(), 0, false, parent);
		assertNotNull(loader, "loader not created");
		return loader;
	}

	/** Name of a loaded MBean: the loader's base name plus the suffix. */
	static ObjectName name(final MBeanLoader loader, final String suffix) throws Exception {
		final ObjectName base = loader.getBaseObjectName();
		return new ObjectName(base != null ? base + "," + suffix : "com.lorlevik:" + suffix);
	}

	/** An Emailer (with list "admins") pointed at the given SMTP port on 127.0.0.1, as config XML. */
	static String emailerXml(final int smtpPort) {
		return " <object class=\"wt.jmx.core.mbeans.Emailer\" id=\"Emailer0\">\n"
				+ "  <void property=\"mailServer\"><string>127.0.0.1</string></void>\n"
				+ "  <void property=\"mailServerPort\"><int>" + smtpPort + "</int></void>\n"
				+ "  <void property=\"fromAddress\"><string>jmx@localhost</string></void>\n"
				+ "  <void property=\"emailLists\"><object class=\"java.util.ArrayList\"><void method=\"add\">\n"
				+ "   <object class=\"wt.jmx.core.mbeans.EmailList\"><object idref=\"Emailer0\"/><string>admins</string>\n"
				+ "    <void property=\"addressList\"><string>admin1@localhost, admin2@localhost</string></void>\n"
				+ "   </object>\n"
				+ "  </void></object></void>\n"
				+ " </object>\n";
	}

	/** Starts an SMTP server on 127.0.0.1 and a free port. */
	static GreenMail startSmtp() {
		final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		return greenMail;
	}

	/** Waits (at most 20 s) until the server holds at least n messages (one per recipient), and returns them. */
	static MimeMessage[] awaitMessages(final GreenMail greenMail, final int n) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		MimeMessage[] messages;
		while ((messages = greenMail.getReceivedMessages()).length < n && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(n, messages.length, "messages received");
		return messages;
	}

	/** Collects the messages of the given logger (and its children) until {@link #stopCapture} is called. */
	static StringWriter capture(final String loggerName) {
		final StringWriter writer = new StringWriter();
		final WriterAppender appender = new WriterAppender(new PatternLayout("%c %p %m%n"), writer);
		appender.setName("MBeansTestSupport");
		appender.setImmediateFlush(true);
		final Logger logger = LogR.getLogger(loggerName);
		logger.setLevel(Level.DEBUG);
		logger.addAppender(appender);
		return writer;
	}

	static void stopCapture(final String loggerName) {
		LogR.getLogger(loggerName).removeAppender("MBeansTestSupport");
	}
}
