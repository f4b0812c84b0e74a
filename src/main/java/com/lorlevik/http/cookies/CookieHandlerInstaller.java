package com.lorlevik.http.cookies;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Installs a default cookie handler, so that HttpURLConnection keeps the session cookies a server
 * sets and sends them on later requests.
 */
public final class CookieHandlerInstaller {

    private CookieHandlerInstaller() {
    }

    /**
     * Installs a {@link CookieManager} as the default cookie handler, unless one is already set.
     */
    public static synchronized void ensureHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
