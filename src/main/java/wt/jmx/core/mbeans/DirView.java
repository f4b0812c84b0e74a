package wt.jmx.core.mbeans;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.jmx.core.OutputStreamResult;
import wt.jmx.core.TempFileResult;
import wt.jmx.core.transport.OutputStreamTransport;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;

public class DirView extends AbstractFileView implements DirViewMBean {
	private static final String CLASSNAME = DirView.class.getName();

	/**
	 * 3 * 1024 * 1024 = 3,145,728 characters is the most text returned by viewFile(String).
	 */
	private static final long DEFAULT_MAX_VIEW_CHARS = 3 * 1024 * 1024;

	/**
	 * Creates DirView given directory and accepted file extensions.
	 * 
	 * @param dir the directory
	 * @param extensions the list of file extensions to which to restrict
	 *        directory contents, which must include the separator char
	 *        ('.' '-' '_') if used, or <code>null</code> for no restriction
	 * @return the DirView
	 * @see FileViewer#newFileViewer(File)
	 */
	public static DirView newDirView(File dir, String[] extensions) {
		return newDirView(dir, extensions, false, false);
	}

	/**
	 * Creates DirView given directory, accepted file extensions and whether
	 * files should allow numeric suffixes and/or gzip suffix.
	 * 
	 * @param dir the directory
	 * @param extensions the list of file extensions to which to restrict
	 *        directory contents, which must include the separator char
	 *        ('.' '-' '_') if used, or <code>null</code> for no restriction
	 * @param allowNumericSuffixes <code>true</code> to allow files with
	 *        numeric suffixes following a period/hyphen/underscore after the
	 *        extension, else <code>false</code>
	 * @param allowGzip <code>true</code> to allow files with the 'gzip' file
	 *        extension of 'gz' appended, else <code>false</code>
	 *        (only applicable when file extensions are specified).
	 * @return the DirView
	 * @see FileViewer#newFileViewer(File)
	 */
	public static DirView newDirView(File dir, 
			String[] extensions, boolean allowNumericSuffixes, boolean allowGzip)
	{
		try {
			return new DirView(dir, extensions, allowNumericSuffixes, allowGzip);
		}
		catch (NotCompliantMBeanException e) {
			// Converts the checked exception so the static factories can be called without a
			// throws clause.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Creates DirView given directory, the regular expression to which each
	 * filename must match, and whether the MBean should start with all
	 * directory entries included as children.
	 * 
	 * @param dir the directory
	 * @param regexp the regular expression which filenames must match or
	 *        <code>null</code> for no restriction
	 * @param refreshOnStart <code>true</code> if children should be added on
	 *        startup, else <code>false</code>
	 * @return the DirView 
	 * @see FileViewer#newFileViewer(File)
	 */
	public static DirView newDirView(File dir, String regexp, boolean refreshOnStart) {
		try {
			return new DirView(dir, regexp, refreshOnStart);
		}
		catch (NotCompliantMBeanException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public DirView(String dirName) throws NotCompliantMBeanException {
		this(DirViewMBean.class, dirName);
	}

	public DirView(File dir, String[] extensions) throws NotCompliantMBeanException {
		this(DirViewMBean.class, dir, extensions);
	}

	public DirView(File dir, String[] extensions, 
				boolean allowNumericSuffixes, boolean allowGzip)
			throws NotCompliantMBeanException
	{
		this(DirViewMBean.class, dir, extensions, allowNumericSuffixes, allowGzip);
	}

	public DirView(File dir, String regexp, boolean refreshOnStart)
			throws NotCompliantMBeanException
	{
		this(DirViewMBean.class, dir, regexp, refreshOnStart);
	}

	public DirView(File dir, DirView parent) throws NotCompliantMBeanException {
		this(DirViewMBean.class, dir, parent);
	}

	protected DirView(Class mbeanClass, String dirName) throws NotCompliantMBeanException {
		this(mbeanClass, new File(dirName), (String[])null);
	}

	protected DirView(Class mbeanClass, File dir, String[] extensions) throws NotCompliantMBeanException {
		this(mbeanClass, dir, extensions, false, false);
	}

	protected DirView(Class mbeanClass, File dir, String[] extensions, 
				boolean allowNumericSuffixes, boolean allowGzip)
			throws NotCompliantMBeanException
	{
		this(mbeanClass, dir, extensions, allowNumericSuffixes, false, allowGzip);
	}

	protected DirView(Class mbeanClass, File dir, String[] extensions, 
				boolean allowNumericSuffixes, boolean refreshOnStart, boolean allowGzip)
			throws NotCompliantMBeanException
	{
		super(mbeanClass, dir);
		this.refreshOnStart = refreshOnStart;
		// Keeps a sorted copy so later changes to the caller's array do not show through
		// getFileExtensions. The regex is built from the caller's order, which does not affect
		// what a full match accepts.
		this.fileExtensions = copyAndSort(extensions);
		this.allowNumericSuffixes = allowNumericSuffixes;
		this.allowGzip = allowGzip;
		this.filenameMatchingPattern =
				getRegexpPattern(getFileMatchingExpression(extensions, allowNumericSuffixes, allowGzip));
	}

	protected DirView(Class mbeanClass, File dir, String regexp, boolean refreshOnStart)
			throws NotCompliantMBeanException
	{
		super(mbeanClass, dir);
		this.refreshOnStart = refreshOnStart;
		this.fileExtensions = null;
		// Views built from a raw regexp report null rather than false for the extension settings,
		// because those settings never applied.
		this.allowNumericSuffixes = null;
		this.allowGzip = null;
		this.filenameMatchingPattern = getRegexpPattern(regexp);
	}

	protected DirView(Class mbeanClass, File dir, DirView parent)
			throws NotCompliantMBeanException
	{
		super(mbeanClass, dir);
		// Subdirectory views share the parent's settings and compiled pattern, so the whole tree
		// filters files the same way.
		this.refreshOnStart = parent.refreshOnStart;
		this.fileExtensions = parent.fileExtensions;
		this.allowNumericSuffixes = parent.allowNumericSuffixes;
		this.allowGzip = parent.allowGzip;
		this.filenameMatchingPattern = parent.filenameMatchingPattern;
	}

	protected DirView createSimilarView(File dir) {
		try {
			return new DirView(dir, this);
		}
		catch (NotCompliantMBeanException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String[] copyAndSort(String[] strings) {
		if (strings == null) {
			return null;
		}
		else {
			final int length = strings.length;
			final String[] copy = new String[length];
			System.arraycopy(strings, 0, copy, 0, length);
			Arrays.sort(copy);
			return copy;
		}
	}

	private static Pattern getRegexpPattern(String regexp) {
		return (regexp != null) ? Pattern.compile(regexp) : null;
	}

	/**
	 * Builds a whole-name regex from the extensions, quoting each one so characters like '.' are
	 * literal. For {".log"} with both options set, the result is
	 * .*(\Q.log\E)([\.\-_][\d\-_]*)?(\.gz)? and it matches "app.log", "app.log.1" and
	 * "app.log_2-3.gz". A null array yields null, meaning no restriction.
	 */
	private static String getFileMatchingExpression(String[] extensions, 
				boolean allowNumericSuffixes, Boolean allowGzip)
	{
		if (extensions == null) {
			return null;
		}
		else {
			final StringBuilder expr = new StringBuilder();
			expr.append(".*(");
			final int length = extensions.length;
			for (int i = 0; i < length; ++i) {
				if (i != 0) {
					expr.append('|');
				}
				expr.append(Pattern.quote(extensions[i]));
			}
			expr.append(')');
			if (allowNumericSuffixes) {
				expr.append("([\\.\\-_][\\d\\-_]*)?");
			}
			// allowGzip is a Boolean here, so the null check is needed before unboxing.
			if (allowGzip != null && allowGzip) {
				expr.append("(\\.gz)?");
			}
			return expr.toString();
		}
	}

	public long getFreeSpace() {
		return getDir().getFreeSpace();
	}

	public long getUsableSpace() {
		return getDir().getUsableSpace();
	}

	public long getTotalSpace() {
		return getDir().getTotalSpace();
	}

	public double getPercentFreeSpace() {
		final File dir = getDir();
		// getTotalSpace returns 0 when the path names no partition. The result is then NaN or
		// infinite instead of a percentage.
		return 100d * dir.getFreeSpace() / dir.getTotalSpace();
	}

	public double getPercentUsableSpace() {
		final File dir = getDir();
		return 100d * dir.getUsableSpace() / dir.getTotalSpace();
	}

	public File getDir() {
		return getFile();
	}

	public String[] getFileExtensions() {
		return fileExtensions;
	}

	public Boolean getAllowNumericSuffixes() {
		return allowNumericSuffixes;
	}

	public Boolean getAllowGzip() {
		return allowGzip;
	}

	public String getFileMatchingExpression() {
		return (filenameMatchingPattern != null) ? filenameMatchingPattern.toString() : null;
	}

	//
	// Filesystem accessor methods
	//

	public synchronized void refresh() {
		// Rebuilds the whole subtree. Every child is deregistered and destroyed before the
		// directory is listed again.
		removeChildren();
		addChildren();
	}

	public String[] listFiles(boolean includeSubentries) throws IOException {
		// The nulls select the private overload taking String, Long, Long, meaning no name or date
		// restriction. The int overload cannot accept null.
		return listFiles(includeSubentries, null, null, null);
	}

	public String[] listFiles(boolean includeSubentries,
				int startDaysAgo, int endDaysAgo, String fileMatchingExpr)
			throws IOException
	{
		final Long[] startAndEnd = getStartAndEndTimes(startDaysAgo, endDaysAgo);
		return listFiles(includeSubentries, fileMatchingExpr, startAndEnd[0], startAndEnd[1]);
	}

	private String[] listFiles(boolean includeSubentries, String fileMatchingExpr,
				Long startTime, Long endTime)
			throws IOException
	{
		fileMatchingExpr = cleanupString(fileMatchingExpr);
		final File dir = getDir();
		// The extra 1 strips the separator after the directory. For example, directory "/logs" (5
		// chars) and file "/logs/a/b.log" give "a/b.log".
		final int prefixLength = dir.toString().length() + 1;

		final ArrayList<String> files = new ArrayList<String>();
  		final FileVisitor visitor =
				new FileVisitor() {
			public void visit(File file) {
				files.add(file.toString().substring(prefixLength));
			}
		};
  		visitFiles(dir, getFileFilter(includeSubentries, fileMatchingExpr, startTime, endTime),
  				visitor, includeSubentries);

  		// Returns null, not an empty array, when nothing matches.
  		if (files.isEmpty()) {
  			return null;
  		}
  		else {
  			final String[] array = files.toArray(new String[files.size()]);
  			Arrays.sort(array);
  			return array;
  		}

	}

	public String[] viewFile(String filename) throws IOException {
		return viewFile(filename, 0L, DEFAULT_MAX_VIEW_CHARS);
	}

	public String[] viewFile(String filename, long maxLines, long maxCharCount) throws IOException {
		final File file = getFile(filename);
		return MBeanUtilities.tail(
				MBeanUtilities.getReader(new FileInputStream(file), filename, null),
				maxLines, maxCharCount, true);
	}

	public Timestamp getLastModifiedTime(String filename) {
		final long lastModifiedTime = getFile(filename).lastModified();
		// File.lastModified returns 0 for a missing file or on an I/O error, and that case is
		// reported as null.
		return (lastModifiedTime != 0L) ? new Timestamp(lastModifiedTime) : null;
	}

	public byte[] getFileAsGzippedBytes(String filename) throws IOException {
		return MBeanUtilities.getFileAsGzippedBytes(getFile(filename));
	}

	public TempFileResult getFileAsStreamingResult(String filename) {
		return getFileAsStreamingResult(filename, false);
	}

	public TempFileResult getFileAsStreamingResult(String filename, boolean isGzipCompressed) {
		final File file = getFile(filename);
		// A name already ending in ".gz" is sent as is, so it is not compressed twice.
		final boolean needGzipCompression = isGzipCompressed && !filename.endsWith(".gz");

		final OutputStreamResult.InputStreamProvider inputStreamProvider =
				(needGzipCompression)
					? new OutputStreamResult.PipedInputStreamProvider(
							new FileGzippingDataSource(file))
					: new OutputStreamResult.InputStreamProvider() {
						public final InputStream getInputStream()
								throws IOException
						{
							return new FileInputStream(file);
						}
					};
		return new TempFileResult(inputStreamProvider);
	}

	private static final class FileGzippingDataSource implements OutputStreamResult.PipedInputStreamProvider.DataSource {
		private final File file;

		FileGzippingDataSource(File file) {
			this.file = file;
		}

		public void outputData(OutputStream outputStream) throws IOException {
			// The same size is used for the read buffer and the gzip buffer. Closing
			// gzipOutputStream writes the gzip trailer and also closes outputStream.
			final byte[] buffer = new byte[8192];
			try (
				FileInputStream inputStream = new FileInputStream(file);
				GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream, buffer.length);
			) {
				int charCount;
				while ((charCount = inputStream.read(buffer)) != -1) {
					gzipOutputStream.write(buffer, 0, charCount);
				}
			}
		}
	}

	public TempFileResult getFilesAsStreamingResult(boolean includeSubentries) {
		return getFilesAsStreamingResult(includeSubentries, null, null, null);
	}

	public TempFileResult getFilesAsStreamingResult(boolean includeSubentries,
				int startDaysAgo, int endDaysAgo, String fileMatchingExpr)
	{
		final Long[] startAndEnd = getStartAndEndTimes(startDaysAgo, endDaysAgo);
		return getFilesAsStreamingResult(includeSubentries, fileMatchingExpr,
				startAndEnd[0], startAndEnd[1]);
	}

	private TempFileResult getFilesAsStreamingResult(boolean includeSubentries,
				String fileMatchingExpr, Long startTime, Long endTime)
	{
		final OutputStreamResult.InputStreamProvider inputStreamProvider =
				new OutputStreamResult.PipedInputStreamProvider(
						new DirZippingDataSource(
								includeSubentries, fileMatchingExpr, startTime, endTime));
		return new TempFileResult(inputStreamProvider);
	}

	private final class DirZippingDataSource implements OutputStreamResult.PipedInputStreamProvider.DataSource {
		final boolean includeSubentries;
		final String callerFileMatchingExpr;
		final Long dateRangeStart;
		final Long dateRangeEnd;

		DirZippingDataSource(boolean includeSubentries, String callerFileMatchingExpr,
					Long dateRangeStart, Long dateRangeEnd)
		{
			this.includeSubentries = includeSubentries;
			this.callerFileMatchingExpr = callerFileMatchingExpr;
			this.dateRangeStart = dateRangeStart;
			this.dateRangeEnd = dateRangeEnd;
		}

		public void outputData(OutputStream outputStream) throws IOException {
			final Transport transport = new OutputStreamTransport(outputStream);
			final FileFilter fileFilter =
					DirView.this.getFileFilter(includeSubentries,
							cleanupString(callerFileMatchingExpr), dateRangeStart, dateRangeEnd);
			transport.sendDir(null, getDir(), getLogicalDirname(), includeSubentries, fileFilter);
		}
	}

	//
	// Search methods
	//

	private static final Pattern BAD_RELATIVE_PATH_PATTERN = Pattern.compile(
			"((.*[/\\\\])?~.*)"
			+"|([/\\\\].*)"
			+"|((.*[/\\\\])?\\.\\.([/\\\\].*)?)"
			+"|(.*[/\\\\][/\\\\].*)");
	private static int MAX_THREADS;
	private static final ThreadFactory THREAD_FACTORY;
	private static final ThreadPoolExecutor fileProcessorPool;
	static {
		// The property key is the class name plus ".maxThreads". It is read once, when the class
		// is loaded.
		final String maxThreadsName = CLASSNAME + ".maxThreads";
		final String maxThreadsString = 
				MBeanUtilities.cleanupString(MBeanUtilities.getProperties().getProperty(maxThreadsName), null);
		int maxThreads = 0;
		if (maxThreadsString != null) {
			try {
				maxThreads = Integer.parseInt(maxThreadsString);
			}
			catch (NumberFormatException nfe) {}
		}
		if (maxThreads > 0) {
			MAX_THREADS = maxThreads;
		}
		else {
			final int availableProcessors = MBeanUtilities.getAvailableProcessors();
			// Falls back to a size derived from the processor count when the property is missing,
			// unparsable or not positive. Examples: 2 processors give 1 thread, 8 give 4, 16 give
			// 8, and 32 give 8 + 16/4 = 12.
			MAX_THREADS =
					(availableProcessors <= 2)
						? 1 
						: (availableProcessors <= 16)
							? (availableProcessors / 2)
							: (8 + (availableProcessors - 16) / 4);
		}
		THREAD_FACTORY = new NamedThreadFactory(CLASSNAME + ".fileProcessor", true);
		// Core and maximum size are equal and the queue is unbounded, so the pool never runs more
		// than MAX_THREADS tasks. Every further file waits in the queue.
		fileProcessorPool =
				new ThreadPoolExecutor(
						MAX_THREADS, MAX_THREADS, 15L, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY);
		// Lets even core threads exit after 15 idle seconds, so the pool holds no threads between
		// searches.
		fileProcessorPool.allowCoreThreadTimeOut(true);
	}

	/**
	 * Resolves a caller-supplied name relative to this directory. The name is rejected if any
	 * segment starts with '~', if it starts with a separator, or if it contains doubled
	 * separators. The view's own filename pattern is then applied to the last name component only,
	 * not to any directory part.
	 */
	private File getFile(String filename) {
		final File dir = getDir();

		// Validate filename
		if (BAD_RELATIVE_PATH_PATTERN.matcher(filename).matches()) {
			throw new IllegalArgumentException();
		}

		final File file = new File(dir, filename);
		if (filenameMatchingPattern != null) {
			if (!filenameMatchingPattern.matcher(file.getName()).matches()) {
				throw new IllegalArgumentException();
			}
		}
		return file;
	}

	/**
	 * Searches all matching files in this directory and its subdirectories
	 * for the given regular expression and returns a list of the matching
	 * text segments, each prefixed by its file name.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @return an array of matching text segments
	 * @throws IOException if an input error occurs
	 */
	public String[] searchFiles(String matchingExpr) throws IOException {
		return searchFiles(matchingExpr, -1);
	}

	/**
	 * Searches all matching files in this directory and its subdirectories
	 * for the given regular expression and returns a list of the matching
	 * text segments, each prefixed by its file name.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @param maxLines the maximum number of lines to return
	 * @return an array of matching text segments
	 * @throws IOException if an input error occurs
	 */
	public String[] searchFiles(String matchingExpr, int maxLines) throws IOException {
		// The nulls select the private overload with Long bounds, so the search covers all dates
		// and names and includes subdirectories.
		return searchFiles(matchingExpr, null, true, null, null, null, maxLines);
	}

	/**
	 * Searches all files in this directory and optionally subdirectories for
	 * the given regular expression and returns a list of the matching text
	 * segments, each prefixed by its file name.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @param openerRegexp a regular expression which matching text segments
	 *        must start with, or <code>null</code> for no interpretation of
	 *        leading characters for continuation lines
	 * @param includeSubentries whether to include subentries
	 * @param startDaysAgo the starting difference in days between the most
	 *        recent last-modified file date under examination and today
	 * @param endDaysAgo the ending difference in days between the most recent
	 *        last-modified file date under examination and today
	 * @param fileMatchingExpr a regular expression to which the filename must
	 *        match, or <code>null</code> if no restriction.
	 * @return an array of matching text segments
	 * @throws IOException if an input error occurs
	 */
	public String[] searchFiles(String matchingExpr, 
				String openerRegexp, boolean includeSubentries,
				int startDaysAgo, int endDaysAgo, String fileMatchingExpr)
			throws IOException
	{
		return searchFiles(matchingExpr, openerRegexp, includeSubentries,
				startDaysAgo, endDaysAgo, fileMatchingExpr, -1);
	}

	/**
	 * Searches all files in this directory and optionally subdirectories for
	 * the given regular expression and returns a list of the matching text
	 * segments, each prefixed by its file name.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @param openerRegexp a regular expression which matching text segments
	 *        must start with, or <code>null</code> for no interpretation of
	 *        leading characters for continuation lines
	 * @param includeSubentries whether to include subentries
	 * @param startDaysAgo the starting difference in days between the most
	 *        recent last-modified file date under examination and today
	 * @param endDaysAgo the ending difference in days between the most recent
	 *        last-modified file date under examination and today
	 * @param fileMatchingExpr a regular expression to which the filename must
	 *        match, or <code>null</code> if no restriction.
	 * @param maxLines the maximum number of lines to return
	 * @return an array of matching text segments
	 * @throws IOException if an input error occurs
	 */
	public String[] searchFiles(String matchingExpr, String openerRegexp,
			boolean includeSubentries, int startDaysAgo, int endDaysAgo, String fileMatchingExpr,
			int maxLines)
		throws IOException
	{
		final Long[] startAndEnd = getStartAndEndTimes(startDaysAgo, endDaysAgo);
		return searchFiles(
				matchingExpr, openerRegexp,
				includeSubentries, fileMatchingExpr,
				startAndEnd[0], startAndEnd[1],
				maxLines);
	}

	private String[] searchFiles(String matchingExpr, String openerRegexp,
				boolean includeSubentries, String fileMatchingExpr,
				Long startTime, Long endTime, int maxLines)
			throws IOException
	{
		final Map<String, String[]> map =
				searchFilesAsMap(matchingExpr, openerRegexp, includeSubentries,
						fileMatchingExpr, startTime, endTime, maxLines);
		// A null or empty map, or one whose arrays are all empty, gives null.
		if (map == null || map.isEmpty()) {
			return null;
		}
		else {
			int count = 0;
			for (String[] lines : map.values()) {
				count += lines.length;
			}
			if (count == 0) {
				return null;
			}
			else {
				final ArrayList<String> lines = new ArrayList<String>(count);
				final Iterator<Map.Entry<String, String[]>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					final Map.Entry<String, String[]> entry = it.next();
					final String filename = entry.getKey();
					final String[] fileLines = entry.getValue();
					final int fileLineCount = fileLines.length;
					for (int i = 0; i < fileLineCount; ++i) {
						// Each line is prefixed with its relative file name and a colon.
						lines.add(filename + ':' + fileLines[i]);
						// Array slots are cleared and map entries removed as they are copied, so
						// the per-file results can be released while the combined list grows.
						fileLines[i] = null;
					}
					it.remove();
				}
				return lines.toArray(new String[lines.size()]);
			}
		}
	}

	/**
	 * Searches all matching files in this directory and its subdirectories
	 * for the given regular expression and returns a map of arrays of the
	 * matching text segments keyed by file.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @return a map (file -> array of lines) of the matching text segments
	 * @throws IOException if an input error occurs
	 */
	public Map<String, String[]> searchFilesAsMap(String matchingExpr) throws IOException {
		return searchFilesAsMap(matchingExpr, -1);
	}

	/**
	 * Searches all matching files in this directory and its subdirectories
	 * for the given regular expression and returns a map of arrays of the
	 * matching text segments keyed by file.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @param maxLines the maximum number of lines to return
	 * @return a map (file -> array of lines) of the matching text segments
	 * @throws IOException if an input error occurs
	 */
	public Map<String, String[]> searchFilesAsMap(String matchingExpr, int maxLines) throws IOException {
		return searchFilesAsMap(matchingExpr, null, true, null, null, null, maxLines);
	}

	/**
	 * Searches all files in this directory and optionally subdirectories for
	 * the given regular expression and returns a map of arrays of the matching
	 * text segments keyed by file.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @param openerRegexp a regular expression which matching text segments
	 *        must start with, or <code>null</code> for no interpretation of
	 *        leading characters for continuation lines
	 * @param includeSubentries whether to include subentries
	 * @param startDaysAgo the starting difference in days between the most
	 *        recent last-modified file date under examination and today
	 * @param endDaysAgo the ending difference in days between the most recent
	 *        last-modified file date under examination and today
	 * @param fileMatchingExpr a regular expression to which the filename must
	 *        match, or <code>null</code> if no restriction.
	 * @return a map (file -> array of lines) of the matching text segments
	 * @throws IOException if an input error occurs
	 */
	public Map<String, String[]> searchFilesAsMap(String matchingExpr, String openerRegexp,
				boolean includeSubentries,
				int startDaysAgo, int endDaysAgo, String fileMatchingExpr)
			throws IOException
	{
		return searchFilesAsMap(matchingExpr, openerRegexp, includeSubentries,
				startDaysAgo, endDaysAgo, fileMatchingExpr, -1);
	}

	/**
	 * Searches all files in this directory and optionally subdirectories for
	 * the given regular expression and returns a map of arrays of the matching
	 * text segments keyed by file.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @param openerRegexp a regular expression which matching text segments
	 *        must start with, or <code>null</code> for no interpretation of
	 *        leading characters for continuation lines
	 * @param includeSubentries whether to include subentries
	 * @param startDaysAgo the starting difference in days between the most
	 *        recent last-modified file date under examination and today
	 * @param endDaysAgo the ending difference in days between the most recent
	 *        last-modified file date under examination and today
	 * @param fileMatchingExpr a regular expression to which the filename must
	 *        match, or <code>null</code> if no restriction.
	 * @param maxLines the maximum number of lines to return
	 * @return a map (file -> array of lines) of the matching text segments
	 * @throws IOException if an input error occurs
	 */
	public Map<String, String[]> searchFilesAsMap(String matchingExpr, String openerRegexp,
				boolean includeSubentries, int startDaysAgo, int endDaysAgo,
				String fileMatchingExpr, int maxLines)
			throws IOException
	{
		final Long[] startAndEnd = getStartAndEndTimes(startDaysAgo, endDaysAgo);
		return searchFilesAsMap(matchingExpr, openerRegexp, includeSubentries,
				fileMatchingExpr,
				startAndEnd[0], startAndEnd[1],
				maxLines);
	}


	private Map<String, String[]> searchFilesAsMap(String matchingExpr,
				String openerRegexp, boolean includeSubentries,
				String fileMatchingExpr, Long startTime, Long endTime,
				int maxLines)
			throws IOException
	{
		return searchFilesAsMap(SearchResultArrayHandlerFactory.instance, matchingExpr, openerRegexp,
				includeSubentries, fileMatchingExpr, startTime, endTime, maxLines);
	}


	private interface SearchResultHandlerFactory<R> {
		SearchResultHandler<? extends R> newHandler();
	}

	private static abstract class SearchResultHandler<R> {
		abstract MBeanUtilities.Sink<String> getSink();

		abstract R getResult();

		void onSinkCompletion(Throwable sinkThrowable) {}
	}

	private static final class SearchResultArrayHandlerFactory implements SearchResultHandlerFactory<String[]> {
		static final SearchResultArrayHandlerFactory instance = new SearchResultArrayHandlerFactory();

		public SearchResultHandler<String[]> newHandler() {
			return new SearchResultArrayHandler();
		}
	}

	private static final class SearchResultArrayHandler extends SearchResultHandler<String[]> {
		final private ArrayList<String> matchingLines = new ArrayList<String>();

		private SearchResultArrayHandler() {}

		MBeanUtilities.CollectionSink<String> getSink() {
			return new MBeanUtilities.CollectionSink<String>(matchingLines);
		}

		String[] getResult() {
			return
					matchingLines.isEmpty()
						? null
						: matchingLines.toArray(new String[matchingLines.size()]);
		}
	}

	public Map<String, Object> searchFilesAsStreamingMap(String matchingExpr,
				String openerRegexp, boolean includeSubentries,
				int startDaysAgo, int endDaysAgo, String fileMatchingExpr,
				int maxLines, int streamThresholdCharCount)
			throws IOException
	{
		final Long[] startAndEnd = getStartAndEndTimes(startDaysAgo, endDaysAgo);
		return searchFilesAsStreamingMap(matchingExpr, openerRegexp, includeSubentries,
				fileMatchingExpr, startAndEnd[0], startAndEnd[1], maxLines, streamThresholdCharCount);
	}

	private Map<String, Object> searchFilesAsStreamingMap(String matchingExpr,
				String openerRegexp, boolean includeSubentries,
				String fileMatchingExpr, Long startTime, Long endTime,
				int maxLines, int streamThresholdCharCount)
			throws IOException
	{
		return searchFilesAsMap(new SearchResultStreamingHandlerFactory(streamThresholdCharCount), matchingExpr,
				openerRegexp, includeSubentries, fileMatchingExpr, startTime, endTime, maxLines);
	}

	private static final class SearchResultStreamingHandlerFactory implements SearchResultHandlerFactory<Object> {
		final int streamThresholdCharCount;

		SearchResultStreamingHandlerFactory(int streamThresholdCharCount) {
			this.streamThresholdCharCount = streamThresholdCharCount;
		}

		public SearchResultStreamingHandler newHandler() {
			return new SearchResultStreamingHandler(streamThresholdCharCount);
		}
	}

	private static final class SearchResultStreamingHandler extends SearchResultHandler<Object> {
		final private static Charset UTF8_CHARSET = Charset.forName("UTF-8");

		final int streamThresholdCharCount;

		ArrayList<String> matchingLines;
		File tempFile;
		Writer writer;

		SearchResultStreamingHandler(int streamThresholdCharCount) {
			this.streamThresholdCharCount = streamThresholdCharCount;
			// The sign of the threshold picks the mode. Negative keeps every line in memory
			// through a plain CollectionSink. Zero creates no buffer, so the first line already
			// opens the temp file. A positive value buffers lines until their total length passes
			// the threshold, then spills everything to the temp file.
			if (streamThresholdCharCount != 0) {
				this.matchingLines = new ArrayList<String>();
			}
		}

		MBeanUtilities.Sink<String> getSink() {
			return (streamThresholdCharCount >= 0) ? new Sink() : new MBeanUtilities.CollectionSink<String>(matchingLines);
		}

		private final class Sink implements MBeanUtilities.Sink<String> {
			private long charCount;

			public void add(String element) {
				try {
					if (matchingLines != null) {
						// Only string lengths are counted, not line separators. With a threshold
						// of 100 and 40-char lines, the third line reaches 120. That line and the
						// two buffered before it all go to the temp file.
						charCount += element.length();
						if (charCount <= streamThresholdCharCount) {
							matchingLines.add(element);
							return;
						}
						else {
							createWriter();
							// Move the lines buffered so far to the temp file
							for (String line : matchingLines) {
								writer.append(line);
								writer.append(System.lineSeparator());
							}
							// After the spill the buffer is dropped, so later lines go straight to
							// the writer and getResult returns the temp file instead of an array.
							matchingLines = null;
						}
					}
					else if (writer == null) {
						createWriter();
					}
					writer.append(element);
					writer.append(System.lineSeparator());
				}
				catch (IOException e) {
					// add declares no checked exception, so I/O failures leave the sink wrapped in
					// a RuntimeException. The search task then sees them as a sink failure.
					throw new RuntimeException(e);
				}
			}

			/**
			 * If wrapping the stream fails, the raw file stream is closed here. tempFile is
			 * already set, so onSinkCompletion can still delete the file.
			 */
			private void createWriter() throws IOException {
				tempFile = File.createTempFile("dirViewSearchResults", ".tmp");
				final FileOutputStream outputStream = new FileOutputStream(tempFile);
				try {
					writer = new OutputStreamWriter(
							new BufferedOutputStream(outputStream, 8192),
							UTF8_CHARSET);
				}
				catch (Throwable t) {
					try {
						outputStream.close();
					}
					catch (Throwable closeThrowable) {
						t.addSuppressed(closeThrowable);
					}
					throw t;
				}
			}
		}

		/**
		 * Always closes the writer, which flushes buffered output to the temp file. The temp file
		 * is deleted only when the search failed. On success it is kept and handed out through
		 * getResult. A close failure is thrown only if no earlier error is pending; otherwise it
		 * is attached to that error as suppressed.
		 */
		void onSinkCompletion(Throwable sinkThrowable) {
			if (writer != null) {
				try {
					writer.close();
					writer = null;
				} catch (IOException e) {
					if (sinkThrowable == null) {
						throw new RuntimeException(e);
					}
					else {
						sinkThrowable.addSuppressed(e);
					}
				}
			}
			if (sinkThrowable != null && tempFile != null) {
				if (tempFile.delete()) {
					tempFile = null;
				}
			}
		}

		Object getResult() {
			if (matchingLines != null) {
				return
						matchingLines.isEmpty()
							? null
							: matchingLines.toArray(new String[matchingLines.size()]);
			}
			else if (tempFile != null) {
				return new TempFileResult(tempFile);
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Searches all files in this directory and optionally subdirectories for
	 * the given regular expression and returns a map of the per-file search
	 * results keyed by file.
	 * 
	 * @param matchingExpr the regular expression which matching lines must
	 *        contain
	 * @param openerRegexp a regular expression which matching text segments
	 *        must start with, or <code>null</code> for no interpretation of
	 *        leading characters for continuation lines
	 * @param includeSubentries whether to include subentries
	 * @param fileMatchingExpr a regular expression to which the filename must
	 *        match, or <code>null</code> if no restriction.
	 * @param startTime the time below which files should not be included
	 * @param endTime the time beyond which files should not be included
	 * @param maxLines the maximum number of lines to return
	 * @return a map (file -> result) of the matching text segments
	 * @throws IOException if an input error occurs
	 */
	private <R> Map<String, R> searchFilesAsMap(
				final SearchResultHandlerFactory<R> searchResultHandlerFactory,
				String matchingExpr, String openerRegexp,
				boolean includeSubentries, String fileMatchingExpr,
				Long startTime, Long endTime,
				final int maxLines)
			throws IOException
	{
		// Each accepted file is searched as a separate pool task with its own result handler.
		// Files are queued while the directory is still being walked, and all results are gathered
		// only after the walk finishes.
		openerRegexp = Dumper.cleanDefaultNewEntryRegexp(this, openerRegexp);
		fileMatchingExpr = cleanupString(fileMatchingExpr);

		final ArrayList<RunnableFuture<JmxVisitorUtilities.NamedResult<R>>> futures =
				new ArrayList<RunnableFuture<JmxVisitorUtilities.NamedResult<R>>>();

  		final int prefixLength = getDir().toString().length() + 1;
		final Pattern lineMatchingPattern = Pattern.compile(matchingExpr);
		final Pattern openMatchingPattern = Pattern.compile(openerRegexp);

		final FileVisitor visitor =
				new FileVisitor() {
					public void visit(final File file) {
						final JmxVisitorUtilities.NamedResultCallable<R> callable =
								new JmxVisitorUtilities.NamedResultCallable<R>() {
									public JmxVisitorUtilities.NamedResult<R> call() {
										Throwable sinkThrowable = null;
										final SearchResultHandler<? extends R> searchResultHandler =
												searchResultHandlerFactory.newHandler();
										try (
											final InputStream inputStream = new FileInputStream(file);
											final BufferedReader reader =
													MBeanUtilities.getReader(inputStream, file.getName(), null);
										) {
											MBeanUtilities.searchText(searchResultHandler.getSink(), reader,
													lineMatchingPattern, openMatchingPattern, true, maxLines);
										}
										catch (IOException e) {
											// An unreadable file is skipped and contributes no
											// entry, rather than failing the whole search.
											sinkThrowable = e;
										}
										catch (Throwable t) {
											sinkThrowable = t;
											// Any other failure is rethrown, so it surfaces when
											// the future's result is collected.
											throw t;
										}
										finally {
											// Runs before any return, so a temp file is closed, or
											// deleted on failure, even if the search threw.
											searchResultHandler.onSinkCompletion(sinkThrowable);
										}
										// A file which could not be read yields no result
										if (sinkThrowable != null) {
											return null;
										}
										final R fileResult = searchResultHandler.getResult();
										if (fileResult == null) {
											return null;
										}
										else {
											// Keys are paths relative to this directory. The
											// prefix length assumes the file path begins with the
											// directory path, which holds because files come from
											// listFiles on this directory.
											final String filename = file.toString().substring(prefixLength);
											return new JmxVisitorUtilities.NamedResult<R>(filename, fileResult);
										}
									}
								};
								
						final FutureTask<JmxVisitorUtilities.NamedResult<R>> futureTask =
								new FutureTask<JmxVisitorUtilities.NamedResult<R>>(callable);
						fileProcessorPool.execute(futureTask);
						futures.add(futureTask);
					}
				};

  		final FileFilter fileFilter = getFileFilter(includeSubentries, fileMatchingExpr, startTime, endTime);
  		visitFiles(getDir(), fileFilter, visitor, includeSubentries);
  		final Map<String, R> results = JmxVisitorUtilities.getFutureResults(futures, null);
  		// Returns null rather than an empty map when no file produced a result.
  		return (results.isEmpty()) ? null : results;
	}

	private static void visitFiles(File dir, FileFilter fileFilter, 
				FileVisitor fileVisitor, boolean includeSubentries)
	{
		// Directories appear here only when the filter accepted them, which requires
		// includeSubentries.
		for (File file : dir.listFiles(fileFilter)) {
			if (file.isDirectory()) {
				if (includeSubentries) {
					visitFiles(file, fileFilter, fileVisitor, includeSubentries);
				}
			}
			else {
				fileVisitor.visit(file);
			}
		}
	}

	//
	// Send to email methods
	//

	public void emailFiles(String destEmail, String subject,
				boolean sendSeparateEmails, boolean includeSubentries)
			throws IOException
	{
		// The trailing nulls select the private overload with a String and two Long bounds, so no
		// date or name limit applies.
		emailFiles(Emailer.getInstance(this, true), destEmail, subject, sendSeparateEmails,
				includeSubentries, null, null, null);
	}

	public void emailFiles(String destEmail, String subject,
				boolean sendSeparateEmails, boolean includeSubentries, int startDaysAgo)
			throws IOException
	{
		// An endDaysAgo of 0 leaves the end of the range open, so everything modified since the
		// start day is included.
		emailFiles(destEmail, subject, sendSeparateEmails, includeSubentries, startDaysAgo, 0, null);
	}

	public void emailFiles(String destEmail, String subject,
				boolean sendSeparateEmails, boolean includeSubentries,
				int startDaysAgo, int endDaysAgo, String fileMatchingExpr)
			throws IOException
	{
		emailFiles(Emailer.getInstance(this, true), destEmail, subject, sendSeparateEmails,
				includeSubentries, startDaysAgo, endDaysAgo, fileMatchingExpr);
	}

	public void emailFiles(Emailer mailer, String destEmail, String subject,
				boolean sendSeparateEmails, boolean includeSubentries,
				int startDaysAgo, int endDaysAgo, String fileMatchingExpr)
			throws IOException
	{
		final Long[] startAndEnd = getStartAndEndTimes(startDaysAgo, endDaysAgo);
		emailFiles(mailer, destEmail, subject, sendSeparateEmails,
				includeSubentries, fileMatchingExpr,
				startAndEnd[0], startAndEnd[1]);
	}

	private static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000L;
	/**
	 * 31 * 60 * 1000 = 1,860,000 ms.
	 */
	private static final long FUDGE_TIME_IN_MILLIS =
			31 * 60 * 1000L;  // Extra time added to the end of the date range

	/**
	 * Converts day offsets to absolute millisecond bounds. Integer.MAX_VALUE as startDaysAgo means
	 * no lower bound, and an endDaysAgo of zero or less means no upper bound. If both are
	 * unbounded, the result is {null, null} and the clock is not read. For example, startDaysAgo=2
	 * and endDaysAgo=1 give a start of midnight two days ago and an end of midnight today plus 31
	 * minutes. So endDaysAgo=1 covers files up to and including yesterday.
	 */
	private Long[] getStartAndEndTimes(int startDaysAgo, int endDaysAgo) {
		final boolean unboundedStart = (startDaysAgo == Integer.MAX_VALUE);
		final boolean unboundedEnd = (endDaysAgo <= 0);
		if (unboundedStart && unboundedEnd) {
			return new Long[] { null, null };
		}
		else {
			final long midnightToday = getMidnightToday();
			final Long startTime = 
					(unboundedStart)
						? null
						: midnightToday - startDaysAgo * ONE_DAY_IN_MILLISECONDS;
			final Long endTime = 
					(unboundedEnd)
						? null
						: midnightToday - (endDaysAgo - 1) * ONE_DAY_IN_MILLISECONDS
									+ FUDGE_TIME_IN_MILLIS;
			return new Long[] { startTime, endTime };
		}
	}

	private static long getMidnightToday() {
		final Calendar calendar = Calendar.getInstance(MBeanUtilities.getDefaultTimeZone());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();

	}

	private void emailFiles(Emailer mailer, String destEmail, String subject,
				boolean sendSeparateEmails, boolean includeSubentries, String fileMatchingExpr,
				Long startTime, Long endTime)
			throws IOException
	{
		subject = cleanupString(subject);
		final File dir = getDir();
		// With no usable subject, the directory path is used.
		if (subject == null) {
			subject = dir.toString();
		}

		final Collection<URL> fileURLs =
				getMatchingFileURLs(dir, includeSubentries, cleanupString(fileMatchingExpr),
						startTime, endTime);

		final int fileCount = fileURLs.size();
		final URL dirURL = dir.toURI().toURL();
		if (sendSeparateEmails) {
			// Subtracting the directory URL length leaves the path relative to the directory.
			// Example: "file:/var/log/" and "file:/var/log/a/b.log" give the subject "<subject> -
			// a/b.log".
			final int dirURLLength = dirURL.toString().length();
			for (URL fileURL : fileURLs) {
				final String filename = fileURL.toString();
				final String filenameSuffix = filename.substring(dirURLLength);
				final String emailSubject = subject + " - " + filenameSuffix;
				mailer.emailFile(filename, destEmail, emailSubject, true);
			}
		}
		else {
			mailer.emailZipOfFiles(dirURL, fileURLs.toArray(new URL[fileURLs.size()]),
					destEmail, subject);
		}
	}

	//
	// Send to support methods
	//

	public void sendFilesToSupport(long callNumber, String comment, boolean includeSubentries)
			throws Exception
	{
		// The nulls select the private overload with Long bounds rather than the int day-offset
		// version.
		sendFilesToSupport(callNumber, comment, includeSubentries, null, null, null);
	}

	public void sendFilesToSupport(long callNumber, String comment, boolean includeSubentries,
				int startDaysAgo)
			throws Exception
	{
		// An endDaysAgo of 0 leaves the end of the range open.
		sendFilesToSupport(callNumber, comment, includeSubentries, startDaysAgo, 0, null);
	}

	public void sendFilesToSupport(long callNumber, String comment, boolean includeSubentries,
				int startDaysAgo, int endDaysAgo, String fileMatchingExpr)
			throws Exception
	{
		final Long[] startAndEnd = getStartAndEndTimes(startDaysAgo, endDaysAgo);
		sendFilesToSupport(callNumber, comment, includeSubentries, fileMatchingExpr,
				startAndEnd[0], startAndEnd[1]);
	}

	private void sendFilesToSupport(long callNumber, String comment, boolean includeSubentries,
				String fileMatchingExpr, Long startTime, Long endTime)
			throws Exception
	{
		fileMatchingExpr = cleanupString(fileMatchingExpr);
		Transport transport = TransportFactory.getSupportTransport();
		transport.sendDir(Transport.createAttributes(callNumber, comment), getDir(),
				getLogicalDirname(), includeSubentries,
				getFileFilter(includeSubentries, fileMatchingExpr, startTime, endTime));
	}

	protected String getLogicalDirname() {
		return null;
	}

	//
	// Helper methods
	//

	private static String cleanupString(String s) {
		s = MBeanUtilities.cleanupString(s, null);
		// MBeanUtilities.cleanupString is applied first, so only its result is compared with the
		// placeholder.
		if (String.class.getSimpleName().equals(s)) {  // Treat the placeholder value "String" as no value
			s = null;
		}
		return s;
	}

	private Collection<URL> getMatchingFileURLs(File dir, boolean includeSubentries,
				String fileMatchingExpr, Long startTime, Long endTime)
			throws MalformedURLException
	{
		final FileFilter fileFilter =
				getFileFilter(includeSubentries, fileMatchingExpr, startTime, endTime);
		return getMatchingFileURLs(dir, includeSubentries, fileFilter);
	}

	protected FileFilter getFileFilter(boolean includeSubentries, String fileMatchingExpr,
				Long startTime, Long endTime)
	{
		return new ExtendedFilter(includeSubentries,
				getChildFilter(includeSubentries),
				fileMatchingExpr, startTime, endTime);
	}

	/**
	 * Recurses into subdirectories only when includeSubentries is true. Only files end up in the
	 * returned URLs.
	 */
	private Collection<URL> getMatchingFileURLs(File dir, boolean includeSubentries, FileFilter fileFilter)
			throws MalformedURLException
	{
		final File[] fileArray = dir.listFiles(fileFilter);
		final Collection<URL> fileURLs = new ArrayList<URL>(fileArray.length);
		for (File file : fileArray) {
			if (file.isDirectory()) {
				if (includeSubentries) {
					fileURLs.addAll(getMatchingFileURLs(file, includeSubentries, fileFilter));
				}
			}
			else {
				fileURLs.add(file.toURI().toURL());
			}
		}
		return fileURLs;
	}

	private static final class ExtendedFilter implements FileFilter {
		private final boolean acceptDirectories;
		private final FileFilter childFilter;
		private final Pattern additionalRegexpPattern;
		private final Long dateRangeStart;
		private final Long dateRangeEnd;

		ExtendedFilter(boolean acceptDirectories, FileFilter childFilter, String regexp,
					Long dateRangeStart, Long dateRangeEnd) {
			this.acceptDirectories = acceptDirectories;
			this.childFilter = childFilter;
			this.additionalRegexpPattern = getRegexpPattern(regexp);
			this.dateRangeStart = dateRangeStart;
			this.dateRangeEnd = dateRangeEnd;
		}

		/**
		 * Checks run in this order. Directories are accepted only when recursion is requested and
		 * the child filter allows them. The name pattern and date range apply only to files, so a
		 * subdirectory is entered whatever its own name or modification time. Both date bounds are
		 * inclusive.
		 */
		public boolean accept(File file) {
			final boolean isDirectory = file.isDirectory();
			if (isDirectory && !acceptDirectories) { return false; }
			if (childFilter != null && !childFilter.accept(file)) { return false; }
			if (isDirectory) { return true; }
			if (additionalRegexpPattern != null &&
					!additionalRegexpPattern.matcher(file.getName()).matches())
			{
				return false;
			}
			if (dateRangeStart != null || dateRangeEnd != null) {
				final long lastModifiedTime = file.lastModified();
				if (dateRangeStart != null && lastModifiedTime < dateRangeStart) { return false; }
				if (dateRangeEnd != null && lastModifiedTime > dateRangeEnd) { return false; }
			}
			return true;
		}
	}

	protected FileFilter getChildFilter(boolean acceptDirectories) {
		return new ChildFilter(acceptDirectories);
	}

	protected class ChildFilter implements FileFilter {
		protected final boolean acceptDirectories;

		protected ChildFilter(boolean acceptDirectories) {
			this.acceptDirectories = acceptDirectories;
		}

		/**
		 * Directories are judged only by the flag. Files are judged by the view's whole-name
		 * pattern, and a null pattern accepts every file.
		 */
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return acceptDirectories;
			}
			else {
				final Pattern pattern = filenameMatchingPattern;
				if (pattern == null) {
					return true;
				}
				else {
					return pattern.matcher(file.getName()).matches();
				}
			}
		}
	}

	//
	// Lifecycle methods
	//

	private final Collection<AbstractFileView> children =
			new ArrayList<AbstractFileView>();

	private final boolean refreshOnStart;

	private final String[] fileExtensions;
	private final Boolean allowNumericSuffixes;
	private final Boolean allowGzip;

	final Pattern filenameMatchingPattern;

	/**
	 * Directories become DirViews sharing this view's settings, and each one is refreshed so the
	 * tree is built recursively. Files become FileViewers. The child is registered with this view
	 * before its own children are added.
	 */
	private synchronized void addChildren() {
		for (File file : getDir().listFiles(getChildFilter(true))) {
			final AbstractFileView view =
					(file.isDirectory())
						? createSimilarView(file)
						: FileViewer.newFileViewer(file);
			children.add(view);
			view.register(this);
			if (view instanceof DirViewMBean) {
				((DirViewMBean)view).refresh();
			}
		}
	}

	/**
	 * Children are deregistered and destroyed before the list is cleared, so no view stays
	 * registered after it has been removed.
	 */
	private synchronized void removeChildren() {
		children.forEach(child -> {
			child.deregister();
			child.destroy();
		});
		children.clear();
	}

	protected void onStart() {
		super.onStart();
		// Without refreshOnStart, no children exist until refresh is called.
		if (refreshOnStart) {
			addChildren();
		}
	}

	protected void onStop() {
		// Children are taken down before this view stops.
		removeChildren();
		super.onStop();
	}
}
