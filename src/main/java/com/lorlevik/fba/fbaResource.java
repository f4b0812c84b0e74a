package com.lorlevik.fba;

import java.util.ListResourceBundle;

/**
 * Base (English) texts of the form-based login dialogs of FormBasedLogin. Keys are the strings
 * "0" to "7".
 */
public class fbaResource extends ListResourceBundle {
    static final Object[][] contents = {
        {"0", "Please log in to access the server."},
        {"1", "Module:"},
        {"2", "Form-based login"},
        {"3", "Please log in to the server in your browser, then press OK."},
        {"4", "Open login page"},
        {"5", "OK"},
        {"6", "Cancel"},
        {"7", "Login failed. Please try again."},
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
