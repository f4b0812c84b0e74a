/*
 * Default resource bundle of description strings and parameter names for the memory dumper
 * management interface, each looked up by a key built from the member name and a suffix.
 */
package wt.jmx.core.mbeans;

/**
 * Locale-suffixed bundles with the same base name fall back to this one for any key they lack.
 */
public class PeriodicMemoryDumperDelegateMBeanResource extends java.util.ListResourceBundle{
    /**
     * Hands back the shared static array itself rather than a copy.
     */
    public Object[][] getContents(){
        return contents;
    }
    /**
     * Keys are the method name, then any parameter types with dots turned into underscores, then
     * __descr or __param_N__name; for example setStopDumpingNotificationTypes(String) gives
     * setStopDumpingNotificationTypes__java_lang_String__descr, while a getter with no parameters
     * gives just getName__descr. The interface-wide description is keyed by the interface simple
     * name plus __descr.
     */
    static final Object[][] contents=
        new Object[][]{
            {
                "PeriodicMemoryDumperDelegateMBean__descr",
                "NotificationHandlerDelegateFactory that enters and exists a periodic memory usage dumping" +
                		" mode usage information based on notifications received."
            },{
                "enterMemoryDumpingMode__descr", 
                "Forcibly enter memory dumping mode."
            },{
                "exitMemoryDumpingMode__descr", 
                "Forcibly exit memory dumping mode."
            },{
                "getMemoryDumpIntervalSeconds__descr", 
                "Interval at which a memory dump will be logged when in memory dump mode; non-positive" +
                		" values disable this mode; value shared by all instances"
            },{
                "getName__descr", 
                "Name of this MBean"
            },{
                "getStartDumpingNotificationTypes__descr",
                "Types of notification upon which memory dump mode should be entered;" +
                		" a null or empty value matches no notifications"
            },{
                "getStopDumpingNotificationTypes__descr",
                "Types of notification upon which memory dump mode should be exited;" +
                        " only checked where the notification type does not match StartDumpingNotificationTypes;" +
                        " a null or empty value matches no notifications"
            },{
                "isInMemoryDumpMode__descr",
                "Whether currently in memory dump mode"
            },{
                "setMemoryDumpIntervalSeconds__int__descr",
                "Interval at which a memory dump will be logged when in memory dump mode;" +
                		" non-positive values disable this mode; value shared by all instances"
            },{
                "setMemoryDumpIntervalSeconds__int__param_0__name",
                "stackTraceIntervalSeconds"
            },{
                "setStartDumpingNotificationTypes__java_lang_String__descr",
                "Types of notification upon which memory dump mode should be entered;" +
                		" a null or empty value matches no notifications"
            },{
                "setStartDumpingNotificationTypes__java_lang_String__param_0__name",
                "startDumpingNotificationTypes"
            },{
                "setStopDumpingNotificationTypes__java_lang_String__descr",
                "Types of notification upon which memory dumping mode should be exited;" +
                        " only checked where the notification type does not match StartDumpingNotificationTypes;" +
                        " a null or empty value matches no notifications"
            },{
                "setStopDumpingNotificationTypes__java_lang_String__param_0__name",
                "stopDumpingNotificationTypes"
            }
        };
}
