package com.lorlevik.fba;

import com.lorlevik.http.cookies.CookieHandlerInstaller;
import com.lorlevik.net.auth.NetAuthenticator;
import com.lorlevik.net.auth.NetAuthenticatorInstaller;
import com.lorlevik.net.auth.authResource;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utilities, and infrastructure, for performing form-based authentication.
 *
 * <p>This class supports both browser-based and non-browser-based authentication.
 * Browser-based login is used when it is enabled on the server and an applet
 * can be found; otherwise a login dialog is shown for the user to enter the
 * credentials, which are then posted to the server's login form.
 *
 * <p>The form submission itself is done by a {@linkplain Handler form submission
 * handler}, which can be supplied through the service loader mechanism.
 */
public final class FormBasedLogin {

    /**
     * Name of the server property that controls whether form-based authentication
     * is enabled.
     */
    public static final String FORM_AUTH_ENABLED_PROPERTY = "wt.auth.form.enabled"; //$NON-NLS-1$

    /**
     * Name of the server property that controls whether browser-based form
     * authentication is enabled.
     */
    public static final String FORM_AUTH_BROWSER_LOGIN_ENABLED_PROPERTY
        = "wt.auth.form.browserLogin.enabled"; //$NON-NLS-1$

    /**
     * Name of the server property that points to the URL that initiates
     * browser-based login.
     */
    public static final String FORM_AUTH_BROWSER_LOGIN_URL_PROPERTY
        = "wt.auth.form.browserLogin.url"; //$NON-NLS-1$

    /**
     * Name of the server property that points to the URL to which to submit
     * the form-based authentication credentials.
     */
    public static final String FORM_AUTH_SUBMIT_URL_PROPERTY
        = "wt.auth.form.submitUrl"; //$NON-NLS-1$

    /**
     * String array containing property names for the four form-based
     * authentication properties.
     */
    private static final String FORM_AUTH_PROPERTIES[] = {
        FORM_AUTH_ENABLED_PROPERTY,
        FORM_AUTH_BROWSER_LOGIN_ENABLED_PROPERTY,
        FORM_AUTH_BROWSER_LOGIN_URL_PROPERTY,
        FORM_AUTH_SUBMIT_URL_PROPERTY
    };

    /**
     * Relative URL from the baseUrl passed to the
     * {@link #login(URL, String, String)} method that is the login page
     * URL when form-based authentication is being used.
     */
    public static final String LOGIN_PAGE_URL = "login/login.jsp"; //$NON-NLS-1$

    /**
     * Relative URL from the baseUrl passed to the
     * {@link #login(URL, String, String)} method that returns a special
     * HTTP response header if the user is authenticated and authorized to
     * access the URL.
     */
    public static final String FORM_AUTH_TEST_URL = "wtcore/jsp/testAuthAccess.jsp"; //$NON-NLS-1$

    /**
     * Name of the special HTTP response header of interest in
     * {@link #FORM_AUTH_TEST_URL test responses}.
     */
    public static final String TEST_HEADER_NAME = "X-PTC-Test-Header"; //$NON-NLS-1$

    /**
     * The expected value for the special HTTP response header in
     * {@link #FORM_AUTH_TEST_URL test responses}.
     */
    public static final String TEST_HEADER_VALUE
        = "PTC Test Header Expected Value"; //$NON-NLS-1$

    /**
     * Relative URL from the baseUrl passed to the
     * {@link #login(URL, String, String)} method that is the URL used
     * to discover the values of form-based authentication server properties.
     */
    private static final String PROP_PROVIDER_URL
        = "wtcore/getWtProperties.jsp"; //$NON-NLS-1$

    /**
     * Prefix added to the URL path to create a made up realm name.
     *
     * <p>The value, one would hope, is one which could not be mistaken
     * for a real realm name.
     */
    private static final String PSEUDO_REALM_PREFIX = "com.lorlevik.fba:"; //$NON-NLS-1$

    /**
     * The logger.
     */
    private static final Logger logger
        = Logger.getLogger(FormBasedLogin.class.getName());


    /**
     * Forms based login handler.
     *
     * <p>This class provides a default implementation of this
     * interface.  It can be overridden, if necessary, using the
     * service loader mechanism.
     *
     * @see #getDefaultHandler
     */
    public interface Handler {

        /**
         * Performs forms-based login.
         */
        public boolean login(URL baseUrl, String defaultUserName,
                             String defaultPassword);

    }


    /**
     * Client interface that can return credentials obtained (interactively) from
     * the user during login.
     */
    public interface CredentialSource {

        /**
         * User's name to serve as credentials.
         */
        public String getUserName();

        /**
         * User's password to serve as credentials.
         */
        public String getPassword();

    }


    /**
     * Tests to see whether we can access the server, and if necessary performs
     * forms-based authentication.
     *
     * <p>This method caches certain server properties that control forms-based
     * authentication.  This method does not detect if those properties change.
     *
     * @param  baseUrl -
     *         Base URL for the Windchill server; never null.
     * @param  defaultUserName -
     *         Default user name to supply for the basic authentication dialog
     *         or forms-based authentication login dialog.  Can be null.
     * @param  defaultPassword -
     *         Default password to supply for the basic authentication dialog
     *         or forms-based authentication login dialog.  Can be null.
     * @return {@code true} if we now have access to the server;
     *         {@code false} if we do not and we are unable (or the user is
     *         unwilling) to rectify that.
     */
    public static synchronized boolean login(URL baseUrl, String defaultUserName,
                                             String defaultPassword) {
        // Ensure subsequent http connection attempts use the cookies sent by
        // the server.
        baseUrl = normalizeURL(baseUrl);
        // Installing the handler before the properties fetch means every later request in this
        // login, including the test, form and post, shares the session cookies the server sets.
        CookieHandlerInstaller.ensureHandler();

        // Discover if forms-based authentication is enabled and learn its
        // details.
        Properties properties = getFormBasedAuthProperties(baseUrl);
        // Properties are cached only when a fetch succeeds, so after this failure the next call
        // asks the server again.
        if (null == properties) {
            logger.fine(
                "Could not obtain form-based authentication properties "  //$NON-NLS-1$
                    + "from server; so cannot attempt form-based login"); //$NON-NLS-1$
            return false;
        }
        // Only the exact string "true" enables form login; a missing property, "TRUE" or " true"
        // all count as disabled. In that case this returns true without any access test.
        if (!"true".equals(properties //$NON-NLS-1$
                .getProperty(FORM_AUTH_ENABLED_PROPERTY))) {
            logger.finer(
                "Form-based authentication not enabled on server; " //$NON-NLS-1$
                    + "will not attempt form-based login"); //$NON-NLS-1$
            return true;
        }

        // Access to the test url would have us pass immediately
        if (canAccessTestUrl(baseUrl)) {
            logger.finer(
                "Can already access test URL; will not attempt form-based " //$NON-NLS-1$
                    + "login"); //$NON-NLS-1$
            return true;
        }

        // If possible, try browser-based authentication.
        if ("true".equals( //$NON-NLS-1$
                properties.getProperty(
                    FORM_AUTH_BROWSER_LOGIN_ENABLED_PROPERTY))) {
            // Browser login needs an applet so that its context can open the login page. With the
            // option enabled but no applet found, control falls through to non-browser login.
            Applet applet = getApplet();
            if (null != applet) {
                return doBrowserLogin(applet, baseUrl, properties);
            }
        } else {
            logger.finer("Browser-based login disabled"); //$NON-NLS-1$
        }

        // Browser-based authentication will not work.  Attempt to login
        // using our own in-code logic.
        return doNonBrowserLogin(baseUrl, defaultUserName, defaultPassword);
    }

    /**
     * Tests to see whether we can access the server, and if necessary performs
     * forms-based authentication.
     *
     * <p>This method caches certain server properties that control forms-based
     * authentication.  This method does not detect if those properties change.
     *
     * @param  baseUrl -
     *         Base URL for the Windchill server; never null.
     * @return {@code true} if we now have access to the server;
     *         {@code false} if we do not and we are unable (or the user is
     *         unwilling) to rectify that.
     */
    public static boolean login(URL baseUrl) {
        // With null defaults, the credentials come from the authenticator's store or from the
        // dialog.
        return login(baseUrl, null, null);
    }


    /**
     * Performs browser-based login.
     */
    private static boolean doBrowserLogin(Applet applet, URL baseUrl,
                                          Properties properties) {
        logger.finer("Performing browser-based login"); //$NON-NLS-1$

        // The URL to which to direct the browser to perform forms-based
        // authentication.
        URL loginPageUrl = getURL(properties,
            FORM_AUTH_BROWSER_LOGIN_URL_PROPERTY);
        // getURL also returns null for a blank or malformed value, so all three cases fall back to
        // the base URL.
        if (null == loginPageUrl) {

            // Fall back to the base URL.
            loginPageUrl = baseUrl;
        }

        // Fire up the browser login dialog.
        do {
            // Pressing OK does not mean success; each OK is followed by a fresh access test, and
            // the dialog returns until that passes. Only Cancel, or closing the dialog, ends the
            // loop with false.
            if (!showBrowserLoginDialog(applet, loginPageUrl)) {
                logger.finer("User cancelled browser-based login"); //$NON-NLS-1$
                return false;
            }

        } while (!canAccessTestUrl(baseUrl));

        // Success!
        logger.finer("Form-based login succeeded"); //$NON-NLS-1$
        return true;
    }

    /**
     * Creates and shows the browser-based login dialog and waits for the user
     * to take action with it.
     *
     * @return {@code true} if the dialog was submitted via the login button;
     *         {@code false} otherwise.
     */
    private static boolean showBrowserLoginDialog(Applet applet,
                                                  final URL loginUrl) {
        logger.finest("Presenting login dialog"); //$NON-NLS-1$

        // Get back in the GUI thread and run this, and block until that is
        // done.
        final AtomicBoolean okHolder = new AtomicBoolean();
        // okHolder starts false and carries the result across threads; unless the runner sets it,
        // the call reads as cancelled.
        NetAuthenticator.invokeGuiAndWait(
            new BrowserLoginDialogRunner(applet, loginUrl, okHolder));
        return okHolder.get();
    }

    /**
     * Runnable that shows the browser-based login dialog.
     */
    private static final class BrowserLoginDialogRunner implements Runnable {

        private final Applet applet;
        private final URL loginUrl;
        private final AtomicBoolean okHolder;
        private final Locale locale;
        private final Component parentComponent;

        /**
         * Constructor.
         */
        BrowserLoginDialogRunner(Applet applet, URL loginUrl,
                                 AtomicBoolean okHolder) {
            this.applet = applet;
            this.loginUrl = loginUrl;
            this.okHolder = okHolder;
            // Locale and parent component are resolved here, on the calling thread, before the
            // runner is handed to the GUI thread; getLocale looks up the context of the current
            // thread group, which on the GUI thread could be a different one.
            locale = getLocale();
            this.parentComponent = NetAuthenticator.getParentComponent();
        }

        @Override
        public void run() {
            // Pull out resources.
            ResourceBundle authRb = ResourceBundle.getBundle(
                authResource.class.getName(), locale);
            ResourceBundle fbaRb = ResourceBundle.getBundle(
                fbaResource.class.getName(), locale);

            // Build components.
            final JPanel panel = new JPanel(new GridBagLayout());
            final NetAuthenticator.BoldTextLabel instructionLabel
                = new NetAuthenticator.BoldTextLabel(
                fbaRb.getString("3") + "  "); //$NON-NLS-1$ //$NON-NLS-2$
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(4, 0, 2, 0);
            panel.add(instructionLabel, gbc);

            // Only create the login button if there is an applet context.
            final AppletContext appletContext = applet.getAppletContext();
            // Without an applet context there is no button to open the login page, and the dialog
            // only waits for OK or Cancel.
            if (null != appletContext) {
                final JButton button = new JButton(
                    fbaRb.getString("4")); //$NON-NLS-1$
                button.addActionListener(
                    e -> appletContext.showDocument(loginUrl, "_blank")); //$NON-NLS-1$

                gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.CENTER;
                gbc.insets = new Insets(2, 0, 6, 0);
                panel.add(button, gbc);
            }

            // Create options and pane.
            final JButton okButton
                = new JButton(fbaRb.getString("5")); //$NON-NLS-1$
            final JButton cancelButton
                = new JButton(fbaRb.getString("6")); //$NON-NLS-1$
            final Object options[] = new Object[] {
                okButton, cancelButton};
            final JOptionPane optionPane = new JOptionPane();
            optionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
            optionPane.setMessage(panel);
            optionPane.setOptions(options);
            optionPane.setWantsInput(false);
            // Only a value identical to okButton counts as acceptance below; Cancel or closing the
            // window leaves any other value.
            optionPane.setValue(null);

            // Create the dialog and let the pane's action listeners close
            // and dispose of it.
            final JDialog dialog = optionPane.createDialog(parentComponent,
                                                         authRb.getString(
                "11")); //$NON-NLS-1$
            final NetAuthenticator.OptionActionListener listener
                = new NetAuthenticator.OptionActionListener(dialog, optionPane);
            okButton.addActionListener(listener);
            cancelButton.addActionListener(listener);
            dialog.setResizable(true);
            dialog.getRootPane().setDefaultButton(okButton);
            dialog.pack();
            // Set before the dialog is shown, so it cannot open behind its parent.
            setAlwaysOnTop(dialog);
            // The dialog from createDialog is modal, so this call blocks until OK, Cancel or
            // window close; dispose then releases it.
            dialog.setVisible(true);
            dialog.dispose(); // Idempotent
            okHolder.set(optionPane.getValue() == okButton);
        }
    }


    /**
     * Performs non-browser-based login.
     */
    private static boolean doNonBrowserLogin(URL baseUrl,
                                             String defaultUserName,
                                             String defaultPassword) {
        logger.finer("Performing non-browser-based login"); //$NON-NLS-1$

        // Find the authenticator's credentials for this realm, if any.  The
        // URL path is included in the realm so that each module gets its
        // own credentials.
        final String host;
        final int port;
        final String path;
        if (null != baseUrl) {
            host = baseUrl.getHost();
            port = getPort(baseUrl);
            path = baseUrl.getPath();
        } else {
            host = null;
            port = -1;
            path = null;
        }
        final String realm = PSEUDO_REALM_PREFIX + path;
        // The authenticator's store is consulted only when a default is missing. A stored password
        // is used only when a user name is known by then, whether it was passed in or found in the
        // store.
        if ((null == defaultUserName) || (null == defaultPassword)) {
            final String existingUserName[] = new String[1];
            final String existingPassword[] = new String[1];
            NetAuthenticatorInstaller.netAuthenticator.getCredentials(
                host, port, realm, existingUserName, null,
                existingPassword);
            if (null == defaultUserName) {
                defaultUserName = existingUserName[0];
            }
            if ((null != defaultUserName) && (null == defaultPassword)) {
                defaultPassword = existingPassword[0];
            }
        }

        // Attempt form-based login.
        final Handler handler = getHandler();
        // The guard avoids building the argument array when FINER is off. The password is only
        // ever logged as a mask or as null.
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER,
                "Attempting form-based login with " //$NON-NLS-1$
                    + "baseUrl={0}, defaultUserName={1}, defaultPassword={2}", //$NON-NLS-1$
                new Object[] {baseUrl, defaultUserName,
                    (null != defaultPassword) ? "********" : null}); //$NON-NLS-1$
        }
        if (!handler.login(baseUrl, defaultUserName, defaultPassword)) {
            return false;
        }

        // Remember the credentials, if it's that sort of handler.
        if (handler instanceof CredentialSource) {
            final CredentialSource credentialSource = (CredentialSource)handler;
            final String userName = credentialSource.getUserName();
            final String password = credentialSource.getPassword();
            if ((null != userName) || (null != password)) {
                NetAuthenticatorInstaller.netAuthenticator.setCredentials(
                    host, port, realm, userName, false, password);
            }
        }
        return true;
    }

    /**
     * Gets the port of the URL, using the protocol's default port for http
     * and https if none is specified.
     */
    private static int getPort(URL url) {
        final int port = url.getPort();
        if (port >= 0) {
            return port;
        }
        final String protocol = url.getProtocol();
        if ("https".equals(protocol)) { //$NON-NLS-1$
            return 443;
        }
        if ("http".equals(protocol)) { //$NON-NLS-1$
            return 80;
        }
        return port;
    }

    /**
     * Tests to see if we can access the test URL.
     *
     * @param  baseUrl -
     *         Base URL for the Windchill server; never null.
     * @return {@code true} if we now have access to the server;
     *         {@code false} if we do not.  Note that {@code true} only
     *         means the expected response header was received.
     */
    public static boolean canAccessTestUrl(URL baseUrl) {

        // Ensure there is a cookie handler in place and then attempt to
        // access the test URL.  Just a HEAD request is sufficient
        // to get the headers and status code.
        CookieHandlerInstaller.ensureHandler();
        final String testUrlStr = baseUrl.toString() + '/'
            + FORM_AUTH_TEST_URL;
        try {
            final URL testUrl = new URL(testUrlStr);
            HttpURLConnection connection
                = (HttpURLConnection)testUrl.openConnection();
            try {
                // Caching is off because the answer changes once login succeeds, so an earlier
                // response must not be reused.
                connection.setUseCaches(false);
                connection.setRequestMethod("HEAD"); //$NON-NLS-1$
                connection.connect();

                // If the HEAD request is forbidden, retry with a GET request.
                if (connection.getResponseCode()
                        == HttpURLConnection.HTTP_FORBIDDEN) {
                    connection.disconnect();
                    connection
                        = (HttpURLConnection)testUrl.openConnection();
                    connection.setUseCaches(false);
                    connection.setRequestMethod("GET"); //$NON-NLS-1$
                    connection.setRequestProperty("Accept-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
                    connection.connect();
                }

                // Access succeeded if the response carries the expected
                // test header.
                if (isAccessTestConnectionOk(connection)) {
                    logger.finer(
                        "Successfully accessed test URL"); //$NON-NLS-1$
                    return true;
                }

                // Log the details and then report that more forms
                // authentication is necessary.
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Failed to access test url"); //$NON-NLS-1$
                    logger.log(Level.FINE,
                        "HTTP response code was: {0}", connection.getResponseCode()); //$NON-NLS-1$
                    logger.log(Level.FINE,
                        "Content type was: {0}", connection.getContentType()); //$NON-NLS-1$
                }
                return false;

            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            logger.log(Level.FINE,
                "Exception occurred during attempt to access test url", e); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Gets access-test connection result.
     *
     * @param  connection -
     *         Open connection, with headers fetched, to perform form-based
     *         authentication testing on.
     * @return {@code true} if the connection is good and indicates we now
     *         should be allowed access to the server, or {@code false} if we
     *         were denied.
     */
    private static boolean isAccessTestConnectionOk(
                               URLConnection connection) {
        // This is an exact, case-sensitive match; a missing header gives null and so false.
        return TEST_HEADER_VALUE.equals(
            connection.getHeaderField(TEST_HEADER_NAME));
    }


    /**
     * Gets the appropriate handler.
     *
     * <p>Uses the standard Java service provider mechanism.
     */
    private static Handler getHandler() {
        // Only the first provider found is used. A failure while loading or creating it is logged
        // and the default handler is used instead; VirtualMachineError is rethrown so that errors
        // such as out of memory are not hidden.
        try {
            final Iterator<Handler> handlers = ServiceLoader
                .load(Handler.class).iterator();
            if (handlers.hasNext()) {
                final Handler handler = handlers.next();
                logger.log(Level.FINER, "Using handler: {0}", handler); //$NON-NLS-1$
                return handler;
            }
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable e) {
            logger.log(Level.WARNING,
                "Exception while loading form-based authentication login " //$NON-NLS-1$
                    + "handler", e); //$NON-NLS-1$
        }
        logger.finer("Using default handler"); //$NON-NLS-1$
        return getDefaultHandler();
    }


    /**
     * Gets the default handler.
     */
    public static Handler getDefaultHandler() {
        // A new instance on each call, since DefaultHandler holds per-attempt user name and
        // password state.
        return new DefaultHandler();
    }


    /**
     * Forms based login handler default implementation.
     */
    private static final class DefaultHandler
        implements Handler, CredentialSource {

        /**
         * Matcher to extract the charset parameter value from content type
         * headers.
         */
        private static final Pattern mimeCharsetPattern
            = Pattern.compile(".*;(?:.*\\W)?charset\\s*=(.*)"); //$NON-NLS-1$

        /**
         * User's locale.
         */
        private final Locale locale;

        /**
         * User name posted during a successful login attempt.
         *
         * @see Handler
         * @see CredentialSource
         */
        private String userName;

        /**
         * Password posted during a successful login attempt.
         *
         * @see Handler
         * @see CredentialSource
         */
        private String password;


        /**
         * Constructor.
         */
        DefaultHandler() {
            locale = getLocale();
        }


        // A convenient container for attributes extracted from the forms
        // input fields.
        static final class FormInputInfo {
            // Input field element attributes
            String name;
            String id;
            String type;
            String value;

            // Label associated with the input field via a label element; null
            // if there is none
            String label;

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder();
                sb.append("{name="); //$NON-NLS-1$
                sb.append(name);
                sb.append(",label="); //$NON-NLS-1$
                sb.append(label);
                sb.append(",id="); //$NON-NLS-1$
                sb.append(id);
                sb.append(",type="); //$NON-NLS-1$
                sb.append(type);
                sb.append(",value="); //$NON-NLS-1$
                sb.append(value);
                sb.append('}');
                return sb.toString();
            }

        }


        @Override
        public boolean login(URL baseUrl, String defaultUserName,
                             String defaultPassword) {
            // Cleared first so that a failed attempt never reports credentials left from an
            // earlier call through CredentialSource.
            userName = null;
            password = null;

            // Ensure there is a cookie handler installed.
            CookieHandlerInstaller.ensureHandler();

            // Learn the form-based authentication details from the server
            // before going any farther.
            Properties properties = FormBasedLogin.getFormBasedAuthProperties(baseUrl);
            if (null == properties) {
                logger.fine(
                    "Could not obtain form-based authentication properties "  //$NON-NLS-1$
                        + "from server; so cannot attempt form-based login"); //$NON-NLS-1$
                return false;
            }
            // The submit URL comes from the server property as an absolute URL and is not resolved
            // against baseUrl. If it is missing, blank or malformed, the login stops.
            final URL postUrl = getURL(properties, FORM_AUTH_SUBMIT_URL_PROPERTY);
            if (null == postUrl) {
                logger.fine(
                    "Server did not provide a valid URL for the "  //$NON-NLS-1$
                        + FORM_AUTH_SUBMIT_URL_PROPERTY
                        + " property; cannot attempt form-based login"); //$NON-NLS-1$
                return false;
            }

            // Fetch the login page and extract its form inputs.
            List<FormInputInfo> loginFormDefinition = getLoginFormDefinition(
                baseUrl);
            // Null means the page could not be fetched or parsed; an empty list still goes on to
            // the dialog.
            if (null == loginFormDefinition) {
                logger.fine(
                    "No form-based login definition; cannot proceed with " //$NON-NLS-1$
                        + "form-based login attempt"); //$NON-NLS-1$
                return false;
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST,
                    "Form inputs: {0}", loginFormDefinition); //$NON-NLS-1$
            }

            // Get the interesting form input fields.
            List<FormInputInfo> visibleFormInputInfos
                = getVisibleFormInputInfos(loginFormDefinition);

            // Can attempt auto-credential-filling if we are provided
            // default user name and password values and the form just
            // has username and password inputs.
            FormInputInfo userNameFormInputInfo
                = findInputById(loginFormDefinition, "username"); //$NON-NLS-1$
            final boolean hasUserNameInput;
            if ((null != userNameFormInputInfo)
                    && (null != defaultUserName)) {
                // The default is written into the shared FormInputInfo, which is also an entry in
                // the visible list. So even when the automatic attempt below is skipped or fails,
                // the dialog opens with the user name already filled in.
                userNameFormInputInfo.value = defaultUserName;
                hasUserNameInput = true;
            } else {
                hasUserNameInput = false;
            }
            FormInputInfo passwordFormInputInfo
                = findInputById(loginFormDefinition, "password"); //$NON-NLS-1$
            final boolean hasPasswordInput;
            if ((null != passwordFormInputInfo)
                    && (null != defaultPassword)) {
                passwordFormInputInfo.value = defaultPassword;
                hasPasswordInput = true;
            } else {
                hasPasswordInput = false;
            }
            // Automatic login is tried only when both defaults are present and the page has
            // exactly two non-hidden inputs; any extra visible field has to go through the dialog.
            // If this attempt fails, the loop below still starts with failedPreviously false, so
            // the first dialog shows the normal instruction.
            if ((hasUserNameInput) && (hasPasswordInput)
                    && (visibleFormInputInfos.size() == 2)) {

                // Attempt a login with the specified credentials.
                if (postFormAndTestAccess(baseUrl, postUrl, loginFormDefinition,
                                          userNameFormInputInfo,
                                          passwordFormInputInfo)) {
                    logger.finer(
                        "Form-based login succeeded with pre-specified " //$NON-NLS-1$
                            + "credentials"); //$NON-NLS-1$
                    return true;
                }
            }

            // Keep trying until the posted credentials pass the access test
            // or the user cancels.
            for ( boolean failedPreviously = false; ; failedPreviously = true) {

                // Ask the user for the visible form inputs.
                if (!gatherFormInputs(baseUrl, visibleFormInputInfos, failedPreviously)) {
                    logger.finer("User cancelled form-based login"); //$NON-NLS-1$
                    break;
                }

                // Post the form input values and see what happens when we try
                // to access the test URL. If that succeeds we are golden.
                if (postFormAndTestAccess(baseUrl, postUrl, loginFormDefinition,
                                          userNameFormInputInfo,
                                          passwordFormInputInfo)) {
                    logger.finer("Form-based login succeeded"); //$NON-NLS-1$
                    return true;
                }
            }

            // Failure!
            return false;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public String getPassword() {
            return password;
        }


        /**
         * Posts the form input values and checks whether we can then access
         * the test URL.
         *
         * @param userNameFormInputInfo -
         *        If not null, its value is remembered as the user name on
         *        success.
         * @param passwordFormInputInfo -
         *        If not null, its value is remembered as the password on
         *        success.
         */
        private boolean postFormAndTestAccess(
                            URL baseUrl, URL postUrl,
                            List<FormInputInfo> formInputInfos,
                            FormInputInfo userNameFormInputInfo,
                            FormInputInfo passwordFormInputInfo) {

            // Build the form body.  Inputs without a name or value are
            // omitted from the form.
            final StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (FormInputInfo formInputInfo : formInputInfos) {
                if (!first) {
                    sb.append('&');
                } else {
                    first = false;
                }
                final String name = formInputInfo.name;
                final String value = formInputInfo.value;
                if ((null != name) && (null != value)) {
                    sb.append(urlEncode(name));
                    sb.append('=');
                    sb.append(urlEncode(value));
                }
            }
            final String postString = sb.toString();
            boolean result;
            try {
                // The lambda can only capture effectively final locals, so the status and test
                // result come out through one-element arrays. -1 marks a status that was never
                // read.
                final int responseCodes[] = new int [] {-1};
                final boolean accessTestConnectionOks[] = new boolean [] {false};
                try {
                    // The connection is opened inside a privileged action, so it runs with this
                    // class's permissions instead of those of every caller on the stack.
                    AccessController.doPrivileged(
                        (PrivilegedExceptionAction<Void>)() -> {
                            final HttpURLConnection connection
                                = (HttpURLConnection)postUrl.openConnection();
                            try {
                                connection.setUseCaches(false);
                                connection.setInstanceFollowRedirects(true);
                                connection.setDoOutput(true);
                                connection.setRequestMethod("POST");  //$NON-NLS-1$

                                // Send a Referer header pointing at the test URL.
                                connection.setRequestProperty("Accept-Encoding", "gzip");  //$NON-NLS-1$//$NON-NLS-2$
                                connection.setRequestProperty("Referer", //$NON-NLS-1$
                                                              baseUrl.toString() + '/'
                                                                  + FORM_AUTH_TEST_URL);
                                connection.setRequestProperty("Content-Type", //$NON-NLS-1$
                                    "application/x-www-form-urlencoded; charset=UTF-8");  //$NON-NLS-1$
                                connection.connect();
                                try (OutputStream os
                                        = connection.getOutputStream()) {
                                    // The bytes are UTF-8 to match the charset declared in the
                                    // Content-Type header.
                                    os.write(postString.getBytes("UTF-8")); //$NON-NLS-1$
                                }
                                logger.log(Level
                                    .FINER,
                                           "Posted credentials to form-based login URL"); //$NON-NLS-1$

                                // Response must be a valid one.
                                try {
                                    responseCodes[0] = connection.getResponseCode();
                                    accessTestConnectionOks[0] = isAccessTestConnectionOk(connection);
                                } catch (RuntimeException e) {
                                    logger.log(Level.WARNING,
                                               "Could not get response status or headers",  //$NON-NLS-1$
                                               e);
                                }
                            } finally {
                                connection.disconnect();
                            }
                            return null;
                        });
                } catch (PrivilegedActionException e) {
                    throw (IOException)e.getCause();
                }
                final int responseCode = responseCodes[0];
                // Any final status of 300 or above fails without probing the test URL. A 3xx
                // therefore only gets here when a redirect was not followed.
                if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    logger.log(Level.WARNING,
                        "Received error code when posting credentials to " //$NON-NLS-1$
                            + "form based authentication URL: {0}",  //$NON-NLS-1$
                        responseCode);
                    return false;
                }

                // Succeed if the post response itself passed the access test,
                // otherwise try the test URL.
                final boolean accessTestConnectionOk = accessTestConnectionOks[0];
                // The post response is accepted on its own when it carries the test header; only
                // if it does not is a separate request made to the test URL.
                result = (accessTestConnectionOk || canAccessTestUrl(baseUrl));

            } catch (Exception e) {
                logger.log(Level.WARNING,
                    "Failed to post credentials to form based authentication URL",  //$NON-NLS-1$
                    e);
                result = false;
            }

            // On success, remember the posted credentials.
            if (result) {
                if (null != userNameFormInputInfo) {
                    userName = userNameFormInputInfo.value;
                }
                if (null != passwordFormInputInfo) {
                    password = passwordFormInputInfo.value;
                }
            }
            return result;

        }


        /**
         * Asks the user for the form inputs they want to fill in, if any.
         */
        private boolean gatherFormInputs(URL baseUrl,
                                         List<FormInputInfo> formInputInfos,
                                         boolean failedPreviously) {
            logger.finest("Presenting login dialog"); //$NON-NLS-1$

            // Get back in the GUI thread and run this, and block until that is
            // done.
            final AtomicBoolean okHolder = new AtomicBoolean();
            NetAuthenticator.invokeGuiAndWait(
                new CredentialGatherer(baseUrl, formInputInfos,
                    failedPreviously, locale, okHolder));
            return okHolder.get();
        }

        /**
         * Solicits the credentials from the user.
         */
        private static final class CredentialGatherer
            implements Runnable {

            final Component parentComponent
                = NetAuthenticator.getParentComponent();
            final URL baseUrl;
            final List<FormInputInfo> visibleFormInputInfos;
            final boolean failedPreviously;
            final Locale locale;
            final AtomicBoolean okHolder;

            /**
             * Constructor.
             */
            CredentialGatherer(URL baseUrl,
                               List<FormInputInfo> visibleFormInputInfos,
                               boolean failedPreviously,
                               Locale locale,
                               AtomicBoolean okHolder) {
                this.baseUrl = baseUrl;
                this.visibleFormInputInfos = visibleFormInputInfos;
                this.failedPreviously = failedPreviously;
                this.locale = locale;
                this.okHolder = okHolder;
            }

            @Override
            public void run() {
                // Pull out resources.
                ResourceBundle authRb = ResourceBundle.getBundle(
                    authResource.class.getName(), locale);
                ResourceBundle fbaRb = ResourceBundle.getBundle(
                    fbaResource.class.getName(), locale);

                // Build components.
                final JPanel panel = new JPanel(new GridBagLayout());
                final NetAuthenticator.BoldTextLabel instructionLabel
                    = new NetAuthenticator.BoldTextLabel(
                    fbaRb.getString(
                        failedPreviously ? "7" //$NON-NLS-1$
                            : "0")); //$NON-NLS-1$
                if (failedPreviously) {
                    // Red marks the prompt shown after a failed post.
                    instructionLabel.setForeground(Color.RED);
                }
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.insets = new Insets(4, 0, 6, 0);
                panel.add(instructionLabel, gbc);
                final NetAuthenticator.PlainTextLabel hostLabelLabel
                    = new NetAuthenticator.PlainTextLabel(
                    authRb.getString("2")); //$NON-NLS-1$
                gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(2, 10, 2, 0);
                panel.add(hostLabelLabel, gbc);
                final NetAuthenticator.PlainTextLabel hostLabel
                    = new NetAuthenticator.PlainTextLabel(
                    baseUrl.getHost()
                        + ':' + getPort(baseUrl));
                gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.insets = new Insets(2, 15, 2, 0);
                panel.add(hostLabel, gbc);
                final NetAuthenticator.PlainTextLabel moduleLabelLabel
                    = new NetAuthenticator.PlainTextLabel(
                    fbaRb.getString("1")); //$NON-NLS-1$
                gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(2, 10, 2, 0);
                panel.add(moduleLabelLabel, gbc);
                final NetAuthenticator.PlainTextLabel moduleLabel
                    = new NetAuthenticator.PlainTextLabel(
                    baseUrl.getPath());
                gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.insets = new Insets(2, 15, 2, 0);
                panel.add(moduleLabel, gbc);
                final NetAuthenticator.PlainTextLabel promptLabelLabel
                    = new NetAuthenticator.PlainTextLabel(
                    authRb.getString("4")); //$NON-NLS-1$
                gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(2, 10, 2, 0);
                panel.add(promptLabelLabel, gbc);
                final NetAuthenticator.PlainTextLabel promptLabel
                    = new NetAuthenticator.PlainTextLabel(
                    fbaRb.getString("2")); //$NON-NLS-1$
                gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.insets = new Insets(2, 15, 2, 0);
                panel.add(promptLabel, gbc);
                // The map is sized so that it never rehashes; for two inputs at 0.75, the initial
                // capacity is (int)(2 / 0.75) + 1 = 3. Keys are FormInputInfo instances, which
                // compare by identity.
                final Map<FormInputInfo, JTextField> formInputInfoTextFieldMap
                    = newHashMap(visibleFormInputInfos.size(), 0.75F);
                JTextField initialFocusTextField = null;
                boolean first = true;
                // Only the first row gets the smaller top inset of 3; later rows use 7.
                for (FormInputInfo formInputInfo : visibleFormInputInfos) {
                    final int inset;
                    if (first) {
                        first = false;
                        inset = 3;
                    } else {
                        inset = 7;
                    }
                    final JTextField textField;
                    // Inputs of type "password" get a masking field; all others get a plain text
                    // field.
                    if ("password".equals(formInputInfo.type)) { //$NON-NLS-1$
                        textField = new JPasswordField();
                    } else {
                        textField = new JTextField();
                    }
                    textField.setColumns(20);
                    final String value = formInputInfo.value;
                    // Initial focus goes to the first field with no value. If every field is
                    // filled, the last field gets focus instead; with a prefilled user name and
                    // empty password, that is the password field.
                    if ((null != value) && (value.length() > 0)) {
                        textField.setText(value);
                    } else if (null == initialFocusTextField) {
                        initialFocusTextField = textField;
                    }
                    final NetAuthenticator.BoldTextLabel label
                        = new NetAuthenticator.BoldTextLabel(formInputInfo.label);
                    label.setLabelFor(textField);
                    gbc = new GridBagConstraints();
                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.insets = new Insets(inset, 0, 3, 0);
                    panel.add(label, gbc);
                    gbc = new GridBagConstraints();
                    gbc.gridwidth = GridBagConstraints.REMAINDER;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.weightx = 1.0;
                    gbc.insets = new Insets(inset, 15, 3, 0);
                    panel.add(textField, gbc);
                    formInputInfoTextFieldMap.put(formInputInfo, textField);
                }
                if ((null == initialFocusTextField)
                        && !visibleFormInputInfos.isEmpty()) {
                    initialFocusTextField = formInputInfoTextFieldMap.get(
                        visibleFormInputInfos.get(visibleFormInputInfos.size() - 1));
                }

                // Create options and pane.
                final JButton okButton = new JButton(
                    authRb.getString("12")); //$NON-NLS-1$
                NetAuthenticator.setMnemonic(okButton,
                    authRb.getString("13")); //$NON-NLS-1$
                final JButton cancelButton = new JButton(
                    authRb.getString("14")); //$NON-NLS-1$
                NetAuthenticator.setMnemonic(cancelButton,
                    authRb.getString("15")); //$NON-NLS-1$
                final Object options[] = new Object[] {
                    okButton, cancelButton};
                final JOptionPane optionPane = new JOptionPane();
                optionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
                optionPane.setMessage(panel);
                optionPane.setOptions(options);
                optionPane.setWantsInput(false);
                optionPane.setValue(null);

                // Create the dialog and let the pane's action listeners close
                // and dispose of it.
                final JDialog dialog = optionPane.createDialog(parentComponent,
                                                             authRb.getString(
                    "11")); //$NON-NLS-1$
                final NetAuthenticator.OptionActionListener listener
                    = new NetAuthenticator.OptionActionListener(dialog, optionPane);
                okButton.addActionListener(listener);
                cancelButton.addActionListener(listener);
                dialog.setResizable(true);
                dialog.getRootPane().setDefaultButton(okButton);
                dialog.pack();
                setAlwaysOnTop(dialog);
                if (null != initialFocusTextField) {
                    initialFocusTextField.requestFocusInWindow();
                }
                dialog.setVisible(true);
                dialog.dispose(); // Idempotent
                // The OK branch writes the text back into the same FormInputInfo objects that the
                // full login form definition holds, so the next post sends what was typed. Cancel
                // leaves the values as they were.
                final boolean ok = (optionPane.getValue() == okButton);
                if (ok) {
                    visibleFormInputInfos.forEach(formInputInfo -> {
                                                      formInputInfo.value = formInputInfoTextFieldMap.get(formInputInfo).getText();
                                                  });
                    okHolder.set(true);
                } else {
                    okHolder.set(false);
                }
            }

            /**
             * Creates a new hash map using the specified capacity and load
             * factor.
             *
             * @param  size -
             *         Minimum capacity (as measured by number of entries).
             * @param  loadFactor -
             *         Maximum desired load factor to allow in the map.
             * @return new hash map with the specified characteristics.
             */
            private static <K, V> HashMap<K, V> newHashMap(int size,
                                                           float loadFactor) {
                return new HashMap<>(
                    getInitialHashCapacity(size, loadFactor), loadFactor);
            }

            /**
             * Gets the desired initial hash capacity.
             *
             * <p>The returned value suffices to keep the map load factor at
             * or below the maximum from the start so that no rehash is
             * required.
             *
             * @param size
             *        Minimum capacity (as measured by number of entries).
             * @param loadFactor
             *        Maximum desired load factor to allow in the map.
             * @return Desired initial hash map capacity.
             */
            private static int getInitialHashCapacity(int size,
                                                      float loadFactor) {
                // Example: size 2 at 0.75 gives 3; size 0 gives 1. The +1 covers the fraction lost
                // to truncation.
                return (int)(size / loadFactor) + 1;
            }

        }

        /**
         * Finds the input having the specified ID attribute.
         */
        private static FormInputInfo findInputById(
                                         List<FormInputInfo> formInputInfos,
                                         String id) {
            // The first input with the given id wins. Inputs without an id never match, since
            // id.equals(null) is false.
            for (FormInputInfo formInputInfo : formInputInfos) {
                if (id.equals(formInputInfo.id)) {
                    return formInputInfo;
                }
            }
            return null;
        }

        /**
         * Gets the form inputs that are of interest, which is all except the
         * hidden inputs.
         */
        private static List<FormInputInfo> getVisibleFormInputInfos(
                                               List<FormInputInfo> formInputInfos) {

            // Collect all the non-hidden form inputs.
            final ArrayList<FormInputInfo> result
                = new ArrayList<FormInputInfo>(formInputInfos.size());
            // Type is never null here, because only text, password and hidden inputs are
            // collected; what remains is the text and password inputs, in page order.
            formInputInfos.stream()
                .filter(formInputInfo -> !"hidden".equals(formInputInfo.type)) //$NON-NLS-1$
                .forEach(formInputInfo -> result.add(formInputInfo));
            return result;
        }

        /**
         * Gets the form inputs for the authentication challenge form.
         */
        private List<FormInputInfo> getLoginFormDefinition(URL baseUrl) {

            // Create a connection and fetch the login form definition.
            final String loginUrlStr = baseUrl.toString() + '/'
                + LOGIN_PAGE_URL;
            try {
                final URLConnection urlConnection
                    = new URL(loginUrlStr).openConnection();
                urlConnection.setRequestProperty("Accept-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
                // Sent so the server can return the login page, and its labels, in the user's
                // language.
                setAcceptLanguageHeader(urlConnection);
                urlConnection.connect();
                // The body is unzipped only when the server declares gzip content encoding;
                // otherwise it is just buffered.
                try (InputStream is = urlConnection.getInputStream();
                     InputStream bis = "gzip".equals( //$NON-NLS-1$
                                           urlConnection.getContentEncoding())
                                       ? new GZIPInputStream(is, 8192)
                                       : new BufferedInputStream(is)) {
                    // With a null charset the XML reader uses its own encoding detection on the
                    // stream.
                    return getLoginFormDefinition(bis, getContentCharset(urlConnection));
                }
            } catch (Exception e) {
                logger.log(Level.WARNING,
                    "Exception attempting to retrieve login form definition", //$NON-NLS-1$
                    e);
                return null;
            }
        }

        /**
         * Gets content charset.
         *
         * @param  urlConnection -
         *         Connection from which to get the charset, if it has one.
         * @return Charset from the MIME type aspect of the connection content
         *         type header if there is one and it names a valid character
         *         set, or {@code null} if a character set could not be
         *         determined.
         */
        private static String getContentCharset(
                                  URLConnection urlConnection) {
            final String contentType = urlConnection.getContentType();
            if (null == contentType) {
                return null;
            }
            // The pattern needs a ';' before "charset", and group 1 is everything after '=' to the
            // end of the header. For example, "text/html; charset=ISO-8859-1" gives "ISO-8859-1".
            final Matcher matcher = mimeCharsetPattern.matcher(contentType);
            if (!matcher.matches()) {
                return null;
            }
            final String charset = matcher.group(1);
            try {
                // The name is tried as given first, then in upper case, and null is returned if
                // neither form is supported.
                Charset.forName(charset);
                return charset;
            } catch (IllegalArgumentException ignore) {
            }
            final String uppercaseCharset = charset.toUpperCase();
            try {
                Charset.forName(uppercaseCharset);
                return uppercaseCharset;
            } catch (IllegalArgumentException ignore) {
            }
            return null;
        }

        /**
         * Gets the form inputs for the authentication challenge form.
         */
        private static List<FormInputInfo> getLoginFormDefinition(
                                               InputStream urlStream,
                                               String enc) throws XMLStreamException {

            // Decode the form input definitions, and separately collect their
            // labels from the HTML.  We will correlate these centrally later
            // for the sake of simplicity of the code here.
            final List<FormInputInfo> formInputInfos = new ArrayList<>();
            final Map<String, String> labelIdLabelElementTextMap = new HashMap<>();
            final XMLInputFactory f = XMLInputFactory.newInstance();
            // Do not resolve external entities from the server's page.
            f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLStreamReader r = (null != enc)
                                      ? f.createXMLStreamReader(urlStream, enc)
                                      : f.createXMLStreamReader(urlStream);
            try (XMLStreamReaderCloser closer
                    = new XMLStreamReaderCloser(r)) {
                // Only start tags are examined, and by local name, so every label and input on the
                // page is collected no matter which form encloses it. Other elements, and the text
                // between them, are skipped.
                while (r.hasNext()) {
                    if (r.next() == XMLStreamConstants.START_ELEMENT) {
                        switch (r.getLocalName()) {
                            case "label": { //$NON-NLS-1$
                                // getElementText moves the reader to the label's end tag and
                                // expects text-only content. A later label with the same "for"
                                // value replaces an earlier one.
                                labelIdLabelElementTextMap.put(
                                    r.getAttributeValue(null, "for"), //$NON-NLS-1$
                                    r.getElementText());
                            }
                            break;

                            case "input": { //$NON-NLS-1$
                                final String type = Objects.toString(
                                    r.getAttributeValue(null, "type"), "text"); //$NON-NLS-1$ //$NON-NLS-2$
                                // Only text, password and hidden inputs are kept. Other types,
                                // such as submit or checkbox, are neither shown nor posted.
                                switch (type) {
                                    case "text": //$NON-NLS-1$

                                    case "password": //$NON-NLS-1$

                                    case "hidden": { //$NON-NLS-1$
                                        final FormInputInfo formInputInfo
                                            = new FormInputInfo();
                                        formInputInfo.name = r
                                            .getAttributeValue(null,
                                                               "name"); //$NON-NLS-1$
                                        formInputInfo.id = r.getAttributeValue(
                                            null, "id"); //$NON-NLS-1$
                                        formInputInfo.type = type;
                                        formInputInfo.value = r
                                            .getAttributeValue(null,
                                                               "value"); //$NON-NLS-1$
                                        formInputInfos.add(formInputInfo);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Match up the form input information with the HTML
            // label text.
            formInputInfos.forEach(formInputInfo -> {
                                       // Labels are matched after the whole page is read, so a
                                       // label may come before or after its input. An input with
                                       // no id, or no label pointing at its id, gets a null label.
                                       formInputInfo.label = labelIdLabelElementTextMap.get(formInputInfo.id);
                                   });
            return formInputInfos;
        }


        /**
         * Wrapper so that AutoCloseable can be used to close the stream
         * reader.
         */
        private static final class XMLStreamReaderCloser
            implements AutoCloseable {

            private final XMLStreamReader xmlStreamReader;

            /**
             * Constructor.
             */
            XMLStreamReaderCloser(XMLStreamReader xmlStreamReader) {
                this.xmlStreamReader = xmlStreamReader;
            }

            @Override
            public void close() throws XMLStreamException {
                // Closing the XMLStreamReader does not close the stream beneath it; the caller's
                // try-with-resources does that.
                xmlStreamReader.close();
            }

        }


        /**
         * Adds the Accept-Language header to this URL connection.  This ensures
         * the server knows what natural language and locale the user is running
         * with.
         */
        private void setAcceptLanguageHeader(
                         URLConnection urlConnection) {
            // Only set the header when there is a non-empty locale.
            if (null != locale) {
                // For example, Locale en_US gives "en-us". A locale whose string is empty, such as
                // Locale.ROOT, sends no header.
                final String localeString = locale.toString();
                if (localeString.length() > 0) {
                    urlConnection.setRequestProperty("Accept-Language", //$NON-NLS-1$
                                                     localeString.replace('_', '-').toLowerCase());
                }
            }
        }

    }

    /**
     * Gets the context class loader in a safe, secure compatible fashion.
     *
     * @return Context class loader if the {@code getContextClassLoader()}
     *         call is allowed by the security manager, otherwise null (which
     *         some may interpret as "use the system classloader").
     */
    private static ClassLoader getContextClassLoader() {
        try {
            // If the security manager refuses, null is returned and the caller falls back to
            // Class.forName.
            return AccessController.doPrivileged((PrivilegedAction<ClassLoader>)() -> {
                                                     return Thread.currentThread()
                                                         .getContextClassLoader();
                                                 });
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Gets the applet of the current context, or the applet enclosing the
     * parent component.
     *
     * @return Applet instance, or null if none is found.
     */
    private static Applet getApplet() {
        // WTContext is reached by reflection, so this class does not need it at compile time. If
        // it cannot be loaded or called, the result is null and the parent applet is searched
        // instead.
        final Applet applet = callNoArgWTContextMethod("getApplet"); //$NON-NLS-1$
        if (null != applet) {
            return applet;
        }

        // No applet found in the context; fall back to the applet enclosing
        // the parent component.
        return findParentApplet(NetAuthenticator.getParentComponent());
    }

    /**
     * Finds the applet that owns the specified component.
     *
     * @param  component -
     *         The component from which to start searching.
     * @return Applet or null if the component has no linear parentage back to
     *         an applet.
     */
    private static Applet findParentApplet(Component component) {
        Component c = component;
        while (null != c) {
            if (c instanceof Applet) {
                return (Applet)c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Gets the relevant locale for this applet context.
     * <p>
     * The context locale is used if one can be found.  Otherwise the locale
     * of the parent component is used.
     *
     * @return Locale, never null (Locale.getDefault() is consulted if all else
     *         fails).
     */
    private static Locale getLocale() {
        Locale locale = (Locale)callNoArgWTContextMethod("getLocale"); //$NON-NLS-1$
        if (null != locale) {
            return locale;
        }

        // Try to get the locale from the parent component.
        final Component parentComponent
            = NetAuthenticator.getParentComponent();
        if (null != parentComponent) {
            try {
                // getLocale throws IllegalComponentStateException when the component has no locale
                // of its own and no parent to inherit one from.
                locale = parentComponent.getLocale();
            } catch (IllegalComponentStateException ignore) {

                // Fall back to the default locale.
            }
        }
        return (null != locale) ? locale : Locale.getDefault();
    }

    /**
     * Calls a method on the current WTContext and returns its value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T callNoArgWTContextMethod(String methodName) {
        try {
            final ClassLoader classLoader = getContextClassLoader();
            final Class<?> wtcontextClass = (null != classLoader)
                                            ? classLoader.loadClass("wt.util.WTContext") //$NON-NLS-1$
                                            : Class.forName("wt.util.WTContext"); //$NON-NLS-1$
            final Object currentThreadGroup = wtcontextClass
                .getMethod("currentThreadGroup").invoke(null); //$NON-NLS-1$
            final Object wtcontext
                = wtcontextClass.getMethod("findContext", ThreadGroup.class) //$NON-NLS-1$
                .invoke(null, currentThreadGroup);
            // With no context for the current thread group, null is returned.
            if (null != wtcontext) {
                return (T)wtcontextClass.getMethod(methodName).invoke(wtcontext);
            }
        } catch (Throwable e) {
            NetAuthenticator.unwrapAndRethrowVirtualMachineErrors(e);
        }
        return null;
    }

    /**
     * Gets a URL-valued property.
     */
    private static URL getURL(Properties properties, String name) {
        final String urlStr = properties.getProperty(name);
        if (null == urlStr) {
            return null;
        }
        // Surrounding whitespace is ignored and a blank value counts as absent; a malformed value
        // is logged and treated as absent.
        final String trimmedUrlStr = urlStr.trim();
        if (trimmedUrlStr.length() == 0) {
            return null;
        }
        try {
            return new URL(trimmedUrlStr);
        } catch (MalformedURLException e) {
            logger.log(Level.WARNING,
                "Malformed URL for " + name, e);  //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Sets the dialog to be always on top now and in the future.
     * <p>
     * A dialog that does not take focus away from its creator when it pops up
     * can end up being hidden behind its parent.  Setting it to always on top
     * avoids that.  Use of this method yields a single call to
     * {@link java.awt.Window#setAlwaysOnTop} that is properly wrapped in a
     * privileged action.
     *
     * @param dialog
     *            The dialog to be forced to be always on top.
     * @throws NullPointerException
     *             The dialog was null.
     */
    private static void setAlwaysOnTop(final JDialog dialog) {
        try {
            // A SecurityException only leaves the dialog without always-on-top.
            AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
                                              dialog.setAlwaysOnTop(true);
                                              return null;
                                          });
        } catch (SecurityException e) {
            logger.log(Level.FINER,
                "Security manager disallowed setting dialog to always be on top",  //$NON-NLS-1$
                e);
        }
    }

    /**
     * Removes a trailing '/' from the base URL, if it has one.
     */
    private static URL normalizeURL(URL baseUrl) {
        if (null == baseUrl) {
            return baseUrl;
        }

        // Keep base URLs without a trailing '/', so that relative URLs can
        // be appended with a '/' and the cache is keyed consistently.
        final String baseUrlStr = baseUrl.toString();
        if (!baseUrlStr.endsWith("/")) { //$NON-NLS-1$
            return baseUrl;
        }
        try {
            return new URL(baseUrlStr.substring(0,
                                                baseUrlStr.length() - 1));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected exception", e); //$NON-NLS-1$
        }
        return baseUrl;
    }

    /**
     * Cache of form-based authentication server properties, keyed by
     * base URL.
     */
    private static final ConcurrentHashMap<String, Properties> propertiesCache
        = new ConcurrentHashMap<>(0);

    /**
     * Fetches the forms authentication properties pertinent to this URL.
     */
    private static Properties getFormBasedAuthProperties(URL baseUrl) {

        // Look in cache first.
        final String baseUrlString = baseUrl.toString();
        // Only successful fetches are cached and entries are never removed, so later changes to
        // the server's properties go unseen until restart.
        Properties properties = propertiesCache.get(baseUrlString);
        if (null != properties) {
            return properties;
        }

        // That failed.  Attempt to fetch these values from the server.
        properties = getServerProperties(baseUrl, FORM_AUTH_PROPERTIES);
        if (null != properties) {
            propertiesCache.put(baseUrlString, properties);
            return properties;
        }
        return null;
    }

    /**
     * Gets server properties, if such a service is enabled.
     *
     * @param  baseUrl -
     *         Base URL; never null.
     * @param  propertyNames -
     *         The names of any Windchill property values of interest.
     * @return Any Windchill property values that are currently defined on
     *         the server, or null if they could not be obtained.
     */
    private static Properties getServerProperties(URL baseUrl,
                                                  String... propertyNames) {
        final String baseUrlStr = baseUrl.toString();
        String serverPropertiesUrlStr = baseUrlStr + '/'
            + PROP_PROVIDER_URL;
        final String postBodyString;
        // Each name becomes "prop=<encoded name>" joined by '&', for example
        // "prop=wt.auth.form.enabled&prop=wt.auth.form.submitUrl". A GET query string is used
        // while the full URL stays under 2047 characters; otherwise the names are posted.
        if ((null != propertyNames) && (propertyNames.length > 0)) {

            // Build the set of names to retrieve.
            final StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String s : propertyNames) {
                if (first) {
                    first = false;
                } else {
                    sb.append('&');
                }
                sb.append("prop="); //$NON-NLS-1$
                sb.append(urlEncode(s));
            }

            // Use a GET query string if the URL stays short enough, otherwise
            // post the names.
            if (serverPropertiesUrlStr.length() + sb.length()
                    < 2047) {
                postBodyString = null;
                serverPropertiesUrlStr += '?' + sb.toString();
            } else {
                postBodyString = sb.toString();
            }
        } else {
            postBodyString = null;
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection)
                new URL(serverPropertiesUrlStr).openConnection();
            // Output mode and method must be set before connect; the body is written after it.
            if (null != postBodyString) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST"); //$NON-NLS-1$
                connection.setRequestProperty("Content-Type", //$NON-NLS-1$
                    "application/x-www-form-urlencoded; charset=UTF-8"); //$NON-NLS-1$
            }
            connection.setRequestProperty("Accept-Encoding", //$NON-NLS-1$
                                          "gzip"); //$NON-NLS-1$
            connection.connect();
            if (null != postBodyString) {
                try (OutputStream outputStream
                        = connection.getOutputStream()) {
                    outputStream.write(postBodyString.getBytes("UTF-8")); //$NON-NLS-1$
                }
            }
            // The reply is read as Properties text in UTF-8 through a Reader. A property the
            // server leaves out is simply absent.
            try (InputStream inputStream = connection.getInputStream();
                 InputStream gzipStream = "gzip".equals( //$NON-NLS-1$
                                              connection.getContentEncoding())
                                          ? new GZIPInputStream(
                                          inputStream,
                                          8192)
                                          : new BufferedInputStream(inputStream);
                 Reader reader = new InputStreamReader(gzipStream,
                                                       "UTF-8")) { //$NON-NLS-1$
                final Properties properties = new Properties();
                properties.load(reader);
                return properties;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,
                "Failed to get server properties", e);   //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Percent encodes a string.
     *
     * @return Encoded string.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new RuntimeException(
                "Java specification violation: UTF-8 encoding unsupported!", e); //$NON-NLS-1$
        }
    }

}
