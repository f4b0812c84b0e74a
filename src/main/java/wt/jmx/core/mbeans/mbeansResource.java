/*
 * Supplies the default English texts for this package's JMX messages and open-type descriptions as
 * a java.util.ListResourceBundle. Each public constant is a short numeric string that serves as a
 * lookup key, and the contents table pairs each key with its text. Many texts are patterns with
 * numbered placeholders such as {0}, which the caller fills in order. getContents hands the table
 * to ListResourceBundle, which builds its key map from it on first use. Locale subclasses that
 * supply no entries fall back to this table through the bundle parent chain.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Base bundle of the wt.jmx.core.mbeans.mbeansResource family: ResourceBundle.getBundle ends every
 * locale's fallback chain here, so any key that no locale subclass overrides resolves to the text
 * in this class.
 */
public class mbeansResource extends ListResourceBundle {
	/**
	 * Keys are numeric strings rather than ints because ListResourceBundle casts each key to
	 * String. Each constant must have a distinct value: two constants with the same string share
	 * one row, and the later row in contents replaces the earlier one in the lookup map.
	 */
	public static final String MUST_SPECIFY_HANDLER_NAME = "0";
	/**
	 * Takes one argument, the ObjectName being looked up; MBEAN_ALREADY_EXISTS_MSG below likewise
	 * takes the one name that clashes.
	 */
	public static final String MBEAN_NOT_FOUND_MSG = "1";
	public static final String MBEAN_ALREADY_EXISTS_MSG = "2";
	/**
	 * Takes two arguments, the input before and after the point where parsing failed, joined by a
	 * literal <HERE> marker; for example "a=" and "1)" become "Parse error: a=<HERE>1)".
	 */
	public static final String PARSE_ERROR_HERE_MSG = "3";
	public static final String BAD_EMAIL_ADDRESS_LIST_MSG = "4";
	public static final String MUST_SPECIFY_EMAIL_LIST_NAME = "5";
	/**
	 * Texts ending in _DESCR carry no placeholders and describe notification or open-data types
	 * and their items; texts ending in _MSG are the ones that take arguments.
	 */
	public static final String GC_MONITOR_NOTIF_INFO_DESCR = "6";
	/**
	 * Takes one argument, the percentage of time spent in garbage collection, printed before a
	 * literal % sign; for example 12 yields "...garbage collection: 12%".
	 */
	public static final String GC_TE_INITIAL_NOTIF_MSG = "7";
	public static final String MUST_SPECIFY_LOGGER_NAME = "8";
	/**
	 * Keys 9 to 14 describe a query item built from an index, an MBean ObjectName, an attribute
	 * name and a display name, plus an ordered list of such items.
	 */
	public static final String OPEN_INFO_ITEM_TYPE_DESCR = "9";
	public static final String OPEN_INFO_ITEM_TYPE_IDX_ITEM_DESCR = "10";
	/**
	 * Takes one argument, the ObjectName pattern that matched no MBeans.
	 */
	public static final String OPEN_INFO_ITEM_TYPE_OBJECT_NAME_ITEM_DESCR = "11";
	public static final String OPEN_INFO_ITEM_TYPE_ATTR_NAME_ITEM_DESCR = "12";
	public static final String OPEN_INFO_ITEM_TYPE_DISPLAY_NAME_ITEM_DESCR = "13";
	public static final String OPEN_INFO_ITEMS_TYPE_DESCR = "14";
	public static final String MUST_SPECIFY_TARGET_MBEAN_OBJECT_NAME = "15";
	public static final String MBEAN_NOT_NOTIF_BC_MSG = "16";
	public static final String MBEANS_NOT_FOUND_MSG = "17";
	/**
	 * A plain text with no placeholder; the accepted range, 0 to 100 inclusive, is stated only in
	 * the text itself.
	 */
	public static final String PERCENTAGES_MUST_BE_BETWEEN_0_AND_100 = "18";
	public static final String CAN_ONLY_SAVE_TO_FILE_URL = "19";
	public static final String MUST_SPECIFY_SUB_LOADER_NAME = "20";
	public static final String CANNOT_CHANGE_LOADER_NAME = "21";
	public static final String COULD_NOT_REGISTER_NEW_MBEAN = "22";
	/**
	 * Numbering jumps from 22 to 25: keys 23 and 24 have neither a constant nor a row, so a new
	 * key must use a number not already taken rather than assume the sequence has no gaps.
	 */
	public static final String MBEAN_LOADER_NOTIF_DESCR = "25";
	/**
	 * The start and stop messages take the configuration file URL; the load and save messages
	 * further on take the URL being read or written.
	 */
	public static final String MBEAN_LOADER_START_NOTIF_MSG = "26";
	public static final String MBEAN_LOADER_STOP_NOTIF_MSG = "27";
	public static final String MBEAN_LOADER_LOAD_STARTED_NOTIF_MSG = "28";
	public static final String MBEAN_LOADER_LOAD_FINISHED_NOTIF_MSG = "29";
	public static final String NO_EMAIL_RECIPIENTS_SPECIFIED = "30";
	/**
	 * Heap, process CPU and garbage collection thresholds each have three messages: INITIAL when
	 * the threshold is first exceeded, STILL while it stays exceeded and NO_LONGER once it drops
	 * back. Each takes the current percentage as its only argument.
	 */
	public static final String HEAP_PERCENT_USAGE_TE_NOTIF_DESCR = "31";
	public static final String HEAP_PERCENT_USAGE_TE_INITIAL_NOTIF_MSG = "32";
	public static final String PROCESS_PERCENT_CPU_TE_NOTIF_DESCR = "33";
	public static final String PROCESS_PERCENT_CPU_TE_INITIAL_NOTIF_MSG = "34";
	public static final String NO_EMAILER_AVAILABLE = "35";
	public static final String NO_THREAD_INFO = "36";
	public static final String NO_DUMPER_AVAILABLE = "37";
	/**
	 * Takes one argument, the monitor name that is already in use; NO_MONITOR_WITH_NAME_MSG below
	 * takes the name that was not found.
	 */
	public static final String MUST_SPECIFY_MBEAN_OBJECT_NAME = "38";
	public static final String MONITOR_ALREADY_EXISTS_MSG = "39";
	public static final String MUST_SPECIFY_MONITOR_NAME = "40";
	public static final String NO_MONITOR_WITH_NAME_MSG = "41";
	public static final String MUST_SPECIFY_RELATIVE_OBJECT_NAME = "42";
	public static final String HEAP_PERCENT_USAGE_TE_STILL_NOTIF_MSG = "43";
	public static final String HEAP_PERCENT_USAGE_TE_NO_LONGER_NOTIF_MSG = "44";
	public static final String PROCESS_PERCENT_CPU_TE_STILL_NOTIF_MSG = "45";
	public static final String PROCESS_PERCENT_CPU_TE_NO_LONGER_NOTIF_MSG = "46";
	public static final String GC_TE_STILL_NOTIF_MSG = "47";
	public static final String GC_TE_NO_LONGER_NOTIF_MSG = "48";
	/**
	 * Takes three arguments in this order: property name, old value and new value. The
	 * PROP_CHANGE_DATA keys that follow describe the same three items as fields of one open-data
	 * type.
	 */
	public static final String PROP_CHANGE_NOTIF_MSG = "49";
	public static final String PROP_CHANGE_NOTIF_DESCR = "50";
	public static final String PROP_CHANGE_DATA_PROP_NAME_ITEM_DESCR = "51";
	public static final String PROP_CHANGE_DATA_OLD_VALUE_ITEM_DESCR = "52";
	public static final String PROP_CHANGE_DATA_NEW_VALUE_ITEM_DESCR = "53";
	public static final String PROP_CHANGE_DATA_TYPE_DESCR = "54";
	/**
	 * Keys 55 to 61 describe a row of per-thread CPU data: id, name, total and user CPU seconds,
	 * and share of CPU time. The texts for both times state -1 as the value where a time could not
	 * be obtained.
	 */
	public static final String THREAD_CPU_TIME_ROW_TYPE_DESCR = "55";
	public static final String THREAD_ID_ITEM_DESCR = "56";
	public static final String THREAD_NAME_ITEM_DESCR = "57";
	public static final String THREAD_CPU_TIME_ITEM_DESCR = "58";
	public static final String THREAD_USER_TIME_ITEM_DESCR = "59";
	public static final String THREAD_CPU_TIME_TYPE_DESCR = "60";
	public static final String THREAD_PERC_CPU_TIME_ITEM_DESCR = "61";
	/**
	 * Takes two arguments: first the class that was checked, then the type it was required to
	 * extend or implement.
	 */
	public static final String CLASS_DOES_NOT_EXTEND_MSG = "62";
	public static final String ADD_INJ_TRG_PATT_NOT_SUPP = "63";
	public static final String USE_OF_OBJ_ATTRS_NOT_SUPP = "64";
	/**
	 * Keys 65 to 70 describe CPU data over one measurement interval: start and end time, process
	 * CPU percentage, per-thread CPU data and elapsed seconds.
	 */
	public static final String OVERALL_CPU_DATA_TYPE_DESCR = "65";
	public static final String START_TIME_ITEM_DESCR = "66";
	public static final String END_TIME_ITEM_DESCR = "67";
	public static final String PROCESS_PERC_CPU_ITEM_DESCR = "68";
	public static final String THREAD_CPU_TIME_DATA_ITEM_DESCR = "69";
	public static final String ELAPSED_TIME_ITEM_DESCR = "70";
	/**
	 * Keys 71 to 74 describe outgoing RMI call statistics over an interval: call count, total call
	 * seconds and average call seconds. The calls-per-second item is key 122.
	 */
	public static final String RMI_STATS_DATA_TYPE_DESCR = "71";
	public static final String CALLS_ITEM_DESCR = "72";
	public static final String TOTAL_CALL_SECONDS_ITEM_DESCR = "73";
	public static final String AVE_CALL_SECONDS_ITEM_DESCR = "74";
	/**
	 * Takes one argument, the rejected support call number. Key 80 is unassigned, and numbering
	 * resumes at 81.
	 */
	public static final String INVALID_CALL_NUMBER = "75";
	public static final String FAILED_TO_SEND_LOCAL_LOGS_AND_MBEANS = "76";
	public static final String FAILED_TO_SEND_LOCAL_LOGS = "77";
	public static final String FAILED_TO_SEND_LOCAL_MBEANS = "78";
	public static final String FAILED_TO_CONNECT_TO_SERVER_MANAGER_JMX_SERVER = "79";
	public static final String FAILED_TO_SEND_MBEANS_OR_LOGS_FOR_CLUSTER = "81";
	public static final String FAILED_TO_SEND_MBEANS_FOR_CLUSTER = "82";
	/**
	 * Takes one argument, the cluster nodes that failed, already rendered as a single value;
	 * FAILED_TO_SEND_LOGS_FOR_SOME_NODES does the same for logs.
	 */
	public static final String FAILED_TO_SEND_MBEANS_FOR_SOME_NODES = "83";
	public static final String FAILED_TO_SEND_LOGS_FOR_CLUSTER = "84";
	public static final String FAILED_TO_SEND_LOGS_FOR_SOME_NODES = "85";
	public static final String INVALID_MBEAN_OPER_ACCESS_LEVEL = "86";
	/**
	 * Takes one argument, the name of the operation that was not found.
	 */
	public static final String OPERATION_NOT_FOUND_MSG = "87";
	public static final String MBEAN_LOADER_UNLOAD_STARTED_NOTIF_MSG = "88";
	public static final String MBEAN_LOADER_UNLOAD_FINISHED_NOTIF_MSG = "89";
	public static final String EMAILER_NOT_READY = "90";
	/**
	 * Takes one argument, the heap threshold in bytes. The text states that the JVM will be
	 * terminated, unlike the later MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_MSG.
	 */
	public static final String MIN_HEAP_NOT_AVAIL_NOTIF_MSG = "91";
	public static final String PROCESS_MONITOR_NOTIF_INFO_DESCR = "92";
	/**
	 * Keys 93 to 96 and 149 describe a Java process record (name, JMX service URL, start date) and
	 * a table of such records; keys 97 and 98 take the process as their one argument.
	 */
	public static final String PROCESS_INFO_TYPE_DESCR = "93";
	public static final String PROCESS_INFO_TYPE_NAME_ITEM_DESCR = "94";
	public static final String PROCESS_INFO_TYPE_JMX_URL_ITEM_DESCR = "95";
	public static final String PROCESS_INFOS_TABULAR_TYPE_DESCR = "96";
	public static final String PROCESS_ADDED_MSG = "97";
	public static final String PROCESS_REMOVED_MSG = "98";
	/**
	 * Keys 99 to 103 describe a class loader resource by URL, last modification date, size in
	 * bytes and checksum.
	 */
	public static final String CHECK_RESOURCE_DATA_TYPE_DESCR = "99";
	public static final String CHECK_RESOURCE_DATA_URL_ITEM_DESCR = "100";
	public static final String CHECK_RESOURCE_DATA_LAST_MODIFIED_ITEM_DESCR = "101";
	public static final String CHECK_RESOURCE_DATA_SIZE_ITEM_DESCR = "102";
	public static final String CHECK_RESOURCE_DATA_CRC_ITEM_DESCR = "103";
	public static final String DEADLOCK_DETECTED_NOTIF_DESCR = "104";
/**
 * DEADLOCK_DETECTED_NOTIF_MSG:
 * {0} - thread name(s)
 */
	public static final String DEADLOCK_DETECTED_NOTIF_MSG = "105";
	/**
	 * Keys 106 through 115 are unassigned; numbering resumes here at 116. Takes one argument, the
	 * kind of MBean that is missing.
	 */
	public static final String NO_MBEAN_AVAILABLE_MSG = "116";
	/**
	 * Takes one argument, the heap threshold in bytes. The INITIAL and NO_LONGER messages bracket
	 * the time during which the heap stays below that threshold.
	 */
	public static final String MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_MSG = "117";
	public static final String MIN_HEAP_NOT_AVAIL_NOTIF_DESCR = "118";
	public static final String MIN_HEAP_NOT_AVAIL_NO_LONGER_NOTIF_MSG = "119";
	public static final String GC_DATA_TYPE_DESCR = "120";
	public static final String PERC_TIME_IN_GC_ITEM_DESCR = "121";
	public static final String CALLS_PER_SECOND_ITEM_DESCR = "122";
	/**
	 * Keys 123 to 126 describe a child entry by name and class, and a table of such entries.
	 */
	public static final String CHILD_DATA_TYPE_DESCR = "123";
	public static final String CHILD_NAME_ITEM_DESCR = "124";
	public static final String CHILD_CLASS_ITEM_DESCR = "125";
	public static final String CHILD_DATA_TABLE_TYPE_DESCR = "126";
	public static final String MBEAN_LOADER_SAVE_STARTED_NOTIF_MSG = "127";
	public static final String MBEAN_LOADER_SAVE_FINISHED_NOTIF_MSG = "128";
	/**
	 * Keys 129 to 135 describe a script file reference: the reference string, URL, modification
	 * date of the contents used, current modification date, contents and exceptions. The
	 * exceptions are described by keys 136 to 139.
	 */
	public static final String SCRIPT_FILE_REF_TYPE_DESCR = "129";
	public static final String SCRIPT_FILE_REF_FILEREF_ITEM_DESCR = "130";
	public static final String SCRIPT_FILE_REF_URL_ITEM_DESCR = "131";
	public static final String SCRIPT_FILE_REF_LASTMODIFIED_ITEM_DESCR = "132";
	public static final String SCRIPT_FILE_REF_CURRENTLASTMODIFIED_ITEM_DESCR = "133";
	public static final String SCRIPT_FILE_REF_CONTENTS_ITEM_DESCR = "134";
	public static final String SCRIPT_FILE_REF_EXCEPTIONS_ITEM_DESCR = "135";
	public static final String EXCEPTION_TYPE_DESCR = "136";
	public static final String EXCEPTION_CLASS_ITEM_DESCR = "137";
	public static final String EXCEPTION_MESSAGE_ITEM_DESCR = "138";
	public static final String STACKTRACE_ITEM_DESCR = "139";
	/**
	 * Keys 140 to 146 describe a script engine: full name, version, file extensions, language name
	 * and version, and short names. NO_SUCH_SCRIPT_ENGINE_MSG takes the requested engine name.
	 */
	public static final String SCRIPT_ENGINE_INFO_TYPE_DESCR = "140";
	public static final String SCRIPT_ENGINE_NAME_ITEM_DESCR = "141";
	public static final String SCRIPT_ENGINE_VERSION_ITEM_DESCR = "142";
	public static final String SCRIPT_EXTENSIONS_ITEM_DESCR = "143";
	public static final String SCRIPT_LANGUAGE_NAME_ITEM_DESCR = "144";
	public static final String SCRIPT_LANGUAGE_VERSION_ITEM_DESCR = "145";
	public static final String SCRIPT_SHORT_NAMES_ITEM_DESCR = "146";
	public static final String NO_SUCH_SCRIPT_ENGINE_MSG = "147";
	public static final String MUST_SPECIFY_EMAIL_SERVER = "148";
	public static final String PROCESS_INFO_TYPE_START_DATE_ITEM_DESCR = "149";
	/**
	 * Keys 150 to 152 describe allocation tracking. The per-thread byte count is -1 where it could
	 * not be obtained, and the percentage is relative to the total over all tracked threads.
	 */
	public static final String THREAD_BYTES_ALLOCATED_DESCR = "150";
	public static final String THREAD_PERC_TRACKED_BYTES_ALLOCATED_DESCR = "151";
	public static final String TOTAL_TRACKED_BYTES_ALLOCATED_DESCR = "152";
	/**
	 * Blocked and waited times are approximate seconds, -1 if unavailable. The counts have no such
	 * sentinel in their texts.
	 */
	public static final String THREAD_BLOCKED_COUNT_ITEM_DESCR = "153";
	public static final String THREAD_BLOCKED_SECONDS_ITEM_DESCR = "154";
	public static final String THREAD_WAITED_COUNT_ITEM_DESCR = "155";
	public static final String THREAD_WAITED_SECONDS_ITEM_DESCR = "156";
	/**
	 * The request and method-context ids are null when the association changed between the start
	 * and the end of the interval.
	 */
	public static final String THREAD_SERVLET_REQUEST_ID_DESCR = "157";
	public static final String THREAD_METHOD_CONTEXT_ID_DESCR = "158";
	public static final String PROP_RESET_NOTIF_MSG = "159";
	public static final String PROP_CHANGES_DATA_TYPE_DESCR = "160";
	/**
	 * Takes one argument, the memory pool name; key 163 describes the notification type that
	 * carries these two messages.
	 */
	public static final String MEMORY_POOL_COLL_USAGE_TE_NO_LONGER_NOTIF_MSG = "161";
	public static final String MEMORY_POOL_USAGE_TE_NO_LONGER_NOTIF_MSG = "162";
	public static final String MEMORY_POOL_TE_NO_LONGER_NOTIF_DESCR = "163";
/**
 * Each row is a {key, text} pair. Row order does not affect lookup, because ListResourceBundle
 * copies the rows into a hash map keyed by the first element. A null key or value, or a key that
 * is not a String, makes that copy throw. A constant with no row is a key absent from the whole
 * chain, so a lookup with it throws MissingResourceException.
 */
static final Object[][] contents = {
	{ MUST_SPECIFY_HANDLER_NAME, "Must specify 'handlerName'" },
	{ MBEAN_NOT_FOUND_MSG, "MBean with name \'{0}\' not found" },
	{ MBEAN_ALREADY_EXISTS_MSG, "\'{0}\' already exists" },
	{ PARSE_ERROR_HERE_MSG, "Parse error: {0}<HERE>{1}" },
	{ BAD_EMAIL_ADDRESS_LIST_MSG, "Bad e-mail address list: \'{0}\'" },
	{ MUST_SPECIFY_EMAIL_LIST_NAME, "Must specify 'emailListName'" },
	{ GC_MONITOR_NOTIF_INFO_DESCR, "Garbage collection percent time threshold exceeded notifications" },
	{ GC_TE_INITIAL_NOTIF_MSG, "Garbage collection time threshold exceeded; percentage time in garbage collection: {0}%" },
	{ MUST_SPECIFY_LOGGER_NAME, "Must specify 'loggerName'" },
	{ OPEN_INFO_ITEM_TYPE_DESCR, "Simple specification of MBean data to query" },
	{ OPEN_INFO_ITEM_TYPE_IDX_ITEM_DESCR, "Index of item" },
	{ OPEN_INFO_ITEM_TYPE_OBJECT_NAME_ITEM_DESCR, "ObjectName of MBean" },
	{ OPEN_INFO_ITEM_TYPE_ATTR_NAME_ITEM_DESCR, "Name of attribute in 'mbeanObjectName'" },
	{ OPEN_INFO_ITEM_TYPE_DISPLAY_NAME_ITEM_DESCR, "Display name to use for this item" },
	{ OPEN_INFO_ITEMS_TYPE_DESCR, "Ordered list of specifications of MBean data to query" },
	{ MUST_SPECIFY_TARGET_MBEAN_OBJECT_NAME, "Must specify 'targetMBeanObjectName'" },
	{ MBEAN_NOT_NOTIF_BC_MSG, "{0} is not a notification broadcaster" },
	{ MBEANS_NOT_FOUND_MSG, "No MBeans matching pattern \'{0}\' found" },
	{ PERCENTAGES_MUST_BE_BETWEEN_0_AND_100, "Percentages must be between 0 and 100 (inclusive)" },
	{ CAN_ONLY_SAVE_TO_FILE_URL, "Can only save a local file." },
	{ MUST_SPECIFY_SUB_LOADER_NAME, "Must specify name for sub-loaders" },
	{ CANNOT_CHANGE_LOADER_NAME, "Cannot change loader name once specified" },
	{ COULD_NOT_REGISTER_NEW_MBEAN, "Could not register newly instantiated MBean" },
	{ MBEAN_LOADER_NOTIF_DESCR, "Notification of MBean loader starts, stops, loads, and saves" },
	{ MBEAN_LOADER_START_NOTIF_MSG, "MBean loader started [MBeanConfigFileURL={0}]" },
	{ MBEAN_LOADER_STOP_NOTIF_MSG, "MBean loader stopped [MBeanConfigFileURL={0}]" },
	{ MBEAN_LOADER_LOAD_STARTED_NOTIF_MSG, "MBean loader started loading from {0}" },
	{ MBEAN_LOADER_LOAD_FINISHED_NOTIF_MSG, "MBean loader finished loading from {0}" },
	{ NO_EMAIL_RECIPIENTS_SPECIFIED, "No e-mail recipients specified; e-mail cannot be sent." },
	{ HEAP_PERCENT_USAGE_TE_NOTIF_DESCR, "Heap percentage usage threshold exceeded notifications" },
	{ HEAP_PERCENT_USAGE_TE_INITIAL_NOTIF_MSG, "Heap percentage usage threshold exceeded; {0}% used" },
	{ PROCESS_PERCENT_CPU_TE_NOTIF_DESCR, "Process CPU time percentage threshold exceeded notifications" },
	{ PROCESS_PERCENT_CPU_TE_INITIAL_NOTIF_MSG, "Process CPU time percentage threshold exceeded; {0}% used" },
	{ NO_EMAILER_AVAILABLE, "No e-mailer MBean available." },
	{ NO_THREAD_INFO, "No thread information could be obtained." },
	{ NO_DUMPER_AVAILABLE, "No dumper MBean available." },
	{ MUST_SPECIFY_MBEAN_OBJECT_NAME, "Must specify 'mbeanObjectName'" },
	{ MONITOR_ALREADY_EXISTS_MSG, "Monitor already exists with name \'{0}\'" },
	{ MUST_SPECIFY_MONITOR_NAME, "Must specify 'monitorName'" },
	{ NO_MONITOR_WITH_NAME_MSG, "No monitor with name \'{0}\' exists." },
	{ MUST_SPECIFY_RELATIVE_OBJECT_NAME, "Must specify 'relativeObjectName'" },
	{ HEAP_PERCENT_USAGE_TE_STILL_NOTIF_MSG, "Heap percentage usage threshold still exceeded; {0}% used" },
	{ HEAP_PERCENT_USAGE_TE_NO_LONGER_NOTIF_MSG, "Heap percentage usage threshold no longer exceeded; {0}% used" },
	{ PROCESS_PERCENT_CPU_TE_STILL_NOTIF_MSG, "Process CPU time percentage threshold still exceeded; {0}% used" },
	{ PROCESS_PERCENT_CPU_TE_NO_LONGER_NOTIF_MSG, "Process CPU time percentage threshold no longer exceeded; {0}% used" },
	{ GC_TE_STILL_NOTIF_MSG, "Garbage collection time threshold still exceeded; percentage time in garbage collection: {0}%" },
	{ GC_TE_NO_LONGER_NOTIF_MSG, "Garbage collection time threshold no longer exceeded; percentage time in garbage collection: {0}%" },
	{ PROP_CHANGE_NOTIF_MSG, "Value of property \'{0}\' was changed from \'{1}\' to \'{2}\'" },
	{ PROP_CHANGE_NOTIF_DESCR, "Notification of property value change" },
	{ PROP_CHANGE_DATA_PROP_NAME_ITEM_DESCR, "Name of property whose value changed" },
	{ PROP_CHANGE_DATA_OLD_VALUE_ITEM_DESCR, "Old value of property" },
	{ PROP_CHANGE_DATA_NEW_VALUE_ITEM_DESCR, "New value of property" },
	{ PROP_CHANGE_DATA_TYPE_DESCR, "Data describing property change" },
	{ THREAD_CPU_TIME_ROW_TYPE_DESCR, "Data describing a thread and its accumulated CPU times" },
	{ THREAD_ID_ITEM_DESCR, "Id of thread" },
	{ THREAD_NAME_ITEM_DESCR, "Name of thread" },
	{ THREAD_CPU_TIME_ITEM_DESCR, "CPU time accumulated by thread (in seconds); -1 where this information could not be obtained" },
	{ THREAD_USER_TIME_ITEM_DESCR, "User mode CPU time accumulated by thread (in seconds); -1 where this information could not be obtained" },
	{ THREAD_CPU_TIME_TYPE_DESCR, "Data describing threads and their accumulated CPU times" },
	{ THREAD_PERC_CPU_TIME_ITEM_DESCR, "Percentage of CPU time accumulation from this thread" },
	{ CLASS_DOES_NOT_EXTEND_MSG, "{0} does not extend or implement {1}." },
	{ ADD_INJ_TRG_PATT_NOT_SUPP, "addInjectionTarget() does not support ObjectName patterns" },
	{ USE_OF_OBJ_ATTRS_NOT_SUPP, "Use of class {0} not supported" },
	{ OVERALL_CPU_DATA_TYPE_DESCR, "Data on CPU usage by this process and its threads" },
	{ START_TIME_ITEM_DESCR, "Start time of measurement interval" },
	{ END_TIME_ITEM_DESCR, "End time of measurement interval" },
	{ PROCESS_PERC_CPU_ITEM_DESCR, "Percentage of CPU used by process during measurement interval" },
	{ THREAD_CPU_TIME_DATA_ITEM_DESCR, "Data on thread CPU times accumulated during measurement interval" },
	{ ELAPSED_TIME_ITEM_DESCR, "Elapsed time (in seconds) of measurement interval" },
	{ RMI_STATS_DATA_TYPE_DESCR, "Statistics on outgoing RMI calls" },
	{ CALLS_ITEM_DESCR, "Number of calls which occurred during measurement interval" },
	{ TOTAL_CALL_SECONDS_ITEM_DESCR, "Total RMI call time during measurement interval (in seconds)" },
	{ AVE_CALL_SECONDS_ITEM_DESCR, "Average elapsed time of RMI calls during measurement interval (in seconds)" },
	{ INVALID_CALL_NUMBER, "Invalid support call number: {0}" },
	{ FAILED_TO_SEND_LOCAL_LOGS_AND_MBEANS, "Failed in attempts to send local logs and MBeans" },
	{ FAILED_TO_SEND_LOCAL_LOGS, "Failed in attempt to send local logs" },
	{ FAILED_TO_SEND_LOCAL_MBEANS, "Failed in attempt to send local MBeans" },
	{ FAILED_TO_CONNECT_TO_SERVER_MANAGER_JMX_SERVER, "Failed to connect to server manager's JMX server" },
	{ FAILED_TO_SEND_MBEANS_OR_LOGS_FOR_CLUSTER, "Failed to send MBeans or logs for cluster" },
	{ FAILED_TO_SEND_MBEANS_FOR_CLUSTER, "Failed to send MBeans for cluster" },
	{ FAILED_TO_SEND_MBEANS_FOR_SOME_NODES, "Failed to send MBeans for some cluster nodes: {0}" },
	{ FAILED_TO_SEND_LOGS_FOR_CLUSTER, "Failed to send logs for cluster" },
	{ FAILED_TO_SEND_LOGS_FOR_SOME_NODES, "Failed to send logs for some cluster nodes: {0}" },
	{ INVALID_MBEAN_OPER_ACCESS_LEVEL, "Access denied! Invalid access level for requested MBeanServer operation." },
	{ OPERATION_NOT_FOUND_MSG, "The operation with name {0} could not be found" },
	{ MBEAN_LOADER_UNLOAD_STARTED_NOTIF_MSG, "MBean loader started unloading" },
	{ MBEAN_LOADER_UNLOAD_FINISHED_NOTIF_MSG, "MBean loader finished unloading" },
	{ EMAILER_NOT_READY, "Emailer is not ready to execute e-mailing task" },
	{ MIN_HEAP_NOT_AVAIL_NOTIF_MSG, "Less than threshold of {0} bytes could be allocated on heap; JVM will be terminated" },
	{ PROCESS_MONITOR_NOTIF_INFO_DESCR, "Notifications of process addition or removal from registered set" },
	{ PROCESS_INFO_TYPE_DESCR, "Basic information on a Java process" },
	{ PROCESS_INFO_TYPE_NAME_ITEM_DESCR, "Name of Java process" },
	{ PROCESS_INFO_TYPE_JMX_URL_ITEM_DESCR, "JMX service URL of Java process" },
	{ PROCESS_INFOS_TABULAR_TYPE_DESCR, "Basic information on Java processes" },
	{ PROCESS_ADDED_MSG, "Java process added: {0}" },
	{ PROCESS_REMOVED_MSG, "Java process removed: {0}" },
	{ CHECK_RESOURCE_DATA_TYPE_DESCR, "Properties of a class loader resource" },
	{ CHECK_RESOURCE_DATA_URL_ITEM_DESCR, "URL of a class loader resource" },
	{ CHECK_RESOURCE_DATA_LAST_MODIFIED_ITEM_DESCR, "Last modification date of a class loader resource" },
	{ CHECK_RESOURCE_DATA_SIZE_ITEM_DESCR, "Size (in bytes) of a class loader resource" },
	{ CHECK_RESOURCE_DATA_CRC_ITEM_DESCR, "Checksum of a class loader resource" },
	{ DEADLOCK_DETECTED_NOTIF_DESCR, "Notification of thread deadlock detected by periodic deadlock checker" },
	{ DEADLOCK_DETECTED_NOTIF_MSG, "Deadlock detected between threads: {0}" },
	{ NO_MBEAN_AVAILABLE_MSG, "No \'{0}\' MBean available" },
	{ MIN_HEAP_NOT_AVAIL_INITIAL_NOTIF_MSG, "Less than threshold of {0} bytes available on heap even after explicit garbage collection" },
	{ MIN_HEAP_NOT_AVAIL_NOTIF_DESCR, "Minimum specified heap memory not available notifications" },
	{ MIN_HEAP_NOT_AVAIL_NO_LONGER_NOTIF_MSG, "Minimum threshold of {0} bytes is once again available on the heap" },
	{ GC_DATA_TYPE_DESCR, "Garbage collection data during a measurement interval" },
	{ PERC_TIME_IN_GC_ITEM_DESCR, "Percentage of time spent in garbage collection during measurement interval" },
	{ CALLS_PER_SECOND_ITEM_DESCR, "Average RMI calls per second during measurement interval" },
	{ CHILD_DATA_TYPE_DESCR, "Data for a child" },
	{ CHILD_NAME_ITEM_DESCR, "Name of child" },
	{ CHILD_CLASS_ITEM_DESCR, "Class of child" },
	{ CHILD_DATA_TABLE_TYPE_DESCR, "Table of child data" },
	{ MBEAN_LOADER_SAVE_STARTED_NOTIF_MSG, "MBean loader started saving to {0}" },
	{ MBEAN_LOADER_SAVE_FINISHED_NOTIF_MSG, "MBean loader finished saving to {0}" },
	{ SCRIPT_FILE_REF_TYPE_DESCR, "Script file data" },
	{ SCRIPT_FILE_REF_FILEREF_ITEM_DESCR, "File reference string" },
	{ SCRIPT_FILE_REF_URL_ITEM_DESCR, "URL of file" },
	{ SCRIPT_FILE_REF_LASTMODIFIED_ITEM_DESCR, "Modification date of file contents used" },
	{ SCRIPT_FILE_REF_CURRENTLASTMODIFIED_ITEM_DESCR, "Current modification date of file" },
	{ SCRIPT_FILE_REF_CONTENTS_ITEM_DESCR, "File contents" },
	{ SCRIPT_FILE_REF_EXCEPTIONS_ITEM_DESCR, "Exceptions associated with file" },
	{ EXCEPTION_TYPE_DESCR, "Exception data" },
	{ EXCEPTION_CLASS_ITEM_DESCR, "Exception class" },
	{ EXCEPTION_MESSAGE_ITEM_DESCR, "Exception message" },
	{ STACKTRACE_ITEM_DESCR, "Exception stack trace" },
	{ SCRIPT_ENGINE_INFO_TYPE_DESCR, "Script engine information" },
	{ SCRIPT_ENGINE_NAME_ITEM_DESCR, "Full name of script engine" },
	{ SCRIPT_ENGINE_VERSION_ITEM_DESCR, "Version of script engine" },
	{ SCRIPT_EXTENSIONS_ITEM_DESCR, "File extensions associated with script engine" },
	{ SCRIPT_LANGUAGE_NAME_ITEM_DESCR, "Script language name" },
	{ SCRIPT_LANGUAGE_VERSION_ITEM_DESCR, "Script language version" },
	{ SCRIPT_SHORT_NAMES_ITEM_DESCR, "Short names for script engine" },
	{ NO_SUCH_SCRIPT_ENGINE_MSG, "No such script engine: {0}" },
	{ MUST_SPECIFY_EMAIL_SERVER, "Must specify e-mail server; MailServer attribute of Emailer MBean is unspecified" },
	{ PROCESS_INFO_TYPE_START_DATE_ITEM_DESCR, "Start date of Java process" },
	{ THREAD_BYTES_ALLOCATED_DESCR, "Estimated bytes allocated by thread; -1 where this information could not be obtained" },
	{ THREAD_PERC_TRACKED_BYTES_ALLOCATED_DESCR, "Percentage of tracked bytes allocated by this thread" },
	{ TOTAL_TRACKED_BYTES_ALLOCATED_DESCR, "Total bytes allocated by all tracked threads" },
	{ THREAD_BLOCKED_COUNT_ITEM_DESCR, "Number of times thread was in BLOCKED state" },
	{ THREAD_BLOCKED_SECONDS_ITEM_DESCR, "Approximate time (in seconds) thread spent in BLOCKED state; -1 if unavailable" },
	{ THREAD_WAITED_COUNT_ITEM_DESCR, "Number of times thread was in WAITING or TIMED_WAITING state" },
	{ THREAD_WAITED_SECONDS_ITEM_DESCR, "Approximate time (in seconds) thread spent in WAITING or TIMED_WAITING state; -1 if unavailable" },
	{ THREAD_SERVLET_REQUEST_ID_DESCR, "Id of servlet request associated with thread; null if changed between start and end of interval" },
	{ THREAD_METHOD_CONTEXT_ID_DESCR, "Id of method context associated with thread; null if changed between start and end of interval" },
	{ PROP_RESET_NOTIF_MSG, "Properties were reset." },
	{ PROP_CHANGES_DATA_TYPE_DESCR, "Data describing property changes" },
	{ MEMORY_POOL_COLL_USAGE_TE_NO_LONGER_NOTIF_MSG, "Collection usage threshold no longer exceeded for memory pool: {0}" },
	{ MEMORY_POOL_USAGE_TE_NO_LONGER_NOTIF_MSG, "Usage threshold no longer exceeded for memory pool: {0}" },
	{ MEMORY_POOL_TE_NO_LONGER_NOTIF_DESCR, "Memory pool threshold no longer exceeded notifications" }
};
/**
 * Returns the shared static array itself, not a copy. ListResourceBundle reads it once when it
 * first builds its lookup map, so later changes to the array do not reach lookups on that bundle
 * instance.
 */
public Object[][] getContents() {
	return contents;
}
}
