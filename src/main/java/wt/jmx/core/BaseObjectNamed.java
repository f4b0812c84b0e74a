package wt.jmx.core;

import javax.management.ObjectName;

/**
 * An object implementing this interface provides access to its base ObjectName.
 */
public interface BaseObjectNamed {

	/**
	 * Gets the base ObjectName.
	 *
	 * @return  the base ObjectName
	 */
	public ObjectName getBaseObjectName();

}
