package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * Resource bundle for wt.log4j.jmx.FocusedUserFilterMBean MBean.
 *
 */
public class FocusedUserFilterMBeanResource_en extends ListResourceBundle
{
	/**
	 * Returns the resource entries of this bundle; none are overridden for this locale.
	 */
	@Override
	public Object[][] getContents()
	{
		return contents;
	}

	/**
	 * Empty, so each lookup falls back to the parent FocusedUserFilterMBeanResource base bundle.
	 */
	static final Object[][] contents = new Object[][]
	{
	};

}
