/*
 * Two tests run against SummaryManager MBeans loaded from inline XML config through
 * MBeansTestSupport. The first builds a Summary with a one-second interval and two info items. It
 * then polls a captured log until at least two matching summary lines appear. The second adds a
 * Summary and a custom delegate factory by MBean operations. It then checks that removing the
 * Summary also unregisters the factory. Each test destroys its loader in finally; the first also
 * stops the log capture.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Summary under a SummaryManager, loaded from a config file, logs its info items each interval.
 */
class SummaryTest {

	/**
	 * This one name serves as the Summary's logger, as the name key of its MBean, and as the
	 * captured logger.
	 */
	private static final String LOGGER = "wt.test.SummaryTest";

	@Test
	void summaryLogsItsInfoItemsEachInterval(@TempDir final Path dir) throws Exception {
		// Capture starts before the load, so lines written in the first interval are not missed.
		final StringWriter log = MBeansTestSupport.capture(LOGGER);
		// The Summary's constructor receives the manager itself, through idref SM, and the logger
		// name. Each addInfoItem takes an MBean name, an attribute, and the label that appears in
		// the log line.
		final MBeanLoader loader = MBeansTestSupport.load(dir, "SummaryTest",
				" <object class=\"wt.jmx.core.mbeans.SummaryManager\" id=\"SM\">\n"
				+ "  <void property=\"summaries\"><object class=\"java.util.ArrayList\"><void method=\"add\">\n"
				+ "   <object class=\"wt.jmx.core.mbeans.Summary\"><object idref=\"SM\"/><string>" + LOGGER + "</string>\n"
				+ "    <void property=\"loggerLevel\"><string>INFO</string></void>\n"
				+ "    <void property=\"intervalSeconds\"><int>1</int></void>\n"
				+ "    <void method=\"addInfoItem\"><object class=\"javax.management.ObjectName\"><string>java.lang:type=Runtime</string></object>"
				+ "<string>Uptime</string><string>uptime</string></void>\n"
				+ "    <void method=\"addInfoItem\"><object class=\"javax.management.ObjectName\"><string>java.lang:type=Threading</string></object>"
				+ "<string>ThreadCount</string><string>threads</string></void>\n"
				+ "   </object>\n"
				+ "  </void></object></void>\n"
				+ " </object>");
		try {
			final ObjectName summary = MBeansTestSupport.name(loader, "wt.subsystem=Summaries,name=" + LOGGER);
			assertTrue(MBeansTestSupport.SERVER.isRegistered(summary), summary.toString());

			// A match needs the logger name, INFO, and then the uptime label before the threads
			// label, all on one line, because the dot does not match a newline.
			final Pattern line = Pattern.compile(Pattern.quote(LOGGER) + " INFO .*uptime.*threads.*");
			final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
			int lines = 0;
			// With a one-second interval, two lines should appear within a few seconds; the
			// 15-second deadline bounds the wait.
			while (lines < 2 && System.nanoTime() < end) {
				Thread.sleep(100);
				// The whole log is recounted from the start each pass, so the counter is reset
				// first.
				lines = 0;
				for (final Matcher m = line.matcher(log.toString()); m.find();)
					lines++;
			}
			assertTrue(lines >= 2, "summary lines logged: " + log);
		}
		finally {
			// The loader is destroyed before the capture stops, so anything logged during teardown
			// still goes to the captured writer.
			loader.destroy();
			MBeansTestSupport.stopCapture(LOGGER);
		}
	}

	@Test
	void removingASummaryUnregistersItsDelegateFactories(@TempDir final Path dir) throws Exception {
		final MBeanLoader loader = MBeansTestSupport.load(dir, "SummaryRemoveTest",
				" <object class=\"wt.jmx.core.mbeans.SummaryManager\"/>");
		try {
			final ObjectName manager = MBeansTestSupport.name(loader, "wt.subsystem=Summaries");
			final String string = String.class.getName();
			// addSummary returns the ObjectName of the new Summary, which is then used as the
			// target of the next calls.
			final ObjectName summary = (ObjectName) MBeansTestSupport.SERVER.invoke(manager, "addSummary",
					new Object[] { LOGGER }, new String[] { string });
			MBeansTestSupport.SERVER.invoke(summary, "addCustomDelegateFactory",
					new Object[] { "script", SummaryScriptAction.class.getName() }, new String[] { string, string });
			// The factory's name is the Summary's name with a wt.delegateFactoryName key added.
			final ObjectName factory = new ObjectName(summary + ",wt.delegateFactoryName=script");
			assertTrue(MBeansTestSupport.SERVER.isRegistered(factory), factory.toString());

			// Null parameters and a null signature invoke the no-argument remove operation.
			MBeansTestSupport.SERVER.invoke(summary, "remove", null, null);
			assertFalse(MBeansTestSupport.SERVER.isRegistered(summary));
			assertFalse(MBeansTestSupport.SERVER.isRegistered(factory), "delegate factory left registered");
		}
		finally {
			loader.destroy();
		}
	}
}
