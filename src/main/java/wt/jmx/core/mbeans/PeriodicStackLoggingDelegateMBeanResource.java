/*
 * Base bundle of the descriptive text for the stack-logging MBean and its attributes, operations
 * and parameters. A locale bundle that lacks a key falls back to these values through the standard
 * ResourceBundle parent chain, so every text the MBean shows comes from here unless a locale
 * bundle overrides it.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class PeriodicStackLoggingDelegateMBeanResource extends ListResourceBundle
{
 /**
  * Each key is the interface name or a method name ending in __descr; setter keys also carry the
  * parameter type, and __param_0__name keys name the first parameter. Getters and setters repeat
  * the same text because each accessor is described on its own.
  */
 static final Object[][] contents=
  {
   {"PeriodicStackLoggingDelegateMBean__descr", "NotificationHandlerDelegateFactory that enters and exits a periodic full stack tracing mode based on notifications received."},

   {"enterStackTracingMode__descr", "Forcibly enter stack tracing mode."},
   {"exitStackTracingMode__descr", "Forcibly exit stack tracing mode."},
   {"getName__descr", "Name of this MBean"},
   {"getStackTraceIntervalSeconds__descr", "Interval at which full stack trace will be logged when in stack tracing mode; non-positive values disable this mode; value shared by all instances"},
   {"getStartTracingNotificationTypes__descr", "Types of notification upon which stack tracing mode should be entered; a null or empty value matches no notifications"},
   {"getStopTracingNotificationTypes__descr", "Types of notification upon which stack tracing mode should be exited; only checked where the notification type does not match StartTracingNotificationTypes; a null or empty value matches no notifications"},
   {"isInStackTracingMode__descr", "Whether currently in stack tracing mode"},
   {"setStackTraceIntervalSeconds__int__descr", "Interval at which full stack trace will be logged when in stack tracing mode; non-positive values disable this mode; value shared by all instances"},
   {"setStackTraceIntervalSeconds__int__param_0__name", "stackTraceIntervalSeconds"},
   {"setStartTracingNotificationTypes__java_lang_String__descr", "Types of notification upon which stack tracing mode should be entered; a null or empty value matches no notifications"},
   {"setStartTracingNotificationTypes__java_lang_String__param_0__name", "startTracingNotificationTypes"},
   {"setStopTracingNotificationTypes__java_lang_String__descr", "Types of notification upon which stack tracing mode should be exited; only checked where the notification type does not match StartTracingNotificationTypes; a null or empty value matches no notifications"},
   {"setStopTracingNotificationTypes__java_lang_String__param_0__name", "stopTracingNotificationTypes"},
  };
 @Override
 public Object[][] getContents() {return contents;}
}
