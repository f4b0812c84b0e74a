package wt.servlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.SessionTrackingMode;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggerRepository;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.StandardMBean;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.mbeans.MBeanLoader;
import wt.jmx.core.remote.ConnectorBootstrapUtil;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.log4j.Log4jRepositorySelector;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.log4j.jmx.LoggerRepositoryMonitor;
import wt.util.JvmIdUtils;

/**
 * Creates and manages the JMX presence of a web application.  This class is instantiated once per web application via a context
 * listener specified in the web application deployment descriptor <tt>web.xml</tt> file.  The servlet container instantiates an
 * instance of this class (subject to the usual servlet container context listener instantiation characteristics), then notifies it
 * during web application initialization.  No servlets, filters, or listeners from the web application are instantiated nor is the
 * web application included in any mapping until <b>after</b> <tt>ContextMonitor.contextInitialized(ServletContextEvent)</tt>
 * completes.  The servlet container notifies this class during web application termination; after
 * <tt>ContextMonitor.contextDestroyed(ServletContextEvent)</tt> completes, no servlets, filters, or listeners from the web
 * application are notified.
 **/

public final class ContextMonitor extends StandardMBean implements ContextMonitorMBean, BaseObjectNamed, ServletContextListener,
  NotificationEmitter {

  /**
   * "true" forces local Log4j config, and any other value disables it. When absent, the mode flags
   * decide.
   */
  private static final String USE_LOCAL_LOG4J_CONFIG_PARAM_NAME = "log4j.configuration.local";

  private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(servletResource.class.getName());

  /** The name associated in the servlet context with the context monitor for this web application.**/
  private static final String CONTEXT_MONITOR_CONTEXT_ATTR_NAME = ContextMonitor.class.getName();

  /** The system property that indicates that the application is running on an application server.**/
  private static final String APP_SERVER_MODE_PROP_NAME = "wt.appserver.mode";

  /** Whether <tt>APP_SERVER_MODE_PROP_NAME</tt> is <tt>true</tt>.**/
  static final boolean isAppServerMode = isAppServerMode();

  /** Whether the system property <tt>APP_SERVER_MODE_PROP_NAME</tt> is <tt>true</tt>.**/
  private static boolean isAppServerMode() {
    try {
      return Boolean.getBoolean(APP_SERVER_MODE_PROP_NAME);
    }
    catch (SecurityException ignore) {}
    // Returns false when the property is absent, is not "true", or reading it is denied by a
    // security manager.
    return false;
  }

  /** Whether the servlet engine runs in-process, i.e. in app server mode or with embedded Tomcat.**/
  static final boolean inProcessServletEngineMode = isAppServerMode || embeddedTomcatModeIsEnabled();

  /** The system property that indicates that embedded Tomcat is being used.**/
  private static final String TOMCAT_EMBEDDED_MODE_ENABLED_PROP_NAME = "wt.tomcat.embeddedMode.enable";

  /** Whether embedded Tomcat is enabled via system property.**/
  private static boolean embeddedTomcatModeIsEnabled() {
    try {
      // TOMCAT_EMBEDDED_MODE_ENABLED_PROP_NAME is a compile-time constant, so it is usable here
      // even though the field that calls this method is declared earlier.
      return Boolean.getBoolean(TOMCAT_EMBEDDED_MODE_ENABLED_PROP_NAME);
    }
    catch (SecurityException ignore) {}
    return false;
  }

  /**
   * Creates an MBean for monitoring this web app.
   * @exception NotCompliantMBeanException If <tt>wt.jmx.core.StandardMBean</tt> throws it.
   **/
  public ContextMonitor() throws NotCompliantMBeanException {
    // The interface class passed here defines the attributes and operations the MBean exposes.
    super(ContextMonitorMBean.class);
  }

  /**
   * Gets the <tt>ContextMonitor</tt> instance associated with the specified servlet context.
   * @param context The context for which to retrieve the context monitor; may be <tt>null</tt>.
   * @return The <tt>ContextMonitor</tt> instance.
   **/
  public static ContextMonitor getContextMonitor(ServletContext context) {
    // Returns null for a null context, or before contextInitialized has stored the attribute.
    return context != null ? (ContextMonitor)context.getAttribute(CONTEXT_MONITOR_CONTEXT_ATTR_NAME) : null;
  }

  /**
   * Gets the <tt>MBeanLoader</tt> that has been created and registered for the web application.
   * @return The <tt>MBeanLoader</tt> that has been created and registered for the web application.
   **/
  public MBeanLoader getMBeanLoader() {
    return mbeanLoader;
  }

  /**
   * Initialization method for context monitor; this gets invoked when the web application is being initialized, <b>before</b>
   * instantiation of all non-context-listener objects of the web application (e.g., servlets, filters, etc.) and <b>before</b> the
   * web application is included in any mappings.  This method registers this context monitor as the JMX MBean which manages this
   * web application.
   * @param event The application context event.
   **/
  public void contextInitialized(ServletContextEvent event) {
    // Milliseconds give the wall-clock start time, and nanoseconds give an uptime that is
    // unaffected by clock changes.
    startMillis = System.currentTimeMillis();
    startNanos = System.nanoTime();
    context = event.getServletContext();
    contextPath = context.getContextPath();
    // The static map lets getContext find this context; contextDestroyed removes the entry.
    contextPathToContextMap.put(contextPath, context);
    // Any value other than exactly "false", including an absent parameter, enables the getResource
    // fallback.
    useGetResourceForFileRefs = !"false".equals(context.getInitParameter(USE_GET_RESOURCE_FOR_FILE_REFS_PARAM_NAME));
    String useLocalLog4jConfigParam = context.getInitParameter(USE_LOCAL_LOG4J_CONFIG_PARAM_NAME);
    // An explicit init parameter wins, and only the exact value "true" enables local config. When
    // the parameter is absent, local config is used only outside in-process mode.
    useLocalLog4jConfig = useLocalLog4jConfigParam != null ? "true".equals(useLocalLog4jConfigParam) : !inProcessServletEngineMode;
    if (useLocalLog4jConfig) {
      // Initialize LogR properties...
      LogR.initProperties();
      if (isAppServerMode) set3CProperties(); //some additional properties from 3C file
      // Install repository selector for this web app's custom (non-shared) repo info...
      Log4jRepositorySelector.install();
      // The selector has given this app its own repository exactly when the current repository
      // differs from the original default one. This flag later decides whether to monitor the root
      // repository and whether to detach the repository on shutdown.
      currentLoggerRepositoryIsNonRoot = Log4jRepositorySelector.getOriginalDefaultRepository() != LogR.getLoggerRepository();
      String log4jConfigFileRef = getAppropriateFileRef(context.getInitParameter(LOG4J_CONFIG_FILE_REF_PARAM_NAME));
      if (log4jConfigFileRef != null) LoggerRepositoryMonitor.loadLog4jConfig(log4jConfigFileRef);
    }
    remoteJmxUrl = ConnectorBootstrapUtil.getRemoteJmxUrl();
    // The caller's MDC value is saved so the finally block can restore it. Meanwhile, init log
    // lines carry this app's context path.
    Object webappContextPath = MDC.get("webappContextPath");
    try {
      Log4jUtilities.putStringInMDC("webappContextPath", contextPath);
      // The logger is obtained after any local Log4j configuration, so it comes from this app's
      // repository. log() needs it, so no log call may come before this.
      logger = LogR.getLogger(CLASSNAME);
      log(Level.INFO, "Initializing " + contextPath + "...");
      if (!inProcessServletEngineMode) {
        log(Level.INFO, "JVM id: " + JvmIdUtils.getJvmId());
        // This property can be absent; then the "-bit" part is omitted.
        String ptr = System.getProperty("sun.arch.data.model"); //tells whether the JVM is 32-bit or 64-bit
        log(Level.INFO, "JVM: " + System.getProperty("java.vm.vendor") + ", " + System.getProperty("java.vm.name") + ", " + System.getProperty("java.version") +
          " (" + System.getProperty("java.vm.version") + (ptr != null ? "), " + ptr + "-bit" : ")"));
        log(Level.INFO, "OS: " + System.getProperty("os.name") + ", " + System.getProperty("os.arch") + ", " + System.getProperty("os.version"));
        log(Level.INFO, "Host: " + JvmIdUtils.getJvmHost() + " (" + JvmIdUtils.getCanonicalHostname().toLowerCase() + ')');
      }
      // The emitter is created before the MBean is registered. Listeners can be added as soon as
      // the MBean is visible, and the starting notification below needs it.
      notificationEmitter = new NotificationBroadcasterSupport();
      // The result is null on failure; initialization still continues.
      objectName = MBeanRegistry.registerMBean(this, "com.lorlevik", getObjectNameSuffix());
      if (objectName == null) log(Level.ERROR, "Could not register MBean!");
      // After this, getContextMonitor(context) returns this instance.
      context.setAttribute(CONTEXT_MONITOR_CONTEXT_ATTR_NAME, this);
      if (!inProcessServletEngineMode) createRootRepositoryMonitorIfApprop();
      createAndRegisterMBeanLoader();
      // This must run during initialization, because the servlet API rejects
      // setSessionTrackingModes once the context is initialized.
      disallowUrlBasedSessionTracking();
      sendNotification(false); //send event Web App starting
      log(Level.INFO, "Initialized.");
    }
    finally {
      if (webappContextPath != null) {
        MDC.put("webappContextPath", webappContextPath);
      }
      else {
        MDC.remove("webappContextPath");
      }
    }
  }

  /** Loads the properties from the 3C.properties file, then sets them as system properties.**/
  private void set3CProperties() {
    Properties props = new Properties(); //add from 3C properties file
    File docBase = getDocumentBase();

    // Two levels above the document base are tried first, then three. For example, docBase
    // /a/b/c/app gives /a/b/3C.properties, then /a/3C.properties.
    File propsFile = new File(docBase.getParentFile().getParentFile(), "3C.properties"); //hardcoded relative filepath
    if (!propsFile.isFile()) { //try resolving differently
      propsFile = new File(docBase.getParentFile().getParentFile().getParentFile(), "3C.properties");
    }
    // If the read fails, this is only reported on stderr, and the empty or partial properties are
    // still applied below.
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(propsFile), 4 << 10)) {
      props.load(bis);
    }
    catch (IOException e) {
      System.err.println("Could not read 3C.properties file: " + propsFile + " - " + e);
      e.printStackTrace(System.err);
    }
    // On Windows, only keys starting "enigma." and ending ".home" are converted; for example,
    // "x/y" becomes "x\y".
    if (File.separatorChar != '/') { //need conversion on Win platform as 3C.properties uses unix notation for dir path
      props.entrySet().forEach((entry) -> {
        String key = (String)entry.getKey();
        if (key.startsWith("enigma.") && key.endsWith(".home")) //hardcoded prefix
          entry.setValue(((String)entry.getValue()).replace('/', File.separatorChar));
      });
    }
    // Entries overwrite existing system properties of the same name.
    System.getProperties().putAll(props);
  }

  /**
   * Gets the physical location on disk of this web application.
   * @return The resolved absolute path of the document base.
   **/
  private File getDocumentBase() {
    // This is null when the container cannot map the path to a location on disk.
    final String docBase = context.getRealPath("/");
    if (docBase == null) throw new RuntimeException("Failed to find document base directory");
    File file = new File(docBase);
    if (!file.isDirectory()) throw new RuntimeException("Document base is not a directory: " + file);
    return file;
  }

  /**
   * Returns a file reference that is likely to be appropriate for an absolute file reference to the specified resource. Certain
   * servlet containers permit one to configure a web application to be loaded from a particular source location on disk. Therefore
   * the specified reference may be appropriate for the configuration of the servlet container that loaded this application but
   * inappropriate for the particular configuration in which this application is being loaded.
   * <p>
   * In such a case the reference is transformed to a file reference of the form <tt>[context.getRealPath("/")]/file_name</tt>.
   * </p>
   * @param fileRefForAnyConfig A file reference applicable to the original source location for the application.
   * @return The specified file reference if it is deemed to be applicable to the current context; otherwise a transformation of the
   * file reference that is applicable to the current context location; or possibly <tt>fileRefForAnyConfig</tt> itself as a last
   * resort if no better reference can be determined. If <tt>fileRefForAnyConfig</tt> is <tt>null</tt> then <tt>null</tt> is
   * returned.
   **/
  private String getAppropriateFileRef(String fileRefForAnyConfig) {
    if (fileRefForAnyConfig == null) return fileRefForAnyConfig; //ignore null ref
    // getRealPath and getResource expect a leading '/'; for example, "WEB-INF/x.xml" becomes
    // "/WEB-INF/x.xml".
    String fileRef = fileRefForAnyConfig.startsWith("/") ? fileRefForAnyConfig : "/" + fileRefForAnyConfig;
    String origRealPath = context.getRealPath(fileRef);
    if (origRealPath != null) {
      boolean exists = false;
      // Any exception here is treated as "does not exist".
      try { exists = new File(origRealPath).exists(); } //a real path does not imply that the file exists
      catch (Exception ignore) {} //could be a permissions problem or something
      if (exists) return origRealPath; //original configuration
    }
    if (useGetResourceForFileRefs) {
      URL resURL;
      try { resURL = context.getResource(fileRef); }
      catch (MalformedURLException ignore) { resURL = null; }
      // The result may be a non-file URL string, such as one pointing inside an archive.
      if (resURL != null) return resURL.toString(); //resource is accessible
    }
    // The unprefixed reference is returned exactly as supplied.
    return fileRefForAnyConfig; //fall back to the reference as given
  }

  private void log(Level level, Object message) {
    log(level, message, null);
  }

  private void log(Level level, Object message, Throwable throwable) {
    // Each message goes both to the container log and to Log4j.
    context.log(level.toString() + ": " + CLASSNAME + " - " + message);
    logger.log(level, message, throwable);
  }

  /**
   * Called once this context monitor has been registered. This method starts monitoring the root repository for configuration
   * changes, so that changes to the root Log4j configuration will be recognized. This is <b>only</b> done if the web app repository
   * is <b>not</b> the root repository and the root repository already has loggers.
   **/
  private void createRootRepositoryMonitorIfApprop() {
    if (currentLoggerRepositoryIsNonRoot) { //has another repo been installed for the current web app?
      org.apache.log4j.spi.LoggerRepository rootRepo = Log4jRepositorySelector.getOriginalDefaultRepository(); //root repo
      // Monitoring is skipped when the root repository has no loggers yet.
      if (rootRepo.getCurrentLoggers().hasMoreElements()) {
        rootRepositoryMonitor = LoggerRepositoryMonitor.newRepositoryMonitor(rootRepo);
        // A monitor that failed to register is dropped, so contextDestroyed skips it.
        if (rootRepositoryMonitor.register() == null) { //not actually registered
          rootRepositoryMonitor = null;
        }
        else {
          // The default is 180 when the parameter is absent or not an integer.
          rootRepositoryMonitor.setConfigurationCheckInterval(getIntFromInitParam(ROOT_LOG4J_CONFIG_CHECK_INTERVAL_PARAM_NAME, 180));
        }
      }
    }
  }

  /** If a MBean configuration file has been defined, then instantiate and register a new {@link MBeanLoader} instance for it.**/
  private void createAndRegisterMBeanLoader() {
    String mbeanConfigFileRefForAnyConfig = context.getInitParameter(MBEAN_CONFIG_FILE_REF_PARAM_NAME); //first try context param value
    if (mbeanConfigFileRefForAnyConfig == null) {
      // In in-process mode without the parameter, no loader is created and mbeanLoader stays null.
      if (inProcessServletEngineMode) return; //no param value set
      // This default is resolved like any other reference, after a leading '/' is added.
      mbeanConfigFileRefForAnyConfig = "WEB-INF/wtWebAppMBeans.xml"; //will resolve to [ServletContext.getRealPath("/")]/WEB-INF/wtWebAppMBeans.xml --> fallback to default value
    }
    //resolve to something appropriate for the context if needed, then create & register the MBean loader
    mbeanLoader = MBeanLoader.createAndRegisterMBeanLoader(getAppropriateFileRef(mbeanConfigFileRefForAnyConfig), getIntFromInitParam(MBEAN_CONFIG_CHECK_INTERVAL_PARAM_NAME, 180), false, this);
  }

  private int getIntFromInitParam(String paramName, int dfault) {
    String checkInterval = context.getInitParameter(paramName);
    if (checkInterval != null) {
      // Any parse failure, for example "3m" or " 60" with a space, falls back to the default.
      try { return Integer.parseInt(checkInterval); }
      catch (Exception ignore) {}
    }
    return dfault;
  }

  /**
   * Termination method for this context monitor; this gets invoked when the web application is being destroyed, <b>after</b>
   * destruction of all non-context-listener objects of the web application (e.g., servlets, filters, etc.) and <b>after</b> the web
   * application is removed from all mappings. This method deregisters the JMX presence of this web application and releases
   * associated resources.
   * @param event The application context event.
   **/
  public void contextDestroyed(ServletContextEvent event) {
    Object webappContextPath = MDC.get("webappContextPath");
    try {
      Log4jUtilities.putStringInMDC("webappContextPath", contextPath);
      log(Level.INFO, "Destroying...");
      // The notification is sent before the MBean is unregistered and the emitter is cleared, so
      // listeners still receive it.
      sendNotification(true); //send event Web App stopping
      // Each child MBean is deregistered before it is destroyed, and children go before this
      // MBean.
      if (mbeanLoader != null) {
        mbeanLoader.deregister();
        mbeanLoader.destroy();
        mbeanLoader = null;
      }
      if (rootRepositoryMonitor != null) {
        rootRepositoryMonitor.deregister();
        rootRepositoryMonitor.destroy();
        rootRepositoryMonitor = null;
      }
      MBeanRegistry.unregisterMBean(objectName);
      notificationEmitter = null;
      objectName = null;
      remoteJmxUrl = null;
      startMillis = startNanos = 0;
      log(Level.INFO, contextPath + " destroyed.");
      // The logger is cleared only after the last log call; log() must not be called after this
      // point.
      logger = null;
    }
    finally {
      if (webappContextPath != null) {
        MDC.put("webappContextPath", webappContextPath);
      }
      else {
        MDC.remove("webappContextPath");
      }
    }
    // This runs after the MDC is restored and the logger cleared, so it does not log.
    if (useLocalLog4jConfig) {
      // The repository is shut down only if this web app has its own repository or Log4j was
      // loaded by this web app's class loader. Otherwise the repository is shared and keeps
      // running for other apps.
      if (currentLoggerRepositoryIsNonRoot || LoggerRepository.class.getClassLoader() == getClass().getClassLoader()) { //loaded in this (non-parent) class loader?
        //shut down the repository so that loggers and their associated resources may be garbage
        //collected when the web application is unloaded.
        LogR.getLoggerRepository().shutdown();
        // Only the non-root repository is detached; the root repository stays with the selector.
        if (currentLoggerRepositoryIsNonRoot) Log4jRepositorySelector.getInstance().detachRepository(Log4jRepositorySelector.getRepositoryName());
        currentLoggerRepositoryIsNonRoot = false;
      }
      useLocalLog4jConfig = false;
    }
    useGetResourceForFileRefs = false;
    // The map entry is removed while contextPath still holds its key.
    contextPathToContextMap.remove(contextPath);
    contextPath = null;
    context = null;
  }

  public javax.management.ObjectName getObjectName() { return objectName; }

  public ObjectName getBaseObjectName() { return getObjectName(); }

  public String[][] getObjectNameSuffix() {
    return new String[][] { { "wt.servlet.system", "WebAppContexts" }, { "wt.webAppContext", getContextPath() } };
  }

  public String getRealPath() {
    return context.getRealPath("/"); //document base
  }

  public String getContextPath() {
    return contextPath;
  }

  public java.sql.Timestamp getStartTime() {
    return new java.sql.Timestamp(startMillis);
  }

  public double getUpTimeSeconds() {
    // Nanoseconds are divided by 1e9; for example, 2,500,000,000 ns gives 2.5.
    return (System.nanoTime() - startNanos) / 1000000000d;
  }

  public String getDisplayName() { return context.getServletContextName(); }

  /**
   * For example, major 3 and minor 1 give "3.1".
   */
  public String getServletSpecificationVersion() { return java.lang.Integer.toString(context.getMajorVersion()) + '.' + context.getMinorVersion(); }

  public String getServerInfo() { return context.getServerInfo(); }

  public String[] getContextAttributeNames() {
    ArrayList attrNames = new ArrayList();
    for (Enumeration e = context.getAttributeNames(); e.hasMoreElements(); ) attrNames.add((String)e.nextElement());
    // An empty attribute set yields null rather than an empty array. Otherwise the names are
    // sorted.
    if (attrNames.isEmpty()) return null;
    String[] attrNamesArr = (String[])attrNames.toArray(new String[attrNames.size()]);
    Arrays.sort(attrNamesArr);
    return attrNamesArr;
  }

  public String getContextAttributeAsString(String name) {
    Object val = context.getAttribute(name);
    return val != null ? val.toString() : null;
  }

  public String[] getInitParameters() { return convertToStringArray(getInitParameterMap()); }

  public java.util.Map<String, String> getInitParameterMap() {
    // A TreeMap keeps parameters sorted by name, and getInitParameters keeps that order.
    java.util.TreeMap<String, String> valuesMap = new java.util.TreeMap();
    for (Enumeration params = context.getInitParameterNames(); params.hasMoreElements(); ) {
      String key = (String)params.nextElement();
      valuesMap.put(key, context.getInitParameter(key));
    }
    return valuesMap;
  }

  private String[] convertToStringArray(java.util.Map<String, String> nameValuePairs) {
    // An empty map yields null. Otherwise, for example, {a=1, b=2} gives ["a=1", "b=2"].
    if (nameValuePairs.isEmpty()) return null;
    ArrayList strings = new ArrayList();
    nameValuePairs.forEach((name, value) -> strings.add(name + '=' + value));
    return (String[])strings.toArray(new String[strings.size()]);
  }

  public String getJmxServiceURL() { return remoteJmxUrl != null ? remoteJmxUrl.toString() : null; }

  public String getInitParameter(String name) { return context.getInitParameter(name); }

  public String[] viewWebXml() throws IOException { return viewResource("/WEB-INF/web.xml"); }

  public void emailWebXml(String address, String subject) throws IOException { emailResource("/WEB-INF/web.xml", address, subject); }

  public String[] viewResource(String path) throws IOException {
    return MBeanUtilities.tail(getResourceReader(MBeanUtilities.cleanupString(path, null)), 0, 0, true); //may throw IOException
  }

  private java.io.BufferedReader getResourceReader(String path) throws IOException {
    java.io.InputStream stream = context.getResourceAsStream(path);
    if (stream == null) throw new IOException("Resource not found: " + path);
    return MBeanUtilities.getReader(stream, path, context.getMimeType(path));
  }

  public void emailResource(String path, String addresses, String subject) throws IOException {
    path = MBeanUtilities.cleanupString(path, null);
    URL url = context.getResource(path);
    if (url == null) throw new IOException("Resource not found: " + path);
    String urlStr = url.toString();
    subject = MBeanUtilities.cleanupString(subject, null);
    // A null subject or the literal "String" is replaced by the resource URL.
    if (subject == null || "String".equals(subject)) subject = urlStr;
    Emailer.getInstance(mbeanLoader, true).sendEmailToAddressesOrList(addresses, subject, new Emailer.SingleUrlProvider(url));
  }

  public void sendResourceToSupport(String path, long ticketNumber, String description) throws Exception {
    path = MBeanUtilities.cleanupString(path, null);
    URL url = context.getResource(path);
    if (url == null) throw new IOException("Resource not found: " + path);
    TransportFactory.getSupportTransport().sendURL(Transport.createAttributes(ticketNumber, description), url);
  }

  public void sendWebXmlToSupport(long ticketNumber, String description) throws Exception {
    sendResourceToSupport("/WEB-INF/web.xml", ticketNumber, description);
  }

  public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException {
    notificationEmitter.addNotificationListener(listener, filter, handback);
  }

  public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws javax.management.ListenerNotFoundException {
    notificationEmitter.removeNotificationListener(listener, filter, handback);
  }

  public void removeNotificationListener(NotificationListener listener) throws javax.management.ListenerNotFoundException {
    notificationEmitter.removeNotificationListener(listener);
  }

  private static final String[] NOTIF_TYPES = { WEB_APP_STARTING_NOTIF, WEB_APP_STOPPING_NOTIF };
  
  /**
   * A single entry lists both the starting and stopping notification types.
   */
  private static final MBeanNotificationInfo[] notificationInfo = { new MBeanNotificationInfo(NOTIF_TYPES, Notification.class.getName(), RESOURCE.getString("4") ) };

  public MBeanNotificationInfo[] getNotificationInfo() { return notificationInfo; }

  private void sendNotification(boolean stopping) {
    if (getObjectName() == null) return; //MBean not registered, so there are no listeners to notify
    Notification notif = new Notification(stopping ? WEB_APP_STOPPING_NOTIF : WEB_APP_STARTING_NOTIF, getObjectName(), MBeanUtilities.getNotificationSequenceNumber(), 
      RESOURCE.getString(stopping ? "6" : "5"));
    // The context path as user data lets listeners tell which web app is starting or stopping.
    notif.setUserData(contextPath);
    notificationEmitter.sendNotification(notif);
  }
  
  
  private void disallowUrlBasedSessionTracking(){
    // The effective modes are copied so URL mode can be removed. The reduced set is applied only
    // if URL mode was present.
    java.util.Set<SessionTrackingMode> newStmodes = new HashSet(context.getEffectiveSessionTrackingModes());
    boolean urlbased = newStmodes.remove(SessionTrackingMode.URL);
    if(urlbased){
       log(Level.INFO, "Disallowing URL-based session tracking");
       context.setSessionTrackingModes(newStmodes);
    }
  }

  /**
   * Returns the servlet context, if any, corresponding to the specified context path.
   * @param contextPath The context path relative to the servlet container.
   * @return The servlet context, if any, corresponding to the specified context path.
   **/
  public static ServletContext getContext(String contextPath) {
    // An exact match among monitored contexts comes first. Then each known context is asked for
    // the path, and the first non-null answer wins; null is returned if none answers.
    ServletContext context = contextPathToContextMap.get(contextPath);
    if (context != null) return context;
    for (ServletContext ctx : contextPathToContextMap.values()) {
      context = ctx.getContext(contextPath);
      if (context != null) break;
    }
    return context;
  }

  private final String CLASSNAME = ContextMonitor.class.getName(); //for Log4j
  /**
   * A ConcurrentHashMap lets getContext read while other contexts add or remove entries. All
   * instances loaded by the same class loader share it.
   */
  private static final ConcurrentHashMap<String, ServletContext> contextPathToContextMap = new ConcurrentHashMap();
  private javax.management.NotificationBroadcasterSupport notificationEmitter;
  private ServletContext context;
  private String contextPath;
  private long startMillis;
  private long startNanos;
  private javax.management.remote.JMXServiceURL remoteJmxUrl;
  private Logger logger;
  private javax.management.ObjectName objectName;
  private MBeanLoader mbeanLoader;
  private boolean currentLoggerRepositoryIsNonRoot;
  private LoggerRepositoryMonitor rootRepositoryMonitor;
  private boolean useGetResourceForFileRefs;
  private boolean useLocalLog4jConfig;
}
