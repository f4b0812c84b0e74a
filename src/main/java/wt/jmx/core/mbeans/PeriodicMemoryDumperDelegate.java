package wt.jmx.core.mbeans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;

/**
 * NotificationHandlerDelegateFactory that enters and exits a periodic memory usage dumping mode usage
 * information based on notifications received.
 *
 */
public final class PeriodicMemoryDumperDelegate extends SelfAwareMBean implements PeriodicMemoryDumperDelegateMBean,
																				  NotificationHandlerDelegateFactory,
																				  NotificationHandlerDelegate{
	

	/*
	 *  Common logger for all code defined in this class.
	 */
	static final Logger logger = LogR.getLogger(PeriodicMemoryDumperDelegate.class.getName());
	
	/*
	 *  Default task interval for the periodic memory dumper is 180 seconds
	 *  
	 */
	static final int DEFAULT_TASK_INTERVAL = 180;
	
    /*
     * System wide periodic memory Dumper task; there can be at most one of these.
     *
     */
	static final PeriodicTaskSupport memoryDumpTask=
		new PeriodicTaskSupport("Periodic-Memory-Dumper", true, DEFAULT_TASK_INTERVAL, 0){
		
		// Each call builds a fresh task, so every run assembles the dump from current figures.
		@Override
		protected final Runnable createTask(){
			return new MemoryDumpTask();
		}
	};
	
	/*
	 *  Number of time memoryDumpTask has been configured to start
	 *  
	 */
	private static int memoryDumpTaskStartedCount;

	
	public static final java.lang.management.RuntimeMXBean RUNTIME_MBEAN = 
				java.lang.management.ManagementFactory.getRuntimeMXBean();
	
	public static final java.lang.management.OperatingSystemMXBean OS_MBEAN =
				java.lang.management.ManagementFactory.getOperatingSystemMXBean();

	public static final java.lang.management.MemoryMXBean MEMORY_MBEAN =
			java.lang.management.ManagementFactory.getMemoryMXBean();

	
	private static final javax.management.MBeanServer PLATFORM_MBEAN_SERVER =
				java.lang.management.ManagementFactory.getPlatformMBeanServer();
	
	/*
	 *  Fixed cached variables to build the memory dump report.
	 *
	 */
	private static final String VM_INST_NAME = RUNTIME_MBEAN.getName();

	private static final String JAVA_VM_VENDOR = RUNTIME_MBEAN.getVmVendor();

	private static final String JAVA_VM_NAME = RUNTIME_MBEAN.getVmName();

	private static final String JAVA_VM_VERSION = RUNTIME_MBEAN.getVmVersion();

	private static final String JAVA_VERSION = System.getProperty("java.version");

	
    /**
     * Construct an instance using the default name, PeriodicMemoryDumper.
     *
     * @throws javax.management.NotCompliantMBeanException if the klass of this MBean is not compliant.
     */
    public PeriodicMemoryDumperDelegate() throws NotCompliantMBeanException{
        // The default name becomes the "wt.delegateFactoryName" value in the object name suffix.
        this("PeriodicMemoryDumper");
    }

    /**
     * Construct an instance with the specified name.
     *
     * @throws javax.management.NotCompliantMBeanException if the klass of this MBean is not compliant.
     */
    public PeriodicMemoryDumperDelegate(String name) throws NotCompliantMBeanException{
        // Registers against the MBean interface, so only its attributes and operations are
        // exposed.
        super(PeriodicMemoryDumperDelegateMBean.class);
        this.name=name;
    }

    /**
     * @return The distinguishing portion of the NotificationHandlerMBean that is the name of this delegate;
     * The key "wt.delegateFactoryName" refers to the name of this delegate.
     * @see #getName
     */
    public String[][] getObjectNameSuffix(){
        return new String[][]{
            new String[]{"wt.delegateFactoryName", name}
        };
    }

    /**
     * @return Name of this MBean.
     */
    public String getName(){
        return name;
    }

    /**
     * @return Whether currently in memory dump mode.
     */
    public boolean isInMemoryDumpMode(){
        synchronized(memoryDumpTask){
            // Read under the same lock the writers use, so a change made by another thread is
            // seen.
            return memoryDumpTaskStartedCount>0;
        }
    }

    /**
     * @return Interval at which a memory usage information will be logged when in memory dump mode;
     * non-positive values disable this mode; value shared by all instances.
     */
    public int getMemoryDumpIntervalSeconds(){
        // The task is static, so every instance reports and changes the same interval.
        return memoryDumpTask.getTaskIntervalSeconds();
    }

    /**
     * Sets the interval at which a memory usage will be logged when in memory dump mode, in seconds;
     * non-positive values disable this mode; value shared by all instances.
     */
    public void setMemoryDumpIntervalSeconds(int intervalSeconds){
        memoryDumpTask.setTaskIntervalSeconds(intervalSeconds);
    }

    /**
     * @return Types of notification upon which memory dump mode should be entered; a
     * null or empty value matches no notifications.
     */
    public String getStartDumpingNotificationTypes(){
        // Returns the cleaned form kept by NotifTypes, which may differ from the string passed to
        // the setter.
        return startNotifTypes.typesString;
    }

    /**
     * Sets the types of notification upon which memory dump mode should be entered;
     * a null or empty value matches no notifications.
     */
    public void setStartDumpingNotificationTypes(String startDumpingNotificationTypes){
        // The whole matcher is replaced, so a concurrent match sees either the old set or the new
        // one, never a mix.
        this.startNotifTypes=new NotifTypes(startDumpingNotificationTypes);
    }

    /**
     * @return Types of notification upon which memory dump mode should be exited; only
     * checked where the notification type does not match StartDumpingNotificationTypes; a null
     * or empty value matches no notifications.
     */
    public String getStopDumpingNotificationTypes(){
        return stopNotifTypes.typesString;
    }

    /**
     * Sets the types of notification upon which memory dump mode should be exited; only
     * checked where the notification type does not match StartDumpingNotificationTypes; a
     * null or empty value matches no notifications.
     */
    public void setStopDumpingNotificationTypes(String stopDumpingNotificationTypes){
        this.stopNotifTypes=new NotifTypes(stopDumpingNotificationTypes);
    }

    /**
     * Forcibly enter memory dumping mode.
     */
    public void enterMemoryDumpingMode(){
        synchronized(memoryDumpTask){
            // A manual enter starts dumping only from zero and does not add to a count already
            // raised by notifications.
            if(memoryDumpTaskStartedCount==0){
                startMemoryDumpTask(null, null);
            }
        }
    }

    /**
     * Forcibly exit memory dumping mode.
     */
    public void exitMemoryDumpingMode(){
        synchronized(memoryDumpTask){
        	// This drops all outstanding start requests at once. Stop notifications that arrive
        	// later find the count at zero and are ignored without logging.
        	memoryDumpTaskStartedCount=0;
            memoryDumpTask.stop();
            // Null source and type make the message read "manually stopped".
            logMemoryDumpTaskStopped(null, null);
        }
    }

    /**
     * @return This instance.
     */
    public NotificationHandlerDelegate getDelegate(){
        return this;
    }

    /**
     * Performs any activity necessary to handle the notification and returns the possibly-modified output
     * of the filter.
     *
     * @return handled The output of the filter.
     */
    public boolean preHandleNotification(NotificationHandlerMBean target,
        final javax.management.ObjectName source, final javax.management.Notification notification, boolean handled){
        // A null notification leaves the mode unchanged.
        if(notification!=null){
            final String notifType=notification.getType();
            // Start types are tested first, so a type matching both lists only ever starts
            // dumping. By default the start list is "*" and the stop list is null.
            if(startNotifTypes.match(notifType)){
                startMemoryDumpTask(source, notifType);
            }else if(stopNotifTypes.match(notifType)){
                stopMemoryDumpTask(source, notifType);
            }
        }
        // The filter result passes through unchanged; this delegate only observes.
        return handled;
    }

    /**
     * Optionally executed after the task has performed handling of the notification. The
     * invocation is performed regardless of whether or not the notification was actually handled
     * by the task, as specified by the filtering mechanism.
     *
     */
    public void postHandleNotification(){
    }

    /**
     * Start requests are reference counted: the task starts only on the move from 0 to 1. For
     * example, two start notifications followed by one stop leave the count at 1, so dumping
     * continues.
     */
    private static void startMemoryDumpTask(ObjectName source, String notifType){
        synchronized(memoryDumpTask){
            if(memoryDumpTaskStartedCount==0){
                memoryDumpTask.start();
            }
            memoryDumpTaskStartedCount++;
            // Logged inside the lock after the increment, so a count of 1 reads "initiated" and
            // higher counts read "incremented".
            logMemoryDumpTaskStarted(source, notifType);
        }
    }
    
    private static void stopMemoryDumpTask(ObjectName source, String notifType){
        synchronized(memoryDumpTask){
            // A stop at zero is ignored and not logged, so the count never goes negative.
            if(memoryDumpTaskStartedCount>0){
                memoryDumpTaskStartedCount--;
                if(memoryDumpTaskStartedCount==0){
                    memoryDumpTask.stop();
                }
                // Logged after the decrement: any remaining count reads "decremented", and zero
                // reads "stopped".
                logMemoryDumpTaskStopped(source, notifType);
            }
        }
    }
    
    /**
     * Passed to LoggingEvent as the logger's class name so that log4j can find the calling
     * location.
     */
    private static final String loggerClassname=Logger.class.getName();

    /*
     *  Log4j Formatting Logging in the form of a "Memory dumping started" message into the log4j output.
     *
     */
    private static void logMemoryDumpTaskStarted(ObjectName source, String notifType){
        final String message=
            source==null&&notifType==null?
            "Memory usage dumper manually initiated":
            (
                (memoryDumpTaskStartedCount==1?
                    "Memory usage dumper initiated due to notification of type ":
                    "Memory usage dumper initiation incremented due to notification of type "
                )
                +notifType+" received from "+source
            );
        // callAppenders hands the event straight to the appenders and skips this logger's level
        // check, so the message appears even when INFO is disabled here.
        logger.callAppenders(
            new org.apache.log4j.spi.LoggingEvent(loggerClassname, logger, Level.INFO, message, null));
    }

    /*
     *  Log4j Formatting Logging in the form of a "Memory dumping stopped" message into the log4j output.
     *
     */
    private static void logMemoryDumpTaskStopped(ObjectName source, String notifType){
        final String message=
            source==null&&notifType==null?
            "Memory usage dumper manually stopped":
            (
                (memoryDumpTaskStartedCount>0?
                    "Memory usage dumper initiation decremented due to notification of type ":
                    "Memory usage dumper stopped due to notification of type "
                )
                +notifType+" received from "+source
            );
        logger.callAppenders(
            new org.apache.log4j.spi.LoggingEvent(loggerClassname, logger, Level.INFO, message, null));
    }

    /*
     *
     * Task that will write into the log4j appender the memory usage dump as a String.
     *
     */
    static final class MemoryDumpTask implements Runnable{
        public final void run(){
            // Sent to the appenders directly, like the start and stop messages, so the level
            // setting cannot suppress the dump.
            logger.callAppenders(new org.apache.log4j.spi.LoggingEvent(loggerClassname, logger,
                Level.INFO, getMemoryDumpAsString(), null));
        }
    }

    /*
     *
     * Array elements of the memory dump, in order, will be appended to output, each followed by a newline.
     *
     */
    private static void dumpMemory(java.io.PrintWriter writer){
        
    	String[] memoryDump = getMemoryDumpAsStringArray();
    	for(String memoryUsage : memoryDump){
    		writer.println(memoryUsage);
    	}
    }
    
    /*
     *
     * @return Memory usage dump as a single string.
     */
    private static String getMemoryDumpAsString(){
        // PrintWriter follows every line with the platform separator, so the result ends with one.
        // StringWriter does no buffering, so no flush is needed.
        final java.io.StringWriter sw=new java.io.StringWriter();
        dumpMemory(new java.io.PrintWriter(sw));
        return sw.toString();
    }

    /*
    *
    * @return Array of all strings containing the memory usage of the Java Virtual Machine.
    */
   private static String[] getMemoryDumpAsStringArray(){

	   // This always ends with four entries: a header, the VM line, a blank line, and the memory
	   // roll-up.
	   ArrayList<String> output = new ArrayList<String>();
	   
	   final Runtime rt = Runtime.getRuntime();
	   

	   // These stay null when the extended operating system attributes cannot be read, and their
	   // lines are then left out.
	   String totalSwapSpace = null;
	   String freeSwapSpace = null;
	   String totalPhysicalMemory = null;
	   String freePhysicalMemory = null; 
	   
	   // Part 1 building the first part of memory usage dump building.
	   output.add("Memory Usage Information (" + VM_INST_NAME + "; " +
			   MBeanUtilities.renderAsTimestampPlusTimeZone(new java.sql.Timestamp(System.currentTimeMillis())) + ')');

	   output.add("      " + JAVA_VM_VENDOR + ", " + JAVA_VM_NAME + ", " + JAVA_VERSION + " (" + JAVA_VM_VERSION + ')');

	   output.add(" ");

	   // Kept as strings and parsed back below. Long.toString round-trips, so the parse cannot
	   // fail.
	   final String totalMemory = Long.valueOf(rt.totalMemory()).toString();
	   
	   final String freeMemory = Long.valueOf(rt.freeMemory()).toString();
	   
	   final String maxMemory = Long.valueOf(rt.maxMemory()).toString();
	   
	   final String heapMemory = MEMORY_MBEAN.getHeapMemoryUsage().toString();
	   
	   final String nonHeapMemory = MEMORY_MBEAN.getNonHeapMemoryUsage().toString();
	   
	   
	   /*
	    * Part II: Try to verify if the Operating System is of type com.sun and pull out the total 
	    * and free physical and swap memory information
	    */
	   try{	   
		   // A failure here or in any attribute read is caught below. Values read before the
		   // failure are kept, so only some of the figures may be printed.
		   final javax.management.ObjectName os = new javax.management.ObjectName("java.lang:type=OperatingSystem");
		   // Make sure the object in the MBean Server has the expected type.
		   if(PLATFORM_MBEAN_SERVER.isInstanceOf(os, "com.sun.management.OperatingSystemMXBean")){
			   
			   totalSwapSpace = ((Long)PLATFORM_MBEAN_SERVER.getAttribute(os, "TotalSwapSpaceSize")).toString();
			   
			   freeSwapSpace = ((Long)PLATFORM_MBEAN_SERVER.getAttribute(os, "FreeSwapSpaceSize")).toString();
			   
			   totalPhysicalMemory = ((Long)PLATFORM_MBEAN_SERVER.getAttribute(os, "TotalPhysicalMemorySize")).toString();
			   
			   freePhysicalMemory = ((Long)PLATFORM_MBEAN_SERVER.getAttribute(os, "FreePhysicalMemorySize")).toString();
		   }
		   
	   }catch(Exception e){
		   // Errors are logged only at trace level, and the dump goes on without the operating
		   // system figures.
		   if(logger.isTraceEnabled()) 
			   logger.trace(e.getLocalizedMessage(), e);
				  
	   }
	   
	   /* 
	    * Finally append the memory usage information to the output in a single string.
	    */
	   StringBuilder rollUp = new StringBuilder();
	   final String newLine = System.lineSeparator();
	   // Bytes, then whole kilobytes rounded down: 1073741824 gives 1048576K, and 1000 gives 0K.
	   rollUp.append("Total JVM Memory=").append(totalMemory).append("(").append(Long.parseLong(totalMemory)/1024).append("K), ");
	   
	   rollUp.append("Free JVM Memory=").append(freeMemory).append("(").append(Long.parseLong(freeMemory)/1024).append("K), ");

	   rollUp.append("Maxium JVM Memory=").append(maxMemory).append("(").append(Long.parseLong(maxMemory)/1024).append("K), ");
	   
	   rollUp.append(newLine);
	   
	   rollUp.append("Heap Memory: {").append(heapMemory).append("}, "); 
	   
	   rollUp.append(newLine);
	   rollUp.append("Non-Heap Memory: {").append(nonHeapMemory).append("}");
	   
	   rollUp.append(newLine);
	   // Each operating system figure is checked on its own because an earlier failure can leave
	   // some of them set.
	   if(totalPhysicalMemory!=null){
		   rollUp.append("Total Physical Memory=").append(totalPhysicalMemory).append("(")
		   .append(Long.parseLong(totalPhysicalMemory)/1024).append("K), ");
	   }
	      
	   if(freePhysicalMemory!=null){
		   rollUp.append("Free Physical Memory=").append(freePhysicalMemory).append("(")
		   .append(Long.parseLong(freePhysicalMemory)/1024).append("K), ");
	   }
	       
	   if(totalSwapSpace!=null){
		   
		   /* Add newline before since there was memory physical and heap information.*/
		   rollUp.append(newLine);
				
		   rollUp.append("Total Swap Space=").append(totalSwapSpace).append("(")
		   .append(Long.parseLong(totalSwapSpace)/1024).append("K), ");
	   }
	   
	   if(freeSwapSpace!=null){
		   rollUp.append("Free Swap Space=").append(freeSwapSpace).append("(")
		   .append(Long.parseLong(freeSwapSpace)/1024).append("K), ");
	   }
	   
	   // The roll-up goes in as one element with the line separators inside it.
	   output.add(rollUp.toString());
	   
	   return output.toArray(new String[output.size()]);
   }
    
    
    /*
     *
     * Immutable object facilitating matching of a notification type based on a supplied list of
     * (possibly defective) notification specifications or per Javadocs for NotificationHandlerMBean.
     */
    static final class NotifTypes{
        /**
         * Empty token sets are stored as null so that match can skip them. A null or blank spec
         * leaves both null and matches nothing.
         */
        NotifTypes(String notifTypes){
            typesString=MBeanUtilities.cleanupString(notifTypes,null);
            final Set<String> types=MBeanUtilities.newHashSet(2, 0.75F);
            final Set<String> prefixes=new HashSet<String>();
            NotificationHandler.NotifFilter.getTokens(typesString, types, prefixes);
            exactTypes=types.isEmpty()?null:types;
            typePrefixes=prefixes.isEmpty()?null:prefixes.toArray(new String[prefixes.size()]);
        }
        final String typesString;

        private final Set<String> exactTypes;
        private final String[] typePrefixes;

        /**
         * Exact types are checked before any prefix.
         */
        boolean match(String notifType){
            if(exactTypes!=null&&exactTypes.contains(notifType)){
                return true;
            }
            if(typePrefixes!=null){
                for(String prefix : typePrefixes){
                    if(notifType.startsWith(prefix)){
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Fixed at construction; this is the value used in the object name suffix.
     */
    private final String name;
    /**
     * These fields are volatile and the NotifTypes objects are immutable, so setters and
     * notification threads need no lock.
     */
    private volatile NotifTypes startNotifTypes=new NotifTypes("*");
    private volatile NotifTypes stopNotifTypes=new NotifTypes(null);
}
