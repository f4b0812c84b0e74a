/*
 * Wraps an MBeanServer in a dynamic proxy implementing MBeanServerForwarder, so each call reaches
 * invoke, is forwarded to the current target server, and is logged. invoke chooses a logger by
 * method name (read, invoke, write or unregister, else general) and numbers the call from a shared
 * counter. It then logs the call, optionally times it, logs any failure at warning or error level
 * and rethrows it. The adapter class is chosen once at class load: log4j unless the property is
 * "false" or log4j fails to load, otherwise java.util.logging. A per-call logging environment is
 * set up at most once per call and torn down after it.
 */
package wt.jmx.remote.forwarder;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

public class LoggingForwarder implements InvocationHandler
{

	private static final String BASE_LOGGER_NAME = "wt.jmx.access";

	/**
	 * The static getLogger(String) of the adapter class chosen below; every logger here is built
	 * through it.
	 */
	private static final Method logFactoryMethod;

	static
	{
		Class loggerClass = null;

		final String prop = LoggingForwarder.class.getName() + ".log4j.allowed";
		// Any value other than the exact string "false", including an unset property, lets log4j
		// be tried.
		if (!"false".equals(System.getProperty(prop)))
		{
			try
			{
				loggerClass = Class.forName("wt.jmx.remote.forwarder.Log4jLogger");
			}
			catch (final Throwable t)
			{
				// A failed log4j load, such as Log4jLogger's initializer error, falls back to
				// java.util.logging; only VirtualMachineErrors propagate.
				if (t instanceof VirtualMachineError)
				{
					throw (VirtualMachineError) t;
				}
				// ignore
			}
		}
		if (loggerClass == null)
		{
			try
			{
				loggerClass = Class.forName("wt.jmx.remote.forwarder.Java14Logger");
			}
			catch (final Exception e)
			{
				throw new ExceptionInInitializerError(e);
			}
		}

		try
		{
			logFactoryMethod = loggerClass.getMethod(
					"getLogger",
					String.class);
		}
		catch (final Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private static LoggerIntf getLogger(final String name)
	{
		try
		{
			return (LoggerIntf) logFactoryMethod.invoke(
					null,
					name);
		}
		catch (final Exception e)
		{
			// The error carries the unwrapped root cause rather than the reflection wrapper.
			throw new ExceptionInInitializerError(unwrapAndRethrowVirtualMachineErrors(e));
		}
	}

	private static Throwable unwrapAndRethrowVirtualMachineErrors(final Throwable e)
	{
		final Throwable rootCause = getRootCause(e);

		if (rootCause instanceof VirtualMachineError)
		{
			throw (VirtualMachineError) rootCause;
		}

		return rootCause;
	}

	/**
	 * Descends only through InvocationTargetException and ExceptionInInitializerError causes. For
	 * example, an InvocationTargetException wrapping an ExceptionInInitializerError wrapping an
	 * IllegalStateException yields the IllegalStateException; any other type stops the descent.
	 */
	private static Throwable getRootCause(final Throwable e)
	{
		if (e instanceof InvocationTargetException || e instanceof ExceptionInInitializerError)
		{
			final Throwable cause = e.getCause();
			if (cause != null)
			{
				return getRootCause(cause);
			}
		}

		return e;
	}

	/**
	 * Because the proxy implements MBeanServerForwarder, every MBeanServer method and both server
	 * accessors reach invoke. A null server means the platform MBeanServer is used.
	 */
	public static MBeanServerForwarder newForwarder(final MBeanServer mbeanServerIntf)
	{
		return (MBeanServerForwarder) Proxy.newProxyInstance(
				LoggingForwarder.class.getClassLoader(),
				new Class[] { MBeanServerForwarder.class },
				new LoggingForwarder(mbeanServerIntf));
	}

	private final LoggerIntf generalLogger;
	private final LoggerIntf timingLogger;
	private final LoggerIntf errorLogger;

	/**
	 * Maps a method name to its logger; unlisted names fall back to generalLogger. The map is
	 * filled in the constructor and only read afterwards.
	 */
	private final Map<String, LoggerIntf> methodToLoggerMap;

	/**
	 * Shared by all calls, so each forwarded call gets a distinct increasing id starting at 1.
	 */
	private final AtomicLong callIdSequence;

	/**
	 * Volatile because setMBeanServer may replace the target while other threads are forwarding
	 * calls.
	 */
	private volatile MBeanServer mbeanServer;

	protected LoggingForwarder(final MBeanServer mbeanServer)
	{
		generalLogger = getLogger(BASE_LOGGER_NAME + ".general");
		timingLogger = getLogger(BASE_LOGGER_NAME + ".timing");
		errorLogger = getLogger(BASE_LOGGER_NAME + ".error");

		// Paired methods share one logger instance; for example, getAttribute and getAttributes
		// both log to wt.jmx.access.read.
		methodToLoggerMap = new HashMap<String, LoggerIntf>(8);

		// getAttribute
		// getAttributes
		LoggerIntf logger = getLogger(BASE_LOGGER_NAME + ".read");
		methodToLoggerMap.put(
				"getAttribute",
				logger);
		methodToLoggerMap.put(
				"getAttributes",
				logger);

		// invoke
		logger = getLogger(BASE_LOGGER_NAME + ".invoke");
		methodToLoggerMap.put(
				"invoke",
				logger);

		// setAttribute
		// setAttributes
		logger = getLogger(BASE_LOGGER_NAME + ".write");
		methodToLoggerMap.put(
				"setAttribute",
				logger);
		methodToLoggerMap.put(
				"setAttributes",
				logger);

		// unregisterMBean
		logger = getLogger(BASE_LOGGER_NAME + ".unregister");
		methodToLoggerMap.put(
				"unregisterMBean",
				logger);

		callIdSequence = new AtomicLong();

		this.mbeanServer = mbeanServer != null ? mbeanServer : ManagementFactory.getPlatformMBeanServer();
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
	{
		final String methodName = method.getName();
		// The forwarder's own accessors are answered here and are never forwarded or logged.
		switch (methodName)
		{
			case "getMBeanServer":
				return mbeanServer;
			case "setMBeanServer":
				mbeanServer = (MBeanServer) args[0];
				return null;
		}

		Object result = null;
		Throwable exception = null;

		LoggerIntf logger = methodToLoggerMap.get(methodName);
		if (logger == null)
		{
			logger = generalLogger;
		}

		// Drawn once, so the entry, timing and error records of one call share the same id.
		final long callId = callIdSequence.incrementAndGet();

		// A one-slot holder that lets setupEnvAndLog hand back the environment context alongside
		// its boolean result.
		final Object[] ctx = new Object[1];
		// Elapsed time -1 marks the entry record, which renders as [-1.0E-9 secs]. When the
		// method's logger is disabled, no entry is logged and no environment is set up yet.
		boolean ctxSetup = logger.isEnabled() &&
				setupEnvAndLog(
						logger,
						false,
						callId,
						-1,
						methodName,
						args,
						ctx);
		try
		{
			// Read once, so the start and end of the call use the same decision; startTime is
			// unused when timing is off.
			final boolean shouldLogTiming = timingLogger.shouldLog();
			final long startTime = shouldLogTiming ? System.nanoTime() : -1;
			try
			{
				result = method.invoke(
						mbeanServer,
						args);
			}
			catch (final InvocationTargetException ite)
			{
				// Unwraps the reflective wrapper so that both the caller and the error log see the
				// MBeanServer's own exception.
				exception = ite.getTargetException();
			}
			catch (final Throwable t)
			{
				exception = t;
			}
			finally
			{
				if (shouldLogTiming)
				{
					final long elapsedTime = System.nanoTime() - startTime;
					// ctxSetup is passed through each logging step so that the environment is set
					// up at most once per call.
					ctxSetup = setupEnvAndLog(
							timingLogger,
							ctxSetup,
							callId,
							elapsedTime,
							methodName,
							args,
							ctx);
				}

				final boolean errored = exception != null;
				if (errored)
				{
					final boolean warn = logExceptionAsWarning(
							exception,
							methodName,
							args);
					// The threshold checked matches the level used: warning-class failures need
					// the warning level, others need the error level.
					if (warn ? errorLogger.shouldLogWarning() : errorLogger.shouldLogError())
					{
						ctxSetup = setupEnvAndLog(
								errorLogger,
								ctxSetup,
								callId,
								-1,
								methodName,
								args,
								ctx,
								exception,
								warn);
					}
				}

				if (errored)
				{
					// Rethrown after all logging is done; the outer finally then restores the
					// environment.
					throw exception;
				}
			}
		}
		finally
		{
			if (ctxSetup)
			{
				// Uses the method's logger together with whatever context was stored by the logger
				// that set it up.
				logger.cleanupEnvironment(ctx[0]);
			}
		}

		return result;
	}

	/**
	 * Downgrades three cases to warnings: any InstanceNotFoundException, an
	 * IllegalArgumentException inside RuntimeOperationsException from addNotificationListener, and
	 * a ListenerNotFoundException when the JMX buffer's own listener is removed. Everything else
	 * is logged as an error.
	 */
	private static boolean logExceptionAsWarning(final Throwable e, final String methodName, final Object[] methodArgs)
	{
		if (e instanceof InstanceNotFoundException)
		{
			return true;
		}
		if (isInternalApplyListenerException(e, methodName, methodArgs))
		{
			return true;
		}
		if (isInternalRemoveListenerException(e, methodName, methodArgs))
		{
			return true;
		}

		return false;
	}

	private static boolean isInternalApplyListenerException(final Throwable t,
															final String methodName,
															final Object[] methodArgs)
	{
		if (t instanceof RuntimeOperationsException)
		{
			final RuntimeOperationsException rtoe = (RuntimeOperationsException) t;
			final Throwable cause = rtoe.getCause();
			if (cause instanceof IllegalArgumentException &&
					"addNotificationListener".equals(methodName))
			{
				return true;
			}
		}

		return false;
	}

	private static boolean isInternalRemoveListenerException(final Throwable t,
															 final String methodName,
															 final Object[] methodArgs)
	{
		if (t instanceof ListenerNotFoundException)
		{
			// a missing listener on removal by the JMX notification buffer is treated as internal
			if (!"removeNotificationListener".equals(methodName))
			{
				return false;
			}
			// Only two-argument overloads are checked, and the listener is their second argument.
			if (methodArgs == null || methodArgs.length != 2)
			{
				return false;
			}

			final Object listener = methodArgs[1];
			if (listener == null)
			{
				return false;
			}

			// Matched by class name rather than by type, because the listener class is nested in
			// an internal com.sun package.
			return "com.sun.jmx.remote.internal.ArrayNotificationBuffer$BufferListener".equals(listener.getClass()
					.getName());
		}

		return false;
	}

	/**
	 * Shorthand for entry and timing records, which carry no exception.
	 */
	private boolean setupEnvAndLog(final LoggerIntf logger,
								   final boolean ctxSetup,
								   final long callId,
								   final long elapsedTime,
								   final String methodName,
								   final Object[] args,
								   final Object[] ctx)
	{
		return setupEnvAndLog(
				logger,
				ctxSetup,
				callId,
				elapsedTime,
				methodName,
				args,
				ctx,
				null,
				false);
	}

	/**
	 * Sets up the logger's environment if none exists yet and the logger asks for one. If the
	 * threshold passes, it then writes one record, for example "7: getAttribute("d:type=T",
	 * "Size") [0.0025 secs]", followed by host and principals when known. It returns whether an
	 * environment now exists, for the caller to pass back in.
	 */
	private boolean setupEnvAndLog(final LoggerIntf logger,
								   final boolean ctxSetup,
								   final long callId,
								   final long elapsedTime,
								   final String methodName,
								   final Object[] args,
								   final Object[] ctx,
								   final Throwable exception,
								   final boolean logWarning)
	{
		boolean ctxSetupResult = ctxSetup;

		// Looked up on every call, because both the environment setup and the message use them.
		final String clientHost = getClientHost();
		final String principals = getPrincipals();

		if (!ctxSetupResult && logger.shouldSetupEnvironment())
		{
			ctx[0] = logger.setupEnvironment(
					clientHost,
					principals);
			ctxSetupResult = true;
		}

		if (exception == null && logger.shouldLog() ||
				exception != null && logger.shouldLogError())
		{
			final StringBuilder message = new StringBuilder(Long.toString(callId));
			message.append(": ");
			message.append(methodName);
			message.append('(');
			if (args != null)
			{
				for (int i = 0; i < args.length; i++)
				{
					renderObjectToString(
							message,
							args[i]);
					if (i < args.length - 1)
					{
						message.append(", ");
					}
				}
			}
			message.append(')');
			if (clientHost != null)
			{
				message.append(" called from ");
				message.append(clientHost);
			}
			if (principals != null)
			{
				message.append(" by ");
				message.append(principals);
			}
			message.append(" [");
			// Converts nanoseconds to seconds as a double; for example, 2500000 becomes 0.0025.
			message.append(elapsedTime / 1E9);
			message.append(" secs]");

			if (exception != null)
			{
				if (logWarning)
				{
					logger.logWarning(
							message.toString(),
							exception);
				}
				else
				{
					logger.logError(
							message.toString(),
							exception);
				}
			}
			else
			{
				logger.log(message.toString());
			}
		}

		return ctxSetupResult;
	}

	/**
	 * Attributes render as name=value, and collections and arrays (including primitive ones)
	 * render as bracketed lists joined by commas without spaces, with each element rendered
	 * recursively. For example, an Attribute named Size with int[] {1, 2} renders as Size=[1,2].
	 */
	private static void renderObjectToString(final StringBuilder sb, final Object o)
	{
		if (o == null)
		{
			sb.append("null");
		}
		else if (o instanceof String || o instanceof ObjectName)
		{
			// strings and object names are quoted
			sb.append('"');
			sb.append(o);
			sb.append('"');
		}
		else if (o instanceof Attribute)
		{
			// avoid calling object.toString() on attributes
			final Attribute attr = (Attribute) o;
			sb.append(attr.getName());
			sb.append('=');
			renderObjectToString(
					sb,
					attr.getValue());
		}
		else if (o instanceof Collection)
		{
			// render each element individually
			//noinspection unchecked
			final Collection<Object> col = (Collection<Object>) o;
			boolean first = true;
			sb.append('[');
			for (final Object obj : col)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append(',');
				}
				renderObjectToString(
						sb,
						obj);
			}
			sb.append(']');
		}
		else if (o.getClass().isArray())
		{
			// render each element individually
			sb.append('[');
			final int len = Array.getLength(o);
			for (int i = 0; i < len; i++)
			{
				final Object obj = Array.get(
						o,
						i);
				renderObjectToString(
						sb,
						obj);
				if (i < len - 1)
				{
					sb.append(',');
				}
			}
			sb.append(']');
		}
		else
		{
			sb.append(o);
		}
	}

	/**
	 * Returns the RMI client host for the current thread, or null when the call is not running
	 * inside an RMI remote call.
	 */
	protected String getClientHost()
	{
		try
		{
			return UnicastRemoteObject.getClientHost();
		}
		catch (final ServerNotActiveException e)
		{
			return null;
		}
	}

	/**
	 * Joins the principal names of the caller's Subject with commas in the set's iteration order;
	 * for example, principals a and b give "a,b". Returns null without a Subject and an empty
	 * string when the Subject has no principals.
	 */
	protected String getPrincipals()
	{
		// Captured outside doPrivileged, so the Subject found is the caller's and not the
		// privileged frame's.
		final AccessControlContext acc = AccessController.getContext();

		// obtain the Subject of the calling context in privileged mode
		final Subject subject = AccessController.doPrivileged(new PrivilegedAction<Subject>() {
			@Override
			public Subject run()
			{
				return Subject.getSubject(acc);
			}
		});
		if (subject == null)
		{
			return null;
		}
		else
		{
			final StringBuilder builder = new StringBuilder();
			final Set<Principal> principal = subject.getPrincipals();
			if (principal != null)
			{
				final int len = principal.size();
				int i = 0;
				for (final Principal p : principal)
				{
					builder.append(p.getName());
					if (++i < len)
					{
						builder.append(',');
					}
				}
			}
			return builder.toString();
		}
	}

	/**
	 * isEnabled gates the entry record, and shouldSetupEnvironment gates setupEnvironment. The
	 * context that setupEnvironment returns is later passed to cleanupEnvironment on the same
	 * thread. The remaining should methods gate each record level.
	 */
	interface LoggerIntf
	{

		boolean isEnabled();

		boolean shouldSetupEnvironment();

		boolean shouldLog();

		boolean shouldLogWarning();

		boolean shouldLogError();

		void log(String msg);

		void logWarning(String msg, Throwable t);

		void logError(String msg, Throwable t);

		Object setupEnvironment(String clientHost, String principals);

		void cleanupEnvironment(Object ctx);

	}

}
