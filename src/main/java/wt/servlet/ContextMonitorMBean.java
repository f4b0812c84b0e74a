package wt.servlet;

import java.io.IOException;
import java.sql.Timestamp;

import wt.jmx.annotations.MBeanOperationImpact;
import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * Describes a JMX MBean for a web app.<p>
 * This is the MBean interface implemented by the class {@link ContextMonitor}, which is instantiated once per web application via a
 * <tt>ServletContextListener</tt> specified in the web app <tt>web.xml</tt> file.</p>
 **/

public interface ContextMonitorMBean extends SelfEmailingMBean {

  /**
   * The init param name whose value represents a file reference to the file defining the additional MBeans to be registered and
   * managed by this web application.
   **/
  String MBEAN_CONFIG_FILE_REF_PARAM_NAME = "MBean-Config-File";

  /**
   * The init param name whose value represents the time period between checks for changes in the file defining additional MBeans
   * for this web application.
   **/
  String MBEAN_CONFIG_CHECK_INTERVAL_PARAM_NAME = "MBean-Config-Check-Interval";

  /**
   * The init param name representing the name of a Log4j property configuration file this web application will use.
   **/
  String LOG4J_CONFIG_FILE_REF_PARAM_NAME = "log4j.configuration";

  /**
   * The init param name representing the time period between checks for changes in the root Log4j configuration file.
   * (<b>Applicable only when not running embedded in a servlet container in the JVM.)</b>
   **/
  String ROOT_LOG4J_CONFIG_CHECK_INTERVAL_PARAM_NAME = "Root-Log4j-Config-Check-Interval";

  /** The init param name indicating whether <tt>ServletContext.getResource</tt> should be consulted if file existence checks fail.**/
  String USE_GET_RESOURCE_FOR_FILE_REFS_PARAM_NAME = "Use-Get-Resource-For-File-Refs";

  
  /** Notification type for web application starting. **/
  String WEB_APP_STARTING_NOTIF = ContextMonitorMBean.class.getName() + ".starting";

  /** Notification type for web application stopping. **/
  String WEB_APP_STOPPING_NOTIF = ContextMonitorMBean.class.getName() + ".stopping";

  /**
   * Gets the timestamp of this context's monitor initiation.
   * @return The timestamp of this context's monitor initiation.
   **/
  public Timestamp getStartTime();

  /**
   * Gets the number of seconds since the context monitor was initiated.
   * @return The number of seconds since the context monitor was initiated.
   **/
  public double getUpTimeSeconds();

  /**
   * Gets the real path, if any, of the web application's base directory.
   * @return The real path, if any, of the web application's base directory.
   **/
  public String getRealPath();

  /**
   * Gets the servlet context path of the web application.
   * @return The servlet context path of the web application.
   **/
  public String getContextPath();

  /**
   * Gets the display name name of the servlet context.
   * @return the display name name of the servlet context.
   **/
  public String getDisplayName();

  /**
   * Gets the servlet API version the container supports, as "major.minor"; for example, major
   * version 3 and minor version 1 give "3.1". The minor part is appended as a number, so no
   * leading zero is added.
   */
  public String getServletSpecificationVersion();

  /**
   * Gets the container's name and version string, as reported by ServletContext.getServerInfo.
   */
  public String getServerInfo();

  /**
   * Gets the names of the servlet context attributes.
   * @return The names of the servlet context attributes.
   **/
  public String[] getContextAttributeNames();

  /**
   * Gets the names and values of the servlet context init parameters.
   * @return The names and values of the servlet context init parameters.
   **/
  public String[] getInitParameters();


  /**
   * Gets the URL of the JMX service.
   * @return The URL of the JMX service, or <tt>null</tt> if the URL cannot be determined.
   **/
  public String getJmxServiceURL();

  
  /**
   * Gets the string form of the context attribute with the specified name.
   * @param name The name of the desired attribute.
   * @return The string form of the object this context attribute refers to, or <tt>null</tt> if there is none.
   **/
  @MBeanOperationImpact(0)
  public String getContextAttributeAsString(String name);


  /**
   * Gets the value of the specified context init parameter.
   * @param name The name of the desired init parameter.
   * @return The value of the specified init parameter, or <tt>null</tt> if the parameter doesn't exist.
   **/
  @MBeanOperationImpact(0)
  public String getInitParameter(String name);

  /**
   * Views the web app deployment descriptor <tt>/WEB-INF/web.xml</tt> file.
   * @return The contents of the web app deployment descriptor.
   * @exception IOException If the attempt to view the file fails.
   **/
  @MBeanOperationImpact(0)
  public String[] viewWebXml() throws IOException;

  /**
   * Emails the web app deployment descriptor <tt>/WEB-INF/web.xml</tt> file.
   * @param address The email address to which to send the file.
   * @param subject The email subject (<tt>null</tt> for default, which is the resource URL).
   * @exception IOException If the attempt to view the file fails.
   **/
  @MBeanOperationImpact(0)
  public void emailWebXml(String address, String subject) throws IOException;

  /**
   * Sends the web.xml file to support at the specified ticket number.
   * @param ticketNumber The support ticket number for which to attach the WEB-INF/web.xml file.
   * @param description The description to send in case support receives notification of the ticket before it knows about the
   * attachment.
   * @exception Exception If the attempt to view the file fails.
   **/
  @MBeanOperationImpact(0)
  public void sendWebXmlToSupport(long ticketNumber, String description) throws Exception;

  /**
   * Views the host resource file with the specified path relative to web app context.
   * @param path The path of the resource to view, relative to the web app root.
   * @return The contents of the specified resource.
   * @exception IOException If the attempt to view the resource fails.
   **/
  @MBeanOperationImpact(0)
  public String[] viewResource(String path) throws IOException;

  /**
   * Email contents of the host resource file with the specified path relative to web app context.
   * @param path The path of the resource to view, relative to the webapp root.
   * @param addresses list of email addresses that should receive the resource
   * @param subject subject of the email (<tt>null</tt> for default, which is the resource URL)
   * @exception IOException If the attempt to view the resource fails.
   **/
  @MBeanOperationImpact(0)
  public void emailResource(String path, String addresses, String subject) throws IOException;

  /**
   * Sends the webapp resource to support at the specified ticket number.
   * @param path The resource path relative to the webapp root directory.
   * @param ticketNumber The support ticket number for which to attach the specified resource to.
   * @param description The description to send in case support receives notification of the ticket before it knows about the
   * attachment.
   * @exception Exception If the attempt to view the file fails.
   **/
  @MBeanOperationImpact(0)
  public void sendResourceToSupport(String path, long ticketNumber, String description) throws Exception;
     

}
