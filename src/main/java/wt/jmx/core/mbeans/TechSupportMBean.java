/*
 * Deprecated combined interface joining TechSupport1MBean and TechSupport2MBean, with no members
 * of its own.
 */
package wt.jmx.core.mbeans;

@Deprecated
public interface TechSupportMBean extends TechSupport1MBean, TechSupport2MBean {
}
