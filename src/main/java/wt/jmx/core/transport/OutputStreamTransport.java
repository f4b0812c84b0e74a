/*
 * Hands back the one OutputStream given at construction for every request, ignoring params and
 * uniqueName, so output from all calls lands in that stream.
 */
package wt.jmx.core.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Transport that returns the same stream each time.
 */
public class OutputStreamTransport extends Transport {

    private final OutputStream outputStream;

    public OutputStreamTransport(final OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    protected OutputStream getOutputStream(Map<String, String> params, String uniqueName) throws IOException {
        return outputStream;
    }

}
