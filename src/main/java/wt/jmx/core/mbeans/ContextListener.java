package wt.jmx.core.mbeans;

/**
 * Allows for callbacks when beginning and/or completing the processing in a context.
 */
public interface ContextListener<T> {
	/** @param context The context that is starting */
	void started(T context);

	/** @param context The context that is completing */
	void completed(T context);
}
