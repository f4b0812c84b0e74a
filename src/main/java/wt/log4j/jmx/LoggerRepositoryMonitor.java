/*
 * Exposes a log4j logger repository as a JMX MBean that lists loggers and appenders, reads and
 * sets levels and the repository threshold, reloads the configuration file, and sends
 * notifications about appender changes, reconfiguration, resets and level changes. The constructor
 * hooks the monitor into the repository as a hierarchy event listener through a
 * WeakHierarchyEventListener and creates a file watcher that reloads the configuration. On start
 * it registers child LoggerMonitor and AppenderMonitor MBeans, kept in two name-keyed maps guarded
 * by the monitor's own lock. It also attaches to each appender a filter that runs the current
 * array of pluggable LoggingEventFilters, and stop reverses these steps. A static weak map of
 * monitors lets the static loadLog4jConfig push a new file reference to every monitor of the same
 * repository.
 */
package wt.log4j.jmx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.HierarchyEventListener;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.FileWatcher;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.mbeans.NamedChildSupport;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;

/**
 * Acts as its own NotificationEmitter by handing every listener call to notificationEmitter, and
 * as a HierarchyEventListener so the repository reports appender additions and removals to it.
 */
public final class LoggerRepositoryMonitor extends SelfAwareMBean implements LoggerRepositoryMonitorMBean,
		NotificationEmitter, HierarchyEventListener {

	/**
	 * Key/value pairs that getObjectNameSuffix returns for building the MBean's object name; there
	 * is exactly one pair.
	 */
	public static final String[][] OBJECT_NAME_POSTFIX = new String[][] { new String[] { "wt.subsystem", "Logging" }, };

	/* Bundle with descriptions from externalized resources for MBean */
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());
	private static final String CLASSNAME = LoggerRepositoryMonitor.class.getName();
	/**
	 * Used as the caller class name when this code builds LoggingEvent objects by hand instead of
	 * going through a logger method.
	 */
	private static final String LOGGER_CLASSNAME = Logger.class.getName();
	/**
	 * Resolves to the class name plus ".levelChanged"; levelChanged writes one record to this
	 * logger for each level change.
	 */
	private static final String LEVEL_CHANGED_LOGGER_NAME = CLASSNAME + ".levelChanged";

	/**
	 * All seven notification types this MBean can send; notificationInfo advertises exactly this
	 * list.
	 */
	public static final String[] NOTIF_TYPES = new String[] { ADD_APPENDER_NOTIF_TYPE, REMOVE_APPENDER_NOTIF_TYPE,
			RECONFIGURING_NOTIF_TYPE, RECONFIGURED_NOTIF_TYPE, RESETTING_CONFIGURATION_NOTIF_TYPE,
			CONFIGURATION_RESET_NOTIF_TYPE, LEVEL_CHANGED_NOTIF_TYPE };

	/**
	 * Holds a NotificationListener class loaded by name, or null when it cannot be loaded or does
	 * not implement NotificationListener; each constructor then adds a new instance of it as a
	 * listener.
	 */
	private static final Class ieReconfigListenerClass;
	/**
	 * Non-null only together with ieReconfigListenerClass; lets the optional listener see only
	 * reconfigured and level-changed notifications.
	 */
	private static NotificationFilter reconfigNotifsOnlyFilter;
	static {
		Class listenerClass = null;
		try {
			listenerClass = Class.forName("com.infoengine.log.Log4JConfigNotificationListener");
			if (!NotificationListener.class.isAssignableFrom(listenerClass)) {
				listenerClass = null;
			}
		}
		catch (Throwable t) {
			// Errors such as OutOfMemoryError are rethrown; every other failure, including a
			// missing class, leaves listenerClass null.
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError) t;
			}
			// Not there
		}
		ieReconfigListenerClass = listenerClass;
		if (ieReconfigListenerClass != null) {
			NotificationFilterSupport filterSupport = new NotificationFilterSupport();
			filterSupport.enableType(RECONFIGURED_NOTIF_TYPE);
			filterSupport.enableType(LEVEL_CHANGED_NOTIF_TYPE);
			reconfigNotifsOnlyFilter = filterSupport;
		}
		else {
			reconfigNotifsOnlyFilter = null;
		}
	}

	/**
	 * Weak keys let a monitor that nobody else references drop out without explicit removal;
	 * values are the repository each monitor watches. Every access synchronizes on the map itself.
	 */
	private static final Map<LoggerRepositoryMonitor, LoggerRepository> monitorToLoggerRepositoryMap = new WeakHashMap<LoggerRepositoryMonitor, LoggerRepository>();

	public static LoggerRepositoryMonitor newRepositoryMonitor() {
		return newRepositoryMonitor(LogR.getLoggerRepository());
	}

	/**
	 * Wraps the checked NotCompliantMBeanException in IllegalArgumentException so callers need not
	 * declare it.
	 */
	public static LoggerRepositoryMonitor newRepositoryMonitor(LoggerRepository loggerRepository) {
		try {
			return new LoggerRepositoryMonitor(loggerRepository);
		}
		catch (NotCompliantMBeanException nce) {
			throw new IllegalArgumentException(nce);
		}
	}

	public LoggerRepositoryMonitor() throws NotCompliantMBeanException {
		this(LogR.getLoggerRepository());
	}

	/**
	 * The order of assignments matters: loggerRepository must be set before LogConfigWatcher is
	 * built, because its constructor reads that field, and notificationEmitter must exist before
	 * the optional listener is added.
	 */
	public LoggerRepositoryMonitor(LoggerRepository loggerRepository) throws NotCompliantMBeanException {
		super(LoggerRepositoryMonitorMBean.class);
		try {
			// Installs a FocusedUserFilter under a null name as the default event filter; any
			// failure is ignored and leaves the monitor without it.
			addFilter(null, FocusedUserFilter.class.getName());
		}
		catch (Exception ex) {
		}
		// If addFilter failed before updateFilters ran, filters would still be null; an empty
		// array keeps OurFilter.decide from failing and lets every event through.
		if (filters == null)
			filters = new LoggingEventFilter[0];
		this.loggerRepository = loggerRepository;
		levelChangeLogger = loggerRepository.getLogger(LEVEL_CHANGED_LOGGER_NAME);
		// Gives the level-change logger INFO only when the configuration has not set a level for
		// it, so level changes are recorded by default but a configuration can silence them.
		if (levelChangeLogger.getLevel() == null) {
			levelChangeLogger.setLevel(Level.INFO);
		}

		/*
		 * This is used by the static loadLog4jConfig method to determine which
		 * LoggerRepositoryMonitors to notify
		 */
		synchronized (monitorToLoggerRepositoryMap) {
			// Lets loadLog4jConfig find this monitor later and push a new configuration file to
			// it.
			monitorToLoggerRepositoryMap.put(this, loggerRepository);
		}
		loggerRegistry = new HashMap<String, LoggerMonitor>();
		appenderRegistry = new HashMap<String, AppenderMonitor>();
		notificationEmitter = new NotificationBroadcasterSupport();
		watchedFileSupport = new LogConfigWatcher();
		if (ieReconfigListenerClass != null) {
			try {
				// The instance gets the reconfigured and level-changed filter; failure to create
				// it is ignored so construction still succeeds.
				addNotificationListener((NotificationListener) ieReconfigListenerClass.newInstance(),
						reconfigNotifsOnlyFilter, null);
			}
			catch (VirtualMachineError err) {
				throw err;
			}
			catch (Throwable t) {
			}
		}
		// After this call the repository reports appender changes to addAppenderEvent and
		// removeAppenderEvent.
		loggerRepository.addHierarchyEventListener(new WeakHierarchyEventListener(this));
		// Sets the starting configuration check interval; clients can change it later through
		// setConfigurationCheckInterval.
		setConfigurationCheckInterval(180);
	}

	/**
	 * Replaces the generic types of the LoggerInfo and Filters attributes with their exact open
	 * types, so JMX clients receive the row structure of the TabularData values.
	 */
	protected MBeanInfo createMBeanInfo(MBeanInfo superInfo) {
		Map overrideMap = MBeanUtilities.newHashMap(2, 0.75f);
		overrideMap.put("LoggerInfo", LOGGER_INFOS_TYPE);
		overrideMap.put("Filters", filterMap.getChildDataType());
		return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(superInfo), overrideMap);
	}

	public static boolean loadLog4jConfig(String fileRef) {
		return loadLog4jConfig(LogR.getLoggerRepository(), fileRef);
	}

	/**
	 * Configures the repository once with a throwaway loader (start, reload, stop) and returns
	 * false only when that raises an IOException. Because the loader's setFileRef records fileRef
	 * for the repository, later loaders, including each monitor's watcher, start from this file.
	 */
	public static boolean loadLog4jConfig(LoggerRepository repository, String fileRef) {
		Logger logger = repository.getLogger(CLASSNAME);
		boolean loaded;
		try {
			LogConfigLoader loader = new LogConfigLoader(repository);
			loader.setFileRef(fileRef);
			loader.start();
			loader.reload();
			loader.stop();
			loaded = true;
		}
		catch (IOException ex) {
			logger.error("Could not load configuration " + fileRef, ex);
			loaded = false;
		}
		Map monitorToLoggerRepositoryMapClone;
		// The copy is made under the lock so that setConfigurationFileRef, which can load a file,
		// runs without holding the shared map lock.
		synchronized (monitorToLoggerRepositoryMap) {
			monitorToLoggerRepositoryMapClone = new HashMap(monitorToLoggerRepositoryMap);
		}
		monitorToLoggerRepositoryMapClone.forEach((m, r) -> {
			// Compares repositories by identity, so only monitors of this exact repository are
			// updated.
			if (r != repository)
				return;
			if (m != null) {
				try {
					((LoggerRepositoryMonitor) m).setConfigurationFileRef(fileRef);
				}
				catch (IOException ex) {
					logger.error("Could not load configuration " + fileRef, ex);
				}
			}
		});
		return loaded;
	}

	/**
	 * File watcher adapter that configures one repository from the watched URL. A static weak,
	 * synchronized map remembers the last file reference set for each repository, so a new loader
	 * for that repository resumes from it.
	 */
	private static class LogConfigLoader extends FileWatcher.Adapter {

		private static final Map<LoggerRepository, String> loggerRepositoryToConfigFileRefMap = Collections
				.synchronizedMap(new WeakHashMap<LoggerRepository, String>());

		private final LoggerRepository loggerRepository;
		private final Logger logger;

		LogConfigLoader(LoggerRepository loggerRepository) {
			this(loggerRepository, null);
		}

		/**
		 * The file reference is the remembered one, or else the log4j.configuration system
		 * property, or else "log4j.properties". It is applied only when
		 * MBeanUtilities.getAppropriateURL resolves it; otherwise the loader keeps no file
		 * reference.
		 */
		LogConfigLoader(LoggerRepository loggerRepository, Object resetLock) {
			super(resetLock);
			this.loggerRepository = loggerRepository;
			logger = loggerRepository.getLogger(CLASSNAME);
			// Asks the watcher to accept only existing files.
			setExistingFileOnly(true);
			String fileRef = loggerRepositoryToConfigFileRefMap.get(loggerRepository);
			if (fileRef == null) {
				/*
				 * Fall back to the log4j.configuration system property, defaulting to
				 * log4j.properties.
				 */
				fileRef = System.getProperty("log4j.configuration", "log4j.properties");
			}
			if (MBeanUtilities.getAppropriateURL(fileRef) != null) {
				try {
					setFileRef(fileRef);
					// Resets the watcher's recorded file modification time once the reference is
					// set.
					resetFileLastModified();
				}
				catch (IOException ex) {
					logger.error("Could not set log4j config file ref", ex);
				}
			}
		}

		public void setFileRef(String fileRef) throws IOException {
			// Records the reference before passing it to the watcher, so the remembered value is
			// updated even if the watcher then throws an IOException.
			loggerRepositoryToConfigFileRefMap.put(loggerRepository, fileRef);
			super.setFileRef(fileRef);
		}

		/**
		 * Switches the thread context class loader to this class's loader while configuring, so
		 * class lookups that use the context loader find classes visible to this code. It is
		 * restored in finally, even when configuration throws.
		 */
		public void load() throws IOException {
			Thread currentThread = Thread.currentThread();
			ClassLoader prevCL = currentThread.getContextClassLoader();
			try {
				currentThread.setContextClassLoader(getClass().getClassLoader());
				URL url = getFileURL();
				// The case-insensitive suffix check picks the configurator: for example
				// "file:/conf/log4j.XML" goes to DOMConfigurator, and "log4j.properties" goes to
				// PropertyConfigurator.
				if (url.toString().toLowerCase().endsWith(".xml")) {
					new DOMConfigurator().doConfigure(url, loggerRepository);
				}
				else {
					new PropertyConfigurator().doConfigure(url, loggerRepository);
				}
				/*
				 * Log where the configuration was read from directly to the appenders of
				 * the logger that logs this class operations
				 */
				logger.callAppenders(new LoggingEvent(LOGGER_CLASSNAME, logger, Level.INFO,
						"log4j configuration read from " + url, null));
			}
			finally {
				currentThread.setContextClassLoader(prevCL);
			}
		}

		/**
		 * Configuration is never written back; every save attempt fails.
		 */
		public void save(OutputStream outputStream) throws IOException, URISyntaxException {
			throw new UnsupportedOperationException();
		}

	} // End static class LogConfigLoader

	/**
	 * Watcher bound to one monitor, which it passes to its superclass as the reset lock. It wraps
	 * each load in reconfiguring and reconfigured notifications and can reset the repository
	 * before a reload.
	 */
	private final class LogConfigWatcher extends LogConfigLoader {

		private boolean resetOnUnload;

		LogConfigWatcher() {
			super(LoggerRepositoryMonitor.this.loggerRepository, LoggerRepositoryMonitor.this);
		}

		public void load() throws IOException {
			notificationEmitter.sendNotification(createReconfigureNotification(false));
			super.load();
			notificationEmitter.sendNotification(createReconfigureNotification(true));
			// After reloading, loggers created by the new configuration get monitors when the
			// client has asked for all loggers to be registered.
			if (shouldRegisterAllLoggers) {
				registerLoggers(); // Re-register loggers that have been added
			}
		}

		public void unload() {
			synchronized (LoggerRepositoryMonitor.this) {
				/*
				 * We only want to reset between reloads if explicitly requested
				 */
				if (resetOnUnload) {
					// All child MBeans are removed and this monitor's filters detached before the
					// reset, because resetConfiguration drops the repository's appenders and the
					// registries would otherwise point at discarded appenders.
					loggerRegistry.values().forEach(SelfAwareMBean::deregister);
					loggerRegistry.clear();
					appenderRegistry.values().forEach((m) -> {
						m.deregister();
						removeFilter(m.getAppender());
					});
					appenderRegistry.clear();
					Logger logger = LoggerRepositoryMonitor.this.loggerRepository.getLogger(CLASSNAME);
					// The warning goes to the appenders before resetConfiguration, while they
					// still exist to record it.
					logger.callAppenders(new LoggingEvent(LOGGER_CLASSNAME, logger, Level.WARN,
							"log4j configuration about to be reset; all dynamic configuration will be lost", null));
					notificationEmitter.sendNotification(createConfigurationResetNotification(false));
					LoggerRepositoryMonitor.this.loggerRepository.resetConfiguration();
					notificationEmitter.sendNotification(createConfigurationResetNotification(true));
				}
			}
		}

		/**
		 * The flag is set under the monitor lock so unload sees it during this reload only;
		 * finally clears it so that later ordinary reloads, such as timed ones, do not reset the
		 * configuration.
		 */
		void resetAndReload() throws IOException {
			synchronized (LoggerRepositoryMonitor.this) {
				resetOnUnload = true;
				try {
					reload();
				}
				finally {
					resetOnUnload = false;
				}
			}
		}

	} // End private inner class LogConfigWatcher

	public String[][] getObjectNameSuffix() {
		return OBJECT_NAME_POSTFIX;
	}

	public String getConfigurationURLString() {
		return watchedFileSupport.getFileURLString();
	}

	private URL getConfigurationURL() {
		return watchedFileSupport.getFileURL();
	}

	public String getConfigurationFileRef() {
		return watchedFileSupport.getFileRef();
	}

	public void setConfigurationFileRef(String fileRef) throws IOException {
		watchedFileSupport.setFileRef(fileRef);
	}

	public int getConfigurationCheckInterval() {
		return watchedFileSupport.getFileCheckInterval();
	}

	public void setConfigurationCheckInterval(int fileCheckInterval) {
		watchedFileSupport.setFileCheckInterval(fileCheckInterval);
	}

	/**
	 * Returns null rather than an empty array when no appenders are monitored. A null key (an
	 * appender without a name) is shown as "null" so the sort does not throw.
	 */
	public synchronized String[] getAppenderNames() {
		final Collection nameColl = appenderRegistry.keySet();
		if (nameColl.isEmpty())
			return null;
		String[] appenderNames = (String[]) nameColl.toArray(new String[nameColl.size()]);
		for (int i = 0; i < appenderNames.length; ++i) {
			if (appenderNames[i] == null)
				appenderNames[i] = "null";
		}
		Arrays.sort(appenderNames);
		return appenderNames;
	}

	/**
	 * The list always contains "root" plus every current logger name, sorted.
	 */
	public String[] getLoggerNames() {
		List nameList = new ArrayList();
		populateLoggerNameColl(nameList);
		String[] loggerNames = (String[]) nameList.toArray(new String[nameList.size()]);
		Arrays.sort(loggerNames);
		return loggerNames;
	}

	private Set<String> getLoggerNameSet() {
		Set<String> nameSet = new HashSet<String>();
		populateLoggerNameColl(nameSet);
		return nameSet;
	}

	public TabularData getLoggerInfo() throws OpenDataException {
		return getLoggerInfo(true);
	}

	/**
	 * The root logger is always included. Other loggers are skipped when nonImplicitOnly is true
	 * and they add nothing of their own; the no-argument form passes true.
	 */
	public TabularData getLoggerInfo(boolean nonImplicitOnly) throws OpenDataException {
		TabularDataSupport tds = new TabularDataSupport(LOGGER_INFOS_TYPE);
		addLoggerInfo(tds, loggerRepository.getRootLogger(), false);
		for (Enumeration e = loggerRepository.getCurrentLoggers(); e.hasMoreElements();) {
			addLoggerInfo(tds, (Logger) e.nextElement(), nonImplicitOnly);
		}
		return tds;
	}

	private void addLoggerInfo(TabularData tData, Logger logger, boolean nonImplicitOnly) throws OpenDataException {
		String level = Log4jUtilities.getLevelAsString(logger);
		boolean isAdditive = logger.getAdditivity();
		String[] appenderNames = AppenderAttachableUtilities.getAppenderNames(logger);
		// For example, a logger created only by a getLogger call, with no level, additivity still
		// true and no appenders, produces no row, while setting any level on it makes it appear.
		if (nonImplicitOnly && level == null && isAdditive && appenderNames == null) {
			return;
		}
		Category parent = logger.getParent();
		String parentName = parent != null ? parent.getName() : null;
		/*
		 * Null for level column below means logger is not ACTIVELY specifying its
		 * level; the parent value is effective.
		 */
		tData.put(new CompositeDataSupport(LOGGER_INFO_TYPE, LOGGER_INFO_ITEMS,
				new Object[] { logger.getName(), level, Boolean.valueOf(isAdditive), appenderNames, parentName }));
	}

	/**
	 * Names the root logger "root", the same name that getLogger maps back to the root logger.
	 */
	private void populateLoggerNameColl(Collection nameColl) {
		nameColl.add("root");
		for (Enumeration e = loggerRepository.getCurrentLoggers(); e.hasMoreElements();) {
			nameColl.add(((Logger) e.nextElement()).getName());
		}
	}

	public String getThreshold() {
		return loggerRepository.getThreshold().toString();
	}

	public void setThreshold(String thresholdName) {
		// An unknown level name keeps the current threshold, because it is passed as the default
		// to Level.toLevel; for example, "VERBOSE" leaves the threshold unchanged.
		loggerRepository.setThreshold(Level.toLevel(thresholdName, loggerRepository.getThreshold()));
	}

	public String getRootLoggerLevel() {
		return Log4jUtilities.getLevelAsString(loggerRepository.getRootLogger());
	}

	public void setRootLoggerLevel(String levelName) {
		Log4jUtilities.setLoggerLevel(loggerRepository.getRootLogger(), levelName);
	}

	public boolean isHierarchicalLoggerDisplay() {
		return hierarchicalLoggerDisplay;
	}

	/**
	 * When the value changes while the MBean is started, each logger monitor is deregistered and
	 * registered again so its registration happens under the new setting.
	 */
	public synchronized void setHierarchicalLoggerDisplay(boolean display) {
		if (display == hierarchicalLoggerDisplay)
			return; // Already set
		hierarchicalLoggerDisplay = display;
		if (isStarted()) {
			loggerRegistry.values().forEach((m) -> {
				m.deregister();
				m.register(this);
			});
		}
	}

	public synchronized void registerLoggers() {
		/*
		 * Register monitors for all current loggers; monitors of loggers that no
		 * longer exist are deregistered and removed.
		 */
		final Set nameSet = getLoggerNameSet();
		final Set registeredNames = new HashSet(loggerRegistry.keySet());
		nameSet.forEach((n) -> createAndRegisterLoggerMonitor((String) n));
		registeredNames.forEach((registeredLoggerName) -> {
			if (!nameSet.contains(registeredLoggerName)) {
				loggerRegistry.get(registeredLoggerName).deregister();
				loggerRegistry.remove(registeredLoggerName);
			}
		});
		// From now on, addAppenderEvent and each reload also register monitors for newly seen
		// loggers.
		shouldRegisterAllLoggers = true;
	}

	/**
	 * Monitors stay in loggerRegistry after being deregistered, so onStart or a later
	 * registerLoggers can register them again.
	 */
	public synchronized void unregisterLoggers() {
		shouldRegisterAllLoggers = false;
		loggerRegistry.values().forEach(SelfAwareMBean::deregister);
	}

	/**
	 * A blank or null pattern returns every logger name. Otherwise matches() must cover the whole
	 * name: "wt\\..*" matches "wt.foo" but not "com.wt.foo". A malformed pattern throws
	 * PatternSyntaxException.
	 */
	public String[] getMatchingLoggerNames(String regExp) {
		regExp = MBeanUtilities.cleanupString(regExp, null);
		if (regExp == null) {
			return getLoggerNames();
		}
		Pattern regExpPattern = Pattern.compile(regExp);
		List matchingNames = new ArrayList();
		List allNames = new ArrayList();
		populateLoggerNameColl(allNames);
		allNames.forEach((n) -> {
			if (regExpPattern.matcher((String) n).matches()) {
				matchingNames.add(n);
			}
		});
		String[] loggerNames = (String[]) matchingNames.toArray(new String[matchingNames.size()]);
		Arrays.sort(loggerNames);
		return loggerNames;
	}

	public void registerLogger(String loggerName) {
		registerLogger(loggerName, false);
	}

	/**
	 * A blank or null name throws NullPointerException with a message from the resource bundle.
	 * Without allowNonExisting, a name that is not a current logger or "root" is silently ignored.
	 */
	public void registerLogger(String loggerName, boolean allowNonExisting) {
		loggerName = MBeanUtilities.cleanupString(loggerName, null);
		if (loggerName == null) {
			throw new NullPointerException(RESOURCE.getString("3"));
		}
		if (allowNonExisting || getLoggerNameSet().contains(loggerName)) {
			createAndRegisterLoggerMonitor(loggerName);
		}
	}

	/**
	 * Unlike registerLoggers(), a pattern only adds monitors and never removes any, and it does
	 * not turn on registration of all loggers.
	 */
	public void registerLoggers(String regExp) {
		regExp = MBeanUtilities.cleanupString(regExp, null);
		if (regExp == null) {
			registerLoggers();
		}
		else {
			Pattern regExpPattern = Pattern.compile(regExp);
			List allNames = new ArrayList();
			populateLoggerNameColl(allNames);
			allNames.forEach((n) -> {
				if (regExpPattern.matcher((String) n).matches()) {
					createAndRegisterLoggerMonitor((String) n);
				}
			});
		}
	}

	/**
	 * Registration and lookup happen together under the monitor lock so the registry cannot be
	 * cleared between them; the possibly slow call on the logger monitor runs outside the lock.
	 */
	public String getEffectiveLevel(String loggerName) {
		LoggerMonitor loggerMonitor;
		synchronized (this) {
			registerLogger(loggerName, true);
			loggerMonitor = loggerRegistry.get(loggerName);
		}
		return loggerMonitor.getEffectiveLevel();
	}

	public String getLevel(String loggerName) {
		LoggerMonitor loggerMonitor;
		synchronized (this) {
			registerLogger(loggerName, true);
			loggerMonitor = loggerRegistry.get(loggerName);
		}
		return loggerMonitor.getLevel();
	}

	public void setLevel(String loggerName, String newLevel) {
		LoggerMonitor loggerMonitor;
		synchronized (this) {
			registerLogger(loggerName, true);
			loggerMonitor = loggerRegistry.get(loggerName);
		}
		loggerMonitor.setLevel(newLevel);
	}

	public void reconfigure() throws IOException {
		watchedFileSupport.reload();
	}

	public void resetAndReconfigure() throws IOException {
		watchedFileSupport.resetAndReload();
	}

	/**
	 * The user data is the configuration URL string, and the message text comes from the resource
	 * bundle.
	 */
	Notification createReconfigureNotification(boolean isDone) {
		String fileURLString = watchedFileSupport.getFileURLString();
		String msg = MBeanUtilities.formatMessage(RESOURCE.getString(isDone ? "4" : "46"), fileURLString);
		Notification notif = new Notification(isDone ? RECONFIGURED_NOTIF_TYPE : RECONFIGURING_NOTIF_TYPE,
				getObjectName(), MBeanUtilities.getNotificationSequenceNumber(), msg);
		notif.setUserData(fileURLString);
		return notif;
	}

	Notification createConfigurationResetNotification(boolean isDone) {
		String msg = RESOURCE.getString(isDone ? "48" : "47");
		return new Notification(isDone ? CONFIGURATION_RESET_NOTIF_TYPE : RESETTING_CONFIGURATION_NOTIF_TYPE,
				getObjectName(), MBeanUtilities.getNotificationSequenceNumber(), msg);
	}

	/**
	 * Does nothing until the MBean is registered. In all-loggers mode the logger gets a monitor,
	 * and the appender always gets a registered monitor and, if filters are enabled, this
	 * monitor's filter.
	 */
	public void addAppenderEvent(Category logger, Appender appender) {
		if (isRegistered()) {
			String loggerName = logger.getName();
			if (shouldRegisterAllLoggers) {
				createAndRegisterLoggerMonitor(loggerName); // New logger
			}
			createAndRegisterAppenderMonitor(appender);
			notificationEmitter.sendNotification(createAppenderNotification(true, loggerName, appender));
		}
	}

	private Notification createAppenderNotification(boolean added, String loggerName, Appender appender) {
		String appenderName = appender.getName();
		String msg = MBeanUtilities.formatMessage(RESOURCE.getString(added ? "5" : "49"), loggerName, appenderName);
		Notification notif = new Notification(added ? ADD_APPENDER_NOTIF_TYPE : REMOVE_APPENDER_NOTIF_TYPE,
				getObjectName(), MBeanUtilities.getNotificationSequenceNumber(), msg);
		notif.setUserData(getUserDataForAppenderNotification(loggerName, appenderName));
		return notif;
	}

	/**
	 * If the open-type composite cannot be built, the plain two-element array is sent instead, so
	 * the notification still goes out.
	 */
	private Object getUserDataForAppenderNotification(String loggerName, String appenderName) {
		Object[] itemValues = new Object[] { loggerName, appenderName };
		try {
			return new CompositeDataSupport(APPENDER_NOTIF_USER_DATA_TYPE, APPENDER_NOTIF_USER_DATA_ITEM_NAMES,
					itemValues);
		}
		catch (Exception e) {
			return itemValues;
		}
	}

	/**
	 * Writes a structured Logger/OldLevel/NewLevel record to the level-change logger when INFO is
	 * enabled on it, then sends a notification if the MBean is registered. A null level becomes
	 * null in the record.
	 */
	void levelChanged(Logger logger, Level previousLevel, Level newLevel) {
		if (levelChangeLogger.isInfoEnabled()) {
			AttributeList attrList = new AttributeList(3);
			attrList.add(new Attribute("Logger", logger.getName()));
			attrList.add(new Attribute("OldLevel", (previousLevel != null ? previousLevel.toString() : null)));
			attrList.add(new Attribute("NewLevel", (newLevel != null ? newLevel.toString() : null)));
			AttributeListWrapper attrListWrapper = AttributeListWrapper.newInstance(attrList);
			levelChangeLogger.info(attrListWrapper);
		}
		if (isRegistered()) {
			notificationEmitter.sendNotification(createLevelChangedNotification(logger, previousLevel, newLevel));
		}
	}

	/**
	 * A null level appears as an empty string in the message but as null in the user data.
	 */
	private Notification createLevelChangedNotification(Logger logger, Level previousLevel, Level newLevel) {
		String loggerName = logger.getName();
		Notification notif = new Notification(LEVEL_CHANGED_NOTIF_TYPE, getObjectName(),
				MBeanUtilities.getNotificationSequenceNumber(),
				MBeanUtilities.formatMessage(RESOURCE.getString("21"), loggerName,
						previousLevel != null ? previousLevel.toString() : "",
						newLevel != null ? newLevel.toString() : ""));
		notif.setUserData(getUserDataForLevelChangedNotification(loggerName, previousLevel, newLevel));
		return notif;
	}

	private Object getUserDataForLevelChangedNotification(String loggerName, Level previousLevel, Level newLevel) {
		Object[] itemValues = new Object[] { loggerName, (previousLevel != null ? previousLevel.toString() : null),
				(newLevel != null ? newLevel.toString() : null) };
		try {
			return new CompositeDataSupport(LEVEL_CHANGED_NOTIF_USER_DATA_TYPE,
					LEVEL_CHANGED_NOTIF_USER_DATA_ITEM_NAMES, itemValues);
		}
		catch (Exception e) {
			return itemValues;
		}
	}

	/**
	 * Safe to call again for the same name: an existing monitor is reused and is registered only
	 * if it is not already registered.
	 */
	private synchronized void createAndRegisterLoggerMonitor(String loggerName) {
		LoggerMonitor loggerMonitor = loggerRegistry.get(loggerName);
		if (loggerMonitor == null) {
			loggerMonitor = LoggerMonitor.newLoggerMonitor(this, loggerRepository, loggerName);
			loggerRegistry.put(loggerName, loggerMonitor);
		}
		if (!loggerMonitor.isRegistered()) {
			loggerMonitor.register(this);
		}
	}

	/**
	 * The lookup runs under the lock, but the appender is returned outside it; null when no
	 * monitor exists for the name.
	 */
	Appender getAppender(String appenderName) {
		AppenderMonitor appenderMonitor;
		synchronized (this) {
			appenderMonitor = appenderRegistry.get(appenderName);
		}
		if (appenderMonitor == null)
			return null;
		return appenderMonitor.getAppender();
	}

	void createAndRegisterAppenderMonitor(Appender appender) {
		createAppenderMonitor(appender, true);
	}

	private void createAppenderMonitors() {
		createAppenderMonitors(loggerRepository.getRootLogger());
		for (Enumeration e = loggerRepository.getCurrentLoggers(); e.hasMoreElements();) {
			createAppenderMonitors((Logger) e.nextElement());
		}
	}

	private void createAppenderMonitors(Logger logger) {
		for (Enumeration e = logger.getAllAppenders(); e.hasMoreElements();) {
			createAppenderMonitor((Appender) e.nextElement(), false);
		}
	}

	/**
	 * The same appender instance under a known name is a no-op. A different instance under that
	 * name, for example a new appender of the same name after a reload, replaces the old monitor,
	 * which is deregistered first.
	 */
	private void createAppenderMonitor(Appender appender, boolean register) {
		String appenderName = appender.getName();
		synchronized (this) {
			AppenderMonitor appenderMonitor = appenderRegistry.get(appenderName);
			if (appenderMonitor != null) {
				if (appenderMonitor.getAppender() == appender) {
					return;
				}
				appenderMonitor.deregister();
				appenderRegistry.remove(appenderName);
			}
			appenderMonitor = AppenderMonitor.newAppenderMonitor(this, loggerRepository, appender);
			appenderRegistry.put(appenderName, appenderMonitor);
			// onStart passes false because it registers every appender monitor and attaches
			// filters afterwards itself.
			if (register) {
				appenderMonitor.register(this);
				addFilter(appenderMonitor.getAppender());
			}
		}
	}

	/**
	 * Only a notification is sent; the appender's monitor remains in appenderRegistry.
	 */
	public void removeAppenderEvent(org.apache.log4j.Category logger, Appender appender) {
		if (isRegistered()) {
			notificationEmitter.sendNotification(
					createAppenderNotification(false, logger.getName(), appender));
		}
	}

	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws IllegalArgumentException {
		notificationEmitter.addNotificationListener(listener, filter, handback);
	}

	public MBeanNotificationInfo[] getNotificationInfo() {
		return notificationInfo;
	}

	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
		notificationEmitter.removeNotificationListener(listener);
	}

	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		notificationEmitter.removeNotificationListener(listener, filter, handback);
	}

	public final LoggerRepository getLoggerRepository() {
		return loggerRepository;
	}

	/**
	 * The name "root" yields the root logger; any other name goes to getLogger, which returns the
	 * logger with that name.
	 */
	public final Logger getLogger(String loggerName) {
		if ("root".equals(loggerName)) {
			return loggerRepository.getRootLogger();
		}
		return loggerRepository.getLogger(loggerName);
	}

	/**
	 * getLogger runs first, which makes the name exist in the repository, so registerLogger
	 * accepts it even without allowNonExisting.
	 */
	public final Logger getAndRegisterLogger(String loggerName) {
		Logger logger = getLogger(loggerName);
		registerLogger(loggerName);
		return logger;
	}

	public String[] getConfigurationFileContents() throws IOException {
		return viewConfigurationFile();
	}

	public String[] viewConfigurationFile() throws IOException {
		return MBeanUtilities.tail(getConfigurationReader(), 0L, 0L, true);
	}

	/**
	 * For XML files, searchText also receives a pattern that matches lines opening an XML element;
	 * other files use the plain search.
	 */
	public String[] searchConfigurationFile(String regExp, boolean numberLines) throws IOException {
		String fileRef = getConfigurationFileRef();
		return fileRef != null && fileRef.toLowerCase().endsWith(".xml")
				? MBeanUtilities.searchText(getConfigurationReader(), regExp, "\\s*<\\S.*", numberLines)
				: MBeanUtilities.searchText(getConfigurationReader(), regExp, numberLines);
	}

	/**
	 * Uses the same context class loader switch as LogConfigLoader.load, so the URL resolves the
	 * same way it does during loading.
	 */
	private BufferedReader getConfigurationReader() throws IOException {
		Thread currentThread = Thread.currentThread();
		ClassLoader prevCL = currentThread.getContextClassLoader();
		try {
			currentThread.setContextClassLoader(getClass().getClassLoader());
			URL url = getConfigurationURL();
			return MBeanUtilities.getReader(url);
		}
		finally {
			currentThread.setContextClassLoader(prevCL);
		}
	}

	public void emailConfigurationFile(String emailAddresses, String emailSubject) throws IOException {
		Emailer emailer = Emailer.getInstance(this, true);
		emailer.emailFile(getConfigurationFileRef(), emailAddresses, emailSubject, false);
	}

	/**
	 * Sends the current configuration file through the transport from TransportFactory, with
	 * attributes built from tnum and description.
	 */
	public void sendConfigurationFileToSupport(long tnum, String description) throws Exception {
		TransportFactory.getSupportTransport().sendFile(Transport.createAttributes(tnum, description),
				getConfigurationFileRef());
	}

	public TabularData getFilters() throws OpenDataException {
		return filterMap.getChildData();
	}

	/**
	 * Each change to filterMap rebuilds the filters array through updateFilters, so
	 * OurFilter.decide sees the new set on its next event.
	 */
	public void addFilter(String name, String className)
			throws java.lang.ClassNotFoundException, java.lang.InstantiationException, java.lang.IllegalAccessException {
		filterMap.addChild(name, className);
		updateFilters();
	}

	public void removeFilter(String key) {
		filterMap.removeChild(key);
		updateFilters();
	}

	public Map<String, LoggingEventFilter> getFilterMap() {
		return filterMap.getChildMap();
	}

	public void setFilterMap(Map<String, LoggingEventFilter> filters) {
		filterMap.setChildMap(filters);
		updateFilters();
	}

	/**
	 * Publishes a new array through a volatile write instead of changing the old one, so decide
	 * can read it without locking.
	 */
	private synchronized void updateFilters() {
		filters = filterMap.getChildren().toArray(new LoggingEventFilter[0]);
	}

	public boolean isFiltersEnabled() {
		return filtersEnabled;
	}

	/**
	 * Applies the new setting at once to the appender of every monitored appender; before
	 * registration it only stores the flag, which onStart then honours.
	 */
	public synchronized void setFiltersEnabled(boolean filtersEnabled) {
		this.filtersEnabled = filtersEnabled;
		if (isRegistered()) {
			appenderRegistry.values().forEach((m) -> {
				Appender app = m.getAppender();
				if (filtersEnabled) {
					addFilter(app);
				}
				else {
					removeFilter(app);
				}
			});
		}
	}

	/**
	 * FILTER_LOCK is static, so every monitor's changes to filter chains go through one lock even
	 * when several monitors share an appender. The check-then-add keeps at most one filter from
	 * this monitor on each appender.
	 */
	private synchronized void addFilter(Appender appender) {
		if (filtersEnabled) {
			synchronized (FILTER_LOCK) {
				if (!appenderHasOurFilter(appender)) {
					appender.addFilter(new OurFilter(appender));
				}
			}
		}
	}

	/**
	 * Walks the appender's singly linked filter chain and counts only filters that belong to this
	 * monitor, not to other monitors.
	 */
	private boolean appenderHasOurFilter(Appender appender) {
		Filter filter = appender.getFilter();
		while (filter != null) {
			if (filter instanceof OurFilter
					&& ((OurFilter) filter).getLoggerRepositoryMonitor() == LoggerRepositoryMonitor.this) {
				return true;
			}
			filter = filter.getNext();
		}
		return false;
	}

	/**
	 * The filter chain offers no removal, so it is rebuilt from the saved head, skipping this
	 * monitor's filter. For example, A -> ours -> B becomes A -> B, while other monitors' filters
	 * remain.
	 */
	private synchronized void removeFilter(Appender appender) {
		synchronized (FILTER_LOCK) {
			if (!appenderHasOurFilter(appender)) {
				return; // Nothing to do
			}
			Filter filter = appender.getFilter();
			appender.clearFilters();
			while (filter != null) {
				Filter origFilter = filter;
				filter = filter.getNext();
				if (origFilter instanceof OurFilter) {
					LoggerRepositoryMonitor monitor = ((OurFilter) origFilter).getLoggerRepositoryMonitor();
					if (monitor == this) { // Belongs to this monitor: unlink it, de-activating it
						continue;
					}
				}
				// The link is cleared before re-adding, because addFilter appends after the
				// current tail and would otherwise carry the filter's old successors back into the
				// chain.
				origFilter.setNext(null);
				appender.addFilter(origFilter);
			}
		}
	}
	private static final Object FILTER_LOCK = new Object();

	/**
	 * Filter this monitor places on each monitored appender; it tells its owning monitor apart
	 * from other monitors' filters.
	 */
	final class OurFilter extends Filter {

		private final Appender appender;

		OurFilter(Appender appender) {
			this.appender = appender;
		}

		LoggerRepositoryMonitor getLoggerRepositoryMonitor() {
			return LoggerRepositoryMonitor.this;
		}

		/**
		 * Reads the volatile array once. It returns DENY as soon as any LoggingEventFilter rejects
		 * the event, and NEUTRAL otherwise, so later filters in the appender's chain still get to
		 * decide.
		 */
		public int decide(LoggingEvent event) {
			LoggingEventFilter[] localFilters = filters;
			for (int i = 0; i < localFilters.length; ++i) {
				if (!localFilters[i].accept(appender, event)) {
					return Filter.DENY;
				}
			}
			return Filter.NEUTRAL;
		}
	}

	protected void onInit() {
		super.onInit();
		filterMap.onInit();
	}

	/**
	 * Order matters: the watcher starts first, then every existing appender gets an unregistered
	 * monitor, after which all logger monitors are registered and each appender monitor gets its
	 * filter and registration.
	 */
	protected void onStart() {
		super.onStart();
		watchedFileSupport.start();
		filterMap.onStart();
		createAppenderMonitors();
		loggerRegistry.values().forEach((m) -> m.register(this));
		appenderRegistry.values().forEach((m) -> {
			addFilter(m.getAppender());
			m.register(this);
		});
	}

	/**
	 * Steps run in reverse of onStart: child MBeans are deregistered and filters detached before
	 * the watcher stops, and the monitors stay in the registries for a later start.
	 */
	protected void onStop() {
		loggerRegistry.values().forEach(SelfAwareMBean::deregister);
		appenderRegistry.values().forEach((m) -> {
			m.deregister();
			removeFilter(m.getAppender());
		});
		filterMap.onStop();
		watchedFileSupport.stop();
		super.onStop();
	}

	protected void onDestroy() {
		filterMap.onDestroy();
		super.onDestroy();
	}

	/**
	 * Read without locking by addAppenderEvent and LogConfigWatcher.load, hence volatile.
	 */
	volatile boolean shouldRegisterAllLoggers;
	private volatile boolean hierarchicalLoggerDisplay;
	final Logger levelChangeLogger;
	final LoggerRepository loggerRepository;
	/**
	 * Maps logger names to their monitors, and appenderRegistry maps appender names to theirs;
	 * changes to both happen under the monitor's lock.
	 */
	final Map<String, LoggerMonitor> loggerRegistry;
	final Map<String, AppenderMonitor> appenderRegistry;
	final NotificationBroadcasterSupport notificationEmitter;
	private final LogConfigWatcher watchedFileSupport;

	/**
	 * Starts false, so addFilter(Appender) attaches nothing until setFiltersEnabled(true) is
	 * called.
	 */
	private volatile boolean filtersEnabled;
	private final NamedChildSupport<LoggingEventFilter> filterMap = new NamedChildSupport<LoggingEventFilter>(this,
			LoggingEventFilter.class);

	/*
	 * This array is always used when calling filters, so we keep a local
	 * non-synchronized reference to it
	 */
	volatile LoggingEventFilter[] filters;

	private static final String LOGGER_INFO_NAME_ITEM = "name";
	/**
	 * The order of item names must match the order of values that addLoggerInfo supplies for each
	 * row.
	 */
	private static final String[] LOGGER_INFO_ITEMS = new String[] { LOGGER_INFO_NAME_ITEM, "level", "additivity",
			"appenderNames", "parent" };
	private static final CompositeType LOGGER_INFO_TYPE;
	private static final TabularType LOGGER_INFOS_TYPE;

	private static final String[] APPENDER_NOTIF_USER_DATA_ITEM_NAMES;
	private static final CompositeType APPENDER_NOTIF_USER_DATA_TYPE;
	private static final String[] LEVEL_CHANGED_NOTIF_USER_DATA_ITEM_NAMES;
	private static final CompositeType LEVEL_CHANGED_NOTIF_USER_DATA_TYPE;
	private static final MBeanNotificationInfo[] notificationInfo;

	static {
		try {
			LOGGER_INFO_TYPE = new CompositeType(CLASSNAME + ".loggerInfo", RESOURCE.getString("39"), LOGGER_INFO_ITEMS,
					new String[] { RESOURCE.getString("40"), RESOURCE.getString("41"), RESOURCE.getString("42"),
							RESOURCE.getString("43"), RESOURCE.getString("45") },
					new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.BOOLEAN,
							new ArrayType(1, SimpleType.STRING), SimpleType.STRING });
		}
		catch (OpenDataException e) {
			throw new ExceptionInInitializerError(e);
		}
		try {
			// Rows are indexed by logger name, so each logger appears at most once in
			// getLoggerInfo.
			LOGGER_INFOS_TYPE = new TabularType(".loggerInfos", RESOURCE.getString("44"), LoggerRepositoryMonitor.LOGGER_INFO_TYPE,
					new String[] { LOGGER_INFO_NAME_ITEM });
		}
		catch (OpenDataException e) {
			throw new ExceptionInInitializerError(e);
		}
		APPENDER_NOTIF_USER_DATA_ITEM_NAMES = new String[] { "logger", "appender" };
		try {
			APPENDER_NOTIF_USER_DATA_TYPE = new CompositeType(CLASSNAME + ".appender.notif.userData",
					RESOURCE.getString("17"), APPENDER_NOTIF_USER_DATA_ITEM_NAMES,
					new String[] { RESOURCE.getString("18"), RESOURCE.getString("19") },
					new OpenType[] { SimpleType.STRING, SimpleType.STRING });
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		LEVEL_CHANGED_NOTIF_USER_DATA_ITEM_NAMES = new String[] { "logger", "oldLevel", "newLevel" };
		try {
			LEVEL_CHANGED_NOTIF_USER_DATA_TYPE = new CompositeType(CLASSNAME + ".levelChanged.notif.userData",
					RESOURCE.getString("22"), LEVEL_CHANGED_NOTIF_USER_DATA_ITEM_NAMES,
					new String[] { RESOURCE.getString("23"), RESOURCE.getString("24"), RESOURCE.getString("38") },
					new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING });
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		// A single entry that describes all NOTIF_TYPES; getNotificationInfo returns this shared
		// array.
		notificationInfo = new MBeanNotificationInfo[] {
				new MBeanNotificationInfo(NOTIF_TYPES, Notification.class.getName(), RESOURCE.getString("2")) };
	} // End static initializer

} // End public class LoggerRepositoryMonitor
