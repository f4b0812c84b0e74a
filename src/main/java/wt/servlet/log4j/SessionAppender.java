package wt.servlet.log4j;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.AppenderSkeleton;
import wt.servlet.ServletState;

/**
 * Keep the Logging Events in the ServletSession.
 */
public final class SessionAppender extends AppenderSkeleton {

    private static final String SESSION_ENABLED_ATTR_NAME = SessionAppender.class.getName() + ".enabled";

    private static final String SESSION_LOG_EVENTS_ATTR_NAME = SessionAppender.class.getName() + ".loggingEvents";

    /**
     * Store all the LoggingEvent in the session?
     */
    public static boolean isEnabledForSession (HttpSession session) {
        // fast fail when there is no session at all
        if (session == null) {
            return false;
        }
        // the flag may be stored as a Boolean or as a String
        Object o = session.getAttribute(SESSION_ENABLED_ATTR_NAME);
        // A Boolean TRUE or the exact string "true" enables logging; any other value, or none,
        // disables it.
        return Boolean.TRUE.equals(o) || "true".equals(o);
    }

    /**
     * Turn the logging event log on/off.
     */
    public static void enableForSession (HttpSession session, boolean enabled) {
        // The session must not be null here. Disabling only removes the flag and leaves events
        // already stored.
        if (enabled) {
            session.setAttribute(SESSION_ENABLED_ATTR_NAME, Boolean.TRUE);
        }
        else {
            session.removeAttribute(SESSION_ENABLED_ATTR_NAME);
        }
    }

    /**
     * Get the loggin events in the session.
     */
    public static LoggingEvent[] getLoggingEventsForSession (HttpSession session) {
        if (session == null) {
            return null;
        }
        LoggingEventColl coll = getLoggingEventColl(session);
        // Null means no event was ever stored for this session; otherwise the result is a copy
        // taken under the list lock.
        return coll == null ? null : coll.toArray();
    }

    /**
     * Clear the logging events in the session.
     */
    public static void clearLoggingEventsForSession (HttpSession session) {
        if (session == null) {
            return;
        }
        LoggingEventColl coll = getLoggingEventColl(session);
        if (coll != null) {
            coll.clear();
        }
    }

    /**
     * Get the currently configured 'free memory' threshold, in MB.
     * When the VM's free memory falls below this threshold, all
     * logging events <i>lost</i> (cleared) program wide.
     */
    public int getFreeMemoryThresholdInMB () {
        return freeMemoryThresholdInMB;
    }

    /**
     * Define the 'free memory' threshold, in MB. When the memory
     * free memory in the VM falls below this threshold, all logging
     * events <i>lost</i> (cleared) program wide.
     * 
     * <p>The default (built in) value is <em>16</em> MB.</p>
     * @param freeMemoryThresholdInMB
     */
    public void setFreeMemoryThresholdInMB (int freeMemoryThresholdInMB) {
        // This instance setter writes static fields, so the threshold is shared by every
        // SessionAppender in the VM, and the last call wins.
        SessionAppender.freeMemoryThresholdInMB = freeMemoryThresholdInMB;
        // Cast to long before multiplying so large values cannot overflow int; 16 gives 16,777,216
        // bytes, while 4096 would wrap to 0 in int arithmetic.
        freeMemThresholdInBytes = (long)freeMemoryThresholdInMB * 1024 * 1024;
    }

  /**
   * If this appender is enabled then log the supplied event.
   * 
   * @param event
   */
  protected void append(LoggingEvent event) {
      ServletRequest req = ServletState.getServletRequest();
      if (!(req instanceof HttpServletRequest)) {
          // not an http servlet request
          return;
      }
      // Passing false means logging never creates a session; with no session the event is dropped.
      HttpSession session = ((HttpServletRequest)req).getSession(false);
      if (!isEnabledForSession(session)) {
          return;
      }
      // force retrieval of some properties
      // before placing in stored collection
      event.getThreadName();
      event.getNDC();
      event.getMDCCopy();

      // add to session event list
      getOrCreateLoggingEventColl(session).add(event);
  }

  /**
   * No resources to release.
   */
  public void close() {
  }

  /**
   * Layout necessary?
   */
  public boolean requiresLayout() {
    return false;
  }
  
  /**
   * Get the collection of logging events in the session.  Note that logging
   * event collection may not yet exist.
   */
  private static LoggingEventColl getLoggingEventColl (HttpSession session) {
      return (LoggingEventColl)session.getAttribute(SESSION_LOG_EVENTS_ATTR_NAME);
  }

  /**
   * Get/Create the event collection in the session.
   */
  private static LoggingEventColl getOrCreateLoggingEventColl (HttpSession session) {
      // Locking the session keeps two concurrent requests from each creating a collection, where
      // one would overwrite the other and lose its events.
      synchronized (session) {
          LoggingEventColl coll = getLoggingEventColl(session);
          if (coll == null) {
              coll = new LoggingEventColl();
              session.setAttribute(SESSION_LOG_EVENTS_ATTR_NAME, coll);
          }
          return coll;
      }
  }

  /**
   * Collection of logging events.  Designed to be stored in the http session.
   */
  public static final class LoggingEventColl implements Externalizable {

      private static final long serialVersionUID = 1;

      private final List<LoggingEvent> loggingEvents = new ArrayList<LoggingEvent>();

     /**
      * Every collection, including one rebuilt when a session is deserialized, registers in the
      * weak map. That lets clearAll reach it without keeping it alive. Serialization writes and
      * reads nothing, so restored sessions start empty.
      */
     public LoggingEventColl () {
      synchronized (liveColls) {
          liveColls.put(this, null);
      }
  }

  /**
   * No explicit serialization support; the events are not written out.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
  }

  /**
   * No explicit serialization support; nothing is read back.
   */
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
  }

      /**
       * Add a new logging event.
       */
      void add (LoggingEvent item) {
          synchronized (loggingEvents) {
              loggingEvents.add(item);
          }
      }

      /**
       * Remove all logging events.
       */
      void clear () {
          synchronized (loggingEvents) {
              loggingEvents.clear();
          }
      }

      /**
       * Convert to an Array.
       */
      LoggingEvent[] toArray () {
          synchronized (loggingEvents) {
              return loggingEvents.toArray(new LoggingEvent[loggingEvents.size()]);
          }
      }

      /**
       * Clear all logging event instances.
       */
      static void clearAll () {
          final LoggingEventColl[] colls;
          synchronized (liveColls) {
              // Take a snapshot under the map lock, then clear outside it, so the map lock and a
              // list lock are never held together.
              colls = liveColls.keySet().toArray(new LoggingEventColl[0]);
          }
          for (LoggingEventColl coll : colls) {
              coll.clear();
          }
      }

      // have an entry for every live event coll
      private static final WeakHashMap<LoggingEventColl, Object> liveColls = new WeakHashMap<LoggingEventColl, Object>();

      // start a watcher thread to blow away all event
      // collections when the VM gets low on memory
      static {
          // The watcher starts once, when this class is first initialized. As a daemon it does not
          // keep the VM running.
          Thread watcher = new Thread(new MemoryWatcher(), SessionAppender.class.getName() + ".memoryWatcher");
          watcher.setDaemon(true);
          watcher.start();
      }

  }
  
  // minimum value for free memory in the VM
  // when the free memory drops below this,
  // all log events are cleared program wide.
  private static int freeMemoryThresholdInMB = 16;

  // this is freeMemoryThresholdInMB in bytes
  // ONLY change this value if freeMemoryThresholdInMB changes.
  private static long freeMemThresholdInBytes = (freeMemoryThresholdInMB * 1024L * 1024L);

  /**
   * A 'runnable' that waits for free memory in the VM
   * to drop below a low value; at which point all
   * events are <i>lost</i> (cleared).
   */
  private final static class MemoryWatcher implements Runnable {

      private final ReferenceQueue<Object> baitQueue = new ReferenceQueue<Object> ();

      private SoftReference<Object> bait;

      MemoryWatcher () {
      }

      public void run () {
          while (true) {
              // create a reference that will be placed
              // in the reference queue when it is silently
              // removed by the garbage collector (it is soft
              // so that it is _not_ removed until memory is low...)
              // (kept in a field: an unreachable reference is never enqueued)
              bait = new SoftReference<Object>(new Object(), baitQueue);
              // Blocks until the collector clears and enqueues the soft reference, which it does
              // under memory pressure. An interrupt ends the watcher for good.
              try {
                  // now we really wait...
                  baitQueue.remove();
              }
              catch (InterruptedException ex) {
                  // just leave...
                  return;
              }
              // Only a wake-up with free heap below the threshold clears events; otherwise a new
              // bait reference is made and the wait repeats.
              if (Runtime.getRuntime().freeMemory() < freeMemThresholdInBytes) {
                  // blow away all events in all collections
                  LoggingEventColl.clearAll();
              }
          }
      }

  }

}
