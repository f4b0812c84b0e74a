package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;

import wt.jmx.core.OverrideableBeanInfo;

/**
 * Bean metadata for EmailList, used by java.beans persistence.
 */
public final class EmailListBeanInfo extends OverrideableBeanInfo {

  /*
   * Constructors
   */

  public EmailListBeanInfo() throws IntrospectionException {
    // The property names must match getEmailer and getName. XMLEncoder then rebuilds a list
    // through the two-argument constructor, passing those values in this order.
    super(EmailList.class);

    // specify persistence delegate for MBean so that the "emailer" and "name"
    // properties are used as the constructor arguments:
    getBeanDescriptor().setValue("persistenceDelegate",
      new DefaultPersistenceDelegate( new String[] {
        // constructor argument values:
        "emailer",
        "name",
      }));
  } // constructor()

} // EmailListBeanInfo
