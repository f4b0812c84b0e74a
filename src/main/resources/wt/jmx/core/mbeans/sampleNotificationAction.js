// Sample (default) script of a NotificationScriptAction. A script defines the functions of
// wt.jmx.core.mbeans.NotificationHandlerDelegate (or a getDelegate() function returning an object
// that has them), and optionally setOwnerMBean(ownerMBean). Replace it with the assignScript or
// addScriptFileRef operations. print() writes to the log4j logger
// wt.jmx.core.mbeans.ScriptActionDelegateFactory.script.stdout.

// Called before the NotificationHandler logs and e-mails a notification (notification is null
// for a preview); returning false vetoes the handling.
function preHandleNotification(handler, targetObjectName, notification, handle) {
  if (notification != null)
    print(handler.getName() + ": " + notification.getType() + " from " + targetObjectName);
  return handle;
}

// Called after the notification has been handled (or vetoed).
function postHandleNotification() {
}
