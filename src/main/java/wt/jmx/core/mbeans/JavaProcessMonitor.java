/*
 * Keeps a registry of Java processes, keyed by JVM name, that can be reached over JMX, and
 * forwards attribute reads, attribute writes and operations to one of them or to all of them at
 * once. registerProcess adds a process only if a JMX connection to its local URL succeeds, and a
 * periodic pinger, started in onStart and stopped in onStop, removes any process that can no
 * longer be reached. Each add and each removal sends a notification through the shared
 * NotificationBroadcasterSupport, with the process's row data attached. A process whose JVM name
 * matches this JVM is served through the local MBeanServer; every other process gets a new
 * connection for each visit, which is closed afterwards. Calls that target all processes run one
 * task per process on a bounded thread pool.
 */
package wt.jmx.core.mbeans;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeList;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;

public abstract class JavaProcessMonitor
        extends SelfAwareMBean
        implements JavaProcessMonitorMBean, NotificationEmitter {
    /**
     * Initial interval handed to the pinger in the constructor; setPingIntervalSeconds changes it
     * later.
     */
    private static final int DEFAULT_PING_INTERVAL_SECONDS = 30;
    private static final String CLASSNAME = JavaProcessMonitor.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

    /**
     * Runtime name of this JVM. A registered process with the same name is treated as this JVM:
     * ping always succeeds and visits use the local MBeanServer without opening a connection.
     */
    private static final String JVM_NAME = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * Declares both notification types under one entry; sendNotification emits plain Notification
     * objects of either type.
     */
    private static final MBeanNotificationInfo[] NOTIFICATION_INFO = {
            new MBeanNotificationInfo(
                    new String[] { PROCESS_ADDED_NOTIF, PROCESS_REMOVED_NOTIF },
                    Notification.class.getName(),
                    RESOURCE.getString("92")),
    };

    /**
     * This order must match the item descriptions and item types in PROCESS_INFO_TYPE and the
     * value array built in getProcessInfo, because the three are paired by position.
     */
    private static final String[] PROCESS_INFO_TYPE_ITEMS =
            { "name", "startDate", "jmxServiceURL" };
    private static final CompositeType PROCESS_INFO_TYPE;
    static {
        try {
            // Row type for one process: its JVM name, its start date, and its remote JMX URL
            // string. The local connection URL is not part of the row.
            PROCESS_INFO_TYPE = new CompositeType(
                    CLASSNAME + ".processInfo", // name
                    RESOURCE.getString("93"), // description
                    PROCESS_INFO_TYPE_ITEMS, // itemNames
                    new String[] { // itemDescriptions
                            RESOURCE.getString("94"), // 0.descr
                            RESOURCE.getString("149"), // 1.descr
                            RESOURCE.getString("95"), // 2.descr
                    },
                    new OpenType[] { // itemTypes
                            SimpleType.STRING,
                            SimpleType.DATE,
                            SimpleType.STRING });
        } catch (OpenDataException ode) {
            logger.error("Failed to create PROCESS_INFO_TYPE", ode);
            // A failure here makes the class unusable; every later attempt to load it fails with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(ode);
        }
    }
    private static final TabularType PROCESS_INFOS_TABULAR_TYPE;
    static {
        try {
            // Indexed by name, which is also the map key each ProcessInfo is stored under, so rows
            // built from the map never repeat an index that TabularDataSupport.put would reject.
            PROCESS_INFOS_TABULAR_TYPE = new TabularType(
                    CLASSNAME + ".processInfos", // typeName
                    RESOURCE.getString("96"), // description
                    PROCESS_INFO_TYPE, // rowType
                    new String[] { "name" }); // indexNames
        } catch (OpenDataException ode) {
            logger.error("Failed to create PROCESS_INFOS_TABULAR_TYPE", ode);
            throw new ExceptionInInitializerError(ode);
        }
    }

    private static final ThreadFactory THREAD_FACTORY =
            new NamedThreadFactory(CLASSNAME + ".processVisitor", true);

    /**
     * @throws NotCompliantMBeanException if this object doesn't follow the rules of JMX MBeans.
     */
    public JavaProcessMonitor() throws NotCompliantMBeanException {
        this(JavaProcessMonitorMBean.class);
    }

    /**
     * @param mbeanInterface must be an implementation of {@link JavaProcessMonitorMBean}.
     * @throws NotCompliantMBeanException if this object doesn't follow the rules of JMX MBeans.
     * @see #JavaProcessMonitor()
     */
    public JavaProcessMonitor(Class mbeanInterface) throws NotCompliantMBeanException {
        super(mbeanInterface);

        // The pool field is initialized before this constructor body runs, even though it is
        // declared at the end of the class. Letting core threads time out means all 24 threads end
        // after 15 idle seconds, so an idle monitor keeps no visitor threads alive.
        processVisitorPool.allowCoreThreadTimeOut(true);

        // Each time the pinger needs a task it gets a new PingerTask, which pings every registered
        // process. It runs only between onStart and onStop.
        pinger = new PeriodicTaskSupport("ProcessPinger", DEFAULT_PING_INTERVAL_SECONDS) {
            @Override
            protected Runnable createTask() {
                return new PingerTask();
            }
        };

        // A concurrent map because MBean callers, the pinger and the visitor pool threads all read
        // and change it at once; the conditional remove and putIfAbsent calls rely on its atomic
        // operations.
        jvmNameToProcessInfoMap = new ConcurrentHashMap<>();

        notificationEmitter = new NotificationBroadcasterSupport();
    }

    @Override
    protected MBeanInfo createMBeanInfo(MBeanInfo mbeanInfo) {
        // Hands the superclass's MBeanInfo, together with the tabular open type for the
        // ProcessInfos attribute, to fixOpenMBeanAttrInfo.
        Map<String, OpenType<?>> adapted =
                Collections.singletonMap("ProcessInfos", (OpenType<?>) PROCESS_INFOS_TABULAR_TYPE);
        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(mbeanInfo), adapted);
    }

    // JavaProcessMonitorMBean methods.

    @Override
    public int getPingIntervalSeconds() {
        return pinger.getTaskIntervalSeconds();
    }

    @Override
    public void setPingIntervalSeconds(int pingIntervalSeconds) {
        pinger.setTaskIntervalSeconds(pingIntervalSeconds);
    }

    @Override
    public TabularData getProcessInfos() throws OpenDataException {
        // Initial capacity equals the current number of processes, with the usual load factor of
        // 0.75.
        TabularDataSupport processInfos = MBeanUtilities.newTabularDataSupport(
                PROCESS_INFOS_TABULAR_TYPE,
                jvmNameToProcessInfoMap.size(),
                0.75F);
        for (ProcessInfo p : jvmNameToProcessInfoMap.values()) {
            processInfos.put(getProcessInfo(p));
        }
        // Returns null rather than an empty table when no process is registered, so callers must
        // allow for null.
        return processInfos.isEmpty() ? null : processInfos;
    }

    private static CompositeData getProcessInfo(ProcessInfo processInfo)
            throws OpenDataException {
        // startTime is milliseconds since the epoch, so new Date(startTime) gives the process's
        // start moment.
        return new CompositeDataSupport(PROCESS_INFO_TYPE, PROCESS_INFO_TYPE_ITEMS,
                new Object[] { processInfo.jvmName, new Date(processInfo.startTime),
                        processInfo.remoteJmxUrl });
    }

    // JavaProcessMonitorMBean methods - perform JMX operation on specified or all monitored processes.

    @Override
    public AttributeList getAttributesFromProcess(
            String jvmName,
            ObjectName objectName,
            String[] attributeNames) throws Exception {
        // Single-process calls pass the visitor's exception straight to the caller, while the
        // plural variants below fold each process's outcome into one map.
        return visitProcess(
                jvmName,
                new JmxVisitorUtilities.GetAttributesVisitor(objectName, attributeNames));
    }

    @Override
    public Map<String, Object> getAttributesFromProcesses(
            ObjectName objectName,
            String[] attributeNames) {
        return visitProcesses(
                new JmxVisitorUtilities.GetAttributesVisitor(objectName, attributeNames));
    }

    @Override
    public AttributeList setAttributesInProcess(
            String jvmName,
            ObjectName objectName,
            AttributeList attributes) throws Exception {
        return visitProcess(
                jvmName,
                new JmxVisitorUtilities.SetAttributesVisitor(objectName, attributes));
    }

    @Override
    public Map<String, Object> setAttributesInProcesses(
            ObjectName objectName,
            AttributeList attributes) {
        return visitProcesses(
                new JmxVisitorUtilities.SetAttributesVisitor(objectName, attributes));
    }

    @Override
    public Object invokeInProcess(
            String jvmName,
            ObjectName objectName,
            String operationName,
            Object[] params,
            String[] signature) throws Exception {
        return visitProcess(
                jvmName,
                new JmxVisitorUtilities.InvokeVisitor(objectName, operationName, params, signature));
    }

    @Override
    public Map<String, Object> invokeInProcesses(
            ObjectName objectName,
            String operationName,
            Object[] params,
            String[] signature) {
        return visitProcesses(
                new JmxVisitorUtilities.InvokeVisitor(objectName, operationName, params, signature));
    }

    @Override
    public Object invokeInfoOpInProcess(
            String jvmName,
            ObjectName infoMBeanName,
            ObjectName infoMBeanTargetName,
            String infoMBeanOperationName,
            Object[] params,
            String[] signature)
            throws Exception {
        return visitProcess(
                jvmName,
                new JmxVisitorUtilities.InvokeInfoOpVisitor(
                        infoMBeanName,
                        infoMBeanTargetName,
                        infoMBeanOperationName,
                        params,
                        signature));
    }

    @Override
    public Map<String, Object> invokeInfoOpInProcesses(
            ObjectName infoMBeanName,
            ObjectName infoMBeanTargetName,
            String infoMBeanOperationName,
            Object[] params,
            String[] signature) {
        return visitProcesses(
                new JmxVisitorUtilities.InvokeInfoOpVisitor(
                        infoMBeanName,
                        infoMBeanTargetName,
                        infoMBeanOperationName,
                        params,
                        signature));
    }

    private <T> T visitProcess(
            String jvmName,
            JmxVisitorUtilities.JmxConnectionVisitor<T> visitor)
            throws Exception {
        // An unknown JVM name is reported as a NullPointerException whose message names that JVM.
        ProcessInfo processInfo = jvmNameToProcessInfoMap.get(jvmName);
        if (processInfo == null) {
            throw new NullPointerException("No such JVM process: " + jvmName);
        }
        if (JVM_NAME.equals(processInfo.jvmName)) {
            // Same JVM as us, so use the MBeanServer directly.
            return visitor.visit(MBeanRegistry.getMBeanServer());
        } else {
            // If the connection fails, getConnection has already dropped this process and sent the
            // removal notification before the IOException reaches the caller.
            JMXConnector jmxc = getConnection(processInfo);
            try {
                return visitor.visit(jmxc.getMBeanServerConnection());
            } finally {
                // Connections are never reused: each visit opens its own and closes it here,
                // whether the visit succeeds or throws.
                closeConnection(jmxc, processInfo);
            }
        }
    }

    private Map<String, Object> visitProcesses(
            JmxVisitorUtilities.JmxConnectionVisitor<?> visitor) {
        // Builds one task per process present when the map is iterated; a process registered or
        // removed while the loop runs may or may not be included.
        List<JmxVisitorUtilities.NamedResultCallable<Object>> tasks =
                new ArrayList<>(jvmNameToProcessInfoMap.size());
        jvmNameToProcessInfoMap.values()
                .forEach(processInfo -> tasks.add(new ProcessCallable(processInfo, visitor)));
        // All tasks share the bounded pool, so with more than 24 processes the extra tasks wait in
        // its queue.
        return JmxVisitorUtilities.getTaskResults(tasks, processVisitorPool);
    }

    private final class ProcessCallable
            implements JmxVisitorUtilities.NamedResultCallable<Object> {
        private final ProcessInfo processInfo;
        private final JmxVisitorUtilities.JmxConnectionVisitor<?> visitor;

        ProcessCallable(
                ProcessInfo processInfo,
                JmxVisitorUtilities.JmxConnectionVisitor<?> visitor) {
            this.processInfo = processInfo;
            this.visitor = visitor;
        }

        @Override
        public JmxVisitorUtilities.NamedResult<Object> call() {
            try {
                if (JVM_NAME.equals(processInfo.jvmName)) {
                    // Same JVM as us, so use the MBeanServer directly.
                    return new JmxVisitorUtilities.NamedResult<>(
                            processInfo.jvmName,
                            visitor.visit(MBeanRegistry.getMBeanServer()));
                } else {
                    JMXConnector jmxc;
                    try {
                        jmxc = getConnection(processInfo);
                    } catch (IOException ioe) {
                        // Returns null instead of a named result when the connection cannot be
                        // opened. By this point getConnection has already removed the process and
                        // sent the removal notification.
                        return null;
                    }
                    try {
                        return new JmxVisitorUtilities.NamedResult<>(
                                processInfo.jvmName,
                                visitor.visit(jmxc.getMBeanServerConnection()));
                    } finally {
                        closeConnection(jmxc, processInfo);
                    }
                }
            } catch (Throwable t) {
                if (t instanceof VirtualMachineError) {
                    // Serious - re-throw.
                    throw (VirtualMachineError) t;
                } else {
                    // Report the failure as this process's result.
                    return new JmxVisitorUtilities.NamedResult<>(processInfo.jvmName, t);
                }
            }
        }
    }

    /**
     * On connect failure the process is dropped if this entry is still registered, and then a
     * removed notification is sent before rethrowing. A later registerProcess can add it back.
     */
    private JMXConnector getConnection(ProcessInfo processInfo) throws IOException {
        try {
            return JMXConnectorFactory.connect(processInfo.localJmxUrl);
        } catch (IOException ioe) {
            // The two-argument remove deletes the entry only if it still holds this exact
            // ProcessInfo. A newer registration under the same name is therefore kept, and when
            // several failures race only one of them sends the removal notification.
            if (jvmNameToProcessInfoMap.remove(processInfo.jvmName, processInfo)) {
                sendNotification(processInfo, false); // removed
            }
            throw ioe;
        }
    }

    /**
     * Close failures are logged, not thrown, so closing in a finally block never hides the visit's
     * own result or exception.
     */
    private void closeConnection(JMXConnector jmxc, ProcessInfo processInfo) {
        try {
            jmxc.close();
        } catch (Exception e) {
            logger.error("Could not close JMX connection for " + processInfo.jvmName, e);
        }
    }

    @Override
    @Deprecated
    public void registerProcess(
            String jvmName,
            String localJmxUrlString,
            String remoteJmxUrl)
            throws Exception {
        // The deprecated overload records the time of registration as the process's start time.
        registerProcess(jvmName, System.currentTimeMillis(), localJmxUrlString, remoteJmxUrl);
    }

    @Override
    public void registerProcess(
            String jvmName,
            long startTime,
            String localJmxUrlString,
            String remoteJmxUrl)
            throws Exception {
        // A name that is already registered is ignored even when its URLs differ; the existing
        // entry is neither updated nor pinged.
        if (jvmNameToProcessInfoMap.containsKey(jvmName)) {
            // Already recognised, so ignore.
            return;
        }

        // A malformed local URL makes the ProcessInfo constructor throw MalformedURLException, and
        // nothing is added.
        ProcessInfo processInfo =
                new ProcessInfo(jvmName, startTime, localJmxUrlString, remoteJmxUrl);
        // A process that cannot be pinged is dropped without a notification or exception.
        // putIfAbsent settles a race between two registrations of the same name, so only the one
        // that wins adds its entry and sends the added notification.
        if (ping(processInfo)) {
            if (jvmNameToProcessInfoMap.putIfAbsent(processInfo.jvmName, processInfo) == null) {
                sendNotification(processInfo, true); // added
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The superclass's start logic runs before the pinger begins.
        pinger.start();
    }

    @Override
    protected void onStop() {
        // The pinger is stopped before the superclass's stop logic, the reverse of the order in
        // onStart.
        pinger.stop();

        super.onStop();
    }

    @Override
    public void addNotificationListener(
            NotificationListener listener,
            NotificationFilter filter,
            Object handback) throws IllegalArgumentException {
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    @Override
    public void removeNotificationListener(NotificationListener listener)
            throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    @Override
    public void removeNotificationListener(NotificationListener listener, NotificationFilter f,
            Object handback)
            throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener, f, handback);
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        return NOTIFICATION_INFO;
    }

    /**
     * The message text comes from the resource bundle with the JVM name filled in, and each
     * notification takes the next sequence number from MBeanUtilities.
     */
    private void sendNotification(ProcessInfo processInfo, boolean isAdded) {
        String notificationType = isAdded ? PROCESS_ADDED_NOTIF : PROCESS_REMOVED_NOTIF;
        String msg = isAdded ? "97" : "98"; // added/removed message
        Notification notif = new Notification(notificationType, getObjectName(),
                MBeanUtilities.getNotificationSequenceNumber(),
                MBeanUtilities.formatMessage(RESOURCE.getString(msg), processInfo.jvmName));
        notif.setUserData(getUserDataForNotification(processInfo));
        notificationEmitter.sendNotification(notif);
    }

    /**
     * If the composite row cannot be built, listeners receive the bare JVM name string as user
     * data instead.
     */
    private static Object getUserDataForNotification(ProcessInfo processInfo) {
        try {
            return getProcessInfo(processInfo);
        } catch (Exception e) {
            return processInfo.jvmName;
        }
    }

    /**
     * Runs on the pinger's thread. Any entry whose process cannot be reached is removed through
     * the entry-set iterator, which removes it from the map itself, and then a removal
     * notification is sent for it.
     */
    void ping() {
        Iterator<Map.Entry<String, ProcessInfo>> processEntryIter =
                jvmNameToProcessInfoMap.entrySet().iterator();
        while (processEntryIter.hasNext()) {
            Map.Entry<String, ProcessInfo> e = processEntryIter.next();
            ProcessInfo p = e.getValue();
            if (!ping(p)) {
                processEntryIter.remove();

                sendNotification(p, false); // removed
            }
        }
    }

    /**
     * Succeeds at once for this JVM. Otherwise it opens a connection to the local URL and closes
     * it straight away; any exception, not only an IOException, counts as unreachable and is
     * logged at info level.
     */
    private boolean ping(ProcessInfo processInfo) {
        if (JVM_NAME.equals(processInfo.jvmName)) {
            return true;
        }
        // Else see if we can connect to it ...
        JMXConnector jmxc;
        try {
            jmxc = JMXConnectorFactory.connect(processInfo.localJmxUrl);
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("Could not ping " + processInfo.jvmName + " via JMX connection URL "
                        + processInfo.localJmxUrl, e);
            }
            return false;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Successfully pinged " + processInfo.jvmName + " via JMX connection URL "
                    + processInfo.localJmxUrl);
        }

        closeConnection(jmxc, processInfo);
        return true;
    }

    // Inner class for holding process info.

    private static final class ProcessInfo {
        final String jvmName;
        final long startTime;
        final String localJmxUrlString;
        /**
         * Parsed once at construction; this is the URL used by connect, ping and visit.
         */
        final JMXServiceURL localJmxUrl;
        /**
         * Only reported in the ProcessInfos rows and in notification data; it is never used to
         * connect.
         */
        final String remoteJmxUrl;

        ProcessInfo(String jvmName, long startTime,
                String localJmxConnectionUrlString, String remoteJmxConnectionUrl)
                throws MalformedURLException {
            this.jvmName = jvmName;
            this.startTime = startTime;
            localJmxUrlString = localJmxConnectionUrlString;
            localJmxUrl = new JMXServiceURL(localJmxConnectionUrlString);
            remoteJmxUrl = remoteJmxConnectionUrl;
        }
    }

    // Inner class to ping all monitored processes.

    private final class PingerTask implements Runnable {
        PingerTask() {
        }

        @Override
        public void run() {
            ping();
        }
    }

    /**
     * 24 core and 24 maximum threads with an unbounded queue, so the pool never grows past 24 and
     * extra tasks wait their turn; the 15-second keep-alive applies to core threads because of
     * allowCoreThreadTimeOut.
     */
    private final ThreadPoolExecutor processVisitorPool =
            new ThreadPoolExecutor(
                    24,
                    24,
                    15,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    THREAD_FACTORY);
    private final PeriodicTaskSupport pinger;

    /**
     * Keyed by JVM name, with each value's jvmName equal to its key. This map is the single record
     * of monitored processes, shared by registration, pinging, visiting and getProcessInfos.
     */
    private final ConcurrentHashMap<String, ProcessInfo> jvmNameToProcessInfoMap;
    /**
     * Listener registration and delivery are delegated to this broadcaster, whose default
     * constructor delivers notifications on the sending thread.
     */
    private final NotificationBroadcasterSupport notificationEmitter;
}
