/*
 * Lets JMX clients in the same VM use the platform MBean server through the JMXConnector
 * interface, with no network protocol involved. A connector must be connected before it is used
 * and cannot be used again once closed. connect, close and getConnectionId read and write the same
 * connectionId and terminated fields under the connector's lock, and getMBeanServerConnection goes
 * through getConnectionId so that both rules apply.
 */
package com.lorlevik.jmx.client;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.security.auth.Subject;

/**
 * A JMX connector to this VM's platform MBean server, without any remote protocol.
 */
public final class InProcessJmxConnector implements JMXConnector {

    /**
     * Shared by all connectors, so each connector's first connect draws a distinct number,
     * starting at 1.
     */
    private static final AtomicLong connectionIdSequence = new AtomicLong();

    /**
     * Holds the listeners given to the add and remove methods; add and remove just pass their
     * arguments on to it.
     */
    private final NotificationBroadcasterSupport connectionNotificationEmitter = new NotificationBroadcasterSupport();

    /**
     * Null until the first connect, and then kept: a second connect returns the same id without
     * drawing a new number.
     */
    private String connectionId;

    /**
     * Set by close and never cleared, so a closed connector fails both connect and getConnectionId
     * with an IOException.
     */
    private boolean terminated;

    @Override
    public void connect() throws IOException {
        connect(null);
    }

    @Override
    public synchronized void connect(final Map<String, ?> environment) throws IOException {
        if (terminated) {
            throw new IOException("Connection is closed");
        }
        if (connectionId == null) {
            connectionId = "ptcinprocess:// " + connectionIdSequence.incrementAndGet();
        }
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection() throws IOException {
        return getMBeanServerConnection(null);
    }

    @Override
    public synchronized MBeanServerConnection getMBeanServerConnection(final Subject delegationSubject) throws IOException {
        // Called only for its checks: it throws an IOException if close has run or connect never
        // did, and the delegation subject is not used.
        getConnectionId();
        return ManagementFactory.getPlatformMBeanServer();
    }

    @Override
    public synchronized void close() throws IOException {
        terminated = true;
    }

    @Override
    public void addConnectionNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback) {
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

    @Override
    public synchronized String getConnectionId() throws IOException {
        if (terminated) {
            throw new IOException("Connection is closed");
        }
        if (connectionId == null) {
            throw new IOException("Not connected yet");
        }
        return connectionId;
    }
}
