/*
 * Extends the standard gauge monitor so that a high or low threshold notification can be held back
 * when it is the first one for an observed object. sendNotification keeps the last notification
 * type for each observed object in a shared map. The two observed-object setters prune that map so
 * entries don't outlive observation.
 */
package wt.jmx.core.mbeans;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.monitor.GaugeMonitor;
import javax.management.monitor.MonitorNotification;

public final class ExtendedGaugeMonitor extends GaugeMonitor implements ExtendedGaugeMonitorMBean {
   @Override
   public boolean isSkipFirstNotifyIfHigh() {
      return skipFirstNotifyIfHigh;
   }

   @Override
   public void setSkipFirstNotifyIfHigh(final boolean newValue) {
      skipFirstNotifyIfHigh = newValue;
   }

   @Override
   public boolean isSkipFirstNotifyIfLow() {
      return skipFirstNotifyIfLow;
   }

   @Override
   public void setSkipFirstNotifyIfLow(final boolean newValue) {
      skipFirstNotifyIfLow = newValue;
   }

   @Override
   public void removeObservedObject(final ObjectName observedObject) {
      // Forgetting the entry makes a re-added object's next threshold notification count as a
      // first one again.
      lastNotifTypeSentMap.remove(observedObject);
      super.removeObservedObject(observedObject);
   }

   @Override
   public void setObservedObject(final ObjectName observedObject) throws IllegalArgumentException {
      // The base method replaces every observed object with this one, so only its record may stay;
      // setting the same object again keeps its record.
      if (observedObject != null) {
         //Forget last notification types of all objects other than the newly observed one
         for (final Iterator iterator = lastNotifTypeSentMap.entrySet().iterator(); iterator.hasNext(); ) {
            if (!observedObject.equals(((Map.Entry) iterator.next()).getKey())) {
               iterator.remove();
            }
         }
      }
      super.setObservedObject(observedObject);
   }

   @Override
   public void sendNotification(final Notification n) {
      if (n instanceof MonitorNotification) {
         final ObjectName observedObject = ((MonitorNotification) n).getObservedObject();
         final String type = n.getType();
         // The type is stored even when the notification is then suppressed. With
         // skipFirstNotifyIfHigh set, a first high (previous null) is dropped, a low (previous
         // high) goes out, and the next high (previous low) goes out too.
         final String lastTypeSent = lastNotifTypeSentMap.put(observedObject, type);
         //Suppress the first high or low notification for this object if so configured
         if (lastTypeSent == null || lastTypeSent.equals(type)) {
            // Other types, such as error notifications, always go out but still overwrite the
            // stored type.
            switch (type) {
               case MonitorNotification.THRESHOLD_LOW_VALUE_EXCEEDED:
                  if (skipFirstNotifyIfLow) {
                     return;
                  }
                  break;
               case MonitorNotification.THRESHOLD_HIGH_VALUE_EXCEEDED:
                  if (skipFirstNotifyIfHigh) {
                     return;
                  }
                  break;
            }
         }
      }
      super.sendNotification(n);
   }

   //Last type of gauge notification sent for each observed object; concurrent since it may be accessed from multiple threads
   private final Map<ObjectName, String> lastNotifTypeSentMap = new ConcurrentHashMap<>(2);
   private volatile boolean skipFirstNotifyIfHigh;
   private volatile boolean skipFirstNotifyIfLow;
}
