package wt.jmx.core.mbeans;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Provides an {@link DirViewMBean} that also performs maintenance upon the
 * files therein.  File maintenance involves invoking a configurable action
 * class upon each file older than a set number of days; by default such files
 * are compressed and "really" old files are deleted.  Note that the
 * compression is carried out on a per-file basis.
 *
 *
 */
public interface ManagedDirViewMBean extends DirViewMBean {
	
	/**
	 * Gets the delay, in seconds, prior to performing the first file
	 * maintenance sweep.  A value of negative implies file maintenance should be
	 * performed {@link #getMaintenanceIntervalDays()} days after startup.
	 *
	 * @return delay, in seconds, prior to first file maintenance.
	 */
	int getMaintenanceFirstDelaySeconds();
	void setMaintenanceFirstDelaySeconds(int maintenanceFirstDelaySeconds);
	/**
	 * The value is in whole days but held as seconds, so sub-day intervals read as 0 and very
	 * large values are clamped to 24,855.
	 */
	int getMaintenanceIntervalDays();
	void setMaintenanceIntervalDays(int maintenanceIntervalDays);
	/**
	 * Zero or negative removes the age cutoff from the maintenance file filter.
	 */
	long getMaintenanceAgeThresholdDays();
	void setMaintenanceAgeThresholdDays(long maintenanceAgeThresholdDays);
	/**
	 * Gets the number of days that must have elapsed from the {@link java.io.File#lastModified()}
	 * time of a file within which the file is considered "really" old; this attribute
	 * is for use with {@link #getMaintenanceActionClass()} implementations which may
	 * elect to take a range of actions depending on how old a file is.
	 *
	 * @return The number of days which marks a file as being "really" old.
	 */
	long getReallyOldThresholdDays();
	void setReallyOldThresholdDays(long reallyOldThresholdDays);
	/**
	 * This is the fully qualified name of the current action class, or null when none is set.
	 */
	String getMaintenanceActionClass();
	/**
	 * The class must implement FileVisitor, and a constructor taking this MBean is tried before
	 * the no-arg one. Null disables maintenance.
	 */
	void setMaintenanceActionClass(String maintenanceActionClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException;
	/**
	 * Invokes file maintenance immediately.
	 */
	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	void performMaintenance();
}
