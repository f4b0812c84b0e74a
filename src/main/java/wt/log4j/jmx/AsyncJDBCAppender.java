package wt.log4j.jmx;

import java.beans.IntrospectionException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.OptionHandler;
import org.apache.log4j.spi.ThrowableInformation;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.CustomRendererSupport;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.jmx.core.PeriodicTaskSupport;
import wt.log4j.AppenderSkeleton;
import wt.log4j.LogR;
import wt.util.JvmIdUtils;
import wt.util.ThrowableUtils;
import wt.util.UniqueIdentifier;

public class AsyncJDBCAppender extends AppenderSkeleton implements OptionHandler
{
    public final String getDynamicMBeanAttrsToInclude() {
        final String[] array = this.dynamicMBeanAttrsToInclude;
        return array == null ? null : MBeanUtilities.getStringArrayAsString(array);
    }

    public final void setDynamicMBeanAttrsToInclude(final String attrs) {
        this.dynamicMBeanAttrsToInclude = MBeanUtilities.getStringArrayFromString(attrs, null);
    }

    public final boolean isIncludeNDC() {
        return this.includeNDC;
    }

    public final void setIncludeNDC(final boolean includeNDC) {
        this.includeNDC = includeNDC;
    }

    public final boolean isIncludeMDC() {
        return this.includeMDC;
    }

    public final void setIncludeMDC(final boolean includeMDC) {
        this.includeMDC = includeMDC;
    }

    public final String getAttributeItemNamePrefix() {
        return this.attributeItemNamePrefix;
    }

    public final void setAttributeItemNamePrefix(final String prefix) {
        this.attributeItemNamePrefix = MBeanUtilities.cleanupString(prefix, null);
    }

    public final String getLogTable() {
        return this.dbConfigOptions.getLogTable();
    }

    public final void setLogTable(final String logTable) {
        this.dbConfigOptions.setLogTable(MBeanUtilities.cleanupString(logTable, null));
    }

    public final String getStorageTimeZone() {
        final Calendar dbStorageCalendar = this.dbConfigOptions.dbStorageCalendar;
        return (dbStorageCalendar != null) ? ((Calendar)dbStorageCalendar.clone()).getTimeZone().getID() : null;
    }

    public final void setStorageTimeZone(final String timeZoneId) {
        final String cleanupString = MBeanUtilities.cleanupString(timeZoneId, null);
        this.dbConfigOptions.dbStorageCalendar = ((cleanupString != null) ? new GregorianCalendar(TimeZone.getTimeZone(cleanupString)) : null);
    }

    public final String getColumnMap() {
        return MBeanUtilities.renderMapAsSimpleString(this.itemNameToColumnMap);
    }

    public final void setColumnMap(final String columnMap) {
        this.itemNameToColumnMap = MBeanUtilities.getStringMapFromSimpleString(columnMap, FAST_MAP_LOAD_FACTOR);
    }

    public final String getItemsToCollectionExpand() {
        return this.itemsToCollectionExpand;
    }

    public final synchronized void setItemsToCollectionExpand(final String itemsToCollectionExpand) {
        this.itemsToCollectionExpandSet = MBeanUtilities.getStringSetFromString(itemsToCollectionExpand, FAST_MAP_LOAD_FACTOR);
        this.itemsToCollectionExpand = itemsToCollectionExpand;
    }

    public final String getRendererMap() {
        return this.customRendererSupport.getRendererMap();
    }

    public final void setRendererMap(final String rendererMap) {
        this.customRendererSupport.setRendererMap(rendererMap);
    }

    public final int getBatchSize() {
        return this.batchSize;
    }

    public final void setBatchSize(final int batchSize) {
        this.batchSize = batchSize;
    }

    public final String getAutoFlushLevel() {
        final Level autoFlushLevel = this.autoFlushLevel;
        return (autoFlushLevel != null) ? autoFlushLevel.toString() : null;
    }

    public final void setAutoFlushLevel(final String level) {
        this.autoFlushLevel = ((level != null && level.length() > 0) ? Level.toLevel(level, this.autoFlushLevel) : null);
    }

    public final String getJDBCUrl() {
        return this.dbConfigOptions.jdbcUrl;
    }

    public final void setJDBCUrl(final String jdbcUrl) {
        this.dbConfigOptions.jdbcUrl = MBeanUtilities.cleanupString(jdbcUrl, null);
    }

    public final String getJDBCDriver() {
        return this.dbConfigOptions.jdbcDriver;
    }

    public final void setJDBCDriver(final String jdbcDriver) {
        this.dbConfigOptions.jdbcDriver = MBeanUtilities.cleanupString(jdbcDriver, null);
    }

    public final String getUser() {
        return this.dbConfigOptions.user;
    }

    public final void setUser(final String user) {
        this.dbConfigOptions.user = user;
    }

    public final String getPassword() {
        return this.dbConfigOptions.password;
    }

    public final void setPassword(final String password) {
        this.dbConfigOptions.password = password;
    }

    public final String getSchema() {
        return this.dbConfigOptions.schema;
    }

    public void setSchema(final String schema) {
        this.dbConfigOptions.schema = MBeanUtilities.cleanupString(schema, null);
    }

    public final String getDBCharsetName() {
        final Charset dbCharset = this.dbConfigOptions.dbCharset;
        return (dbCharset != null) ? dbCharset.name() : null;
    }

    public final void setDBCharsetName(final String charsetName) {
        this.dbConfigOptions.dbCharset = getCharset(MBeanUtilities.cleanupString(charsetName, null), false);
    }

    public final String getDBNCharsetName() {
        final Charset dbNCharset = this.dbConfigOptions.dbNCharset;
        return (dbNCharset != null) ? dbNCharset.name() : null;
    }

    public final void setDBNCharsetName(final String charsetName) {
        this.dbConfigOptions.dbNCharset = getCharset(MBeanUtilities.cleanupString(charsetName, null), false);
    }

    public final int getAutoFlushIntervalSeconds() {
        return this.autoFlusher.getTaskIntervalSeconds();
    }

    public final void setAutoFlushIntervalSeconds(final int taskIntervalSeconds) {
        this.autoFlusher.setTaskIntervalSeconds(taskIntervalSeconds);
    }

    public final int getCurrentBacklog() {
        return AsyncJDBCAppender.workQueue.size();
    }

    public final int getMaxBacklog() {
        return AsyncJDBCAppender.MAX_BACKLOG;
    }

    public static void clearBacklog() {
        AsyncJDBCAppender.logger.warn("Clearing log record backlog");
        AsyncJDBCAppender.workQueue.clear();
    }

    public final long getOverflowCount() {
        return AsyncJDBCAppender.overflowCount.get();
    }

    public final boolean getBlockRatherThanOverflow() {
        return this.blockRatherThanOverflow;
    }

    public final void setBlockRatherThanOverflow(final boolean blockRatherThanOverflow) {
        this.blockRatherThanOverflow = blockRatherThanOverflow;
    }

    public final long getBlockTimeoutMillis() {
        return this.blockTimeoutMillis;
    }

    public final void setBlockTimeoutMillis(final long blockTimeoutMillis) {
        this.blockTimeoutMillis = blockTimeoutMillis;
    }

    public final int getBlobCompressionThreshold() {
        return this.blobCompressionThreshold;
    }

    public final void setBlobCompressionThreshold(final int blobCompressionThreshold) {
        this.blobCompressionThreshold = blobCompressionThreshold;
    }

    public final boolean isUseOracleAppendValuesHint() {
        return this.useOracleAppendValuesHint;
    }

    public final void setUseOracleAppendValuesHint(final boolean useOracleAppendValuesHint) {
        this.useOracleAppendValuesHint = useOracleAppendValuesHint;
    }

    public int getThrowableElideThreshold() {
        return this.throwableElideThreshold;
    }

    public void setThrowableElideThreshold(final int throwableElideThreshold) {
        this.throwableElideThreshold = throwableElideThreshold;
    }

    public int getThrowableElideMessageLengthLimit() {
        return this.throwableElideMessageLengthLimit;
    }

    public void setThrowableElideMessageLengthLimit(final int throwableElideMessageLengthLimit) {
        this.throwableElideMessageLengthLimit = throwableElideMessageLengthLimit;
    }

    public long getThrowableElideIntervalSeconds() {
        return this.throwableElideIntervalMilliseconds / 1000L;
    }

    public void setThrowableElideIntervalSeconds(final long seconds) {
        this.throwableElideIntervalMilliseconds = seconds * 1000L;
    }

    public String getJndiConfigurationContext() {
        return this.jndiConfigurationContext;
    }

    public void setJndiConfigurationContext(final String context) throws IntrospectionException, NamingException {
        this.jndiConfigurationContext = MBeanUtilities.cleanupString(context, null);
        if (this.jndiConfigurationContext != null) {
            MBeanUtilities.configureFromJNDI(this, this.jndiConfigurationContext);
        }
    }

    @Override
    protected final void append(final LoggingEvent loggingEvent) {
        loggingEvent.getThreadName();
        final boolean includeNDC = this.includeNDC;
        if (includeNDC) {
            loggingEvent.getNDC();
        }
        final boolean includeMDC = this.includeMDC;
        if (includeMDC) {
            loggingEvent.getMDCCopy();
        }
        AsyncJDBCAppender.executor.execute(new LogTask(loggingEvent, this.prefixAttributeNames(this.getAttributeList(loggingEvent.getMessage())), includeNDC, includeMDC));
    }

    public final void purge(final int days) throws SQLException {
        final DBConfig clone = this.dbConfigOptions.clone();
        final Connection connection = createConnection(clone);
        Throwable t = null;
        try {
            final TableMeta tableMeta = createTableMeta(connection, clone);
            final ColumnMeta columnMetaForItem = this.getColumnMetaForItem(tableMeta, "LE_Timestamp");
            if (columnMetaForItem == null) {
                return;
            }
            final PreparedStatement prepareStatement = connection.prepareStatement("delete from " + tableMeta.tableId + " where " + columnMetaForItem + " < ?");
            Throwable t2 = null;
            try {
                final Timestamp timestamp = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
                prepareStatement.setTimestamp(1, timestamp, clone.dbStorageCalendar);
                final int executeUpdate = prepareStatement.executeUpdate();
                if (AsyncJDBCAppender.logger.isInfoEnabled()) {
                    forceInfo(this.getName() + ": purged " + executeUpdate + " rows older than " + MBeanUtilities.renderAsTimestampPlusTimeZone(timestamp));
                }
            }
            catch (Throwable t3) {
                t2 = t3;
                throw t3;
            }
            finally {
                if (prepareStatement != null) {
                    if (t2 != null) {
                        try {
                            prepareStatement.close();
                        }
                        catch (Throwable exception) {
                            t2.addSuppressed(exception);
                        }
                    }
                    else {
                        prepareStatement.close();
                    }
                }
            }
            connection.commit();
        }
        catch (Throwable t4) {
            t = t4;
            throw t4;
        }
        finally {
            if (connection != null) {
                if (t != null) {
                    try {
                        connection.close();
                    }
                    catch (Throwable exception2) {
                        t.addSuppressed(exception2);
                    }
                }
                else {
                    connection.close();
                }
            }
        }
    }

    public final void flush() {
        AsyncJDBCAppender.executor.execute(new FlushTask());
    }

    public final void flushAll() {
        AsyncJDBCAppender.executor.execute(new FlushAllTask());
    }

    public final void close() {
        AsyncJDBCAppender.executor.execute(new CloseTask());
        this.autoFlusher.stop();
    }

    public final boolean requiresLayout() {
        return false;
    }

    @Override
    public final void activateOptions() {
        AsyncJDBCAppender.executor.execute(new ActivateOptionsTask());
        this.autoFlusher.start();
    }

    protected AttributeList getAttributeList(final Object o) {
        return MBeanUtilities.getAttributeList(o, this.dynamicMBeanAttrsToInclude);
    }

    protected AttributeList expandAttributeList(final AttributeList list) {
        final AttributeList topLevelCompositeAndCollectionItems = MBeanUtilities.getTopLevelCompositeAndCollectionItems(list, this.itemsToCollectionExpandSet);
        if (topLevelCompositeAndCollectionItems == null || topLevelCompositeAndCollectionItems.isEmpty()) {
            return list;
        }
        final AttributeList expandAttributeList = this.expandAttributeList(topLevelCompositeAndCollectionItems);
        final AttributeList list2 = new AttributeList(list.size() + expandAttributeList.size());
        list2.addAll(list);
        list2.addAll(expandAttributeList);
        return list2;
    }

    private AttributeList prefixAttributeNames(final AttributeList list) {
        if (list == null) {
            return null;
        }
        final String attributeItemNamePrefix = this.attributeItemNamePrefix;
        if (attributeItemNamePrefix == null) {
            return list;
        }
        final AttributeList list2 = new AttributeList(list.size());
        list.forEach(o -> {
            final Attribute attribute = (Attribute)o;
            list2.add(new Attribute(attributeItemNamePrefix + attribute.getName(), attribute.getValue()));
        });
        return list2;
    }

    void logChainedExceptions(final SQLException ex) {
        logChainedExceptions(this.getName() + ": had chained exception", ex);
    }

    private static void logChainedExceptions(final String message, final SQLException ex) {
        for (SQLException nextException = ex.getNextException(); nextException != null; nextException = nextException.getNextException()) {
            AsyncJDBCAppender.logger.error(message, nextException);
        }
    }

    private static void logChainedExceptionsStatic(final SQLException ex) {
        logChainedExceptions("Had chained exception", ex);
    }

    static void forceWarn(final Object message) {
        forceLog(Level.WARN, message);
    }

    static void forceWarn(final Object message, final Throwable throwable) {
        forceLog(Level.WARN, message, throwable);
    }

    static void forceInfo(final Object message) {
        forceLog(Level.INFO, message);
    }

    static void forceDebug(final Object message) {
        forceLog(Level.DEBUG, message);
    }

    static void forceDebug(final Object message, final Throwable throwable) {
        forceLog(Level.DEBUG, message, throwable);
    }

    static void forceTrace(final Object message) {
        forceLog(Level.TRACE, message);
    }

    static void forceLog(final Level level, final Object message) {
        forceLog(level, message, null);
    }

    static void forceLog(final Level level, final Object message, final Throwable throwable) {
        AsyncJDBCAppender.logger.callAppenders(new LoggingEvent(AsyncJDBCAppender.LOGGER_CLASSNAME, AsyncJDBCAppender.logger, level, message, throwable));
    }

    static Charset getCharset(final String charsetName, final boolean lenient) {
        if (charsetName != null) {
            if ("UTF8".equals(charsetName)) {
                return AsyncJDBCAppender.UTF8_CHARSET;
            }
            try {
                return Charset.forName(charsetName);
            }
            catch (Exception ex) {
                final Level level = lenient ? Level.DEBUG : Level.ERROR;
                if (AsyncJDBCAppender.logger.isEnabledFor(level)) {
                    forceLog(level, "Charset '" + charsetName + "' not supported by JVM", ex);
                }
                if (!lenient) {
                    throw ex;
                }
            }
        }
        return null;
    }

    private static final class LogEventId extends UniqueIdentifier
    {
        static final long serialVersionUID = 1L;
        
        static LogEventId newLogEventId() {
            final LogEventId logEventId = new LogEventId();
            logEventId.initializeBaseIdentity();
            return logEventId;
        }
    }
    
    private abstract class Task implements Runnable
    {
        final AsyncJDBCAppender getAppender() {
            return AsyncJDBCAppender.this;
        }
    }
    
    private final class LogTask extends Task
    {
        private final LoggingEvent loggingEvent;
        private final AttributeList attributeList;
        private final boolean eventIncludesNDC;
        private final boolean eventIncludesMDC;
        private final long leThreadId;
        
        LogTask(final LoggingEvent loggingEvent, final AttributeList attributeList, final boolean eventIncludesNDC, final boolean eventIncludesMDC) {
            this.loggingEvent = loggingEvent;
            this.attributeList = attributeList;
            this.eventIncludesNDC = eventIncludesNDC;
            this.eventIncludesMDC = eventIncludesMDC;
            this.leThreadId = Thread.currentThread().getId();
        }
        
        @Override
        public void run() {
            final DBConfig activatedDbConfig = AsyncJDBCAppender.this.getActivatedDbConfig();
            AppenderConnection connection;
            try {
                connection = AsyncJDBCAppender.this.getConnection(activatedDbConfig);
            }
            catch (SQLException ex) {
                AsyncJDBCAppender.connectionLogger.error(AsyncJDBCAppender.this.getName() + ": failed to acquire connection", ex);
                AsyncJDBCAppender.this.logChainedExceptions(ex);
                return;
            }
            try {
                final TableMeta tableMeta = AsyncJDBCAppender.this.getTableMeta(connection, activatedDbConfig);
                final Collection<ColumnMeta> columnMetas = tableMeta.columnMetas;
                try {
                    final ArrayList<ColumnMeta> list = new ArrayList<ColumnMeta>(columnMetas.size());
                    final boolean hasUnboundColumns = this.getColumnsToInsert(tableMeta, list);
                    if (list.isEmpty()) {
                        if (AsyncJDBCAppender.logger.isDebugEnabled()) {
                            forceDebug(AsyncJDBCAppender.this.getName() + ": no data to insert");
                        }
                        return;
                    }
                    if (hasUnboundColumns) {
                        AsyncJDBCAppender.this.updatePreparedStatement(connection, tableMeta, list);
                    }
                    final Level autoFlushLevel = AsyncJDBCAppender.this.autoFlushLevel;
                    final boolean autoFlush = (autoFlushLevel != null) ? this.loggingEvent.getLevel().isGreaterOrEqual(autoFlushLevel) : false;
                    AsyncJDBCAppender.this.addToBatch(activatedDbConfig, list, AsyncJDBCAppender.this.preparedStatement, autoFlush);
                }
                finally {
                    columnMetas.forEach(columnMeta -> {
                        columnMeta.hasValueToInsert = false;
                        columnMeta.valueToInsert = null;
                    });
                }
            }
            catch (SQLException ex2) {
                AsyncJDBCAppender.logger.error(AsyncJDBCAppender.this.getName() + ": failed to insert log data", ex2);
                AsyncJDBCAppender.this.logChainedExceptions(ex2);
                connection.closeAll();
            }
        }
        
        // Returns true when a column has a value but is not yet bound in the current prepared statement.
        private boolean getColumnsToInsert(final TableMeta tableMeta, final Collection<ColumnMeta> collection) {
            this.collectValuesToInsert(tableMeta);
            boolean hasUnboundValue = false;
            for (final ColumnMeta columnMeta : tableMeta.columnMetas) {
                final boolean hasValueToInsert = columnMeta.hasValueToInsert;
                final boolean isBound = columnMeta.bindIdx > 0;
                if (hasValueToInsert && !isBound) {
                    hasUnboundValue = true;
                }
                if (hasValueToInsert || isBound) {
                    collection.add(columnMeta);
                }
            }
            return hasUnboundValue;
        }
        
        private void collectValuesToInsert(final TableMeta tableMeta) {
            final LoggingEvent loggingEvent = this.loggingEvent;
            final ColumnMeta columnMetaForItem = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "JVM_Id");
            if (columnMetaForItem != null) {
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem, "JVM_Id", AsyncJDBCAppender.jvmId);
            }
            final ColumnMeta columnMetaForItem2 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "JVM_StartTime");
            if (columnMetaForItem2 != null) {
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem2, "JVM_StartTime", new Timestamp(AsyncJDBCAppender.jvmStartTime));
            }
            final ColumnMeta columnMetaForItem3 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_Id");
            LogEventId newLogEventId;
            if (columnMetaForItem3 != null) {
                newLogEventId = LogEventId.newLogEventId();
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem3, "LE_Id", newLogEventId.toString());
            }
            else {
                newLogEventId = null;
            }
            final ColumnMeta columnMetaForItem4 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_Id_SeqNum");
            if (columnMetaForItem4 != null) {
                if (newLogEventId == null) {
                    newLogEventId = LogEventId.newLogEventId();
                }
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem4, "LE_Id_SeqNum", newLogEventId.getIdNumber());
            }
            final ColumnMeta columnMetaForItem5 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_Timestamp");
            if (columnMetaForItem5 != null) {
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem5, "LE_Timestamp", new Timestamp(loggingEvent.getTimeStamp()));
            }
            final ColumnMeta columnMetaForItem6 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_LoggerName");
            if (columnMetaForItem6 != null) {
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem6, "LE_LoggerName", loggingEvent.getLoggerName());
            }
            final ColumnMeta columnMetaForItem7 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_Level");
            if (columnMetaForItem7 != null) {
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem7, "LE_Level", loggingEvent.getLevel());
            }
            final ColumnMeta columnMetaForItem8 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_ThreadName");
            if (columnMetaForItem8 != null) {
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem8, "LE_ThreadName", loggingEvent.getThreadName());
            }
            final ColumnMeta columnMetaForItem9 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_ThreadId");
            if (columnMetaForItem9 != null) {
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem9, "LE_ThreadId", this.leThreadId);
            }
            final ColumnMeta columnMetaForItem10 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_Message");
            if (columnMetaForItem10 != null) {
                AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem10, "LE_Message", loggingEvent.getRenderedMessage());
            }
            final ThrowableInformation throwableInformation = loggingEvent.getThrowableInformation();
            if (throwableInformation != null) {
                final Throwable throwable = throwableInformation.getThrowable();
                if (throwable != null) {
                    final ColumnMeta columnMetaForItem11 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_ThrowableClass");
                    if (columnMetaForItem11 != null) {
                        AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem11, "LE_ThrowableClass", throwable.getClass().getName());
                    }
                }
                final ColumnMeta columnMetaForItem12 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_Throwable");
                if (columnMetaForItem12 != null) {
                    final String[] throwableStringRep = this.getThrowableStringRep(loggingEvent);
                    if (throwableStringRep != null && throwableStringRep.length > 0) {
                        AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem12, "LE_Throwable", MBeanUtilities.getStringArrayAsMultilineString(throwableStringRep));
                    }
                }
            }
            if (this.eventIncludesNDC) {
                final ColumnMeta columnMetaForItem13 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, "LE_NDC");
                if (columnMetaForItem13 != null) {
                    AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem13, "LE_NDC", loggingEvent.getNDC());
                }
            }
            if (this.eventIncludesMDC) {
                final Map<?, ?> properties = loggingEvent.getProperties();
                if (properties != null && !properties.isEmpty()) {
                    for (final Map.Entry<?, ?> entry : properties.entrySet()) {
                        final String itemName = "LE_MDC_" + entry.getKey();
                        final ColumnMeta columnMetaForItem14 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, itemName);
                        if (columnMetaForItem14 != null) {
                            AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem14, itemName, entry.getValue());
                        }
                    }
                }
            }
            if (this.attributeList != null) {
                for (final Object o : AsyncJDBCAppender.this.expandAttributeList(this.attributeList)) {
                    final Attribute attribute = (Attribute)o;
                    final String name = attribute.getName();
                    final ColumnMeta columnMetaForItem15 = AsyncJDBCAppender.this.getColumnMetaForItem(tableMeta, name);
                    if (columnMetaForItem15 != null) {
                        AsyncJDBCAppender.this.setValueToInsert(columnMetaForItem15, name, attribute.getValue());
                    }
                }
            }
        }
        
        // Replaces the stack trace with a short marker once a logger/throwable class pair repeats too often within the interval.
        private String[] getThrowableStringRep(final LoggingEvent loggingEvent) {
            final int throwableElideThreshold = AsyncJDBCAppender.this.throwableElideThreshold;
            if (throwableElideThreshold > 0) {
                String message = null;
                final long currentTimeMillis = System.currentTimeMillis();
                final String loggerName = loggingEvent.getLoggerName();
                final Throwable throwable = loggingEvent.getThrowableInformation().getThrowable();
                final String throwableClassName = (throwable != null) ? throwable.getClass().getName() : null;
                final LoggerAndThrowableClass loggerAndThrowableClass = new LoggerAndThrowableClass(loggerName, throwableClassName);
                final Map<LoggerAndThrowableClass, CountHolder> loggerAndThrowableClassToCountMap = AsyncJDBCAppender.this.loggerAndThrowableClassToCountMap;
                if (loggerAndThrowableClassToCountMap != null) {
                    if (currentTimeMillis - AsyncJDBCAppender.this.elideIntervalStartMillis <= AsyncJDBCAppender.this.throwableElideIntervalMilliseconds) {
                        final CountHolder countHolder = loggerAndThrowableClassToCountMap.get(loggerAndThrowableClass);
                        if (countHolder != null) {
                            if (countHolder.incrementAndGet() > throwableElideThreshold) {
                                final int throwableElideMessageLengthLimit = AsyncJDBCAppender.this.throwableElideMessageLengthLimit;
                                if (throwableElideMessageLengthLimit != 0 && throwable != null) {
                                    message = throwable.toString();
                                }
                                if (message != null) {
                                    if (throwableElideMessageLengthLimit >= 0 && message.length() > throwableElideMessageLengthLimit) {
                                        message = message.substring(0, throwableElideMessageLengthLimit) + "... [truncated]";
                                    }
                                    return new String[] { message, AsyncJDBCAppender.ELIDED_THROWABLE_MSG };
                                }
                                return AsyncJDBCAppender.ELIDED_THROWABLE_REP;
                            }
                        }
                        else {
                            loggerAndThrowableClassToCountMap.put(loggerAndThrowableClass, new CountHolder());
                        }
                    }
                    else {
                        AsyncJDBCAppender.this.elideIntervalStartMillis = currentTimeMillis;
                        loggerAndThrowableClassToCountMap.clear();
                        loggerAndThrowableClassToCountMap.put(loggerAndThrowableClass, new CountHolder());
                    }
                }
                else {
                    AsyncJDBCAppender.this.elideIntervalStartMillis = currentTimeMillis;
                    final Map<LoggerAndThrowableClass, CountHolder> newCountMap = MBeanUtilities.newHashMap(16, FAST_MAP_LOAD_FACTOR);
                    AsyncJDBCAppender.this.loggerAndThrowableClassToCountMap = newCountMap;
                    newCountMap.put(loggerAndThrowableClass, new CountHolder());
                }
            }
            return loggingEvent.getThrowableStrRep();
        }
    }
    
    static final class LoggerAndThrowableClass
    {
        final String loggerName;
        final String throwableClassName;
        
        LoggerAndThrowableClass(final String loggerName, final String throwableClassName) {
            this.loggerName = loggerName;
            this.throwableClassName = throwableClassName;
        }
        
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof LoggerAndThrowableClass)) {
                return false;
            }
            final LoggerAndThrowableClass loggerAndThrowableClass = (LoggerAndThrowableClass)o;
            return Objects.equals(loggerAndThrowableClass.loggerName, this.loggerName) && Objects.equals(loggerAndThrowableClass.throwableClassName, this.throwableClassName);
        }
        
        @Override
        public int hashCode() {
            return Objects.hashCode(this.loggerName) ^ Objects.hashCode(this.throwableClassName);
        }
    }
    
    final void setValueToInsert(final ColumnMeta columnMeta, final String itemName, final Object value) {
        columnMeta.valueToInsert = this.customRendererSupport.renderItem(itemName, value);
        columnMeta.hasValueToInsert = true;
    }
    
    final ColumnMeta getColumnMetaForItem(final TableMeta tableMeta, final String itemName) {
        final Map<String, String> itemNameToColumnMap = this.itemNameToColumnMap;
        String mappedName;
        if (itemNameToColumnMap != null) {
            final String columnName = itemNameToColumnMap.get(itemName);
            if (columnName != null) {
                mappedName = columnName;
            }
            else {
                mappedName = itemName;
            }
        }
        else {
            mappedName = itemName;
        }
        final Map<String, ColumnMeta> mappedNameToColumnMap = tableMeta.mappedNameToColumnMap;
        ColumnMeta columnMeta = mappedNameToColumnMap.get(mappedName);
        if (columnMeta != null) {
            return (columnMeta != ColumnMeta.NULL) ? columnMeta : null;
        }
        final String lookupName = mappedName;
        String truncatedName = mappedName;
        final int maxColumnLength = tableMeta.maxColumnLength;
        if (maxColumnLength > 0 && truncatedName.length() > maxColumnLength) {
            truncatedName = truncatedName.substring(0, maxColumnLength);
        }
        String normalizedName = truncatedName.replace('.', '_');
        if (tableMeta.identifiersStoredAsUpperCase) {
            normalizedName = normalizedName.toUpperCase();
        }
        else if (tableMeta.identifiersStoredAsLowerCase) {
            normalizedName = normalizedName.toLowerCase();
        }
        // the same instance means no normalization took place, so the lookup above already missed
        if (normalizedName == lookupName) {
            mappedNameToColumnMap.put(lookupName, ColumnMeta.NULL);
            return null;
        }
        columnMeta = mappedNameToColumnMap.get(normalizedName);
        mappedNameToColumnMap.put(lookupName, (columnMeta != null) ? columnMeta : ColumnMeta.NULL);
        return columnMeta;
    }
    
    private final class FlushTask extends Task
    {
        @Override
        public void run() {
            try {
                AsyncJDBCAppender.this.flushSynchronously();
            }
            catch (SQLException ex) {
                AsyncJDBCAppender.logger.error(AsyncJDBCAppender.this.getName() + ": flush failed", ex);
                AsyncJDBCAppender.this.logChainedExceptions(ex);
                AsyncJDBCAppender.this.jdbcConnection.closeAll();
            }
        }
    }
    
    private final class FlushAllTask extends Task
    {
        @Override
        public void run() {
            try {
                AsyncJDBCAppender.this.flushAllSynchronously();
            }
            catch (SQLException ex) {
                AsyncJDBCAppender.logger.error(AsyncJDBCAppender.this.getName() + ": flush all failed", ex);
                AsyncJDBCAppender.this.logChainedExceptions(ex);
                AsyncJDBCAppender.this.jdbcConnection.closeAll();
            }
        }
    }
    
    private final class AutoFlushTask extends Task
    {
        private final long ageThresholdMillis;
        
        AutoFlushTask(final long ageThresholdMillis) {
            this.ageThresholdMillis = ageThresholdMillis;
        }
        
        @Override
        public void run() {
            if (AsyncJDBCAppender.this.currentBatchSize > 0 && System.currentTimeMillis() - AsyncJDBCAppender.this.currentBatchStartTime > this.ageThresholdMillis) {
                if (AsyncJDBCAppender.logger.isTraceEnabled()) {
                    forceTrace(AsyncJDBCAppender.this.getName() + ": performing auto flush");
                }
                new FlushTask().run();
            }
        }
    }
    
    private final class CloseTask extends Task
    {
        @Override
        public void run() {
            new FlushTask().run();
            AsyncJDBCAppender.this.closeSynchronously();
        }
    }
    
    private final class ActivateOptionsTask extends Task
    {
        private final DBConfig dbConfig;
        
        ActivateOptionsTask() {
            this.dbConfig = AsyncJDBCAppender.this.dbConfigOptions.clone();
        }
        
        @Override
        public void run() {
            new CloseTask().run();
            AsyncJDBCAppender.this.activatedDbConfig = this.dbConfig;
            AsyncJDBCAppender.this.loggerAndThrowableClassToCountMap = null;
        }
    }
    
    final void flushSynchronously() throws SQLException {
        if (this.executeBatch()) {
            this.jdbcConnection.commit();
        }
    }
    
    final boolean executeBatch() throws SQLException {
        final int currentBatchSize = this.currentBatchSize;
        if (currentBatchSize > 0) {
            final PreparedStatement preparedStatement = this.preparedStatement;
            if (preparedStatement != null) {
                int[] executeBatch = null;
                final boolean traceEnabled = AsyncJDBCAppender.logger.isTraceEnabled();
                final long startNanos;
                if (traceEnabled) {
                    forceTrace(this.getName() + ": Calling executeBatch() with currentBatchSize=" + currentBatchSize);
                    startNanos = System.nanoTime();
                }
                else {
                    startNanos = 0L;
                }
                try {
                    executeBatch = preparedStatement.executeBatch();
                }
                catch (SQLException ex) {
                    AsyncJDBCAppender.logger.error(this.getName() + ": execute batch failed");
                    throw ex;
                }
                finally {
                    if (traceEnabled) {
                        forceTrace(this.getName() + ": executeBatch() finished; elapsed seconds: " + (System.nanoTime() - startNanos) / 1.0E9);
                        if (executeBatch != null) {
                            forceTrace(this.getName() + ": " + executeBatch.length + " statements executed successfully");
                        }
                    }
                }
                try {
                    preparedStatement.clearBatch();
                }
                catch (SQLException ex2) {
                    AsyncJDBCAppender.logger.error(this.getName() + ": clear batch failed");
                    throw ex2;
                }
                this.currentBatchSize = 0;
                this.currentBatchStartTime = 0L;
                return true;
            }
        }
        return false;
    }
    
    final void flushAllSynchronously() throws SQLException {
        final AppenderConnection jdbcConnection = this.jdbcConnection;
        if (jdbcConnection != null) {
            jdbcConnection.flushAll();
        }
    }
    
    final void closeSynchronously() {
        if (this.preparedStatement != null) {
            try {
                this.preparedStatement.close();
            }
            catch (SQLException ex) {
                AsyncJDBCAppender.logger.error(this.getName() + ": exception raised closing prepared statement", ex);
                this.logChainedExceptions(ex);
            }
            finally {
                this.preparedStatement = null;
                this.currentBatchSize = 0;
                this.currentBatchStartTime = 0L;
            }
        }
        if (this.jdbcConnection != null) {
            try {
                this.jdbcConnection.close();
            }
            catch (SQLException ex2) {
                AsyncJDBCAppender.logger.error(this.getName() + ": exception raised closing connection", ex2);
                this.logChainedExceptions(ex2);
            }
            finally {
                this.jdbcConnection = null;
                this.tableMeta = null;
            }
        }
    }
    
    static void flushAllConnectionsWithLogging() {
        final boolean traceEnabled = AsyncJDBCAppender.logger.isTraceEnabled();
        if (traceEnabled) {
            forceTrace("Starting flush of all connections");
        }
        try {
            flushAllConnections();
        }
        catch (Throwable t) {
            AsyncJDBCAppender.logger.error("Uncaught throwable!", t);
            throw t;
        }
        finally {
            if (traceEnabled) {
                forceTrace("Finished flush of all connections");
            }
        }
    }
    
    private static void flushAllConnections() {
        new ArrayList<Map.Entry<String, SharedConnection>>(AsyncJDBCAppender.sharedConnectionMap.entrySet()).forEach(entry -> {
            final SharedConnection sharedConnection = entry.getValue();
            try {
                sharedConnection.flushAll();
            }
            catch (SQLException ex) {
                final String key = entry.getKey();
                AsyncJDBCAppender.logger.error("Exception while flushing connection: " + ((key != null) ? key : "default"), ex);
                logChainedExceptionsStatic(ex);
                sharedConnection.closeAll();
            }
        });
    }
    
    final AppenderConnection getConnection(final DBConfig dbConfig) throws SQLException {
        AppenderConnection appenderConnection = this.jdbcConnection;
        if (appenderConnection != null) {
            return appenderConnection;
        }
        final String jdbcUrl = dbConfig.jdbcUrl;
        final String user = dbConfig.user;
        final String connectionId = (jdbcUrl != null && user != null) ? (user + '@' + jdbcUrl) : jdbcUrl;
        SharedConnection sharedConnection = AsyncJDBCAppender.sharedConnectionMap.get(connectionId);
        if (sharedConnection == null) {
            sharedConnection = new SharedConnection(createConnection(dbConfig), connectionId);
            AsyncJDBCAppender.sharedConnectionMap.put(connectionId, sharedConnection);
        }
        return this.jdbcConnection = (appenderConnection = new AppenderConnection(sharedConnection));
    }
    
    static Connection createConnection(final DBConfig dbConfig) throws SQLException {
        final String jdbcUrl = dbConfig.jdbcUrl;
        Connection connection;
        if (jdbcUrl != null) {
            final String jdbcDriver = dbConfig.jdbcDriver;
            if (jdbcDriver != null) {
                try {
                    Class.forName(jdbcDriver);
                }
                catch (ClassNotFoundException ex) {
                    throw new SQLException("Could not load JDBC driver: " + jdbcDriver);
                }
            }
            connection = DriverManager.getConnection(jdbcUrl, dbConfig.user, dbConfig.password);
        }
        else {
            connection = WcConnectionFactory.instance.getConnection();
        }
        if (connection == null) {
            throw new SQLException("Could not obtain JDBC connection");
        }
        connection.setAutoCommit(false);
        return connection;
    }
    
    private static final class WcConnectionFactory
    {
        static final WcConnectionFactory instance;
        private final Object dataServiceFactory;
        private final Method dsfGetMethod;
        private final Throwable initException;
        
        private WcConnectionFactory() {
            Object defaultFactory = null;
            Method method = null;
            Throwable initFailure = null;
            try {
                final Class<?> dataServiceFactoryClass = Class.forName("wt.dataservice.DataServiceFactory");
                defaultFactory = dataServiceFactoryClass.getMethod("getDefault").invoke(null);
                method = dataServiceFactoryClass.getMethod("get", Class.class);
            }
            catch (Throwable t) {
                initFailure = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
                AsyncJDBCAppender.connectionLogger.error("Failed to get Windchill database connection", initFailure);
            }
            this.dataServiceFactory = defaultFactory;
            this.dsfGetMethod = method;
            this.initException = initFailure;
        }
        
        Connection getConnection() throws SQLException {
            if (this.initException != null) {
                throw new SQLException(this.initException);
            }
            try {
                return ((DataSource)this.dsfGetMethod.invoke(this.dataServiceFactory, DataSource.class)).getConnection();
            }
            catch (IllegalAccessException | InvocationTargetException ex) {
                final Throwable cause = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(ex);
                if (cause instanceof SQLException) {
                    throw (SQLException)cause;
                }
                throw new SQLException(cause);
            }
        }
        
        static {
            instance = new WcConnectionFactory();
        }
    }
    
    final DBConfig getActivatedDbConfig() {
        DBConfig activatedDbConfig = this.activatedDbConfig;
        if (activatedDbConfig == null) {
            this.activatedDbConfig = (activatedDbConfig = this.dbConfigOptions.clone());
        }
        return activatedDbConfig;
    }
    
    final TableMeta getTableMeta(final Connection connection, final DBConfig dbConfig) throws SQLException {
        TableMeta tableMeta = this.tableMeta;
        if (tableMeta == null) {
            this.tableMeta = (tableMeta = createTableMeta(connection, dbConfig));
        }
        return tableMeta;
    }
    
    static TableMeta createTableMeta(final Connection connection, final DBConfig dbConfig) throws SQLException {
        final String logTable = dbConfig.getLogTable();
        final boolean traceEnabled = AsyncJDBCAppender.logger.isTraceEnabled();
        if (traceEnabled) {
            forceTrace("Collecting metadata for table: " + logTable);
        }
        final ArrayList<ColumnMeta> list = new ArrayList<ColumnMeta>();
        final DatabaseMetaData metaData = connection.getMetaData();
        final int maxColumnNameLength = metaData.getMaxColumnNameLength();
        final boolean storesUpperCaseIdentifiers = metaData.storesUpperCaseIdentifiers();
        final boolean storesLowerCaseIdentifiers = metaData.storesLowerCaseIdentifiers();
        String tableName;
        if (storesUpperCaseIdentifiers) {
            tableName = logTable.toUpperCase();
        }
        else if (storesLowerCaseIdentifiers) {
            tableName = logTable.toLowerCase();
        }
        else {
            tableName = logTable;
        }
        final DBType type = DBType.getType(metaData);
        final CharsetData databaseCharset = dbConfig.getDatabaseCharset(type, connection, false);
        final CharsetData nationalCharset = dbConfig.getDatabaseCharset(type, connection, true);
        String schema = dbConfig.schema;
        if (schema != null) {
            if (storesUpperCaseIdentifiers) {
                schema = schema.toUpperCase();
            }
            else if (storesLowerCaseIdentifiers) {
                schema = schema.toLowerCase();
            }
        }
        else {
            try {
                schema = connection.getSchema();
            }
            catch (VirtualMachineError virtualMachineError) {
                throw virtualMachineError;
            }
            catch (Throwable t) {
                AsyncJDBCAppender.logger.debug("Connection.getSchema() failed", t);
            }
        }
        final String catalog = connection.getCatalog();
        if (schema != null) {
            addColumnMeta(list, metaData, catalog, schema, tableName, databaseCharset, nationalCharset);
        }
        else {
            schema = metaData.getUserName();
            addColumnMeta(list, metaData, catalog, schema, tableName, databaseCharset, nationalCharset);
            if (list.isEmpty()) {
                schema = null;
                addColumnMeta(list, metaData, catalog, schema, tableName, databaseCharset, nationalCharset);
            }
        }
        if (traceEnabled) {
            forceTrace("Table schema: " + schema);
        }
        Collections.sort(list);
        return new TableMeta(schema, logTable, list, maxColumnNameLength, storesUpperCaseIdentifiers, storesLowerCaseIdentifiers);
    }
    
    private static void addColumnMeta(final Collection<ColumnMeta> collection, final DatabaseMetaData databaseMetaData, final String catalog, final String schema, final String tableName, final CharsetData charsetData, final CharsetData nCharsetData) throws SQLException {
        final ResultSet columns = databaseMetaData.getColumns(catalog, schema, tableName, "%");
        Throwable t = null;
        try {
            while (columns.next()) {
                final String columnName = columns.getString("COLUMN_NAME");
                final int dataType = columns.getInt("DATA_TYPE");
                final String typeName = columns.getString("TYPE_NAME");
                final int columnSize = columns.getInt("COLUMN_SIZE");
                final int charOctetLength = columns.getInt("CHAR_OCTET_LENGTH");
                final int ordinalPosition = columns.getInt("ORDINAL_POSITION");
                collection.add(new ColumnMeta(columnName, dataType, typeName, columnSize, charOctetLength, ordinalPosition, charsetData, nCharsetData));
            }
        }
        catch (Throwable t2) {
            t = t2;
            throw t2;
        }
        finally {
            if (columns != null) {
                if (t != null) {
                    try {
                        columns.close();
                    }
                    catch (Throwable exception) {
                        t.addSuppressed(exception);
                    }
                }
                else {
                    columns.close();
                }
            }
        }
    }
    
    private static final class TableMeta
    {
        final String schema;
        final String table;
        final Collection<ColumnMeta> columnMetas;
        final int maxColumnLength;
        final boolean identifiersStoredAsUpperCase;
        final boolean identifiersStoredAsLowerCase;
        final String tableId;
        final Map<String, ColumnMeta> mappedNameToColumnMap;
        
        TableMeta(final String schema, final String table, final Collection<ColumnMeta> columnMetas, final int maxColumnLength, final boolean identifiersStoredAsUpperCase, final boolean identifiersStoredAsLowerCase) {
            this.schema = schema;
            this.table = table;
            this.columnMetas = columnMetas;
            this.maxColumnLength = maxColumnLength;
            this.identifiersStoredAsUpperCase = identifiersStoredAsUpperCase;
            this.identifiersStoredAsLowerCase = identifiersStoredAsLowerCase;
            this.tableId = ((schema != null) ? (schema + '.' + table) : table);
            this.mappedNameToColumnMap = MBeanUtilities.newHashMap(columnMetas.size(), FAST_MAP_LOAD_FACTOR);
            columnMetas.forEach(columnMeta -> this.mappedNameToColumnMap.put(columnMeta.columnName, columnMeta));
        }
    }
    
    private static final class ColumnMeta implements Comparable<ColumnMeta>
    {
        static final ColumnMeta NULL;
        final String columnName;
        final int dataType;
        final String typeName;
        final int dataSize;
        final int charOctetLength;
        final int ordinalPosition;
        final boolean isBlob;
        final boolean isLob;
        final CharsetData storageCharset;
        int bindIdx;
        boolean hasValueToInsert;
        Object valueToInsert;
        
        ColumnMeta(final String columnName, final int dataType, final String typeName, final int dataSize, final int charOctetLength, final int ordinalPosition, final CharsetData charsetData, final CharsetData nCharsetData) {
            this.columnName = columnName;
            this.dataType = dataType;
            this.typeName = typeName;
            this.dataSize = dataSize;
            this.charOctetLength = charOctetLength;
            this.ordinalPosition = ordinalPosition;
            this.isBlob = isBlobType(dataType);
            this.isLob = (this.isBlob || dataType == Types.CLOB || dataType == Types.NCLOB || "clob".equalsIgnoreCase(typeName) || "nclob".equalsIgnoreCase(typeName) || "text".equalsIgnoreCase(typeName) || "ntext".equalsIgnoreCase(typeName));
            CharsetData charsetData2 = null;
            switch (dataType) {
                case Types.CHAR:
                case Types.VARCHAR: {
                    charsetData2 = charsetData;
                    break;
                }
                case Types.NCHAR:
                case Types.NVARCHAR: {
                    charsetData2 = nCharsetData;
                    break;
                }
            }
            this.storageCharset = charsetData2;
            if (columnName != null && AsyncJDBCAppender.logger.isTraceEnabled()) {
                this.logDetails();
            }
        }
        
        private void logDetails() {
            final AttributeList list = new AttributeList();
            list.add(new Attribute("columnName", this.columnName));
            list.add(new Attribute("dataType", this.dataType));
            list.add(new Attribute("typeName", this.typeName));
            list.add(new Attribute("dataSize", this.dataSize));
            list.add(new Attribute("charOctetLength", this.charOctetLength));
            list.add(new Attribute("ordinalPosition", this.ordinalPosition));
            list.add(new Attribute("isBlob", this.isBlob));
            list.add(new Attribute("isLob", this.isLob));
            list.add(new Attribute("storageCharset", this.storageCharset));
            forceTrace(AttributeListWrapper.newInstance(list));
        }
        
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof ColumnMeta) {
                return this.columnName.equals(((ColumnMeta)o).columnName);
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return this.columnName.hashCode();
        }
        
        @Override
        public String toString() {
            return this.columnName;
        }
        
        // LOB columns sort after all others, otherwise by ordinal position
        @Override
        public int compareTo(final ColumnMeta columnMeta) {
            if (this.isLob != columnMeta.isLob) {
                return this.isLob ? 1 : -1;
            }
            return Integer.signum(this.ordinalPosition - columnMeta.ordinalPosition);
        }
        
        static {
            NULL = new ColumnMeta(null, 0, null, -1, -1, -1, null, null);
        }
    }
    
    final void updatePreparedStatement(final Connection connection, final TableMeta tableMeta, final Collection<ColumnMeta> collection) throws SQLException {
        if (this.preparedStatement != null) {
            this.flushSynchronously();
            this.preparedStatement.close();
            this.preparedStatement = null;
        }
        int n = 0;
        final StringBuilder sb = new StringBuilder();
        final StringBuilder sb2 = new StringBuilder();
        for (final ColumnMeta columnMeta : collection) {
            if (n > 0) {
                sb.append(',');
                sb2.append(',');
            }
            sb.append(columnMeta.columnName);
            sb2.append('?');
            columnMeta.bindIdx = ++n;
        }
        final String string = "insert " + (this.useOracleAppendValuesHint ? "/*+ append_values */" : "") + "into " + tableMeta.tableId + " (" + sb + ") values (" + sb2 + ')';
        if (AsyncJDBCAppender.logger.isDebugEnabled()) {
            forceDebug(this.getName() + ": insert SQL statement: " + string);
        }
        this.preparedStatement = connection.prepareStatement(string);
    }
    
    final void addToBatch(final DBConfig dbConfig, final Collection<ColumnMeta> collection, final PreparedStatement preparedStatement, final boolean forceFlush) throws SQLException {
        final Calendar dbStorageCalendar = dbConfig.dbStorageCalendar;
        for (final ColumnMeta columnMeta : collection) {
            final int bindIdx = columnMeta.bindIdx;
            Object value = columnMeta.valueToInsert;
            if (value == null) {
                setNull(preparedStatement, bindIdx, columnMeta);
            }
            else {
                final Class<?> clazz = value.getClass();
                if (clazz != String.class) {
                    if (clazz == Double.class) {
                        final double doubleValue = (Double)value;
                        if (Double.isNaN(doubleValue)) {
                            setNull(preparedStatement, bindIdx, columnMeta);
                        }
                        else {
                            preparedStatement.setDouble(bindIdx, doubleValue);
                        }
                        continue;
                    }
                    if (clazz == Long.class) {
                        preparedStatement.setLong(bindIdx, (Long)value);
                        continue;
                    }
                    if (clazz == Integer.class) {
                        preparedStatement.setInt(bindIdx, (Integer)value);
                        continue;
                    }
                    if (clazz == Boolean.class) {
                        preparedStatement.setBoolean(bindIdx, (Boolean)value);
                        continue;
                    }
                    if (value instanceof Timestamp) {
                        preparedStatement.setTimestamp(bindIdx, (Timestamp)value, dbStorageCalendar);
                        continue;
                    }
                    if (value instanceof Time) {
                        preparedStatement.setTime(bindIdx, (Time)value, dbStorageCalendar);
                        continue;
                    }
                    if (value instanceof Date) {
                        preparedStatement.setDate(bindIdx, (Date)value, dbStorageCalendar);
                        continue;
                    }
                    if (value instanceof java.util.Date) {
                        preparedStatement.setTimestamp(bindIdx, new Timestamp(((java.util.Date)value).getTime()), dbStorageCalendar);
                        continue;
                    }
                    if (clazz == BigDecimal.class) {
                        preparedStatement.setBigDecimal(bindIdx, (BigDecimal)value);
                        continue;
                    }
                    if (clazz == Float.class) {
                        final float floatValue = (Float)value;
                        if (Float.isNaN(floatValue)) {
                            setNull(preparedStatement, bindIdx, columnMeta);
                        }
                        else {
                            preparedStatement.setFloat(bindIdx, floatValue);
                        }
                        continue;
                    }
                    if (clazz == Short.class) {
                        preparedStatement.setShort(bindIdx, (Short)value);
                        continue;
                    }
                    if (clazz == Byte.class) {
                        preparedStatement.setByte(bindIdx, (Byte)value);
                        continue;
                    }
                    if (this.handleOtherDataTypes(preparedStatement, bindIdx, clazz, value)) {
                        continue;
                    }
                    value = this.defaultRenderAsString(value);
                }
                if (columnMeta.isBlob) {
                    preparedStatement.setBytes(bindIdx, this.getCompressedBytes((String)value));
                }
                else {
                    preparedStatement.setString(bindIdx, this.truncateStringAsNeeded((String)value, columnMeta));
                }
            }
        }
        preparedStatement.addBatch();
        if (this.currentBatchSize == 0) {
            this.currentBatchStartTime = System.currentTimeMillis();
        }
        ++this.currentBatchSize;
        if (forceFlush || this.currentBatchSize >= this.batchSize) {
            this.flushSynchronously();
        }
    }
    
    private byte[] getCompressedBytes(final String s) {
        return getCompressedBytes(s, this.blobCompressionThreshold, AsyncJDBCAppender.logger, this.getName());
    }
    
    // The first byte marks the format: 0 for plain UTF-8, 1 for gzip-compressed UTF-8.
    public static byte[] getCompressedBytes(final String s, final int blobCompressionThreshold, final Logger logger, final String appenderName) {
        final byte[] bytes = s.getBytes(AsyncJDBCAppender.UTF8_CHARSET);
        final int length = bytes.length;
        if (length < blobCompressionThreshold) {
            final byte[] dst = new byte[length + 1];
            dst[0] = 0;
            System.arraycopy(bytes, 0, dst, 1, length);
            return dst;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(length / 4);
        OutputStream outputStream = byteArrayOutputStream;
        try {
            outputStream.write(1);
            outputStream = new GZIPOutputStream(outputStream, 1024);
            outputStream.write(bytes);
        }
        catch (IOException ex) {
            logger.error(appenderName + ": Unexpected IOException when compressing string", ex);
        }
        finally {
            try {
                outputStream.close();
            }
            catch (IOException ex2) {
                logger.error(appenderName + ": Exception closing GZIPOutputStream!", ex2);
            }
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    public static boolean isBlobType(final int sqlType) {
        switch (sqlType) {
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    public static String getStringFromBlob(final ResultSet set, final int columnIndex) throws SQLException, IOException {
        return getStringFromByteArray(set.getBytes(columnIndex));
    }
    
    public static String getStringFromBlob(final ResultSet set, final String columnLabel) throws SQLException, IOException {
        return getStringFromByteArray(set.getBytes(columnLabel));
    }
    
    private static String getStringFromByteArray(final byte[] b) throws SQLException, IOException {
        if (b == null) {
            return null;
        }
        if (b.length == 0) {
            return null;
        }
        if (b[0] != 0) {
            return getStringFromCompressedStream(new ByteArrayInputStream(b, 1, b.length - 1), b.length - 1);
        }
        return new String(b, 1, b.length - 1, AsyncJDBCAppender.UTF8_CHARSET);
    }
    
    private static String getStringFromCompressedStream(final InputStream in, final int compressedLength) throws IOException {
        final GZIPInputStream gzipInputStream = new GZIPInputStream(in);
        Throwable t = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(4 * compressedLength, 256));
            Throwable t2 = null;
            try {
                final byte[] array = new byte[2048];
                int read;
                while ((read = gzipInputStream.read(array)) != -1) {
                    byteArrayOutputStream.write(array, 0, read);
                }
                return new String(byteArrayOutputStream.toByteArray(), AsyncJDBCAppender.UTF8_CHARSET);
            }
            catch (Throwable t3) {
                t2 = t3;
                throw t3;
            }
            finally {
                if (byteArrayOutputStream != null) {
                    if (t2 != null) {
                        try {
                            byteArrayOutputStream.close();
                        }
                        catch (Throwable exception) {
                            t2.addSuppressed(exception);
                        }
                    }
                    else {
                        byteArrayOutputStream.close();
                    }
                }
            }
        }
        catch (Throwable t4) {
            t = t4;
            throw t4;
        }
        finally {
            if (gzipInputStream != null) {
                if (t != null) {
                    try {
                        gzipInputStream.close();
                    }
                    catch (Throwable exception2) {
                        t.addSuppressed(exception2);
                    }
                }
                else {
                    gzipInputStream.close();
                }
            }
        }
    }
    
    private String truncateStringAsNeeded(String value, final ColumnMeta columnMeta) {
        if (columnMeta.isLob) {
            return value;
        }
        final int length = value.length();
        final boolean debugEnabled = AsyncJDBCAppender.logger.isDebugEnabled();
        int dataSize = columnMeta.dataSize;
        if (dataSize > 0 && length > dataSize) {
            if (debugEnabled) {
                forceDebug(this.getName() + ": value for column " + columnMeta.columnName + " contained too many characters; truncating to " + dataSize + " characters");
            }
            value = value.substring(0, dataSize);
        }
        final CharsetData storageCharset = columnMeta.storageCharset;
        if (storageCharset != null) {
            final int charOctetLength = columnMeta.charOctetLength;
            if (charOctetLength > 0) {
                dataSize = value.length();
                if (dataSize * storageCharset.maxBytesPerChar > charOctetLength) {
                    if (debugEnabled) {
                        forceDebug(this.getName() + ": value for column " + columnMeta.columnName + " may contain too many bytes");
                    }
                    final int numberOfCharsThatFit = getNumberOfCharsThatFit(storageCharset, value, dataSize, charOctetLength, debugEnabled);
                    if (numberOfCharsThatFit < dataSize) {
                        if (debugEnabled) {
                            forceDebug(this.getName() + ": value for column " + columnMeta.columnName + " contained too many bytes; truncating to " + numberOfCharsThatFit + " characters");
                        }
                        value = value.substring(0, numberOfCharsThatFit);
                    }
                    else if (debugEnabled) {
                        forceDebug(this.getName() + ": value for column " + columnMeta.columnName + " did not contain too many bytes; will not truncate");
                    }
                }
            }
        }
        return value;
    }
    
    private static int getNumberOfCharsThatFit(final CharsetData charsetData, final String value, final int length, final int maxBytes, final boolean debugEnabled) {
        final boolean isUTF8 = charsetData.isUTF8;
        int index = 0;
        int byteCount = 0;
        if (!isUTF8) {
            // the prefix that fits even at the maximum bytes per character is encoded in one go
            final int safeChars = maxBytes / charsetData.maxBytesPerChar;
            if (safeChars > 0) {
                index = (Character.isHighSurrogate(value.charAt(safeChars - 1)) ? (safeChars - 1) : safeChars);
                if (index > 0) {
                    byteCount = value.substring(0, index).getBytes(charsetData.charset).length;
                }
            }
        }
        final int lastIndex = length - 1;
        while (index < length) {
            final char ch = value.charAt(index);
            char lowSurrogate = '\0';
            final boolean isSurrogatePair = index < lastIndex && Character.isHighSurrogate(ch) && Character.isLowSurrogate(lowSurrogate = value.charAt(index + 1));
            if (isUTF8) {
                if (isSurrogatePair) {
                    byteCount += 4;
                }
                else if (ch >= '\u0001' && ch <= '\u007f') {
                    ++byteCount;
                }
                else if (ch > '\u07ff') {
                    byteCount += 3;
                }
                else {
                    byteCount += 2;
                }
            }
            else {
                final CharsetEncoder encoder = charsetData.encoder;
                final int replacementCharByteLen = charsetData.replacementCharByteLen;
                if (isSurrogatePair) {
                    try {
                        byteCount += encoder.encode(CharBuffer.wrap(new char[] { ch, lowSurrogate })).limit();
                    }
                    catch (CharacterCodingException ex) {
                        if (debugEnabled) {
                            forceDebug("Character coding exception with character pair: " + Integer.toHexString(ch) + ", " + Integer.toHexString(lowSurrogate), ex);
                        }
                        byteCount += replacementCharByteLen * 2;
                    }
                }
                else {
                    try {
                        byteCount += encoder.encode(CharBuffer.wrap(new char[] { ch })).limit();
                    }
                    catch (CharacterCodingException ex2) {
                        if (debugEnabled) {
                            forceDebug("Character coding exception with character: " + Integer.toHexString(ch), ex2);
                        }
                        byteCount += replacementCharByteLen;
                    }
                }
            }
            if (byteCount > maxBytes) {
                return index;
            }
            if (isSurrogatePair) {
                ++index;
            }
            ++index;
        }
        return length;
    }
    
    private static void setNull(final PreparedStatement preparedStatement, final int parameterIndex, final ColumnMeta columnMeta) throws SQLException {
        int sqlType = columnMeta.dataType;
        if (sqlType == Types.OTHER) {
            sqlType = Types.NULL;
        }
        preparedStatement.setNull(parameterIndex, sqlType, columnMeta.typeName);
    }
    
    protected boolean handleOtherDataTypes(final PreparedStatement preparedStatement, final int parameterIndex, final Class<?> clazz, final Object o) {
        return false;
    }
    
    protected String defaultRenderAsString(final Object o) {
        return AttributeListWrapper.defaultRenderObjectAsString(o, true);
    }
    
    private static int getIntProperty(final String propertyName, final int defaultValue) {
        final String propertyValue = MBeanUtilities.getProperties().getProperty(propertyName);
        if (propertyValue != null) {
            try {
                return Integer.parseInt(propertyValue);
            }
            catch (NumberFormatException ex) {
                if (AsyncJDBCAppender.logger.isDebugEnabled()) {
                    forceDebug("Failed to parse value of property " + propertyName + " (" + propertyValue + ") as integer", ex);
                }
            }
        }
        return defaultValue;
    }
    
    private final class ExecuteAutoFlushTask extends Task
    {
        @Override
        public void run() {
            AsyncJDBCAppender.executor.execute(new AutoFlushTask(AsyncJDBCAppender.this.getAutoFlushIntervalSeconds() * 1000L));
        }
    }
    
    private final class AppenderConnection extends ConnectionWrapper
    {
        private final SharedConnection sharedConnection;
        
        AppenderConnection(final SharedConnection sharedConnection) {
            super(sharedConnection);
            this.sharedConnection = sharedConnection;
            sharedConnection.enlist(AsyncJDBCAppender.this);
        }
        
        @Override
        public void close() throws SQLException {
            this.sharedConnection.unenlist(AsyncJDBCAppender.this);
            super.close();
        }
        
        void flushAll() throws SQLException {
            this.sharedConnection.flushAll();
        }
        
        void closeAll() {
            this.sharedConnection.closeAll();
        }
    }
    
    private static final class SharedConnection extends ConnectionWrapper
    {
        private final String connectionId;
        private final Set<AsyncJDBCAppender> enlistedAppenders;
        
        SharedConnection(final Connection connection, final String connectionId) {
            super(connection);
            this.connectionId = connectionId;
            this.enlistedAppenders = new HashSet<AsyncJDBCAppender>();
        }
        
        @Override
        public void close() throws SQLException {
            if (this.enlistedAppenders.isEmpty()) {
                AsyncJDBCAppender.sharedConnectionMap.remove(this.connectionId);
                super.close();
            }
        }
        
        @Override
        public void commit() throws SQLException {
            for (final AsyncJDBCAppender asyncJDBCAppender : this.enlistedAppenders) {
                asyncJDBCAppender.executeBatch();
            }
            this.internalCommitWithLogging();
        }
        
        private void internalCommitWithLogging() throws SQLException {
            final boolean traceEnabled = AsyncJDBCAppender.logger.isTraceEnabled();
            final long startNanos;
            if (traceEnabled) {
                forceTrace("Calling commit() on connection with id: " + this.connectionId);
                startNanos = System.nanoTime();
            }
            else {
                startNanos = 0L;
            }
            try {
                super.commit();
            }
            finally {
                if (traceEnabled) {
                    forceTrace("commit() finished; elapsed seconds: " + (System.nanoTime() - startNanos) / 1.0E9);
                }
            }
        }
        
        void enlist(final AsyncJDBCAppender asyncJDBCAppender) {
            this.enlistedAppenders.add(asyncJDBCAppender);
        }
        
        void unenlist(final AsyncJDBCAppender asyncJDBCAppender) {
            this.enlistedAppenders.remove(asyncJDBCAppender);
        }
        
        void flushAll() throws SQLException {
            boolean executed = false;
            for (final AsyncJDBCAppender asyncJDBCAppender : this.enlistedAppenders) {
                if (asyncJDBCAppender.executeBatch()) {
                    executed = true;
                }
            }
            if (executed) {
                this.internalCommitWithLogging();
            }
        }
        
        void closeAll() {
            for (final AsyncJDBCAppender asyncJDBCAppender : this.enlistedAppenders.toArray(new AsyncJDBCAppender[this.enlistedAppenders.size()])) {
                asyncJDBCAppender.closeSynchronously();
            }
        }
    }
    
    private static final class CharsetData
    {
        private static final CharsetData utfCharsetData;
        final Charset charset;
        final boolean isUTF8;
        final CharsetEncoder encoder;
        final int replacementCharByteLen;
        final int maxBytesPerChar;
        
        static CharsetData getInstance(final Charset charset) {
            if (charset == null) {
                return null;
            }
            if (AsyncJDBCAppender.UTF8_CHARSET.equals(charset)) {
                return CharsetData.utfCharsetData;
            }
            return new CharsetData(charset);
        }
        
        private CharsetData(final Charset charset) {
            this.charset = charset;
            this.isUTF8 = AsyncJDBCAppender.UTF8_CHARSET.equals(charset);
            this.encoder = charset.newEncoder();
            this.replacementCharByteLen = this.encoder.replacement().length;
            this.maxBytesPerChar = (this.isUTF8 ? 3 : ((int)Math.ceil(this.encoder.maxBytesPerChar())));
        }
        
        @Override
        public String toString() {
            return this.charset.toString();
        }
        
        static {
            utfCharsetData = new CharsetData(AsyncJDBCAppender.UTF8_CHARSET);
        }
    }
    
    private abstract static class DBType
    {
        String getDBCharsetName(final Connection connection, final boolean national) throws SQLException {
            return null;
        }
        
        static DBType getType(final DatabaseMetaData databaseMetaData) throws SQLException {
            final String databaseProductName = databaseMetaData.getDatabaseProductName();
            if (databaseProductName != null) {
                if (databaseProductName.contains("Oracle")) {
                    return OracleDB.instance;
                }
                if (databaseProductName.contains("PostgreSQL")) {
                    return PostgresDB.instance;
                }
            }
            return OtherDB.instance;
        }
        
        final Charset getDatabaseCharset(final Connection connection, final boolean national) {
            String dbCharsetName;
            try {
                dbCharsetName = this.getDBCharsetName(connection, national);
            }
            catch (Exception ex) {
                AsyncJDBCAppender.logger.debug("Failed to get database character set", ex);
                return null;
            }
            if (dbCharsetName == null) {
                return null;
            }
            if (dbCharsetName.endsWith("UTF8")) {
                return AsyncJDBCAppender.UTF8_CHARSET;
            }
            return getCharset(dbCharsetName, true);
        }
        
        private static final class OracleDB extends DBType
        {
            static final OracleDB instance;
            
            @Override
            String getDBCharsetName(final Connection connection, final boolean national) throws SQLException {
                final PreparedStatement prepareStatement = connection.prepareStatement("select value from nls_database_parameters where parameter=?");
                Throwable t = null;
                try {
                    prepareStatement.setString(1, national ? "NLS_NCHAR_CHARACTERSET" : "NLS_CHARACTERSET");
                    final ResultSet executeQuery = prepareStatement.executeQuery();
                    Throwable t2 = null;
                    try {
                        if (executeQuery.next()) {
                            return executeQuery.getString(1);
                        }
                    }
                    catch (Throwable t3) {
                        t2 = t3;
                        throw t3;
                    }
                    finally {
                        if (executeQuery != null) {
                            if (t2 != null) {
                                try {
                                    executeQuery.close();
                                }
                                catch (Throwable exception) {
                                    t2.addSuppressed(exception);
                                }
                            }
                            else {
                                executeQuery.close();
                            }
                        }
                    }
                }
                catch (Throwable t4) {
                    t = t4;
                    throw t4;
                }
                finally {
                    if (prepareStatement != null) {
                        if (t != null) {
                            try {
                                prepareStatement.close();
                            }
                            catch (Throwable exception2) {
                                t.addSuppressed(exception2);
                            }
                        }
                        else {
                            prepareStatement.close();
                        }
                    }
                }
                return null;
            }
            
            static {
                instance = new OracleDB();
            }
        }
        
        private static final class PostgresDB extends DBType
        {
            static final PostgresDB instance;
            
            @Override
            String getDBCharsetName(final Connection connection, final boolean national) throws SQLException {
                final PreparedStatement prepareStatement = connection.prepareStatement("select pg_encoding_to_char(encoding) from pg_database where datname=?");
                Throwable t = null;
                try {
                    prepareStatement.setString(1, connection.getCatalog());
                    final ResultSet executeQuery = prepareStatement.executeQuery();
                    Throwable t2 = null;
                    try {
                        if (executeQuery.next()) {
                            return executeQuery.getString(1);
                        }
                    }
                    catch (Throwable t3) {
                        t2 = t3;
                        throw t3;
                    }
                    finally {
                        if (executeQuery != null) {
                            if (t2 != null) {
                                try {
                                    executeQuery.close();
                                }
                                catch (Throwable exception) {
                                    t2.addSuppressed(exception);
                                }
                            }
                            else {
                                executeQuery.close();
                            }
                        }
                    }
                }
                catch (Throwable t4) {
                    t = t4;
                    throw t4;
                }
                finally {
                    if (prepareStatement != null) {
                        if (t != null) {
                            try {
                                prepareStatement.close();
                            }
                            catch (Throwable exception2) {
                                t.addSuppressed(exception2);
                            }
                        }
                        else {
                            prepareStatement.close();
                        }
                    }
                }
                return null;
            }
            
            static {
                instance = new PostgresDB();
            }
        }
        
        private static final class OtherDB extends DBType
        {
            static final OtherDB instance;
            
            static {
                instance = new OtherDB();
            }
        }
    }
    
    private final class DBConfig implements Cloneable
    {
        String jdbcUrl;
        String jdbcDriver;
        String user;
        String password;
        String schema;
        Charset dbCharset;
        Charset dbNCharset;
        Calendar dbStorageCalendar;
        private String logTable;
        
        DBConfig() {
            this.dbStorageCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        }
        
        String getLogTable() {
            final String logTable = this.logTable;
            if (logTable != null) {
                return logTable;
            }
            return AsyncJDBCAppender.this.getName();
        }
        
        void setLogTable(final String logTable) {
            this.logTable = logTable;
        }
        
        CharsetData getDatabaseCharset(final DBType dbType, final Connection connection, final boolean national) {
            Charset dbCharset = national ? this.dbNCharset : this.dbCharset;
            if (dbCharset == null) {
                dbCharset = dbType.getDatabaseCharset(connection, national);
            }
            return CharsetData.getInstance(dbCharset);
        }
        
        @Override
        protected DBConfig clone() {
            try {
                final DBConfig dbConfig = (DBConfig)super.clone();
                if (this.dbStorageCalendar != null) {
                    dbConfig.dbStorageCalendar = (Calendar)this.dbStorageCalendar.clone();
                }
                return dbConfig;
            }
            catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    
    private static final class CountHolder
    {
        private int value;
        
        CountHolder() {
            this.value = 1;
        }
        
        int incrementAndGet() {
            return ++this.value;
        }
    }
    
    interface InterruptibleSource<T>
    {
        T get() throws InterruptedException;
    }
    
    private static final class SpecialArrayBlockingQueue extends ArrayBlockingQueue<Runnable>
    {
        static final long serialVersionUID = 1L;
        
        SpecialArrayBlockingQueue(final int capacity) {
            super(capacity);
        }
        
        @Override
        public Runnable take() throws InterruptedException {
            return pollWithIdleActionAndFallback(this, AsyncJDBCAppender::flushAllConnectionsWithLogging, () -> super.take());
        }
        
        @Override
        public Runnable poll(final long timeout, final TimeUnit unit) throws InterruptedException {
            return pollWithIdleActionAndFallback(this, AsyncJDBCAppender::flushAllConnectionsWithLogging, () -> (timeout > 0L) ? super.poll(timeout, unit) : null);
        }
        
        @Override
        public boolean offer(final Runnable runnable) {
            final AsyncJDBCAppender appender = ((Task)runnable).getAppender();
            if (appender.blockRatherThanOverflow) {
                if (AsyncJDBCAppender.logger.isTraceEnabled()) {
                    forceTrace(appender.getName() + ": offer called with blockRatherThanOverflow=true; will do blocking offer/put");
                }
                try {
                    final long blockTimeoutMillis = appender.blockTimeoutMillis;
                    if (blockTimeoutMillis > 0L) {
                        return this.offer(runnable, blockTimeoutMillis, TimeUnit.MILLISECONDS);
                    }
                    this.put(runnable);
                    return true;
                }
                catch (InterruptedException ex) {
                    if (AsyncJDBCAppender.logger.isEnabledFor(Level.WARN)) {
                        forceWarn(appender.getName() + ": Attempt to do blocking offer/put of task " + runnable + " was interrupted", ex);
                    }
                    return false;
                }
            }
            return super.offer(runnable);
        }
    }
    
    private static final class SpecialLinkedBlockingQueue extends LinkedBlockingQueue<Runnable>
    {
        static final long serialVersionUID = 1L;
        
        @Override
        public Runnable take() throws InterruptedException {
            return pollWithIdleActionAndFallback(this, AsyncJDBCAppender::flushAllConnectionsWithLogging, () -> super.take());
        }
        
        @Override
        public Runnable poll(final long timeout, final TimeUnit unit) throws InterruptedException {
            return pollWithIdleActionAndFallback(this, AsyncJDBCAppender::flushAllConnectionsWithLogging, () -> (timeout > 0L) ? super.poll(timeout, unit) : null);
        }
    }
    
    private static final class OutputExecutor extends ThreadPoolExecutor
    {
        private static final long EXECUTOR_THREAD_IDLE_TIMEOUT_SECONDS;
        private final Runnable shutdownHook;
        
        OutputExecutor() {
            super(0, 1, OutputExecutor.EXECUTOR_THREAD_IDLE_TIMEOUT_SECONDS, TimeUnit.SECONDS, AsyncJDBCAppender.workQueue, AsyncJDBCAppender.threadFactory, AsyncJDBCAppender.excessBacklogHandler);
            this.shutdownHook = new ShutdownHook(this);
            if (!AsyncJDBCAppender.WORKER_IS_DAEMON) {
                Runtime.getRuntime().addShutdownHook(new Thread(null, this.shutdownHook, AsyncJDBCAppender.CLASSNAME + ".shutdownHook"));
            }
        }
        
        void runShutdownHook() {
            this.shutdownHook.run();
        }
        
        static {
            EXECUTOR_THREAD_IDLE_TIMEOUT_SECONDS = getIntProperty(AsyncJDBCAppender.CLASSNAME + ".idleThreadTimeoutSeconds", 30);
        }
        
        private static final class ShutdownHook implements Runnable
        {
            private static final long BLOCK_TIMEOUT_MILLIS;
            private static final long TERMINATION_TIMEOUT_SECONDS;
            private final OutputExecutor executor;
            
            ShutdownHook(final OutputExecutor executor) {
                this.executor = executor;
            }
            
            @Override
            public synchronized void run() {
                if (this.executor.isShutdown()) {
                    AsyncJDBCAppender.logger.trace("Already shutdown; no shutdown to perform.");
                    return;
                }
                final AsyncJDBCAppender asyncJDBCAppender = new AsyncJDBCAppender();
                asyncJDBCAppender.setName("FlushAndClosePseudoAppender");
                asyncJDBCAppender.setBlockRatherThanOverflow(true);
                asyncJDBCAppender.setBlockTimeoutMillis(ShutdownHook.BLOCK_TIMEOUT_MILLIS);
                this.executor.execute(asyncJDBCAppender.createShutdownTask());
                AsyncJDBCAppender.logger.trace("Performing graceful shutdown...");
                this.executor.shutdown();
                try {
                    if (this.executor.awaitTermination(ShutdownHook.TERMINATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        AsyncJDBCAppender.logger.trace("Graceful shutdown completed.");
                        return;
                    }
                    if (AsyncJDBCAppender.logger.isEnabledFor(Level.WARN)) {
                        AsyncJDBCAppender.logger.warn("Graceful shutdown timeout exceeded with " + AsyncJDBCAppender.workQueue.size() + " tasks remaining.");
                    }
                }
                catch (InterruptedException ex) {
                    AsyncJDBCAppender.logger.error("Wait for graceful shutdown interrupted.", ex);
                }
                AsyncJDBCAppender.logger.trace("Performing graceless shutdown...");
                final int size = this.executor.shutdownNow().size();
                if (AsyncJDBCAppender.logger.isEnabledFor(Level.WARN)) {
                    AsyncJDBCAppender.logger.warn("Graceless shutdown completed; at least " + size + " tasks dropped.");
                }
            }
            
            static {
                BLOCK_TIMEOUT_MILLIS = getIntProperty(AsyncJDBCAppender.CLASSNAME + ".blockTimeoutMillis", 1000);
                TERMINATION_TIMEOUT_SECONDS = getIntProperty(AsyncJDBCAppender.CLASSNAME + ".shutdownTimeoutSeconds", 7);
            }
        }
        
        @Override
        public void execute(final Runnable runnable) {
            super.execute(runnable);
            if (AsyncJDBCAppender.logger.isTraceEnabled()) {
                forceTrace(getAppenderName(runnable) + ": execute(Runnable) called passing: " + runnable + "; current queue backlog: " + AsyncJDBCAppender.workQueue.size());
            }
        }
        
        @Override
        protected void beforeExecute(final Thread thread, final Runnable runnable) {
            super.beforeExecute(thread, runnable);
            if (AsyncJDBCAppender.logger.isTraceEnabled()) {
                forceTrace(getAppenderName(runnable) + ": starting execution of: " + runnable);
            }
        }
        
        @Override
        protected void afterExecute(final Runnable runnable, final Throwable t) {
            if (AsyncJDBCAppender.logger.isTraceEnabled()) {
                forceTrace(getAppenderName(runnable) + ": finished execution of: " + runnable);
            }
            if (t != null) {
                AsyncJDBCAppender.logger.error(getAppenderName(runnable) + ": uncaught throwable!", t);
            }
            super.afterExecute(runnable, t);
        }
    }
    
    private ShutdownTask createShutdownTask() {
        return new ShutdownTask();
    }
    
    private final class ShutdownTask extends Task
    {
        @Override
        public void run() {
            new ArrayList<Map.Entry<String, SharedConnection>>(AsyncJDBCAppender.sharedConnectionMap.entrySet()).forEach(entry -> {
                final SharedConnection sharedConnection = entry.getValue();
                try {
                    sharedConnection.flushAll();
                }
                catch (SQLException ex) {
                    final String key = entry.getKey();
                    AsyncJDBCAppender.logger.error("Exception while flushing connection: " + ((key != null) ? key : "default"), ex);
                    AsyncJDBCAppender.this.logChainedExceptions(ex);
                }
                finally {
                    sharedConnection.closeAll();
                }
            });
        }
    }
    
    private static final int MAX_BACKLOG;
    static final int WORKER_PRIORITY;
    static final boolean WORKER_IS_DAEMON;
    static final ThreadFactory threadFactory;
    static final Logger logger;
    static final Logger connectionLogger;
    static final BlockingQueue<Runnable> workQueue;
    static final AtomicLong overflowCount;
    static final RejectedExecutionHandler excessBacklogHandler;
    static final OutputExecutor executor;
    static final Map<String, SharedConnection> sharedConnectionMap;
    private final PeriodicTaskSupport autoFlusher;
    private final CustomRendererSupport customRendererSupport;
    final DBConfig dbConfigOptions;
    DBConfig activatedDbConfig;
    private String[] dynamicMBeanAttrsToInclude;
    private boolean includeNDC;
    private boolean includeMDC;
    private String attributeItemNamePrefix;
    private Map<String, String> itemNameToColumnMap;
    private String itemsToCollectionExpand;
    private Set<String> itemsToCollectionExpandSet;
    private int batchSize;
    private int blobCompressionThreshold;
    private boolean useOracleAppendValuesHint;
    private String jndiConfigurationContext;
    boolean blockRatherThanOverflow;
    long blockTimeoutMillis;
    Level autoFlushLevel;
    int throwableElideThreshold;
    int throwableElideMessageLengthLimit;
    long throwableElideIntervalMilliseconds;
    long elideIntervalStartMillis;
    Map<LoggerAndThrowableClass, CountHolder> loggerAndThrowableClassToCountMap;
    AppenderConnection jdbcConnection;
    PreparedStatement preparedStatement;
    int currentBatchSize;
    long currentBatchStartTime;
    private TableMeta tableMeta;
    private static final float FAST_MAP_LOAD_FACTOR = 0.375f;
    private static final Charset UTF8_CHARSET;
    private static final String LOGGER_CLASSNAME;
    static final String jvmId;
    static final long jvmStartTime;
    static final String CLASSNAME;
    static final String ELIDED_THROWABLE_MSG = "... throwable elided ...";
    static final String[] ELIDED_THROWABLE_REP;
    
    public AsyncJDBCAppender() {
        this.autoFlusher = new PeriodicTaskSupport(AsyncJDBCAppender.CLASSNAME + ".flushScheduler") {
            @Override
            protected final Runnable createTask() {
                return new ExecuteAutoFlushTask();
            }
        };
        this.customRendererSupport = new CustomRendererSupport(FAST_MAP_LOAD_FACTOR);
        this.dbConfigOptions = new DBConfig();
        this.batchSize = 1;
        this.blobCompressionThreshold = 2048;
        this.throwableElideThreshold = -1;
        this.throwableElideMessageLengthLimit = 150;
        this.throwableElideIntervalMilliseconds = TimeUnit.HOURS.toMillis(1L);
    }
    
    static String getAppenderName(final Runnable runnable) {
        return ((Task)runnable).getAppender().getName();
    }
    
    public static void shutdown() {
        AsyncJDBCAppender.executor.runShutdownHook();
    }
    
    // When the queue is empty, runs the idle action (flushing all connections) before falling back to a blocking retrieval.
    static Runnable pollWithIdleActionAndFallback(final BlockingQueue<Runnable> blockingQueue, final Runnable idleAction, final InterruptibleSource<Runnable> fallback) throws InterruptedException {
        final Runnable runnable = blockingQueue.poll();
        if (runnable != null) {
            return runnable;
        }
        idleAction.run();
        return fallback.get();
    }
    
    static {
        UTF8_CHARSET = Charset.forName("UTF-8");
        LOGGER_CLASSNAME = Logger.class.getName();
        jvmId = ManagementFactory.getRuntimeMXBean().getName();
        jvmStartTime = JvmIdUtils.getStartTime();
        CLASSNAME = AsyncJDBCAppender.class.getName();
        logger = LogR.getLogger(AsyncJDBCAppender.CLASSNAME);
        connectionLogger = LogR.getLogger(AsyncJDBCAppender.CLASSNAME + ".connection");
        ELIDED_THROWABLE_REP = new String[] { "... throwable elided ..." };
        MAX_BACKLOG = getIntProperty(AsyncJDBCAppender.CLASSNAME + ".backlog.max", 3500);
        WORKER_PRIORITY = getIntProperty(AsyncJDBCAppender.CLASSNAME + ".worker.priority", 9);
        WORKER_IS_DAEMON = "true".equals(MBeanUtilities.getProperties().getProperty(AsyncJDBCAppender.CLASSNAME + ".worker.daemon"));
        threadFactory = new NamedThreadFactory(AsyncJDBCAppender.CLASSNAME + ".worker", AsyncJDBCAppender.WORKER_IS_DAEMON) {
            @Override
            public final Thread newThread(final Runnable runnable) {
                final Thread newThread = super.newThread(runnable);
                newThread.setPriority(AsyncJDBCAppender.WORKER_PRIORITY);
                return newThread;
            }
        };
        workQueue = ((AsyncJDBCAppender.MAX_BACKLOG > 0) ? new SpecialArrayBlockingQueue(AsyncJDBCAppender.MAX_BACKLOG) : new SpecialLinkedBlockingQueue());
        overflowCount = new AtomicLong();
        excessBacklogHandler = ((runnable, threadPoolExecutor) -> {
            AsyncJDBCAppender.overflowCount.incrementAndGet();
            if (AsyncJDBCAppender.logger.isEnabledFor(Level.WARN)) {
                forceWarn(getAppenderName(runnable) + (threadPoolExecutor.isShutdown() ? ": Already shutdown, log record discarded" : ": Log record overflowed queue"));
            }
        });
        executor = new OutputExecutor();
        sharedConnectionMap = new HashMap<String, SharedConnection>();
    }
}
