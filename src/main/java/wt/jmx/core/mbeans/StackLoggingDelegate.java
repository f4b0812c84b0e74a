/*
 * Notification handler delegate that also serves as its own factory. It logs
 * MBeanUtilities.getFullStackTraceAsString() for each non-null notification. setOwnerMBean takes
 * the logger name and level from an owning NotificationHandler. Otherwise, a dedicated
 * ".stacktraces" logger at INFO is used.
 */
package wt.jmx.core.mbeans;

import javax.management.Notification;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

public final class StackLoggingDelegate implements NotificationHandlerDelegateFactory, NotificationHandlerDelegate {

    public StackLoggingDelegate() { }

    @Override
    public void setOwnerMBean(BaseObjectNamed ownerMBean) {
        String loggerName = null;
        String logAsLevel = null;
        if (ownerMBean instanceof NotificationHandler) {
            NotificationHandler notificationHandler = (NotificationHandler)ownerMBean;
            loggerName = notificationHandler.getLogger();
            logAsLevel = notificationHandler.getLogAsLevel();
        }
        setLoggerAndLevel(loggerName, logAsLevel);
    }

    private void setLoggerAndLevel(String loggerName, String logAsLevel) {
        // Level.toLevel returns INFO for a null or unrecognized name.
        this.logAsLevel = Level.toLevel(logAsLevel, Level.INFO);
        if (loggerName != null) { logger = LogR.getLogger(loggerName); }
        else {
            logger = LogR.getLogger(StackLoggingDelegate.class.getName() + ".stacktraces");
            // Only this default logger gets its threshold set to the chosen level; an owner-named
            // logger keeps its configured level.
            logger.setLevel(this.logAsLevel);
        }
    }

    @Override
    public NotificationHandlerDelegate getDelegate() { return this; }

    @Override
    public boolean preHandleNotification(NotificationHandlerMBean owner, ObjectName sender, Notification notification,
        boolean doNotifyHandlers) {
        if (notification != null) {
            // Covers use before setOwnerMBean was ever called.
            if (logger == null) { setLoggerAndLevel(null, null); }
            if (logger.isEnabledFor(logAsLevel)) {
                logger.log(logAsLevel, MBeanUtilities.getFullStackTraceAsString());
            }
        }
        // Passes the flag through unchanged; logging never alters whether handlers run.
        return doNotifyHandlers;
    }

    @Override
    public void postHandleNotification() { }

    private Logger logger;
    private Level logAsLevel;
}
