/*
 * Supplies default descriptions and parameter names for the ExtendedGaugeMonitorMBean interface
 * and its two skip-first attributes, as a ListResourceBundle keyed by member signature.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class ExtendedGaugeMonitorMBeanResource extends ListResourceBundle {
   @Override
   public Object[][] getContents() {
      // Every instance returns this same static table.
      return contents;
   }

   /**
    * Each key joins the member name, its parameter types and a suffix with double underscores; for
    * example, setSkipFirstNotifyIfLow__boolean__param_0__name holds the first parameter's name.
    */
   static final Object[][] contents = {
         {"ExtendedGaugeMonitorMBean__descr", "Extension of javax.management.monitor.GaugeMonitorMBean that that allows one to skip the first high or low notification. This is useful to avoid being notified when you are really only interested in the low notification in cases where the high threshold has first been exceeded -- or vice versa."},
         {"isSkipFirstNotifyIfHigh__descr", "Whether the first high threshold notification should be skipped"},
         {"isSkipFirstNotifyIfLow__descr", "Whether the first low threshold notification should be skipped"},
         {"setSkipFirstNotifyIfHigh__boolean__descr", "Whether the first high threshold notification should be skipped"},
         {"setSkipFirstNotifyIfHigh__boolean__param_0__name", "skipFirstNotifyIfHigh"},
         {"setSkipFirstNotifyIfLow__boolean__descr", "Whether the first low threshold notification should be skipped"},
         {"setSkipFirstNotifyIfLow__boolean__param_0__name", "skipFirstNotifyIfLow"}
   };
}
