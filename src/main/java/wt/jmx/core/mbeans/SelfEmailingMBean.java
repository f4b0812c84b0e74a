/*
 * Mix-in management interface adding one operation that e-mails this MBean's data, optionally with
 * its children.
 */
package wt.jmx.core.mbeans;

import wt.jmx.annotations.MBeanOperationImpact;

public interface SelfEmailingMBean {

    @MBeanOperationImpact(0) void emailThisMBean(String addressesOrEmailList, String subject,
        boolean includeChildren) throws Exception;
}
