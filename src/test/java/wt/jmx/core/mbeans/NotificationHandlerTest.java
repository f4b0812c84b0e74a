/*
 * setUp starts a GreenMail SMTP server and loads an Emailer aimed at it, a MonitorManager, a
 * SummaryManager and a NotificationHandlerManager whose handler Retries names a gauge monitor that
 * does not exist yet. It then has MonitorManager add that gauge on the Emailer's EmailSendRetries
 * and checks that the handler now listens to one MBean. Tests change EmailSendRetries to push the
 * gauge past its thresholds and check the handler's log, its HTML mail, its delegates and a
 * summary's script action. Each test's log captures are removed in tearDown or in its own finally
 * block.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.jmx.core.mbeans.MBeansTestSupport.SERVER;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.monitor.GaugeMonitorMBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * A NotificationHandler (loaded from a config file) on the notifications of a gauge monitor that
 * MonitorManager adds later: logging, HTML e-mail to a list, and its delegates; and a summary whose
 * script action vetoes or lets it run.
 */
class NotificationHandlerTest {
	private static final String STRING = String.class.getName();
	/**
	 * Logger the handler is configured to write to; tests capture it to see what was logged.
	 */
	private static final String HANDLER_LOGGER = "wt.mbeans.test.notifications";
	/**
	 * Logger on which script print output appears; captured to check what scripts printed.
	 */
	private static final String SCRIPT_STDOUT = "wt.jmx.core.mbeans.ScriptActionDelegateFactory.script.stdout";

	@TempDir
	Path dir;

	private MBeanLoader loader;
	private GreenMail greenMail;
	private ObjectName emailer;
	private ObjectName handler;

	@BeforeEach
	void setUp() throws Exception {
		greenMail = MBeansTestSupport.startSmtp();
		final String base = "com.lorlevik:wt.servlet.system=NotificationHandlerTest,wt.webAppContext=/test";
		// The handler's ObjectName names the gauge monitor created below, with
		// monitorName=retries, so it can only start listening once that gauge registers.
		loader = MBeansTestSupport.load(dir, "NotificationHandlerTest", MBeansTestSupport.emailerXml(greenMail.getSmtp().getPort())
				+ " <object class=\"wt.jmx.core.mbeans.MonitorManager\"/>\n"
				+ " <object class=\"wt.jmx.core.mbeans.SummaryManager\"/>\n"
				+ " <object class=\"wt.jmx.core.mbeans.NotificationHandlerManager\" id=\"NHM\">\n"
				+ "  <void property=\"notificationHandlers\"><object class=\"java.util.ArrayList\"><void method=\"add\">\n"
				+ "   <object class=\"wt.jmx.core.mbeans.NotificationHandler\"><object idref=\"NHM\"/><string>Retries</string>\n"
				+ "    <object class=\"javax.management.ObjectName\"><string>" + base
				+ ",wt.subsystem=Monitors,wt.monitorType=UserSpecified,monitorName=retries</string></object>\n"
				+ "    <void property=\"logger\"><string>" + HANDLER_LOGGER + "</string></void>\n"
				+ "    <void property=\"emailRecipientListName\"><string>admins</string></void>\n"
				+ "   </object>\n"
				+ "  </void></object></void>\n"
				+ " </object>\n");
		emailer = MBeansTestSupport.name(loader, "wt.subsystem=Emailer");
		handler = MBeansTestSupport.name(loader, "wt.subsystem=NotificationHandlers,handlerName=Retries");

		// a gauge monitor on the Emailer's EmailSendRetries (5): high above 10, low below 3
		final ObjectName monitorName = (ObjectName)SERVER.invoke(MBeansTestSupport.name(loader,
				"wt.subsystem=Monitors,wt.monitorType=UserSpecified"), "addGaugeMonitor", new Object[] {"retries"}, new String[] {STRING});
		final GaugeMonitorMBean monitor = JMX.newMBeanProxy(SERVER, monitorName, GaugeMonitorMBean.class);
		monitor.addObservedObject(emailer);
		monitor.setObservedAttribute("EmailSendRetries");
		monitor.setGranularityPeriod(50);
		monitor.setThresholds(10, 3);
		monitor.setNotifyHigh(true);
		monitor.setNotifyLow(true);
		monitor.start();
		// The handler must have found and subscribed to the gauge MonitorManager registered under
		// the name it was given.
		assertEquals(1, SERVER.getAttribute(handler, "NumberMBeansListenedTo"));
	}

	@AfterEach
	void tearDown() {
		// Removes the appenders by name from both loggers any test may have captured; delegate
		// loggers are removed in their test's finally block.
		MBeansTestSupport.stopCapture(HANDLER_LOGGER);
		MBeansTestSupport.stopCapture(SCRIPT_STDOUT);
		loader.destroy();
		greenMail.stop();
	}

	private void setRetries(final int retries) throws Exception {
		// With 50 ms sampling the gauge sees the change soon: 20 is above the high threshold of 10
		// and 1 is below the low threshold of 3.
		SERVER.setAttribute(emailer, new Attribute("EmailSendRetries", retries));
	}

	@Test
	void logsAndMailsNotificationsAsHtml() throws Exception {
		final StringWriter log = MBeansTestSupport.capture(HANDLER_LOGGER);
		setRetries(20);
		// Two messages because the admins list has two addresses and the server holds one message
		// per recipient.
		final MimeMessage[] messages = MBeansTestSupport.awaitMessages(greenMail, 2);
		assertTrue(log.toString().contains("jmx.monitor.gauge.high"), log.toString());
		assertTrue(messages[0].getSubject().contains("jmx.monitor.gauge.high"), messages[0].getSubject());
		final BodyPart part = ((Multipart)messages[0].getContent()).getBodyPart(0);
		assertTrue(part.getContentType().startsWith("text/html"), part.getContentType());
		final String body = (String)part.getContent();
		// The HTML body holds the notification type as a table row and the recipient addresses.
		assertTrue(body.contains("<html>") && body.contains("<th>Type</th><td>jmx.monitor.gauge.high</td>")
				&& body.contains("admin1@localhost"), body);
		// One e-mail to the list counts once, though two recipients received it.
		assertEquals(1, SERVER.getAttribute(handler, "EmailsSent"));
	}

	@Test
	void delegatesActOnNotifications() throws Exception {
		final String[] addSignature = {STRING, STRING};
		// Each delegate factory is registered under its class's simple name, which delegate() then
		// uses to build its ObjectName.
		for (final Class<?> delegate : new Class<?>[] {HeapDumpDelegate.class, PeriodicMemoryDumperDelegate.class,
				PeriodicStackLoggingDelegate.class, StackLoggingDelegate.class, NotificationScriptAction.class})
			SERVER.invoke(handler, "addCustomDelegateFactory", new Object[] {delegate.getSimpleName(), delegate.getName()}, addSignature);
		final Path heapDumps = dir.resolve("heapDumps");
		// Heap dumps go into the test's temp directory, where the check below finds them.
		SERVER.setAttribute(delegate(HeapDumpDelegate.class), new Attribute("DumpDir", heapDumps.toString()));
		final ObjectName memory = delegate(PeriodicMemoryDumperDelegate.class);
		SERVER.setAttribute(memory, new Attribute("StartDumpingNotificationTypes", "jmx.monitor.gauge.high"));
		SERVER.setAttribute(memory, new Attribute("StopDumpingNotificationTypes", "jmx.monitor.gauge.low"));
		final ObjectName stacks = delegate(PeriodicStackLoggingDelegate.class);
		SERVER.setAttribute(stacks, new Attribute("StartTracingNotificationTypes", "jmx.monitor.gauge.high"));
		SERVER.setAttribute(stacks, new Attribute("StopTracingNotificationTypes", "jmx.monitor.gauge.low"));
		// The script stores the owner's name and prints it with each notification type, returning
		// the handle it was given so handling continues.
		SERVER.invoke(delegate(NotificationScriptAction.class), "assignScript", new Object[] {"var owner;\n"
				+ "function setOwnerMBean(o) { owner = o.getName(); }\n"
				+ "function preHandleNotification(h, target, n, handle) { if (n != null) print(owner + ' saw ' + n.getType()); return handle; }\n"
				+ "function postHandleNotification() {}\n"}, new String[] {STRING});

		final StringWriter handlerLog = MBeansTestSupport.capture(HANDLER_LOGGER);
		final StringWriter memoryLog = MBeansTestSupport.capture(PeriodicMemoryDumperDelegate.class.getName());
		final StringWriter stacksLog = MBeansTestSupport.capture(PeriodicStackLoggingDelegate.class.getName());
		final StringWriter scriptOut = MBeansTestSupport.capture(SCRIPT_STDOUT);
		try {
			setRetries(20);
			// StackLoggingDelegate logs the threads on the handler's logger
			await(() -> handlerLog.toString().contains("delegatesActOnNotifications")
					&& scriptOut.toString().contains("Retries saw jmx.monitor.gauge.high")
					&& memoryLog.toString().contains("Memory usage dumper initiated due to notification of type jmx.monitor.gauge.high")
					&& stacksLog.toString().contains("Periodic stack tracing initiated due to notification of type jmx.monitor.gauge.high"));
			assertTrue(SERVER.getAttribute(memory, "InMemoryDumpMode").equals(true) && SERVER.getAttribute(stacks, "InStackTracingMode").equals(true));
			try (Stream<Path> dumps = Files.list(heapDumps)) {
				// At least one heap dump file must have been written after the high notification.
				assertTrue(dumps.anyMatch(f -> f.getFileName().toString().matches("heapDump-.*\\.hprof")));
			}

			// 1 is below the low threshold, so a low notification follows and must stop dumping
			// and tracing.
			setRetries(1);
			await(() -> scriptOut.toString().contains("Retries saw jmx.monitor.gauge.low")
					&& memoryLog.toString().contains("Memory usage dumper stopped due to notification of type jmx.monitor.gauge.low")
					&& stacksLog.toString().contains("Periodic stack tracing stopped due to notification of type jmx.monitor.gauge.low"));
			// both notifications were still logged and mailed
			MBeansTestSupport.awaitMessages(greenMail, 4);
		}
		finally {
			// In finally so periodic dumping and tracing end even if an await fails.
			SERVER.invoke(memory, "exitMemoryDumpingMode", null, null);
			SERVER.invoke(stacks, "exitStackTracingMode", null, null);
			MBeansTestSupport.stopCapture(PeriodicMemoryDumperDelegate.class.getName());
			MBeansTestSupport.stopCapture(PeriodicStackLoggingDelegate.class.getName());
		}
	}

	@Test
	void refreshKeepsAnUnchangedScriptFileAsEvaluated() throws Exception {
		SERVER.invoke(handler, "addCustomDelegateFactory", new Object[] {"file", NotificationScriptAction.class.getName()},
				new String[] {STRING, STRING});
		// The factory's name is the handler's name plus the factory name key.
		final ObjectName action = new ObjectName(handler + ",wt.delegateFactoryName=file");
		final Path script = Files.writeString(dir.resolve("action.js"), "print('evaluated');\n"
				+ "function preHandleNotification(h, target, n, handle) { return handle; }\n"
				+ "function postHandleNotification() {}\n");
		final StringWriter scriptOut = MBeansTestSupport.capture(SCRIPT_STDOUT);
		// The script prints once per evaluation; across the add and two refreshes of an unchanged
		// file it must be evaluated exactly once.
		SERVER.invoke(action, "addScriptFileRef", new Object[] {script.toString()}, new String[] {STRING});
		SERVER.invoke(action, "refresh", null, null);
		SERVER.invoke(action, "refresh", null, null);
		// split with limit -1 keeps trailing empty strings, so n occurrences give n + 1 pieces.
		assertEquals(1, scriptOut.toString().split("evaluated", -1).length - 1, scriptOut.toString());
	}

	@Test
	void summaryScriptActionVetoesOrLetsSummaryRun() throws Exception {
		final String loggerName = "wt.mbeans.test.summary";
		// addSummary registers a summary logging to the given logger and returns its name.
		final ObjectName summary = (ObjectName)SERVER.invoke(MBeansTestSupport.name(loader, "wt.subsystem=Summaries"), "addSummary",
				new Object[] {loggerName}, new String[] {STRING});
		SERVER.invoke(summary, "addCustomDelegateFactory", new Object[] {"veto", SummaryScriptAction.class.getName()},
				new String[] {STRING, STRING});
		final ObjectName action = new ObjectName(summary + ",wt.delegateFactoryName=veto");
		// The script counts its runs and returns false, vetoing each summary.
		SERVER.invoke(action, "assignScript", new Object[] {"var runs = 0;\n"
				+ "function preSummarize(summary, checkMode, flag) { runs++; print('vetoed run ' + runs); return false; }\n"
				+ "function postSummarize() {}\n"}, new String[] {STRING});
		final StringWriter summaryLog = MBeansTestSupport.capture(loggerName);
		final StringWriter scriptOut = MBeansTestSupport.capture(SCRIPT_STDOUT);
		try {
			// No first delay and a 1 s interval, so vetoed runs start at once; after two, the
			// summary logger must still be empty.
			SERVER.setAttribute(summary, new Attribute("FirstDelaySeconds", 0));
			SERVER.setAttribute(summary, new Attribute("IntervalSeconds", 1));
			await(() -> scriptOut.toString().contains("vetoed run 2"));
			assertEquals("", summaryLog.toString());

			// The new script passes its third argument through, and an INFO line then appears on
			// the summary logger.
			SERVER.invoke(action, "assignScript", new Object[] {"function preSummarize(summary, checkMode, flag) { return flag; }\n"
					+ "function postSummarize() {}\n"}, new String[] {STRING});
			await(() -> summaryLog.toString().contains(loggerName + " INFO"));
		}
		finally {
			SERVER.setAttribute(summary, new Attribute("IntervalSeconds", 0));
			MBeansTestSupport.stopCapture(loggerName);
		}
	}

	/**
	 * ObjectName of a delegate factory registered under the class's simple name on the handler.
	 */
	private ObjectName delegate(final Class<?> delegateClass) throws Exception {
		return new ObjectName(handler + ",wt.delegateFactoryName=" + delegateClass.getSimpleName());
	}

	/** Waits (at most 20 s) for the condition. */
	private static void await(final BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 20 s; the final assert checks again, so a condition met at
		// the last moment still passes.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean(), "condition not met in time");
	}
}
