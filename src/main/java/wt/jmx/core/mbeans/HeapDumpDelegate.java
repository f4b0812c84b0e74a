/*
 * Writes heap dumps to .hprof files and can upload a dump through the support transport. It also
 * acts as a notification handler delegate that dumps the heap on each non-null notification.
 * dumpHeap picks the directory from an explicit setting, or else Dumper's reported path, or else
 * heapDumps under the base directory. It then builds a unique filename and dumps under a lock
 * shared by every instance. The base directory comes from the wt.home property, then user.dir,
 * then ".".
 */
package wt.jmx.core.mbeans;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.log4j.LogR;
import wt.util.JvmIdUtils;

/**
 * Dumps heap to file.
 */

public class HeapDumpDelegate extends SelfAwareMBean
        implements HeapDumpDelegateMBean, NotificationHandlerDelegateFactory,
                   NotificationHandlerDelegate {

    private static final String CLASSNAME = HeapDumpDelegate.class.getName();
    /**
     * Shared by all instances, so the sequence suffix increases across every dumper in the JVM.
     */
    private static final AtomicLong dumpCount = new AtomicLong();
    /**
     * A static lock, so dumps started from any instance run one at a time.
     */
    private static final Object heapDumpLock = new Object();
    private final String name;
    private final String baseDirString;
    private final File baseDir;
    /**
     * Null means the default is recomputed on every read, so a change in Dumper's path takes
     * effect.
     */
    private volatile File dumpDir;
    private volatile String baseFilename = "heapDump";
    private volatile boolean liveRefsOnly = true;

    public HeapDumpDelegate() throws NotCompliantMBeanException {
        this("HeapDumper");
    }

    public HeapDumpDelegate(final String name)
            throws NotCompliantMBeanException {
        super(HeapDumpDelegateMBean.class);
        this.name = name;
        final Properties properties = MBeanUtilities.getProperties();

        baseDirString = properties.getProperty(
                "wt.home",
                properties.getProperty("user.dir", "."));
        baseDir = new File(baseDirString);
    }

    public String[][] getObjectNameSuffix() {
        return new String[][] {
                {"wt.delegateFactoryName", name},
        };
    }

    public String getName() {
        return name;
    }

    public String getBaseDir() {
        return baseDir.toString();
    }

    public String getDumpDir() {
        String dd = getDumpDirAsFile().toString();
        // A path prefix test on whole path components. Example: base /opt/w and dump dir
        // /opt/w/heapDumps give heapDumps.
        if (dd.startsWith(baseDirString)
                && (dd.length() == baseDirString.length()
                    || baseDirString.endsWith(File.separator)
                    || dd.startsWith(File.separator, baseDirString.length()))) {
            // Drops the base prefix so that the value shown is relative to getBaseDir.
            dd = dd.substring(baseDirString.length());
            // Removes the separator left behind when the base path had no trailing separator.
            if (dd.startsWith(File.separator)) {
                dd = dd.substring(1);
            }
        }
        // Separators are shown as '/' regardless of platform, which matches what setDumpDir
        // accepts.
        return dd.replace(File.separatorChar, '/');
    }

    private File getDumpDirAsFile() {
        final File dd = dumpDir;
        if (dd != null) {
            return dd;
        }
        return computeDefaultDumpDir();
    }

    private File computeDefaultDumpDir() {
        String dumpDirName;
        try {
            // Any failure other than a VirtualMachineError is treated as no configured path, so
            // the default heapDumps directory is used.
            dumpDirName = Dumper.getHeapDumpPathStatic();
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable t) {
            dumpDirName = null;
        }

        return dumpDirName != null
                ? new File(dumpDirName)
                : new File(baseDir, "heapDumps");
    }

    public void setDumpDir(final String dumpDirPath) {
        final String platformDumpDirPath =
                dumpDirPath.replace('/', File.separatorChar);
        final File dd = new File(platformDumpDirPath);
        // Relative paths are resolved against the base directory; for example, "dumps/a" becomes
        // baseDir/dumps/a.
        if (dd.isAbsolute()) {
            dumpDir = dd;
        } else {
            dumpDir = new File(baseDir, platformDumpDirPath);
        }
    }

    public String getBaseFilename() {
        return baseFilename;
    }

    public void setBaseFilename(final String baseFilename) {
        this.baseFilename = baseFilename;
    }

    public boolean isLiveRefsOnly() {
        return liveRefsOnly;
    }

    public void setLiveRefsOnly(final boolean liveRefsOnly) {
        this.liveRefsOnly = liveRefsOnly;
    }

    public String dumpHeap()
            throws InstanceNotFoundException, MBeanException,
                   ReflectionException {
        // The lock is held across directory creation, naming and dumping, so concurrent requests
        // produce separate complete files.
        synchronized (heapDumpLock) {
            final File dumpDir = getDumpDirAsFile();
            dumpDir.mkdirs();
            // Produces names such as heapDump-host-jvmid-yyMMddHHmm-N.hprof.
            final String dumpPath = new File(dumpDir,
                                             baseFilename + '-' + getUniquifyingString() + ".hprof").toString();
            Dumper.dumpHeapStatic(dumpPath, liveRefsOnly);
            return dumpPath;
        }
    }

    public String sendHeapDumpToSupport(
            final long callNumber,
            final String description)
            throws Exception {
        // The dump is taken first, and any dump failure propagates before anything is uploaded.
        final String dumpPath = dumpHeap();

        final Map basicAttributes =
                Transport.createAttributes(callNumber, description);
        // Ask the support transport to keep the uploaded filename unique.
        basicAttributes.put("AssertUniqueFilename", "true");
        TransportFactory.getSupportTransport()
                .sendFile(basicAttributes, dumpPath);

        return dumpPath;
    }

    public NotificationHandlerDelegate getDelegate() {
        // This object is both the delegate factory and the delegate it returns.
        return this;
    }

    public boolean preHandleNotification(
            final NotificationHandlerMBean notificationHandlerMBean,
            final ObjectName listenerObjectName, final Notification notification,
            final boolean send) {
        if (notification != null) {
            try {
                dumpHeap();
            } catch (Exception ex) {
                // The failure is logged rather than thrown, so notification handling continues
                // without a dump.
                LogR.getLogger(CLASSNAME).error("Failed to dump heap", ex);
            }
        }

        // The caller's send decision is passed through unchanged.
        return send;
    }

    public void postHandleNotification() {
    }

    /**
     * Generates hostId-jvmid-date-sequence.
     *
     * @return uniquifying string
     */
    protected String getUniquifyingString() {
        final Date now = new Date();
        // The timestamp has minute resolution, so the counter is what tells apart several dumps
        // taken within the same minute.
        final String nowStr = new SimpleDateFormat("yyMMddHHmm").format(now);
        return JvmIdUtils.getJvmHost() + '-' + JvmIdUtils.getJvmId()
               + '-' + nowStr + '-' + dumpCount.incrementAndGet();
    }
}
