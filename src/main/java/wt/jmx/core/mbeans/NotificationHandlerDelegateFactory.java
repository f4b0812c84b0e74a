package wt.jmx.core.mbeans;

/**
 * Defines an interface that must be supported by classes used by NotificationHandlers to create
 * NotificationHandlerDelegate instances.
 */
public interface NotificationHandlerDelegateFactory extends InfoDelegateFactory<NotificationHandlerDelegate>
{

}
