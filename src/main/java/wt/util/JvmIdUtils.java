package wt.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Identifies this JVM: its process id, host and start time.
 */
public final class JvmIdUtils {

  private JvmIdUtils() {
  }

  public static int getJvmId() {
    return (int) ProcessHandle.current().pid();
  }

  /**
   * Short host name, as used in file names.
   */
  public static String getJvmHost() {
    final String canonicalHostname = getCanonicalHostname();
    final int dotIdx = canonicalHostname.indexOf('.');
    return (dotIdx > 0 && !Character.isDigit(canonicalHostname.charAt(0)) ? canonicalHostname.substring(0, dotIdx)
                                                                           : canonicalHostname);
  }

  public static String getCanonicalHostname() {
    try {
      return InetAddress.getLocalHost().getCanonicalHostName();
    }
    catch (UnknownHostException e) {
      return "localhost";
    }
  }

  /**
   * JVM start time in milliseconds since the epoch.
   */
  public static long getStartTime() {
    return ManagementFactory.getRuntimeMXBean().getStartTime();
  }

}
