/*
 * Default English descriptions for SummaryManagerMBean, keyed by method name, parameter types with
 * dots as underscores, and then __descr or __param_0__name / __param_0__descr.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class SummaryManagerMBeanResource extends ListResourceBundle
{
	@Override
	public Object[][] getContents()
	{
		return contents;
	}

	/**
	 * addSummary and removeSummary each name their single String parameter loggerName.
	 */
	final static Object[][] contents =
	{
		{"SummaryManagerMBean__descr", "Manages Summary MBeans, which allow periodic logging of JMX attributes"},
		{"addSummary__java_lang_String__param_0__name", "loggerName"},
		{"addSummary__java_lang_String__param_0__descr", "Name of summary logger"},
		{"addSummary__java_lang_String__descr", "Add a Summary MBean (unless it already exists) and returns its ObjectName"},
		{"getSummaryLoggerNames__descr", "Logger names of Summary MBeans registered with this manager"},
		{"removeSummary__java_lang_String__param_0__name", "loggerName"},
		{"removeSummary__java_lang_String__param_0__descr", "Name of summary logger"},
		{"removeSummary__java_lang_String__descr", "Remove a Summary MBean"}
	};

}
