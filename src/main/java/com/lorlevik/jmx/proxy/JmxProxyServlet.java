package com.lorlevik.jmx.proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.management.Attribute;
import javax.management.AttributeChangeNotificationFilter;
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
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.relation.MBeanServerNotificationFilter;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This servlet provides access to a JMX MBean server that is otherwise
 * accessed via one of the JSR 160 remote protocols, for clients restricted to
 * http/https.
 *
 * This servlet:
 * <ol>
 * <li>Translates Java serializable objects to and from a stream of bytes.</li>
 * <li>Tracks lost notifications and reports their count to the client.</li>
 * </ol>
 */
public final class JmxProxyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public String getServletInfo() {
		return "Takes 'ptchttp(s)' JMX remote protocol requests and translates"
				+ " these to calls against other JMX JSR 160 remote"
				+ " protocols";
	}

	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		final String loggerName = JmxProxyServlet.class.getName();
		try {
			// If wt.log4j.LogR exists, use it.
			this.logger = (Logger) Class.forName("wt.log4j.LogR")
					.getMethod("getLogger", String.class)
					.invoke(null, loggerName);
		} catch (final Throwable e) {
			final Throwable e1 = unwrapAndRethrowVirtualMachineErrors(e);
			this.logger = Logger.getLogger(loggerName);
			this.logger.debug("Could not load wt.log4j.LogR", e1);
		}

		this.maxNotifsPerResponse = (int) getLong(config,
				MAX_NOTIFS_PER_RESPONSE_PARAM_NAME, 1000L, 1L);
		this.allowedNotifProcTime = getLong(config,
				ALLOWED_NOTIF_PROC_SECONDS_PARAM_NAME, 10L, 1L) * 1000L;
		this.notifBufferSize = (int) getLong(config,
				NOTIF_BUFFER_SIZE_PARAM_NAME, 5000L, 1L);
		this.notifBufferMaxOverflow = (int) getLong(config,
				NOTIF_BUFFER_MAX_OVERFLOW_PARAM_NAME, 200L, 0L);
		this.useSessions = !"false"
				.equals(config.getInitParameter(USE_SESSIONS_PARAM_NAME));
		// Without HTTP sessions the default number of random bytes is doubled.
		this.nRandomBytes = (int) getLong(config,
				NMB_RANDOM_BYTES_PARAM_NAME, this.useSessions ? 8L : 16L, 1L);
		this.allowedServiceUrlPatterns = getPatterns(config,
				ALLOW_SERVICE_URL_PARAM_PREFIX);
		this.disallowedServiceUrlPatterns = getPatterns(config,
				DISALLOWED_SERVICE_URL_PARAM_PREFIX);
		this.connectionIdSequence = new AtomicLong();
		this.connections = new HashMap<>();

		this.reaperService =
				Executors.newSingleThreadScheduledExecutor(REAPER_THREAD_FACTORY);
		final long reaperIntervalMillis = getLong(config,
				REAPER_INTERVAL_SECONDS_PARAM_NAME, 60L, 1L) * 1000L;
		final long connectionMaxIdleNanos = getLong(config,
				CONNECTION_MAX_IDLE_SECONDS_PARAM_NAME, 300L, 1L) * 1000000000L;
		this.reaperService.scheduleWithFixedDelay(
				new ReaperTask(connectionMaxIdleNanos),
				// The first run waits one interval as well.
				reaperIntervalMillis,
				// Now do periodic removal of stale connections
				reaperIntervalMillis,
				TimeUnit.MILLISECONDS);

		if (!"false".equals(config.getInitParameter(REGISTER_MBEAN_PARAM_NAME))) {
			this.monitor = createAndRegisterMBean();
		}
		this.logger.trace(getServletName() + ": initialized");
	}

	@Override
	public void destroy() {
		this.logger.trace(getServletName() + ": destroying");
		this.reaperService.shutdown();
		this.reaperService = null;
		if (this.monitor != null) {
			this.monitor.deregister();
		}
		this.connectionsWriteLock.lock();
		try {
			// Call close() so that the real connection listener is removed.
			this.connections.values().forEach(data -> {
				try {
					close(data, null);
				} catch (final Exception e) {
					this.logger.info(getServletName() + ": destroy failed to"
							+ " close " + data.connectionId, e);
				}
			});
			this.connections = null;
		} finally {
			this.connectionsWriteLock.unlock();
		}
		this.connectionIdSequence = null;
		this.allowedServiceUrlPatterns = null;
		this.disallowedServiceUrlPatterns = null;
		this.useSessions = false;
		this.nRandomBytes = 0;
		this.notifBufferSize = 0;
		this.notifBufferMaxOverflow = 0;
		this.allowedNotifProcTime = 0L;
		this.maxNotifsPerResponse = 0;
		this.monitor = null;
		this.logger = null;
		super.destroy();
	}

	private Monitor createAndRegisterMBean() {
		try {
			// Use reflection so as to avoid a compile-time dependency on
			// JmxProxyServletMonitor
			return (Monitor) Class.forName("com.lorlevik.jmx.proxy.JmxProxyServletMonitor")
					.getMethod("createAndRegisterInstance", JmxProxyServlet.class)
					.invoke(null, this);
		} catch (final Throwable e) {
			this.logger.error(getServletName() + ": failed to load, create,"
					+ " or register JmxProxyServletMonitor",
					unwrapAndRethrowVirtualMachineErrors(e));
			return null;
		}
	}

	public int getNConnections() {
		this.connectionsReadLock.lock();
		try {
			return this.connections.size();
		} finally {
			this.connectionsReadLock.unlock();
		}
	}

	public String[] getConnectionIds() {
		// Take a snapshot under the read lock; sort outside of it.
		final int size;
		final ArrayList<String> list;
		this.connectionsReadLock.lock();
		try {
			size = this.connections.size();
			list = new ArrayList<>(this.connections.size());
			this.connections.values().forEach(data -> list.add(data.connectionId));
		} finally {
			this.connectionsReadLock.unlock();
		}
		final String[] connectionIds = list.toArray(new String[size]);
		Arrays.sort(connectionIds);
		return connectionIds;
	}

	public Logger getLogger() {
		return this.logger;
	}

	@Override
	protected void doPost(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException, IOException {
		// When sessions are used, connect keys are prefixed with the session id.
		final String connectKeyPrefix;
		if (this.useSessions) {
			connectKeyPrefix = req.getSession(true).getId() + ':';
		} else {
			connectKeyPrefix = "";
		}

		Object result = null;
		Object errorObject = null;
		try {
			final String methodName;
			final Object[] methodArgs;
			try (ObjectInputStream in = new ObjectInputStream(req.getInputStream())) {
				methodName = in.readUTF();
				methodArgs = (Object[]) in.readObject();
			}

			if (this.logger.isTraceEnabled()) {
				this.logger.trace(getServletName() + ": call received "
						+ methodName + Arrays.toString(methodArgs));
			}

			if ("connect".equals(methodName)) {
				final JMXServiceURL acceptedUrl = getAcceptableJmxServiceUrl(req, resp);
				if (acceptedUrl == null) {
					return;
				}
				result = connect(connectKeyPrefix, acceptedUrl, methodArgs);
			} else {
				final boolean isClose = "close".equals(methodName);
				final Object connectKey = methodArgs[0];
				final String connectionMapKey = connectKeyPrefix + connectKey;
				final ConnectionData data;
				if (isClose) {
					data = removeConnection(connectionMapKey);
				} else {
					this.connectionsReadLock.lock();
					try {
						data = this.connections.get(connectionMapKey);
						if (data != null) {
							data.touch(); // prevent potential reaping after fetch but before use
						}
					} finally {
						this.connectionsReadLock.unlock();
					}
				}

				if (data != null) {
					if (this.logger.isTraceEnabled()) {
						this.logger.trace(getServletName() + ": call is for "
								+ data.connectionId);
					}
					try {
						result = remoteMethods.get(methodName)
								.invoke(this, data, methodArgs);
					} finally { // So as to prevent improper reaping
						if (!isClose) {
							data.touch();
						}
					}
				} else {
					if (this.logger.isInfoEnabled()) {
						this.logger.info(getServletName() + ": connect key not"
								+ " found");
					}
					errorObject = "Connect key not found";
				}
			}
		} catch (final Throwable t) {
			errorObject = unwrapAndRethrowVirtualMachineErrors(t);
		}

		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/x-ptc-jmx-http");
		try (ObjectOutputStream out = new ObjectOutputStream(
				new NonFlushingStream(resp.getOutputStream()))) {
			out.writeObject(result);
			out.writeObject(errorObject);
		}
	}

	private static final class NonFlushingStream extends FilterOutputStream {

		NonFlushingStream(final OutputStream out) {
			super(out);
		}

		@Override
		public void flush() throws IOException {
			// Flushing is suppressed.
		}
	}

	private JMXServiceURL getAcceptableJmxServiceUrl(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException {
		final String jmxUrlStr = req.getParameter(JMX_URL_REQ_PARAM_NAME);
		if (jmxUrlStr == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "jmxurl"
					+ " unspecified");
			return null;
		}

		final JMXServiceURL jmxUrl;
		try {
			jmxUrl = new JMXServiceURL(jmxUrlStr);
		} catch (final MalformedURLException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed JMX"
					+ " service URL");
			return null;
		}

		if (jmxUrl.getURLPath().startsWith("/stub/")) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "JMX service URL"
					+ " disallowed");
			return null;
		}

		if (!this.allowedServiceUrlPatterns.isEmpty()) {
			boolean allowed = false;
			for (final Pattern allowedUrlPattern : this.allowedServiceUrlPatterns) {
				if (allowedUrlPattern.matcher(jmxUrlStr).matches()) {
					allowed = true;
					break;
				}
			}
			if (!allowed) {
				if (this.logger.isDebugEnabled()) {
					this.logger.debug(getServletName() + ": JMX service URL '"
							+ jmxUrlStr + "' not allowed");
				}
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "JMX service"
						+ " URL not allowed");
				return null;
			}
		}

		for (final Pattern disallowedUrlPattern : this.disallowedServiceUrlPatterns) {
			if (disallowedUrlPattern.matcher(jmxUrlStr).matches()) {
				if (this.logger.isDebugEnabled()) {
					this.logger.debug(getServletName() + ": JMX service URL '"
							+ jmxUrlStr + "' disallowed by: "
							+ disallowedUrlPattern);
				}
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "JMX service"
						+ " URL disallowed");
				return null;
			}
		}

		return jmxUrl;
	}

	private long getLong(final ServletConfig config, final String paramName,
			final long defaultValue, final long minValue) {
		long result = defaultValue;
		final String paramValue = config.getInitParameter(paramName);
		if (paramValue != null) {
			try {
				result = Long.parseLong(paramValue);
				if (result < minValue) {
					result = minValue;
					this.logger.debug(getServletName() + ": numeric parameter "
							+ paramName + " is less than minimum value ("
							+ minValue + "); resetting to minimum value");
				}
			} catch (final NumberFormatException e) {
				this.logger.debug(getServletName() + ": numeric parameter "
						+ paramName + " is improperly formatted ["
						+ paramValue + ']', e);
			}
		}

		return result;
	}

	private List<Pattern> getPatterns(final ServletConfig config, final String prefix) {
		final SortedMap<String, String> sortedInitParams = getSortedInitParams(config, prefix);
		final ArrayList<Pattern> patterns = new ArrayList<>(sortedInitParams.size());
		sortedInitParams.values().forEach(patternStr -> {
			try {
				patterns.add(Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE));
			} catch (final PatternSyntaxException e) {
				this.logger.debug(getServletName() + ": regular expression"
						+ " pattern " + patternStr + " is improperly formatted", e);
			}
		});

		return patterns;
	}

	private static SortedMap<String, String> getSortedInitParams(
			final ServletConfig config, final String startsWith) {
		// Sort by name so that we can use indices as a semblance of precedence
		final SortedMap<String, String> sortedParams = new TreeMap<>();
		final Enumeration<String> initParamNames = config.getInitParameterNames();
		while (initParamNames.hasMoreElements()) {
			final String name = initParamNames.nextElement();
			if (name.startsWith(startsWith)) {
				sortedParams.put(name, config.getInitParameter(name));
			}
		}
		return sortedParams;
	}

	@SuppressWarnings("unchecked")
	private Object[] connect(final String connectKeyPrefix,
			final JMXServiceURL jmxUrl, final Object[] methodArgs)
			throws IOException {
		final String jmxServiceUrl = (String) methodArgs[0];
		final Map<String, ?> environment = (Map<String, ?>) methodArgs[1];
		final int clientVersion;
		if (methodArgs.length > 2) {
			clientVersion = ((Integer) methodArgs[2]).intValue();
		} else {
			clientVersion = 1;
		}

		final JMXConnector connector = JMXConnectorFactory.connect(jmxUrl, environment);
		boolean connectionAdded = false;
		try {
			final String backEndConnectionId = connector.getConnectionId();
			final MBeanServerConnection nullSubjectConnection = connector.getMBeanServerConnection();
			Object connectKey = nextRandomObject();
			String connectionMapKey = connectKeyPrefix + connectKey;
			final String connectionId;
			this.connectionsWriteLock.lock();
			try {
				// Loop to eliminate the near-theoretical possibility of a collision
				while (this.connections.containsKey(connectionMapKey)) {
					connectKey = nextRandomObject();
					connectionMapKey = connectKeyPrefix + connectKey;
				}
				connectionId = jmxServiceUrl.substring("service:jmx:".length())
						+ ' ' + connectKeyPrefix + this.connectionIdSequence
								.incrementAndGet();
				this.connections.put(connectionMapKey, new ConnectionData(
						connectionMapKey, connectionId, backEndConnectionId, connector,
						nullSubjectConnection, clientVersion));
				connectionAdded = true;
			} finally {
				this.connectionsWriteLock.unlock();
			}

			connector.addConnectionNotificationListener(this.connectionListener,
					null, connectionMapKey);

			if (this.logger.isInfoEnabled()) {
				this.logger.info(getServletName() + ": opened new connection - "
						+ connectionId);
			}
			if (this.monitor != null) {
				this.monitor.sendConnectionOpenedNotification(connectionId);
			}

			return new Object[] { connectKey, connectionId, SERVER_VERSION };
		} finally {
			if (!connectionAdded) {
				try {
					connector.close();
				} catch (final Exception e) {
					this.logger.debug(getServletName() + ": failed to close"
							+ " connector after connect failure", e);
				}
			}
		}
	}

	private Object nextRandomObject() {
		final byte[] randomBytes = new byte[this.nRandomBytes];
		this.randomNumberGenerator.nextBytes(randomBytes);
		// Encode the random bytes as a radix-36 string
		return new BigInteger(randomBytes).toString(36);
	}

	private void close(final Object connectKey) throws ListenerNotFoundException, IOException {
		final ConnectionData data = removeConnection(connectKey);
		if (data != null) {
			close(data, null);
		}
	}

	private ConnectionData removeConnection(final Object connectKey) {
		this.connectionsWriteLock.lock();
		try {
			return this.connections.remove(connectKey);
		} finally {
			this.connectionsWriteLock.unlock();
		}
	}

	// This method lets us be parsimonious with the write lock
	private ConnectionData getConnectionData(final Object connectKey) {
		this.connectionsReadLock.lock();
		try {
			return this.connections.get(connectKey);
		} finally {
			this.connectionsReadLock.unlock();
		}
	}

	private final class ReaperTask implements Runnable {

		private final long connectionMaxIdleNanos;

		ReaperTask(final long connectionMaxIdleNanos) {
			this.connectionMaxIdleNanos = connectionMaxIdleNanos;
		}

		@Override
		public void run() {
			final ConnectionData[] dataArr;
			// Take a snapshot under the read lock because the close() call
			// below can be expensive, and we don't want to lock everyone out
			// while it executes.
			JmxProxyServlet.this.connectionsReadLock.lock();
			try {
				dataArr = JmxProxyServlet.this.connections.values()
						.toArray(new ConnectionData[
								JmxProxyServlet.this.connections.size()]);
			} finally {
				JmxProxyServlet.this.connectionsReadLock.unlock();
			}

			final long nanoTime = System.nanoTime();
			for (final ConnectionData data : dataArr) {
				if (nanoTime - data.lastTouchedNanos > this.connectionMaxIdleNanos) {
					try {
						JmxProxyServlet.this.close(data.connectionMapKey);
					} catch (final Exception e) {
						JmxProxyServlet.this.logger.debug(getServletName() +
								": reaper failed to close " + data.connectionId, e);
					}
				}
			}
		}
	}

	private final class ConnectionData {

		ConnectionData(final Object connectionMapKey, final String connectionId,
				final String backEndConnectionId, final JMXConnector connector,
				final MBeanServerConnection nullSubjectConnection, final int clientVersion) {
			this.connectionMapKey = connectionMapKey;
			this.connectionId = connectionId;
			this.backEndConnectionId = backEndConnectionId;
			this.connector = connector;
			this.nullSubjectConnection = nullSubjectConnection;
			this.clientVersion = clientVersion;
			this.notificationBuffer = new NotificationBuffer(connectionId);
			touch();
		}

		/**
		 * This method is called to indicate that a request associated with this
		 * connection is about to be made or has just been completed. The server
		 * uses this value to determine if an unused connection should be
		 * closed.
		 */
		void touch() {
			this.lastTouchedNanos = System.nanoTime();
		}

		final Map<ObjectName, Map<NotifFilterWrapper, ListenerAndIds>>
			objectNameToFilterToListenerAndIdsMap = new HashMap<>();
		final Map<RemoteNotifListener, Set<Long>> listenerToIdsMap = new HashMap<>();
		final Map<Long, RemoteNotifListener> listenerIdToListenerMap = new HashMap<>();
		final ReentrantLock listenersRWLock = new ReentrantLock();
		final ReentrantLock listenersReadLock = this.listenersRWLock;
		final ReentrantLock listenersWriteLock = this.listenersRWLock;

		final NotificationBuffer notificationBuffer;

		final Object connectionMapKey;
		final String connectionId;
		final String backEndConnectionId;
		final JMXConnector connector;

		final MBeanServerConnection nullSubjectConnection;

		final int clientVersion;
		volatile long lastTouchedNanos;
	}

	private static final class ListenerAndIds {

		final RemoteNotifListener listener;
		final Set<Long> ids;

		ListenerAndIds(final RemoteNotifListener listener) {
			this.listener = listener;
			this.ids =  new TreeSet<>();
		}
	}

	private final class ConnectionListener implements NotificationListener {

		@Override
		public void handleNotification(final Notification notif, final Object handback) {
			final String type = notif.getType();
			switch (type) {
				case JMXConnectionNotification.FAILED:
				case JMXConnectionNotification.CLOSED:
					final ConnectionData data = removeConnection(handback);
					if (data != null && JMXConnectionNotification.FAILED.equals(type)) {
						final String connectionId = data.connectionId;
						if (JmxProxyServlet.this.logger.isInfoEnabled()) {
							JmxProxyServlet.this.logger.info(getServletName() +
									": connection failed - " + connectionId);
						}
						if (JmxProxyServlet.this.monitor != null) {
							JmxProxyServlet.this.monitor.sendConnectionFailedNotification(connectionId);
						}
					}
					break;
				case JMXConnectionNotification.NOTIFS_LOST:
					final ConnectionData data1 = getConnectionData(handback);
					if (data1 != null) {
						data1.notificationBuffer.setNotifsLost();
					}
					break;
			}
		}
	}

	private final class NotificationBuffer {

		NotificationBuffer(final String connectionId) {
			this.connectionId = connectionId;
		}

		void handleNotification(final ObjectName objectName,
				final long[] listenerIdArr, final Notification notif) {
			this.lock.lock();
			try {
				final int notifCount = this.notifSources.size();
				if (notifCount >= JmxProxyServlet.this.notifBufferSize +
						JmxProxyServlet.this.notifBufferMaxOverflow) {
					final int nToRemove = (notifCount - JmxProxyServlet.this.notifBufferSize) + 1;
					if (JmxProxyServlet.this.logger.isInfoEnabled()) {
						JmxProxyServlet.this.logger.info(getServletName() +
								": too many notifications (" + notifCount +
								") in buffer; removing " + nToRemove + " entries [" +
								this.connectionId + ']');
					}

					this.notifSources.removeFirstNElements(nToRemove);
					this.listenerIdArrs.removeFirstNElements(nToRemove);
					this.notifications.removeFirstNElements(nToRemove);

					if (this.nNotifsLost >= 0) {
						this.nNotifsLost += nToRemove;
					}
				}

				this.notifSources.add(objectName);
				this.listenerIdArrs.add(listenerIdArr);
				this.notifications.add(notif);

				this.condition.signalAll();;
			} finally {
				this.lock.unlock();
			}
		}

		void setNotifsLost() {
			this.lock.lock();
			try {
				this.nNotifsLost = -1;
				this.condition.signalAll();
			} finally {
				this.lock.unlock();
			}
		}

		/** Can return null */
		Object[] getNotifications(final long clientWaitMillis) {
			this.lock.lock();
			try {
				// Nothing to send yet: wait for notifications or a lost notice.
				if (!this.notifsLostSentButNotAcked && this.nNotifsLost == 0
						&& this.notifications.isEmpty()) {
					// Wait for notifications if the initial wait time is
					// greater than the time we would allow for notification
					// processing.
					if (JmxProxyServlet.this.allowedNotifProcTime < clientWaitMillis) {
						try {
							// Leave the allowed processing time out of the wait.
							this.condition.await(clientWaitMillis -
									JmxProxyServlet.this.allowedNotifProcTime,
									TimeUnit.MILLISECONDS);
						} catch (final InterruptedException e) {
							JmxProxyServlet.this.logger.debug(getServletName() +
									": getNotifications wait was interrupted [" +
									this.connectionId + ']', e);
						}
						if (!this.notifsLostSentButNotAcked &&
								this.nNotifsLost == 0 && this.notifications.isEmpty()) {
							return null;
						}
					} else {
						return null; // short wait without sleep
					}
				}

				// Reset nNotifsLost (to -1) if the last thing we did was send
				// notifications lost and it hasn't been acknowledged yet.
				if (this.notifsLostSentButNotAcked) {
					this.nNotifsLost = -1;
				}

				int nConverted = this.notifications.size();
				if (nConverted > JmxProxyServlet.this.maxNotifsPerResponse) {
					if (JmxProxyServlet.this.logger.isDebugEnabled()) {
						JmxProxyServlet.this.logger.debug(getServletName() +
								": too many notifications (" + nConverted +
								") to send at once; sending first " +
								JmxProxyServlet.this.maxNotifsPerResponse + " [" +
								this.connectionId + ']');
					}
					nConverted = JmxProxyServlet.this.maxNotifsPerResponse;
				}

				Object[] notifsArr = new Object[nConverted];
				int nSent = 0;
				for (int i = 0; i < nConverted; ++i) {
					// Skip notifications that fail to marshal.
					final byte[] marshalledNotif;
					try {
						marshalledNotif = marshalObject(this.notifications.get(i));
					} catch (final IOException e) {
						JmxProxyServlet.this.logger.debug(getServletName() +
								": exception marshalling notification [" +
								this.connectionId + ']', e);
						continue;
					}
					notifsArr[nSent++] = new Object[] {
							this.notifSources.get(i),
							this.listenerIdArrs.get(i),
							marshalledNotif };
				}
				// If every conversion failed and nNotifsLost is 0, drop the
				// failed entries and return null.
				if (nSent == 0 && this.nNotifsLost == 0) {
					this.notifSources.removeFirstNElements(nConverted);
					this.listenerIdArrs.removeFirstNElements(nConverted);
					this.notifications.removeFirstNElements(nConverted);
					return null;
				}
				if (nSent < nConverted) {
					final Object[] tmp = new Object[nSent];
					System.arraycopy(notifsArr, 0, tmp, 0, tmp.length);
					notifsArr = tmp;
				}

				final int nLostToReport = this.nNotifsLost;
				if (this.nNotifsLost != 0) {
					this.notifsLostSentButNotAcked = true;
					this.nNotifsLost = 0;
				}

				// notifsRemovedSoFar is the client-side value after adding
				// nConverted, not nSent
				return new Object[] {
						Integer.valueOf(nLostToReport),
						Long.valueOf(this. notifsRemovedSoFar + nConverted),
						notifsArr };
			} finally {
				this.lock.unlock();
			}
		}

		void notificationsReceived(final long notifsRemovedSoFar) {
			this.lock.lock();
			try {
				this.notifsLostSentButNotAcked = false;
				final int nToRemove = (int) (notifsRemovedSoFar - this.notifsRemovedSoFar);
				if (nToRemove > 0) {
					this.notifSources.removeFirstNElements(nToRemove);
					this.listenerIdArrs.removeFirstNElements(nToRemove);
					this.notifications.removeFirstNElements(nToRemove);
					this.notifsRemovedSoFar = notifsRemovedSoFar;
				}
			} finally {
				this.lock.unlock();
			}
		}

		private final ReentrantLock lock = new ReentrantLock();
		private final Condition condition = this.lock.newCondition();

		private final ExtendedArrayList<ObjectName> notifSources = new ExtendedArrayList<>();
		private final ExtendedArrayList<long[]> listenerIdArrs = new ExtendedArrayList<>();
		private final ExtendedArrayList<Notification> notifications = new ExtendedArrayList<>();

		private final String connectionId;

		private boolean notifsLostSentButNotAcked;
		private int nNotifsLost;
		private long notifsRemovedSoFar;
	}

	private static final class ExtendedArrayList<T> extends ArrayList<T> {

		private static final long serialVersionUID = 1L;

		ExtendedArrayList() {
			// nothing to do
		}

		void removeFirstNElements(final int n) {
			removeRange(0, n);
		}
	}

	/**
	 * Wraps a notification filter so that the standard filter classes are
	 * compared by their settings rather than by their own equals() and
	 * hashCode().
	 */
	private static final class NotifFilterWrapper {

		NotifFilterWrapper(final NotificationFilter filter) {
			final Class<?> filterClass = filter.getClass();
			if (filterClass == NotificationFilterSupport.class) {
				this.targetObject = new HashSet<>(
						((NotificationFilterSupport) filter).getEnabledTypes());
			} else if (filterClass == AttributeChangeNotificationFilter.class) {
				this.targetObject = new HashSet<>(
						((AttributeChangeNotificationFilter) filter).getEnabledAttributes());
			} else if (filterClass == MBeanServerNotificationFilter.class) {
				final MBeanServerNotificationFilter mbeanServerFilter =
						(MBeanServerNotificationFilter) filter;
				final ArrayList<Object> list = new ArrayList<>(3);
				list.add(new HashSet<>(mbeanServerFilter.getEnabledTypes()));

				final Vector<ObjectName> enabledObjectNames;
				if ((enabledObjectNames = mbeanServerFilter.getEnabledObjectNames()) != null) {
					list.add(new HashSet<>(enabledObjectNames));
				} else {
					list.add(null);
				}

				final Vector<ObjectName> disabledObjectNames;
				if ((disabledObjectNames = mbeanServerFilter.getDisabledObjectNames()) != null) {
					list.add(new HashSet<>(disabledObjectNames));
				}

				this.targetObject = list;
			} else {
				this.targetObject = filter;
			}
			this.hashCode = this.targetObject.hashCode();
		}

		@Override
		public boolean equals(final Object other) {
			if (other == this) {
				return true;
			}
			if (!(other instanceof NotifFilterWrapper)) {
				return false;
			}
			return this.targetObject.equals(((NotifFilterWrapper) other).targetObject);
		}

		@Override
		public int hashCode() {
			return this.hashCode;
		}

		private final Object targetObject;
		private final int hashCode;
	}

	private final class RemoteNotifListener implements NotificationListener {

		RemoteNotifListener(final Object connectionMapKey, final ObjectName objectName,
				final NotificationFilter notificationFilter,
				final NotifFilterWrapper notifFilterWrapper) {
			this.connectionMapKey = connectionMapKey;
			this.objectName = objectName;
			this.notificationFilter = notificationFilter;
			this.notifFilterWrapper = notifFilterWrapper;
		}

		@Override
		public void handleNotification(final Notification notification,
				final Object handback) {
			if (this.notificationFilter != null &&
					!this.notificationFilter.isNotificationEnabled(notification)) {
				return;
			}
			final ConnectionData data = getConnectionData(this.connectionMapKey);
			if (data == null) {
				return;
			}
			final long[] convertedListenerIdArr;
			final Lock listenersReadLock = data.listenersReadLock;
			listenersReadLock.lock();
			try {
				final Set<Long> listenerIdSet = data.listenerToIdsMap.get(this);
				if (listenerIdSet == null) {
					return;
				}
				final int arrLength = listenerIdSet.size();
				if (arrLength == 0) {
					return;
				}
				int i = 0;
				convertedListenerIdArr = new long[arrLength];
				for (final long listenerId : listenerIdSet) {
					convertedListenerIdArr[i++] = listenerId;
				}
			} finally {
				listenersReadLock.unlock();
			}

			// Buffer the notification together with the ids of the client
			// listeners it is meant for.
			data.notificationBuffer.handleNotification(this.objectName,
					convertedListenerIdArr, notification);
		}

		final Object connectionMapKey;
		final ObjectName objectName;
		final NotificationFilter notificationFilter;
		final NotifFilterWrapper notifFilterWrapper;
	}

	public void addNotificationListenerId(final ConnectionData data,
			final Object[] methodArgs)
			throws InstanceNotFoundException, IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final long listenerId = ((Number) methodArgs[3]).longValue();
		final NotificationFilter filter = getNotificationFilter((byte[]) methodArgs[4]);

		final RemoteNotifListener notifListener = addNotificationListenerIdLocal(
				data, name, filter, listenerId);

		if (notifListener != null) {
			boolean addedNotifListenerRemoteGlobal = false;
			try {
				getMBeanServerConnection(data, methodArgs).addNotificationListener(
						name, notifListener, filter, null);
				addedNotifListenerRemoteGlobal = true;
			} finally {
				if (!addedNotifListenerRemoteGlobal) {
					removeNotificationListenerIdsLocal(
							data, name, new long[] { listenerId });
				}
			}
		}
	}

	private NotificationFilter getNotificationFilter(
			final byte[] notificationFilterArr) {
		if (notificationFilterArr != null) {
			try {
				return (NotificationFilter) unmarshalObject(notificationFilterArr);
			} catch (final VirtualMachineError e) {
				throw e;
			} catch (final Throwable t) {
				// An unreadable filter is treated as no filter
			}
		}

		return null;
	}

	private RemoteNotifListener addNotificationListenerIdLocal(
			final ConnectionData data, final ObjectName objectName,
			final NotificationFilter filter, final long listenerId) {
		boolean addedNewNotifListener = false;
		final RemoteNotifListener convertedListener;
		final Lock listenersWriteLock = data.listenersWriteLock;
		listenersWriteLock.lock();
		try {
			final Map<ObjectName, Map<NotifFilterWrapper, ListenerAndIds>>
					objectNameToFilterToListenerAndIdsMap =
							data.objectNameToFilterToListenerAndIdsMap;
			Map<NotifFilterWrapper, ListenerAndIds> localFilterToListenerAndIdsMap =
					objectNameToFilterToListenerAndIdsMap.get(objectName);
			if (localFilterToListenerAndIdsMap == null) {
				localFilterToListenerAndIdsMap = new HashMap<>(2);
				objectNameToFilterToListenerAndIdsMap.put(
						objectName, localFilterToListenerAndIdsMap);
			}
			final NotifFilterWrapper notifFilterWrapper = filter != null ?
					new NotifFilterWrapper(filter) : null;
			ListenerAndIds listenerAndIds = localFilterToListenerAndIdsMap.get(notifFilterWrapper);
			if (listenerAndIds == null) {
				// No listener yet for this name and filter; create one
				convertedListener = new RemoteNotifListener(
						data.connectionMapKey, objectName, filter, notifFilterWrapper);
				listenerAndIds = new ListenerAndIds(convertedListener);
				data.listenerToIdsMap.put(convertedListener, listenerAndIds.ids);
				localFilterToListenerAndIdsMap.put(notifFilterWrapper, listenerAndIds);
				addedNewNotifListener = true;
			} else {
				convertedListener = listenerAndIds.listener;
			}
			// Increment usage if (remote) listener is reused
			listenerAndIds.ids.add(Long.valueOf(listenerId));
			data.listenerIdToListenerMap.put(Long.valueOf(listenerId), convertedListener);
		} finally {
			listenersWriteLock.unlock();
		}

		return addedNewNotifListener ? convertedListener : null;
	}

	public void removeNotificationListenerIds(final ConnectionData data,
			final Object[] methodArgs)
			throws InstanceNotFoundException, ListenerNotFoundException, IOException {
		final ObjectName objectName = (ObjectName) methodArgs[2];
		final long[] listenerIdArr = (long[]) methodArgs[3];

		final Collection<RemoteNotifListener> listeners =
				removeNotificationListenerIdsLocal(data, objectName, listenerIdArr);

		if (listenerIdArr.length > 1) {
			// Ignore failure... We're still removing the Ids
			listeners.forEach(listener -> {
				try {
					getMBeanServerConnection(data, methodArgs).removeNotificationListener(
							objectName, listener, listener.notificationFilter, null);
				} catch (final Exception e) {
					this.logger.warn(getServletName() + ": removeNotificationListenerIds()"
							+ " failed during multi-listener removal for "
							+ data.connectionId, e);
				}
			});
		} else if (!listeners.isEmpty()) {
			final RemoteNotifListener listener = listeners.iterator().next();
			boolean failedToRemoveValidNotifListener = true;
			try {
				getMBeanServerConnection(data, methodArgs).removeNotificationListener(
						objectName, listener, listener.notificationFilter, null);
				failedToRemoveValidNotifListener = false;
			} finally {
				// If the remote removal failed, restore the local listener data
				if (failedToRemoveValidNotifListener) {
					addNotificationListenerIdLocal(data, objectName,
							listener.notificationFilter, listenerIdArr[0]);
				}
			}
		}
	}

	private Collection<RemoteNotifListener> removeNotificationListenerIdsLocal(
			final ConnectionData data, final ObjectName objectName,
			final long[] listenerIdArr) {
		final Collection<RemoteNotifListener> notifListenersToRemove = new ArrayList<>();
		final Map<ObjectName, Map<NotifFilterWrapper, ListenerAndIds>>
			objectNameToFilterToListenerAndIdsMap =
					data.objectNameToFilterToListenerAndIdsMap;
		final Map<RemoteNotifListener, Set<Long>> listenerToIdsMap =
				data.listenerToIdsMap;
		final Map<Long, RemoteNotifListener> listenerIdToListenerMap =
				data.listenerIdToListenerMap;
		final Lock listenersWriteLock = data.listenersWriteLock;
		listenersWriteLock.lock();
		try {
			for (final long listenerId : listenerIdArr) {
				final Long listenerIdLong = Long.valueOf(listenerId);
				final RemoteNotifListener convertedListener =
						listenerIdToListenerMap.remove(listenerIdLong);
				final Map<NotifFilterWrapper, ListenerAndIds> localFilterToListenerAndIdsMap =
						objectNameToFilterToListenerAndIdsMap.get(objectName);
				if (localFilterToListenerAndIdsMap != null && convertedListener != null) {
					final NotifFilterWrapper notifFilterWrapper = convertedListener.notifFilterWrapper;
					final ListenerAndIds listenerAndIds = localFilterToListenerAndIdsMap.get(
							notifFilterWrapper);
					if (listenerAndIds != null) {
						final Set<Long> listenerIdSet = listenerAndIds.ids;
						listenerIdSet.remove(listenerIdLong);
						if (listenerIdSet.isEmpty()) {
							localFilterToListenerAndIdsMap.remove(notifFilterWrapper);
							if (localFilterToListenerAndIdsMap.isEmpty()) {
								objectNameToFilterToListenerAndIdsMap.remove(objectName);
							}
							listenerToIdsMap.remove(convertedListener);
							notifListenersToRemove.add(convertedListener);
						}
					}
				}
			}
		} finally {
			listenersWriteLock.unlock();
		}

		return notifListenersToRemove;
	}

	public void removeListenerDataForName(final ConnectionData data,
			final Object[] methodArgs) {
		final ObjectName objectName = (ObjectName) methodArgs[1];

		final Lock listenersWriteLock = data.listenersWriteLock;
		listenersWriteLock.lock();
		try {
			final Map<NotifFilterWrapper, ListenerAndIds> localFilterToListenerAndIdsMap =
					data.objectNameToFilterToListenerAndIdsMap.remove(objectName);
			// Nothing is registered locally for this name.
			if (localFilterToListenerAndIdsMap != null) {
				final Map<RemoteNotifListener, Set<Long>> listenerToIdsMap = data.listenerToIdsMap;
				final Map<Long, RemoteNotifListener> listenerIdToListenerMap =
						data.listenerIdToListenerMap;
				localFilterToListenerAndIdsMap.values().forEach(listenerAndIds -> {
					listenerToIdsMap.remove(listenerAndIds.listener).forEach(listenerIdToListenerMap::remove);
				});
			} else {
				this.logger.debug(data.connectionId + ": removeListenerDataForName() -" +
						" no local listeners found for " + objectName);
			}
		} finally {
			listenersWriteLock.unlock();
		}
	}

	public Object[] getNotifications(final ConnectionData data,
			final Object[] methodArgs) {
		final long timeoutMillis = ((Number) methodArgs[1]).longValue();
		return data.notificationBuffer.getNotifications(timeoutMillis);
	}

	public void notificationsReceived(final ConnectionData data,
			final Object[] methodArgs) {
		final long notifsRemovedSoFar = ((Number) methodArgs[1]).longValue();
		data.notificationBuffer.notificationsReceived(notifsRemovedSoFar);
	}

	public void close(final ConnectionData data, final Object[] methodArgs)
			throws ListenerNotFoundException, IOException {
		final String connectionId = data.connectionId;
		if (this.logger.isInfoEnabled()) {
			this.logger.info(getServletName() + ": closing connection - "
					+ connectionId);
		}
		final JMXConnector connector = data.connector;
		try {
			connector.removeConnectionNotificationListener(this.connectionListener,
					null, data.connectionMapKey);
		} catch (final ListenerNotFoundException e) {
			this.logger.debug(getServletName() + ": connection listener not"
					+ " found for " + connectionId, e);
		}
		try {
			connector.close();
		} finally {
			if (this.monitor != null) {
				this.monitor.sendConnectionClosedNotification(connectionId);
			}
		}
	}

	public void ping(final ConnectionData data, final Object[] methodArgs) {
		// Nothing to do; the call itself refreshes the connection's idle time.
	}

	public String getDefaultDomain(final ConnectionData data,
			final Object[] methodArgs) throws IOException {
		return getMBeanServerConnection(data, methodArgs).getDefaultDomain();
	}

	public String[] getDomains(final ConnectionData data,
			final Object[] methodArgs) throws IOException {
		return getMBeanServerConnection(data, methodArgs).getDomains();
	}

	public Integer getMBeanCount(final ConnectionData data,
			final Object[] methodArgs) throws IOException {
		return getMBeanServerConnection(data, methodArgs).getMBeanCount();
	}

	public ObjectInstance getObjectInstance(final ConnectionData data,
			final Object[] methodArgs)
			throws InstanceNotFoundException, IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		return getMBeanServerConnection(data, methodArgs).getObjectInstance(name);
	}

	public boolean isInstanceOf(final ConnectionData data,
			final Object[] methodArgs) throws InstanceNotFoundException, IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final String className = (String) methodArgs[3];
		return getMBeanServerConnection(data, methodArgs).isInstanceOf(name, className);
	}

	public boolean isRegistered(final ConnectionData data,
			final Object[] methodArgs) throws IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		return getMBeanServerConnection(data, methodArgs).isRegistered(name);
	}

	public Set<ObjectInstance> queryMBeans(final ConnectionData data,
			final Object[] methodArgs) throws IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final QueryExp filter = (QueryExp) methodArgs[3];
		return getMBeanServerConnection(data, methodArgs).queryMBeans(name, filter);
	}

	public Set<ObjectName> queryNames(final ConnectionData data,
			final Object[] methodArgs) throws IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final QueryExp filter = (QueryExp) methodArgs[3];
		return getMBeanServerConnection(data, methodArgs).queryNames(name, filter);
	}

	public ObjectInstance createMBean(final ConnectionData data,
			final Object[] methodArgs)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, InstanceNotFoundException,
			IOException {
		ObjectInstance objectInstance;
		final MBeanServerConnection connection = getMBeanServerConnection(data, methodArgs);
		switch (methodArgs.length) {
			case 4:
				objectInstance = connection.createMBean(
						(String) methodArgs[2], (ObjectName) methodArgs[3]);
				break;
			case 5:
				objectInstance = connection.createMBean(
						(String) methodArgs[2], (ObjectName) methodArgs[3],
						(ObjectName) methodArgs[4]);
				break;
			case 6:
				objectInstance = connection.createMBean(
						(String) methodArgs[2], (ObjectName) methodArgs[3],
						(Object[]) methodArgs[4], (String[]) methodArgs[5]);
				break;
			case 7:
				objectInstance = connection.createMBean(
						(String) methodArgs[2],
						(ObjectName) methodArgs[3], (ObjectName) methodArgs[4],
						(Object[]) methodArgs[5], (String[]) methodArgs[6]);
				break;
			default:
				throw new IllegalArgumentException("Wrong number of arguments");
		}
		return objectInstance;
	}

	public void unregisterMBean(final ConnectionData data,
			final Object[] methodArgs)
			throws MBeanRegistrationException, InstanceNotFoundException,
			IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		getMBeanServerConnection(data, methodArgs).unregisterMBean(name);
	}

	public MBeanInfo getMBeanInfo(final ConnectionData data, final Object[] methodArgs)
			throws InstanceNotFoundException, IntrospectionException,
			ReflectionException, IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		return getMBeanServerConnection(data, methodArgs).getMBeanInfo(name);
	}

	public Object getAttribute(final ConnectionData data,
			final Object[] methodArgs) throws MBeanException, AttributeNotFoundException,
				InstanceNotFoundException, ReflectionException, IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final String attribute = (String) methodArgs[3];
		return getMBeanServerConnection(data, methodArgs).getAttribute(name, attribute);
	}

	public AttributeList getAttributes(final ConnectionData data,
			final Object[] methodArgs)
			throws InstanceNotFoundException, ReflectionException, IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final String[] attributes = (String[]) methodArgs[3];
		return getMBeanServerConnection(data, methodArgs).getAttributes(name, attributes);
	}

	public void setAttribute(final ConnectionData data, final Object[] methodArgs)
			throws InstanceNotFoundException, AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException, ReflectionException,
			IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final Attribute attribute = (Attribute) methodArgs[3];
		getMBeanServerConnection(data, methodArgs).setAttribute(name, attribute);
	}

	public AttributeList setAttributes(final ConnectionData data,
			final Object[] methodArgs)
			throws InstanceNotFoundException, ReflectionException, IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final AttributeList attributes = (AttributeList) methodArgs[3];
		return getMBeanServerConnection(data, methodArgs).setAttributes(name, attributes);
	}

	public Object invoke(final ConnectionData data,
			final Object[] methodArgs) throws InstanceNotFoundException,
			MBeanException, ReflectionException, IOException {
		final ObjectName name = (ObjectName) methodArgs[2];
		final String operationName = (String) methodArgs[3];
		final Object[] params = (Object[]) methodArgs[4];
		final String[] signature = (String[]) methodArgs[5];
		return getMBeanServerConnection(data, methodArgs).invoke(
				name, operationName, params, signature);
	}

	public void addNotificationListener(final ConnectionData data,
			final Object[] methodArgs) throws InstanceNotFoundException,
			IOException {
		final ObjectName observed = (ObjectName) methodArgs[2];
		getMBeanServerConnection(data, methodArgs).addNotificationListener(
				observed, (ObjectName) methodArgs[3],
				(NotificationFilter) methodArgs[4], methodArgs[5]);
	}

	public void removeNotificationListener(final ConnectionData data,
			final Object[] methodArgs)
			throws InstanceNotFoundException, ListenerNotFoundException,
			IOException {
		final ObjectName observed = (ObjectName) methodArgs[2];
		final ObjectName listener = (ObjectName) methodArgs[3];
		final MBeanServerConnection connection = getMBeanServerConnection(data, methodArgs);
		if (methodArgs.length == 4) {
			connection.removeNotificationListener(observed, listener);
		} else {
			connection.removeNotificationListener(observed, listener,
					(NotificationFilter) methodArgs[4], methodArgs[5]);
		}
	}

	private static MBeanServerConnection getMBeanServerConnection(
			final ConnectionData data, final Object[] methodArgs)
			throws IOException {
		final Subject delegationSubject = (Subject) methodArgs[1];
		if (delegationSubject == null) {
			return data.nullSubjectConnection;
		}
		return data.connector.getMBeanServerConnection(delegationSubject);
	}

	private static byte[] marshalObject(final Object object) throws IOException {
		if (object == null) {
			return null;
		}
		final ByteArrayOutputStream boas = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(boas)) {
			oos.writeObject(object);
		}
		return boas.toByteArray();
	}

	private static Object unmarshalObject(final byte[] objectArr)
			throws ClassNotFoundException, IOException {
		if (objectArr == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(objectArr))) {
			return in.readObject();
		}
	}

	private static Throwable unwrapAndRethrowVirtualMachineErrors(final Throwable t) {
		final Throwable cause = getRootCause(t);
		if (cause instanceof VirtualMachineError) {
			throw (VirtualMachineError) cause;
		}
		return cause;
	}

	private static Throwable getRootCause(final Throwable t) {
		if (t instanceof InvocationTargetException ||
				t instanceof ExceptionInInitializerError) {
			final Throwable cause = t.getCause();
			if (cause != null) {
				return getRootCause(cause);
			}
		}
		return t;
	}

	private final SecureRandom randomNumberGenerator = new SecureRandom();

	private final NotificationListener connectionListener = new ConnectionListener();

	private final ReentrantReadWriteLock connectionsRWLock = new ReentrantReadWriteLock();
	final ReentrantReadWriteLock.ReadLock connectionsReadLock = this.connectionsRWLock.readLock();
	private final ReentrantReadWriteLock.WriteLock connectionsWriteLock = this.connectionsRWLock.writeLock();
	Map<Object, ConnectionData> connections;

	private AtomicLong connectionIdSequence;

	private ScheduledExecutorService reaperService;

	Logger logger;
	Monitor monitor;
	int maxNotifsPerResponse;
	int notifBufferSize;
	int notifBufferMaxOverflow;
	private int nRandomBytes;
	long allowedNotifProcTime;
	private boolean useSessions;
	private List<Pattern> allowedServiceUrlPatterns;
	private List<Pattern> disallowedServiceUrlPatterns;

	private static final Integer SERVER_VERSION = Integer.valueOf(2);

	private static final Map<String, Method> remoteMethods = new HashMap<>();
	static {
		final String[] methodNameArr = { "close",
			"getNotifications",
			"notificationsReceived",
			"ping",
			"getDefaultDomain",
			"getDomains",
			"getMBeanCount",
			"getObjectInstance",
			"isInstanceOf",
			"isRegistered",
			"queryMBeans",
			"queryNames",
			"createMBean",
			"unregisterMBean",
			"getMBeanInfo",
			"getAttribute",
			"getAttributes",
			"setAttribute",
			"setAttributes",
			"invoke",
			"addNotificationListener",
			"removeNotificationListener",
			"addNotificationListenerId",
			"removeNotificationListenerIds",
			"removeListenerDataForName" };
		try {
			for (final String methodName : methodNameArr) {
				remoteMethods.put(methodName,
						JmxProxyServlet.class.getMethod(methodName,
								ConnectionData.class, Object[].class));
			}
		} catch (final NoSuchMethodException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final ThreadFactory REAPER_THREAD_FACTORY;
	static {
		// If wt.jmx.core.NamedThreadFactory exists, use it.
		final String reaperThreadNamePrefix = JmxProxyServlet.class.getName() +
				".reaper";
		ThreadFactory reaperThreadFactory;
		try {
			reaperThreadFactory = (ThreadFactory) Class.forName(
					"wt.jmx.core.NamedThreadFactory")
					.getConstructor(String.class, boolean.class)
					.newInstance(reaperThreadNamePrefix, Boolean.TRUE);
		} catch (final Throwable t) {
			unwrapAndRethrowVirtualMachineErrors(t);
			reaperThreadFactory = new ThreadFactory() {
				private final AtomicInteger threadNumberGenerator = new AtomicInteger(1);
				@Override
				public final Thread newThread(final Runnable r) {
					final int threadNumber = this.threadNumberGenerator.getAndIncrement();
					final Thread thread = new Thread(r, threadNumber > 1 ?
							reaperThreadNamePrefix + '-' + threadNumber :
							reaperThreadNamePrefix);
					thread.setDaemon(true); // So that the JVM can terminate
					return thread;
				}
			};
		}
		REAPER_THREAD_FACTORY = reaperThreadFactory;
	}

	/**
	 * This initialization parameter specifies the delay in seconds between
	 * runs of the task that closes idle connections. The &lt;param-value&gt
	 * must represent a positive integer. If the parameter value is not
	 * specified in <tt>web.xml</tt> or is specified as an improperly formatted
	 * number, the default value of 60 seconds is used; values below 1 are
	 * raised to 1.
	 */
	public static final String REAPER_INTERVAL_SECONDS_PARAM_NAME = "reaperIntervalSeconds";

	/**
	 * This initialization parameter specifies the maximum number of seconds
	 * that a connection can be idle before the server is free to close it. The
	 * &lt;param-value&gt must represent a positive integer. If the parameter
	 * value is not specified in <tt>web.xml</tt> or is specified as an
	 * improperly formatted number, the default value of 300 seconds is used;
	 * values below 1 are raised to 1.
	 */
	public static final String CONNECTION_MAX_IDLE_SECONDS_PARAM_NAME = "connectionMaxIdleSeconds";

	/**
	 * This initialization parameter specifies the maximum number of
	 * notifications to be sent to the clients at a time. Any extra
	 * notifications are queued to be sent in the next response. The &lt;
	 * param-value&gt; must represent a positive integer. If the parameter value
	 * is not specified in <tt>web.xml</tt> or is specified as an improperly
	 * formatted number, the default value of 1000 notifications is used;
	 * values below 1 are raised to 1.
	 */
	public static final String MAX_NOTIFS_PER_RESPONSE_PARAM_NAME = "maxNotifsPerResponse";

	/**
	 * This initialization parameter specifies the number of seconds that will
	 * be allowed to marshal and unmarshal the notifications peculiar to a call
	 * to getNotifications(). The &lt;param-value&gt must represent a positive
	 * integer. If the parameter value is not specified in <tt>web.xml</tt> or
	 * is specified as an improperly formatted number, the default value of
	 * 10 seconds is used; values below 1 are raised to 1.
	 */
	public static final String ALLOWED_NOTIF_PROC_SECONDS_PARAM_NAME = "allowedNotifProcSeconds";

	/**
	 * This initialization parameter specifies the minimum size of the
	 * notification buffer. Only in the case of a client that allows the number
	 * of notifications to grow to the maximum allowable overflow is the size of
	 * the notification buffer allowed to exceed the value of this parameter.
	 * The &lt;param-value&gt must represent a positive integer. If the parameter
	 * value is not specified in <tt>web.xml</tt> or is specified as an
	 * improperly formatted number, the default value of 5000 notifications is
	 * used; values below 1 are raised to 1.
	 *
	 * @see #NOTIF_BUFFER_MAX_OVERFLOW_PARAM_NAME
	 */
	public static final String NOTIF_BUFFER_SIZE_PARAM_NAME = "notifBufferSize";

	/**
	 * This initialization parameter specifies the maximum overflow past
	 * {@value #NOTIF_BUFFER_SIZE_PARAM_NAME} that will be allowed for one
	 * client connection. The &lt;param-value&gt must represent a non-negative
	 * integer. If the parameter value is not specified in <tt>web.xml</tt> or is
	 * specified as an improperly formatted number, the default value of 200
	 * notifications is used; negative values are raised to 0.
	 *
	 * @see #NOTIF_BUFFER_SIZE_PARAM_NAME
	 */
	public static final String NOTIF_BUFFER_MAX_OVERFLOW_PARAM_NAME = "notifBufferMaxOverflow";

	/**
	 * This initialization parameter specifies use of HTTP sessions by clients.
	 * The <i>absence</i> of this parameter implies use of HTTP sessions; only
	 * the value <tt>false</tt> disables them.
	 */
	public static final String USE_SESSIONS_PARAM_NAME = "useSessions";

	/**
	 * This initialization parameter specifies the number of random bytes to use
	 * when assigning key values to new connections. The &lt;param-value&gt must
	 * represent a positive integer. If the parameter value is not specified in
	 * <tt>web.xml</tt> or is specified as an improperly formatted number, the
	 * default value of 8 is used with HTTP sessions and 16 without; values
	 * below 1 are raised to 1.
	 */
	public static final String NMB_RANDOM_BYTES_PARAM_NAME = "nRandomBytes";

	/**
	 * This initialization parameter specifies whether an MBean should be
	 * registered that is used for {@code JmxProxyServletMonitor}. The default
	 * is <tt>true</tt>; a value of <tt>false</tt> will suppress registration.
	 */
	public static final String REGISTER_MBEAN_PARAM_NAME = "registerMBean";

	/**
	 * The request parameter containing the JMX service URL.
	 */
	public static final String JMX_URL_REQ_PARAM_NAME = "jmxurl";

	/**
	 * This initialization parameter specifies the prefix of parameter names of
	 * regular expression patterns to match intentionally exposed JMX service
	 * URLs passed in the {@value #JMX_URL_REQ_PARAM_NAME} request parameter.
	 * The <i>suffix</i> to this parameter name should be unique to avoid a
	 * collision. Only regular expression patterns that are properly formatted
	 * and follow this prefix will be used. These patterns will automatically
	 * have <tt>Pattern.CASE_INSENSITIVE</tt> specified and must match the whole
	 * URL. The <i>existence</i> of at least one property of this prefix
	 * causes this policy to be enforced. If enabled, requests lacking an
	 * explicitly allowed JMX service URL are given an HTTP <tt>403</tt>
	 * response - "JMX service URL not allowed".
	 *
	 * @see #DISALLOWED_SERVICE_URL_PARAM_PREFIX
	 */
	public static final String ALLOW_SERVICE_URL_PARAM_PREFIX = "allowJmxServiceUrl.";
	/**
	 * This initialization parameter specifies the prefix of parameter names of
	 * regular expression patterns to match JMX service URLs to be disallowed.
	 * This policy is enforced even if {@value #ALLOW_SERVICE_URL_PARAM_PREFIX}
	 * is used and a pattern from {@value #ALLOW_SERVICE_URL_PARAM_PREFIX}
	 * matches. The <i>suffix</i> to this parameter name should be unique to
	 * avoid a collision. Only regular expression patterns that are properly
	 * formatted and follow this prefix will be used. These patterns will
	 * automatically have <tt>Pattern.CASE_INSENSITIVE</tt> specified and must
	 * match the whole URL. Requests containing an explicitly disallowed JMX
	 * service URL are given an HTTP <tt>403</tt> response - "JMX service URL
	 * disallowed".
	 *
	 * @see #ALLOW_SERVICE_URL_PARAM_PREFIX
	 */
	public static final String DISALLOWED_SERVICE_URL_PARAM_PREFIX = "disallowJmxServiceUrl.";

	public interface Monitor {
		void sendConnectionOpenedNotification(String connectionId);
		void sendConnectionClosedNotification(String connectionId);
		void sendConnectionFailedNotification(String connectionId);
		void deregister();
	}
}
