/*
 * Holds the default descriptions and parameter names for EmailerMBean and each of its attributes
 * and operations.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle subclass whose table is returned unchanged by getContents; the three
 * English-locale subclasses add nothing and fall back to it.
 */
public class EmailerMBeanResource extends ListResourceBundle {

  /**
   * Keys join the method name, then each parameter type with its dots replaced by underscores,
   * then a suffix, all with "__"; setMailServerPort(int) becomes "setMailServerPort__int__descr"
   * and its parameter "setMailServerPort__int__param_0__name". An array parameter uses its JVM
   * type name, so String[] appears as "[Ljava_lang_String;", which is why the two emailLogsDirs
   * overloads have separate blocks. Getters carry only a description key, setters add a
   * parameter-name key, and operations add both a name and a description per parameter. Renaming a
   * method or changing its parameter types means renaming its keys to match.
   */
  static final Object[][] contents = {
    { "EmailerMBean__descr",                                                                                                                                                      "Provides e-mail configuration and back-end capabilities to other MBeans" },
    { "addEmailList__java_lang_String__descr",                                                                                                                                    "Add a EmailList MBean (unless it already exists) and returns its ObjectName" },
    { "addEmailList__java_lang_String__param_0__descr",                                                                                                                           "Name of e-mail list" },
    { "addEmailList__java_lang_String__param_0__name",                                                                                                                            "emailListName" },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__descr",                                                                                          "E-mail entire file as an attachment, optionally compressing it." },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_0__descr",                                                                                 "Reference (URL, file, or resource) to file to e-mail" },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_0__name",                                                                                  "fileRef" },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_1__descr",                                                                                 "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_1__name",                                                                                  "addressesOrEmailList" },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_2__descr",                                                                                 "Subject to give e-mail" },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_2__name",                                                                                  "subject" },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_3__descr",                                                                                 "Whether to compress the file attachment" },
    { "emailFile__java_lang_String__java_lang_String__java_lang_String__boolean__param_3__name",                                                                                  "compress" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__descr",                                                        "For each LogsDirViewer MBean, e-mail log files from its target log directory filtering by the specified file age" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_0__descr",                                               "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_0__name",                                                "addressesOrEmailList" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_1__descr",                                               "Subject to give e-mail" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_1__name",                                                "subject" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_2__descr",                                               "Whether to send a separate e-mail message for each file" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_2__name",                                                "oneMessagePerFile" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_3__descr",                                               "Maximum age in days (by modification date) of files to e-mail" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_3__name",                                                "maxAgeInDays" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_4__descr",                                               "Minimum age in days (by modification date) of files to e-mail; ignored when less than or equal to zero" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_4__name",                                                "minAgeInDays" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_5__descr",                                               "Regular expression file names must match to be e-mailed; ignored if empty or null" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_5__name",                                                "matchingExpression" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_6__descr",                                               "Names of LogsDirViewer MBeans to skip" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__[Ljava_lang_String;__param_6__name",                                                "logsDirViewersToSkip" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__descr",                                                                             "For each LogsDirViewer MBean, e-mail log files from its target log directory filtering by the specified file age" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_0__descr",                                                                    "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_0__name",                                                                     "addressesOrEmailList" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_1__descr",                                                                    "Subject to give e-mail" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_1__name",                                                                     "subject" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_2__descr",                                                                    "Whether to send a separate e-mail message for each file" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_2__name",                                                                     "oneMessagePerFile" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_3__descr",                                                                    "Maximum age in days (by modification date) of files to e-mail" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_3__name",                                                                     "maxAgeInDays" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_4__descr",                                                                    "Minimum age in days (by modification date) of files to e-mail; ignored when less than or equal to zero" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_4__name",                                                                     "minAgeInDays" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_5__descr",                                                                    "Regular expression file names must match to be e-mailed; ignored if empty or null" },
    { "emailLogsDirs__java_lang_String__java_lang_String__boolean__int__int__java_lang_String__param_5__name",                                                                     "matchingExpression" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__descr",                                                                                   "E-mail last portion of text file." },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_0__descr",                                                                          "Reference (URL, file, or resource) to file to e-mail" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_0__name",                                                                           "fileRef" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_1__descr",                                                                          "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_1__name",                                                                           "addressesOrEmailList" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_2__descr",                                                                          "Subject to give e-mail" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_2__name",                                                                           "subject" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_3__descr",                                                                          "Maximum number of lines to include; non-positive numbers imply no limit" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_3__name",                                                                           "maxLines" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_4__descr",                                                                          "Maximum number of characters to include; non-positive numbers imply no limit" },
    { "emailTextFile__java_lang_String__java_lang_String__java_lang_String__long__long__param_4__name",                                                                           "maxChars" },
    { "emailThreadInfo__long__java_lang_String__java_lang_String__descr",                                                                                                          "E-mails detailed information on the given thread" },
    { "emailThreadInfo__long__java_lang_String__java_lang_String__param_0__descr",                                                                                                "Id of target thread" },
    { "emailThreadInfo__long__java_lang_String__java_lang_String__param_0__name",                                                                                                 "threadId" },
    { "emailThreadInfo__long__java_lang_String__java_lang_String__param_1__descr",                                                                                                "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to" },
    { "emailThreadInfo__long__java_lang_String__java_lang_String__param_1__name",                                                                                                 "addressesOrEmailList" },
    { "emailThreadInfo__long__java_lang_String__java_lang_String__param_2__descr",                                                                                                "Subject to give e-mail" },
    { "emailThreadInfo__long__java_lang_String__java_lang_String__param_2__name",                                                                                                 "subject" },
    { "getEmailAddressesForList__java_lang_String__descr",                                                                                                                        "Get list of e-mail addresses for a given e-mail list name" },
    { "getEmailAddressesForList__java_lang_String__param_0__descr",                                                                                                               "Name of e-mail list" },
    { "getEmailAddressesForList__java_lang_String__param_0__name",                                                                                                                "emailListName" },
    { "getEmailListNames__descr",                                                                                                                                                 "Names of e-mail lists" },
    { "getEmailRequests__descr",                                                                                                                                                  "Number of requests to send e-mail via this MBean" },
    { "getEmailSendRetries__descr",                                                                                                                                               "Number of attempts made to send an e-mail before giving up" },
    { "getEmailSendRetrySeconds__descr",                                                                                                                                          "Number of seconds between retry attempts to send e-mail" },
    { "getEnableTLS__descr",                                                                                                                                                      "Whether TLS (transport layer security) should be enabled via STARTTLS" },
    { "getFailures__descr",                                                                                                                                                       "Number of e-mail send failures" },
    { "getFromAddress__descr",                                                                                                                                                    "Mail address used in the \"From\" field of e-mail messages sent" },
    { "getLogLevel__descr",                                                                                                                                                       "Log level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
    { "getLogger__descr",                                                                                                                                                         "Name of logger" },
    { "getMailProtocol__descr",                                                                                                                                                   "Mail protocol" },
    { "getMailServerPort__descr",                                                                                                                                                 "Mail server port" },
    { "getMailServer__descr",                                                                                                                                                     "Mail server host name" },
    { "getMaximumPoolSize__descr",                                                                                                                                                "Maximum number of threads to allow in e-mailing thread pool" },
    { "getSuccesses__descr",                                                                                                                                                      "Number of e-mail send successes" },
    { "removeEmailList__java_lang_String__descr",                                                                                                                                 "Remove an EmailList MBean by name (if it exists)" },
    { "removeEmailList__java_lang_String__param_0__descr",                                                                                                                        "Name of e-mail list" },
    { "removeEmailList__java_lang_String__param_0__name",                                                                                                                         "emailListName" },
    { "setEmailSendRetries__int__descr",                                                                                                                                          "Number of attempts made to send an e-mail before giving up" },
    { "setEmailSendRetries__int__param_0__name",                                                                                                                                  "emailSendRetries" },
    { "setEmailSendRetrySeconds__int__descr",                                                                                                                                     "Number of seconds between retry attempts to send e-mail" },
    { "setEmailSendRetrySeconds__int__param_0__name",                                                                                                                             "emailSendRetrySeconds" },
    { "setEnableTLS__boolean__descr",                                                                                                                                             "Whether TLS (transport layer security) should be enabled via STARTTLS" },
    { "setEnableTLS__boolean__param_0__name",                                                                                                                                     "enableTLS" },
    { "setFromAddress__java_lang_String__descr",                                                                                                                                  "Mail address used in the \"From\" field of e-mail messages sent" },
    { "setFromAddress__java_lang_String__param_0__name",                                                                                                                          "fromAddress" },
    { "setLogLevel__java_lang_String__descr",                                                                                                                                     "Log level (not persisted with MBean); valid values are ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF (or blank/unspecified)" },
    { "setLogLevel__java_lang_String__param_0__name",                                                                                                                             "logLevel" },
    { "setMailProtocol__java_lang_String__descr",                                                                                                                                 "Mail protocol" },
    { "setMailProtocol__java_lang_String__param_0__name",                                                                                                                         "mailProtocol" },
    { "setMailServerPassword__java_lang_String__descr",                                                                                                                           "Password used to authenticate with e-mail server" },
    { "setMailServerPassword__java_lang_String__param_0__name",                                                                                                                   "mailServerPassword" },
    { "setMailServerPort__int__descr",                                                                                                                                            "Mail server port" },
    { "setMailServerPort__int__param_0__name",                                                                                                                                    "mailServerPort" },
    { "setMailServerUsername__java_lang_String__descr",                                                                                                                           "User name used to authenticate with e-mail server" },
    { "setMailServerUsername__java_lang_String__param_0__name",                                                                                                                   "mailServerUsername" },
    { "setMailServer__java_lang_String__descr",                                                                                                                                   "Mail server host name" },
    { "setMailServer__java_lang_String__param_0__name",                                                                                                                           "mailServer" },
    { "setMaximumPoolSize__int__descr",                                                                                                                                           "Maximum number of threads to allow in e-mailing thread pool" },
    { "setMaximumPoolSize__int__param_0__name",                                                                                                                                   "maximumPoolSize" },
  };
  /**
   * Returns the shared static table itself; ListResourceBundle reads it to build its key lookup.
   */
  @Override
  public Object[][] getContents() {return contents;}

} // EmailerMBeanResource
