/*
 * Switches a shared periodic stack-logging task on and off as notifications pass through a
 * notification handler that uses this object as its delegate, and lets operators do the same by
 * hand through the MBean operations. preHandleNotification checks each notification type against
 * the start types first and against the stop types only otherwise. Each start raises a static
 * count and each stop lowers it, so the task runs while any start is still unmatched. The count
 * and the task are static and shared by every instance, and all changes to them happen while
 * holding the lock on stackTraceTask.
 */
package wt.jmx.core.mbeans;

import java.util.HashSet;
import java.util.Set;

import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;

/**
 * Enters and exits stack tracing mode based on notifications received.
 * Stack traces are logged by the logger associated with this class.
 */
public final class PeriodicStackLoggingDelegate extends SelfAwareMBean implements PeriodicStackLoggingDelegateMBean,
                                                                                  NotificationHandlerDelegateFactory, NotificationHandlerDelegate
{
 static final Logger logger = LogR.getLogger(PeriodicStackLoggingDelegate.class.getName());

 static final int DEFAULT_TASK_INTERVAL = 15;
 /**
  * One task serves every delegate, so the interval and the running state are global; createTask
  * hands the support class a new StackTraceTask each time it asks for one.
  */
 static final PeriodicTaskSupport stackTraceTask = new PeriodicTaskSupport("Periodic-Stack-Logger", true, DEFAULT_TASK_INTERVAL, 0)
 {
  // PeriodicTaskSupport
  @Override
  protected final Runnable createTask() {return new StackTraceTask();}
 };
 /**
  * Starts not yet matched by a stop; read and written only inside synchronized (stackTraceTask).
  */
 private static int stackTraceTaskStartedCount;

 public PeriodicStackLoggingDelegate() throws NotCompliantMBeanException
 {this("PeriodicStackLogger");}

 public PeriodicStackLoggingDelegate(String name) throws NotCompliantMBeanException
 {
  super(PeriodicStackLoggingDelegateMBean.class);
  this.name = name;
 }

 // SelfAwareMBean
 @Override
 public String[][] getObjectNameSuffix() {return new String[][]{{"wt.delegateFactoryName", name}};}

 @Override
 protected void onInit()
 {
  super.onInit();

  // A null level means the logger inherits one; pinning INFO keeps isInfoEnabled true, and traces
  // flowing, unless a level was set explicitly.
  if (logger.getLevel()==null)
   logger.setLevel(Level.INFO);
 }

 // PeriodicStackLoggingDelegateMBean
 @Override
 public String getName() {return name;}

 @Override
 public boolean isInStackTracingMode()
 {synchronized (stackTraceTask) {return stackTraceTaskStartedCount>0;}}

 /**
  * A non-positive value disables stack tracing.
  * A value for stack tracing is shared by all instances.
  */
 @Override
 public int getStackTraceIntervalSeconds() {return stackTraceTask.getTaskIntervalSeconds();}

 /**
  * A non-positive value disables stack tracing.
  * A value for stack tracing is shared by all instances.
  */
 @Override
 public void setStackTraceIntervalSeconds(int intervalSeconds) {stackTraceTask.setTaskIntervalSeconds(intervalSeconds);}

 @Override
 public String getStartTracingNotificationTypes() {return startNotifTypes.typesString;}

 /**
  * The setters swap in a whole new NotifTypes through a volatile field, so a notification thread
  * sees either the old matcher or the new one, never a partly built one.
  */
 @Override
 public void setStartTracingNotificationTypes(String types) {startNotifTypes = new NotifTypes(types);}


 @Override
 public String getStopTracingNotificationTypes() {return stopNotifTypes.typesString;}

 @Override
 public void setStopTracingNotificationTypes(String types) {stopNotifTypes = new NotifTypes(types);}

 /**
  * A manual enter starts the task only when the count is zero; if notifications already raised it,
  * this call changes and logs nothing.
  */
 @Override
 public void enterStackTracingMode() {synchronized (stackTraceTask) {if (stackTraceTaskStartedCount==0) startStackTraceTask(null, null);}}

 /**
  * Unlike a notification stop, this drops the count straight to zero, ending tracing however many
  * starts are still outstanding.
  */
 @Override
 public void exitStackTracingMode()
 {synchronized (stackTraceTask) {stackTraceTaskStartedCount = 0; stackTraceTask.stop(); logStackTraceTaskStopped(null, null);}}

 // NotificationHandlerDelegateFactory
 @Override
 public NotificationHandlerDelegate getDelegate() {return this;}

 // NotificationHandlerDelegate
 @Override @SuppressWarnings("RedundantIfStatement")
 public boolean preHandleNotification(NotificationHandlerMBean bean, ObjectName name, Notification notification, boolean handled)
 {
  if (notification!=null)
  {
   final String type = notification.getType();

   // Start types win: a type in both lists only ever starts tracing.
   if (startNotifTypes.match(type))
    startStackTraceTask(name, type);
   else
   if (stopNotifTypes.match(type))
    stopStackTraceTask(name, type);
  }

  // The handled flag is passed back unchanged, so this delegate watches notifications without
  // changing whether they count as handled.
  return handled;
 }

 @Override
 public void postHandleNotification() {}

 private static void startStackTraceTask(ObjectName name, String type)
 {
  synchronized (stackTraceTask)
  {
   // Only the step up from zero starts the task. For example, two start notifications give a count
   // of 2 with one running task.
   if (stackTraceTaskStartedCount==0)
    stackTraceTask.start();
   stackTraceTaskStartedCount++;

   logStackTraceTaskStarted(name, type);
  }
 }

 private static void stopStackTraceTask(ObjectName name, String type)
 {
  synchronized (stackTraceTask)
  {
   // A stop with nothing outstanding is ignored, so the count never drops below zero.
   if (stackTraceTaskStartedCount>0)
   {
    stackTraceTaskStartedCount--;
    // Continuing the example, the first stop leaves 1 and the task running; the second reaches 0
    // and stops it.
    if (stackTraceTaskStartedCount==0)
     stackTraceTask.stop();

    logStackTraceTaskStopped(name, type);
   }
  }
 }

 private static final String loggerClassname = Logger.class.getName();

 private static void logStackTraceTaskStarted(ObjectName name, String type)
 {
  if (logger.isInfoEnabled())
  {
   // Null name and type mark a manual call; the count is read after the increment, so 1 means this
   // call started the task.
   final String message = (name==null && type==null)?
    "Periodic stack tracing manually initiated" :
    ((stackTraceTaskStartedCount==1)?
     "Periodic stack tracing initiated due to notification of type ":
     "Periodic stack tracing initiation incremented due to notification of type ")+type+
    " received from "+name;

   // The event is built by hand and passed straight to the appenders, with Logger's class name as
   // the caller class, instead of going through logger.info.
   final LoggingEvent loggingEvent = new LoggingEvent(loggerClassname, logger, Level.INFO, message, null);
   logger.callAppenders(loggingEvent);
  }
 }

 private static void logStackTraceTaskStopped(ObjectName name, String type)
 {
  if (logger.isInfoEnabled())
  {
   // Read after the decrement, a count above zero means other starts keep the task running.
   final String message = (name==null && type==null)?
    "Periodic stack tracing manually stopped" :
    ((stackTraceTaskStartedCount>0)?
     "Periodic stack tracing initiation decremented due to notification of type ":
     "Periodic stack tracing stopped due to notification of type ")+type+
    " received from "+name;

   final LoggingEvent loggingEvent = new LoggingEvent(loggerClassname, logger, Level.INFO, message, null);
   logger.callAppenders(loggingEvent);
  }
 }

 static final class StackTraceTask implements Runnable
 {
  @Override
  public final void run()
  {
   // Checked on every run, so raising the logger level silences output without stopping the task.
   if (logger.isInfoEnabled())
   {
    final LoggingEvent loggingEvent = new LoggingEvent(loggerClassname, logger, Level.INFO,
                                                       MBeanUtilities.getFullStackTraceAsString(), null);
    logger.callAppenders(loggingEvent);
   }
  }
 }

 /**
  * Parsed notification-type list: exact names in a set and prefixes in an array, both filled by
  * NotificationHandler.NotifFilter.getTokens.
  */
 static final class NotifTypes
 {
  final String typesString;
  private final Set<String> exactTypes;
  private final String[] typePrefixes;

  NotifTypes(String types)
  {
   typesString = types = MBeanUtilities.cleanupString(types, null);
   final Set<String> exact = MBeanUtilities.newHashSet(2, .75f);
   final Set<String> prefixes = new HashSet<String>();
   NotificationHandler.NotifFilter.getTokens(types, exact, prefixes);

   // Empty collections are kept as null so match can skip them; with both null, no type matches.
   exactTypes = exact.isEmpty()? null : exact;
   typePrefixes = prefixes.isEmpty()? null : prefixes.toArray(new String[prefixes.size()]);
  }

  boolean match(String type)
  {
   if (exactTypes!=null && exactTypes.contains(type)) return true;
   if (typePrefixes!=null)
    for (final String prefix : typePrefixes)
     if (type.startsWith(prefix)) return true;
   return false;
  }
 }

 private final String name;
 private volatile NotifTypes startNotifTypes = new NotifTypes("*");
 private volatile NotifTypes stopNotifTypes = new NotifTypes(null);
}
