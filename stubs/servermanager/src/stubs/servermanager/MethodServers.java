// Stand-in for the server manager (see README): its method-server proxy MBean, answering for this JVM.
package stubs.servermanager;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Stand-in for the server manager's method-server proxy MBean ({@code com.lorlevik:wt.processGroup=MethodServers}).
 * This JVM plays the only server manager and the only method server of its node: operations run on
 * the platform MBeanServer of this JVM. Registered by {@link stubs.servermanager.ptcdsm.ClientProvider} on connect.
 */
public final class MethodServers implements MethodServersMBean {
	public static final String OBJECT_NAME = "com.lorlevik:wt.processGroup=MethodServers";

	private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

	/** Registers an instance in the platform MBeanServer unless one is there already. */
	public static synchronized void registerIfAbsent() throws Exception {
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final ObjectName name = new ObjectName(OBJECT_NAME);
		if (!server.isRegistered(name))
			server.registerMBean(new MethodServers(), name);
	}

	@Override
	public Map<String, Object> invokeInAllServerManagers(final ObjectName target, final String operation, final Object[] args,
			final String[] signature) {
		final Map<String, Object> results = new TreeMap<>();
		Object result;
		try {
			result = mbeanServer.invoke(find(target), operation, args, signature);
		}
		catch (final Exception e) {
			result = e;
		}
		results.put(ManagementFactory.getRuntimeMXBean().getName(), result);
		return results;
	}

	@Override
	public void sendAllMBeansForClusterNodeToSuppport(final long callNumber, final String description) throws Exception {
		mbeanServer.invoke(getDumper(), "sendAllMBeansToSupport", new Object[] {callNumber, description},
				new String[] {"long", String.class.getName()});
	}

	@Override
	public void emailAllMBeansForClusterNode(final String toAddresses, final String subject) throws Exception {
		mbeanServer.invoke(getDumper(), "emailAllMBeans", new Object[] {toAddresses, subject, true},
				new String[] {String.class.getName(), String.class.getName(), "boolean"});
	}

	/**
	 * The target if it is registered, else the first MBean named by it plus further keys: a method
	 * server's bare name (e.g. its Dumper's) stands for this JVM's one, which a web app names under its context.
	 */
	private ObjectName find(final ObjectName target) throws Exception {
		if (mbeanServer.isRegistered(target))
			return target;
		final Set<ObjectName> names = mbeanServer.queryNames(new ObjectName(target + ",*"), null);
		return names.isEmpty() ? target : names.iterator().next();
	}

	private ObjectName getDumper() throws Exception {
		final Set<ObjectName> dumpers = mbeanServer.queryNames(new ObjectName("com.lorlevik:wt.subsystem=Dumper,*"), null);
		if (dumpers.isEmpty())
			throw new IllegalStateException("No Dumper MBean registered");
		return dumpers.iterator().next();
	}
}
