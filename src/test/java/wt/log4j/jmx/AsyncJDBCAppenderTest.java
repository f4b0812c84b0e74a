/*
 * Creates the appender's log table in an in-memory H2 database from the DDL shipped next to
 * AsyncJDBCAppender, and configures the appender through log4j properties. It logs one INFO event
 * and one ERROR event with MDC and NDC values, flushes, and polls until both rows exist. It then
 * checks the column values, including the compressed throwable. Finally it backdates the INFO row
 * and checks that purge removes only that row.
 */
package wt.log4j.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.Test;

import wt.log4j.LogR;

class AsyncJDBCAppenderTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, so the appender's own
   * connections see the table created here.
   */
  private static final String URL = "jdbc:h2:mem:asyncjdbc;DB_CLOSE_DELAY=-1";

  @Test
  void eventsLandAsRowsAndOldRowsArePurged() throws Exception {
    try (Connection db = DriverManager.getConnection(URL); Statement st = db.createStatement();
         InputStream ddl = AsyncJDBCAppender.class.getResourceAsStream("log-table.sql")) {
      // the shipped DDL, comments dropped
      for (String sql : new String(ddl.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--[^\n]*", "").split(";")) {
        // Text after the last semicolon is blank and is skipped.
        if (!sql.isBlank()) st.execute(sql);
      }
      final Properties props = new Properties();
      props.setProperty("log4j.logger.test.db", "INFO, db");
      // With additivity off, these events go only to this appender.
      props.setProperty("log4j.additivity.test.db", "false");
      props.setProperty("log4j.appender.db", AsyncJDBCAppender.class.getName());
      props.setProperty("log4j.appender.db.JDBCUrl", URL);
      props.setProperty("log4j.appender.db.JDBCDriver", "org.h2.Driver");
      props.setProperty("log4j.appender.db.LogTable", "applog");
      // A batch size of 10 is larger than the two events, so the explicit flush below is what
      // sends them to the writer.
      props.setProperty("log4j.appender.db.BatchSize", "10");
      props.setProperty("log4j.appender.db.IncludeMDC", "true");
      props.setProperty("log4j.appender.db.IncludeNDC", "true");
      // The threshold is 100, and the stack trace of the logged exception is longer than that, so
      // its blob is stored compressed.
      props.setProperty("log4j.appender.db.BlobCompressionThreshold", "100");
      PropertyConfigurator.configure(props);
      final Logger logger = LogR.getLogger("test.db");
      final AsyncJDBCAppender appender = (AsyncJDBCAppender) logger.getAppender("db");
      try {
        MDC.put("user", "alice");
        NDC.push("req-1");
        logger.info("hello");
        logger.error("failed", new IllegalStateException("boom"));
        appender.flush();

        // Rows are written asynchronously, so the test polls for two rows, for up to 10 seconds.
        final long deadline = System.currentTimeMillis() + 10000;
        while (count(st) < 2 && System.currentTimeMillis() < deadline) {
          Thread.sleep(20);
        }
        // Ordering by the sequence number returns the rows in logging order.
        try (ResultSet rs = st.executeQuery("select * from applog order by LE_Id_SeqNum")) {
          assertTrue(rs.next());
          assertEquals("hello", rs.getString("LE_Message"));
          assertEquals("INFO", rs.getString("LE_Level"));
          assertEquals("test.db", rs.getString("LE_LoggerName"));
          // MDC values go to a column named after their key, here LE_MDC_user.
          assertEquals("alice", rs.getString("LE_MDC_user"));
          assertEquals("req-1", rs.getString("LE_NDC"));
          assertTrue(rs.next());
          assertEquals("ERROR", rs.getString("LE_Level"));
          assertEquals(IllegalStateException.class.getName(), rs.getString("LE_ThrowableClass"));
          // A first blob byte of 1 marks a compressed blob; getStringFromBlob reads the text back
          // from it.
          assertEquals(1, rs.getBytes("LE_Throwable")[0]);  // gzip flag
          assertTrue(AsyncJDBCAppender.getStringFromBlob(rs, "LE_Throwable").startsWith("java.lang.IllegalStateException: boom"));
        }

        try (PreparedStatement ps = db.prepareStatement("update applog set LE_Timestamp = ? where LE_Level = 'INFO'")) {
          // 10L * 24 * 3600 * 1000 = 864,000,000 ms, which sets the INFO row ten days in the past.
          ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
          ps.executeUpdate();
        }
        // After purge(5) only the fresh ERROR row remains, so rows older than five days are the
        // ones deleted.
        appender.purge(5);
        assertEquals(1, count(st));
      }
      finally {
        // MDC and NDC are thread-bound and would leak into later tests on this thread if not
        // cleared.
        MDC.remove("user");
        NDC.remove();
        logger.removeAllAppenders();
      }
    }
  }

  private static int count(final Statement st) throws Exception {
    try (ResultSet rs = st.executeQuery("select count(*) from applog")) {
      rs.next();
      return rs.getInt(1);
    }
  }

}
