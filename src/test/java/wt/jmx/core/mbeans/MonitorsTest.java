/*
 * Each test loads one monitor from a config file through MBeansTestSupport and then uses it only
 * through the MBeanServer's attributes, operations and notifications. A listener puts every
 * notification it receives into a queue, and await takes from that queue until the wanted type
 * arrives or time runs out. The loader set by load is destroyed after each test, which unregisters
 * the monitor.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.monitor.MonitorNotification;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wt.rmi.RMICallRegistrar;

/**
 * The monitors, each loaded by an MBeanLoader from a config file and used through the MBeanServer.
 */
class MonitorsTest {

	private static final MBeanServer SERVER = MBeansTestSupport.SERVER;

	@TempDir
	Path dir;

	/**
	 * Set by load; stays null if a test fails before loading, hence the check in destroyLoader.
	 */
	private MBeanLoader loader;

	private final BlockingQueue<Notification> notifications = new LinkedBlockingQueue<>();

	/**
	 * One listener instance, so every monitor a test listens to feeds the same queue.
	 */
	private final NotificationListener listener = (n, handback) -> notifications.add(n);

	@AfterEach
	void destroyLoader() {
		if (loader != null)
			loader.destroy();
	}

	/**
	 * Loads a config holding the given object and fails unless an MBean is registered under the
	 * loader's base name plus the suffix.
	 */
	private ObjectName load(final String objectXml, final String suffix) throws Exception {
		loader = MBeansTestSupport.load(dir, "MonitorsTest", objectXml);
		final ObjectName name = MBeansTestSupport.name(loader, suffix);
		assertTrue(SERVER.isRegistered(name), name.toString());
		return name;
	}

	/** Waits for a notification of the given type, skipping others. */
	private Notification await(final String type) throws InterruptedException {
		// nanoTime is monotonic, so the 15 s deadline is unaffected by wall-clock changes.
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		for (long left; (left = end - System.nanoTime()) > 0;) {
			// Polls for only the time left, so the loop ends at the deadline; notifications of
			// other types are taken from the queue and dropped.
			final Notification n = notifications.poll(left, TimeUnit.NANOSECONDS);
			if (n != null && type.equals(n.getType()))
				return n;
		}
		throw new AssertionError("no notification " + type);
	}

	@Test
	void memoryMonitorNotifiesWhenHeapThresholdIsCrossed() throws Exception {
		// A 1 s check interval lets the threshold changes below be seen within the 15 s wait.
		final ObjectName memory = load(" <object class=\"wt.jmx.core.mbeans.MemoryMonitor\">\n"
				+ "  <void property=\"checkIntervalSeconds\"><int>1</int></void>\n </object>",
				"wt.subsystem=Monitors,wt.monitorType=Memory");
		SERVER.addNotificationListener(memory, listener, null, null);

		// Heap usage is far above 0.001 percent, so the first check exceeds it; the user data
		// carries the measured percentage.
		SERVER.setAttribute(memory, new Attribute("HeapPercentUsageThreshold", 0.001));
		final Notification exceeded = await(MemoryMonitorMBean.HEAP_PERC_USAGE_TE_INITIAL_NOTIF_TYPE);
		assertEquals(memory, exceeded.getSource());
		assertTrue((Double)exceeded.getUserData() > 0.001);

		// Heap usage cannot exceed 100 percent, so the exceeded state ends and the no-longer
		// notification follows.
		SERVER.setAttribute(memory, new Attribute("HeapPercentUsageThreshold", 100.0));
		await(MemoryMonitorMBean.HEAP_PERC_USAGE_TE_NO_LONGER_NOTIF_TYPE);
	}

	@Test
	void garbageCollectionMonitorNotifiesWhenTimeInGcExceedsThreshold() throws Exception {
		final ObjectName gc = load(" <object class=\"wt.jmx.core.mbeans.GarbageCollectionMonitor\">\n"
				+ "  <void property=\"recentIntervalSeconds\"><int>1</int></void>\n"
				+ "  <void property=\"percentTimeSpentInGCThreshold\"><double>0.0001</double></void>\n </object>",
				"wt.subsystem=Monitors,wt.monitorType=GarbageCollection");
		SERVER.addNotificationListener(gc, listener, null, null);

		// Requests a collection and drains the queue in 100 ms polls until the initial exceeded
		// notification shows up or 15 s pass.
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		Notification exceeded = null;
		while (exceeded == null && System.nanoTime() < end) {
			System.gc();
			for (Notification n; (n = notifications.poll(100, TimeUnit.MILLISECONDS)) != null;)
				if (GarbageCollectionMonitorMBean.GC_THRESHOLD_EXCEEDED_INITIAL_NOTIF_TYPE.equals(n.getType()))
					exceeded = n;
		}
		assertNotNull(exceeded, "no GC threshold notification");
		assertEquals(gc, exceeded.getSource());
	}

	@Test
	void processCpuTimeMonitorReportsCpuData() throws Exception {
		final ObjectName cpu = load(" <object class=\"wt.jmx.core.mbeans.ProcessCpuTimeMonitor\"/>",
				"wt.subsystem=Monitors,wt.monitorType=ProcessCpuTime");
		long x = 0;
		// A busy loop so the process uses measurable CPU time; asserting on x keeps its result in
		// use.
		for (int i = 0; i < 20_000_000; i++)
			x += i % 7;
		assertTrue(x > 0);

		assertTrue((Double)SERVER.getAttribute(cpu, "AverageProcessPercentCpu") > 0);
		final CompositeData data = (CompositeData)SERVER.getAttribute(cpu, "RecentCpuData");
		assertTrue(((Double)data.get("processPercentCpu")) >= 0);
		assertTrue(((Double)data.get("elapsedSeconds")) > 0);
		assertTrue(!((TabularData)data.get("threadCpuTimeData")).isEmpty());
	}

	@Test
	void rmiClientMonitorReportsRecordedCalls() throws Exception {
		final ObjectName rmi = load(" <object class=\"wt.jmx.core.mbeans.RMIClientMonitor\">\n"
				+ "  <void property=\"recentIntervalSeconds\"><int>1</int></void>\n </object>",
				"wt.subsystem=Monitors,wt.monitorType=RMICalls");
		// Waits up to 15 s for RecentCallData to become non-null before reading anything else.
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		while (SERVER.getAttribute(rmi, "RecentCallData") == null && System.nanoTime() < end)
			Thread.sleep(100);
		// Taken as a baseline, so the check below needs only this test's one extra call.
		final long before = (Long)SERVER.getAttribute(rmi, "TotalCalls");

		// The value callStarted returns must be handed back to callEnded; between them the call
		// counts as active.
		final long start = RMICallRegistrar.registrar.callStarted();
		assertEquals(1, SERVER.getAttribute(rmi, "ActiveCalls"));
		// Sleeping 5 ms makes the recorded call last at least 0.005 s, which TotalCallSeconds must
		// then show.
		Thread.sleep(5);
		RMICallRegistrar.registrar.callEnded(start);

		assertEquals(0, SERVER.getAttribute(rmi, "ActiveCalls"));
		assertEquals(before + 1, SERVER.getAttribute(rmi, "TotalCalls"));
		assertTrue((Double)SERVER.getAttribute(rmi, "TotalCallSeconds") >= 0.005);
		assertTrue((Long)((CompositeData)SERVER.getAttribute(rmi, "RecentCallData")).get("calls") >= 1);
	}

	@Test
	void propertiesMonitorReadsAndSetsAProperty() throws Exception {
		final ObjectName props = load(" <object class=\"wt.jmx.core.mbeans.PropertiesMonitor\"/>", "wt.subsystem=Properties");
		SERVER.addNotificationListener(props, listener, null, null);
		final String[] signature = {String.class.getName(), String.class.getName()};

		SERVER.invoke(props, "setProperty", new Object[] {"wt.test.MonitorsTest", "first"}, signature);
		assertEquals("first", System.getProperty("wt.test.MonitorsTest"));
		assertEquals("first", SERVER.invoke(props, "getProperty", new Object[] {"wt.test.MonitorsTest"},
				new String[] {String.class.getName()}));
		// Setting a property through the monitor must also emit an attribute change notification.
		await(javax.management.AttributeChangeNotification.ATTRIBUTE_CHANGE);
		// System properties are global to the JVM, so the test property is cleared again.
		System.clearProperty("wt.test.MonitorsTest");
	}

	@Test
	void monitorManagerAddsAGaugeMonitorThatNotifies() throws Exception {
		final ObjectName manager = load(" <object class=\"wt.jmx.core.mbeans.MonitorManager\"/>",
				"wt.subsystem=Monitors,wt.monitorType=UserSpecified");
		// addGaugeMonitor returns the name of the new gauge monitor it registered.
		final ObjectName gauge = (ObjectName)SERVER.invoke(manager, "addGaugeMonitor", new Object[] {"threads"},
				new String[] {String.class.getName()});
		assertNotNull(gauge);
		assertTrue(SERVER.isRegistered(gauge));
		SERVER.addNotificationListener(gauge, listener, null, null);

		SERVER.invoke(gauge, "addObservedObject", new Object[] {new ObjectName("java.lang:type=Threading")},
				new String[] {ObjectName.class.getName()});
		SERVER.setAttribute(gauge, new Attribute("ObservedAttribute", "ThreadCount"));
		// The thread count is always at least 1, so with a high threshold of 1 the first sample
		// can notify.
		SERVER.invoke(gauge, "setThresholds", new Object[] {1, 0},
				new String[] {Number.class.getName(), Number.class.getName()});
		SERVER.setAttribute(gauge, new Attribute("NotifyHigh", true));
		// Samples every 100 ms, well within the 15 s wait.
		SERVER.setAttribute(gauge, new Attribute("GranularityPeriod", 100L));
		SERVER.invoke(gauge, "start", null, null);

		final MonitorNotification high = (MonitorNotification)await(MonitorNotification.THRESHOLD_HIGH_VALUE_EXCEEDED);
		assertEquals("ThreadCount", high.getObservedAttribute());
	}

}
