package wt.jmx.core.mbeans;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.PeriodicTaskSupport;
import wt.log4j.LogR;
import wt.util.ThrowableUtils;

/**
 * Detail documented in the {@link ManagedDirViewMBean}.
 *
 *
 * @see DirViewMBean
 */
public class ManagedDirView extends DirView implements ManagedDirViewMBean {
	/**
	 *
	 *
	 * @param dir The directory view of which to perform maintenance activities upon.
	 * @param pattern The regex pattern determining which files
	 *                 within the directory structure rooted at <tt>dir</tt> should be shown or None/null to not filter.
	 * @param refreshOnStart <code>true</code> if children should be added on startup, else <code>false</code>
	 * @return A new instance.
	 */
	public static ManagedDirView newManagedDirView(File dir, String pattern, boolean refreshOnStart)
	{
		try {
			return new ManagedDirView(dir, pattern, refreshOnStart);
		}
		catch (NotCompliantMBeanException e) {
			// Rethrown unchecked so callers need not handle a checked exception that the
			// constructors document as arising only from programmer error.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 *
	 *
	 * @param dir The directory view of which to perform maintenance activities upon.
	 * @param patterns The regex patterns determining which files
	 *                 within the directory structure rooted at <tt>dir</tt> should be shown or null/empty to not filter
	 * @return A new instance.
	 */
	public static ManagedDirView newManagedDirView(File dir, String[] patterns)
	{
		// The first false is allowNumericSuffixes and the second is allowGzip, so neither option is on.
		return newManagedDirView(dir, patterns, false, false /* allowGzip */);
	}

	/**
	 *
	 * @param dir The directory view of which to perform maintenance activities upon.
	 * @param patterns The regex patterns determining which files
	 *                 within the directory structure rooted at <tt>dir</tt> should be shown or null/empty to not filter
	 * @param allowNumericSuffixes Whether a numeric suffix may follow an extension, as in app.log.1
	 * @param allowGzip Whether a ".gz" suffix may follow, as in app.log.gz
	 * @return A new instance.
	 */
	public static ManagedDirView newManagedDirView(File dir, String[] patterns, boolean allowNumericSuffixes, boolean allowGzip)
	{
		try {
			return new ManagedDirView(dir, patterns, allowNumericSuffixes, allowGzip);
		}
		catch (NotCompliantMBeanException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * This is the default maintenance action. A really old file is deleted. Any other
	 * non-directory file is gzipped beside itself, and the original is removed once the .gz
	 * exists.
	 */
	public static final class CompressOldAndDeleteReallyOldFiles extends FileDeleter {

		private static final Logger logger = LogR.getLogger(
			CompressOldAndDeleteReallyOldFiles.class.getName());

		private final ManagedDirViewMBean managedDirViewMBean;
	
		public CompressOldAndDeleteReallyOldFiles() {
			// With no MBean there is no really-old threshold, so this visitor only ever compresses
			// and never deletes.
			this.managedDirViewMBean = null;
		}
	
		public CompressOldAndDeleteReallyOldFiles(ManagedDirViewMBean dirMBean) {
			this.managedDirViewMBean = dirMBean;
		}
	
		@Override
		public void visit(File file) {
			if (file.isDirectory()) return;
	
			if (this.managedDirViewMBean != null) {
				// The threshold is read on every visit, so a change to ReallyOldThresholdDays
				// applies from the next file without replacing the visitor.
				final long reallyOldThresholdDays =
					this.managedDirViewMBean.getReallyOldThresholdDays();
				if (reallyOldThresholdDays > 0) {
					final long lastModified = file.lastModified();
					// This counts whole days, truncated, so a file 31 days and 23 hours old counts
					// as 31. A last-modified time in the future gives a negative count and is
					// never really old.
					final long durationSinceDays = TimeUnit.MILLISECONDS.toDays(
						System.currentTimeMillis() - lastModified);
					// The test is strictly greater, so with the default of 31 a file must be at
					// least 32 whole days old to be deleted.
					if (durationSinceDays > reallyOldThresholdDays) { // really old
						// If deletion fails, the file falls through and is compressed instead.
						if (delete(file)) return;
					}
				}
			}
	
			// This runs after the age test, so old .gz files can still be deleted but are never
			// compressed twice.
			if (file.getName().endsWith(".gz")) return; // already compressed
	
			// compress:
			final File tempFile = new File(
				file.getPath() + ".gz.tmp");
			// Output goes to the .tmp name first and is renamed only when complete, so a truncated
			// archive never appears under the final .gz name.
			final File outFile = new File(
				file.getPath() + ".gz");

			try {
				// Closing the GZIP stream writes the gzip trailer. The rename below runs only
				// after every stream here has closed.
				try (final FileInputStream in = new FileInputStream(file)) {
					try (final FileOutputStream out = new FileOutputStream(tempFile)) {
						try (final BufferedOutputStream bufOut =
								new BufferedOutputStream(out, 8192)) {
							try (final GZIPOutputStream gzip =
									new GZIPOutputStream(bufOut, 8192)) {
								byte[] buf = new byte[8192];
								int len;
								while ((len = in.read(buf)) != -1) {
									gzip.write(buf, 0, len);
								}
							}
						}
					}
				}
			} catch (IOException e) {
				logger.error("IOException when attempting to compress file: "
					+ file, e);
				// leave the original in place and discard the incomplete copy
				tempFile.delete();
				return;
			}

			final long lastModified = file.lastModified();
			// The original timestamp is copied onto the archive, so its later really-old deletion
			// counts from the original file's age rather than from compression time. Zero means
			// the time could not be read, so it is not copied.
			if (lastModified > 0) tempFile.setLastModified(lastModified);

			// On rename failure the original is left untouched and is tried again on the next
			// sweep.
			if (!tempFile.renameTo(outFile)) {
				logger.warn("Failed to rename temporary file, " + tempFile
					+ ", which will now be deleted");
				if (!tempFile.delete()) {
					logger.warn("Failed to delete temporary file: " + tempFile);
				}
			} else {
				// remove original:
				if (!file.delete()) {
					// Dropping the copy avoids keeping both the plain file and its archive. The
					// original stays and is compressed again on a later sweep.
					logger.warn("Failed to delete original file, " + file
						+ "; will now delete compressed copy");
					if (!outFile.delete()) {
						logger.warn("Failed to delete compressed copy: " + outFile);
					}
				}
			}
		}
	}
	
	/**
	 * Visitor which deletes the file in question as a side effect.
	 */
	public static class FileDeleter implements FileVisitor {
	
		private static final Logger logger =
			LogR.getLogger(FileDeleter.class.getName());
	
		@Override
		public void visit(File file) {
			delete(file);
		}
	
		/**
		 * Delete the given file, returning an indication as to whether the
		 * deletion succeeded.
		 */
		protected static boolean delete(File file) {
			// Directories are never deleted here, and returning false lets callers fall through.
			if (file.isDirectory()) return false;
	
			try {
				if (file.delete()) {
					if (logger.isInfoEnabled()) {
						logger.info("Deleted file: " + file);
					}
					return true;
				} else {
					if (logger.isEnabledFor(Level.WARN)) {
						logger.warn("Failed to delete file: " + file);
					}
				}
			} catch (SecurityException e) {
				logger.error("Security exception occurred when attempting "
					+ "to delete file: " + file, e);
			}
			return false;
		}
	}	

	/**
	 *
	 * @param name The MBean name to assign; traditionally this is in the standard JMX name
	 *             format with the attribute <tt>type</tt> set to this class name at a minimum.
	 * @throws NotCompliantMBeanException thrown for programmer error.
	 */
	public ManagedDirView(String name) throws NotCompliantMBeanException
	{
		super(ManagedDirViewMBean.class, name);
	}
	/**
	 *
	 *
	 * @param dir The directory view of which to perform maintenance activities upon.
	 * @param pattern The regex pattern determining which files
	 *                 within the directory structure rooted at <tt>dir</tt> should be shown or None/null to not filter.
	 * @param refreshOnStart <code>true</code> if children should be added on startup, else <code>false</code>
	 * @throws NotCompliantMBeanException thrown for programmer error.
	 */
	public ManagedDirView(File dir, String pattern, boolean refreshOnStart) throws NotCompliantMBeanException{
		super(ManagedDirViewMBean.class, dir, pattern, refreshOnStart);
	}

	/**
	 *
	 * @param dir The directory view of which to perform maintenance activities upon.
	 * @param patterns The regex patterns determining which files
	 *                 within the directory structure rooted at <tt>dir</tt> should be shown or null/empty to not filter
	 * @throws NotCompliantMBeanException thrown for programmer error.
	 */
	public ManagedDirView(File dir, String[] patterns) throws NotCompliantMBeanException{
		super(ManagedDirViewMBean.class, dir, patterns);
	}

	/**
	 * Constructor.
	 *
	 * @param dir The directory to display contents upon.
	 * @param patterns Regex patterns to filter the file display by.  Can be null.
	 * @param allowNumericSuffixes Whether a numeric suffix may follow an extension, as in app.log.1
	 * @param allowGzip Whether a ".gz" suffix may follow, as in app.log.gz
	 * @throws NotCompliantMBeanException thrown for programmer error.
	 *
	 */
	public ManagedDirView(File dir, String[] patterns, boolean allowNumericSuffixes, boolean allowGzip) throws NotCompliantMBeanException {
		super(ManagedDirViewMBean.class, dir, patterns, allowNumericSuffixes, allowGzip);
	}

	/**
	 * Constructor.
	 *
	 * @param dir The directory to display contents upon.
	 * @param patterns Regex patterns to filter the file display by.  Can be null.
	 * @param allowNumericSuffixes Whether a numeric suffix may follow an extension, as in app.log.1
	 * @param refreshOnStart <code>true</code> if children should be added on startup, else <code>false</code>
	 * @param allowGzip Whether a ".gz" suffix may follow, as in app.log.gz
	 * @throws NotCompliantMBeanException thrown for programmer error.
	 *
	 */
	public ManagedDirView(File dir, String[] patterns, boolean allowNumericSuffixes, boolean refreshOnStart, boolean allowGzip) throws NotCompliantMBeanException {
		super(ManagedDirViewMBean.class, dir, patterns, allowNumericSuffixes, refreshOnStart, allowGzip);
	}

	/**
	 * Constructor.
	 *
	 * @param dir The directory to display contents upon.
	 * @param dv An existing {@link DirView} to inherit instance state from but with dir substituted in place of the one in {@link DirView}.
	 */
	public ManagedDirView(File dir, DirView dv)  throws NotCompliantMBeanException{
		super(ManagedDirViewMBean.class, dir, dv);
	}

	@Override
	public int getMaintenanceFirstDelaySeconds() {
		return this.maintenanceTask.getFirstExecutionDelaySeconds();
	}

	@Override
	public void setMaintenanceFirstDelaySeconds(int maintenanceFirstDelaySeconds) {
		this.maintenanceTask.setFirstExecutionDelaySeconds(maintenanceFirstDelaySeconds);
	}

	@Override
	public String getMaintenanceActionClass() {
		final FileVisitor v = this.maintenanceVisitor;
		return v != null ? v.getClass().getName() : null;
	}

	@Override
	public void setMaintenanceActionClass(String maintenanceActionClass) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		if (maintenanceActionClass != null) {
			final Class<?> vc = Class.forName(maintenanceActionClass);
			try {
				// A constructor taking the MBean is preferred, so the action can read settings
				// such as ReallyOldThresholdDays.
				final Constructor<?> c = vc.getConstructor(ManagedDirViewMBean.class);
				this.maintenanceVisitor = (FileVisitor) c.newInstance(this);
			}
			catch(Throwable e) {
				// Apart from what this rethrows, any failure of the attempt above, including the
				// cast to FileVisitor, falls back to the no-arg constructor. That constructor's
				// exceptions reach the caller.
				ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
				this.maintenanceVisitor  = (FileVisitor)vc.newInstance();
			}
		}
		else {
			// Null disables maintenance, because performMaintenance then returns at once.
			this.maintenanceVisitor = null;
		}
	}

	@Override
	public int getMaintenanceIntervalDays() {
		// The result truncates, so any interval under 86,400 seconds, such as 900, reads back as 0
		// days.
		return (int)TimeUnit.SECONDS.toDays(this.maintenanceTask.getTaskIntervalSeconds());
	}

	@Override
	public void setMaintenanceIntervalDays(int intervalDays) {
		final long seconds = TimeUnit.DAYS.toSeconds(intervalDays);
		// Negative day counts give negative seconds and pass through unclamped.
		if (seconds <= Integer.MAX_VALUE) {
			this.maintenanceTask.setTaskIntervalSeconds((int)seconds);
		} else {
			// This clamps to whole days that fit in an int of seconds. Integer.MAX_VALUE seconds
			// is 24,855 whole days, which is stored as 2,147,472,000 seconds.
			this.maintenanceTask.setTaskIntervalSeconds((int)TimeUnit.DAYS.toSeconds(TimeUnit.SECONDS.toDays(Integer.MAX_VALUE)));
		}
	}

	@Override
	public long getMaintenanceAgeThresholdDays() {
		return this.maintenanceAgeThresholdDays;
	}

	@Override
	public void setMaintenanceAgeThresholdDays(long maintenanceAgeThresholdDays) {
		this.maintenanceAgeThresholdDays = maintenanceAgeThresholdDays;
	}

	@Override
	public long getReallyOldThresholdDays() {
		return this.reallyOldThresholdDays;
	}

	@Override
	public void setReallyOldThresholdDays(long reallyOldThresholdDays) {
		this.reallyOldThresholdDays = reallyOldThresholdDays;
	}

	@Override
	public void performMaintenance() {
		// The volatile fields are read once, so one sweep uses a single visitor and cutoff even if
		// they are changed concurrently.
		final FileVisitor maintenanceVisitor = this.maintenanceVisitor;
		if (maintenanceVisitor == null) return;

		// recursively process the directory tree, applying the maintenance
		// visitor to each file in a depth-first fashion:
		final long maintenanceAgeThresholdDays = this.maintenanceAgeThresholdDays;
		// The cutoff is now minus the threshold, so the default 15 days is 1,296,000,000 ms
		// earlier. A threshold of zero or less passes null instead of a cutoff.
		final FileFilter maintenanceFilter =
			getFileFilter(
				true /* includeSubentries */, null, null,
				maintenanceAgeThresholdDays > 0 ? System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maintenanceAgeThresholdDays) : null);
		performMaintenance(this.getDir(), maintenanceFilter, maintenanceVisitor);
	}

	private void performMaintenance(File currentDir, FileFilter fileFilter, FileVisitor maintenanceVisitor) {
		// This is null when currentDir is not a directory or cannot be listed; then only the
		// directory itself is visited.
		final File[] files = currentDir.listFiles(fileFilter);
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					performMaintenance(file, fileFilter, maintenanceVisitor);
				}
				else {
					maintenanceVisitor.visit(file);
				}
			}
		}

		// Visiting is post-order, so the directory comes after its contents. Both built-in actions
		// return at once for directories.
		maintenanceVisitor.visit(currentDir);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The task starts only after the base view has started, and onStop stops it first, the
		// reverse order.
		this.maintenanceTask.start();
	}

	@Override
	protected void onStop() {
		this.maintenanceTask.stop();
		super.onStop();
	}

	/**
	 * The final argument is 15 minutes, that is 900 seconds.
	 */
	private final PeriodicTaskSupport maintenanceTask = new PeriodicTaskSupport(ManagedDirView.class.getName() + ".maintenance",
			true, 0, (int)TimeUnit.MINUTES.toSeconds(15)) {
		@Override
		protected final Runnable createTask() {
			return new MaintenanceTask();
		}
	};

	/**
	 * Scheduled sweeps call the same public operation as a manual performMaintenance invocation.
	 */
	final class MaintenanceTask implements Runnable {
		@Override
		public void run() {
			ManagedDirView.this.performMaintenance();
		}
	}

	/**
	 * By default the action applies to files older than 15 days, and files older than 31 days are
	 * deleted.
	 */
	private volatile long maintenanceAgeThresholdDays = 15;
	private volatile long reallyOldThresholdDays = 31;
	/**
	 * The visitor is built with this, so the default action reads ReallyOldThresholdDays from this
	 * view.
	 */
	private volatile FileVisitor maintenanceVisitor = new CompressOldAndDeleteReallyOldFiles(this);
}
