/*
 * Implements a JMX client connector that reaches a remote MBean server by POSTing Java-serialized
 * requests over HTTP and reading serialized replies. The constructor derives a connect URL and a
 * call URL from the service URL. connect() sends a "connect" call whose reply supplies the key and
 * id that every later call carries, marks the connector connected, and may start a daemon thread
 * that long-polls for notifications. MBean operations go through an inner MBeanServerConnection
 * that funnels each call into remoteCall and rethrows server-side exceptions as their declared JMX
 * types. Local notification listeners live in a per-MBean map keyed by numeric ids and guarded by
 * a lock; the server only learns the ids, and fetched notifications are routed back by id.
 */
package com.lorlevik.jmx.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.activation.UnsupportedDataTypeException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * A JMX connector that uses a stateful HTTP/Serialization protocol.
 * <p>
 * Compatible with server implementations supporting the protocol of version 1 or later.
 */
public final class HttpJmxConnector implements JMXConnector {

    /** Logger */
    private static final Logger logger = Logger.getLogger(HttpJmxConnector.class.getName());

    /** Resources */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(clientResource.class.getName());

    /** The version of the client-side protocol */
    private static final Integer CLIENT_VERSION = 2;

    /**
     * Name of the MBean server delegate. It is the MBean on which the unregistration listener is
     * registered, and adding a listener to it never triggers that registration. It is assigned
     * once, in the static block below.
     */
    private static final ObjectName MBEAN_SERVER_DELEGATE_NAME;
    static {
        // Runs two optional installers reflectively, by class name. If a class is absent or its
        // method fails, the failure is only logged at FINER and class initialisation goes on, so
        // the connector works without them. Only a VirtualMachineError found at the root of the
        // failure escapes.
        try { // Install net authenticator
            final Class<?> installerClass = Class.forName("com.lorlevik.net.auth.NetAuthenticatorInstaller");
            // invoke(null) calls a static no-argument method. Reflection wraps anything that
            // method throws in InvocationTargetException, which
            // unwrapAndRethrowVirtualMachineErrors peels off before logging.
            installerClass.getMethod("install").invoke(null);
        } catch (final Throwable exception) {
            logger.log(Level.FINER, "Failed to run net authentication installer", unwrapAndRethrowVirtualMachineErrors(exception));
        }
        try { // Install cookie handler
            final Class<?> installerClass = Class.forName("com.lorlevik.http.cookies.CookieHandlerInstaller");
            installerClass.getMethod("ensureHandler").invoke(null);
        } catch (final Throwable exception) {
            logger.log(Level.FINER, "Failed to run cookie handler installer", unwrapAndRethrowVirtualMachineErrors(exception));
        }
        try { // Initialize MBEAN_SERVER_DELEGATE_NAME
            // The name is a fixed literal, but the constructor declares a checked exception. It
            // must be caught here because a static final field has to be definitely assigned on
            // every normal path out of the initializer.
            MBEAN_SERVER_DELEGATE_NAME = new ObjectName("JMImplementation:type=MBeanServerDelegate");
        } catch (final MalformedObjectNameException exception) {
            // Turning the exception into an error makes class initialisation fail loudly instead
            // of leaving the constant unassigned.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /** The JMX service URL of the connector server. */
    private final JMXServiceURL jmxServiceURL;

    /** The URL used to connect. */
    private final URL connectHttpUrl;

    /** The URL used for remote calls after connecting (the connect URL, optionally without its query). */
    private final URL callHttpUrl;

    /** Client-side environment of this JMX connector. */
    private Map<String, ?> environment;

    // --------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------

    /**
     * Constructor of this API.
     *
     * @param jmxServiceURL the URL address of the JMX connector server to be connected.
     *
     * @param environment a set of client-specified attributes that determine how the connection is made.
     * The environment parameter can be null, which is equivalent to an empty map.
     *
     * @exception NullPointerException if <code>jmxServiceURL</code> is null.
     *
     * @exception MalformedURLException if <code>jmxServiceURL</code> does not contain a valid HTTP URL.
     */
    public HttpJmxConnector(final JMXServiceURL jmxServiceURL, final Map<String, ?> environment) throws MalformedURLException {
        // Checked first, so the failure carries a message instead of surfacing later from
        // jmxServiceURL.toString().
        if (jmxServiceURL == null) {
            throw new NullPointerException("jmxServiceURL cannot be null");
        }
        this.jmxServiceURL = jmxServiceURL;
        // Create a copy of environment
        this.environment = environment != null ? new HashMap<String, Object>(environment) : new HashMap<String, Object>(0);
        // This must run after environment is assigned, because getEnvBoolean reads that field. A
        // missing key falls back to a system property, then an OS environment variable of the same
        // name, and then to the default true.
        this.fetchNotifications = getEnvBoolean("com.lorlevik.jmx.client.fetchNotifications", true);

        final String stringJmxServiceURL = jmxServiceURL.toString();
        final String stringHttpURL = stringJmxServiceURL.substring(stringJmxServiceURL.indexOf("http"));
        this.connectHttpUrl = new URL(stringHttpURL);

        final int queryMarkIndex = stringHttpURL.indexOf('?');
        if (queryMarkIndex >= 0 && getEnvBoolean("com.lorlevik.jmx.client.omitQueryAfterConnect", true)) {
            this.callHttpUrl = new URL(stringHttpURL.substring(0, queryMarkIndex));
        } else {
            this.callHttpUrl = connectHttpUrl;
        }
    }

    /**
     * Looks the key up first as a Java system property, then as an OS environment variable with
     * exactly the same name. It returns null if neither exists, or if a security manager denies
     * either read; the denial is logged at FINEST.
     */
    private static String getSystemProperty(final String key) {
        try {
            return AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run() {
                    final String propertyValue = System.getProperty(key);
                    return propertyValue != null ? propertyValue : System.getenv(key);
                }
            });
        } catch (final SecurityException exception) {
            logger.log(Level.FINEST, "Could not get system property: " + key, exception);
            return null;
        }
    }

    @Override
    public void connect() throws IOException {
        // Connects with no extra entries, so only the constructor's map, plus system properties
        // for option lookups, shapes the connection.
        connect(null);
    }

    /**
     * {@inheritDoc}
     * <p>
     * A call to this method marks the JMX connector as connected.
     * <p>
     * Connection attempt will generate the following notifications (delivered via this JMX connector):
     * <ul>
     * <li>A connection notification of type {@link JMXConnectionNotification#OPENED} if the connection attempt is successfully made</li>
     * </ul>
     * <p>
     * Once connected, the JMX connector will generate the following notifications:
     * <ul>
     * <li>A connection notification of type {@link JMXConnectionNotification#CLOSED} if the connection is successfully closed with the <code>close()</code> method</li>
     * <li>A connection notification of type {@link JMXConnectionNotification#FAILED} if the connection failed server-side</li>
     * <li>An unspecified number of connection notifications of type {@link JMXConnectionNotification#NOTIFS_LOST}</li>
     * </ul>
     *
     * @exception IOException if already closed.
     */
    @Override
    public synchronized void connect(final Map<String, ?> environment) throws IOException {
        // A repeated connect is a no-op. Being synchronized with close() and the getters, the
        // flags flip atomically with respect to them.
        if (connected) {
            return;
        }
        // Once closed or failed, the connector cannot be reopened, because nothing ever resets
        // terminated.
        if (terminated) {
            throw new IOException(formatMessage(RESOURCE.getString("0"), this));
        }
        // The constructor's map goes in first and the call's entries override it. Example:
        // constructor {a=1} and call {a=2, b=3} give {a=2, b=3}.
        final HashMap<String, Object> fullEnv = new HashMap<String, Object>(this.environment);
        if (environment != null) {
            fullEnv.putAll(environment);
        }

        // Get the classloader used to deserialize responses
        Object loader = fullEnv.get(JMXConnectorFactory.DEFAULT_CLASS_LOADER);
        // An explicit DEFAULT_CLASS_LOADER entry wins; otherwise the calling thread's context
        // loader is used, captured now, at connect time.
        if (loader == null) {
            loader = getContextClassLoader();
        }
        // A value that is not a ClassLoader, or a null context loader, removes the key and leaves
        // defaultLoader null. Response classes then resolve through ObjectInputStream's own
        // resolution only. A ClassLoader kept in fullEnv is not sent to the server, because
        // getFilteredMap drops values that cannot be serialized.
        if (loader instanceof ClassLoader) {
            fullEnv.put(JMXConnectorFactory.DEFAULT_CLASS_LOADER, loader);
            defaultLoader = (ClassLoader) loader;
        } else {
            fullEnv.remove(JMXConnectorFactory.DEFAULT_CLASS_LOADER);
            defaultLoader = null;
        }

        // Send the request to open a connection
        final Object[] result = (Object[]) remoteCall(-1, true, "connect", jmxServiceURL.toString(), getFilteredMap(fullEnv), CLIENT_VERSION);

        // Get the connection id
        connectKey = result[0];
        // The connect call goes to the connect URL with the default read timeout. It sends the
        // service URL string, the filtered environment and CLIENT_VERSION. The reply array holds
        // the opaque key that every later call passes at index 0, the connection id string at
        // index 1, and optionally the server's protocol version at index 2. A two-element reply is
        // recorded as version 1.
        connectionId = (String) result[1];
        serverVersion = (result.length > 2 ? ((Integer) result[2]) : 1);
        // The merged map replaces the stored environment only after the remote call has succeeded.
        // If the call throws, the fields and flags stay as they were and connect can be tried
        // again.
        this.environment = fullEnv;

        // Set before the OPENED notification, so a listener reacting to it can already obtain an
        // MBeanServerConnection.
        connected = true;
        sendConnectionNotification(JMXConnectionNotification.OPENED, RESOURCE.getString("1"), null);

        // Start the fetching notification thread
        if (fetchNotifications) {
            // The thread name carries the connection id. As a daemon thread it does not keep the
            // JVM alive. fetchNotifications was fixed at construction, so options passed only to
            // connect cannot turn fetching off.
            notifFetcherThread = new Thread(new NotificationFetcher(), getClass().getName() + ".notif.fetcher: " + connectionId);
            notifFetcherThread.setDaemon(true);
            notifFetcherThread.start();
        }
    }

    /**
     * Returns null when a security manager denies the read; connect then treats that as having no
     * loader.
     */
    private static ClassLoader getContextClassLoader() {
        try {
            return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                @Override
                public ClassLoader run() {
                    return Thread.currentThread().getContextClassLoader();
                }
            });
        } catch (final SecurityException exception) {
            logger.log(Level.FINEST, "Could not get context classloader", exception);
            return null;
        }
    }

    /**
     * A denial is only logged. The response is then read under the unchanged context loader,
     * though resolveClass below still tries defaultLoader first.
     */
    private static void setContextClassLoader(final ClassLoader classLoader) {
        try {
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    Thread.currentThread().setContextClassLoader(classLoader);
                    return null;
                }
            });
        } catch (final SecurityException exception) {
            logger.log(Level.FINEST, "Could not set context classloader", exception);
        }
    }

    private Object remoteCall(final String method, final Object... args) throws IOException {
        // A read timeout of -1 leaves the connection's default timeout untouched. It is used for
        // calls the server answers directly.
        return remoteCall(-1, method, args);
    }

    private Object remoteCallNoReadTimeout(final String method, final Object... args) throws IOException {
        // A read timeout of 0 disables the timeout, so the call waits for the server however long
        // it takes. This overload is used for queries, creation, attribute access and invoke.
        return remoteCall(0, method, args);
    }

    private Object remoteCall(final int readTimeout, final String method, final Object... args) throws IOException {
        // Every call except connect posts to the call URL.
        return remoteCall(readTimeout, false, method, args);
    }

    /**
     * Makes a remote call.
     *
     * @param readTimeout the read timeout in milliseconds; 0 for none, negative to keep the default.
     * @param useConnectUrl whether to post to the connect URL instead of the call URL.
     * @param method the name of the remote method to call.
     * @param args the arguments to pass to the remote method.
     * @return the return value from the remote method. May be {@code null} if the remote method returns no value or if the value returned is {@code null}.
     * @exception ConnectivityException if sending the request or reading the response status failed.
     * @exception MarshallingException if the arguments could not be serialized.
     * @exception SocketTimeoutException if the read timed out.
     * @exception HttpResponseCodeException if the response code is not 200.
     * @exception UnsupportedContentTypeException if the response content-type is not supported, even after a form-based login attempt.
     * @exception RemoteException if the server returned an exception.
     * @exception IOException for other problems reading or deserializing the response.
     */
    private Object remoteCall(final int readTimeout, final boolean useConnectUrl, final String method, final Object... args) throws IOException {
        // The log level is checked once, so System.nanoTime is read only when FINEST timing will
        // actually be logged.
        final boolean logFINEST = logger.isLoggable(Level.FINEST);
        final long start = logFINEST ? System.nanoTime() : 0L;
        try {
            HttpURLConnection con;
            // Only connect posts to the URL with its query; the rest use callHttpUrl.
            final URL url = useConnectUrl ? connectHttpUrl : callHttpUrl;
            boolean triedFormLogin = false;
            // The interrupted state of the current thread is not checked here.
            for (;;) {
                // Each pass opens a fresh connection. The loop runs at most twice: a second pass
                // happens only after a reply with a foreign content type triggered a successful
                // form login.
                con = (HttpURLConnection) url.openConnection();
                if (readTimeout >= 0) {
                    con.setReadTimeout(readTimeout);
                }
                con.setAllowUserInteraction(true); // enable the user to respond to logon requests
                con.setRequestProperty("Accept-Encoding", "gzip"); // request gzip compression
                // Send the request
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // The request is labelled with the protocol content type, and the same type is
                // expected on the reply.
                con.setRequestProperty("Content-Type", "application/x-ptc-jmx-http");
                final int responseCode;
                final String responseContentType;
                try {
                    // The body is the method name in modified UTF-8, followed by the whole
                    // argument array as one serialized object. Closing the stream at the end of
                    // the try block closes the connection's output stream, which completes the
                    // request body before the status is read.
                    try (final ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream())) {
                        oos.writeUTF(method);
                        try {
                            // Only failures to serialize the arguments become
                            // MarshallingException, so the catch below can pass them on unchanged
                            // instead of calling them connectivity problems.
                            oos.writeObject(args);
                        } catch (final IOException exception) {
                            throw new MarshallingException(exception);
                        }
                    }
                    // Reading the status is what waits for the server. Its failures, including a
                    // read timeout, land in the catch below.
                    responseCode = con.getResponseCode();
                    responseContentType = con.getContentType();
                } catch (final IOException exception) {
                    // Timeouts and marshalling problems are passed on as they are, anything else is a connectivity problem
                    if (exception instanceof SocketTimeoutException || exception instanceof MarshallingException) {
                        throw exception;
                    }
                    throw new ConnectivityException(exception);
                }
                // Any status other than 200 fails at once, without trying a login. Only a 200
                // whose content type is present and foreign is taken as a reason to log in. A null
                // content type is read as protocol data.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new HttpResponseCodeException(responseCode);
                } else if (responseContentType != null && !"application/x-ptc-jmx-http".equals(responseContentType)) {
                    // A second foreign content type after a login attempt ends the loop, so a
                    // login that does not help cannot repeat forever.
                    if (triedFormLogin) {
                        throw new UnsupportedContentTypeException(responseContentType);
                    }
                    triedFormLogin = true;
                    // The form login targets a base URL derived from the call URL. It reports
                    // false when the helper is unavailable, when no base URL can be derived, or
                    // when the helper declines.
                    if (!FormBaseAuthHandler.instance.login(url)) { // if login failed
                        throw new UnsupportedContentTypeException(responseContentType);
                    }
                    // get a new connection
                    con.disconnect();
                    // Restarts the loop with a new connection. The request body is rebuilt from
                    // method and args, so nothing has to be buffered.
                    continue;
                }
                break;
            }
            // The context loader is swapped to defaultLoader only while the reply is read, so code
            // resolving classes through it during deserialization sees the connector's loader. It
            // is restored in the finally block even when reading fails. The loaders are compared
            // by reference, so no swap happens when they are the same or both null.
            final ClassLoader backupClassLoader = getContextClassLoader();
            final boolean needToSwitchClassLoader = defaultLoader != backupClassLoader;
            if (needToSwitchClassLoader) {
                setContextClassLoader(defaultLoader);
            }
            final Object returnValue;
            final Object exceptionThrownOnServer;
            try {
                // The reply is gunzipped only when the server labels it gzip, which answers the
                // Accept-Encoding sent above. The GZIP stream uses an 8192-byte buffer.
                try (final InputStream is = con.getInputStream();
                        final InputStream mis = "gzip".equals(con.getContentEncoding()) ? new GZIPInputStream(is, 8192) : is;
                        final ObjectInputStream ois = new ObjectInputStream(mis) {
                            @Override
                            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                // Tries defaultLoader first without initialising the class. If
                                // that loader cannot find the class, it falls back to
                                // ObjectInputStream's standard resolution.
                                if (defaultLoader != null) {
                                    try {
                                        return Class.forName(desc.getName(), false, defaultLoader);
                                    } catch (final ClassNotFoundException exception) {
                                        // fall back to the default resolution
                                    }
                                }
                                return super.resolveClass(desc);
                            }
                        }) {
                    // The reply is always two objects in this order: the return value, then the
                    // server-side exception or null. Both are read before either is acted on.
                    returnValue = ois.readObject();
                    exceptionThrownOnServer = ois.readObject();
                }
            } catch (final ClassNotFoundException exception) {
                // An unresolvable class becomes a plain IOException whose message comes from the
                // resource bundle, with the original as cause.
                throw new IOException(RESOURCE.getString("2"), exception);
            } finally {
                if (needToSwitchClassLoader) {
                    setContextClassLoader(backupClassLoader);
                }
            }
            // A Throwable is the exception thrown by the called method; it is wrapped in
            // RemoteException so the MBeanServerConnection methods can unwrap it. Any other
            // non-null marker fails and closes the connector, and then throws an IOException that
            // names the connection id.
            if (exceptionThrownOnServer != null) {
                if (exceptionThrownOnServer instanceof Throwable) {
                    throw new RemoteException((Throwable) exceptionThrownOnServer);
                }
                failAndCloseConnection();
                throw new IOException(formatMessage(RESOURCE.getString("3"), connectionId));
            }
            return returnValue;
        } catch (final IOException exception) {
            // Every IOException is logged at FINE and rethrown unchanged, including
            // RemoteException wrapping an ordinary server exception such as
            // InstanceNotFoundException.
            logger.log(Level.FINE, "IOException in remote call", exception);
            throw exception;
        } finally {
            if (logFINEST) {
                // Measured in the finally block, so failed calls are timed too. Arrays.toString
                // prints nested arrays as type and hash only.
                final long duration = System.nanoTime() - start;
                logger.log(Level.FINEST, "remoteCall({0},{1}): {2} ns", new Object[]{method, Arrays.toString(args), duration});
            }
        }
    }

    /**
     * Marks a failure to send the request or to get the response status. The message is null and
     * the transport exception is kept as cause.
     */
    private static final class ConnectivityException extends IOException {
        private static final long serialVersionUID = 1L;

        ConnectivityException(final IOException cause) {
            initCause(cause);
        }
    }

    /**
     * Marks a failure to serialize the call arguments. Its own type lets remoteCall tell it apart
     * from transport failures.
     */
    private static final class MarshallingException extends IOException {
        private static final long serialVersionUID = 1L;

        MarshallingException(final IOException cause) {
            initCause(cause);
        }
    }

    /**
     * Carries any non-200 status. The message is formatted from the bundle with the code as
     * argument.
     */
    private static final class HttpResponseCodeException extends IOException {
        private static final long serialVersionUID = 1L;

        HttpResponseCodeException(final int responseCode) {
            super(formatMessage(RESOURCE.getString("4"), responseCode));
        }
    }

    /**
     * A remote call returned a content-type not supported by the JMX/HTTP protocol.
     */
    public static final class UnsupportedContentTypeException extends UnsupportedDataTypeException {
        private static final long serialVersionUID = 1L;

        /**
         * The raw content-type value from the response, or the value that made login fail. Callers
         * read it through getContentType.
         */
        private final String contentType;

        /**
         * @param contentType the content-type returned by the remote call.
         */
        public UnsupportedContentTypeException(final String contentType) {
            super("Unsupported response content-type: " + contentType);
            this.contentType = contentType;
        }

        /**
         * @return The content-type returned by the remote call.
         */
        public String getContentType() {
            return this.contentType;
        }
    }

    /**
     * Bridge to an optional form-login helper found by class name. The lookup runs once, when this
     * class is first initialised, which happens on the first access to instance, that is, the
     * first foreign content type.
     */
    private static final class FormBaseAuthHandler {
        static final FormBaseAuthHandler instance = new FormBaseAuthHandler();

        private final Method loginMethod;

        private FormBaseAuthHandler() {
            Method loginMethod;
            try {
                // Any failure here, such as a missing class or method, leaves loginMethod null so
                // that login always answers false. Only VirtualMachineError propagates.
                loginMethod = Class.forName("com.lorlevik.fba.FormBasedLogin").getMethod("login", URL.class);
            } catch (final VirtualMachineError error) {
                throw error;
            } catch (final Throwable exception) {
                loginMethod = null;
                logger.log(Level.FINER, "Failed to obtain FormBasedLogin.login(URL) method", exception);
            }
            this.loginMethod = loginMethod;
        }

        /**
         * Answers true only when the helper returns Boolean.TRUE. A null or false result, or a
         * thrown exception (logged at WARNING), counts as a failed login.
         */
        boolean login(final URL url) {
            if (loginMethod == null) {
                return false;
            }
            final URL baseURL = getBaseURL(url);
            if (baseURL == null) {
                return false;
            }
            try {
                logger.log(Level.FINER, "Trying form-based login for base URL {0}", baseURL);
                // The method is static, so it is invoked with a null receiver.
                return Boolean.TRUE.equals(loginMethod.invoke(null, baseURL));
            } catch (final Throwable exception) {
                logger.log(Level.WARNING, "Exception while invoking FormBasedLogin.login(URL) for " + baseURL, unwrapAndRethrowVirtualMachineErrors(exception));
                return false;
            }
        }

        private static URL getBaseURL(final URL url) {
            final String stringURL = url.toString();
            final int servletIndex = stringURL.indexOf("/servlet/");
            if (servletIndex >= 0) {
                try {
                    return new URL(stringURL.substring(0, servletIndex));
                } catch (final MalformedURLException exception) {
                    // ignore
                }
            }
            final String host = url.getHost();
            final int hostEndIndex = stringURL.indexOf(host) + host.length();
            final int pathStartIndex = stringURL.indexOf('/', hostEndIndex) + 1;
            if (pathStartIndex > 0 && pathStartIndex < stringURL.length()) {
                final int pathEndIndex = stringURL.indexOf('/', pathStartIndex);
                if (pathEndIndex >= 0) {
                    try {
                        return new URL(stringURL.substring(0, pathEndIndex));
                    } catch (final MalformedURLException ignore) {
                        // ignore
                    }
                }
            }
            logger.log(Level.WARNING, "Could not obtain base URL from {0}", url);
            return null;
        }
    }

    /**
     * Wraps a Throwable reported by the server. Being an IOException, it passes through
     * remoteCall's signature, and the MBeanServerConnection methods map known JMX causes to their
     * declared types.
     */
    private static final class RemoteException extends IOException {
        private static final long serialVersionUID = 1L;

        RemoteException(final Throwable serverExceptionCause) {
            initCause(serverExceptionCause);
        }
    }

    @Override
    public String toString() {
        // Gives the connection id once connected, otherwise the service URL. The log and error
        // messages that pass this connector rely on it.
        return connectionId != null ? connectionId : jmxServiceURL.toString();
    }

    private static Map<String, Object> getFilteredMap(final Map<String, ?> source) {
        // Works on a copy, so the caller's map, such as connect's fullEnv, keeps the entries
        // dropped for sending.
        final Map<String, Object> target = new HashMap<String, Object>(source);
        purgeNonSerializableObjects(target.values());
        return target;
    }

    /**
     * Probes each value by serializing it into a stream that discards its bytes. Null and String
     * values are skipped because they always serialize.
     */
    private static void purgeNonSerializableObjects(final Collection<?> values) {
        ObjectOutputStream oos = null;
        for (final Iterator<?> it = values.iterator(); it.hasNext();) {
            final Object value = it.next();
            if (value == null || value instanceof String) {
                continue;
            }
            try {
                if (oos == null) {
                    oos = new ObjectOutputStream(new SinkOutputStream());
                }
                oos.writeObject(value);
            } catch (final IOException exception) {
                logger.log(Level.FINEST, "Non-serializable environment entry encountered", exception);
                // Removing through the values iterator also removes the entry from the backing
                // map. The failed stream is dropped, because an ObjectOutputStream that failed
                // mid-write may be in an inconsistent state; a new one is created lazily for the
                // next value.
                it.remove();
                oos = null;
            }
        }
    }

    /**
     * Discards every byte. Only whether serialization succeeds matters, so nothing is kept or
     * allocated.
     */
    private static final class SinkOutputStream extends OutputStream {
        SinkOutputStream() {}

        @Override
        public void write(final byte b[], final int off, final int len) {}

        @Override
        public void write(final int b) {}

        @Override
        public void write(final byte b[]) {}
    }

    /**
     * This method cleans the client resources linked to connection then sends a request to the server
     * to free server-side connection resources.
     * <p>
     * Does nothing if not connected or already closed.
     */
    @Override
    public synchronized void close() throws IOException {
        // Returns without setting terminated when the connector was never connected, so such a
        // connector can still connect later.
        if (!connected || terminated) {
            return;
        }
        // localClose runs first, stopping the fetcher and sending CLOSED. closingConnection is set
        // before the remote call, so failAndCloseConnection, if the reply triggers it, and the
        // fetcher loop both see an intended shutdown. Because terminated is set in the finally
        // block, a failed remote close still leaves the connector closed, while its IOException
        // propagates.
        try {
            // Stop the fetching notification thread
            localClose();
            // Send the request to close the connection
            closingConnection = true;
            remoteCall("close", connectKey);
        } finally {
            terminated = true;
        }
    }

    /**
     * Called from remoteCall when the server returns a marker that is not a Throwable. It does
     * nothing once terminated or during an explicit close.
     */
    private void failAndCloseConnection() {
        if (terminated || closingConnection) {
            return;
        }
        logger.log(Level.WARNING, "Server lost connection - {0}", this);
        // FAILED is sent before taking the monitor. The flags are then checked again under it,
        // because close() may have completed in the meantime. localClose then adds a CLOSED
        // notification, so listeners see FAILED followed by CLOSED.
        sendConnectionNotification(JMXConnectionNotification.FAILED, RESOURCE.getString("5"), null);
        
        synchronized (this) {
            if (!connected || terminated) {
                return;
            }
            try {
                localClose();
            } finally {
                terminated = true;
            }
        }
    }

    /**
     * Interrupts the fetcher thread, which leaves its loop at the next check of the interrupt flag
     * or of the terminated and closing flags. The field is cleared so that the thread is
     * interrupted at most once.
     */
    private synchronized void localClose() {
        if (notifFetcherThread != null) {
            notifFetcherThread.interrupt();
            notifFetcherThread = null;
        }
        sendConnectionNotification(JMXConnectionNotification.CLOSED, RESOURCE.getString("6"), null);
    }

    /**
     * Long-polls for notifications until the connector closes or the thread is interrupted. Each
     * pass asks the server to wait up to readTimeout milliseconds, and the same value is used as
     * the socket read timeout. After a failure it waits so that consecutive attempts start at
     * least minRetryIntervalNanos apart.
     */
    private final class NotificationFetcher implements Runnable {
        /**
         * 100000 ms, that is 100 seconds, used when no fetch timeout is configured.
         */
        private static final int DEFAULT_TIMEOUT = 100000;
        /**
         * 8000 ms, that is 8 seconds, the minimum spacing between attempt starts after failures.
         */
        private static final int DEFAULT_MIN_RETRY = 8000;
        private static final int NANOS_PER_MILLI = 1000000;

        private final int readTimeout;
        private final long minRetryIntervalNanos;

        NotificationFetcher() {
            // These lookups run when connect creates the fetcher, after the merged environment has
            // been stored, so options passed to connect apply here.
            this.readTimeout = getEnvInteger("jmx.remote.x.notification.fetch.timeout", DEFAULT_TIMEOUT);
            // The cast to long comes before the multiplication. The default 8000 ms is
            // 8,000,000,000 ns, which would overflow an int (at most about 2.1 billion).
            this.minRetryIntervalNanos = getEnvInteger("wt.jmx.remote.x.notification.fetch.minRetry", DEFAULT_MIN_RETRY) * (long) NANOS_PER_MILLI;
        }

        @Override
        public void run() {
            final Thread thread = Thread.currentThread();
            // On success the next poll starts at once; only failures are spaced out.
            while (!closingConnection && !terminated && !thread.isInterrupted()) {
                final long startNanos = System.nanoTime();
                try {
                    fetchAndSendNotifications(readTimeout);
                } catch (final VirtualMachineError error) {
                    throw error;
                } catch (final Throwable exception) {
                    // A failure during shutdown is expected, so the loop ends quietly instead of
                    // logging it.
                    if (closingConnection || terminated || thread.isInterrupted()) {
                        break;
                    }
                    logger.log(Level.INFO, "Exception fetching notifications", exception);
                    final long elapsedNanos = System.nanoTime() - startNanos;
                    // Example: with an 8 s minimum, an attempt that fails after 3 s sleeps 5 s,
                    // passed to Thread.sleep as 5000 ms and 0 ns. An attempt that fails after 10
                    // s, such as a read timeout, retries at once.
                    final long remainingIntervalNanos = minRetryIntervalNanos - elapsedNanos;
                    if (remainingIntervalNanos > 0L) {
                        try {
                            Thread.sleep(remainingIntervalNanos / NANOS_PER_MILLI, (int) (remainingIntervalNanos % NANOS_PER_MILLI));
                        } catch (final InterruptedException exception2) {
                            // localClose's interrupt lands here during the back-off and ends the
                            // thread.
                            break;
                        }
                    }
                }
            }
        }
    }

    private Object getEnvObject(final String propertyName) {
        // Reads the current environment field. Before connect that is the constructor's copy;
        // after connect it is the merged map.
        Object o = environment.get(propertyName);
        if (o == null) {
            o = getSystemProperty(propertyName);
        }
        return o;
    }

    private boolean getEnvBoolean(final String propertyName, final boolean defaultValue) {
        final Object o = getEnvObject(propertyName);
        // Any non-null value is turned into a string and only "true", in any case, gives true. For
        // example, "yes" gives false, not the default.
        return o != null ? Boolean.parseBoolean(o.toString()) : defaultValue;
    }

    private int getEnvInteger(final String propertyName, final int defaultValue) {
        final Object o = getEnvObject(propertyName);
        // Numbers are narrowed with intValue, so 2.9 becomes 2 and large longs wrap. Strings are
        // parsed as decimal. An unparsable value is logged at FINEST and yields the default.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        } else if (o != null) {
            try {
                return Integer.parseInt(o.toString());
            } catch (final NumberFormatException exception) {
                logger.log(Level.FINEST, "Misformated environment entry: " + propertyName + ' ' + '\"' + o + '\"', exception);
            }
        }
        return defaultValue;
    }

    /**
     * @param timeout to pass to the server and to use as read timeout
     */
    private void fetchAndSendNotifications(final int timeout) throws IOException {
        //
        // Prepare the notifs fetching request
        //
        final Object[] params = new Object[] { connectKey, timeout };

        //
        // Forward the fetching request
        //
        final Object[] response = (Object[]) remoteCall(timeout, "getNotifications", params);

        //
        // Process the result
        //
        if (response == null) {
            // A null response carries nothing to deliver or acknowledge, and the caller polls
            // again immediately. The request sends the key and the timeout, and the same timeout
            // bounds the read.
            return;
        }

        // The response holds the lost count at index 0, the last sequence number at index 1 and
        // the notification entries at index 2. A positive count means at least that many were
        // lost, a negative count means an unknown number, and zero means none.
        final int missed = ((Number) response[0]).intValue();
        if (missed != 0) {
            final String message;
            if (missed > 0) {
                // at least
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "At least {0} notifications have been lost - {1}", new Object[]{missed, this});
                }
                message = formatMessage(RESOURCE.getString("7"), missed);
            } else /* missed < 0 */{
                logger.log(Level.INFO, "Unknown number of notifications may have been lost - {0}", this);
                message = RESOURCE.getString("8");
            }
            // NOTIFS_LOST goes out on the connector's own broadcaster and takes a number from the
            // same sequence as the other connection notifications.
            sendConnectionNotification(new JMXConnectionNotification(JMXConnectionNotification.NOTIFS_LOST, this, connectionId, connectionNotificationNumberSequence.incrementAndGet(), message, null));
        }

        // After the batch has been delivered, this number is echoed back in the
        // "notificationsReceived" acknowledgment. No acknowledgment is sent if delivery throws a
        // VirtualMachineError or the response is malformed.
        final Number lastSequenceNumber = (Number) response[1];
        final Object[] miscNotifs = (Object[]) response[2];
        logger.log(Level.FINER, "{0} notifications received", miscNotifs.length);

        for (final Object miscNotif : miscNotifs) {
            // Each entry holds the MBean name, the ids of the local listeners it targets, and the
            // notification serialized on its own. Because of the separate serialization, one
            // notification that cannot be read is skipped without losing the rest of the batch.
            final Object[] miscNotifInfos = (Object[]) miscNotif;
            final ObjectName mbeanName = (ObjectName) miscNotifInfos[0];
            final long[] notifListenerIds = (long[]) miscNotifInfos[1];
            final byte[] notifStream = (byte[]) miscNotifInfos[2];
            final Notification notif;
            try {
                // unmarshalObject uses a plain ObjectInputStream, without the defaultLoader lookup
                // used for call replies.
                notif = (Notification) unmarshalObject(notifStream);
            } catch (final VirtualMachineError error) {
                throw error;
            } catch (final Throwable exception) {
                logger.log(Level.FINER, "Could not deserialize notification", exception);
                continue;
            }
            // Delivery is synchronous on the fetcher thread, so a slow listener delays the next
            // poll and the acknowledgment.
            sendNotification(mbeanName, notifListenerIds, notif);
        }

        //
        // Acknowledge the received notifications
        //
        remoteCall("notificationsReceived", connectKey, lastSequenceNumber);
    }

    private void sendNotification(final ObjectName mbeanName, final long[] ids, final Notification notif) {
        // Get the listeners destined to receive the notification.
        //
        final Collection<ListenerInfo> listenersToForward = new ArrayList<ListenerInfo>(ids.length);
        // Matching listeners are collected under the lock and called after it is released, so
        // threads adding or removing listeners are not held up by user code. A listener removed
        // after collection may still receive this notification. Ids with no local entry are
        // skipped.
        notificationListenersReadLock.lock();
        try {
            final Map<Long, ListenerInfo> perMBeanList = notificationListeners.get(mbeanName);
            if (perMBeanList != null) {
                for (final long id : ids) {
                    final ListenerInfo li = perMBeanList.get(id);
                    if (li != null) {
                        listenersToForward.add(li);
                    }
                }
            }
        } finally {
            notificationListenersReadLock.unlock();
        }

        // Check which listener must be called.
        //
        for (ListenerInfo li : listenersToForward) {
            try {
                final NotificationFilter nf = li.notificationFilter;
                // The filter is applied locally too, because getMarshalledFilter sends null when
                // the filter cannot be serialized; local filtering is then the only filtering.
                if (nf != null && !nf.isNotificationEnabled(notif)) {
                    continue;
                }
                li.notificationListener.handleNotification(notif, li.handback);
            } catch (final VirtualMachineError error) {
                throw error;
            } catch (final Throwable exception) {
                // An exception from one filter or listener is logged, and the remaining listeners
                // are still called.
                logger.log(Level.WARNING, "Exception occured in notification filter or listener", exception);
            }
        }
    }

    /**
     * One local registration. id comes from listenerIdSequence, keys the per-MBean map and is the
     * only part sent to the server. Removal matches listener, filter and handback by reference.
     */
    private static final class ListenerInfo {
        final NotificationListener notificationListener;
        final NotificationFilter notificationFilter;
        final Object handback;
        final long id;

        ListenerInfo(final NotificationListener notificationListener, final NotificationFilter notificationFilter, final Object handback, final long id) {
            this.notificationListener = notificationListener;
            this.notificationFilter = notificationFilter;
            this.handback = handback;
            this.id = id;
        }
    }

    /**
     * Each Remote* wrapper subclasses a JMX exception, so callers can catch the declared type, and
     * keeps the server's original as cause. throwIfApprop throws only when the cause matches;
     * otherwise it returns, so the caller can try the next wrapper and finally rethrow the
     * RemoteException itself.
     */
    private static final class RemoteInstanceNotFoundException extends InstanceNotFoundException {
        private static final long serialVersionUID = 1L;

        private RemoteInstanceNotFoundException(final InstanceNotFoundException serverExceptionCause) {
            initCause(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteInstanceNotFoundException {
            final Throwable cause = e.getCause();
            if (cause instanceof InstanceNotFoundException) {
                throw new RemoteInstanceNotFoundException((InstanceNotFoundException) cause);
            }
        }
    }

    /**
     * ReflectionException takes the wrapped exception through its constructor, so getCause returns
     * the server's exception without initCause.
     */
    private static final class RemoteReflectionException extends ReflectionException {
        private static final long serialVersionUID = 1L;

        private RemoteReflectionException(final ReflectionException serverExceptionCause) {
            super(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteReflectionException {
            final Throwable cause = e.getCause();
            if (cause instanceof ReflectionException) {
                throw new RemoteReflectionException((ReflectionException) cause);
            }
        }
    }

    private static final class RemoteInstanceAlreadyExistsException extends InstanceAlreadyExistsException {
        private static final long serialVersionUID = 1L;

        private RemoteInstanceAlreadyExistsException(final InstanceAlreadyExistsException serverExceptionCause) {
            initCause(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteInstanceAlreadyExistsException {
            final Throwable cause = e.getCause();
            if (cause instanceof InstanceAlreadyExistsException) {
                throw new RemoteInstanceAlreadyExistsException((InstanceAlreadyExistsException) cause);
            }
        }
    }

    /**
     * MBeanRegistrationException extends MBeanException. In the createMBean methods this check
     * therefore comes before RemoteMBeanException's, or a registration failure would surface as
     * the broader wrapper.
     */
    private static final class RemoteMBeanRegistrationException extends MBeanRegistrationException {
        private static final long serialVersionUID = 1L;

        private RemoteMBeanRegistrationException(final MBeanRegistrationException serverExceptionCause) {
            super(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteMBeanRegistrationException {
            final Throwable cause = e.getCause();
            if (cause instanceof MBeanRegistrationException) {
                throw new RemoteMBeanRegistrationException((MBeanRegistrationException) cause);
            }
        }
    }

    private static final class RemoteMBeanException extends MBeanException {
        private static final long serialVersionUID = 1L;

        private RemoteMBeanException(final MBeanException serverExceptionCause) {
            super(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteMBeanException {
            final Throwable cause = e.getCause();
            if (cause instanceof MBeanException) {
                throw new RemoteMBeanException((MBeanException) cause);
            }
        }
    }

    private static final class RemoteNotCompliantMBeanException extends NotCompliantMBeanException {
        private static final long serialVersionUID = 1L;

        private RemoteNotCompliantMBeanException(final NotCompliantMBeanException serverExceptionCause) {
            initCause(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteNotCompliantMBeanException {
            final Throwable cause = e.getCause();
            if (cause instanceof NotCompliantMBeanException) {
                throw new RemoteNotCompliantMBeanException((NotCompliantMBeanException) cause);
            }
        }
    }

    private static final class RemoteIntrospectionException extends IntrospectionException {
        private static final long serialVersionUID = 1L;

        private RemoteIntrospectionException(final IntrospectionException serverExceptionCause) {
            initCause(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteIntrospectionException {
            final Throwable cause = e.getCause();
            if (cause instanceof IntrospectionException) {
                throw new RemoteIntrospectionException((IntrospectionException) cause);
            }
        }
    }

    private static final class RemoteAttributeNotFoundException extends AttributeNotFoundException {
        private static final long serialVersionUID = 1L;

        private RemoteAttributeNotFoundException(final AttributeNotFoundException serverExceptionCause) {
            initCause(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteAttributeNotFoundException {
            final Throwable cause = e.getCause();
            if (cause instanceof AttributeNotFoundException) {
                throw new RemoteAttributeNotFoundException((AttributeNotFoundException) cause);
            }
        }
    }

    private static final class RemoteInvalidAttributeValueException extends InvalidAttributeValueException {
        private static final long serialVersionUID = 1L;

        private RemoteInvalidAttributeValueException(final InvalidAttributeValueException serverExceptionCause) {
            initCause(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteInvalidAttributeValueException {
            final Throwable cause = e.getCause();
            if (cause instanceof InvalidAttributeValueException) {
                throw new RemoteInvalidAttributeValueException((InvalidAttributeValueException) cause);
            }
        }
    }

    private static final class RemoteListenerNotFoundException extends ListenerNotFoundException {
        private static final long serialVersionUID = 1L;

        private RemoteListenerNotFoundException(final ListenerNotFoundException serverExceptionCause) {
            initCause(serverExceptionCause);
        }

        static void throwIfApprop(final RemoteException e) throws RemoteListenerNotFoundException {
            final Throwable cause = e.getCause();
            if (cause instanceof ListenerNotFoundException) {
                throw new RemoteListenerNotFoundException((ListenerNotFoundException) cause);
            }
        }
    }

    /**
     * Implementation of the {@code MBeanServerConnection} interface returned by this connector.
     */
    private final class RemoteMBeanServerConnection implements MBeanServerConnection {
        /**
         * Sent as the second argument of every call, right after connectKey. Null means the call
         * carries no delegation subject.
         */
        private final Subject delegationSubject;

        RemoteMBeanServerConnection(final Subject delegationSubject) {
            this.delegationSubject = delegationSubject;
        }

        @Override
        public String getDefaultDomain() throws IOException {
            // Calls on this class that use remoteCall keep the default read timeout.
            return (String) remoteCall("getDefaultDomain", connectKey, delegationSubject);
        }

        @Override
        public String[] getDomains() throws IOException {
            return (String[]) remoteCall("getDomains", connectKey, delegationSubject);
        }

        @Override
        public Integer getMBeanCount() throws IOException {
            return (Integer) remoteCall("getMBeanCount", connectKey, delegationSubject);
        }

        @Override
        public ObjectInstance getObjectInstance(final ObjectName name) throws InstanceNotFoundException, IOException {
            try {
                return (ObjectInstance) remoteCall("getObjectInstance", connectKey, delegationSubject, name);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public boolean isInstanceOf(final ObjectName name, final String className) throws InstanceNotFoundException, IOException {
            try {
                return (Boolean) remoteCall("isInstanceOf", connectKey, delegationSubject, name, className);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public boolean isRegistered(final ObjectName name) throws IOException {
            return (Boolean) remoteCall("isRegistered", connectKey, delegationSubject, name);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Set<ObjectInstance> queryMBeans(final ObjectName name, final QueryExp query) throws IOException {
            // Queries, createMBean, attribute access and invoke use remoteCallNoReadTimeout, so
            // they wait on the server with no read limit.
            return (Set<ObjectInstance>) remoteCallNoReadTimeout("queryMBeans", connectKey, delegationSubject, name, query);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Set<ObjectName> queryNames(final ObjectName name, final QueryExp query) throws IOException {
            return (Set<ObjectName>) remoteCallNoReadTimeout("queryNames", connectKey, delegationSubject, name, query);
        }

        @Override
        public ObjectInstance createMBean(final String className, final ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException {
            try {
                return (ObjectInstance) remoteCallNoReadTimeout("createMBean", connectKey, delegationSubject, className, name);
            } catch (final RemoteException exception) {
                // Each mapping is tried in turn, and the first match is thrown. A cause that
                // matches none is rethrown as the RemoteException.
                RemoteReflectionException.throwIfApprop(exception);
                RemoteInstanceAlreadyExistsException.throwIfApprop(exception);
                RemoteMBeanRegistrationException.throwIfApprop(exception);
                RemoteMBeanException.throwIfApprop(exception);
                RemoteNotCompliantMBeanException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public ObjectInstance createMBean(final String className, final ObjectName name, final ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
            try {
                // This overload also declares InstanceNotFoundException, so it maps that cause
                // too.
                return (ObjectInstance) remoteCallNoReadTimeout("createMBean", connectKey, delegationSubject, className, name, loaderName);
            } catch (final RemoteException exception) {
                RemoteReflectionException.throwIfApprop(exception);
                RemoteInstanceAlreadyExistsException.throwIfApprop(exception);
                RemoteMBeanRegistrationException.throwIfApprop(exception);
                RemoteMBeanException.throwIfApprop(exception);
                RemoteNotCompliantMBeanException.throwIfApprop(exception);
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public ObjectInstance createMBean(final String className, final ObjectName name, final Object params[], final String signature[]) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException {
            try {
                return (ObjectInstance) remoteCallNoReadTimeout("createMBean", connectKey, delegationSubject, className, name, params, signature);
            } catch (final RemoteException exception) {
                RemoteReflectionException.throwIfApprop(exception);
                RemoteInstanceAlreadyExistsException.throwIfApprop(exception);
                RemoteMBeanRegistrationException.throwIfApprop(exception);
                RemoteMBeanException.throwIfApprop(exception);
                RemoteNotCompliantMBeanException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public ObjectInstance createMBean(final String className, final ObjectName name, final ObjectName loaderName, final Object params[], final String signature[]) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
            try {
                return (ObjectInstance) remoteCallNoReadTimeout("createMBean", connectKey, delegationSubject, className, name, loaderName, params, signature);
            } catch (final RemoteException exception) {
                RemoteReflectionException.throwIfApprop(exception);
                RemoteInstanceAlreadyExistsException.throwIfApprop(exception);
                RemoteMBeanRegistrationException.throwIfApprop(exception);
                RemoteMBeanException.throwIfApprop(exception);
                RemoteNotCompliantMBeanException.throwIfApprop(exception);
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public void unregisterMBean(final ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, IOException {
            try {
                remoteCall("unregisterMBean", connectKey, delegationSubject, name);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteMBeanRegistrationException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public MBeanInfo getMBeanInfo(final ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
            try {
                return (MBeanInfo) remoteCall("getMBeanInfo", connectKey, delegationSubject, name);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteIntrospectionException.throwIfApprop(exception);
                RemoteReflectionException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public Object getAttribute(final ObjectName name, final String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
            try {
                // The attribute value is returned as deserialized, with no cast.
                return remoteCallNoReadTimeout("getAttribute", connectKey, delegationSubject, name, attribute);
            } catch (final RemoteException exception) {
                RemoteMBeanException.throwIfApprop(exception);
                RemoteAttributeNotFoundException.throwIfApprop(exception);
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteReflectionException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public AttributeList getAttributes(final ObjectName name, final String[] attributes) throws InstanceNotFoundException, ReflectionException, IOException {
            try {
                return (AttributeList) remoteCallNoReadTimeout("getAttributes", connectKey, delegationSubject, name, attributes);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteReflectionException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public void setAttribute(final ObjectName name, final Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, IOException {
            try {
                remoteCallNoReadTimeout("setAttribute", connectKey, delegationSubject, name, attribute);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteAttributeNotFoundException.throwIfApprop(exception);
                RemoteInvalidAttributeValueException.throwIfApprop(exception);
                RemoteMBeanException.throwIfApprop(exception);
                RemoteReflectionException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public AttributeList setAttributes(final ObjectName name, final AttributeList attributes) throws InstanceNotFoundException, ReflectionException, IOException {
            try {
                return (AttributeList) remoteCallNoReadTimeout("setAttributes", connectKey, delegationSubject, name, attributes);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteReflectionException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public Object invoke(final ObjectName name, final String operationName, final Object[] params, final String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
            try {
                return remoteCallNoReadTimeout("invoke", connectKey, delegationSubject, name, operationName, params, signature);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteMBeanException.throwIfApprop(exception);
                RemoteReflectionException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public void addNotificationListener(final ObjectName name, final ObjectName listener, final NotificationFilter filter, final Object handback) throws InstanceNotFoundException, IOException {
            try {
                // Listeners given by ObjectName are forwarded to the server as they are. No local
                // data is kept, and the fetcher never routes notifications to them.
                remoteCall("addNotificationListener", connectKey, delegationSubject, name, listener, filter, handback);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public void removeNotificationListener(final ObjectName name, final ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
            try {
                remoteCall("removeNotificationListener", connectKey, delegationSubject, name, listener);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteListenerNotFoundException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public void removeNotificationListener(final ObjectName name, final ObjectName listener, final NotificationFilter filter, final Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
            try {
                remoteCall("removeNotificationListener", connectKey, delegationSubject, name, listener, filter, handback);
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteListenerNotFoundException.throwIfApprop(exception);
                throw exception;
            }
        }

        @Override
        public void addNotificationListener(final ObjectName name, final NotificationListener listener, final NotificationFilter filter, final Object handback) throws InstanceNotFoundException, IOException {
            // Checks registration with an extra round trip, so a missing MBean fails before any
            // local state changes.
            if (!isRegistered(name)) {
                throw new InstanceNotFoundException(name.toString());
            }
            // The first local listener on any MBean except the delegate installs the
            // unregistration listener. That helper registers on the delegate through this same
            // method, and the name check keeps it from recursing. The unsynchronized null test
            // only skips the call; the helper checks again under its lock.
            if (mbeanUnregistrationListener == null && !MBEAN_SERVER_DELEGATE_NAME.equals(name)) {
                addMBeanUnregistrationListener();
            }

            // The local entry is added before the server learns the id, so a notification that
            // arrives right after the remote registration finds its listener.
            final ListenerInfo li = addNotificationListenerToLocalData(name, listener, filter, handback);

            // The marshalled filter is null when there is no filter or it cannot be serialized;
            // sendNotification still applies the original locally.
            final byte[] marshalledFilter = getMarshalledFilter(filter);
            boolean success = false;
            try {
                remoteCall("addNotificationListenerId", connectKey, delegationSubject, name, li.id, marshalledFilter);
                success = true;
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                throw exception;
            } finally {
                // Rolls back on any failure, including runtime exceptions, because success is set
                // only after the remote call returns.
                if (!success) {
                    // remove from local data
                    removeNotificationListenerFromLocalData(name, li);
                }
            }
        }

        @Override
        public void removeNotificationListener(final ObjectName name, final NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
            if (!isRegistered(name)) {
                throw new InstanceNotFoundException(name.toString());
            }

            // Removes every entry for this listener regardless of filter and handback. If there is
            // none, ListenerNotFoundException is thrown before any remote call.
            final Collection<ListenerInfo> listenerInfos = removeNotificationListenerFromLocalData(name, listener);
            final long[] ids = new long[listenerInfos.size()];
            int i = 0;
            for (final ListenerInfo li : listenerInfos) {
                ids[i++] = li.id;
            }

            boolean success = false;
            try {
                remoteCall("removeNotificationListenerIds", connectKey, delegationSubject, name, ids);
                success = true;
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteListenerNotFoundException.throwIfApprop(exception);
                throw exception;
            } finally {
                // On failure the same ListenerInfo objects, with the same ids, are put back, so
                // later notifications still reach them.
                if (!success) {
                    // restore local data
                    addNotificationListenersToLocalData(name, listenerInfos);
                }
            }
        }

        @Override
        public void removeNotificationListener(final ObjectName name, final NotificationListener listener, final NotificationFilter filter, final Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
            if (!isRegistered(name)) {
                throw new InstanceNotFoundException(name.toString());
            }

            // Look for the single line of local data
            final ListenerInfo listenerInfo = removeNotificationListenerFromLocalData(name, listener, filter, handback);

            boolean success = false;
            try {
                // Only the single exactly matching registration's id is sent. A
                // ListenerNotFoundException from the lookup above propagates without any remote
                // call.
                remoteCall("removeNotificationListenerIds", connectKey, delegationSubject, name, new long[]{listenerInfo.id});
                success = true;
            } catch (final RemoteException exception) {
                RemoteInstanceNotFoundException.throwIfApprop(exception);
                RemoteListenerNotFoundException.throwIfApprop(exception);
                throw exception;
            } finally {
                if (!success) {
                    // restore local data
                    addNotificationListenerToLocalData(name, listenerInfo);
                }
            }
        }
    }

    /**
     * Returns an {@code MBeanServerConnection} to the remote MBean server, without a delegation subject.
     *
     * @see MBeanServerConnection
     */
    @Override
    public MBeanServerConnection getMBeanServerConnection() throws IOException {
        // Same as passing a null delegation subject.
        return getMBeanServerConnection(null);
    }

    /**
     * Returns an {@code MBeanServerConnection} to the remote MBean server whose remote calls pass the given subject.
     *
     * @param delegationSubject the subject passed with each remote call. May be {@code null}.
     * @exception IOException if the connector is closed or not connected yet.
     */
    @Override
    public synchronized MBeanServerConnection getMBeanServerConnection(final Subject delegationSubject) throws IOException {
        // terminated is checked first because connected is never reset, so a closed connector
        // reports "closed" rather than "not connected". Each call returns a new, lightweight
        // wrapper, and all wrappers share connectKey.
        if (terminated) {
            throw new IOException("Connection is closed");
        }
        if (!connected) {
            throw new IOException("Not connected yet");
        }
        return new RemoteMBeanServerConnection(delegationSubject);
    }

    @Override
    public synchronized String getConnectionId() throws IOException {
        // Same order of checks as getMBeanServerConnection, for the same reason.
        if (terminated) {
            throw new IOException("Connection is closed");
        }
        if (!connected) {
            throw new IOException("Not connected yet");
        }
        return connectionId;
    }

    @Override
    public void addConnectionNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback) {
        // Connection listeners are purely local, so they can be added before connect and removed
        // after close.
        connectionNotificationEmitter.addNotificationListener(listener, filter, handback);
    }

    @Override
    public void removeConnectionNotificationListener(final NotificationListener listener) throws ListenerNotFoundException {
        connectionNotificationEmitter.removeNotificationListener(listener);
    }

    @Override
    public void removeConnectionNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback) throws ListenerNotFoundException {
        connectionNotificationEmitter.removeNotificationListener(listener, filter, handback);
    }

    private void sendConnectionNotification(final String type, final String message, final Object userData) {
        // Each notification takes the next number from the shared sequence, with this connector as
        // source.
        sendConnectionNotification(new JMXConnectionNotification(type, this, connectionId, connectionNotificationNumberSequence.incrementAndGet(), message, userData));
    }

    private void sendConnectionNotification(final Notification notif) {
        connectionNotificationEmitter.sendNotification(notif);
    }

    /**
     * The lock serialises concurrent first registrations. The field is set before the remote
     * registration, so the nested addNotificationListener call on the delegate does not re-enter.
     * Only InstanceNotFoundException is caught and logged; an IOException propagates to the
     * caller's addNotificationListener.
     */
    void addMBeanUnregistrationListener() throws IOException {
        synchronized (mbeanUnregistrationListenerLock) {
            if (mbeanUnregistrationListener != null) {
                return;
            }
            final MBeanUnregistrationListener listener = new MBeanUnregistrationListener();
            mbeanUnregistrationListener = listener;
            final NotificationFilterSupport filter = new NotificationFilterSupport();
            // Only unregistration notifications pass, so registrations of new MBeans are not
            // fetched for this listener.
            filter.enableType(MBeanServerNotification.UNREGISTRATION_NOTIFICATION);
            try {
                getMBeanServerConnection().addNotificationListener(MBEAN_SERVER_DELEGATE_NAME, listener, filter, null);
                logger.finest("Added deregistration listener");
            } catch (final InstanceNotFoundException exception) {
                logger.log(Level.WARNING, toString() + ": could not add deregistration listener", exception);
            }
        }
    }

    /**
     * Runs on the fetcher thread. It drops all local listener entries for the unregistered MBean.
     * Only if some existed does it ask the server to drop its data for that name; a failure there
     * is logged and ignored.
     */
    private final class MBeanUnregistrationListener implements NotificationListener {
        MBeanUnregistrationListener() {}

        @Override
        public void handleNotification(final Notification notification, final Object handback) {
            final ObjectName mbeanName = ((MBeanServerNotification) notification).getMBeanName();
            final boolean removedData;
            notificationListenersWriteLock.lock();
            try {
                removedData = notificationListeners.remove(mbeanName) != null;
            } finally {
                notificationListenersWriteLock.unlock();
            }
            if (removedData) {
                try {
                    remoteCall("removeListenerDataForName", connectKey, mbeanName);
                } catch (final IOException exception) {
                    logger.log(Level.WARNING, HttpJmxConnector.this.toString() + ": could not clean up notification listeners for deregistered MBean " + mbeanName, exception);
                }
            }
        }
    }

    /**
     * Returns null for a null filter, and also for one that fails to serialize, which is logged at
     * FINEST.
     */
    private static byte[] getMarshalledFilter(final NotificationFilter notificationFilter) {
        if (notificationFilter != null) {
            try {
                return marshalObject(notificationFilter);
            } catch (final IOException exception) {
                logger.log(Level.FINEST, "Filter could not be marshalled", exception);
            }
        }
        return null;
    }

    private ListenerInfo addNotificationListenerToLocalData(final ObjectName name, final NotificationListener listener, final NotificationFilter filter, final Object handback) {
        // incrementAndGet on a counter that starts at 0, so the first id is 1.
        final ListenerInfo listenerInfo = new ListenerInfo(listener, filter, handback, listenerIdSequence.incrementAndGet());
        addNotificationListenerToLocalData(name, listenerInfo);
        return listenerInfo;
    }

    private void addNotificationListenerToLocalData(final ObjectName name, final ListenerInfo listenerInfo) {
        notificationListenersWriteLock.lock();
        try {
            // The per-MBean map is created on first use.
            Map<Long, ListenerInfo> perMBeanList = notificationListeners.get(name);
            if (perMBeanList == null) {
                perMBeanList = createIdToListenerInfoMap();
                notificationListeners.put(name, perMBeanList);
            }
            perMBeanList.put(listenerInfo.id, listenerInfo);
        } finally {
            notificationListenersWriteLock.unlock();
        }
    }

    /**
     * Used to restore entries after a failed remote removal; the ids are kept unchanged.
     */
    private void addNotificationListenersToLocalData(final ObjectName name, final Collection<ListenerInfo> listenerInfos) {
        notificationListenersWriteLock.lock();
        try {
            Map<Long, ListenerInfo> perMBeanList = notificationListeners.get(name);
            if (perMBeanList == null) {
                perMBeanList = createIdToListenerInfoMap();
                notificationListeners.put(name, perMBeanList);
            }
            for (ListenerInfo listenerInfo : listenerInfos) {
                perMBeanList.put(listenerInfo.id, listenerInfo);
            }
        } finally {
            notificationListenersWriteLock.unlock();
        }
    }

    /**
     * A TreeMap keeps entries in ascending id order, which is registration order, so removals scan
     * the oldest registrations first.
     */
    private static Map<Long, ListenerInfo> createIdToListenerInfoMap() {
        return new TreeMap<Long, ListenerInfo>();
    }

    private void removeNotificationListenerFromLocalData(final ObjectName name, final ListenerInfo listenerInfo) {
        notificationListenersWriteLock.lock();
        try {
            final Map<Long, ListenerInfo> perMBeanList = notificationListeners.get(name);
            if (perMBeanList != null) {
                perMBeanList.remove(listenerInfo.id);
                // Empty per-MBean maps are removed, so notificationListeners holds only MBeans
                // that have listeners. MBeanUnregistrationListener relies on this when it treats a
                // non-null remove result as "there was local data".
                if (perMBeanList.isEmpty()) {
                    notificationListeners.remove(name);
                }
            }
        } finally {
            notificationListenersWriteLock.unlock();
        }
    }

    private Collection<ListenerInfo> removeNotificationListenerFromLocalData(final ObjectName name, final NotificationListener listener) throws ListenerNotFoundException {
        final Collection<ListenerInfo> listenersFound = new ArrayList<ListenerInfo>();
        notificationListenersWriteLock.lock();
        try {
            final Map<Long, ListenerInfo> perMBeanList = notificationListeners.get(name);
            if (perMBeanList != null) {
                for (final Iterator<ListenerInfo> it = perMBeanList.values().iterator(); it.hasNext();) {
                    final ListenerInfo listenerInfo = it.next();
                    // Listeners are compared by reference, not with equals.
                    if (listenerInfo.notificationListener == listener) {
                        listenersFound.add(listenerInfo);
                        it.remove();
                    }
                }
                if (perMBeanList.isEmpty()) {
                    notificationListeners.remove(name);
                }
            }
        } finally {
            notificationListenersWriteLock.unlock();
        }
        if (listenersFound.isEmpty()) {
            throw new ListenerNotFoundException();
        }
        return listenersFound;
    }

    private ListenerInfo removeNotificationListenerFromLocalData(final ObjectName name, final NotificationListener listener, final NotificationFilter filter, final Object handback) throws ListenerNotFoundException {
        notificationListenersWriteLock.lock();
        try {
            final Map<Long, ListenerInfo> perMBeanList = notificationListeners.get(name);
            if (perMBeanList != null) {
                for (final Iterator<ListenerInfo> it = perMBeanList.values().iterator(); it.hasNext();) {
                    final ListenerInfo listenerInfo = it.next();
                    // Returns the first exact match in id order, so when the same triple was
                    // registered twice, the older entry is removed first.
                    if (listenerInfo.notificationListener == listener && listenerInfo.notificationFilter == filter && listenerInfo.handback == handback) {
                        it.remove();
                        if (perMBeanList.isEmpty()) {
                            notificationListeners.remove(name);
                        }
                        return listenerInfo;
                    }
                }
            }
        } finally {
            notificationListenersWriteLock.unlock();
        }
        throw new ListenerNotFoundException();
    }

    /**
     * Shared by every MBeanServerConnection this connector hands out, so ids never collide within
     * one connector.
     */
    private final AtomicLong listenerIdSequence = new AtomicLong();

    // Serialization --------------------------------------------------------------------------

    /**
     * Marshals the given object into an array of bytes.
     *
     * @param obj an object.
     * @return an array of bytes, or {@code null} if the object is {@code null}.
     * @exception IOException if the object cannot be serialized.
     */
    private static byte[] marshalObject(final Object obj) throws IOException {
        if (obj == null) {
            return null;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data into baos before toByteArray is called.
        try (final ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(obj);
        }
        return baos.toByteArray();
    }

    /**
     * Deserializes the given array of bytes to an object.
     *
     * @param b array of marshalled bytes.
     * @return a de-marshalled object, or {@code null} if the array is {@code null}.
     * @throws ClassNotFoundException if the class cannot be resolved.
     * @exception IOException if the object cannot be de-serialized.
     */
    private static Object unmarshalObject(final byte[] b) throws ClassNotFoundException, IOException {
        if (b == null) {
            return null;
        }
        // Resolves classes with ObjectInputStream's default lookup only.
        try (final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b))) {
            return ois.readObject();
        }
    }

    /**
     * Formats the message with MessageFormat while keeping single quotes as literal characters.
     */
    private static String formatMessage(final String message, final Object... arguments) {
        // MessageFormat treats single quotes as quoting. With the pattern "can't {0}" and argument
        // 5, it would drop the quote and leave {0} unreplaced. Swapping quotes for U+FFFF first
        // gives "can't 5". Any U+FFFF already in a message comes back as a quote.
        final String escapedPattern = message.replace('\'', REPL_CHAR);
        final String formatted = MessageFormat.format(escapedPattern, arguments);
        return formatted.replace(REPL_CHAR, '\'');
    }

    /**
     * A char constant is a compile-time constant and is inlined, so declaring it after
     * formatMessage does not affect static initialisation order.
     */
    private static final char REPL_CHAR = '\uffff';

    private static Throwable unwrapAndRethrowVirtualMachineErrors(final Throwable throwable) {
        // An OutOfMemoryError or another VirtualMachineError at the root is rethrown. Any other
        // root cause is returned for logging.
        final Throwable rootCause = getRootCause(throwable);
        if (rootCause instanceof VirtualMachineError) {
            throw (VirtualMachineError) rootCause; // fail fast
        }
        return rootCause;
    }

    private static Throwable getRootCause(final Throwable throwable) {
        // Unwraps only InvocationTargetException and ExceptionInInitializerError chains. Example:
        // an InvocationTargetException wrapping an ExceptionInInitializerError that wraps an
        // IllegalStateException returns the IllegalStateException. Other wrappers are returned as
        // they are.
        if (throwable instanceof InvocationTargetException || throwable instanceof ExceptionInInitializerError) {
            final Throwable cause = throwable.getCause();
            if (cause != null) {
                return getRootCause(cause);
            }
        }
        return throwable;
    }

    /**
     * Local notification listeners, per MBean name and listener id.
     */
    final Map<ObjectName, Map<Long, ListenerInfo>> notificationListeners = new HashMap<ObjectName, Map<Long, ListenerInfo>>();
    /**
     * The read and write names both refer to this single ReentrantLock, so readers also exclude
     * each other. Every access to notificationListeners and its nested maps happens while holding
     * it.
     */
    private final ReentrantLock notificationListenersRWLock = new ReentrantLock();
    private final ReentrantLock notificationListenersReadLock = notificationListenersRWLock;
    final ReentrantLock notificationListenersWriteLock = notificationListenersRWLock;

    /** Broadcaster for the connection notifications. */
    private final NotificationBroadcasterSupport connectionNotificationEmitter = new NotificationBroadcasterSupport();

    /** Sequence number of connection notifications. */
    private final AtomicLong connectionNotificationNumberSequence = new AtomicLong();

    /**
     * Monitor used only by addMBeanUnregistrationListener.
     */
    private final Object mbeanUnregistrationListenerLock = new Object();

    /**
     * The classloader to use during the deserialization of remote call responses.
     */
    private ClassLoader defaultLoader;

    /**
     * The key identifying this connection on the server.
     */
    Object connectKey;

    /**
     * Id of the connection opened by this connector
     */
    private String connectionId;

    /**
     * Protocol version of the server. 1 when the server does not report one.
     */
    private int serverVersion;

    /** true when this connector has an open connection */
    private boolean connected;

    /** The thread for fetching the notifications */
    private Thread notifFetcherThread;

    /** If (and only if) true the thread will start to fetch notifications */
    private final boolean fetchNotifications;

    /**
     * true when closed explicitly or after a connection failure.
     */
    volatile boolean terminated;

    /**
     * true once close() has started closing the connection.
     */
    volatile boolean closingConnection;

    /**
     * Volatile, so the unlocked null check in addNotificationListener sees a value that was set
     * under mbeanUnregistrationListenerLock.
     */
    volatile MBeanUnregistrationListener mbeanUnregistrationListener;
}
