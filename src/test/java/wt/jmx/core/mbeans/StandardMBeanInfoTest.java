/*
 * Loads a PropertiesMonitor MBean through MBeansTestSupport, reads its MBeanInfo back from the
 * shared MBean server, and checks it against two resource bundles: the bundle of its own interface
 * and the bundle of the interface it inherits. Expected texts are read from those bundles rather
 * than written as literals, so the test keeps passing when bundle wording changes. The loader is
 * destroyed in finally whether or not an assertion fails.
 */
package wt.jmx.core.mbeans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MBeanInfo of wt.jmx.core.StandardMBean, as a JMX client sees it for a loaded MBean: texts and
 * parameter names from the interface bundles (the super-interface's too), impacts from the
 * annotation, the emitter's notifications, operations in order.
 */
class StandardMBeanInfoTest {

	@Test
	void infoComesFromBundlesAnnotationsAndTheEmitter(@TempDir final Path dir) throws Exception {
		final MBeanLoader loader = MBeansTestSupport.load(dir, "StandardMBeanInfoTest",
				" <object class=\"wt.jmx.core.mbeans.PropertiesMonitor\"/>");
		try {
			final ObjectName name = MBeansTestSupport.name(loader, "wt.subsystem=Properties");
			final MBeanInfo info = MBeansTestSupport.SERVER.getMBeanInfo(name);
			final ResourceBundle own = ResourceBundle.getBundle(PropertiesMonitorMBeanResource.class.getName());
			final ResourceBundle inherited = ResourceBundle.getBundle(SelfEmailingMBeanResource.class.getName());

			// The test expects the attribute array to hold Properties at index 0.
			final MBeanAttributeInfo properties = info.getAttributes()[0];
			assertEquals("Properties", properties.getName());
			assertEquals(own.getString("getProperties__descr"), properties.getDescription());

			final MBeanOperationInfo[] ops = info.getOperations();
			final String[] names = Arrays.stream(ops).map(MBeanOperationInfo::getName).toArray(String[]::new);
			// The whole array is compared, so the order matters: the inherited emailThisMBean
			// comes first, then the getter and the setter. Any extra operation fails the test.
			assertArrayEquals(new String[] {"emailThisMBean", "getProperty", "setProperty"}, names);
			// The bundle key is the operation name followed by each parameter type, with dots
			// replaced by underscores and the parts joined by double underscores. For example,
			// java.lang.String becomes java_lang_String.
			final String email = "emailThisMBean__java_lang_String__java_lang_String__boolean";
			assertEquals(inherited.getString(email + "__descr"), ops[0].getDescription());
			assertEquals("addressesOrEmailList", ops[0].getSignature()[0].getName());
			// The key param_2 is compared with signature index 2, the boolean, so parameter
			// numbering in keys starts at zero.
			assertEquals(inherited.getString(email + "__param_2__descr"), ops[0].getSignature()[2].getDescription());
			// Impacts come from the annotation: getProperty is INFO and setProperty is ACTION.
			assertEquals(MBeanOperationInfo.INFO, ops[1].getImpact());
			assertEquals(MBeanOperationInfo.ACTION, ops[2].getImpact());

			assertTrue(info.getNotifications().length > 0);
			assertTrue(Arrays.asList(info.getNotifications()[0].getNotifTypes())
					.contains(javax.management.AttributeChangeNotification.ATTRIBUTE_CHANGE));
		}
		finally {
			loader.destroy();
		}
	}

}
