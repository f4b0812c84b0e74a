/*
 * Management interface with a read/write maximum log age attribute and two sendFilesToSupport
 * overloads. Their descriptions live in TechSupport2MBeanResource, under keys built from these
 * exact signatures.
 */
package wt.jmx.core.mbeans;

import wt.jmx.annotations.MBeanOperationImpact;

public interface TechSupport2MBean {
  public int getMaxAgeInDaysOfLogsToSend();

  public void setMaxAgeInDaysOfLogsToSend(int maxAgeInDaysOfLogsToSend);

  @MBeanOperationImpact(0)
  void sendFilesToSupport(long callNumber) throws Exception;

  @MBeanOperationImpact(0)
  void sendFilesToSupport(long callNumber, String description, boolean sendMBeans, boolean sendLogDirs, int maxAgeInDays, int minAgeInDays, boolean forFullCluster) throws Exception;
}
