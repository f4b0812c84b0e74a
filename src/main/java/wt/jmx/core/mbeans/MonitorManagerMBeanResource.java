/*
 * Holds the default (root) descriptions for the monitor manager MBean and its operations, as
 * key/value string pairs returned through ListResourceBundle. Each operation's key encodes its
 * parameter type as "java_lang_String", and each parameter has both a "__param_0__descr" and a
 * "__param_0__name" entry. The en, en_GB and en_US subclasses are empty, so lookups for those
 * locales resolve from this table.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Keys must spell the operation and its parameter type exactly as shown; a key that differs in any
 * segment is not found, and the lookup fails instead of falling back to another entry.
 */
public class MonitorManagerMBeanResource extends ListResourceBundle {

    /* ---- ---- ---- ---- ---- Localized contents ---- ---- ---- ---- ---- */
    static final Object[][] contents = {
        {
          "MonitorManagerMBean__descr" ,
          "Manages (and persists) a set of "
          + "javax.management.monitor.Monitor MBeans. These MBeans are a "
          + "built-in part of Java; see http://java.sun.com/j2se/1.5.0/docs/api/javax/management/monitor/package-summary.html "
          + "for more information." },{
          "addCounterMonitor__java_lang_String__descr" ,
          "Add a CounterMonitor MBean with the given name and returns its "
          + "ObjectName. See http://java.sun.com/j2se/1.5.0/docs/api/javax/management/monitor/CounterMonitor.html "
          + "for more information." },{
          "addCounterMonitor__java_lang_String__param_0__descr" ,
          "Name to give new CounterMonitor" },{
          "addCounterMonitor__java_lang_String__param_0__name" ,
          "monitorName" },{
          "addGaugeMonitor__java_lang_String__descr" ,
          "Add a GaugeMonitor MBean with the given name "
          + "and returns its ObjectName. See http://java.sun.com/j2se/1.5.0/docs/api/javax/management/monitor/GaugeMonitor.html "
          + "for more information." },{
          "addGaugeMonitor__java_lang_String__param_0__descr" ,
          "Name to give new GaugeMonitor" },{
          "addGaugeMonitor__java_lang_String__param_0__name" ,
          "monitorName" },{
          "addStringMonitor__java_lang_String__descr" ,
          "Add a StringMonitor MBean with the given name and returns its "
          + "ObjectName. See http://java.sun.com/j2se/1.5.0/docs/api/javax/management/monitor/StringMonitor.html "
          + "for more information." },{
          "addStringMonitor__java_lang_String__param_0__descr" ,
          "Name to give new StringMonitor" },{
          "addStringMonitor__java_lang_String__param_0__name" ,
          "monitorName" },{
          "getMonitorNames__descr" ,
          "Names of monitors registered with this manager" },{
          "removeMonitor__java_lang_String__descr" ,
          "Remove a monitor MBean given its name." },{
          "removeMonitor__java_lang_String__param_0__descr" ,
          "Name of monitor to remove" },{
          "removeMonitor__java_lang_String__param_0__name" ,
          "monitorName" }
    };
    
    /*
     * (non-Javadoc)
     * @see java.util.ListResourceBundle#getContents()
     */
    public Object[][] getContents() { return contents; }
}
