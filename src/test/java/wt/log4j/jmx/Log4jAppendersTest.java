/*
 * Exercises the log4j 1 appenders, layouts, renderers and stream adapters of this package by
 * configuring one logger per test from a Properties set and checking what reaches a file or an
 * in-memory capture. Each test calls configure first, which replaces the log4j configuration,
 * records the logger name and empties Capture.EVENTS. The AfterEach hook then detaches that
 * logger's appenders and drops the "user" MDC key so the next test starts clean. Capture.EVENTS is
 * static and shared by every test that attaches Capture, so its contents are only meaningful after
 * configure has cleared it.
 */
package wt.log4j.jmx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.management.StandardMBean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wt.log4j.LogR;

class Log4jAppendersTest {

  /** Collects the events of the loggers it is attached to. */
  public static final class Capture extends org.apache.log4j.AppenderSkeleton {
    /**
     * Static so tests can read it without a reference to the instance log4j builds from the class
     * name; a copy-on-write list, so appends from logging threads and reads from the test do not
     * conflict.
     */
    static final List<LoggingEvent> EVENTS = new CopyOnWriteArrayList<>();
    protected void append(LoggingEvent event) { EVENTS.add(event); }
    public void close() { }
    public boolean requiresLayout() { return false; }
  }

  /**
   * Management interface for Item: StandardMBean derives the attributes Name, StackTrace and Lines
   * from these getters, and the renderer test renders those attributes.
   */
  public interface ItemMBean {
    String getName();
    String[] getStackTrace();
    String[] getLines();
  }

  public static final class Item implements ItemMBean {
    public String getName() { return "job1"; }
    public String[] getStackTrace() {
      // The renderer test expects the a.B.c frame to be kept, the doFilter frame shortened to
      // "...doFilter()", and the remaining frames replaced by "...", so x.Y.z must not appear in
      // the output.
      return new String[] {"java.lang.IllegalStateException: x", "  at a.B.c(B.java:5)",
        "  at org.apache.catalina.core.ApplicationFilterChain.doFilter(ApplicationFilterChain.java:1)",
        "  at org.apache.catalina.core.StandardWrapperValve.invoke(StandardWrapperValve.java:2)", "  at x.Y.z()"};
    }
    public String[] getLines() { return new String[] {"one", "two"}; }
  }

  @TempDir
  Path dir;

  private String loggerName;

  /**
   * keyValues holds alternating keys and values; an odd count fails on keyValues[i + 1]. Every
   * logger gets INFO with appender "a" and additivity off, so events never reach root appenders. A
   * pair may repeat the logger key to override it, since setProperty replaces an existing key, as
   * the console test does with "INFO, a, b".
   */
  private Logger configure(final String name, final String... keyValues) {
    final Properties props = new Properties();
    props.setProperty("log4j.logger." + name, "INFO, a");
    props.setProperty("log4j.additivity." + name, "false");
    for (int i = 0; i < keyValues.length; i += 2) {
      props.setProperty(keyValues[i], keyValues[i + 1]);
    }
    PropertyConfigurator.configure(props);
    loggerName = name;
    // Cleared after configuring so events left by earlier tests are not counted.
    Capture.EVENTS.clear();
    return LogR.getLogger(name);
  }

  @AfterEach
  void removeAppenders() {
    // Relies on configure having stored the name of the logger the test used.
    LogR.getLogger(loggerName).removeAllAppenders();
    MDC.remove("user");
  }

  @Test
  void tsvLayoutWritesTabSeparatedLinesAndKeepsHeaderFile() throws Exception {
    final Path log = dir.resolve("app.tsv");
    final Path header = dir.resolve("app.tsv.header");
    final Logger logger = configure("test.tsv",
      "log4j.appender.a", "org.apache.log4j.FileAppender",
      "log4j.appender.a.File", log.toString(),
      "log4j.appender.a.layout", "wt.log4j.jmx.TSVLayout",
      "log4j.appender.a.layout.HeaderFile", header.toString(),
      "log4j.appender.a.layout.IncludeMDC", "true");
    // The tab inside the message must not become a column separator: the assertions below expect
    // it written as a space, keeping five fields.
    logger.info("first\tline");
    MDC.put("user", "alice");
    logger.warn("second");

    final List<String> lines = Files.readAllLines(log);
    assertEquals(2, lines.size());
    // The -1 limit keeps trailing empty fields, so the field count is exact. With no user in the
    // MDC the first line has five fields and no MDC column; after MDC.put the second line has a
    // sixth, "alice".
    final String[] first = lines.get(0).split("\t", -1);
    assertEquals(5, first.length, lines.get(0));
    assertEquals("test.tsv", first[1]);
    assertEquals("INFO", first[2]);
    assertEquals("first line", first[4]);
    final String[] second = lines.get(1).split("\t", -1);
    assertEquals("WARN", second[2]);
    assertEquals("second", second[4]);
    assertEquals("alice", second[5]);
    // The separate header file lists the column names, including the MDC(user) column once that
    // key has appeared.
    assertEquals("LE.Timestamp\tLE.LoggerName\tLE.Level\tLE.ThreadName\tLE.Message\tLE.MDC(user)",
                 Files.readAllLines(header).get(0));
  }

  @Test
  void dailyRollingFileAppenderRollsBySize() throws Exception {
    final Path log = dir.resolve("app.log");
    final Logger logger = configure("test.rolling",
      "log4j.appender.a", "wt.log4j.jmx.DailyRollingFileAppender",
      "log4j.appender.a.File", log.toString(),
      "log4j.appender.a.MaximumFileSizeInBytes", "100",
      "log4j.appender.a.layout", "org.apache.log4j.PatternLayout",
      "log4j.appender.a.layout.ConversionPattern", "%m%n");
    assertFalse(Files.exists(log));  // opened at the first event
    // Each message is about 52 bytes with its newline, and the limit is 100 bytes; the assertions
    // expect five lines to end as two rolled files suffixed _01 and _02 and a live file holding
    // one line.
    for (int i = 0; i < 5; i++) {
      logger.info("line " + i + " ............................................");
    }
    try (Stream<Path> files = Files.list(dir)) {
      // Sorting puts "app.log" before its rolled files because it is their prefix, so indexes 1
      // and 2 are the rolled ones.
      final List<String> names = files.map(p -> p.getFileName().toString()).sorted().toList();
      assertEquals(3, names.size(), names.toString());
      assertTrue(names.get(1).matches("app\\.log\\.\\d{4}-\\d{2}-\\d{2}_01"), names.toString());
      assertTrue(names.get(2).matches("app\\.log\\.\\d{4}-\\d{2}-\\d{2}_02"), names.toString());
    }
    assertEquals(1, Files.readAllLines(log).size());
  }

  @Test
  void consoleAndDynaTraceAppendersTakeEventsWithoutErrors() {
    final PrintStream err = System.err;
    final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // log4j reports appender and configuration errors on System.err, so capturing it and expecting
    // it empty checks that neither appender reported a failure; the finally block restores the
    // real stream.
    System.setErr(new PrintStream(errors, true));
    try {
      final Logger logger = configure("test.console",
        "log4j.logger.test.console", "INFO, a, b",
        "log4j.appender.a", "wt.log4j.jmx.ConsoleAppender",
        "log4j.appender.a.layout", "org.apache.log4j.PatternLayout",
        "log4j.appender.b", "wt.log4j.jmx.DynaTraceAppender");
      logger.error("to the console", new IllegalStateException("test"));
    }
    finally {
      System.setErr(err);
    }
    assertEquals("", errors.toString());
  }

  @Test
  void logWriterAndLogPrintStreamLogEachLine() {
    configure("test.stdout", "log4j.appender.a", Capture.class.getName());
    // The writer logs at ERROR and the stream from newLogPrintStream at INFO, as the level checks
    // on events 0 and 4 show.
    final PrintWriter writer = new PrintWriter(new LogWriter(LogR.getLogger("test.stdout"), Level.ERROR));
    // Both CRLF and LF end a line, so this yields "a", "b", an empty message for the blank line,
    // and "c", which close flushes out.
    writer.print("a\r\nb\n\nc");
    writer.close();
    final PrintStream stream = LogPrintStream.newLogPrintStream("test.stdout");
    // The accented character checks that bytes written to the stream are decoded back to the same
    // characters.
    stream.println("d \u00e9");
    // Only "e" is expected: "f" has no line end and the stream is never closed, so it stays
    // unlogged.
    stream.print("e\r\nf");

    assertArrayEquals(new Object[] {"a", "b", "", "c", "d \u00e9", "e"},
                      Capture.EVENTS.stream().map(LoggingEvent::getMessage).toArray());
    assertEquals(Level.ERROR, Capture.EVENTS.get(0).getLevel());
    assertEquals(Level.INFO, Capture.EVENTS.get(4).getLevel());
  }

  @Test
  void renderersRenderMBeansAndStringArrays() throws Exception {
    final Path log = dir.resolve("items.tsv");
    final Logger logger = configure("test.render",
      "log4j.logger.test.render", "INFO, a, b",
      "log4j.renderer.javax.management.DynamicMBean", "wt.log4j.jmx.DynamicMBeanRenderer",
      "log4j.appender.a", Capture.class.getName(),
      "log4j.appender.b", "org.apache.log4j.FileAppender",
      "log4j.appender.b.File", log.toString(),
      "log4j.appender.b.layout", "wt.log4j.jmx.TSVLayout",
      "log4j.appender.b.layout.RendererMap",
      "StackTrace=wt.log4j.jmx.SimplifiedStackTraceRenderer,Lines=wt.log4j.jmx.RenderStringArrayAsMultiLineString");
    logger.info(new StandardMBean(new Item(), ItemMBean.class));

    final String rendered = Capture.EVENTS.get(0).getRenderedMessage();
    assertTrue(rendered.contains("Name") && rendered.contains("job1"), rendered);
    final String line = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    assertTrue(line.contains("one two"), line);
    assertTrue(line.contains("  at a.B.c(B.java:5)   at ...doFilter()   at ....") && !line.contains("x.Y.z"), line);
  }

}
