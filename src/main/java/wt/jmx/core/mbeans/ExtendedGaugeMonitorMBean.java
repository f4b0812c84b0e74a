package wt.jmx.core.mbeans;

import javax.management.monitor.GaugeMonitorMBean;

/**
 * Extended GaugeMonitor MBean.
 *
 */
public interface ExtendedGaugeMonitorMBean extends GaugeMonitorMBean {
   /**
    * Returns whether the first high threshold notification should be skipped.
    * @return whether the first high threshold notification should be skipped.
    */
   boolean isSkipFirstNotifyIfHigh();

   /**
    * Sets whether the first high threshold notification should be skipped.
    * @param skipFirstNotifyIfHigh whether the first high threshold notification should be skipped.
    */
   void setSkipFirstNotifyIfHigh(boolean skipFirstNotifyIfHigh);

   /**
    * Returns whether the first low threshold notification should be skipped.
    * @return whether the first low threshold notification should be skipped.
    */
   boolean isSkipFirstNotifyIfLow();

   /**
    * Sets whether the first low threshold notification should be skipped.
    * @param skipFirstNotifyIfLow whether the first low threshold notification should be skipped.
    */
   void setSkipFirstNotifyIfLow(boolean skipFirstNotifyIfLow);
}
