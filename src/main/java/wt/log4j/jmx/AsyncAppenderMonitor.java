/*
 * MBean for a log4j AsyncAppender, which itself holds other appenders. Besides the base appender
 * attributes, it lists, attaches and detaches those nested appenders, handing each operation to
 * AppenderAttachableUtilities together with the wrapped appender.
 */
package wt.log4j.jmx;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.spi.LoggerRepository;

final class AsyncAppenderMonitor
		extends AppenderMonitor
		implements AsyncAppenderMonitorMBean {

	AsyncAppenderMonitor(LoggerRepositoryMonitor loggerRepositoryMonitor,
			LoggerRepository loggerRepository, AsyncAppender asyncAppender)
			throws NotCompliantMBeanException {
		// Passing AsyncAppenderMonitorMBean.class exposes both the appender attributes and the
		// attach-and-detach operations.
		super(loggerRepositoryMonitor, loggerRepository, asyncAppender,
				AsyncAppenderMonitorMBean.class);
	}

	private AsyncAppender getAsyncAppender() {
		// The cast holds because the only constructor accepts an AsyncAppender.
		return (AsyncAppender)getAppender();
	}

	public String[] getAppenderNames() {
		return AppenderAttachableUtilities.getAppenderNames(getAsyncAppender());
	}

	public void addAppender(String appenderName) {
		AppenderAttachableUtilities.addAppender(getLoggerRepositoryMonitor(), getAsyncAppender(), appenderName);
	}

	public void addAppender(String appenderClassname, String appenderName) {
		AppenderAttachableUtilities.addAppender(getLoggerRepositoryMonitor(), getAsyncAppender(), appenderClassname, appenderName);
	}

	public void removeAppender(String appenderName) {
		AppenderAttachableUtilities.removeAppender(getAsyncAppender(), appenderName);
	}

	public void removeAllAppenders() {
		AppenderAttachableUtilities.removeAllAppenders(getAsyncAppender());
	}
}
