package wt.jmx.core.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

/**
 * The {@code SimpleHttpTransport} sends data via HTTP to a configured location.  The {@code targetURL} property
 * controls the base HTTP URL corresponding to the request and defaults to
 * <tt>http://upload.example/appserver/support/windchillSCC/windchill_upload.jsp</tt>.  The {@code requestMethod}
 * property controls the request method (i.e. POST, PUT, PATCH, etc) and defaults to POST.
 */
public class SimpleHttpTransport extends Transport {

    public static final String TARGET_URL_PROPERTY = "targetURL";
    public static final String REQUEST_METHOD_PROPERTY = "requestMethod";
    public static final String CHUNK_LENGTH_PROPERTY = "chunkLen";
    public static final String MIN_CHUNK_LENGTH_PROPERTY = "minChunkLen";
    public static final String MEMORY_SAFETY_FACTOR_PROPERTY = "memorySafetyFactor";

    private static final int DEFAULT_CHUNK_LEN = 1024 * 1024;
    private static final int DEFAULT_MIN_CHUNK_LEN = 4 * 1024;
    private static final double DEFAULT_MEMORY_SAFETY_FACTOR = 6.0;

    private static final int MAX_DESCRIPTION_LENGTH = 1024;

    private static final Logger logger = LogR.getLogger(SimpleHttpTransport.class.getName());

    protected final URL baseTargetURL;
    protected final int chunkLength;
    protected final int minChunkLength;
    protected final double memorySafetyFactor;

    private final String requestMethod;

    public SimpleHttpTransport(Properties connectionParams) throws MalformedURLException {
        this.baseTargetURL = new URL(connectionParams.getProperty(TARGET_URL_PROPERTY,
                "http://upload.example/appserver/support/windchillSCC/windchill_upload.jsp"));

        String chunkLengthStr = connectionParams.getProperty(CHUNK_LENGTH_PROPERTY);
        // Values that do not parse make the constructor throw NumberFormatException.
        this.chunkLength = (chunkLengthStr != null) ? Integer.parseInt(chunkLengthStr.trim()) : DEFAULT_CHUNK_LEN;

        String minChunkLenStr = connectionParams.getProperty(MIN_CHUNK_LENGTH_PROPERTY);
        this.minChunkLength = (minChunkLenStr != null) ? Integer.parseInt(minChunkLenStr.trim()) : DEFAULT_MIN_CHUNK_LEN;

        String memorySafetyFactorStr = connectionParams.getProperty(MEMORY_SAFETY_FACTOR_PROPERTY);
        this.memorySafetyFactor = (memorySafetyFactorStr != null)
                ? Double.parseDouble(memorySafetyFactorStr)
                : DEFAULT_MEMORY_SAFETY_FACTOR;

        this.requestMethod = connectionParams.getProperty(REQUEST_METHOD_PROPERTY, "POST");
    }

    @Override
    protected OutputStream getOutputStream(Map<String, String> params, String uniqueName) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)getTargetUrl(params).openConnection();

        int thisChunkLength = chunkLength;
        // A chunk length of zero or less skips chunked streaming entirely.
        if (thisChunkLength > 0) {
            // determine streaming block size based on what's available
            long availableMemory = Runtime.getRuntime().freeMemory();
            // With the defaults, 1 MiB times 6.0 needs 6 MiB free. With 3 MiB free the chunk
            // becomes 3145728 / 6 = 524288 bytes. With 12 KiB free it would be 2048, so it is
            // raised to the 4096 floor.
            if (thisChunkLength * memorySafetyFactor > availableMemory) {
                thisChunkLength = (int)Math.round(availableMemory / memorySafetyFactor);
                if (thisChunkLength < minChunkLength) {
                    thisChunkLength = minChunkLength;
                }
            }
            // HttpURLConnection accepts the streaming mode and headers only before connect, so
            // this must precede conn.connect().
            conn.setChunkedStreamingMode(thisChunkLength);
        }

        conn.setAllowUserInteraction(false);
        // Throws ProtocolException if HttpURLConnection does not accept the method name.
        conn.setRequestMethod(requestMethod);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        conn.setRequestProperty("Content-Type", "application/octet-stream");
        outputAttributes(conn, params, uniqueName);

        conn.connect();
        return new MBeanUtilities.HttpOutputStream(conn);
    }

    /** Take the map and render in the HTTP request headers */
    private void outputAttributes(HttpURLConnection conn, Map<String, String> params, String uniqueName)
            throws IOException {

        // params must be non-null here, although getTargetUrl accepts null.
        for (Map.Entry<String, String> entry : params.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();

            if (key == null || value == null) {
                // can't have a header with some funny value, like null
                continue;
            }

            switch (key) {
                case "FilePath":
                    // don't send this client-specific thing to server
                    // TODO: it *might* be interesting to send the sent "shared" dir and "CallNumber" folder names...
                    continue;
                case "Description":
                    // TODO: should header size be dynamically calculated?
                    if (value.length() > MAX_DESCRIPTION_LENGTH) {
                        value = value.substring(0, MAX_DESCRIPTION_LENGTH);
                    }
                    break;
            }

            // Key "Foo" with value "a b" is sent as header X-Foo: a+b.
            if (!key.startsWith("QUERY_ATTR_")) {
                // place legal Description and all other request headers (sans "Query" ones)
                conn.setRequestProperty("X-" + key, URLEncoder.encode(value, "UTF-8"));
            }
            // NB: "QUERY_ATTR_foo=bar" used to construct url query parameter foo=bar and added to target URL
        }
        // Set after the loop, so it replaces any X-UniquifiedFilename header produced from params.
        conn.setRequestProperty("X-UniquifiedFilename", URLEncoder.encode(uniqueName, "UTF-8"));
    }

    protected URL getTargetUrl(Map<String, String> params) throws UnsupportedEncodingException {

        if (logger.isDebugEnabled()) {
            logger.debug(getClass().getName() + " Base URL=" + baseTargetURL.toString());
        }

        if (params == null) {
            return baseTargetURL;
        }

        StringBuilder queryParams = null;
        String baseUrlStr = baseTargetURL.toString();

        if (baseTargetURL.getQuery() != null) {
            // attempt to base url details on any query included in base URL
            // TODO: is this even a useful thing, or does onus of including query params shift lower in stack?
            queryParams = new StringBuilder(baseTargetURL.getQuery());
            baseUrlStr = baseUrlStr.replace(queryParams, "");
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.startsWith("QUERY_ATTR_") && entry.getValue() != null) {
                String value = entry.getValue();
                // QUERY_ATTR_foo becomes foo. The prefix holds no regex metacharacters, so
                // replaceFirst strips it literally.
                String cleanKey = key.replaceFirst("QUERY_ATTR_", "");
                if (queryParams != null) {
                    queryParams.append('&');
                    queryParams.append(URLEncoder.encode(cleanKey, "UTF-8"));
                    queryParams.append('=');
                    queryParams.append(URLEncoder.encode(value, "UTF-8"));
                } else {
                    // With no query on the base URL, the first added parameter starts the query
                    // with "?".
                    queryParams = new StringBuilder();
                    queryParams.append('?');
                    queryParams.append(URLEncoder.encode(cleanKey, "UTF-8"));
                    queryParams.append('=');
                    queryParams.append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        }

        // With no QUERY_ATTR_ entries, the base URL object is returned unchanged.
        if (queryParams == null) {
            return baseTargetURL;
        }

        try {
            URL targetUrl = new URL(baseUrlStr + queryParams.toString());
            if (logger.isDebugEnabled()) {
                logger.debug(getClass().getName() + " Dynamic URL=" + targetUrl.toString());
            }
            return targetUrl;
        } catch (MalformedURLException malformed) {
            logger.debug("Query Parameters: " + queryParams.toString());
            logger.error("Could not build the URL with query parameters correctly.  Returning base URL.", malformed);
            // If the built URL is malformed, the request still goes to the base URL, without the
            // extra parameters.
            return baseTargetURL;
        }
    }

}
