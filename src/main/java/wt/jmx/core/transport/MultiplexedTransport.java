/*
 * Fans each request out to several child transports. The constructor builds one child per
 * whitespace-separated class name. Each getOutputStream call opens a stream from every child and
 * wraps them in one stream that copies every write to all of them. Each child stream sits in a
 * wrapper that records its first IOException and then ignores later writes, so one failing
 * destination does not stop the others. Writes and flushes throw only once every child has failed,
 * and close closes all children and reports every failure gathered.
 */
package wt.jmx.core.transport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * The {@code MultiplexedTransport} class provides a mechanism for using multiple Transport implementations via a single
 * interface.  E.g., you want to send data via HTTP <em>and</em> to a local directory, routing the same data through
 * two independent Transport implementations.
 */
public class MultiplexedTransport extends Transport {
    public static final String TRANSPORTS_PROPERTY = "transports";
    private final Transport[] transports;

    public MultiplexedTransport(Properties connectionParams) throws Exception {
        String transportsStr = connectionParams.getProperty(TRANSPORTS_PROPERTY);
        // With no transports property, the default pair sends the same data both to a local
        // directory and over HTTP.
        if (transportsStr == null) {
            // TODO: make the default set specifiable via properties
            transportsStr = LocalDirTransport.class.getName() + ' ' + SimpleHttpTransport.class.getName();
        }
        // Names are split on runs of whitespace; a value made only of whitespace splits to no
        // names and triggers the exception below.
        String[] transportStrings = transportsStr.split("\\s+");

        int transportCount = transportStrings.length;
        if (transportCount < 1) {
            throw new IllegalArgumentException("Multiplexed transport must specify at least 1 child transport");
        }

        transports = new Transport[transportCount];
        for (int i = 0; i < transportCount; ++i) {
            // Each name is resolved through TransportFactory.getTransport, in the given order; a
            // failure there propagates and aborts construction.
            transports[i] = TransportFactory.getTransport(transportStrings[i]);
        }
    }

    @Override
    protected OutputStream getOutputStream(Map<String, String> params, String uniqueName) throws IOException {
        // Every call opens fresh child streams, so each request gets its own set.
        return new MultiplexedOutputStream(params, uniqueName, transports);
    }

    private static final class MultiplexedOutputStream extends OutputStream {

        /**
         * One wrapper per child transport, at the same index; a child that failed to open holds
         * only its exception.
         */
        private final ErrorThrottlingOutputStream[] outputStreams;
        private boolean closed;

        MultiplexedOutputStream(Map<String, String> params, String uniqueName, Transport[] transports)
                throws IOException {

            int transportCount = transports.length;
            outputStreams = new ErrorThrottlingOutputStream[transportCount];

            // hasMore becomes true once any child opens; one success is enough to carry on.
            boolean hasMore = false;
            for (int i = 0; i < transportCount; ++i) {
                OutputStream childStream;
                try {
                    childStream = transports[i].getOutputStream(params, uniqueName);
                    hasMore = true;
                } catch (IOException ioe) {
                    // keep the failure so it is reported along with the others
                    outputStreams[i] = new ErrorThrottlingOutputStream(ioe);
                    continue;
                }

                outputStreams[i] = new ErrorThrottlingOutputStream(childStream);
            }

            if (!hasMore) {
                // there were no working streams, so fail!
                throw getOverallException();
            }
        }

        /**
         * The first recorded failure becomes the cause of a new IOException and later ones are
         * added as suppressed, e.g. children failing with A then B give IOException(cause A,
         * suppressed B). Returns null when no child has failed, but callers use it only after
         * every child has failed.
         */
        private IOException getOverallException() {
            IOException overallException = null;
            for (ErrorThrottlingOutputStream stream : outputStreams) {
                IOException ioe = stream.ioException;
                if (ioe != null) {
                    if (overallException == null) {
                        overallException = new IOException(ioe);
                    } else {
                        overallException.addSuppressed(ioe);
                    }
                }
            }

            return overallException;
        }

        @Override
        public void write(int i) throws IOException {
            // Children that already failed skip the write; the call throws only if no child is
            // still healthy after it. The other write and flush methods follow the same rule.
            boolean hasMore = false;
            for (ErrorThrottlingOutputStream stream : outputStreams) {
                stream.write(i);
                if (stream.ioException == null) {
                    hasMore = true;
                }
            }
            if (!hasMore) {
                throw getOverallException();
            }
        }

        @Override
        public void write(byte[] buf) throws IOException {
            boolean hasMore = false;
            for (ErrorThrottlingOutputStream stream : outputStreams) {
                stream.write(buf);
                if (stream.ioException == null) {
                    hasMore = true;
                }
            }
            if (!hasMore) {
                throw getOverallException();
            }
        }

        @Override
        public void write(byte[] buf, int offset, int len) throws IOException {
            boolean hasMore = false;
            for (ErrorThrottlingOutputStream stream : outputStreams) {
                stream.write(buf, offset, len);
                if (stream.ioException == null) {
                    hasMore = true;
                }
            }
            if (!hasMore) {
                throw getOverallException();
            }
        }

        @Override
        public void flush() throws IOException {
            boolean hasMore = false;
            for (ErrorThrottlingOutputStream stream : outputStreams) {
                stream.flush();
                if (stream.ioException == null) {
                    hasMore = true;
                }
            }
            if (!hasMore) {
                throw getOverallException();
            }
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }

            // close every child stream, collecting failures
            Throwable thrown = null;
            // Every child is closed even if an earlier one throws; the first throwable is kept and
            // the rest are suppressed onto it. A child whose earlier write failed also throws
            // here, so close reports write failures too.
            for (OutputStream stream : outputStreams) {
                try {
                    stream.close();
                } catch (VirtualMachineError ve) {
                    // A VirtualMachineError leaves at once, without closing later children or
                    // setting closed.
                    throw ve;
                } catch (Throwable t) {
                    if (thrown != null) {
                        thrown.addSuppressed(t);
                    } else {
                        thrown = t;
                    }
                }
            }

            // Set before rethrowing, so a second close returns quietly even after a failure.
            closed = true;

            if (thrown != null) {
                if (thrown instanceof IOException) {
                    throw (IOException)thrown;
                } else if (thrown instanceof Error) {
                    throw (Error)thrown;
                } else if (thrown instanceof RuntimeException) {
                    throw (RuntimeException)thrown;
                } else {
                    // Only a checked exception other than IOException reaches here; it is wrapped
                    // in an Error because close can declare only IOException.
                    throw new Error(thrown);
                }
            }
        }
    }

    /**
     * Keeps the first IOException from its child and turns every later write and flush into a
     * no-op, so the multiplexer checks ioException instead of catching.
     */
    private static final class ErrorThrottlingOutputStream extends FilterOutputStream {
        IOException ioException;

        ErrorThrottlingOutputStream(OutputStream out) {
            super(out);
        }

        ErrorThrottlingOutputStream(IOException ioe) {
            // no underlying stream; only the failure is kept (so write nothing)
            super(null);
            ioException = ioe;
        }

        @Override
        public void write(int i) {
            if (ioException == null) {
                try {
                    super.write(i);
                } catch (IOException ioe) {
                    ioException = ioe;
                }
            }
        }

        @Override
        public void write(byte[] buf){
            if (ioException == null) {
                try {
                    // FilterOutputStream sends array writes through write(int) one byte at a time,
                    // so a failure mid-buffer is caught there and the rest of the buffer is
                    // dropped.
                    super.write(buf);
                } catch (IOException ioe) {
                    ioException = ioe;
                }
            }
        }

        @Override
        public void write(byte[] buf, int offset, int len) {
            if (ioException == null) {
                try {
                    super.write(buf, offset, len);
                } catch (IOException ioe) {
                    ioException = ioe;
                }
            }
        }

        @Override
        public void flush() {
            if (ioException == null) {
                try {
                    super.flush();
                } catch (IOException ioe) {
                    ioException = ioe;
                }
            }
        }

        @Override
        public void close() throws IOException {
            // out is null only for a child that never opened; its stored failure is still thrown
            // below.
            if (out != null) {
                try {
                    super.close();
                } catch (IOException ioe) {
                    if (ioException == null) {
                        ioException = ioe;
                        // A close failure with no earlier error is thrown as is; otherwise it is
                        // suppressed onto the earlier error and reported through the wrapper
                        // below.
                        throw ioe;
                    }
                    ioException.addSuppressed(ioe);
                }
            }

            if (ioException != null) {
                throw new IOException(ioException);
            }
        }
    }

}
