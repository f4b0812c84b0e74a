/*
 * Declares the management interface of the mailer MBean. Its attributes are request, success and
 * failure counters, mail server, sender, retry and thread-pool settings, and server credentials
 * that can only be written. Its operations manage named e-mail lists and send files, thread
 * details and log directories by mail. Each operation carries an MBeanOperationImpact annotation
 * holding a standard JMX impact constant. Descriptions for every member are in
 * EmailerMBeanResource, keyed by method name and parameter types.
 */
package wt.jmx.core.mbeans;

import java.io.IOException;

import javax.management.MBeanOperationInfo;

import org.xml.sax.SAXException;

import wt.jmx.annotations.MBeanOperationImpact;

public interface EmailerMBean extends SelfEmailingMBean {

  /**
   * Has no setter, so the logger name is a read-only attribute.
   */
  String getLogger();

  /*
   * LogLevel Accessor Methods
   */

  String getLogLevel();

  /**
   * With getLogLevel this forms the read-write LogLevel attribute.
   */
  void setLogLevel(String logLevel);

  /*
   * Attributes - Request Stats
   */

  long getEmailRequests();

  long getSuccesses();

  long getFailures();

  /*
   * Attributes - Email Settings
   */

  String getMailProtocol();

  void setMailProtocol(String mailProtocol);

  String getMailServer();

  /**
   * A boolean attribute read through a get-prefixed method, which standard MBean naming accepts as
   * well as an is prefix.
   */
  boolean getEnableTLS();

  void setEnableTLS(boolean enableTLS);

  void setMailServer(String mailServer);

  int getMailServerPort();

  void setMailServerPort(int mailServerPort);

  String getFromAddress();

  void setFromAddress(String fromAddress);

  /**
   * Without a matching getter this is a write-only attribute, so the value can be set but not read
   * back through this interface.
   */
  void setMailServerUsername(String mailServerUsername);

  void setMailServerPassword(String mailServerPassword);

  /*
   * Attributes - Retry Sending Settings
   */

  int getEmailSendRetries();

  void setEmailSendRetries(int emailSendRetries);

  int getEmailSendRetrySeconds();

  void setEmailSendRetrySeconds(int emailSendRetrySeconds);

  /*
   * Attributes - Thread Pool Settings
   */

  int getMaximumPoolSize();

  void setMaximumPoolSize(int maximumPoolSize);

  /*
   * EmailLists Accessor Methods
   */

  String[] getEmailListNames();

  /**
   * Takes a parameter, so JMX treats it as an operation rather than an attribute, marked INFO
   * because it only reads.
   */
  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  String[] getEmailAddressesForList(String emailListName);

  /*
   * EmailLists Operations
   */

  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
  String addEmailList(String emailListName);

  @MBeanOperationImpact(MBeanOperationInfo.ACTION)
  void removeEmailList(String emailListName);

  /*
   * Log, Files, Threads Operations
   */

  @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
  void emailFile(String fileRef, String addressesOrEmailList, String subject, boolean compress) throws IOException;

  @MBeanOperationImpact(MBeanOperationInfo.ACTION_INFO)
  void emailTextFile(String fileRef, String addressesOrEmailList, String subject, long maxLines, long maxChars)
    throws IOException;

  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  void emailThreadInfo(long threadId, String addressesOrEmailList, String subject)
    throws IOException, SAXException;

  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  void emailLogsDirs(String addressesOrEmailList, String subject, boolean oneMessagePerFile,
    int maxAgeInDays, int minAgeInDays, String matchingExpression)
    throws IOException;

  /**
   * JMX tells operations apart by name and signature, so this overload with the extra skip array
   * is exposed separately from the one above.
   */
  @MBeanOperationImpact(MBeanOperationInfo.INFO)
  void emailLogsDirs(String addressesOrEmailList, String subject, boolean oneMessagePerFile,
    int maxAgeInDays, int minAgeInDays, String matchingExpression, String[] logsDirViewersToSkip)
    throws IOException;

} // EmailerMBean
