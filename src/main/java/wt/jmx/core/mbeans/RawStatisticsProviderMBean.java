/*
 * Mix-in management interface exposing one attribute, RawStatistics, as composite data.
 */
package wt.jmx.core.mbeans;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface RawStatisticsProviderMBean {

    CompositeData getRawStatistics() throws OpenDataException;
}
