package com.lorlevik.net.auth;

import java.util.ListResourceBundle;

/**
 * Base (English) texts of the login dialogs of NetAuthenticator and FormBasedLogin. Keys 13 and 15
 * are mnemonics (their first character is used).
 */
public class authResource extends ListResourceBundle {
    static final Object[][] contents = {
        {"0", "Please enter your user name and password."},
        {"1", "User name:"},
        {"2", "Host:"},
        {"3", "Password:"},
        {"4", "Prompt:"},
        {"11", "Authentication Required"},
        {"12", "OK"},
        {"13", "O"},
        {"14", "Cancel"},
        {"15", "C"},
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
