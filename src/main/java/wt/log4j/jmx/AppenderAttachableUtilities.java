/*
 * Shared helpers that let appender-attachable MBeans list, attach and detach log4j appenders on a
 * given AppenderAttachable. Names are passed through MBeanUtilities.cleanupString before any
 * lookup. Attaching by name first looks at the appenders already on the target and then at those
 * the repository monitor knows. The two-argument form falls back to creating an instance of the
 * named class when neither source has the appender.
 */
package wt.log4j.jmx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.AppenderAttachable;

import wt.jmx.core.MBeanUtilities;

final class AppenderAttachableUtilities {
	private final static ResourceBundle RESOURCE = ResourceBundle.getBundle(
			jmxResource.class.getName());

	public static String[] getAppenderNames(AppenderAttachable aamh) {
			ArrayList<String> appenderNames = new ArrayList<String>();
			Enumeration<?> appenders = aamh.getAllAppenders();
			// A null enumeration and an empty one both yield null rather than an empty array, as
			// the MBean interface documents.
			if (appenders == null) {
				return null;
			}
			while (appenders.hasMoreElements()) {
				Appender appender = (Appender)appenders.nextElement();
				String appenderName = appender.getName();
				if (appenderName == null) {
					// Unnamed appenders are listed as the text "null", so the sort below never
					// meets a null element.
					appenderName = "null";
				}
				appenderNames.add(appenderName);
			}
			if (appenderNames.isEmpty()) {
				return null;
			}
			String[] names = appenderNames.toArray(new String[appenderNames.size()]);
			Arrays.sort(names);
			return names;
	}

	public static void addAppender(LoggerRepositoryMonitor loggerRepositoryMonitor, AppenderAttachable aamh, String appenderName) {
			appenderName = MBeanUtilities.cleanupString(appenderName, null);
			Appender appender = aamh.getAppender(appenderName);
			if (appender != null) {
				//Already attached: make sure it has a registered monitor.
				loggerRepositoryMonitor.createAndRegisterAppenderMonitor(appender);
			} else {
				//Not attached yet: look it up in the repository.
				appender = loggerRepositoryMonitor.getAppender(appenderName);
				//If so, attach it.
				if (appender != null) {
					aamh.addAppender(appender);
				}
			}
	}

	public static void addAppender(LoggerRepositoryMonitor loggerRepositoryMonitor, AppenderAttachable aamh, String appenderClassname, String appenderName) {
			appenderClassname = MBeanUtilities.cleanupString(appenderClassname, null);
			if (appenderClassname == null) {
				throw new NullPointerException(RESOURCE.getString("7"));
			}
			appenderName = MBeanUtilities.cleanupString(appenderName, null);
			// The by-name path runs first, so an appender that is already attached or known to the
			// repository is reused as it is; a new instance is created only if the name is still
			// missing afterwards.
			addAppender(loggerRepositoryMonitor, aamh, appenderName);
			if(aamh.getAppender(appenderName) == null) {
				//Appender not found! Try to create it.
				Appender appender = (Appender)OptionConverter.instantiateByClassName(appenderClassname, Appender.class, null);
				// If the class cannot be instantiated, instantiateByClassName returns the null
				// default given above, so this line throws NullPointerException and nothing is
				// attached.
				appender.setName(appenderName);
				aamh.addAppender(appender);
			}
	}

	public static void removeAppender(AppenderAttachable aamh, String appenderName) {
			appenderName = MBeanUtilities.cleanupString(appenderName, null);
			aamh.removeAppender(appenderName);
	}

	public static void removeAllAppenders(AppenderAttachable aamh) {
			aamh.removeAllAppenders();
	}
}
