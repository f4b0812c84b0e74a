package com.lorlevik.jmx.client;

import java.util.ListResourceBundle;

/**
 * Base (English) messages of HttpJmxConnector. Keys are the strings "0" to "8"; {0} is filled by
 * MessageFormat with apostrophes kept as they are.
 */
public class clientResource extends ListResourceBundle {
    static final Object[][] contents = {
        {"0", "The JMX connector {0} is closed"},
        {"1", "Connection opened"},
        {"2", "Could not read the server response: a class was not found"},
        {"3", "The server lost the connection {0}"},
        {"4", "Unexpected HTTP response code: {0}"},
        {"5", "Connection failed"},
        {"6", "Connection closed"},
        {"7", "At least {0} notifications have been lost"},
        {"8", "An unknown number of notifications may have been lost"},
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
