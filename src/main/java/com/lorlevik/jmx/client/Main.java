/*
 * Command-line entry point for launching a JMX console against a target reached through an HTTP
 * proxy servlet. Arguments are parsed into a name-to-value map that is always given servlet and
 * command defaults. With -noui the service URL is built and the console launched directly.
 * Otherwise the map goes to the ConsoleLauncher dialog, which calls back into getJmxServiceUrl and
 * launchConsole. launchConsole runs the console as a child process, links its streams through
 * StreamPipe threads, and exits this VM with the child's exit code once the child and its output
 * threads end.
 */
package com.lorlevik.jmx.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public final class Main {
  public static final String WEB_APP_URL_ARG_NAME = "-webapp";
  public static final String SERVLET_ARG_NAME = "-servlet";
  public static final String TARGET_HOST_ARG_NAME = "-jmxhost";
  public static final String TARGET_PORT_ARG_NAME = "-jmxport";
  public static final String NO_UI_ARG_NAME = "-noui";
  public static final String JMX_CONSOLE_CMD_ARG_NAME = "-jmxcmd";
  public static final String PIPE_STDIO_ARG_NAME = "-pipeio";
  public static final String USAGE_CMD_ARG_NAME = "-usage";

  /**
   * @param   args
   *            the command line arguments
   */
  public static void main(String[] args) throws Exception {
    // Invalid arguments or -usage end the VM inside getArgMap, before any of the logic below runs.
    Map<String,String> arg2ValueMap = getArgMap(args);

    // Only key presence is checked, so "-noui=false" still selects the non-interactive path.
    if(arg2ValueMap.containsKey(NO_UI_ARG_NAME)) {
      // Servlet and command need no check because getArgMap always supplies defaults for them.
      // Missing any of the other three prints usage and exits with status 1.
      if(!arg2ValueMap.containsKey(WEB_APP_URL_ARG_NAME) ||
         !arg2ValueMap.containsKey(TARGET_HOST_ARG_NAME) ||
         !arg2ValueMap.containsKey(TARGET_PORT_ARG_NAME))
          usage();
      launchConsole(arg2ValueMap.get(JMX_CONSOLE_CMD_ARG_NAME),
                    getJmxServiceUrl(arg2ValueMap.get(WEB_APP_URL_ARG_NAME),
                                     arg2ValueMap.get(SERVLET_ARG_NAME),
                                     arg2ValueMap.get(TARGET_HOST_ARG_NAME),
                                     arg2ValueMap.get(TARGET_PORT_ARG_NAME)
                                    ),
                    arg2ValueMap.containsKey(PIPE_STDIO_ARG_NAME)
      );
    }
    else {
      try {
        // Loaded by name, so the Swing dialog class is loaded only on this interactive path.
        Class.forName("com.lorlevik.jmx.client.ConsoleLauncher")
             .getMethod("run", Map.class)
             .invoke(null, arg2ValueMap);
      }
      catch(InvocationTargetException x) {
        // Same unwrapping as ConsoleLauncher.run: Errors and Exceptions are rethrown as they are,
        // and anything else is wrapped.
        Throwable t = x.getTargetException();
        if(t instanceof Error)
          throw (Error)t;
        if(t instanceof Exception)
          throw (Exception)t;
        throw new RuntimeException(t);
      }
    }
  }

  /**
   * @param   webAppURL
   *            e.g. {@code "https://host:8080/Windchill"}
   *            or {@code "http://host:8080/Windchill"}
   * @param   jmxProxyServletName
   *            e.g. {@code "JmxProxyServlet"}
   * @param   jmxHost
   *            e.g. {@code "target.host"} or {@code "192.168.0.1"}
   * @param   jmxPort
   *            e.g. {@code "9998"}
   * @return  the JMX Service URL, e.g.
   *            {@code service:jmx:ptchttp://host:port/Windchill/servlet/JmxProxyServlet?jmxurl
   *            =service:jmx:rmi://target.host/jndi/rmi://target.host:9998/jmxrmi}
   */
  public static String getJmxServiceUrl(String webAppURL,
                                        String jmxProxyServletName,
                                        String jmxHost,
                                        String jmxPort
  ) {
      StringBuilder jmxServiceUrl = new StringBuilder("service:jmx:ptc");
      jmxServiceUrl.append(webAppURL);
      // webAppURL must be non-null. A trailing slash is kept as is, so "…/app/" and "…/app" give
      // the same result.
      if (!webAppURL.endsWith("/")) {
          jmxServiceUrl.append('/');
      }
      // e.g. service:jmx:ptchttp://host:port/Windchill/servlet/JmxProxyServlet?jmxurl
      //        =service:jmx:rmi://target.host/jndi/rmi://target.host:9998/jmxrmi
      jmxServiceUrl.append("servlet/").append(jmxProxyServletName)
                   .append("?jmxurl=service:jmx:rmi://").append(jmxHost)
                   .append("/jndi/rmi://").append(jmxHost).append(':')
                   .append(jmxPort).append("/jmxrmi");
      return jmxServiceUrl.toString();
  }

  /**
   * @param   jmxConsoleCmd
   *            Runs this command; e.g. "jvisualvm"
   * @param   jmxServiceUrl
   *            E.g.
   *            {@code service:jmx:ptchttp://host:port/Windchill/servlet/JmxProxyServlet?jmxurl=service:jmx:rmi://target.host/jndi/rmi://target.host:9998/jmxrmi}
   * @param   pipeStdIo
   *            if {@code true}, this VM's std-io streams are piped to and
   *            from the launched console process. if {@code false}, the
   *            process's output streams (stdout and stderr) are read and
   *            discarded.
   * @throws  IOException
   *            if an I/O error occurs
   */
  public static void launchConsole(final String jmxConsoleCmd, final String jmxServiceUrl,
                                   final boolean pipeStdIo) throws java.io.IOException
  {
    // A null or blank command skips launching and prints the URL instead (else branch).
    if(jmxConsoleCmd != null && jmxConsoleCmd.trim().length() > 0) {
        String cmd = jmxConsoleCmd.trim();

        String[] params;
        // Matches names such as "jvisualvm" or a path ending in "visualvm.exe". Only these get the
        // --openjmx option before the URL; any other command receives the URL as its last
        // argument.
        if (cmd.endsWith("visualvm") || cmd.endsWith("visualvm.exe")) {
            params = new String[] {
              cmd,
              "-J-Xbootclasspath/a:WtJmxClientConn.jar"
                  + File.pathSeparatorChar + "WtHttpClientAddOns.jar",
              "--openjmx",
              jmxServiceUrl
            };
        } else {
            params = new String[] {
              cmd,
              "-J-Xbootclasspath/a:WtJmxClientConn.jar"
                  + File.pathSeparatorChar + "WtHttpClientAddOns.jar",
              jmxServiceUrl
            };
        }
        // The array form of exec passes each element as one argument, so the URL is never split on
        // spaces.
        Process process = Runtime.getRuntime().exec(params);

        // create thread for the input stream
        if(pipeStdIo)
          pipeFromTo(System.in, process.getOutputStream(), "StdInPipe", true);
        else
          process.getOutputStream().close();

        // create thread for the output streams
        final Thread outPipe = pipeFromTo(process.getInputStream(),
                pipeStdIo ? System.out : null,
                pipeStdIo ? "StdOutPipe" : "StdOutSink", false);
        // Output threads are not daemons, so they are joined below and keep running until the
        // child closes its streams. When output is not piped it is still read and discarded.
        final Thread errPipe = pipeFromTo(process.getErrorStream(),
                pipeStdIo ? System.err : null,
                pipeStdIo ? "StdErrPipe" : "StdErrSink", false);

        // create thread to wait for process to end and then exit this VM
        // with the process's exit status
        Runnable r = () -> {
          // Waits for the child process first, then for both output threads, so all child output
          // is copied before this VM exits.
          try {
            process.waitFor();
            outPipe.join();
            errPipe.join();
          }
          catch (InterruptedException x) {}

          // Propagates the console's exit code as this VM's exit status.
          System.exit(process.exitValue());
        };
        new Thread(r, "WaitForProcessResult").start();
    }
    else {
      // Without a command, the URL goes to stdout with no newline and the VM exits 0, letting a
      // caller capture it.
      System.out.print(jmxServiceUrl);
      System.out.flush();

      System.exit(0);
    }
  } // launchConsole

  private static Thread pipeFromTo(
      InputStream fromStream, OutputStream toStream, String threadName, boolean setAsDaemon
  ) {
    // The thread starts before it is returned. The stdin pipe is passed setAsDaemon true, so a
    // thread blocked reading System.in does not keep the VM alive.
    Thread pipeThread = new Thread(new StreamPipe(fromStream, toStream), threadName);
    if(setAsDaemon)
      pipeThread.setDaemon(true);
    pipeThread.start();
    return pipeThread;
  }

  /**
   * Copies one input stream to an output stream until end of stream; with a null output it drains
   * the input and discards it.
   */
  static final class StreamPipe implements Runnable {
    private final InputStream inputStream;
    private final OutputStream outputStream;

    StreamPipe(InputStream in, OutputStream out) {
      inputStream = in;
      outputStream = out;
    }

    public void run() {
      try {
        int c;
        if(outputStream != null) {
          // Copies byte by byte, flushing only when no more input is immediately available. A
          // burst of output is written together, yet interactive output still appears promptly.
          while((c = inputStream.read()) != -1) {
            outputStream.write(c);
            if(inputStream.available() == 0)
              outputStream.flush();
          }
          outputStream.flush();
          // Closing the child's stdin when System.in ends passes end of stream to the child. This
          // VM's own stdout and stderr stay open for other writers.
          if(outputStream != System.out && outputStream != System.err)
            outputStream.close();
        }
        else {
          // Draining keeps reading until the child closes the stream; the bytes are discarded.
          byte[] buff = new byte[1024];
          while((c = inputStream.read(buff)) != -1)
          {/* do nothing */}
        }
      }
      catch(IOException x) {
        // Read or write errors end this thread with an unchecked exception.
        throw new RuntimeException(x);
      }
    }
  } // StreamPipe

  /**
   * Capacity is (int)(8 / 0.75) + 1 = 11, enough for the eight option names added below.
   */
  private static final Set<String> VALID_ARG_SET = newHashSet(8, 0.75F);
  static {
    VALID_ARG_SET.add(WEB_APP_URL_ARG_NAME);
    VALID_ARG_SET.add(SERVLET_ARG_NAME);
    VALID_ARG_SET.add(TARGET_HOST_ARG_NAME);
    VALID_ARG_SET.add(TARGET_PORT_ARG_NAME);
    VALID_ARG_SET.add(NO_UI_ARG_NAME);
    VALID_ARG_SET.add(JMX_CONSOLE_CMD_ARG_NAME);
    VALID_ARG_SET.add(PIPE_STDIO_ARG_NAME);
    VALID_ARG_SET.add(USAGE_CMD_ARG_NAME);
  }

  private static final String DEFAULT_SERVLET_NAME = "JmxProxyServlet";
  private static final String DEFAULT_JMX_CONSOLE_CMD = "jvisualvm";

  /**
   * prints usage information and then exits
   */
  private static void usage() {
    // Help text is fetched by numeric message key; each option is paired with its key below.
    ResourceBundle rb = ResourceBundle.getBundle(launcherResource.class.getName());
    System.err.println(rb.getString("0"));
    System.err.println("");
    System.err.println(rb.getString("1"));

    outputWrappedHelp(NO_UI_ARG_NAME, rb.getString("2"));
    outputWrappedHelp(WEB_APP_URL_ARG_NAME + "=<value>", rb.getString("3"));
    outputWrappedHelp(TARGET_HOST_ARG_NAME + "=<value>", rb.getString("4"));
    outputWrappedHelp(TARGET_PORT_ARG_NAME + "=<value>", rb.getString("5"));
    outputWrappedHelp(SERVLET_ARG_NAME + "=<value>", rb.getString("6"));
    outputWrappedHelp(JMX_CONSOLE_CMD_ARG_NAME + "=<value>", rb.getString("7"));
    outputWrappedHelp(PIPE_STDIO_ARG_NAME, rb.getString("19"));
    outputWrappedHelp(USAGE_CMD_ARG_NAME, rb.getString("8"));

    // Every call ends the VM with status 1, so callers never continue after usage().
    System.exit(1);
  }

  private static final String ENTRY_PREFIX = "  ";
  /**
   * 2 + 19 = 21: descriptions are padded to begin after column 20 (zero-based).
   */
  private static final int DESCR_START_COLUMN = ENTRY_PREFIX.length() + 19;
  private static final int N_DESCR_CHARS_PER_LINE = 60;

  /**
   * Description-wrapped usage help.
   * @param   option
   * @param   description
   *            the description should be formatted so that there is no more
   *            than 1 blank character between words.
   */
  private static void outputWrappedHelp(String option, String description) {
    String optionText = ENTRY_PREFIX + option;
    System.err.print(optionText);

    // With no description the line is left unterminated.
    if(description == null || description.length() == 0)
      return;

    int curCharPositionInLine = optionText.length();
    // Option text of 20 or more characters puts its description on the next line. All current
    // options are at most 18 characters, for example "  -jmxhost=<value>", so their descriptions
    // stay on the same line.
    if(curCharPositionInLine >= DESCR_START_COLUMN - 1) {
      System.err.println("");
      curCharPositionInLine = 0;
    }

    description = description.trim();
    do {
      // Pads 20 - curCharPositionInLine spaces; "  -noui" (7 characters) gets 13.
      for(int i = curCharPositionInLine + 1; i < DESCR_START_COLUMN; ++i)
        System.err.print(' ');

      // A remainder of at most 60 characters is printed whole and ends the entry.
      if(description.length() <= N_DESCR_CHARS_PER_LINE) {
        System.err.println(description);
        return;
      }

      // 32 is the space character. A long description with no space is printed unwrapped on one
      // line.
      int breakSpot = description.indexOf(32);
      if(breakSpot < 0) {
        System.err.println(description);
        break;
      }

      // last blank within the line width (or the first blank, if none fits)
      int lastBreak = breakSpot;
      // Advances to the last space at or before index 60. Example: spaces at 10, 55 and 65 give
      // lastBreak 55, so characters 0–54 are printed. If even the first space is past 60, that
      // first space is used and the line runs longer than 60.
      while(breakSpot <= N_DESCR_CHARS_PER_LINE) {
        lastBreak = breakSpot;
        breakSpot = description.indexOf(32, breakSpot + 1);
        if(breakSpot < 0)
          break;
      }
      System.err.println(description.substring(0, lastBreak));

      // Drops the space at the break and continues with the rest. Later lines start from column 0
      // and are padded to the same start column.
      description = description.substring(lastBreak + 1, description.length()).trim();
      if(description.length() == 0)
        break;

      curCharPositionInLine = 0;
    } while(true);
  }

  /**
   * @param   args
   *            the command-line arguments
   * @return  map with unique entries built from elements in {@code args}
   */
  private static Map<String,String> getArgMap(String[] args) {
    // Sized so args.length entries fit without a resize; 4 arguments give capacity (int)(4 / 0.75)
    // + 1 = 6.
    Map<String,String> arg2ValueMap = newHashMap(args.length, 0.75F);

    for(String arg : args) {
      // Splits at the first '=', so a value may itself contain '=', as URLs with query strings do.
      int sep = arg.indexOf('=');
      // Only -noui and -pipeio may appear without '='. Other options must be written with '=';
      // -pipeio counts as set whatever its value.
      if(sep < 0) {
        // Bare flags are stored with value "true". Any other bare word, including a bare "-usage",
        // prints usage and exits.
        if(NO_UI_ARG_NAME.equals(arg) || PIPE_STDIO_ARG_NAME.equals(arg))
          arg2ValueMap.put(arg, "true");
        else
          usage();
      }
      else {
        String argName = arg.substring(0, sep);
        // Names are matched exactly and case-sensitively against the eight known options.
        if(!VALID_ARG_SET.contains(argName)) {
          System.err.println("Invalid argument: " + argName);
          usage();
        }

        // "-usage=anything" prints help and exits, regardless of the other arguments.
        if(USAGE_CMD_ARG_NAME.equals(argName))
          usage();

        // A repeated option overwrites the earlier value, so the last occurrence wins.
        arg2ValueMap.put(argName, arg.substring(sep + 1, arg.length()));
      }
    } // for each element in args

    // The defaults are added after parsing, so an explicit -servlet or -jmxcmd, even an empty one,
    // is never replaced.
    if(!arg2ValueMap.containsKey(SERVLET_ARG_NAME))
        arg2ValueMap.put(SERVLET_ARG_NAME, DEFAULT_SERVLET_NAME);

    if(!arg2ValueMap.containsKey(JMX_CONSOLE_CMD_ARG_NAME))
        arg2ValueMap.put(JMX_CONSOLE_CMD_ARG_NAME, DEFAULT_JMX_CONSOLE_CMD);

    return arg2ValueMap;
  } // getArgMap

  private static <K,V> HashMap<K,V> newHashMap(int size, float loadFactor) {
    return new HashMap<K,V>(getInitialHashCapacity(size, loadFactor), loadFactor);
  }

  private static <T> HashSet<T> newHashSet(int size, float loadFactor) {
    return new HashSet<T>(getInitialHashCapacity(size, loadFactor), loadFactor);
  }

  private static int getInitialHashCapacity(int size, float loadFactor) {
    // Example: size 8 at load factor 0.75 gives 11, whose resize threshold stays above 8 entries.
    return (int)(size / loadFactor) + 1;
  }
}
