/*
 * Management interface for the email-based support operations of TechSupport, marked deprecated
 * along with them.
 */
package wt.jmx.core.mbeans;

import wt.jmx.annotations.MBeanOperationImpact;

@SuppressWarnings("UnusedDeclaration")
@Deprecated
public interface TechSupport1MBean {
    @Deprecated
    public String getEmailAddress();

    @Deprecated
    public int getMaxAgeInDaysOfLogsToEmail();

    @Deprecated
    public void setMaxAgeInDaysOfLogsToEmail(int maxAgeInDaysOfLogsToEmail);

    /**
     * Emails MBeans and logs cluster-wide to the configured address for the given call number.
     */
    @Deprecated
    @MBeanOperationImpact(0)
    public void emailFilesToSupport(long callNumber) throws Exception;

    @Deprecated
    @MBeanOperationImpact(0)
    public void emailFilesToSupport(long callNumber, String recipients, boolean sendMBeans, boolean sendLogs, boolean clusterWide) throws Exception;
}
