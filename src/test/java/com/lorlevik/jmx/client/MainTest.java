/*
 * Runs the command-line client's Main class in a child JVM and checks its exit code, standard
 * output and standard error. The child uses this JVM's Java home and class path, so it runs the
 * same Main class the tests were compiled against. The tests cover the URL printed with -noui,
 * output passed through by -pipeio, and the usage text on -usage, unknown arguments or missing
 * arguments.
 */
package com.lorlevik.jmx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The command line, run as its own process (it ends the VM).
 */
class MainTest {

    /** Runs Main with the arguments; returns {exit code, stdout, stderr}. */
    private static String[] runMain(String... args) throws Exception {
        // The four leading slots are the java binary, -cp, the class path and the main class name;
        // the arguments are copied in from index 4, so runMain("-usage") builds a five-element
        // command.
        final String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Main.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error goes to a temporary file, so the child cannot stall on a full error pipe
        // while stdout is being read; the file is deleted in the finally block.
        final File stderr = File.createTempFile("main", ".err");
        try {
            final Process process = new ProcessBuilder(command).redirectError(stderr).start();
            // Closing the child's stdin gives it end-of-input at once, in case it reads from the
            // console.
            process.getOutputStream().close();
            // Stdout is read to the end before waitFor, so the child cannot block on a full output
            // pipe.
            final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            final int exitCode = process.waitFor();
            return new String[] {String.valueOf(exitCode), out,
                new String(java.nio.file.Files.readAllBytes(stderr.toPath()), StandardCharsets.UTF_8)};
        } finally {
            stderr.delete();
        }
    }

    @Test
    void nouiWithBlankJmxcmdPrintsTheServiceUrl() throws Exception {
        final String[] result = runMain("-noui", "-webapp=http://127.0.0.1:18080/app",
            "-jmxhost=127.0.0.1", "-jmxport=19998", "-jmxcmd=");
        // Standard error is the assertion message, so a failing run shows why Main exited.
        assertEquals("0", result[0], result[2]);
        // The exact match shows that the URL is printed without a trailing newline in this case.
        assertEquals("service:jmx:ptchttp://127.0.0.1:18080/app/servlet/JmxProxyServlet"
            + "?jmxurl=service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:19998/jmxrmi", result[1]);
    }

    @Test
    void pipeioWithoutValuePassesOnTheConsoleOutput() throws Exception {
        final String[] result = runMain("-noui", "-webapp=http://127.0.0.1:18080/app",
            "-jmxhost=127.0.0.1", "-jmxport=19998", "-jmxcmd=echo", "-pipeio");
        assertEquals("0", result[0], result[2]);
        // Echo's output arrives through -pipeio and ends with the service URL after a space.
        assertTrue(result[1].endsWith(" service:jmx:ptchttp://127.0.0.1:18080/app/servlet/JmxProxyServlet"
            + "?jmxurl=service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:19998/jmxrmi\n"), result[1]);
    }

    @Test
    void usageAndBadArgumentsPrintTheUsage() throws Exception {
        final String[] usage = runMain("-usage");
        assertEquals("1", usage[0]);
        assertTrue(usage[2].startsWith("Usage: ") && usage[2].contains("-jmxcmd=<value>"), usage[2]);

        final String[] bad = runMain("-noui", "-bogus=1");
        assertEquals("1", bad[0]);
        assertTrue(bad[2].startsWith("Invalid argument: -bogus") && bad[2].contains("Usage: "), bad[2]);

        // Without -jmxport the arguments are incomplete, so Main prints the usage and exits with
        // 1.
        final String[] missing = runMain("-noui", "-webapp=http://127.0.0.1:18080/app", "-jmxcmd=");
        assertEquals("1", missing[0]);
        assertTrue(missing[2].startsWith("Usage: "), missing[2]);
    }
}
