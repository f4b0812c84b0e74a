package wt.servlet;

import javax.management.Notification;
import javax.management.ObjectName;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.MBeanLoader;
import wt.jmx.core.mbeans.NotificationHandlerDelegate;
import wt.jmx.core.mbeans.NotificationHandlerDelegateFactory;
import wt.jmx.core.mbeans.NotificationHandlerMBean;
import wt.log4j.LogR;

/**
 * "Before-and-after" delegate for instrumenting notification
 * processing with a captured request set.
 *
 * This class starts capturing running request associated with
 * the specific <code>ServletRequestMonitor</code> associated with
 * the root <code>SelfAwareMBean</code> associated with the
 * <code>NotificationHandlerMBean</code> whose handling of a
 * notification is wrapped by this delegate. The delegate also ensures
 * that the monitor releases the captured request set when the
 * associated notification has been processed.
 */
public class RequestCaptureDelegate implements NotificationHandlerDelegate {

	/**
	 * The instance holds state between pre- and post-handling, so each handling needs its own
	 * instance, as Factory supplies.
	 */
	public RequestCaptureDelegate() {}

	/**
	 * Starts capturing running request associated with
	 * the specific <code>ServletRequestMonitor</code> associated with
	 * the root <code>SelfAwareMBean</code> associated with the
	 * indicated <code>NotificationHandlerMBean</code>.
	 *
	 * @param mbean the notification handler MBean
	 * @param source message source
	 * @param message the notification
	 * @param proceed whether handling notification should normally proceed
	 *
	 * @return <code>true</code> if proceed
	 */
	@Override
	public boolean preHandleNotification(NotificationHandlerMBean mbean, ObjectName source,
			Notification message, boolean proceed) {
		// When handling is already vetoed, no capture is started and the veto passes on.
		if (!proceed) {
			return false;
		}
		try {
			// A handler that is not a SelfAwareMBean fails this cast; the exception is logged
			// below.
			SelfAwareMBean ownerMBean = (SelfAwareMBean) mbean;
			MBeanLoader loader = MBeanLoader.getRootLoader(ownerMBean);
			String monitorName = MBeanRegistry.getPostfixedObjectNameString
					(loader.getBaseObjectName(), ServletRequestMonitor.OBJECT_NAME_POSTFIX);

			servletRequestMonitorObjectName = new ObjectName(monitorName);
			Long captureSetId = (Long) MBeanRegistry.getMBeanServer().invoke
					(servletRequestMonitorObjectName, "captureActiveRequests", null, null);
			requestSetId = captureSetId.longValue();
		} catch (Exception e) {
			LogR.getLogger(RequestCaptureDelegate.class.getName()).error
					("Error in preHandleNotification", e);
		}
		// Capture failures never block handling; requestSetId then stays -1 and
		// postHandleNotification skips the release.
		return true;
	}

	@Override
	public void postHandleNotification() {
		// ensure captured request set is disposed of
		if (servletRequestMonitorObjectName == null) {
			return;
		}
		// -1 means no request set was captured, so there is nothing to release.
		if (requestSetId == -1) {
			return;
		}
		// The monitor may have been unregistered while the notification was handled; the release
		// is skipped then.
		if (MBeanRegistry.isObjectNameRegistered(servletRequestMonitorObjectName)) {
			try {
				MBeanRegistry.getMBeanServer().invoke
						(servletRequestMonitorObjectName, "releaseCapturedRequestSet",
						new Object[] { Long.valueOf(requestSetId) },
						new String[] { "long" });
			} catch (Exception e) {
				LogR.getLogger(RequestCaptureDelegate.class.getName()).error
						("Could not release captured request set in postHandleNotification", e);
			}
		}
	}

	protected ObjectName getServletRequestMonitorObjectName() {
		return servletRequestMonitorObjectName;
	}

	protected long getRequestSetId() {
		return requestSetId;
	}
	
	private ObjectName servletRequestMonitorObjectName;
	private long requestSetId = -1;

	public static class Factory implements NotificationHandlerDelegateFactory {

		@Override
		public NotificationHandlerDelegate getDelegate() {
			return new RequestCaptureDelegate();
		}

		/**
		 * The owner is ignored because the monitor is found from the MBean passed to
		 * preHandleNotification.
		 */
		@Override
		public void setOwnerMBean(BaseObjectNamed ownerMBean) {
			// nothing to do
		}

	}

}
