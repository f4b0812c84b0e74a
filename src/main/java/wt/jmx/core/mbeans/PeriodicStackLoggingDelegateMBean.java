package wt.jmx.core.mbeans;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * The stack trace interval is shared by all instances; start and stop types belong to each
 * instance.
 */
public interface PeriodicStackLoggingDelegateMBean extends SelfEmailingMBean
{
 String getName();

 // ******************* Stack Tracing Mode *******************

 boolean isInStackTracingMode();

 /**
  * A non-positive value disables stack tracing.
  * A value for stack tracing is shared by all instances.
  */
 int getStackTraceIntervalSeconds();

 /**
  * A non-positive value disables stack tracing.
  * A value for stack tracing is shared by all instances.
  */
 void setStackTraceIntervalSeconds(int stackTraceIntervalSeconds);

 String getStartTracingNotificationTypes();

 void setStartTracingNotificationTypes(String startTracingNotificationTypes);

 String getStopTracingNotificationTypes();

 void setStopTracingNotificationTypes(String stopTracingNotificationTypes);

 /**
  * Marked ACTION because it changes tracing state for all instances.
  */
 @MBeanOperationImpact(MBeanOperationInfo.ACTION)
 void enterStackTracingMode();

 @MBeanOperationImpact(MBeanOperationInfo.ACTION)
 void exitStackTracingMode();
}
