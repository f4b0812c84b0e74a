/*
 * Describes NotificationScriptAction for JavaBeans tools and sets a DefaultPersistenceDelegate, so
 * java.beans encoding recreates each instance by passing its name property to the constructor.
 */
package wt.jmx.core.mbeans;

import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;

import wt.jmx.core.OverrideableBeanInfo;

/** BeanInfo for the {@link wt.jmx.core.mbeans.NotificationScriptAction} class
  */
public class NotificationScriptActionBeanInfo extends OverrideableBeanInfo {
   public NotificationScriptActionBeanInfo() throws IntrospectionException {
      super(NotificationScriptAction.class);
      wrappedBeanInfo.getBeanDescriptor().setValue("persistenceDelegate", new DefaultPersistenceDelegate(new String[]{"name"}));
   }
}
