/*
 * Sends diagnostic data (MBean dumps and log directories) for a support call number, either from
 * this JVM alone or across the cluster through the server manager. Public entry points validate
 * the call number, fill in defaults, and pick a Deliverer: TransportDeliverer for the current
 * transport path, EmailDeliverer for the deprecated email path. sendClusterFilesToSupport asks
 * every server manager to run the matching operation through the method-server proxy MBean, then
 * falls back to sendLocalFilesToSupport when the server manager's own JVM is not among the
 * successes. Failures from each stage are gathered into messages and rethrown as one Exception by
 * throwCollatedExceptionIfApprop.
 */
package wt.jmx.core.mbeans;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.StandardMBean;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.transportResource;
import wt.log4j.LogR;

/**
 * MBean whose management interface is chosen at construction; the instance registers itself with
 * lookupSupport on start so getInstance can find it.
 */
@SuppressWarnings({"ThrowCaughtLocally", "ThrowFromFinallyBlock"})
public final class TechSupport extends SelfAwareMBean implements TechSupportMBean {
    // Key/value pairs appended to the object name of this MBean, returned by getObjectNameSuffix.
    public static final String[][] OBJECT_NAME_POSTFIX = {
            {"wt.subsystem", "Support"}
    };
    private static final String CLASSNAME = TechSupport.class.getName();
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());
    private static final ResourceBundle TRANSPORT_RESOURCE = ResourceBundle.getBundle(transportResource.class.getName());
    // Null if the URL could not be built; a later connect attempt then fails and is recorded as a
    // connection error in the cluster path.
    private static final JMXServiceURL defaultServerManagerJmxUrl;
    // Null when that class cannot be loaded in this JVM, which makes isInServerManager false.
    private static final Class remoteServerManagerClass;
    // Decides whether the cluster path talks to the in-process MBean server or opens a JMX
    // connection to the server manager.
    private static final boolean isInServerManager;
    // Runtime name of this JVM, compared with keys of the cluster results map to see whether this
    // JVM already succeeded.
    private static final String JVM_NAME;
    private static final String[][] METHOD_SERVER_MPROXY_OBJECT_NAME_PROPS = {
            {"wt.processGroup", "MethodServers"}
    };
    // Target of every invokeInAllServerManagers call and of the cluster-node dump operations.
    private static final ObjectName METHOD_SERVER_MPROXY_OBJECT_NAME;
    private static final ObjectName DUMPER_OBJECT_NAME;
    private static final ObjectName EMAILER_OBJECT_NAME;
    private static final String stringClassName;
    // Signature of invokeInAllServerManagers as called over JMX: target object name, operation
    // name, argument array and argument type names.
    private static final String[] invokeSignature;

    static {
        JMXServiceURL url;
        try {
            url = new JMXServiceURL("service:jmx:ptcdsm://localhost");
        } catch (MalformedURLException e) {
            LogR.getLogger(CLASSNAME).error("Failed to create JMX service URL for default server manager", e);
            url = null;
        }
        defaultServerManagerJmxUrl = url;
        remoteServerManagerClass = classForName("wt.manager.RemoteServerManager");
        isInServerManager = inServer(remoteServerManagerClass);
        JVM_NAME = ManagementFactory.getRuntimeMXBean().getName();
        try {
            // A malformed name here makes class initialisation fail, so the class can never be
            // used with a broken name.
            METHOD_SERVER_MPROXY_OBJECT_NAME = getObjectName(METHOD_SERVER_MPROXY_OBJECT_NAME_PROPS);
        } catch (MalformedObjectNameException e) {
            throw new ExceptionInInitializerError(e);
        }
        try {
            DUMPER_OBJECT_NAME = getObjectName(Dumper.OBJECT_NAME_POSTFIX);
        } catch (MalformedObjectNameException e) {
            throw new ExceptionInInitializerError(e);
        }
        try {
            EMAILER_OBJECT_NAME = getObjectName(Emailer.OBJECT_NAME_POSTFIX);
        } catch (MalformedObjectNameException e) {
            throw new ExceptionInInitializerError(e);
        }
        stringClassName = String.class.getName();
        invokeSignature = new String[]{ObjectName.class.getName(), stringClassName, Object[].class.getName(), String[].class.getName()};
        // Assigned here although declared at the end; getInstance reads it, and onStart/onStop
        // announce and withdraw this instance through it.
        lookupSupport = new MBeanLookupSupport<TechSupport>(TechSupport.class);
    }

    // Exposes TechSupportMBean only when the property "<class name>.useOldMBeanInterface" is
    // exactly "true"; any other value or absence selects TechSupport2MBean.
    public TechSupport() throws NotCompliantMBeanException {
        super("true".equals(MBeanUtilities.getProperties().getProperty(TechSupport.class.getName() + ".useOldMBeanInterface"))
                ? TechSupportMBean.class : TechSupport2MBean.class);
    }

    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX;
    }

    public int getMaxAgeInDaysOfLogsToSend() {
        return maxAgeInDaysOfLogsToSend;
    }

    public void setMaxAgeInDaysOfLogsToSend(int maxAgeInDaysOfLogsToSend) {
        this.maxAgeInDaysOfLogsToSend = maxAgeInDaysOfLogsToSend;
    }

    @Deprecated
    public int getMaxAgeInDaysOfLogsToEmail() {
        return maxAgeInDaysOfLogsToEmail;
    }

    @Deprecated
    public void setMaxAgeInDaysOfLogsToEmail(int maxAgeInDaysOfLogsToEmail) {
        this.maxAgeInDaysOfLogsToEmail = maxAgeInDaysOfLogsToEmail;
    }

    public long getMinCallNumber() {
        return minCallNumber;
    }

    public void setMinCallNumber(long minCallNumber) {
        this.minCallNumber = minCallNumber;
    }

    @Deprecated
    public String getEmailAddress() {
        return emailAddress;
    }

    @Deprecated
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    // Looks up the started TechSupport for the given MBean's context; with failIfNotFound a
    // missing instance becomes a NullPointerException carrying a resource message rather than a
    // null return.
    public static TechSupport getInstance(StandardMBean standardMBean, boolean failIfNotFound) {
        TechSupport lookupResult = lookupSupport.getMBean(standardMBean);
        if (failIfNotFound && (lookupResult == null)) {
            throw new NullPointerException(MBeanUtilities.formatMessage(RESOURCE.getString("116"), CLASSNAME));
        }
        return lookupResult;
    }

    // Announces readiness only after the superclass has finished starting, so lookups never see a
    // half-started instance.
    protected void onStart() {
        super.onStart();
        lookupSupport.mbeanReady(this);
    }

    // Withdraws from lookup before the superclass stops, the reverse of onStart.
    protected void onStop() {
        lookupSupport.mbeanUnready(this);
        super.onStop();
    }

    // Shortest form: default description, both MBeans and logs, cluster-wide, with the configured
    // log age and a maxFiles of 0.
    public void sendFilesToSupport(long callNumber) throws Exception {
        sendFilesToSupport(callNumber, null, true, true, true);
    }

    public void sendFilesToSupport(long callNumber, String description, boolean sendMBeans, boolean sendLogs, boolean clusterWide) throws Exception {
        sendFilesToSupport(callNumber, description, sendMBeans, sendLogs, 0, 0, clusterWide);
    }

    // Returns silently when neither MBeans nor logs are requested, before any validation, so an
    // empty request never fails.
    public void sendFilesToSupport(long callNumber, String description, boolean sendMBeans, boolean sendLogs, int maxAgeInDays, int maxFiles, boolean clusterWide) throws Exception {
        if (!(sendMBeans || sendLogs)) {
            return;
        }
        // Throws IllegalArgumentException when the transport SCN is null or blank, and before the
        // call number is checked.
        validateScn();
        validateCallNumber(callNumber);
        String descriptionToSend = MBeanUtilities.cleanupString(description, null);
        if ("String".equals(descriptionToSend)) { // the bare type name counts as no description
            descriptionToSend = null;
        }
        if (descriptionToSend == null) {
            // Default text names this JVM and the current time, so the support side can tell where
            // and when the data came from.
            descriptionToSend = "Sent by TechSupport MBean from " + ManagementFactory.getRuntimeMXBean().getName() + " at " + MBeanUtilities.renderAsTimestampPlusTimeZone(new Date());
        }
        // A maxAgeInDays of 0 or less falls back to maxAgeInDaysOfLogsToSend (15 by default); e.g.
        // 0 gives 15 and 7 gives 7.
        int maxAgeInDaysToUse = maxAgeInDays > 0 ? maxAgeInDays : maxAgeInDaysOfLogsToSend;
        if (clusterWide) {
            sendClusterFilesToSupport(new TransportDeliverer(callNumber, descriptionToSend), sendMBeans, sendLogs, maxAgeInDaysToUse, maxFiles);
        } else {
            sendLocalFilesToSupport(new TransportDeliverer(callNumber, descriptionToSend), sendMBeans, sendLogs, maxAgeInDaysToUse, maxFiles);
        }
    }

    @Deprecated
    public void emailFilesToSupport(long callNumber) throws Exception {
        emailFilesToSupport(callNumber, null, true, true, true);
    }

    @Deprecated
    public void emailFilesToSupport(long callNumber, String recipients, boolean sendMBeans, boolean sendLogs, boolean clusterWide) throws Exception {
        emailFilesToSupport(callNumber, recipients, sendMBeans, sendLogs, 0, 0, clusterWide);
    }

    @Deprecated
    public void emailFilesToSupport(long callNumber, String recipients, boolean sendMBeans, boolean sendLogs, int maxAgeInDays, int maxFiles, boolean clusterWide) throws Exception {
        if (!(sendMBeans || sendLogs)) {
            return;
        }
        validateCallNumber(callNumber);
        String extraRecipients = MBeanUtilities.cleanupString(recipients, null);
        if ("String".equals(extraRecipients)) { // the bare type name counts as no recipients
            extraRecipients = null;
        }
        Emailer emailer;
        String toAddresses;
        // With extra recipients the Emailer is fetched now to validate them; otherwise it stays
        // null and EmailDeliverer fetches it lazily when first needed.
        if (extraRecipients != null) {
            emailer = Emailer.getInstance(this, true);
            String[] validatedAddresses = emailer.getEmailAddressesForList(extraRecipients);
            if (validatedAddresses != null) {
                StringBuilder extraSB = new StringBuilder();
                boolean first = true;
                for (String validatedAddress : validatedAddresses) {
                    if (first) {
                        first = false;
                    } else {
                        extraSB.append(',');
                    }
                    extraSB.append(validatedAddress);
                }
                // Validated addresses are comma-joined after the configured address; e.g.
                // configured "a" and validated {"b","c"} give "a,b,c".
                toAddresses = emailAddress + ',' + extraSB.toString();
            } else {
                // When validation yields null, the cleaned recipient string is appended unchanged.
                toAddresses = emailAddress + ',' + extraRecipients;
            }
        } else {
            emailer = null;
            toAddresses = emailAddress;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("emailFilesToSupport() full recipient set is: " + toAddresses);
        }
        int maxAgeInDaysToUse = maxAgeInDays > 0 ? maxAgeInDays : maxAgeInDaysOfLogsToEmail;
        if (clusterWide) {
            sendClusterFilesToSupport(new EmailDeliverer(callNumber, emailer, toAddresses), sendMBeans, sendLogs, maxAgeInDaysToUse, maxFiles);
        } else {
            sendLocalFilesToSupport(new EmailDeliverer(callNumber, emailer, toAddresses), sendMBeans, sendLogs, maxAgeInDaysToUse, maxFiles);
        }
    }

    private void validateScn() {
        String scn = Transport.getSCN();
        if ((scn == null) || (scn.trim().length() == 0)) {
            throw new IllegalArgumentException(TRANSPORT_RESOURCE.getString("1"));
        }
    }

    private void validateCallNumber(long callNumber) {
        // Call numbers below minCallNumber (1000000 by default) are rejected; e.g. 999999 throws
        // and 1000000 passes.
        if (callNumber < minCallNumber) {
            throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString("75"), callNumber));
        }
    }

    // Each stage records its own exception instead of propagating, so a failed connection or MBean
    // send still lets logs and the local fallback run before the combined error is thrown.
    private void sendClusterFilesToSupport(Deliverer deliverer, boolean sendMBeans, boolean sendLogs, int maxAgeInDays, int maxFiles) throws Exception {
        MBeanServerConnection mbeanServer = null;
        Exception connectEx = null;
        Exception mbeanEx = null;
        TreeSet<String> mbeanSuccess = new TreeSet<String>();
        TreeSet<String> mbeanProblems = new TreeSet<String>();
        Exception logEx = null;
        TreeSet<String> logSuccess = new TreeSet<String>();
        TreeSet<String> logProblems = new TreeSet<String>();
        // Starts as this JVM's name inside the server manager, or "" elsewhere until the remote
        // server manager's name is read.
        String localJVM = isInServerManager ? JVM_NAME : "";
        JMXConnector connector = null;
        try {
            // Inside the server manager the local MBean server is the server manager's own, so no
            // connector is opened and none is closed later.
            if (isInServerManager) {
                mbeanServer = MBeanRegistry.getMBeanServer();
            } else {
                try {
                    connector = getServerManagerJMXConnector();
                    mbeanServer = connector.getMBeanServerConnection();
                } catch (Exception ex) {
                    connectEx = ex;
                    logger.error("Failed to obtain JMX connection to server manager", ex);
                }
            }
            if (mbeanServer != null) {
                if (!isInServerManager) {
                    try {
                        // The remote runtime name replaces "" so the fallback check can see
                        // whether the server manager JVM itself succeeded; on failure it stays ""
                        // and the local send always runs.
                        localJVM = (String) mbeanServer.getAttribute(new ObjectName("java.lang:type=Runtime"), "Name");
                    } catch (Exception ex) {
                        logger.error("Failed to get server manager JVM name", ex);
                    }
                }
                if (sendMBeans) {
                    try {
                        // Results map each target's key to its return value or to the Throwable it
                        // raised; collateResults splits them into the success and problem sets.
                        Map<String, Object> results = deliverer.sendMBeansForCluster(mbeanServer);
                        collateResults(results, mbeanSuccess, mbeanProblems,
                                "Sending MBeans for cluster invoked successfully",
                                "Some failures occurred in sending MBeans for cluster");
                    } catch (Exception ex) {
                        mbeanEx = ex;
                        logger.error("Failed to send MBeans for cluster", ex);
                    }
                }
                if (sendLogs) {
                    try {
                        Map<String, Object> results = deliverer.sendLogsForCluster(mbeanServer, maxAgeInDays, maxFiles);
                        collateResults(results, logSuccess, logProblems,
                                "Sending of logs for cluster invoked successfully",
                                "Some failures occurred in sending logs for cluster");
                    } catch (Exception ex) {
                        logEx = ex;
                        logger.error("Failed to send logs for cluster", ex);
                    }
                }
            }
        } finally {
            // Closes only a connector opened here; a close failure is logged as a warning and does
            // not mask the outcome.
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException ex) {
                    logger.warn("Could not close JMX connection to server manager!", ex);
                }
            }
        }
        // Local sending repeats only what did not already succeed for localJVM; e.g. results
        // {"123@hostA": ok} with localJVM "123@hostA" skip the local MBean send. Without a
        // connection both success sets are empty, so everything requested is sent locally.
        boolean sendMBeansLocally = sendMBeans && !mbeanSuccess.contains(localJVM);
        boolean sendLogsLocally = sendLogs && !logSuccess.contains(localJVM);
        Exception localEx = null;
        if (sendMBeansLocally || sendLogsLocally) {
            try {
                sendLocalFilesToSupport(deliverer, sendMBeansLocally, sendLogsLocally, maxAgeInDays, maxFiles);
            } catch (Exception ex) {
                localEx = ex;
            }
        }
        // Messages are added in a fixed order: connection, call failures, per-target problems,
        // then the local failure.
        ArrayList<String> messages = new ArrayList<String>();
        if (connectEx != null) {
            messages.add(RESOURCE.getString("79"));
        }
        if ((mbeanEx != null) && (logEx != null)) {
            messages.add(RESOURCE.getString("81"));
        } else if (mbeanEx != null) {
            messages.add(RESOURCE.getString("82"));
        } else if (logEx != null) {
            messages.add(RESOURCE.getString("84"));
        }
        if (!mbeanProblems.isEmpty()) {
            messages.add(MBeanUtilities.formatMessage(RESOURCE.getString("83"), mbeanProblems));
        }
        if (!logProblems.isEmpty()) {
            messages.add(MBeanUtilities.formatMessage(RESOURCE.getString("85"), logProblems));
        }
        if (localEx != null) {
            messages.add(localEx.getMessage());
        }
        // addCauseMsg is false because the local failure's message, already carrying its own cause
        // text, was added above; localEx becomes the cause of the thrown Exception.
        throwCollatedExceptionIfApprop(messages, localEx, false);
    }

    // Tries MBeans and logs independently so one failure does not prevent the other; nothing is
    // thrown when both succeed or neither is requested.
    private void sendLocalFilesToSupport(Deliverer deliverer, boolean sendMBeans, boolean sendLogs, int maxAgeInDays, int maxFiles) throws Exception {
        Exception mbeanEx = null;
        if (sendMBeans) {
            try {
                deliverer.sendLocalMBeans();
                logger.info("Sending of local MBeans invoked successfully");
            } catch (Exception ex) {
                mbeanEx = ex;
                logger.error("Failed to send local MBeans", ex);
            }
        }
        Exception logEx = null;
        if (sendLogs) {
            try {
                deliverer.sendLocalLogs(maxAgeInDays, maxFiles);
                logger.info("Sending of local logs invoked successfully");
            } catch (Exception ex) {
                logEx = ex;
                logger.error("Failed to send local logs", ex);
            }
        }
        ArrayList<String> messages = new ArrayList<String>();
        if ((mbeanEx != null) && (logEx != null)) {
            messages.add(RESOURCE.getString("76"));
        } else if (mbeanEx != null) {
            messages.add(RESOURCE.getString("78"));
        } else if (logEx != null) {
            messages.add(RESOURCE.getString("77"));
        }
        // The log exception is preferred as cause when both failed; its deepest cause message is
        // appended to the collated text.
        throwCollatedExceptionIfApprop(messages, (logEx != null) ? logEx : mbeanEx, true);
    }

    // Hides the delivery channel: the cluster methods run an operation in every server manager
    // over the given connection, the local methods act only in this JVM.
    private static abstract class Deliverer {
        /**
         * Support call number used in every dump and log request, and in email subjects.
         */
        final long callNumber;

        Deliverer(long callNumber) {
            this.callNumber = callNumber;
        }

        abstract Map<String, Object> sendMBeansForCluster(MBeanServerConnection mbeanServer) throws Exception;

        abstract Map<String, Object> sendLogsForCluster(MBeanServerConnection mbeanServer, int maxAgeInDays, int maxFiles) throws Exception;

        /**
         * In a server manager that has the method-server proxy registered, the dump covers the
         * whole cluster node through that proxy; anywhere else only this JVM's MBeans are sent.
         */
        final void sendLocalMBeans() throws Exception {
            if (isInServerManager && MBeanRegistry.getMBeanServer().isRegistered(METHOD_SERVER_MPROXY_OBJECT_NAME)) {
                sendAllMBeansForClusterNode();
            } else {
                sendAllLocalMBeans();
            }
        }

        abstract void sendAllLocalMBeans() throws Exception;

        abstract void sendAllMBeansForClusterNode() throws Exception;

        abstract void sendLocalLogs(int maxAgeInDays, int maxFiles) throws Exception;
    }

    @SuppressWarnings({"deprecation"})
    private final class EmailDeliverer extends Deliverer {
        // Not final: may be null on construction and is filled in by getEmailer on first use.
        private Emailer emailer;
        private final String toAddresses;

        EmailDeliverer(long callNumber, Emailer emailer, String toAddresses) {
            super(callNumber);
            this.emailer = emailer;
            this.toAddresses = toAddresses;
        }

        @Override
        Map<String, Object> sendMBeansForCluster(MBeanServerConnection mbeanServer) throws Exception {
            String emailSubject = getMBeanDumpEmailSubject(callNumber);
            //noinspection unchecked
            return (Map<String, Object>) mbeanServer.invoke(METHOD_SERVER_MPROXY_OBJECT_NAME, "invokeInAllServerManagers",
                    new Object[]{
                            METHOD_SERVER_MPROXY_OBJECT_NAME,
                            "emailAllMBeansForClusterNode",
                            new Object[]{toAddresses, emailSubject},
                            new String[]{stringClassName, stringClassName}
                    },
                    invokeSignature);
        }

        @Override
        Map<String, Object> sendLogsForCluster(MBeanServerConnection mbeanServer, int maxAgeInDays, int maxFiles) throws Exception {
            String emailSubject = getLogsDirEmailSubject(callNumber);
            //noinspection unchecked
            return (Map<String, Object>) mbeanServer.invoke(METHOD_SERVER_MPROXY_OBJECT_NAME, "invokeInAllServerManagers",
                    new Object[]{
                            EMAILER_OBJECT_NAME,
                            "emailLogsDirs",
                            new Object[]{toAddresses, emailSubject, true, maxAgeInDays, maxFiles, null},
                            new String[]{stringClassName, stringClassName, "boolean", "int", "int", stringClassName}},
                    invokeSignature);
        }

        @Override
        void sendAllLocalMBeans() throws Exception {
            // Emails a dump of this JVM's MBeans through the local Dumper, which must exist or
            // getInstance throws.
            Dumper.getInstance(TechSupport.this, true).emailAllMBeans(getEmailer(), toAddresses, getMBeanDumpEmailSubject(callNumber), true);
        }

        @Override
        void sendAllMBeansForClusterNode() throws Exception {
            // Runs the proxy's node-wide dump directly on the in-process MBean server, as
            // sendLocalMBeans only calls this inside the server manager.
            MBeanRegistry.getMBeanServer().invoke(METHOD_SERVER_MPROXY_OBJECT_NAME,
                    "emailAllMBeansForClusterNode", new Object[]{toAddresses, getMBeanDumpEmailSubject(callNumber)},
                    new String[]{stringClassName, stringClassName});
        }

        @Override
        void sendLocalLogs(int maxAgeInDays, int maxFiles) throws Exception {
            getEmailer().emailLogsDirs(toAddresses, getLogsDirEmailSubject(callNumber), true, maxAgeInDays, maxFiles, null);
        }

        // Lazy fetch, so callers without extra recipients need no Emailer until something is
        // actually emailed; failure to find one throws.
        private Emailer getEmailer() {
            if (emailer == null) {
                emailer = Emailer.getInstance(TechSupport.this, true);
            }
            return emailer;
        }
    }

    private final class TransportDeliverer extends Deliverer {
        private final String description;

        TransportDeliverer(long callNumber, String description) {
            super(callNumber);
            this.description = description;
        }

        @Override
        Map<String, Object> sendMBeansForCluster(MBeanServerConnection mbeanServer) throws Exception {
            //noinspection unchecked
            return (Map<String, Object>) mbeanServer.invoke(METHOD_SERVER_MPROXY_OBJECT_NAME, "invokeInAllServerManagers",
                    new Object[]{
                            METHOD_SERVER_MPROXY_OBJECT_NAME,
                            "sendAllMBeansForClusterNodeToSuppport",
                            new Object[]{callNumber, description},
                            new String[]{"long", stringClassName}
                    },
                    invokeSignature);
        }

        @Override
        Map<String, Object> sendLogsForCluster(MBeanServerConnection mbeanServer, int maxAgeInDays, int maxFiles) throws Exception {
            //noinspection unchecked
            return (Map<String, Object>) mbeanServer.invoke(METHOD_SERVER_MPROXY_OBJECT_NAME, "invokeInAllServerManagers",
                    new Object[]{
                            DUMPER_OBJECT_NAME,
                            "sendLogsDirsToSupport",
                            new Object[]{callNumber, description, maxAgeInDays, maxFiles, null},
                            new String[]{"long", stringClassName, "int", "int", stringClassName}},
                    invokeSignature);
        }

        @Override
        void sendAllLocalMBeans() throws Exception {
            // Sends this JVM's MBeans through the local Dumper.
            Dumper.getInstance(TechSupport.this, true).sendAllMBeansToSupport(callNumber, description);
        }

        @Override
        void sendAllMBeansForClusterNode() throws Exception {
            MBeanRegistry.getMBeanServer().invoke(METHOD_SERVER_MPROXY_OBJECT_NAME,
                    "sendAllMBeansForClusterNodeToSuppport", new Object[]{callNumber, description},
                    new String[]{"long", stringClassName});
        }

        @Override
        void sendLocalLogs(int maxAgeInDays, int maxFiles) throws Exception {
            // Same Dumper operation as in the cluster call, run only in this JVM.
            Dumper.getInstance(TechSupport.this, true).sendLogsDirsToSupport(callNumber, description, maxAgeInDays, maxFiles, null);
        }
    }

    // Mutates the caller's sets; TreeSet keeps the names sorted for the log line and lets the
    // fallback test a name with contains.
    private void collateResults(Map<String, Object> results, TreeSet<String> success, TreeSet<String> failure,
                                String successMsg, String failureMsg) {
        for (Map.Entry<String, Object> entry : results.entrySet()) {
            (entry.getValue() instanceof Throwable ? failure : success).add(entry.getKey());
        }
        if (failure.isEmpty()) {
            logger.info(successMsg + "; successes: " + success);
        } else {
            logger.error(failureMsg + "; results: " + results);
        }
    }

    // Returns normally when messages is empty; otherwise throws one Exception whose text joins the
    // messages with "; ". With addCauseMsg the deepest non-null message in the cause chain is
    // appended after " -- "; e.g. messages ["A","B"] and an exception "x" caused by "y" give "A; B
    // -- y".
    private static void throwCollatedExceptionIfApprop(Collection<String> messages, Throwable exception, boolean addCauseMsg) throws Exception {
        if (!messages.isEmpty()) {
            StringBuilder msgSB = new StringBuilder();
            boolean first = true;
            for (String message : messages) {
                if (first) {
                    first = false;
                } else {
                    msgSB.append("; ");
                }
                msgSB.append(message);
            }
            if (addCauseMsg && (exception != null)) {
                String finalCauseMsg = exception.getMessage();
                Throwable cause;
                Throwable curr = exception;
                // Keeps the last non-null message found while walking down the chain, so a null
                // message deeper down does not erase an earlier one.
                while ((cause = curr.getCause()) != null) {
                    String causeMsg = cause.getMessage();
                    if (causeMsg != null) {
                        finalCauseMsg = causeMsg;
                    }
                    curr = cause;
                }
                if (finalCauseMsg != null) {
                    msgSB.append(" -- ");
                    msgSB.append(finalCauseMsg);
                }
            }
            String logMsg = msgSB.toString();
            // The given exception, when present, is kept as the cause so its stack trace is not
            // lost.
            throw (exception != null) ? new Exception(logMsg, exception) : new Exception(logMsg);
        }
    }

    private JMXConnector getServerManagerJMXConnector() throws Exception {
        // The caller must close the returned connector; sendClusterFilesToSupport does so in its
        // finally block.
        return JMXConnectorFactory.connect(defaultServerManagerJmxUrl);
    }

    // E.g. call number 1234567 gives "C1234567".
    private static String getLogsDirEmailSubject(long callNumber) {
        return "C" + callNumber;
    }

    // E.g. call number 1234567 gives "C1234567 - MBean Dump".
    private static String getMBeanDumpEmailSubject(long callNumber) {
        return "C" + callNumber + " - MBean Dump";
    }

    // Any failure yields null and is logged at debug level, except VirtualMachineError, which is
    // rethrown.
    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable ex) {
            if (ex instanceof VirtualMachineError) {
                throw (VirtualMachineError) ex;
            }
            LogR.getLogger(CLASSNAME).debug("Could not load class: " + className, ex);
        }
        return null;
    }

    // Reads the public static ServerFlag field; a null class, a missing field or a null value (its
    // unboxing fails) all yield false.
    private static boolean inServer(Class clazz) {
        if (clazz == null) {
            return false;
        }
        try {
            return (Boolean) clazz.getField("ServerFlag").get(null);
        } catch (VirtualMachineError ex) {
            throw ex;
        } catch (Throwable ex) {
            LogR.getLogger(CLASSNAME).debug("Could not access ServerFlag field of: " + clazz.getName(), ex);
        }
        return false;
    }

    // Combines a fixed domain with the key properties rendered by MBeanRegistry.getPropString.
    private static ObjectName getObjectName(String[][] props) throws MalformedObjectNameException {
        return new ObjectName("com.lorlevik" + ":" + MBeanRegistry.getPropString(props));
    }

    private final Logger logger = LogR.getLogger(CLASSNAME);
    // Lower bound applied by validateCallNumber; settable through the MBean attribute.
    private long minCallNumber = 1000000L;
    // Configured primary recipient for the email path, read from "<class name>.emailAddress" with
    // a built-in fallback.
    private String emailAddress = MBeanUtilities.getProperties().getProperty(TechSupport.class.getName() + ".emailAddress", "support@vendor.example");
    // Volatile so a value set through the MBean is seen by threads running the send operations.
    private volatile int maxAgeInDaysOfLogsToSend = 15;
    private volatile int maxAgeInDaysOfLogsToEmail = 3;
    private static final MBeanLookupSupport<TechSupport> lookupSupport;
}
