package wt.jmx.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Provides the generic handling of periodic scans for and loading of a physical file. Subclasses
 * need to implement {@link #load} to load data elements upon incoming changes and {@link #unload}
 * to reset that data. A convenience adapter class with empty implementations is provided:
 * 
 * <pre>
 * private final FileWatcher datafile = new FileWatcher.Adapter();
 * 
 * public String getDataFileRef() {
 *   return datafile.getFileRef();
 * }
 * public void setDataFileRef(String datafileref) throws IOException {
 *   datafile.setFileRef(datafileref);
 * }
 * </pre>
 */
public abstract class FileWatcher {

  /**
   * The {@link ResourceBundle} for the literals used in this class.
   */
  private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(coreResource.class
      .getName());

  /**
   * Creates a new instance, using its own instance as the object to lock.
   */
  public FileWatcher() {
    // Without an explicit lock, all state changes synchronize on the watcher itself.
    lock = this;
  }

  /**
   * Creates a new instance that uses the given lock; used mainly when FileWatcher has a reference
   * to its embedder.
   * 
   * @param lock The object used as a lock; if null, the file watcher instance is used instead.
   * @see #getLockObject
   */
  public FileWatcher(
      Object lock) {

    // Passing the embedder's object lets it and the watcher exclude each other with one monitor.
    this.lock = lock != null ? lock : this;
  }

  /**
   * Loads (or reloads) the current data file into memory.
   * 
   * @throws IOException
   */
  public abstract void load() throws IOException;

  /**
   * Resets any previously loaded contents back to initial and empty or undistinguished contents.
   */
  public abstract void unload();

  /**
   * Writes the current data contents to the specified stream.
   * 
   * @throws IOException
   * @throws URISyntaxException
   */
  public abstract void save(OutputStream os) throws IOException, URISyntaxException;

  /**
   * A FileWatcher adapter convenience class with empty implementations of the abstract methods.
   */
  public static class Adapter extends FileWatcher {

    /**
     * Creates a new instance, using its own instance as the object to lock.
     */
    public Adapter() {
      super();
    }

    /**
     * Creates a new instance that uses the given lock; used mainly when FileWatcher has a
     * reference to its embedder.
     * 
     * @param lock The object used as a lock; if null, the file watcher instance is used instead.
     * @see #getLockObject
     */
    public Adapter(
        Object lock) {
      super(lock);
    }

    @Override
    public void load() throws IOException {
    }

    @Override
    public void unload() {
    }

    @Override
    public void save(OutputStream os) throws IOException, URISyntaxException {
    }
  }

  /**
   * Returns the object on which this FileWatcher locks
   */
  public Object getLockObject() {
    return lock;
  }

  /**
   * Resets the file's last modified timestamp, used by subclasses after saving the file manually,
   * since that obviously modifies the timestamp of the file.
   */
  public void resetFileLastModified() {
    synchronized (lock) {
      // Storing the current time keeps the scan from treating the watcher's own write as an
      // outside change.
      fileLastModified = MBeanUtilities.getLastModified(fileURL, 0);
    }
  }

  /**
   * Whether only existing files will be returned when resolving a file reference.
   */
  public boolean isExistingFileOnly() {
    return existingFileOnly;
  }

  /**
   * Set whether only existing files will be returned when resolving a file reference.
   */
  public void setExistingFileOnly(
      boolean existingFileOnly) {
    this.existingFileOnly = existingFileOnly;
  }

  /**
   * Gets the string representation of the full URL of the data file.
   */
  public String getFileURLString() {
    URL fileURL = this.fileURL;
    return fileURL != null ? fileURL.toString() : null;
  }

  /**
   * Gets the reference string to the data file.
   */
  public String getFileRef() {
    return fileRef;
  }

  /**
   * Sets the reference string to the data file.
   */
  public void setFileRef(
      String fileRef) throws IOException {
    // The reference is cleaned before locking. The raw value is never stored.
    fileRef = MBeanUtilities.cleanupString(fileRef, null);

    // Set the new URL string
    synchronized (lock) {

      URL url = MBeanUtilities.getAppropriateURL(fileRef, existingFileOnly);
      if (url == null) {
        // An unresolvable reference fails here and leaves both URL and reference unchanged.
        throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString("3"), fileRef));
      }

      // URL was resolved successfully, so validate and load data

      try {
        // setFileURL stores the URL's string as the reference. The finally block then restores the
        // cleaned reference the caller gave, even if loading throws.
        setFileURL(url);
      } finally {
        this.fileRef = fileRef;
      }
    }
  }

  /**
   * Gets the URL to the data file.
   */
  public URL getFileURL() {
    return fileURL;
  }

  /**
   * Sets the URL to the data file.
   */
  public void setFileURL(
      final URL fileURL) throws IOException {
    // Null is rejected before taking the lock, so no state changes.
    if (fileURL == null) throw new NullPointerException();

    synchronized (lock) {
      // Set the new URL string
      this.fileURL = fileURL;

      // It was a valid URL so set the reference string to it
      fileRef = getFileURLString();

      // If we have already been started then it is safe to
      // load the data; otherwise only reset the timestamp
      if (started) {
        // Before start(), the timestamp is zeroed instead of loading. The first scan then sees any
        // positive file time as different from 0 and loads.
        reload();
      } else {
        this.fileLastModified = 0;
      }
    }
  }

  /**
   * Gets the scanning interval in seconds.
   */
  public int getFileCheckInterval() {
    // Read without the lock.
    return checkFileTask.getTaskIntervalSeconds();
  }

  /**
   * Sets the scanning interval in seconds.
   */
  public void setFileCheckInterval(
      int fileCheckInterval) {
    synchronized (lock) {
      checkFileTask.setTaskIntervalSeconds(fileCheckInterval);
    }
  }

  /**
   * Reloads the data from the currently specified file.
   * 
   * @throws IOException If there is an error while loading.
   */
  public void reload() throws IOException {
    synchronized (lock) {
      // The reference may now resolve to a different URL. That URL is loaded below.
      updateFileURL();

      if (fileURL == null) {
        // There is no data file to load; reset timestamp to initial state
        fileLastModified = 0;

        return;
      }

      // Suspend file scanning while reloading
      checkFileTask.stopTask();

      // The new timestamp is kept in a local and stored only after load() succeeds. On failure the
      // old value remains, so the next scan sees a difference and retries. The data has already
      // been reset by unload().
      long fileLastModified = this.fileLastModified;
      boolean loaded = false;
      try {
        // Let the file be loaded; if there is no trouble, reset the timestamp
        unload();
        // The time is taken before load(), so a change written during the load differs from it and
        // is picked up by a later scan.
        fileLastModified = MBeanUtilities.getLastModified(fileURL, 0);
        load();
        loaded = true;
      } finally {
        if (loaded) {
          this.fileLastModified = fileLastModified;
        }

        // If we have finished with loading, enable file change scanning now
        checkFileTask.startTask();
      }
    }
  }

  /**
   * Attempts to reconstruct the file url from a file reference.
   * 
   * @return <code>true</code> if the file url has been updated and the file needs to be reloaded.
   */
  boolean updateFileURL() {
    synchronized (lock) {
      if (fileRef != null) {
        // This overload is used without the existingFileOnly flag.
        URL url = MBeanUtilities.getAppropriateURL(fileRef);

        // If URL was resolved successfully and has changed, then
        if (url != null && !url.toString().equals(getFileURLString())) {
          // Update and reset file modification counter to 0
          fileURL = url;
          fileLastModified = 0;

          // Tell the caller that the contents need to be reloaded
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Defines a periodic task to check for data file changes. This task looks for changes in the
   * file, and then calls {@link #reload} - if a data file is otherwise registered and there is a
   * reason to do so. Otherwise it does nothing.
   */
  private final class CheckFileTask implements Runnable {

    @Override
    public void run() {

      // Surround the activity with a synch block so that manual file loading
      // can be prevented while scanning is under way and vice versa
      synchronized (lock) {
        // Java monitors are reentrant, so the nested locking in updateFileURL and reload does not
        // block this thread.
        boolean updated = updateFileURL();
        if (fileURL != null) {
          boolean reload;

          // If the file URL needed updating, then we will just reload
          if (updated) {
            reload = true;
          } else {
            // Otherwise check for file modification
            long fileSystemLastModified = MBeanUtilities.getLastModified(
                fileURL,
                fileLastModified);
            // A reload needs a positive time that differs from the stored one. For example, with
            // 1000 stored, a reported 1000 or 0 skips the reload and 1500 triggers it.
            reload = (fileSystemLastModified > 0 && fileSystemLastModified != fileLastModified);
          }

          // If it was changed, then read the file and build internal data
          // structure
          if (reload) {
            try {
              FileWatcher.this.reload();
            } catch (final Exception ex) {

              // List errors on load in message
              issueLogger.error("Could not reload from " + fileURL, ex);
            }
          }
        }
      }
    }

  }

  /**
   * Creates a new input stream from the data file URL.
   * 
   * @return java.io.BufferedInputStream on the data file.
   */
  public BufferedInputStream getFileInputStream() throws IOException {
    return MBeanUtilities.getInputStream(fileURL);
  }

  /**
   * Creates a new stream to the data file URL for export purposes.
   * 
   * @return java.io.OutputStream on the data file.
   */
  protected OutputStream getFileOutputStream() throws IOException, URISyntaxException {
    return MBeanUtilities.getOutputStream(fileURL);
  }

  /**
   * Saves contents to the data file.
   * 
   * @throws IOException
   * @throws URISyntaxException
   */
  public final void save() throws IOException, URISyntaxException {
    synchronized (lock) {

      // A jar: URL points into an archive. The reference is resolved again, and the result
      // replaces the URL if that file exists or can be created.
      if (fileURL != null && "jar".equals(fileURL.getProtocol())) {
        // Re-resolve the file url from the file reference
        URL url = MBeanUtilities.getAppropriateURL(fileRef, false, true);
        if (url != null && createIfNotExists(url)) {
          fileURL = url;
          fileLastModified = 0;
        }
      }

      // Back up any previous file
      backupExistingFileFile();

      // Save the contents
      try (OutputStream os = getFileOutputStream()) {
        save(os);
      }

      // Reset the timestamp to the new value
      this.fileLastModified = MBeanUtilities.getLastModified(fileURL, 0);
    }
  }

  /**
   * Creates the file at the specified URL if it does not exist yet.
   * 
   * @param url The URL to the file that will be needed.
   * @return true if the file as described in the URL exists or was created successfully; false if
   *         it could not be created.
   */
  private boolean createIfNotExists(
      URL url) {
    // If we can read the stream, then presume it exists and done
    try {
      InputStream is = MBeanUtilities.getInputStream(url);
      // A readable stream counts as an existing file.
      if (is != null) {
        try {
          is.close();
        } catch (Exception ex) {
        }
        return true;
      }
    } catch (Exception ex) {
      // Errors on reading mean that the file does not exist yet
    }

    // Otherwise, try to create the file and return the result
    try {
      // Generate a stream to the new file
      OutputStream os = MBeanUtilities.getOutputStream(url);
      // Write an arbitrary first token
      try {
        // One space is written so the new file exists with content.
        os.write((int) ' ');
        os.flush();
      } finally {
        // Close the stream
        os.close();
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Saves a copy to the data file at the supplied target, and makes it the current data file.
   * 
   * @throws IOException
   * @throws URISyntaxException
   */
  public void saveAs(String ref) throws IOException, URISyntaxException {
    ref = MBeanUtilities.cleanupString(ref, null);

    synchronized (lock) {
      // First save the contents to the target
      saveACopyAs(ref);

      // Then re-target to the given reference
      fileURL = MBeanUtilities.getAppropriateURL(ref);
      // After the copy, the watcher follows the new file. The timestamp is stored so the scan does
      // not reload what was just written.
      fileLastModified = MBeanUtilities.getLastModified(fileURL, 0);

      // Also make a note of the reference
      fileRef = ref;
    }
  }

  /**
   * Saves contents to the data file at the supplied target.
   * 
   * @throws IOException
   * @throws URISyntaxException
   */
  public void saveACopyAs(String fileref) throws IOException, URISyntaxException {
    fileref = MBeanUtilities.cleanupString(fileref, null);

    synchronized (lock) {
      // The previous flag is restored in finally, so nested copies keep the outer value.
      boolean wasSavingCopy = savingCopy;
      try {
        savingCopy = true;
        
        URL url = MBeanUtilities.getAppropriateURL(fileref, false);
        if (url != null) {
          // Back up any previous file
          try {
            // A failed backup of the copy target is logged at debug level and the copy still
            // proceeds.
            backupExistingFileFile(url);
          } catch (Exception ex) {
            issueLogger.debug("Could not backup " + url, ex);
          }

          // Save the contents to the target
          try (OutputStream os = MBeanUtilities.getOutputStream(url)) {
            save(os);
          }
        }
      } finally {
        savingCopy = wasSavingCopy;
      }
    }
  }

  /**
   * Returns true if this FileWatcher is in the middle of saving a copy of its contents to a new
   * file.
   */
  public boolean isSavingCopy() {

    return savingCopy;
  }

  /**
   * Backs up the value of the current data file.
   * 
   * @throws IOException
   * @throws URISyntaxException
   */
  private void backupExistingFileFile() throws IOException, URISyntaxException {
    backupExistingFileFile(fileURL);
  }

  /**
   * Backs up any current version of the file at the specified location to a timestamped copy.
   * 
   * @param url The URL to the file whose current contents will be backed up if it exists.
   * @throws IOException
   * @throws URISyntaxException
   */
  private void backupExistingFileFile(URL url) throws IOException, URISyntaxException {
    // If there's no file to save, then return successfully
    if (url != null) {
      // Open any existing file
      InputStream is = null;
      try {
        is = MBeanUtilities.getInputStream(url);
      } catch (Exception ex) {
      }

      // If there is an existing file to save, do so
      if (is != null) {
        try {
          // Find a unique timestamp value
          SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");

          // Generate a new unique file name for the backup
          URL backupURL = new URL(url.toString() + ".bak." + format.format(new Date()));

          OutputStream os = MBeanUtilities.getOutputStream(backupURL);

          // Copy previous contents to the backup and close streams
          try {
            int ch;
            while ((ch = is.read()) != -1) {
              os.write(ch);
            }
          } finally {
            if (os != null) {
              os.close();
            }
          }
        } finally {
          // Close the input stream
          is.close();
        }
      }
    }
  }

  /**
   * Starts the file polling loop.
   */
  public void start() {

    synchronized (lock) {
      // Repeated calls to start() are ignored. The polling task is started only once per
      // stop/start cycle.
      if (started) return;

      started = true;

      checkFileTask.start();
    }
  }

  /**
   * Stops the file polling loop.
   */
  public void stop() {

    synchronized (lock) {
      if (!started) return;

      // The task is stopped before the flag is cleared, both under the lock, so no reload can see
      // the watcher as started with polling halted.
      checkFileTask.stop();

      started = false;
    }
  }

  /**
   * The object that manages the job of scanning the file for changes, and reloading when they
   * happen.
   */
  private final PeriodicTaskSupport checkFileTask = new PeriodicTaskSupport() {

    @Override
    protected Runnable createTask() {
      return new CheckFileTask();
    }

    @Override
    public void startTask() {
      // Without a data file there is nothing to poll, so the task is not scheduled.
      if (fileURL != null) super.startTask();
    }
  };

  /**
   * The logger for problems while loading and saving.
   */
  final Logger issueLogger = LogR.getLogger(FileWatcher.class.getName());

  /**
   * Synchronization lock
   */
  final Object lock;

  /**
   * Whether this object has been started
   */
  private boolean started;

  /**
   * The last known modification timestamp of the data file.
   */
  long fileLastModified;

  /**
   * The arbitrary string representation of the URL location of the data file.
   */
  private volatile String fileRef;

  /**
   * The URL location of the data file.
   */
  volatile URL fileURL;

  /**
   * Whether this FileWatcher is currently saving a copy of its data to a file.
   */
  private volatile boolean savingCopy;

  /**
   * Whether only existing files are resolved from a file reference.
   */
  private volatile boolean existingFileOnly;
}
