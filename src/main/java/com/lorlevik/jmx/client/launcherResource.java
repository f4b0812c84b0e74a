/*
 * Supplies the English text for the launcher's usage message, dialog labels and error message as a
 * ListResourceBundle. ResourceBundle looks up each text by its key in the contents table, and a
 * locale-specific bundle with the same base name that lacks a key falls back to this table.
 */
package com.lorlevik.jmx.client;

import java.util.ListResourceBundle;

/**
 * Base (English) texts of the command line usage (Main) and of the launcher dialog
 * (ConsoleLauncher). Keys are the strings "0" to "20".
 */
public class launcherResource extends ListResourceBundle {
    /**
     * Each row is a key and its text, and the keys are numbers written as strings. A null key or
     * value makes loading the bundle throw a NullPointerException.
     */
    static final Object[][] contents = {
        {"0", "Usage: java com.lorlevik.jmx.client.Main [options]"},
        {"1", "Options:"},
        {"2", "Launch the JMX console directly instead of showing the launcher dialog; requires -webapp, -jmxhost and -jmxport"},
        {"3", "URL of the web application hosting the JMX proxy servlet, e.g. http://host:8080/Windchill"},
        {"4", "Host of the target JMX (RMI) connector"},
        {"5", "Port of the target JMX (RMI) registry"},
        {"6", "Name of the JMX proxy servlet (default: JmxProxyServlet)"},
        {"7", "JMX console command to run (default: jvisualvm); an empty value prints the JMX service URL instead"},
        {"8", "Print this usage information"},
        {"9", "Launch JMX Console"},
        {"10", "Web application URL:"},
        {"11", "Proxy servlet:"},
        {"12", "JMX host:"},
        {"13", "JMX port:"},
        {"14", "Console command:"},
        {"15", "JMX service URL:"},
        {"16", "OK"},
        {"17", "Cancel"},
        {"18", "Could not launch the JMX console"},
        {"19", "Pipe the standard input and output of the console to this process; written -pipeio=true"},
        {"20", "Pipe standard input and output"},
    };

    @Override
    public Object[][] getContents() {
        // Returns the shared array itself rather than a copy, so changing its rows changes the
        // text for every user of this bundle.
        return contents;
    }
}
