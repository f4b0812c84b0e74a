/*
 * Supplies NotificationHandlerDelegate instances built from a script, with a bundled sample script
 * as the default text. Each script delegate is wrapped so that errors thrown by the script are
 * logged instead of reaching the calling handler, and the script's stdout and stderr writers are
 * flushed after every call.
 */
package wt.jmx.core.mbeans;

import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.ObjectName;

import wt.log4j.jmx.LogWriter;

/** MBean implementation
  */
public final class NotificationScriptAction extends ScriptActionDelegateFactory<NotificationHandlerDelegate> implements NotificationScriptActionMBean, NotificationHandlerDelegateFactory {
	/**
	 * Loaded once at class initialisation from the classpath resource, then returned by
	 * getDefaultScriptString.
	 */
	final static private String SAMPLE_JAVASCRIPT_STRING = getScriptString("/wt/jmx/core/mbeans/sampleNotificationAction.js");

	public NotificationScriptAction() throws NotCompliantMBeanException {
		// Uses "NotificationScriptAction" as the default instance name.
		this("NotificationScriptAction");
	}
	public NotificationScriptAction(final String name) throws NotCompliantMBeanException {
		super(NotificationScriptActionMBean.class, name, NotificationHandlerDelegate.class);
	}

	String getDefaultScriptString() {
		return SAMPLE_JAVASCRIPT_STRING;
	}

	NotificationHandlerDelegate createDelegateWrapper(final NotificationHandlerDelegate delegate, final LogWriter stdoutWriter, final LogWriter stderrWriter) {
		return new DelegateWrapper(delegate, stdoutWriter, stderrWriter);
	}

	final private class DelegateWrapper implements NotificationHandlerDelegate {
		DelegateWrapper(final NotificationHandlerDelegate delegate, final LogWriter stdoutWriter, final LogWriter stderrWriter) {
			this.delegate = delegate;
			this.stdoutWriter = stdoutWriter;
			this.stderrWriter = stderrWriter;
		}

		/** {@inheritDoc} */
		public boolean preHandleNotification(final NotificationHandlerMBean bean, final ObjectName targetMBeanObjectName, final Notification notification, final boolean processNotification) {
			// Any Throwable from the script is logged; VirtualMachineError is rethrown, and
			// otherwise the caller's processNotification value is returned unchanged, so a failing
			// script neither blocks nor forces processing.
			try {
				return delegate.preHandleNotification(bean, targetMBeanObjectName, notification, processNotification);
			}
			catch (final Throwable ex) {
				issueLogger.error("Error in preHandleNotification() for " + getName(), ex);
				if (ex instanceof VirtualMachineError) {
					throw (VirtualMachineError) ex;
				}
				return processNotification;
			}
			finally{
				// Flushing in finally makes script output visible whether the call succeeded,
				// failed or rethrew.
				internalFlush(stdoutWriter, stderrWriter);
			}
		}
		/** {@inheritDoc} */
		public void postHandleNotification() {
			try {
				// Failures are logged and swallowed the same way, except VirtualMachineError,
				// which is rethrown.
				delegate.postHandleNotification();
			}
			catch (final Throwable ex) {
				issueLogger.error("Error in postHandleNotification() for " + getName(), ex);
				if (ex instanceof VirtualMachineError) {
					throw (VirtualMachineError) ex;
				}
				return;
			}
			finally{
				internalFlush(stdoutWriter, stderrWriter);
			}
		}

		final private NotificationHandlerDelegate delegate;
		final private LogWriter stdoutWriter;
		final private LogWriter stderrWriter;
	}
}
