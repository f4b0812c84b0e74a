/*
 * Forwards every java.sql.Connection method to one wrapped connection, returning its results and
 * letting its exceptions pass through unchanged. The wrapper keeps no state of its own besides
 * that connection, so auto-commit, isolation, savepoints, warnings and the closed flag all live in
 * the delegate and are read back from it. Any change in behaviour comes from overriding single
 * methods in a subclass while the rest keep forwarding. Callers must follow whatever order of
 * calls the wrapped connection itself requires.
 */
package wt.log4j.jmx;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A {@link Connection} that passes every call to the connection it wraps; subclasses override the
 * calls they change (AsyncJDBCAppender's shared and per-appender connections).
 */
class ConnectionWrapper implements Connection
{
    /**
     * Set once in the constructor and never replaced. Every method dereferences it, so a null
     * delegate makes each call throw NullPointerException rather than failing at construction.
     */
    private final Connection delegate;
    
    /**
     * Package-private, so only code in this package can wrap a connection. The argument is stored
     * as given, with no check and no copy.
     */
    ConnectionWrapper(final Connection delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Forwarded as is, so unwrapping is answered by the delegate's own chain; this wrapper object
     * itself is never returned as the unwrapped instance.
     */
    @Override
    public <T> T unwrap(final Class<T> clazz) throws SQLException {
        return this.delegate.unwrap(clazz);
    }
    
    /**
     * The answer depends only on the delegate, so asking whether this object wraps
     * ConnectionWrapper gets whatever the delegate says, not a check of this class.
     */
    @Override
    public boolean isWrapperFor(final Class<?> clazz) throws SQLException {
        return this.delegate.isWrapperFor(clazz);
    }
    
    @Override
    public void setReadOnly(final boolean b) throws SQLException {
        this.delegate.setReadOnly(b);
    }
    
    /**
     * Closes the wrapped connection itself; a subclass that must leave the delegate open after its
     * user calls close has to override this method.
     */
    @Override
    public void close() throws SQLException {
        this.delegate.close();
    }
    
    @Override
    public boolean isReadOnly() throws SQLException {
        return this.delegate.isReadOnly();
    }
    
    @Override
    public void commit() throws SQLException {
        this.delegate.commit();
    }
    
    /**
     * The timeout in seconds goes to the delegate unchanged, so a negative value gets the
     * delegate's own error handling.
     */
    @Override
    public boolean isValid(final int n) throws SQLException {
        return this.delegate.isValid(n);
    }
    
    /**
     * The caller's executor is handed straight to the delegate, which runs the abort; nothing here
     * waits for it.
     */
    @Override
    public void abort(final Executor executor) throws SQLException {
        this.delegate.abort(executor);
    }
    
    /**
     * Statements are created by the delegate and returned unwrapped, so later calls on them go
     * straight to the wrapped connection and bypass any override in this class.
     */
    @Override
    public Statement createStatement() throws SQLException {
        return this.delegate.createStatement();
    }
    
    /**
     * The three ints are result set type, concurrency and holdability, in JDBC's order, passed on
     * unchanged.
     */
    @Override
    public Statement createStatement(final int n, final int n2, final int n3) throws SQLException {
        return this.delegate.createStatement(n, n2, n3);
    }
    
    @Override
    public Statement createStatement(final int n, final int n2) throws SQLException {
        return this.delegate.createStatement(n, n2);
    }
    
    /**
     * This and the int and int[] overloads ask the delegate for generated keys, by column name, by
     * flag or by column index.
     */
    @Override
    public PreparedStatement prepareStatement(final String s, final String[] array) throws SQLException {
        return this.delegate.prepareStatement(s, array);
    }
    
    @Override
    public PreparedStatement prepareStatement(final String s, final int n) throws SQLException {
        return this.delegate.prepareStatement(s, n);
    }
    
    @Override
    public PreparedStatement prepareStatement(final String s, final int n, final int n2) throws SQLException {
        return this.delegate.prepareStatement(s, n, n2);
    }
    
    @Override
    public PreparedStatement prepareStatement(final String s, final int[] array) throws SQLException {
        return this.delegate.prepareStatement(s, array);
    }
    
    @Override
    public PreparedStatement prepareStatement(final String s) throws SQLException {
        return this.delegate.prepareStatement(s);
    }
    
    @Override
    public PreparedStatement prepareStatement(final String s, final int n, final int n2, final int n3) throws SQLException {
        return this.delegate.prepareStatement(s, n, n2, n3);
    }
    
    @Override
    public CallableStatement prepareCall(final String s, final int n, final int n2) throws SQLException {
        return this.delegate.prepareCall(s, n, n2);
    }
    
    @Override
    public CallableStatement prepareCall(final String s) throws SQLException {
        return this.delegate.prepareCall(s);
    }
    
    @Override
    public CallableStatement prepareCall(final String s, final int n, final int n2, final int n3) throws SQLException {
        return this.delegate.prepareCall(s, n, n2, n3);
    }
    
    @Override
    public String nativeSQL(final String s) throws SQLException {
        return this.delegate.nativeSQL(s);
    }
    
    /**
     * Auto-commit state is held only by the delegate, so getAutoCommit below reads back exactly
     * what was set here.
     */
    @Override
    public void setAutoCommit(final boolean b) throws SQLException {
        this.delegate.setAutoCommit(b);
    }
    
    @Override
    public boolean getAutoCommit() throws SQLException {
        return this.delegate.getAutoCommit();
    }
    
    @Override
    public void rollback() throws SQLException {
        this.delegate.rollback();
    }
    
    /**
     * The savepoint must have been created through this wrapper or the delegate, since both hand
     * out the delegate's own savepoint objects.
     */
    @Override
    public void rollback(final Savepoint savepoint) throws SQLException {
        this.delegate.rollback(savepoint);
    }
    
    @Override
    public boolean isClosed() throws SQLException {
        return this.delegate.isClosed();
    }
    
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return this.delegate.getMetaData();
    }
    
    @Override
    public void setCatalog(final String s) throws SQLException {
        this.delegate.setCatalog(s);
    }
    
    @Override
    public String getCatalog() throws SQLException {
        return this.delegate.getCatalog();
    }
    
    @Override
    public void setTransactionIsolation(final int n) throws SQLException {
        this.delegate.setTransactionIsolation(n);
    }
    
    @Override
    public int getTransactionIsolation() throws SQLException {
        return this.delegate.getTransactionIsolation();
    }
    
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return this.delegate.getWarnings();
    }
    
    @Override
    public void clearWarnings() throws SQLException {
        this.delegate.clearWarnings();
    }
    
    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return this.delegate.getTypeMap();
    }
    
    /**
     * The map reference is handed over as given; whether it is copied depends on the delegate.
     */
    @Override
    public void setTypeMap(final Map<String, Class<?>> map) throws SQLException {
        this.delegate.setTypeMap(map);
    }
    
    @Override
    public void setHoldability(final int n) throws SQLException {
        this.delegate.setHoldability(n);
    }
    
    @Override
    public int getHoldability() throws SQLException {
        return this.delegate.getHoldability();
    }
    
    @Override
    public Savepoint setSavepoint() throws SQLException {
        return this.delegate.setSavepoint();
    }
    
    @Override
    public Savepoint setSavepoint(final String s) throws SQLException {
        return this.delegate.setSavepoint(s);
    }
    
    @Override
    public void releaseSavepoint(final Savepoint savepoint) throws SQLException {
        this.delegate.releaseSavepoint(savepoint);
    }
    
    @Override
    public Clob createClob() throws SQLException {
        return this.delegate.createClob();
    }
    
    @Override
    public Blob createBlob() throws SQLException {
        return this.delegate.createBlob();
    }
    
    @Override
    public NClob createNClob() throws SQLException {
        return this.delegate.createNClob();
    }
    
    @Override
    public SQLXML createSQLXML() throws SQLException {
        return this.delegate.createSQLXML();
    }
    
    /**
     * Declares SQLClientInfoException, the narrower type the Connection interface uses for client
     * info setters, so delegate failures pass through without wrapping.
     */
    @Override
    public void setClientInfo(final Properties properties) throws SQLClientInfoException {
        this.delegate.setClientInfo(properties);
    }
    
    @Override
    public void setClientInfo(final String s, final String s2) throws SQLClientInfoException {
        this.delegate.setClientInfo(s, s2);
    }
    
    @Override
    public Properties getClientInfo() throws SQLException {
        return this.delegate.getClientInfo();
    }
    
    @Override
    public String getClientInfo(final String s) throws SQLException {
        return this.delegate.getClientInfo(s);
    }
    
    /**
     * The type name and element array go to the delegate unchanged; the resulting Array belongs to
     * the delegate's driver.
     */
    @Override
    public Array createArrayOf(final String s, final Object[] array) throws SQLException {
        return this.delegate.createArrayOf(s, array);
    }
    
    @Override
    public Struct createStruct(final String s, final Object[] array) throws SQLException {
        return this.delegate.createStruct(s, array);
    }
    
    @Override
    public void setSchema(final String s) throws SQLException {
        this.delegate.setSchema(s);
    }
    
    @Override
    public String getSchema() throws SQLException {
        return this.delegate.getSchema();
    }
    
    /**
     * Both the executor and the timeout in milliseconds are forwarded unchanged; a zero timeout
     * keeps its JDBC meaning of no limit.
     */
    @Override
    public void setNetworkTimeout(final Executor executor, final int n) throws SQLException {
        this.delegate.setNetworkTimeout(executor, n);
    }
    
    /**
     * Returns the delegate's current timeout, so it reflects any value set through
     * setNetworkTimeout above.
     */
    @Override
    public int getNetworkTimeout() throws SQLException {
        return this.delegate.getNetworkTimeout();
    }
}
