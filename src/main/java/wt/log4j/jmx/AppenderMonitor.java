/*
 * Wraps a log4j appender as an MBean that exposes its class, its layout class and whether it has
 * filters, and lets a client swap the layout by class name. A static factory picks the most
 * specific monitor subclass for the appender's type. While the monitor is started, it keeps a
 * child layout monitor registered under itself. onStart creates that child, setLayout replaces it,
 * and onStop removes it, so layoutMonitor is only non-null between start and stop.
 */
package wt.log4j.jmx;

import java.io.File;
import java.lang.reflect.Method;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggerRepository;

import wt.jmx.core.MBeanUtilities;

class AppenderMonitor extends DynamicLog4jMonitor implements AppenderMonitorMBean {
	private final LoggerRepositoryMonitor repositoryMonitor;
	private final LoggerRepository loggerRepository;
	private final Appender appender;
	private LayoutMonitor layoutMonitor;

	/**
	 * Order matters: RollingFileAppender is tested before the FileAppender branch because it is
	 * also a FileAppender, and any other appender with a public getFile method returning a File
	 * also gets the file monitor.
	 */
	static AppenderMonitor newAppenderMonitor(LoggerRepositoryMonitor loggerRepositoryMonitor, LoggerRepository loggerRepository, Appender appender) {
		try {
			if (appender instanceof RollingFileAppender) {
				return new RollingFileAppenderMonitor(loggerRepositoryMonitor, loggerRepository, (RollingFileAppender)appender);
			} else if (appender instanceof AsyncAppender) {
				return new AsyncAppenderMonitor(loggerRepositoryMonitor, loggerRepository, (AsyncAppender)appender);
			} else if (appender instanceof JMXAppender) {
	    		return new JMXAppenderMonitor(loggerRepositoryMonitor, loggerRepository, (JMXAppender)appender);
	        } else if (appender instanceof AsyncJDBCAppender) {
				return new AsyncJDBCAppenderMonitor(loggerRepositoryMonitor, loggerRepository, (AsyncJDBCAppender)appender);
			} else if (appender instanceof FileAppender || hasGetFileMethod(appender)) {
				return new FileAppenderMonitor(loggerRepositoryMonitor, loggerRepository, appender);
			} else {
	    		return new AppenderMonitor(loggerRepositoryMonitor, loggerRepository, appender);
			}
		} catch (NotCompliantMBeanException x) {
			// The MBean interfaces passed in are fixed, so a compliance failure surfaces as an
			// unchecked IllegalArgumentException.
			throw new IllegalArgumentException(x);
		}
	}

	private static boolean hasGetFileMethod(Object object) {
		try {
			Method getFileMethod = object.getClass().getMethod("getFile");
			return File.class.isAssignableFrom(getFileMethod.getReturnType());
		} catch (VirtualMachineError vmError) {
			throw vmError;
		} catch (Throwable t) {
			//no usable getFile method
			return false;
		}
	}

	private AppenderMonitor(LoggerRepositoryMonitor loggerRepositoryMonitor, LoggerRepository loggerRepository, Appender appender) throws NotCompliantMBeanException {
		this(loggerRepositoryMonitor, loggerRepository, appender, AppenderMonitorMBean.class);
	}

	/**
	 * Subclasses pass their own MBean interface so that their extra attributes and operations are
	 * exposed.
	 */
	@SuppressWarnings("rawtypes")
	protected AppenderMonitor(LoggerRepositoryMonitor loggerRepositoryMonitor,
			LoggerRepository loggerRepository, Appender appender,
			Class mbeanInterface) throws NotCompliantMBeanException {
		super(appender, mbeanInterface);
		this.repositoryMonitor = loggerRepositoryMonitor;
		this.loggerRepository = loggerRepository;
		this.appender = appender;
	}

	@Override
	public String[][] getObjectNameSuffix() {
		// An unnamed appender gets the name value "null", the same text
		// AppenderAttachableUtilities uses when listing it.
		String appenderName = appender.getName();
		return new String[][]{
			{"log4jType", "Appenders"},
			{"name", appenderName != null ? appenderName : "null"}
		};
	}

	LoggerRepositoryMonitor getLoggerRepositoryMonitor() { return repositoryMonitor; }
	LoggerRepository getLoggerRepository() { return loggerRepository; }
	Appender getAppender() { return appender; }

	public String getAppenderClassname() { return appender.getClass().getName(); }

	public String getLayout() {
		Layout layout = appender.getLayout();
		return layout != null ? layout.getClass().getName() : null;
	}

    /**
     * Synchronized so that two concurrent layout changes cannot both replace layoutMonitor.
     */
    public synchronized void setLayout(String layoutClassname) {
		layoutClassname = MBeanUtilities.cleanupString(layoutClassname, null);
		// A class name that cleanupString turns into null, or one equal to the current layout
		// class, leaves the appender untouched; e.g. setting "org.apache.log4j.PatternLayout" when
		// getLayout already returns that name does nothing.
		if (layoutClassname != null && !layoutClassname.equals(getLayout())) {
			Layout layout = (Layout)OptionConverter.instantiateByClassName(layoutClassname, Layout.class, null);
			appender.setLayout(layout);
			updateLayoutMonitor(layout);
		}
	}

	public boolean isFiltered() {
		return appender.getFilter() != null;
	}

	private void updateLayoutMonitor(Layout layout) {
		// When stopped, only the appender changes; a later onStart builds the layout monitor from
		// whatever layout is current then.
		if (isStarted()) {
			if (layoutMonitor != null) {
				layoutMonitor.deregister();
			}
			layoutMonitor = LayoutMonitor.newLayoutMonitor(layout);
			layoutMonitor.register(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Layout layout = appender.getLayout();
		if (layout != null) {
			layoutMonitor = LayoutMonitor.newLayoutMonitor(layout);
			layoutMonitor.register(this);
		}
	}

	@Override
	protected void onStop() {
		//no synchronization!
		if (layoutMonitor != null) {
			// Clearing the field after deregistering means a later start creates a new child
			// monitor.
			layoutMonitor.deregister();
			layoutMonitor = null;
		}
		super.onStop();
	}
}
