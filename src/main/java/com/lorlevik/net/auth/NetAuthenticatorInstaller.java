package com.lorlevik.net.auth;

import java.net.Authenticator;

/**
 * Installs the shared {@link NetAuthenticator} as the default authenticator of this VM.
 */
public final class NetAuthenticatorInstaller {

    /** The authenticator installed by {@link #install()}; its credential store is shared. */
    public static final NetAuthenticator netAuthenticator = new NetAuthenticator();

    private NetAuthenticatorInstaller() {
    }

    /**
     * Makes {@link #netAuthenticator} the default authenticator.
     */
    public static synchronized void install() {
        Authenticator.setDefault(netAuthenticator);
    }
}
