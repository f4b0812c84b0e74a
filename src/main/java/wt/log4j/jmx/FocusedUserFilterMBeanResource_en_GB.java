package wt.log4j.jmx;

import java.util.ListResourceBundle;

/**
 * Resource bundle for wt.log4j.jmx.FocusedUserFilterMBean MBean.
 *
 */
public class FocusedUserFilterMBeanResource_en_GB extends ListResourceBundle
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
	 * Empty; lookups fall through to FocusedUserFilterMBeanResource_en, then the base bundle.
	 */
	static final Object[][] contents = new Object[][]
	{
	};

}
