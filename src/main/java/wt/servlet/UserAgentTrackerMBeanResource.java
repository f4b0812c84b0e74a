/*
 * Supplies the default English descriptions for the user-agent tracker's management interface, one
 * for the bean and one for its UserAgentUsageCounts getter, matched by exact key.
 */
package wt.servlet;

import java.util.ListResourceBundle;

public class UserAgentTrackerMBeanResource extends ListResourceBundle {
	/** The localized contents. */
	static final Object[][] contents = {
		{ "UserAgentTrackerMBean__descr", "Tracks client user-agent usage for requests within this web app and"
			+ " serviced by this JVM.", },
		{ "getUserAgentUsageCounts__descr", "Count of users using each client user-agent", },
	};

	/** {@inheritDoc} */
	public Object[][] getContents() { return contents; }
}
