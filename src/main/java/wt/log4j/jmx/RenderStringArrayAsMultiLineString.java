package wt.log4j.jmx;

import wt.jmx.core.MBeanUtilities;

/**
 * Renders a string array as a multi-line string; any other value is
 * returned unchanged.
 */

public final class RenderStringArrayAsMultiLineString
{
	public static Object doRender(Object wrapped)
	{
		// Anything other than a String[], including null, is returned untouched.
		if (!(wrapped instanceof String[]))
		{
			return(wrapped);
		}
		return(MBeanUtilities.getStringArrayAsMultilineString((String[]) wrapped));
	}
}
