/*
 * Tests drive MBeanLoader both directly and through the MBeanServer: loading objects from an XML
 * config file, saving edits and reloading them, nested subloaders, and saved attributes for
 * injection-target MBeans. Each test runs in a fresh temp directory. Every loader a test creates
 * is added to a shared list and destroyed after that test, so MBeans registered on the shared
 * server do not outlive it.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.Introspector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wt.jmx.core.BaseObjectNamed;
import wt.servlet.RequestHistogrammer;

/**
 * MBeanLoader as a web application uses it: a config file under a parent's base name.
 */
class MBeanLoaderTest {

	/**
	 * The one server all MBean tests share; a registration stays on it until its loader is
	 * destroyed, so tests keep apart by system or context key.
	 */
	private static final MBeanServer SERVER = MBeansTestSupport.SERVER;

	/**
	 * JUnit supplies a new directory for each test; config files and saved output go here.
	 */
	@TempDir
	Path dir;

	private final List<MBeanLoader> loaders = new ArrayList<>();

	@AfterEach
	void destroyLoaders() {
		// Destroys every loader the test made; without this their MBeans would stay registered and
		// could clash with the same names in a later test.
		loaders.forEach(MBeanLoader::destroy);
	}

	/**
	 * Creates and registers a loader for the given file under a base name whose webAppContext key
	 * is the context argument, and fails the test if creation returns null.
	 */
	private MBeanLoader createLoader(Path file, String context) throws Exception {
		ObjectName base = new ObjectName("com.lorlevik:wt.servlet.system=LoaderTest,wt.webAppContext=" + context);
		// BaseObjectNamed is used as a functional interface here: the lambda only supplies the
		// base name.
		BaseObjectNamed parent = () -> base;
		MBeanLoader loader = MBeanLoader.createAndRegisterMBeanLoader(file.toString(), 0, false, parent);
		assertNotNull(loader);
		loaders.add(loader);
		return loader;
	}

	@Test
	void loadsConfiguredMBeansAndSavesChanges() throws Exception {
		// Five objects; MemoryMonitor's threshold is set to 90.0 through XMLDecoder property
		// syntax.
		MBeanLoader loader = MBeansTestSupport.load(dir, "LoaderTest",
			" <object class=\"wt.jmx.core.mbeans.MemoryMonitor\">\n"
			+ "  <void property=\"heapPercentUsageThreshold\"><double>90.0</double></void>\n"
			+ " </object>\n"
			+ " <object class=\"wt.jmx.core.mbeans.GarbageCollectionMonitor\"/>\n"
			+ " <object class=\"wt.jmx.core.mbeans.PropertiesMonitor\"/>\n"
			+ " <object class=\"wt.jmx.core.mbeans.MonitorManager\"/>\n"
			+ " <object class=\"wt.jmx.core.mbeans.SummaryManager\"/>");
		loaders.add(loader);

		ObjectName memory = MBeansTestSupport.name(loader, "wt.subsystem=Monitors,wt.monitorType=Memory");
		ObjectName gc = MBeansTestSupport.name(loader, "wt.subsystem=Monitors,wt.monitorType=GarbageCollection");
		// Each top-level object counts once, so the five entries give 5.
		assertEquals(5, loader.getNumberOfObjectsLoaded());
		for(String suffix : new String[] { "wt.subsystem=Properties", "wt.subsystem=Summaries",
			"wt.subsystem=Monitors,wt.monitorType=UserSpecified" }) {
			assertTrue(SERVER.isRegistered(MBeansTestSupport.name(loader, suffix)), suffix);
		}
		assertEquals(90.0, SERVER.getAttribute(memory, "HeapPercentUsageThreshold"));
		// The MBean description must come from the resource bundle key, not a fixed string.
		assertEquals(new MemoryMonitorMBeanResource().getString("MemoryMonitorMBean__descr"),
			SERVER.getMBeanInfo(memory).getDescription());
		assertTrue(SERVER.isRegistered(loader.getObjectName()));

		// change, add, remove, then save and reload
		SERVER.setAttribute(memory, new Attribute("HeapPercentUsageThreshold", 95.0));
		SERVER.setAttribute(gc, new Attribute("PercentTimeSpentInGCThreshold", 25.0));
		// Invoked by JMX, so the signature array must name String to match the single class-name
		// parameter.
		SERVER.invoke(loader.getObjectName(), "addObject", new Object[] { ProcessCpuTimeMonitor.class.getName() },
			new String[] { String.class.getName() });
		ObjectName cpu = MBeansTestSupport.name(loader, "wt.subsystem=Monitors,wt.monitorType=ProcessCpuTime");
		assertTrue(SERVER.isRegistered(cpu));
		ObjectName properties = MBeansTestSupport.name(loader, "wt.subsystem=Properties");
		assertTrue(loader.removeObject(properties, true));
		assertFalse(SERVER.isRegistered(properties));
		// save writes the current state and reload rebuilds it from the file: 5 objects, plus the
		// CPU monitor, minus Properties, is 5 again.
		loader.save();
		loader.reload();

		assertEquals(5, loader.getNumberOfObjectsLoaded());
		assertTrue(SERVER.isRegistered(cpu));
		assertFalse(SERVER.isRegistered(properties));
		assertEquals(95.0, SERVER.getAttribute(memory, "HeapPercentUsageThreshold"));
		assertEquals(25.0, SERVER.getAttribute(gc, "PercentTimeSpentInGCThreshold"));
		// Reloading must replace objects, not add to them, so exactly one MemoryMonitor remains.
		assertEquals(1, loader.getLoadedObjectNames(MemoryMonitor.class.getName()).length);
	}

	@Test
	void missingFileLoadsAsEmptyAndSubloaderLoadsItsOwnFile() throws Exception {
		Path file = dir.resolve("missing.xml");
		MBeanLoader loader = createLoader(file, "/sub");
		// A config file that does not exist loads zero objects but still sets the load time.
		assertEquals(0, loader.getNumberOfObjectsLoaded());
		assertNotNull(loader.getTimeLoaded());

		loader.addSubloader("sub");
		// The subloader's name is already taken, so a second add with the same name is refused.
		assertThrows(javax.management.InstanceAlreadyExistsException.class, () -> loader.addSubloader("sub"));
		MBeanLoader sub = MBeanLoader.getRelatedInstance(loader, MBeanLoader.class);
		assertTrue(SERVER.isRegistered(sub.getObjectName()));
		// The subloader gets its own file, so its PropertiesMonitor is saved there; the parent is
		// saved afterwards and its file is created.
		sub.setMBeanConfigFileRef(dir.resolve("sub.xml").toString());
		sub.addObject(PropertiesMonitor.class.getName());
		sub.save();
		loader.save();
		assertTrue(Files.exists(file));

		// Reloading the parent rebuilds the subloader, which loads its own file again, and
		// getRootLoader walks up from the monitor to the original loader.
		loader.reload();
		MBeanLoader reloaded = MBeanLoader.getRelatedInstance(loader, MBeanLoader.class);
		assertEquals("sub", reloaded.getName());
		PropertiesMonitor monitor = MBeanLoader.getRelatedInstance(reloaded, PropertiesMonitor.class);
		assertNotNull(monitor);
		assertTrue(monitor.isRegistered());
		assertSame(loader, MBeanLoader.getRootLoader(monitor));
	}

	@Test
	void injectionTargetAttributesAreRestoredWhenTargetRegisters() throws Exception {
		// The target lives under a different context, outside this loader's base name.
		ObjectName otherBase = new ObjectName("com.lorlevik:wt.servlet.system=LoaderTest,wt.webAppContext=/other");
		MemoryMonitor target = new MemoryMonitor();
		ObjectName targetName = target.register(() -> otherBase);
		assertNotNull(targetName);
		MBeanLoader loader = createLoader(dir.resolve("targets.xml"), "/inject");
		// A pattern name is rejected; only a concrete MBean name can be a target.
		assertThrows(IllegalArgumentException.class,
			() -> loader.addInjectionTargetMBean(new ObjectName("com.lorlevik:*")));
		try {
			// Set before the target is added, so 33 is the value the save captures.
			target.setCheckIntervalSeconds(33);
			loader.addInjectionTargetMBean(targetName);
			loader.save();
		}
		finally {
			// The target is unregistered before the reload; the saved values must be reapplied
			// when an MBean registers under that name again.
			target.destroy();
		}
		String saved = new String(Files.readAllBytes(dir.resolve("targets.xml")), StandardCharsets.UTF_8);
		assertTrue(saved.contains("CheckIntervalSeconds"));
		assertFalse(saved.contains("MinAvailableHeapThreshold"), "transient attribute saved");

		loader.reload();
		assertTrue(loader.isInjectionTargetMBean(targetName));
		MemoryMonitor next = new MemoryMonitor();
		try {
			// A new MemoryMonitor registers under the same name and gets the saved 33 instead of
			// its default.
			assertEquals(targetName, next.register(() -> otherBase));
			assertEquals(33, next.getCheckIntervalSeconds());
		}
		finally {
			next.destroy();
		}
	}

	@Test
	void oneBeanInfosMarksDoNotChangeWhatOtherBeansSave() throws Exception {
		MBeanLoader loader = MBeansTestSupport.load(dir, "MarksTest", " <object class=\"wt.jmx.core.mbeans.MemoryMonitor\"/>");
		loaders.add(loader);
		// MBeansTestSupport.load names the file after the system key.
		Path file = dir.resolve("mbeans-MarksTest.xml");
		loader.save();
		String first = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		assertFalse(first.contains("ownerMBean"), first);
		// RequestHistogrammerBeanInfo marks RequestHistogrammer's inherited ownerMBean property transient
		Introspector.getBeanInfo(RequestHistogrammer.class);
		loader.save();
		assertEquals(first, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}
}
