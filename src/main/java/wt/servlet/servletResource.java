/*
 * Supplies the default English text for monitoring notifications, data-type and item descriptions,
 * and report lines, each stored under a short numeric string key. Other code refers to the public
 * constants and looks each one up through ResourceBundle. Entries that contain MessageFormat
 * placeholders are then formatted with the measured values. ListResourceBundle calls getContents
 * on the first lookup and copies the key/value rows into its own map, so the order of rows in
 * contents has no effect on lookups. As the base bundle of the family, it answers any key that a
 * locale-specific bundle such as the empty English variants does not define; a key missing here as
 * well makes getString throw MissingResourceException.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * servletResource contains the localizable strings used by this package. Code references the symbolic message keys
 * defined in this class rather than embedded strings.
 **/
public class servletResource extends ListResourceBundle {
    /**
     * The keys are the decimal strings "0" through "124", each used exactly once. These two come
     * first even though their values fall between REQUEST_PATTERN_ITEM_DESCR ("74") and
     * STATS_DATA_TYPE_DESCR ("77"), so the source order of the constants says nothing about key
     * values. A new message should take the next unused value, "125"; reusing a value would make
     * two constants share one text.
     */
    public static final String HISTOGRAM_DATA_DESCR = "76";
    public static final String HISTO_BUCKET_DATA_TYPE_DESCR = "75";
    /**
     * These are compile-time constants, so javac copies the literal values into every class that
     * references them. Changing a value here without recompiling those classes leaves them asking
     * for the old key. Translated bundles in this family must use the same literal key strings,
     * not the constant names.
     */
    public static final String SERVLET_REQUEST_MONITOR_NOTIF_INFO_DESCRIPTION = "0";
    public static final String SESSION_MONITOR_NOTIF_INFO_DESCRIPTION = "1";
    /**
     * The text for this key is a MessageFormat pattern with one number argument shaped by 0.####,
     * which gives at most four fraction digits and no trailing zeros. For example, 2.5 prints as
     * 2.5, 3.0 as 3, and 1.23456 rounds to 1.2346.
     */
    public static final String AVG_ACTIVE_REQS_TE_NOTIF_MSG = "2";
    /**
     * Uses the same pattern shape as the request variant above, applied to the average number of
     * active sessions.
     */
    public static final String AVG_ACTIVE_SESS_TE_NOTIF_MSG = "3";
    public static final String CONTEXT_MONITOR_NOTIF_INFO_DESCR = "4";
    /**
     * The starting and stopping messages have no placeholders, so getString returns them ready to
     * use.
     */
    public static final String WEB_APP_STARTING_INFO_MSG = "5";
    public static final String WEB_APP_STOPPING_INFO_MSG = "6";
    /**
     * The session attribute size keys form a set: one type description, descriptions for its
     * attribute-name and size items, and a plural type description for a collection of such
     * entries.
     */
    public static final String SESSION_ATTR_SIZE_TYPE_DESCR = "7";
    public static final String SESSION_ATTR_SIZE_TYPE_ATTR_DESCR = "8";
    public static final String SESSION_ATTR_SIZE_TYPE_SIZE_DESCR = "9";
    public static final String SESSION_ATTR_SIZES_TYPE_DESCR = "10";
    public static final String SESSION_STATS_DATA_TYPE_DESCR = "11";
    /**
     * Session items from here through SESSIONS_PASSIVATED_ITEM_DESCR describe values over one
     * measurement interval: counts at its start and end, the maximum, the average, and lifecycle
     * event counts.
     */
    public static final String START_ACTIVE_SESSIONS_ITEM_DESCR = "12";
    public static final String END_ACTIVE_SESSIONS_ITEM_DESCR = "13";
    public static final String MAX_ACTIVE_SESSIONS_ITEM_DESCR = "14";
    public static final String AVE_ACTIVE_SESSIONS_ITEM_DESCR = "15";
    public static final String SESSIONS_CREATED_ITEM_DESCR = "16";
    public static final String SESSIONS_DESTROYED_ITEM_DESCR = "17";
    public static final String SESSIONS_ACTIVATED_ITEM_DESCR = "18";
    public static final String SESSIONS_PASSIVATED_ITEM_DESCR = "19";
    public static final String REQUEST_STATS_DATA_TYPE_DESCR = "20";
    /**
     * Request items from here through PERC_REQ_TIME_IN_SOAP_ITEM_DESCR also cover a single
     * measurement interval, mixing counts, rates, durations in seconds, per-request call averages
     * and percentages of request time.
     */
    public static final String START_ACTIVE_REQUESTS_ITEM_DESCR = "21";
    public static final String END_ACTIVE_REQUESTS_ITEM_DESCR = "22";
    public static final String AVERAGE_ACTIVE_REQUESTS_ITEM_DESCR = "23";
    public static final String MAX_ACTIVE_REQUESTS_ITEM_DESCR = "24";
    public static final String COMPLETED_REQUESTS_ITEM_DESCR = "25";
    public static final String ERROR_COUNT_ITEM_DESCR = "26";
    public static final String REQUESTS_PER_SECOND_ITEM_DESCR = "27";
    public static final String AVERAGE_REQUEST_SECONDS_ITEM_DESCR = "28";
    public static final String MAX_REQUEST_SECONDS_ITEM_DESCR = "29";
    public static final String AVG_REQUEST_CPU_SECONDS_ITEM_DESCR = "30";
    public static final String AVG_REQUEST_USER_SECONDS_ITEM_DESCR = "31";
    public static final String AVG_RMI_CALLS_PER_REQUEST_ITEM_DESCR = "32";
    public static final String AVG_IE_CALLS_PER_REQUEST_ITEM_DESCR = "33";
    public static final String AVG_JNDI_CALLS_PER_REQUEST_ITEM_DESCR = "34";
    public static final String AVG_SOAP_CALLS_PER_REQUEST_ITEM_DESCR = "35";
    public static final String PERC_REQ_TIME_IN_RMI_ITEM_DESCR = "36";
    public static final String PERC_REQ_TIME_IN_IE_ITEM_DESCR = "37";
    public static final String PERC_REQ_TIME_IN_JNDI_ITEM_DESCR = "38";
    public static final String PERC_REQ_TIME_IN_SOAP_ITEM_DESCR = "39";
    /**
     * The text describes wall-clock milliseconds, unlike TIME_NANOS_ITEM_DESCR; System.nanoTime
     * values only measure elapsed time within one JVM, so the two readings are not
     * interchangeable.
     */
    public static final String TIME_MILLIS_ITEM_DESCR = "40";
    /**
     * From here through TOTAL_SOAP_SECS_ITEM_DESCR the texts describe running totals since the web
     * application started rather than per-interval values; they belong with
     * REQUEST_RAW_DATA_TYPE_DESCR, which names the raw aggregate request data.
     */
    public static final String TOTAL_ACTIVE_REQ_SECS_ITEM_DESCR = "41";
    public static final String TOTAL_COMPLETED_REQS_ITEM_DESCR = "42";
    public static final String TOTAL_ERROR_COUNT_ITEM_DESCR = "43";
    public static final String TOTAL_IE_CALLS_ITEM_DESCR = "44";
    public static final String TOTAL_IE_SECS_ITEM_DESCR = "45";
    public static final String TOTAL_JNDI_CALLS_ITEM_DESCR = "46";
    public static final String TOTAL_JNDI_SECS_ITEM_DESCR = "47";
    public static final String TOTAL_RMI_CALLS_ITEM_DESCR = "48";
    public static final String TOTAL_RMI_SECS_ITEM_DESCR = "49";
    public static final String TOTAL_REQ_CPU_SECS_ITEM_DESCR = "50";
    public static final String TOTAL_REQ_SECS_ITEM_DESCR = "51";
    public static final String TOTAL_REQ_USER_SECS_ITEM_DESCR = "52";
    public static final String TOTAL_SOAP_CALLS_ITEM_DESCR = "53";
    public static final String TOTAL_SOAP_SECS_ITEM_DESCR = "54";
    public static final String REQUEST_RAW_DATA_TYPE_DESCR = "55";
    public static final String SESSION_RAW_DATA_TYPE_DESCR = "56";
    /**
     * The session totals from here through TOTAL_SESS_PASSIVATED_ITEM_DESCR belong with
     * SESSION_RAW_DATA_TYPE_DESCR, just as the request totals above belong with the request raw
     * data type.
     */
    public static final String TOTAL_ACT_SESS_SECS_ITEM_DESCR = "57";
    public static final String TOTAL_SESS_CREATED_ITEM_DESCR = "58";
    public static final String TOTAL_SESS_DESTROYED_ITEM_DESCR = "59";
    public static final String TOTAL_SESS_ACTIVATED_ITEM_DESCR = "60";
    public static final String TOTAL_SESS_PASSIVATED_ITEM_DESCR = "61";
    public static final String TIME_NANOS_ITEM_DESCR = "62";
    /**
     * The byte and character totals count only completed requests and responses, as their texts
     * state; TOTAL_UC_BYTES_OUTPUT_ITEM_DESCR counts output bytes before compression, while
     * TOTAL_BYTES_OUTPUT_ITEM_DESCR has no such qualifier.
     */
    public static final String TOTAL_BYTES_OUTPUT_ITEM_DESCR = "63";
    public static final String TOTAL_CHARS_OUTPUT_ITEM_DESCR = "64";
    public static final String TOTAL_UC_BYTES_OUTPUT_ITEM_DESCR = "65";
    public static final String TOTAL_BYTES_READ_ITEM_DESCR = "66";
    public static final String TOTAL_CHARS_READ_ITEM_DESCR = "67";
    /**
     * START_TIME_MSG and END_TIME_MSG format their single argument twice: {0,date} uses the
     * locale's default date style and {0,time,full} the full time style, which includes the time
     * zone. MessageFormat accepts a java.util.Date or a Number of epoch milliseconds here and
     * throws IllegalArgumentException for other argument types.
     */
    public static final String START_TIME_MSG = "68";
    public static final String END_TIME_MSG = "69";
    /**
     * The 0.0##### pattern always shows at least one and at most six fraction digits, so 3 prints
     * as 3.0 and 0.1234567 rounds to 0.123457.
     */
    public static final String ELAPSED_SECONDS_MSG = "70";
    /**
     * Heading text with no placeholder, returned as-is by getString.
     */
    public static final String OVERALL_AGG_STATS = "71";
    /**
     * The JDBC percentage item takes key "72", while its report line is PERC_TIME_IN_JDBC_MSG
     * ("88"); the item and the line are separate keys.
     */
    public static final String PERC_REQ_TIME_IN_JDBC_ITEM_DESCR = "72";
    public static final String OVERALL_DATA_DESCR = "73";
    /**
     * This item description belongs with the histogram and statistics data types that follow.
     */
    public static final String REQUEST_PATTERN_ITEM_DESCR = "74";
    /**
     * Maps to the same English text as REQUEST_STATS_DATA_TYPE_DESCR ("20"). Because they are
     * separate keys, a translation can still word them differently.
     */
    public static final String STATS_DATA_TYPE_DESCR = "77";
    /**
     * {0,number} uses the locale's general number format. In an English locale 12345 prints as
     * 12,345, and a fractional value is cut to at most three fraction digits.
     */
    public static final String COMPL_REQUESTS_MSG = "78";
    public static final String ERRORS_MSG = "79";
    /**
     * The average, maximum, CPU and user seconds lines all use the same 0.0##### shape as
     * ELAPSED_SECONDS_MSG, so their precision stays consistent in a report.
     */
    public static final String AVG_REQUEST_SECONDS_MSG = "80";
    public static final String MAX_REQUEST_SECONDS_MSG = "81";
    public static final String AVG_CPU_SECONDS_MSG = "82";
    public static final String AVG_USER_SECONDS_MSG = "83";
    /**
     * The percentage lines take a bare {0}. A Number argument is formatted with the locale's
     * general number format, so 12.34567 prints as 12.346, while a String argument is inserted
     * unchanged. The precision shown therefore depends on the argument type the caller passes.
     */
    public static final String PERC_TIME_IN_IE_MSG = "84";
    public static final String PERC_TIME_IN_JNDI_MSG = "85";
    public static final String PERC_TIME_IN_RMI_MSG = "86";
    public static final String PERC_TIME_IN_SOAP_MSG = "87";
    public static final String PERC_TIME_IN_JDBC_MSG = "88";
    /**
     * REQUEST_PARAM_TYPE_DESCR and REQUEST_PARAMS_TYPE_DESCR map to the same English text, as do
     * the two header type keys. Each pair names a single name/values entry and the plural type
     * that holds those entries, and translations may word the two differently.
     */
    public static final String REQUEST_PARAM_TYPE_DESCR = "89";
    public static final String REQUEST_PARAM_NAME_ITEM_DESCR = "90";
    public static final String REQUEST_PARAM_VALUES_ITEM_DESCR = "91";
    public static final String REQUEST_PARAMS_TYPE_DESCR = "92";
    public static final String REQUEST_HEADER_TYPE_DESCR = "93";
    public static final String REQUEST_HEADER_NAME_ITEM_DESCR = "94";
    public static final String REQUEST_HEADER_VALUES_ITEM_DESCR = "95";
    public static final String REQUEST_HEADERS_TYPE_DESCR = "96";
    /**
     * The cookie items describe one cookie's attributes. The max-age text states the unit is
     * seconds, and the secure and HttpOnly items describe yes/no flags.
     */
    public static final String COOKIE_TYPE_DESCR = "97";
    public static final String COOKIE_NAME_ITEM_DESCR = "98";
    public static final String COOKIE_COMMENT_ITEM_DESCR = "99";
    public static final String COOKIE_DOMAIN_ITEM_DESCR = "100";
    public static final String COOKIE_MAX_AGE_ITEM_DESCR = "101";
    public static final String COOKIE_PATH_ITEM_DESCR = "102";
    public static final String COOKIE_SECURE_ITEM_DESCR = "103";
    public static final String COOKIE_VERSION_ITEM_DESCR = "104";
    public static final String COOKIE_VALUE_ITEM_DESCR = "105";
    public static final String COOKIE_HTTP_ONLY_ITEM_DESCR = "106";
    /**
     * The remote caching report line is key "107" and its item description is "108". In contents,
     * the line's row sits beside the CORBA line rather than in key order, which lookups ignore.
     */
    public static final String PERC_TIME_IN_REMOTE_CACHING_MSG = "107";
    public static final String PERC_REQ_TIME_IN_REMOTE_CACHE_ITEM_DESCR = "108";
    /**
     * The user-agent keys follow the same single/plural layout as the parameter keys: one type for
     * a user-agent and its user count, two item descriptions, and a plural type for the
     * collection.
     */
    public static final String USER_AGENT_USAGE_COUNT_TYPE_DESCR = "109";
    public static final String USER_AGENT_ITEM_DESCR = "110";
    public static final String USER_COUNT_ITEM_DESCR = "111";
    public static final String USER_AGENT_USAGE_COUNTS_TYPE_DESCR = "112";
    /**
     * Only the seconds and percentage texts for BLOCKED and WAITING states carry the note that
     * they stay 0 unless thread contention monitoring is enabled; the count texts do not.
     */
    public static final String AVG_BLOCKED_COUNT_PER_REQUEST_ITEM_DESCR = "113";
    public static final String AVG_WAITED_COUNT_PER_REQUEST_ITEM_DESCR = "114";
    public static final String PERC_REQ_TIME_BLOCKED_ITEM_DESCR = "115";
    public static final String PERC_REQ_TIME_WAITED_ITEM_DESCR = "116";
    public static final String TOTAL_BLOCKED_COUNT_ITEM_DESCR = "117";
    public static final String TOTAL_BLOCKED_SECONDS_ITEM_DESCR = "118";
    public static final String TOTAL_WAITED_COUNT_ITEM_DESCR = "119";
    public static final String TOTAL_WAITED_SECONDS_ITEM_DESCR = "120";
    /**
     * These lines also take a bare {0}. Their text tells the reader that 0 stands for unavailable
     * data, so a zero shown here cannot be told apart from a measured zero.
     */
    public static final String PERC_TIME_BLOCKED_MSG = "121";
    public static final String PERC_TIME_WAITED_MSG = "122";
    /**
     * CORBA keys "123" and "124" are the highest in use. Their rows appear in contents in a
     * different order from the constants, which lookups ignore.
     */
    public static final String PERC_TIME_IN_CORBA_MSG = "123";
    public static final String PERC_REQ_TIME_IN_CORBA_ITEM_DESCR = "124";
    /**
     * Each row is a {key, value} pair. ListResourceBundle throws NullPointerException for a null
     * key or value when it loads the rows, and if two rows share a key the later row replaces the
     * earlier one. Every value is a String, so getString works for each key. Texts formatted
     * through MessageFormat treat a single quote as the start of quoted text, so a literal quote
     * must be written as two quotes, and an unmatched brace makes the pattern fail to parse.
     */
    static final Object[][] contents = {
            {SERVLET_REQUEST_MONITOR_NOTIF_INFO_DESCRIPTION, "Maximum active request threshold exceeded"},
            {SESSION_MONITOR_NOTIF_INFO_DESCRIPTION, "Maximum active session threshold exceeded"},
            {AVG_ACTIVE_REQS_TE_NOTIF_MSG,
                    "Threshold of average active servlet requests exceeded; average active requests: {0,number,0.####}"},
            {AVG_ACTIVE_SESS_TE_NOTIF_MSG,
                    "Threshold of average active servlet sessions exceeded; average active sessions: {0,number,0.####}"},
            {CONTEXT_MONITOR_NOTIF_INFO_DESCR, "Web application lifecycle events"},
            {WEB_APP_STARTING_INFO_MSG, "Web application starting"},
            {WEB_APP_STOPPING_INFO_MSG, "Web application stopping"},
            {SESSION_ATTR_SIZE_TYPE_DESCR, "Data concerning estimated size of session attribute"},
            {SESSION_ATTR_SIZE_TYPE_ATTR_DESCR, "Name of session attribute"},
            {SESSION_ATTR_SIZE_TYPE_SIZE_DESCR, "Estimated size of session attribute"},
            {SESSION_ATTR_SIZES_TYPE_DESCR, "Data concerning estimated sizes of session attributes"},
            {SESSION_STATS_DATA_TYPE_DESCR, "Session statistics data"},
            {START_ACTIVE_SESSIONS_ITEM_DESCR, "Active sessions at start of measurement interval"},
            {END_ACTIVE_SESSIONS_ITEM_DESCR, "Active sessions at end of measurement interval"},
            {MAX_ACTIVE_SESSIONS_ITEM_DESCR, "Maximum active sessions during measurement interval"},
            {AVE_ACTIVE_SESSIONS_ITEM_DESCR, "Average active sessions during measurement interval"},
            {SESSIONS_CREATED_ITEM_DESCR, "Sessions created during measurement interval"},
            {SESSIONS_DESTROYED_ITEM_DESCR, "Sessions destroyed during measurement interval"},
            {SESSIONS_ACTIVATED_ITEM_DESCR, "Sessions activated during measurement interval"},
            {SESSIONS_PASSIVATED_ITEM_DESCR, "Sessions passivated during measurement interval"},
            {REQUEST_STATS_DATA_TYPE_DESCR, "Servlet request statistics data"},
            {START_ACTIVE_REQUESTS_ITEM_DESCR, "Active requests at start of measurement interval"},
            {END_ACTIVE_REQUESTS_ITEM_DESCR, "Active requests at end of measurement interval"},
            {AVERAGE_ACTIVE_REQUESTS_ITEM_DESCR, "Average concurrently active requests during measurement interval"},
            {MAX_ACTIVE_REQUESTS_ITEM_DESCR, "Maximum concurrently active requests during measurement interval"},
            {COMPLETED_REQUESTS_ITEM_DESCR, "Number of requests completed during measurement interval"},
            {ERROR_COUNT_ITEM_DESCR, "Number of requests resulting in erros during measurement interval"},
            {REQUESTS_PER_SECOND_ITEM_DESCR, "Requests per second during measurement interval"},
            {AVERAGE_REQUEST_SECONDS_ITEM_DESCR,
                    "Average request duration (in seconds) during measurement interval"},
            {MAX_REQUEST_SECONDS_ITEM_DESCR, "Maximum request duration (in seconds) during measurement interval"},
            {AVG_REQUEST_CPU_SECONDS_ITEM_DESCR,
                    "Average overall CPU time consumed per request (in seconds) during measurement interval"},
            {AVG_REQUEST_USER_SECONDS_ITEM_DESCR,
                    "Average user-mode CPU time consumed per request (in seconds) during measurement interval"},
            {AVG_RMI_CALLS_PER_REQUEST_ITEM_DESCR,
                    "Average number of RMI calls per request during measurement interval"},
            {AVG_IE_CALLS_PER_REQUEST_ITEM_DESCR,
                    "Average number of Info*Engine calls per request during measurement interval"},
            {AVG_JNDI_CALLS_PER_REQUEST_ITEM_DESCR,
                    "Average number of JNDI calls per request during measurement interval"},
            {AVG_SOAP_CALLS_PER_REQUEST_ITEM_DESCR,
                    "Average number of SOAP calls per request during measurement interval"},
            {PERC_REQ_TIME_IN_RMI_ITEM_DESCR,
                    "Percentage of overall request time spent in RMI calls during measurement interval"},
            {PERC_REQ_TIME_IN_IE_ITEM_DESCR,
                    "Percentage of overall request time spent in Info*Engine calls during measurement interval"},
            {PERC_REQ_TIME_IN_JNDI_ITEM_DESCR,
                    "Percentage of overall request time spent in JNDI calls during measurement interval"},
            {PERC_REQ_TIME_IN_SOAP_ITEM_DESCR,
                    "Percentage of overall request time spent in SOAP calls during measurement interval"},
            {TIME_MILLIS_ITEM_DESCR,
                    "Time data was acquired measured as number of milliseconds since January 1, 1970, 00:00:00 GMT (as in java.util.Date)"},
            {TOTAL_ACTIVE_REQ_SECS_ITEM_DESCR,
                    "Total duration of all requests since web application started"},
            {TOTAL_COMPLETED_REQS_ITEM_DESCR, "Total requests completed since web application started"},
            {TOTAL_ERROR_COUNT_ITEM_DESCR,
                    "Total requests resulting in errors since web application started"},
            {TOTAL_IE_CALLS_ITEM_DESCR, "Total IE calls made by requests since web application started"},
            {TOTAL_IE_SECS_ITEM_DESCR,
                    "Total time requests have spent in IE since web application started"},
            {TOTAL_JNDI_CALLS_ITEM_DESCR,
                    "Total JNDI calls made by requests since web application started"},
            {TOTAL_JNDI_SECS_ITEM_DESCR,
                    "Total time requests have spent in JNDI since web application started"},
            {TOTAL_RMI_CALLS_ITEM_DESCR, "Total RMI calls made by requests since web application started"},
            {TOTAL_RMI_SECS_ITEM_DESCR,
                    "Total time requests have spent in RMI since web application started"},
            {TOTAL_REQ_CPU_SECS_ITEM_DESCR,
                    "Total CPU consumed by completed requests since web application started"},
            {TOTAL_REQ_SECS_ITEM_DESCR,
                    "Total duration of all completed requests since web application started"},
            {TOTAL_REQ_USER_SECS_ITEM_DESCR,
                    "Total user CPU consumed by completed requests since web application started"},
            {TOTAL_SOAP_CALLS_ITEM_DESCR,
                    "Total SOAP calls made by requests since web application started"},
            {TOTAL_SOAP_SECS_ITEM_DESCR,
                    "Total time requests have spent in SOAP since web application started"},
            {REQUEST_RAW_DATA_TYPE_DESCR, "Raw aggregate servlet request monitoring data"},
            {SESSION_RAW_DATA_TYPE_DESCR, "Raw aggregate servlet session monitoring data"},
            {TOTAL_ACT_SESS_SECS_ITEM_DESCR,
                    "Total duration of all sessions since web appliction started"},
            {TOTAL_SESS_CREATED_ITEM_DESCR, "Total sessions created since web appliction started"},
            {TOTAL_SESS_DESTROYED_ITEM_DESCR, "Total sessions destroyed since web appliction started"},
            {TOTAL_SESS_ACTIVATED_ITEM_DESCR, "Total sessions activated since web appliction started"},
            {TOTAL_SESS_PASSIVATED_ITEM_DESCR,
                    "Total sessions passivated since web appliction started"},
            {TIME_NANOS_ITEM_DESCR,
                    "Time data was acquired measured in nanoseconds (as per System.nanoTime())"},
            {TOTAL_BYTES_OUTPUT_ITEM_DESCR,
                    "Total content bytes output to completed response output streams"},
            {TOTAL_CHARS_OUTPUT_ITEM_DESCR,
                    "Total content characters output to completed response writers"},
            {TOTAL_UC_BYTES_OUTPUT_ITEM_DESCR,
                    "Total content bytes output to completed response output streams prior to compression"},
            {TOTAL_BYTES_READ_ITEM_DESCR,
                    "Total bytes read from request contents via request input streams for completed requests"},
            {TOTAL_CHARS_READ_ITEM_DESCR,
                    "Approximate total characters read from request contents via request readers for completed requests"},
            {START_TIME_MSG, "Start Time: {0,date} {0,time,full}"},
            {END_TIME_MSG, "End Time: {0,date} {0,time,full}"},
            {ELAPSED_SECONDS_MSG, "Elapsed Seconds: {0,number,0.0#####}"},
            {OVERALL_AGG_STATS, "Overall Aggregate Statistics"},
            {PERC_REQ_TIME_IN_JDBC_ITEM_DESCR,
                    "Percentage of overall request time spent in JDBC calls during measurement interval"},
            {OVERALL_DATA_DESCR, "Servlet request overall aggregate statistics"},
            {REQUEST_PATTERN_ITEM_DESCR, "Servlet request URI or URL pattern"},
            {HISTO_BUCKET_DATA_TYPE_DESCR, "Data for one histogram grouping"},
            {HISTOGRAM_DATA_DESCR, "Servlet request histogram data"},
            {STATS_DATA_TYPE_DESCR, "Servlet request statistics data"},
            {COMPL_REQUESTS_MSG, "Completed Requests: {0,number}"},
            {ERRORS_MSG, "Errors: {0,number}"},
            {AVG_REQUEST_SECONDS_MSG, "Average Request Seconds: {0,number,0.0#####}"},
            {MAX_REQUEST_SECONDS_MSG, "Maximum Request Seconds: {0,number,0.0#####}"},
            {AVG_CPU_SECONDS_MSG, "Average CPU Seconds: {0,number,0.0#####}"},
            {AVG_USER_SECONDS_MSG, "Average User Seconds: {0,number,0.0#####}"},
            {PERC_TIME_IN_IE_MSG, "% Time in I*E: {0}"},
            {PERC_TIME_IN_JNDI_MSG, "% Time in JNDI: {0}"},
            {PERC_TIME_IN_RMI_MSG, "% Time in RMI: {0}"},
            {PERC_TIME_IN_SOAP_MSG, "% Time in SOAP: {0}"},
            {PERC_TIME_IN_JDBC_MSG, "% Time in JDBC: {0}"},
            {PERC_TIME_IN_CORBA_MSG, "% Time in CORBA: {0}"},
            {PERC_TIME_IN_REMOTE_CACHING_MSG, "% Time in Remote Caching: {0}"},
            {REQUEST_PARAM_TYPE_DESCR, "Request parameter data"},
            {REQUEST_PARAM_NAME_ITEM_DESCR, "Request parameter name"},
            {REQUEST_PARAM_VALUES_ITEM_DESCR, "Request parameter values"},
            {REQUEST_PARAMS_TYPE_DESCR, "Request parameter data"},
            {REQUEST_HEADER_TYPE_DESCR, "Request header data"},
            {REQUEST_HEADER_NAME_ITEM_DESCR, "Request header name"},
            {REQUEST_HEADER_VALUES_ITEM_DESCR, "Request header values"},
            {REQUEST_HEADERS_TYPE_DESCR, "Request header data"},
            {COOKIE_TYPE_DESCR, "HTTP(S) Cookie data"},
            {COOKIE_NAME_ITEM_DESCR, "Cookie name"},
            {COOKIE_COMMENT_ITEM_DESCR, "Cookie comment"},
            {COOKIE_DOMAIN_ITEM_DESCR, "Cookie domain"},
            {COOKIE_MAX_AGE_ITEM_DESCR, "Maximum age of cookie in seconds"},
            {COOKIE_PATH_ITEM_DESCR, "Cookie path"},
            {COOKIE_SECURE_ITEM_DESCR, "Whether the cookie is marked by the Secure attribute"},
            {COOKIE_VERSION_ITEM_DESCR, "Cookie version"},
            {COOKIE_VALUE_ITEM_DESCR, "Cookie value"},
            {COOKIE_HTTP_ONLY_ITEM_DESCR, "Whether cookie is marked with HttpOnly attribute"},
            {PERC_REQ_TIME_IN_REMOTE_CACHE_ITEM_DESCR,
                    "Percentage of overall request time spent in remote cache calls during measurement interval"},
            {USER_AGENT_USAGE_COUNT_TYPE_DESCR, "Count of users using a specific user-agent"},
            {USER_AGENT_ITEM_DESCR, "Client user-agent"},
            {USER_COUNT_ITEM_DESCR, "Count of users"},
            {USER_AGENT_USAGE_COUNTS_TYPE_DESCR, "Count of users using each user-agent"},
            {AVG_BLOCKED_COUNT_PER_REQUEST_ITEM_DESCR, "Average times (per request) requests were in BLOCKED state"},
            {AVG_WAITED_COUNT_PER_REQUEST_ITEM_DESCR, "Average times (per request) requests were in WAITING or TIMED_WAITING state"},
            {PERC_REQ_TIME_BLOCKED_ITEM_DESCR,
                    "Percentage of request time spent in BLOCKED state; 0 unless thread contention monitoring is enabled"},
            {PERC_REQ_TIME_WAITED_ITEM_DESCR,
                    "Percentage of request time spent in WAITING or TIMED_WAITING state; 0 unless thread contention monitoring is enabled"},
            {TOTAL_BLOCKED_COUNT_ITEM_DESCR, "Total times request threads were in BLOCKED state"},
            {TOTAL_BLOCKED_SECONDS_ITEM_DESCR,
                    "Total seconds request threads spent in BLOCKED state; 0 unless thread contention monitoring is enabled"},
            {TOTAL_WAITED_COUNT_ITEM_DESCR, "Total times request threads were in WAITING or TIMED_WAITING state"},
            {TOTAL_WAITED_SECONDS_ITEM_DESCR,
                    "Total seconds request threads spent in WAITING or TIMED_WAITING state; 0 unless thread contention monitoring is enabled"},
            {PERC_TIME_BLOCKED_MSG, "% Time in BLOCKED State (0 if unavailable): {0}"},
            {PERC_TIME_WAITED_MSG, "% Time in WAITING or TIMED_WAITING State (0 if unavailable): {0}"},
            {PERC_REQ_TIME_IN_CORBA_ITEM_DESCR,
                    "Percentage of overall request time spent in outgoing CORBA calls during measurement interval"},
    };

    /**
     * getContents() implements the abstract method of ListResourceBundle. The method simply returns contents.
     **/
    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself. ListResourceBundle reads it once, on the first
        // lookup or key listing, and serves later lookups from its own map, so changes made to the
        // array's rows after that point are not seen by an already loaded bundle instance.
        return contents;
    }
}
