package wt.jmx.core.mbeans;

/** MBean interface
  */
public interface NotificationScriptActionMBean extends ScriptActionDelegateFactoryMBean {
}
