/*
 * Supplies the English descriptive text shown for ManagedDirViewMBean through JMX, as a
 * ListResourceBundle. Each key is the MBean name, an accessor or operation name, or a setter name
 * with its parameter type (as setMaintenanceIntervalDays__int), followed by "__descr" for a
 * description or "__param_0__name" for the name shown for the first parameter. The locale-specific
 * subclasses add nothing and rely on this bundle for every key.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Java Bean resource bundle for {@link ManagedDirViewMBean}.
 *
 * @see DirViewMBeanResource
 *
 */
public class ManagedDirViewMBeanResource extends ListResourceBundle {

	/**
	 * Each row is a key and its value. A getter and its setter repeat the same description so the
	 * attribute reads the same either way. The threshold and interval texts state that zero or
	 * negative values mean "all files" or "disabled". The action-class text repeats the rule that
	 * a constructor taking a ManagedDirViewMBean is tried first, then the no-arg one. Keep these
	 * in step with any change to that behaviour.
	 */
	static final Object[][] contents = {
		{ "ManagedDirViewMBean__descr","Allows viewing of selected contents of a selected directory and provides basic file maintenance functionality" },
		{ "getMaintenanceActionClass__descr","Name of class to invoke on each file (and directory) during file maintenance;"
			+ " the class in question must implement wt.jmx.core.mbeans.FileVisitor and be thread safe;"
			+ " constructor taking a ManagedDirViewMBean will be tried, else no-arg constructor will be used" },
		{ "getMaintenanceAgeThresholdDays__descr","File age in days required for maintenance action to be invoked upon a file; when zero or negative file maintenance is invoked on all files" },
		{ "getMaintenanceFirstDelaySeconds__descr","Delay, in seconds, prior to first file maintenance; when negative, the first delay will be MaintenanceIntervalDays days instead" },
		{ "getMaintenanceIntervalDays__descr","File maintenance interval, in days; when zero or negative file maintenance is disabled" },
		{ "getReallyOldThresholdDays__descr","Age in days at which a file is considered to be \"really\" old; for use by MaintenanceActionClass implementations to take additional action for substantially older files." },
		{ "performMaintenance__descr","Immediate invoke file maintenance." },
		{ "setMaintenanceActionClass__java_lang_String__descr","Name of class to invoke on each file (and directory) during file maintenance;"
			+ " the class in question must implement wt.jmx.core.mbeans.FileVisitor and be thread safe;"
			+ " constructor taking a ManagedDirViewMBean will be tried, else no-arg constructor will be used" },
		{ "setMaintenanceActionClass__java_lang_String__param_0__name","maintenanceActionClass" },
		{ "setMaintenanceAgeThresholdDays__long__descr","File age in days required for maintenance action to be invoked upon a file; when zero or negative file maintenance is invoked on all files" },
		{ "setMaintenanceAgeThresholdDays__long__param_0__name","maintenanceAgeThresholdDays" },
		{ "setMaintenanceFirstDelaySeconds__int__descr","Delay, in seconds, prior to first file maintenance; when negative, the first delay will be MaintenanceIntervalDays days instead" },
		{ "setMaintenanceFirstDelaySeconds__int__param_0__name","maintenanceFirstDelaySeconds" },
		{ "setMaintenanceIntervalDays__int__descr","File maintenance interval, in days; when zero or negative file maintenance is disabled" },
		{ "setMaintenanceIntervalDays__int__param_0__name","maintenanceIntervalDays" },
		{ "setReallyOldThresholdDays__long__descr","Age in days at which a file is considered to be \"really\" old; for use by MaintenanceActionClass implementations to take additional action for substantially older files." },
		{ "setReallyOldThresholdDays__long__param_0__name","reallyOldThresholdDays" },
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[][] getContents() {
		// The shared static array is returned as is; ListResourceBundle builds its lookup map from
		// it on first use.
		return contents;
	}
}
