/*
 * Log4J object renderer. A DynamicMBean logged as a message is rendered from its readable
 * attributes, found through its MBeanInfo. Any other object goes through String.valueOf, so null
 * renders as "null".
 */
package wt.log4j.jmx;

import javax.management.DynamicMBean;

import org.apache.log4j.or.ObjectRenderer;

import wt.jmx.core.AttributeListWrapper;

/**
Renders DynamicMBean instances as descriptive strings;
renders anything else with String.valueOf().
**/

public final class DynamicMBeanRenderer implements ObjectRenderer
{
	public String doRender(final Object obj)
	{ 
		final String rendered;
		
		if (obj instanceof DynamicMBean) {
			final DynamicMBean mbean = (DynamicMBean)obj;
			rendered = AttributeListWrapper.newInstance(mbean,
				AttributeListWrapper.getNamesOfReadableAttributes(mbean.getMBeanInfo())).toString();
		} else {
			rendered = String.valueOf(obj);
		}
		
		return rendered;
	}
}
