package wt.logs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import wt.log4j.LogR;

final class LogsDirUtilities {

	/**
	 * Tries to determine the given product's logs dir via the wt.codebase.location found in installedProperties.
	 * @param installedProperties Properties to read wt.codebase.location from
	 * @param productName product name (e.g., "Tomcat")
	 * @return the logs dir or null
	 */
	final static File getLogsDirFromInstalledProperties(final Properties installedProperties, final String productName) {
		final String wtCodebaseLocation = installedProperties.getProperty("wt.codebase.location");
		if (wtCodebaseLocation != null) {
			// Expects <codebase>/WEB-INF/ieWebServerLocation.txt, read as a properties file.
			File ieWebServerLocationTxt = new File(wtCodebaseLocation, new StringBuilder("WEB-INF").append(
				File.separatorChar).append("ieWebServerLocation.txt").toString());
			if (ieWebServerLocationTxt.isFile()) {
				final Properties ieWebServerLocationProps = new Properties();
				try {
					try (
						FileInputStream fis = new FileInputStream(ieWebServerLocationTxt); 
						BufferedInputStream bis = new BufferedInputStream(fis)) {
							ieWebServerLocationProps.load(bis);
					}
				}
				catch (IOException e) {
					// A read failure is only logged, and the lookup continues with whatever
					// loaded, usually nothing, so the result is null.
					LogR.getLogger(LogsDirUtilities.class.getName()).error(
						"Exception trying to read " + ieWebServerLocationTxt, e);
				}
				// The key is per product, for example installedProduct.location.Tomcat.
				final String productLocation = ieWebServerLocationProps.getProperty("installedProduct.location." +
					productName);
				if (productLocation != null) {
					final File logsDir = new File(productLocation, "logs");
					// Only an existing directory is returned; a plain file or missing path gives
					// null.
					if (logsDir.isDirectory()) {
						return logsDir;
					}
				}
			}
		}
		return null;
	}
}
