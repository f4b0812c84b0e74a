/*
 * Gzip-compresses HTTP servlet responses when the client accepts gzip and the filter's settings
 * allow it. doFilter sends each request down one of three paths: unchanged, wrapped in
 * BaseResponse (which only adds Vary, caching and do-not-compress headers), or wrapped in
 * GzippingResponse. GzippingResponse holds body bytes in its own buffer and, at the first flush
 * (buffer full, explicit flush or finish), picks where they go: discarded after an error or
 * redirect, gzip through CountingGZIPOutputStream, or the plain stream with any held-back
 * Content-Length. Settings read once in init are shared by every request and consulted by
 * shouldGzip and okayToGzipContentType; doFilter closes the wrapper after the chain so output is
 * finished and the deflater released.
 */
package wt.servlet;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

public final class CompressionFilter implements Filter {

	/**
	 * Init parameter names read in init; the userAgent prefix and the two suffixes combine with a
	 * free-form name, e.g. "userAgent.ie.pattern" paired with "userAgent.ie.excludedContentTypes".
	 */
	public static final String
		INIT_PARAM_ADD_DO_NOT_COMPRESS_HEADER = "add_do_not_compress_header",
		INIT_PARAM_COMPRESSION_THRESHOLD = "compressionThreshold",
		INIT_PARAM_RESPONSE_BUFFER_INITIAL_SIZE = "responseBufferInitialSize",
		INIT_PARAM_COMPRESSION_BUFFER_SIZE = "compressionBufferSize",
		INIT_PARAM_WRITER_BUFFER_SIZE = "writerBufferSize",
		INIT_PARAM_BINARY_STREAM_BUFFER_SIZE = "binaryStreamBufferSize",
		INIT_PARAM_BAD_USER_AGENT_PATTERN = "nonCompliantUserAgentPattern",
		INIT_PARAM_PREFIX_EXCLUDED_URI_PATTERN = "excludedUriPattern",
		INIT_PARAM_EXCLUDED_CONTENT_TYPES = "excludedContentTypes",
		INIT_PARAM_ADD_DEFAULT_EXCLUDED_CONTENT_TYPES = "addDefaultExcludedContentTypes",
		INIT_PARAM_DEFAULT_EXCLUDED_CONTENT_TYPES = "defaultExcludedContentTypes",
		INIT_PARAM_PREFIX_USER_AGENT = "userAgent.",
		INIT_PARAM_PATTERN_SUFFIX = ".pattern",
		INIT_PARAM_EXCLUDED_CONTENT_TYPES_SUFFIX = ".excludedContentTypes";
	/**
	 * Lengths used to cut the free-form name out of a "userAgent.<name>.pattern" parameter name.
	 */
	private static final int
		INIT_PARAM_PREFIX_USER_AGENT_LEN = INIT_PARAM_PREFIX_USER_AGENT.length(),
		INIT_PARAM_PATTERN_SUFFIX_LEN = INIT_PARAM_PATTERN_SUFFIX.length();
	
	/**
	 * Cookie to signal intent around compression.
	 * <p>
	 * NOTE: Compression may be unrelated to use of this cookie (see the compression-related user agent
	 * filter params).
	 * <p>
	 * Value: if "{@value #COMPRESSION_COOKIE_ON_VALUE}", prefer gzip compression; otherwise do not prefer.
	 * Takes precedence over the {@value #COMPRESSION_COOKIE_KEY} cookie.
	 */
	public static final String WILDFIRE_COMPRESSION_COOKIE_KEY = "WF-CompressData";
	/**
	 * Cookie to signal intent around compression.
	 * <p>
	 * NOTE: Compression may be unrelated to use of this cookie (see the compression-related user agent
	 * filter params).
	 * <p>
	 * Value: if "{@value #COMPRESSION_COOKIE_ON_VALUE}", prefer gzip compression; otherwise do not prefer.
	 * The "{@value #WILDFIRE_COMPRESSION_COOKIE_KEY}" cookie takes precedence over this one.
	 */
	public static final String COMPRESSION_COOKIE_KEY = "compressData";
	/**
	 * Value of {@value #WILDFIRE_COMPRESSION_COOKIE_KEY} or {@value #COMPRESSION_COOKIE_KEY} cookie if
	 * cookie indicates preference for gzip compression.
	 */
	public static final String COMPRESSION_COOKIE_ON_VALUE = "1";
	/**
	 * Response header marking the response as not to be compressed further downstream.
	 * <p>
	 * Name: {@value #DO_NOT_COMPRESS_THIS_HEADER_NAME}
	 * Value: {@value #DO_NOT_COMPRESS_THIS_HEADER_VALUE}; the value {@value #NEVER_COMPRESS_THIS_HEADER_VALUE}
	 * also vetoes compression by this filter.
	 */
	public static final String
		DO_NOT_COMPRESS_THIS_HEADER_NAME = "X-do-not-compress-this",
		DO_NOT_COMPRESS_THIS_HEADER_VALUE = "1",
		NEVER_COMPRESS_THIS_HEADER_VALUE = "period";
	
	/**
	 * Matches the whole User-Agent when it has "MSIE " followed by a digit 1 to 8 and a dot, e.g.
	 * "MSIE 7.0" matches, while "MSIE 10.0" does not, because "1" is followed by "0" rather than a
	 * dot.
	 */
	private static final String DEFAULT_BAD_USER_AGENT_PATTERN_STRING = ".*\\b(MSIE [1-8]\\.).*";
	private static final Pattern DEFAULT_BAD_USER_AGENT_PATTERN = Pattern.compile(DEFAULT_BAD_USER_AGENT_PATTERN_STRING);
	/**
	 * Kept as a shared constant so that a user-agent parameter with exactly this string reuses the
	 * same Pattern instance as the TAR exclusion added at the end of init, letting both land in
	 * one map entry.
	 */
	private static final String MSIE_USER_AGENT_PATTERN_STRING = ".*\\b(MSIE|chromeframe|Trident/).*";
	private static final Pattern MSIE_USER_AGENT_PATTERN = Pattern.compile(MSIE_USER_AGENT_PATTERN_STRING);
	/**
	 * Whitespace-separated list split by getLowercaseSet; used when no excludedContentTypes
	 * parameter is given, and re-added to a given list unless disabled.
	 */
	private static final String DEFAULT_CONTENT_TYPES_NOT_TO_GZIP =
		/* image */
		"image/gif image/jpeg image/png"
		
		/* Do not attempt to compress already-compressed file formats */
		// general compression:
		+ " application/gzip application/x-gzip application/x-gzip-compressed application/zip application/x-zip application/x-zip-compressed application/java-archive application/x-java-archive application/x-compress application/x-bzip application/x-bzip2 application/x-rar-compressed application/x-7z-compressed application/x-ace-compressed application/vnd.ms-cab-compressed"
		// application-specific compression:
		+ " application/vnd.adobe.air-application-installer-package+zip application/epub+zip application/pdf application/x-java-jnlp-file"
	;
	
	/**
	 * Content type always excluded from compression for MSIE-like user agents.
	 */
	private static final String TAR_CONTENT_TYPE = "application/x-tar";
	
	/**
	 * Bare minimum response buffer size.
	 */
	private static final int MINIMUM_RESPONSE_BUFFER_SIZE = 1;
	
	/**
	 * Request attribute set only once gzip output has actually been chosen; the static accessors
	 * below read it to report compression and uncompressed byte counts.
	 */
	private static final String GZIPPING_RESPONSE_ATTR_NAME = GzippingResponse.class.getName() + ".instance";
	
	/**
	 * Kept so the getLowercaseSet and getIntParamValue helpers can read init parameters; cleared
	 * in destroy.
	 */
	private FilterConfig filterConfig;
	/**
	 * Context path and filter name joined by ':' as a prefix for init-time log messages.
	 */
	private String qualifiedName;
	/**
	 * Null when no excludedUriPattern parameters exist, so requestUriIsExcluded can return at
	 * once.
	 */
	private Collection<Pattern> excludedUriPatterns;
	private Set<String> excludedContentTypes;
	/**
	 * Keyed by Pattern instance; Pattern has no value equality, so init reuses the same instance
	 * for equal pattern strings to merge their type sets.
	 */
	private Map<Pattern, Set<String>> userAgentToExcludedTypesMap;
	private Pattern badUserAgentPattern;
	Logger logger;
	
	/**
	 * Whether to add a header saying not to compress this response.
	 */
	boolean shouldAddDoNotCompressHeader;
	/**
	 * Byte and char sizes from init; responseBufferInitialSize is kept at least
	 * compressionThreshold and at least 1, while the other three are used as given.
	 */
	int compressionThreshold, responseBufferInitialSize, compressionBufferSize, writerBufferSize, binaryStreamBufferSize;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Stored before the helpers below run, since they read parameters through this field.
		this.filterConfig = filterConfig;
		final String contextPath = filterConfig.getServletContext().getContextPath();
		final String filterName = filterConfig.getFilterName();
		qualifiedName = (contextPath != null) ? (contextPath + ':' + filterName) : filterName;
		
		this.logger = LogR.getLogger(CompressionFilter.class.getName());
		
		// On unless the parameter is "false" in any case; a missing parameter also leaves it on.
		shouldAddDoNotCompressHeader = !"false".equalsIgnoreCase(filterConfig.getInitParameter(INIT_PARAM_ADD_DO_NOT_COMPRESS_HEADER));
		
		compressionThreshold = getIntParamValue(INIT_PARAM_COMPRESSION_THRESHOLD, 1024);
		responseBufferInitialSize = getIntParamValue(INIT_PARAM_RESPONSE_BUFFER_INITIAL_SIZE, 8192);
		// The buffer must be able to hold more than the threshold, or a full buffer could be
		// judged too small to compress; e.g. threshold 4096 and buffer 2048 becomes 4096.
		if (responseBufferInitialSize < compressionThreshold) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn(qualifiedName + ": Requested '" + INIT_PARAM_RESPONSE_BUFFER_INITIAL_SIZE + "' less than '" + INIT_PARAM_COMPRESSION_THRESHOLD + "'; resetting '" + INIT_PARAM_RESPONSE_BUFFER_INITIAL_SIZE + "' to " + compressionThreshold);
			responseBufferInitialSize = compressionThreshold;
		}
		// Covers zero or negative settings, e.g. threshold -5 and buffer -10 ends as 1, so the
		// BufferStream array is never empty.
		if (responseBufferInitialSize < MINIMUM_RESPONSE_BUFFER_SIZE) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn(qualifiedName + ": Requested '" + INIT_PARAM_RESPONSE_BUFFER_INITIAL_SIZE + "' less than bare minimum, " + MINIMUM_RESPONSE_BUFFER_SIZE + "; resetting to " + MINIMUM_RESPONSE_BUFFER_SIZE);
			responseBufferInitialSize = MINIMUM_RESPONSE_BUFFER_SIZE;
		}
		compressionBufferSize = getIntParamValue(INIT_PARAM_COMPRESSION_BUFFER_SIZE, 8192);
		writerBufferSize = getIntParamValue(INIT_PARAM_WRITER_BUFFER_SIZE, 8192);
		binaryStreamBufferSize = getIntParamValue(INIT_PARAM_BINARY_STREAM_BUFFER_SIZE, 8192);
		
		excludedUriPatterns = new ArrayList<>();
		// Every parameter whose name starts with "excludedUriPattern" counts, so several can be
		// given as "excludedUriPattern.1", "excludedUriPattern.2" and so on.
		Enumeration<String> deployParamNames = filterConfig.getInitParameterNames();
		while (deployParamNames.hasMoreElements()) {
			String paramName = deployParamNames.nextElement();
			if (paramName.startsWith(INIT_PARAM_PREFIX_EXCLUDED_URI_PATTERN)) excludedUriPatterns.add(Pattern.compile(filterConfig.getInitParameter(paramName)));
		}
		if (excludedUriPatterns.isEmpty()) excludedUriPatterns = null;

		// A given excludedContentTypes list replaces the built-in defaults; a blank one yields an
		// empty set.
		excludedContentTypes = getLowercaseSet(INIT_PARAM_EXCLUDED_CONTENT_TYPES, DEFAULT_CONTENT_TYPES_NOT_TO_GZIP);
		// And reinstate defaults if desired.
		if (filterConfig.getInitParameter(INIT_PARAM_EXCLUDED_CONTENT_TYPES) != null && !"false".equals(filterConfig.getInitParameter(INIT_PARAM_ADD_DEFAULT_EXCLUDED_CONTENT_TYPES))) {
			excludedContentTypes.addAll(getLowercaseSet(INIT_PARAM_DEFAULT_EXCLUDED_CONTENT_TYPES, DEFAULT_CONTENT_TYPES_NOT_TO_GZIP));
		}
		
		String badUserAgentPatternString = filterConfig.getInitParameter(INIT_PARAM_BAD_USER_AGENT_PATTERN);
		if (badUserAgentPatternString != null) {
			badUserAgentPattern = Pattern.compile(badUserAgentPatternString);
		}
		else {
			// The string is kept as well so the user-agent loop below can reuse this Pattern when
			// a parameter repeats it.
			badUserAgentPatternString = DEFAULT_BAD_USER_AGENT_PATTERN_STRING;
			badUserAgentPattern = DEFAULT_BAD_USER_AGENT_PATTERN;
		}
		
		userAgentToExcludedTypesMap = MBeanUtilities.newHashMap(1, 0.5f);
		deployParamNames = filterConfig.getInitParameterNames();
		while (deployParamNames.hasMoreElements()) {
			String paramName = deployParamNames.nextElement();
			// Only names shaped "userAgent.<name>.pattern" are considered; the matching type list
			// is looked up under "userAgent.<name>.excludedContentTypes".
			if (!paramName.startsWith(INIT_PARAM_PREFIX_USER_AGENT) || !paramName.endsWith(INIT_PARAM_PATTERN_SUFFIX)) continue;
			String userAgentFilterName = paramName.substring(INIT_PARAM_PREFIX_USER_AGENT_LEN, paramName.length() - INIT_PARAM_PATTERN_SUFFIX_LEN);
			String patternString = filterConfig.getInitParameter(paramName);
			if (patternString == null) continue;
			Pattern pattern;
			// Equal pattern strings map to one shared Pattern instance, so the map lookup below
			// finds and merges them instead of adding a second key that can never be equal.
			switch (patternString) {
				case MSIE_USER_AGENT_PATTERN_STRING:
					pattern = MSIE_USER_AGENT_PATTERN;
					break;
				case DEFAULT_BAD_USER_AGENT_PATTERN_STRING:
					pattern = DEFAULT_BAD_USER_AGENT_PATTERN;
					break;
				default:
					pattern = badUserAgentPatternString.equals(patternString) ? badUserAgentPattern : Pattern.compile(patternString);
					break;
			}
			Set<String> excludedTypesForUserAgent = getLowercaseSet(INIT_PARAM_PREFIX_USER_AGENT + userAgentFilterName + INIT_PARAM_EXCLUDED_CONTENT_TYPES_SUFFIX, null);
			// A pattern with no excluded types adds no entry, so it costs nothing per request.
			if (excludedTypesForUserAgent.isEmpty()) continue;
			final Set<String> existingExcludedTypes = userAgentToExcludedTypesMap.get(pattern);
			if (existingExcludedTypes != null) existingExcludedTypes.addAll(excludedTypesForUserAgent);
			else userAgentToExcludedTypesMap.put(pattern, excludedTypesForUserAgent);
		}
		
		// Always exclude TAR for MSIE-like user agents.
		Set<String> msieUserAgentExcludedTypes = userAgentToExcludedTypesMap.get(MSIE_USER_AGENT_PATTERN);
		// The map may already hold a mutable set for this pattern; otherwise an immutable
		// single-element set is stored, which nothing adds to afterwards.
		if (msieUserAgentExcludedTypes != null) msieUserAgentExcludedTypes.add(TAR_CONTENT_TYPE);
		else userAgentToExcludedTypesMap.put(MSIE_USER_AGENT_PATTERN, Collections.singleton(TAR_CONTENT_TYPE));
	}
	
	@Override
	public void destroy() {
		// Drops all configuration so a destroyed instance holds no references; init must run again
		// before use.
		filterConfig = null;
		qualifiedName = null;
		logger = null;
		shouldAddDoNotCompressHeader = false;
		compressionThreshold = responseBufferInitialSize = compressionBufferSize = writerBufferSize = binaryStreamBufferSize = 0;
		excludedUriPatterns = null;
		excludedContentTypes = null;
		userAgentToExcludedTypesMap = null;
		badUserAgentPattern = null;
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain) throws IOException, ServletException {
		// Only HTTP requests and responses can be inspected for headers and cookies; anything else
		// passes straight through.
		if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
			final HttpServletRequest httpRequest = (HttpServletRequest)request;
			
			if (requestUriIsExcluded(httpRequest)) {
				logger.debug("Request URI was excluded from consideration, passing request along unchanged");
				chain.doFilter(request, response);
				return;
			}
			
			final HttpServletResponse httpResponse = (HttpServletResponse)response;
			// Both the Accept-Encoding header and the cookie or user-agent preference must allow
			// gzip; otherwise the response still gets the Vary and caching headers so caches keep
			// variants apart.
			if (!requesterCanAcceptGzipEncoding(httpRequest) || !shouldAttemptCompression(httpRequest)) {
				logger.debug("Requester cannot or did not want to accept gzip encoding, only adding response headers");
				chain.doFilter(request, new BaseResponse(httpRequest, httpResponse));
				return;
			}
			
			logger.debug("gzip encoding may be appropriate for response, using wrapped response");
			// Try-with-resources calls close after the chain, which finishes output (choosing
			// plain or gzip if no flush did yet) and releases the deflater even when the chain
			// throws.
			try (GzippingResponse gzippingResponse = new GzippingResponse(httpRequest, httpResponse)) {
				chain.doFilter(request, gzippingResponse);
			}
		}
		else {
			logger.debug("Non-HTTP servlet request or response, passing request along unchanged");
			chain.doFilter(request, response);
		}
	}
	
	/**
	 * @param request  HTTP servlet request, not {@code null}
	 * @return Whether output response to specified request is compressed
	 */
	public static boolean isOutputCompressed(final ServletRequest request) {
		// The attribute is set only when the first flush chose gzip, so this is false before then
		// and for uncompressed responses.
		final GzippingResponse gzipper = (GzippingResponse)request.getAttribute(GZIPPING_RESPONSE_ATTR_NAME);
		return (gzipper != null);
	}
	
	/**
	 * @param request  HTTP servlet request, not {@code null}
	 * @return Number of bytes output, if applicable, <em>before</em> compression if applicable; otherwise,
	 * {@code -1}
	 */
	public static long getUncompressedBytesOutput(final ServletRequest request) {
		final GzippingResponse gzipper = (GzippingResponse)request.getAttribute(GZIPPING_RESPONSE_ATTR_NAME);
		// bytesWritten on a gzipping response counts bytes handed to the gzip stream, i.e.
		// uncompressed size so far.
		return (gzipper != null) ? gzipper.bytesWritten : -1L;
	}
	
	/**
	 * Adds cache-related headers at construction and again after reset, since reset clears
	 * headers.
	 */
	private class BaseResponse extends HttpServletResponseWrapper {
		
		final HttpServletRequest origHttpRequest;
		final String userAgent;
		private final boolean userAgentIsBad;
		
		BaseResponse(final HttpServletRequest origHttpRequest, final HttpServletResponse response) {
			super(response);
			this.origHttpRequest = origHttpRequest;
			this.userAgent = origHttpRequest.getHeader("User-Agent");
			// Computed once from the request's User-Agent; a missing header counts as not bad.
			this.userAgentIsBad = userAgentIsBad(this.userAgent);
			setHeaders();
		}
		
		@Override
		public void reset() {
			super.reset();
			// Headers set in the constructor are lost by reset, so they are set again.
			setHeaders();
		}
		
		private void setHeaders() {
			// This goes through setHeader, so in a GzippingResponse the override sees this header;
			// value "1" leaves compression unvetoed.
			if (shouldAddDoNotCompressHeader) setHeader(DO_NOT_COMPRESS_THIS_HEADER_NAME, DO_NOT_COMPRESS_THIS_HEADER_VALUE);
			
			// Non-compliant user agents get private caching and vary by user agent only.
			if (userAgentIsBad) {
				// Bad agents get responses cached privately and varied only by user agent.
				setHeader("Vary", "User-Agent");
				setHeader("Cache-Control", "private");
				setHeader("Pragma", "private");
			}
			else setHeader("Vary", "Accept-Encoding, User-Agent");
		}
	}
	
	/**
	 * Buffers the body up to bufferSize bytes; the first flush decides between gzip and plain
	 * output, and Content-Length is held back until then because gzip makes the given length
	 * wrong.
	 */
	private final class GzippingResponse extends BaseResponse implements Closeable {
		
		final HttpServletResponse origHttpResponse;
		private boolean compressionVetoedByHeader, likelyErrorOrRedirect;
		private GzipAsAppropStream gzipAsAppropStream;
		private ServletOutputStream outputStream;
		ResettableWriter writer;
		boolean errorOrRedirectSent;
		
		GzippingResponse(final HttpServletRequest request, final HttpServletResponse origHttpResponse) {
			super(request, origHttpResponse);
			this.origHttpResponse = origHttpResponse;
			// Starts at the configured size; setBufferSize can only raise it before any byte is
			// buffered.
			bufferSize = responseBufferInitialSize;
		}

		@Override
		public void close() throws IOException {
			try {
				// finish runs first so buffered output is written; end then frees the deflater
				// even if finishing failed.
				this.finish();
			}
			finally {
				this.end();
			}
		}

		@Override
		public void reset() {
			super.reset();
			
			// Clears every output decision so the next write starts again with a fresh buffer and
			// a new choice between gzip and plain.
			compressionVetoedByHeader = likelyErrorOrRedirect = false;
			outputStream = null;
			writer = null;
			contentLength = -1L;
			errorOrRedirectSent = false;
			gzipAsAppropStream = null;
			// The old gzip stream is abandoned, so its deflater is released here.
			if (gzipper != null) {
				gzipper.end();
				gzipper = null;
			}
			buffer = null;
			bytesWritten = 0L;
			outputIsFinished = false;
		}
		
		@Override
		public void resetBuffer() {
			super.resetBuffer();
			
			// Moving the write index to zero discards buffered bytes; the writer's own buffered
			// chars are discarded by replacing its base writer.
			bytesWritten = 0L;
			if (writer != null) writer.reset();
		}
		
		@Override
		public boolean containsHeader(final String name) {
			// Content length is held back here until output is committed.
			if ("Content-Length".equalsIgnoreCase(name)) return (contentLength >= 0L);
			// Other headers are answered by the wrapped response.
			return super.containsHeader(name);
		}
		
		@Override
		public void setContentLength(int len) {
			setContentLength((long)len);
		}
		
		private void setContentLength(final long len) {
			// Only recorded while no writer is in use and the response is not yet committed.
			if ((writer == null) && !isCommitted()) contentLength = len;
		}
		
		@Override
		public void setContentLengthLong(long len) {
			setContentLength(len);
		}
		
		@Override
		public void addIntHeader(final String name, final int value) {
			if ("Content-Length".equalsIgnoreCase(name)) setContentLength(value);
			else super.addIntHeader(name, value);
		}
		
		@Override
		public void setIntHeader(final String name, final int value) {
			if ("Content-Length".equalsIgnoreCase(name)) setContentLength(value);
			else super.setIntHeader(name, value);
		}
		
		@Override
		public void addHeader(final String name, final String value) {
			if ("Content-Length".equalsIgnoreCase(name)) setContentLength(value);
			else {
				// addHeader can only turn the veto on, and only with the value "period" in any
				// case; other values are just passed on.
				if (!isCommitted() && DO_NOT_COMPRESS_THIS_HEADER_NAME.equalsIgnoreCase(name) && NEVER_COMPRESS_THIS_HEADER_VALUE.equalsIgnoreCase(value)) compressionVetoedByHeader = true;
				super.addHeader(name, value);
			}
		}
		
		@Override
		public void setHeader(final String name, final String value) {
			if ("Content-Length".equalsIgnoreCase(name)) setContentLength(value);
			else {
				// setHeader replaces the value, so the veto follows it: "period" sets it, any
				// other value (such as "1") clears it.
				if (!isCommitted() && DO_NOT_COMPRESS_THIS_HEADER_NAME.equalsIgnoreCase(name)) compressionVetoedByHeader = NEVER_COMPRESS_THIS_HEADER_VALUE.equalsIgnoreCase(value);
				super.setHeader(name, value);
			}
		}
		
		private void setContentLength(final String value) {
			// A non-numeric Content-Length is logged and dropped rather than thrown to the
			// servlet.
			try { setContentLength(Long.parseLong(value)); } catch (NumberFormatException e) { logger.warn("Could not parse content length; ignoring", e); }
		}
		
		@Override
		public int getBufferSize() {
			// Reports this wrapper's own buffer size, not the wrapped response's.
			return bufferSize;
		}
		
		@Override
		public void setBufferSize(int bufferSize) {
			if (isCommitted()) throw new IllegalStateException("Response is already committed");
			if (bytesWritten > 0L) throw new IllegalStateException("Buffer already in use");
			// Requests smaller than the current size are ignored, which keeps the buffer at least
			// compressionThreshold long.
			if (bufferSize <= this.bufferSize) return;
			this.bufferSize = bufferSize;
			// Reallocation is only needed once BufferStream exists; it is empty here since
			// bytesWritten is zero.
			if (buffer != null) buffer = new byte[bufferSize];
		}
		
		@Override
		public void flushBuffer() throws IOException {
			// Flushing whichever front end is in use forces the first-flush decision if it has not
			// happened yet.
			if (writer != null) writer.flush();
			else if (outputStream != null) outputStream.flush();
			else if (outputIsFinished) {
				if (gzipAsAppropStream != null) gzipAsAppropStream.flush();
			}
			else {
				GzipAsAppropStream gzipAsAppropStream;
				try {
					// No output obtained yet, so the stream is created now to make the flush
					// decide and commit.
					gzipAsAppropStream = getGzipAsAppropStream();
				}
				catch (IllegalStateException e) {
					logger.warn("Something apparently obtained a writer behind our back! Calling super.getWriter().flush()", e);
					super.getWriter().flush();
					return;
				}
				gzipAsAppropStream.flush();
			}
		}
		
		@Override
		public void sendError(int sc, String msg) throws IOException {
			super.sendError(sc, msg);
			// Marked after the call, so a failing sendError leaves the body path as it was; once
			// set, the first flush discards buffered output.
			errorOrRedirectSent = true;
		}
		
		@Override
		public void sendError(int sc) throws IOException {
			super.sendError(sc);
			errorOrRedirectSent = true;
		}
		
		@Override
		public void sendRedirect(String location) throws IOException {
			super.sendRedirect(location);
			errorOrRedirectSent = true;
		}
		
		@Override
		public void setStatus(int sc) {
			super.setStatus(sc);
			// Codes of 300 and above only matter together with an empty buffer, see shouldGzip.
			likelyErrorOrRedirect = (sc >= 300);
		}
		
		@Override
		public void setStatus(int sc, String sm) {
			super.setStatus(sc, sm);
			likelyErrorOrRedirect = (sc >= 300);
		}
		
		void finish() throws IOException {
			// The flag is set before flushing so the flush applies the compressionThreshold check,
			// and repeated calls do nothing.
			if (!outputIsFinished) {
				outputIsFinished = true;
				flushBuffer();
				// Writes the gzip trailer; the underlying servlet stream is left open.
				if (gzipper != null) gzipper.finish();
			}
		}
		
		void end() {
			if (gzipper != null) gzipper.end();
		}
		
		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			// Repeated calls return the same stream; mixing with getWriter throws as the servlet
			// contract requires.
			if (outputStream != null) return outputStream;
			if (writer != null) throw new IllegalStateException("Already using writer");
			outputStream = getGzipAsAppropStream();
			return outputStream;
		}
		
		private GzipAsAppropStream getGzipAsAppropStream() throws IOException, IllegalStateException {
			// Shared by getOutputStream, getWriter and flushBuffer, so only one buffer and one
			// decision exist per response; an IllegalStateException from the wrapped response
			// propagates.
			if (gzipAsAppropStream == null) gzipAsAppropStream = new GzipAsAppropStream(super.getOutputStream());
			return gzipAsAppropStream;
		}
		
		/**
		 * Every call is forwarded to outputStream, which starts as BufferStream and is replaced by
		 * the chosen real stream at the first flush; isReady and setWriteListener go to the
		 * servlet stream.
		 */
		private final class GzipAsAppropStream extends ServletOutputStream {
			
			final ServletOutputStream origOutputStream;
			OutputStream outputStream;
			
			GzipAsAppropStream(ServletOutputStream origOutputStream) {
				this.origOutputStream = origOutputStream;
				outputStream = new BufferStream();
			}
			
			@Override
			public void write(int b) throws IOException {
				outputStream.write(b);
			}
			
			@Override
			public void write(byte b[], int off, int len) throws IOException {
				outputStream.write(b, off, len);
			}
			
			@Override
			public void flush() throws IOException {
				outputStream.flush();
			}
			
			@Override
			public void close() throws IOException {
				// Marked finished first so the flush inside close applies the compressionThreshold
				// check.
				outputIsFinished = true;
				outputStream.close();
			}
			
			@Override
			public boolean isReady() {
				return origOutputStream.isReady();
			}
			
			@Override
			public void setWriteListener(WriteListener writeListener) {
				origOutputStream.setWriteListener(writeListener);
			}
			
			private final class BufferStream extends OutputStream {
				
				BufferStream() {
					// The array is the enclosing response's field, so setBufferSize and reset can
					// replace or drop it.
					buffer = new byte[bufferSize];
				}
				
				@Override
				public void write(int b) throws IOException {
					// bytesWritten is the next free index; it never reaches bufferSize here
					// because a full buffer flushes at once.
					buffer[(int)bytesWritten] = (byte)b;
					++bytesWritten;
					// A full buffer flushes with certainNotEmpty true, which skips the threshold
					// check; the full buffer is at least compressionThreshold long anyway.
					if (bytesWritten == bufferSize) flush(true);
				}
				
				@Override
				public void write(byte[] bytes, int offset, int length) throws IOException {
					// E.g. bufferSize 8192, 8000 buffered and 100 more: all fit and land at index
					// 8000.
					if ((bytesWritten + length) <= bufferSize) {
						System.arraycopy(bytes, offset, buffer, (int)bytesWritten, length);
						bytesWritten += length;
						if (bytesWritten == bufferSize) flush(true);
					}
					else {
						// E.g. bufferSize 8192, 8000 buffered and 500 more: 192 fill the buffer,
						// flush picks the real stream, and the other 308 go straight to it.
						int numBytesPutInBuf = (int)(bufferSize - bytesWritten);
						System.arraycopy(bytes, offset, buffer, (int)bytesWritten, numBytesPutInBuf);
						bytesWritten += numBytesPutInBuf;
						flush(true);
						// outputStream here is the enclosing GzipAsAppropStream field, already
						// replaced by flush(true), so this does not reenter the buffer.
						outputStream.write(bytes, offset + numBytesPutInBuf, length - numBytesPutInBuf);
					}
				}
				
				@Override
				public void flush() throws IOException {
					flush(false);
				}
				
				// Decides on the real output stream (no-op, gzip or plain) and hands the buffered bytes over to it.
				private void flush(final boolean certainNotEmpty) throws IOException {
					// After sendError or sendRedirect the body is dropped, and all later writes
					// also go nowhere.
					if (errorOrRedirectSent) {
						logger.debug("Error or redirect sent; switching to no-op output stream");
						outputStream = NoOpOutputStream.instance;
					}
					else if (shouldGzip(!outputIsFinished || certainNotEmpty)) {
						// The held-back length is for uncompressed bytes, so it is dropped for
						// gzip.
						if (contentLength >= 0L) {
							contentLength = -1L;
						}
						outputStream = new CountingGZIPOutputStream(origOutputStream);
						// Extra byte buffering is added only for binary output, and only when a
						// positive size is configured.
						if ((writer == null) && (binaryStreamBufferSize > 0)) outputStream = new BufferedOutputStream(outputStream, binaryStreamBufferSize);
						setGzippingResponseAttr();
					}
					else {
						outputStream = origOutputStream;
						if (contentLength >= 0L) {
							// The held-back length is sent now, as an int when it fits and
							// otherwise as header text.
							if (contentLength <= Integer.MAX_VALUE) origHttpResponse.setContentLength((int)contentLength);
							else origHttpResponse.setHeader("Content-Length", Long.toString(contentLength));
						}
					}
					// bytesWritten is read before it is zeroed because, with gzip,
					// CountingGZIPOutputStream adds the same bytes back as they pass through.
					final int size = (int)bytesWritten;
					bytesWritten = 0L;
					outputStream.write(buffer, 0, size);
					// The buffer is no longer used after the switch, so it is released.
					buffer = null;
					
					// Pushes the data on; with gzip the stream was built with sync flush, so
					// compressed bytes written so far go out too.
					outputStream.flush();
				}
				
				@Override
				public void close() throws IOException {
					flush();
					// outputStream is now the chosen real stream, so closing ends gzip or closes
					// the servlet stream.
					outputStream.close();
				}
			}
			
			/**
			 * Counts uncompressed bytes into the response's bytesWritten and registers itself as
			 * gzipper so finish and end can reach its deflater.
			 */
			private final class CountingGZIPOutputStream extends GZIPOutputStream {
				
				private boolean closed;
				
				CountingGZIPOutputStream(OutputStream outputStream) throws IOException {
					// The base defaults are 512. Loosely "reflecting" buffer size:
					super(outputStream, compressionBufferSize, true);
					// The GZIPOutputStream constructor has already written the gzip header by this
					// point.
					gzipper = this;
				}
				
				@Override
				public void write(byte[] data, int offset, int length) throws IOException {
					super.write(data, offset, length);
					// Counted after the write succeeds, so a failed write adds nothing.
					bytesWritten += length;
				}
				
				@Override
				public void close() throws IOException {
					super.close();
					closed = true;
				}
				
				final void end() {
					// Once closed, the deflater has already been ended by GZIPOutputStream.close,
					// so it is not ended again.
					if (!closed) def.end();
				}
			}
		}
		
		@Override
		public PrintWriter getWriter() throws IOException {
			if (writer != null) return writer;
			if (outputStream != null) throw new IllegalStateException("Already using output stream");
			// The charset comes from the response as set so far; it is fixed once the writer is
			// created.
			String characterEncoding = getCharacterEncoding();
			GzipAsAppropStream gzipAsAppropStream;
			try { gzipAsAppropStream = getGzipAsAppropStream(); } catch (IllegalStateException e) {
				logger.warn("Something apparently obtained a writer behind our back! Returning super.getWriter()", e);
				// The wrapped response already handed out a writer, so output goes there
				// uncompressed.
				return super.getWriter();
			}
			writer = new ResettableWriter(gzipAsAppropStream, Charset.forName(characterEncoding));
			return writer;
		}
		
		/**
		 * A PrintWriter whose base writer can be swapped, so resetBuffer can drop chars held in
		 * BufferedWriter or the encoder.
		 */
		private final class ResettableWriter extends PrintWriter {
			
			private final OutputStream outputStream;
			private final Charset charset;
			
			ResettableWriter(final OutputStream outputStream, final Charset charset) {
				super(createBaseWriter(outputStream, charset));
				// PrintWriter locks on its base writer by default; locking on itself keeps one
				// lock across reset swapping that writer.
				lock = this;
				this.outputStream = outputStream;
				this.charset = charset;
			}
			
			void reset() {
				synchronized (lock) {
					// The old base writer is dropped unflushed, which discards its pending chars.
					super.out = createBaseWriter(outputStream, charset);
				}
			}
		}
		
		Writer createBaseWriter(final OutputStream outputStream, final Charset charset) {
			final Writer streamWriter = new OutputStreamWriter(outputStream, charset);
			// Chars are buffered only for a positive writerBufferSize; zero or less writes
			// straight to the encoder.
			return (writerBufferSize > 0) ? new BufferedWriter(streamWriter, writerBufferSize) : streamWriter;
		}
		
		void setGzippingResponseAttr() {
			// Marks the request as compressed for isOutputCompressed and
			// getUncompressedBytesOutput.
			origHttpRequest.setAttribute(GZIPPING_RESPONSE_ATTR_NAME, this);
		}
		
		/**
		 * Checks run in order and the first failing one keeps plain output; only when all pass is
		 * Content-Encoding set on the wrapped response and confirmed.
		 */
		boolean shouldGzip(boolean finalChunk) {
			// Check for compression veto header.
			if (compressionVetoedByHeader) {
				logger.debug("gzip compression explicitly vetoed by response header; not compressing");
				return false;
			}
			// Check for successful response.
			if (likelyErrorOrRedirect && bytesWritten == 0L) {
				logger.debug("Response with high status code and empty at time of committal; assumed likely to remain empty; not compressing");
				return false;
			}
			// Check content length.
			if (!finalChunk && (bytesWritten <= compressionThreshold)) {
				logger.debug("Done with output and output is under 'compressionThreshold'; not compressing");
				return false;
			}
			// A declared length at or under the threshold keeps plain output even when the buffer
			// is already full.
			if ((contentLength >= 0L) && (contentLength <= compressionThreshold)) {
				logger.debug("Content length provided and under 'compressionThreshold'; not compressing");
				return false;
			}
			// Check whether specified encoding(s) (including a custom one).
			if (containsHeader("Content-Encoding")) {
				logger.debug("One or more content encodings already specified; not compressing");
				return false;
			}
			// Check problematic content types.
			if (!okayToGzipContentType(getContentType(), userAgent)) {
				logger.debug("Compression of this content type is not allowed; not compressing");
				return false;
			}
			// Check whether response committed.
			if (isCommitted()) {
				logger.debug("Response already committed, so cannot set Content-Encoding; not compressing");
				return false;
			}
			origHttpResponse.setHeader("Content-Encoding", "gzip");
			// This may be true when method setHeader actually does nothing.
			if (!containsHeader("Content-Encoding")) {
				logger.debug("Failed to set Content-Encoding header to 'gzip'; not compressing");
				return false;
			}
			logger.info("Applying gzip compression to response content");
			return true;
		}
		
		/**
		 * Held-back Content-Length; -1 means none, and the plain path sends it at the first flush.
		 */
		long contentLength = -1L;
		/**
		 * Current gzip stream, if any; finish writes its trailer, end releases its deflater.
		 */
		GzipAsAppropStream.CountingGZIPOutputStream gzipper;
		int bufferSize;
		byte[] buffer;
		/**
		 * Before the first flush, the count of bytes buffered and the next buffer index; after
		 * gzip starts, the uncompressed bytes given to gzip.
		 */
		long bytesWritten;
		/**
		 * Set by finish or by closing the stream; makes the first flush apply the
		 * compressionThreshold check.
		 */
		boolean outputIsFinished;
	}
	
	boolean okayToGzipContentType(String contentType, final String userAgent) {
		// Convert to lowercase to aid in comparison.
		if (contentType != null) contentType = contentType.toLowerCase();
		
		// See how the content type compares with the excluded ones.
		final String contentTypeNoCharset = removeCharsetFromContentType(contentType);
		// removeCharsetFromContentType returns the same instance when there is no ';', so
		// reference inequality means parameters were cut off; e.g. "text/html; charset=utf-8" is
		// checked both whole and as "text/html".
		final boolean charsetSpecified = contentType != contentTypeNoCharset;
		if (excludedContentTypes.contains(contentType) || charsetSpecified && excludedContentTypes.contains(contentTypeNoCharset)) return false;
		
		// Check whether the content type compares with the excluded ones specified in connection with
		// one or more user agents.
		if ((userAgentToExcludedTypesMap != null) && (userAgent != null)) for (Map.Entry<Pattern, Set<String>> userAgentToExcludedTypesMapEntry : userAgentToExcludedTypesMap.entrySet()) {
			if (userAgentToExcludedTypesMapEntry.getKey().matcher(userAgent).matches()) {
				Set<String> excludedTypes = userAgentToExcludedTypesMapEntry.getValue();
				if (excludedTypes.contains(contentType) || charsetSpecified && excludedTypes.contains(contentTypeNoCharset)) return false;
			}
		}
		
		return true;
	}
	
	private static String removeCharsetFromContentType(final String contentType) {
		if (contentType == null) return null;
		final int semiColonIndex = contentType.indexOf(';');
		// E.g. "application/pdf;name=x" gives "application/pdf"; no ';' returns the input itself.
		return (semiColonIndex >= 0) ? contentType.substring(0, semiColonIndex) : contentType;
	}
	
	/**
	 * Whether request URI is amongst patterns the HTTP servlet request of which is excluded from compression.
	 * @implNote The request URI is context-relative
	 * @param httpRequest  HTTP servlet request
	 * @return Whether request URI is excluded (that is, whether response should <em>not</em> be compressed)
	 */
	private boolean requestUriIsExcluded(final HttpServletRequest httpRequest) {
		if (excludedUriPatterns == null) return false;
		final String uri = Request.getContextRelativeRequestURI(httpRequest, logger);
		// Patterns must match the whole context-relative URI, not just part of it.
		for (Pattern excludedUriPattern : excludedUriPatterns) if ((excludedUriPattern != null) && excludedUriPattern.matcher(uri).matches()) return true;
		return false;
	}
	
	/**
	 * Whether to attempt applying compression.
	 * @param request  HTTP servlet request
	 * @return Whether compression should be attempted, per compression cookie or, lacking one, the user agent
	 */
	private static boolean shouldAttemptCompression(HttpServletRequest request) {
		// A compression cookie decides by itself; without one, compression is attempted unless the
		// User-Agent contains "Wildfire".
		final Boolean clientWantsCompression = requesterWantsCompressedData(request);
		if (clientWantsCompression != null) return clientWantsCompression;
		final String headerValue = request.getHeader("User-Agent");
		return (headerValue == null) || !headerValue.contains("Wildfire");
	}
	
	private static Boolean requesterWantsCompressedData(final HttpServletRequest request) {
		final String value = getClientCookieValueForCompression(request);
		// Null when neither cookie is present; any value other than "1" means do not compress.
		return (value != null) ? COMPRESSION_COOKIE_ON_VALUE.equals(value) : null;
	}
	
	private static String getClientCookieValueForCompression(final HttpServletRequest request) {
		String value = null;
		Cookie[] cookies = request.getCookies();
		// The WF-CompressData cookie returns at once; for compressData the last one seen wins,
		// e.g. compressData=1 with WF-CompressData=0 gives "0".
		if (cookies != null) for (Cookie cookie : cookies) switch (cookie.getName()) {
			case WILDFIRE_COMPRESSION_COOKIE_KEY:
				return cookie.getValue();
			case COMPRESSION_COOKIE_KEY:
				value = cookie.getValue();
				break;
			default:
				break;
		}
		return value;
	}
	
	public static boolean requesterCanAcceptGzipEncoding(final HttpServletRequest request) {
		// Every Accept-Encoding header and every comma-separated item is checked; e.g. "deflate,
		// gzip;q=0.8" gives " gzip" after cutting the parameter, and "gzip" after trimming.
		for (final Enumeration<String> enumeration = request.getHeaders("Accept-Encoding"); (enumeration != null) && enumeration.hasMoreElements(); ) for (String encoding : enumeration.nextElement().split(",")) {
			// Remove any parameters such as a quality value.
			int semicolonIndex = encoding.indexOf(';');
			if (semicolonIndex >= 0) encoding = encoding.substring(0, semicolonIndex);
			if ("gzip".equals(encoding.trim())) return true;
		}
		
		return false;
	}
	
	boolean userAgentIsBad(final String headerValue) {
		if (headerValue == null) return false;
		// The whole header must match, as with the default MSIE 1-8 pattern.
		return badUserAgentPattern.matcher(headerValue).matches();
	}
	
	/**
	 * Values are whitespace-separated and lowercased. An unset param falls back to defaultValue,
	 * and null or blank yields an empty set (modifiable: defaults may be added to it).
	 */
	private Set<String> getLowercaseSet(final String paramName, final String defaultValue) {
		String paramValue = filterConfig.getInitParameter(paramName);
		if (paramValue == null) {
			if (logger.isDebugEnabled()) logger.debug(qualifiedName + ": Using default value '" + defaultValue + "' for filter init parameter '" + paramName + '\'');
			paramValue = defaultValue;
		}
		if ((paramValue == null) || (paramValue.trim().length() == 0)) return MBeanUtilities.newHashSet(1, 0.5f);
		// Splitting the trimmed-empty case is avoided above; e.g. "image/GIF  text/css" gives
		// "image/gif" and "text/css".
		String[] values = paramValue.split("\\s+");
		Set<String> set = MBeanUtilities.newHashSet(values.length, 0.5f);
		for (String value : values) set.add(value.toLowerCase());
		return set;
	}
	
	private int getIntParamValue(final String paramName, final int defaultValue) {
		String paramValue = filterConfig.getInitParameter(paramName);
		// A value that does not parse is logged and the default used; no range is checked here, so
		// init clamps sizes where needed.
		if (paramValue != null) try {
			return Integer.parseInt(paramValue);
		}
		catch (NumberFormatException e) {
			if (logger.isEnabledFor(Level.WARN)) logger.warn(qualifiedName + ": Could not parse filter init parameter '" + paramName + "'; ignoring", e);
		}
		if (logger.isDebugEnabled()) logger.debug(qualifiedName + ": Using default value '" + defaultValue + "' for filter init parameter '" + paramName + '\'');
		return defaultValue;
	}
	
	/**
	 * Discards all bytes after an error or redirect; flush and close are the inherited no-ops, and
	 * with no state one shared instance serves every response.
	 */
	private static final class NoOpOutputStream extends OutputStream {
		
		static final NoOpOutputStream instance = new NoOpOutputStream();
		
		@Override
		public void write(int b) throws IOException {
		}
		
		@Override
		public void write(byte b[]) throws IOException {
		}
		
		@Override
		public void write(byte b[], int off, int len) throws IOException {
		}
	}
}
