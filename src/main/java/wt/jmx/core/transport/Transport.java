package wt.jmx.core.transport;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import wt.jmx.core.MBeanUtilities;
import wt.util.JvmIdUtils;

/**
 * <code>Transport</code> is an abstract class that designates the schema for
 * transporting uploaded data. The functionality here is very basic and modest,
 * and is intended to be implemented as a custom destination.
 * <p/>
 * Most public behaviors are implemented here in terms of
 * {@link #getOutputStream(Map)}, which delegates to
 * {@link #getOutputStream(Map, String)} implemented by the subclass.
 * 
 */
public abstract class Transport implements TransportConstants {

	/**
	 * Looked up once, with the default locale. The _en bundles are empty, so English lookups fall
	 * back to the entries in the base transportResource class.
	 */
	private static final ResourceBundle RESOURCE = ResourceBundle
			.getBundle(transportResource.class.getName());

	/**
	 * Constant for "4 GB"; files smaller than this are zipped, larger ones
	 * are gzipped
	 */
	private static final long FOUR_GB = 4_294_967_296L;

	/**
	 * Get an {@link OutputStream}, associated with the given attributes map, to
	 * which the client is to write data. Closing the stream indicates that all
	 * data has been sent and that the subclass may process it accordingly. The
	 * attributes map name keys are found in the constants defined in this
	 * class.
	 * <p/>
	 * The Filename attribute is "uniquified" (a uniquifying string is inserted
	 * before the first '.'). Set the AssertUniqueFilename attribute to "true"
	 * to override this behavior.
	 * <p/>
	 * If the given attributes map contains a call number then the given map is
	 * inspected for the SCN attribute. If present, then the SCN value is used,
	 * else SCN is retrieved from the <em>wt.support.scn</em> property.
	 * <p/>
	 * If the cleaned-up Description attribute equals &quot;String&quot;, then
	 * the value of that attribute is nulled.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the data
	 *            that the caller is to write; may be null
	 * @return output stream to which the data is to be written
	 * @throws IOException
	 *             if an I/O error occurs sending the data
	 */
	public final OutputStream getOutputStream(Map<String, String> attributes)
			throws IOException {
		// work on a sanitized copy of the attributes
		attributes = cleanupAttributes(attributes);
		// Cleanup must run first. Uniquification reads Filename from the cleaned copy and strips
		// the AssertUniqueFilename flag there, so the caller's map is never modified.
		final String fileName = getUniquifiedFileName(attributes);
		return getOutputStream(attributes, fileName);
	}

	/**
	 * Create a copy of the given attribute map whose call number, SCN and
	 * description values have been validated and cleaned up.
	 * 
	 * @param attributes
	 *            attributes map to cleanup; may be null
	 * @return cleaned attributes map; will not be null even if the given
	 *         <code>attributes</code> is null
	 */
	private static Map<String, String> cleanupAttributes(
			final Map<String, String> attributes) {
		// A null map yields a fresh empty map, so later put() calls by callers always succeed.
		if (attributes == null) {
			return new HashMap<>();
		}
		// Copy the map so that nothing done below changes the caller's map.
		final Map<String, String> clean = new HashMap<>(attributes);
		final String cn = clean.get(CALL_NUMBER_ATTR);
		if (cn != null) {
			// A leading "C" is accepted and stripped, so "C1234567" and "1234567" are equivalent.
			String callNumber = cn.trim();
			if (callNumber.startsWith("C"))
				callNumber = callNumber.substring(1);
			long val = 0L;
			// An unparsable number leaves val at 0, so it fails the minimum check below instead of
			// escaping as a NumberFormatException.
			try {
				val = Long.parseLong(callNumber);
			} catch (NumberFormatException e) {
			}
			// Values below 1,000,000 are rejected. The message quotes the trimmed, prefix-stripped
			// value, not the raw attribute.
			if (val < 1000000L) // note: minimum support call is 1M
				throw new IllegalArgumentException(MBeanUtilities.formatMessage(
						RESOURCE.getString(transportResource.INVALID_CALL_NUMBER),
						callNumber));
			// SCN is only required when a call number is present. A blank SCN in the map is
			// replaced by the configured property.
			String scn = clean.get(SCN_NUMBER_ATTR);
			if (scn == null || scn.trim().length() == 0) {
				scn = getSCN();
				// Neither the map nor the property supplied an SCN, so the upload cannot be tied
				// to a call.
				if (scn == null || scn.trim().length() == 0)
					throw new IllegalArgumentException(
							RESOURCE.getString(transportResource.MUST_SPECIFY_SCN));
				clean.put(SCN_NUMBER_ATTR, scn);
			}
		}
		String description = clean.get(DESCRIPTION_ATTR);
		if (description != null) {
			// The literal "String" is treated as no description and stored as null. A later
			// default can then replace it with the file path.
			String cleaned = MBeanUtilities.cleanupString(description, null);
			if ("String".equals(cleaned))
				cleaned = null;
			// The map is rewritten only when cleanup changed the value, which includes the null
			// case.
			if (!description.equals(cleaned)) {
				clean.put(DESCRIPTION_ATTR, cleaned);
			}
		}
		return clean;
	}

	/**
	 * Implemented by the subclass to return the output to which upload data is
	 * to be sent.
	 * 
	 * @param attributes
	 *            the non-null attributes map
	 * @param fileName
	 *            the (possibly uniquified) file name
	 * @return output stream to which the data is to be written
	 * @throws IOException
	 */
	protected abstract OutputStream getOutputStream(
			Map<String, String> attributes, String fileName) throws IOException;

	/**
	 * Get the SCN configured by the <em>wt.support.scn</em> property
	 * 
	 * @return the SCN
	 */
	public static String getSCN() {
		return MBeanUtilities.getProperties().getProperty(SCN_PROP_NAME);
	}

	/**
	 * Create an attribute map that already contains:
	 * <ul>
	 * <li>an <em>SCN</em> string attribute when {@link #getSCN()} is not null;
	 * <li>a <em>CallNumber</em> attribute that is the given call number;
	 * <li>a <em>Description</em> string attribute when the given description is
	 * not null;
	 * </ul>
	 * 
	 * @param callNumber
	 *            support number of incident to which the request is directed
	 * @param description
	 *            brief description of the upload's contents
	 * @return attributes map having the given entries
	 */
	public static Map<String, String> createAttributes(final long callNumber,
			final String description) {
		final Map<String, String> attributes = MBeanUtilities.newHashMap(6,
				0.75f);

		// SCN is omitted rather than stored as null when the property is unset. cleanupAttributes
		// later enforces it only if a call number is present.
		String scn = getSCN();
		if (scn != null) {
			attributes.put(SCN_NUMBER_ATTR, scn);
		}

		// Stored as plain digits. The "C" prefix that cleanupAttributes accepts is never added
		// here.
		attributes.put(CALL_NUMBER_ATTR, String.valueOf(callNumber));

		if (description != null)
			attributes.put(DESCRIPTION_ATTR, description);

		return attributes;
	}

	/**
	 * Send the given file using the file name's base name as the file name for
	 * the client's use.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the file
	 *            that is native to the caller; may be null
	 * @param file
	 *            contents of file to post
	 * @throws IOException
	 */
	public void sendFile(Map<String, String> attributes, File file)
			throws IOException {
		sendFile(attributes, file, file.getName());
	}

	/**
	 * Send the given file using the file name's base name as the file name for
	 * the client's use.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the file
	 *            that is native to the caller; may be null
	 * @param file
	 *            contents of file to post
	 * @param doCompression
	 *            if false, then compression is <em>not</em> performed
	 * @throws IOException
	 */
	public void sendFile(Map<String, String> attributes, File file,
			boolean doCompression) throws IOException {
		sendFile(attributes, file, file.getName(), doCompression);
	}

	/**
	 * A list of all file name extensions to which we will not apply any
	 * zipping/gzipping upon transport/delivery, i.e. formats that are already
	 * compressed.
	 */
	private static final String[] DO_NOT_COMPRESS_EXTENSIONS = { ".zip", ".jar", ".gz" };

	/**
	 * Whether the given fileName should have compression applied.
	 * 
	 * @param fileName
	 *            name of the file being checked
	 * @return true when the file *should be* compressed, else false
	 */
	private static boolean shouldCompress(final String fileName) {
		for (String doNotCompress : DO_NOT_COMPRESS_EXTENSIONS) {
			if (fileName.endsWith(doNotCompress)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Send the given file using the given clientFilename as the file name for
	 * the client's use.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the file
	 *            that is native to the caller; may be null
	 * @param file
	 *            contents of file to post
	 * @param clientFilename
	 *            name of file as given to the client
	 * @throws IOException
	 */
	public void sendFile(Map<String, String> attributes, File file,
			String clientFilename) throws IOException {
		sendFile(attributes, file, clientFilename, true);
	}
	
	/**
	 * Send the given file using the given clientFilename as the file name for
	 * the client's use.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the file
	 *            that is native to the caller; may be null
	 * @param file
	 *            contents of file to post
	 * @param clientFilename
	 *            name of file as given to the client
	 * @param doCompression
	 *            if false, then compression is <em>not</em> performed
	 * @throws IOException
	 */
	public void sendFile(Map<String, String> attributes, File file,
			String clientFilename, boolean doCompression) throws IOException {
		// Directories are always zipped recursively with no filter, and doCompression is ignored.
		if (file.isDirectory()) {
			sendDir(attributes, file, clientFilename, true, null);
			return;
		}
		// Thrown without a message, both for a missing file and for an unreadable one.
		if (!file.canRead()) {
			throw new FileNotFoundException();
		}

		// work on a sanitized copy of the attributes; empty when none given
		String fileName = file.getName();
		attributes = cleanupAttributes(attributes);
		if (clientFilename == null)
			clientFilename = fileName;

		// Files strictly smaller than 4,294,967,296 bytes are sent as a ZIP. At or above that size
		// a single gzip stream is used instead.
		final boolean useZip = file.length() < FOUR_GB;
		final String targetFilename;
		if (doCompression) {
			// The skip check uses the local file's name, not clientFilename. The target name must
			// be fixed here because Filename is read when the output stream is opened.
			doCompression = shouldCompress(fileName);
			if (!doCompression) {
				targetFilename = clientFilename;
			} else if (useZip) {
				targetFilename = clientFilename + ".zip";
			} else {
				targetFilename = clientFilename + ".gz";
			}
		} else {
			targetFilename = clientFilename;
		}

		// Must precede getOutputStream, which uniquifies the Filename attribute set here.
		setFileAttributes(attributes, file, targetFilename);

		try (
				// get stream to write file data
				OutputStream out = getOutputStream(attributes);) {

			// Closing the outer stream at the end of the try block is what tells the subclass the
			// upload is complete.
			if (!doCompression) {
				outputFile(file, out, null);
			} else if (useZip) {
				try (
						// create ZIP output stream and add file as a single
						// entry named after the client file name
						ZipOutputStream zipOut = new ZipOutputStream(out);) {
					// set zip comment to the description, else use the file
					// path
					String comment = attributes.get(DESCRIPTION_ATTR);
					if (comment != null) {
						zipOut.setComment(comment);
					}
					// The entry uses clientFilename without the ".zip" suffix, so extracting it
					// restores the client-facing name.
					addZipEntry(zipOut, file, clientFilename, null);
				}
			} else {
				// just gzip out the stream
				try (
						// "wrap out"
						OutputStream gzipOut = new GZIPOutputStream(out, 8192);) {
					// Closing gzipOut writes the gzip trailer before the underlying stream is
					// closed.
					outputFile(file, gzipOut, null);
				}
			}
		}
	}

	/**
	 * Get a stream on the given file path using the file name as the file name
	 * for the client's use.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the file
	 *            that is native to the caller; may be null
	 * @param filePath
	 *            contents of file to post
	 * @throws IOException
	 */
	public void sendFile(Map<String, String> attributes, String filePath)
			throws IOException {
		sendFile(attributes, filePath, null);
	}

	/**
	 * Get a stream on the given file path using the given clientFilename as the
	 * file name for the client's use.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the file
	 *            that is native to the caller; may be null
	 * @param filePath
	 *            contents of file to post
	 * @param clientFilename
	 *            name of file as given to the client
	 * @throws IOException
	 */
	public void sendFile(Map<String, String> attributes, String filePath,
			String clientFilename) throws IOException {
		// Any file path string is routed through URL handling, so no directory or size checks
		// apply on this path.
		sendURL(attributes, MBeanUtilities.getAppropriateURL(filePath),
				clientFilename);
	}

	/**
	 * Get an InputStream on the given URL's contents using the file name
	 * derived from where the URL points. The Description is set to the given
	 * path if it hasn't been set.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the file
	 *            that is native to the caller; may be null
	 * @param url
	 *            contents to post
	 * @throws IOException
	 */
	public void sendURL(Map<String, String> attributes, URL url)
			throws IOException {
		sendURL(attributes, url, null);
	}

	/**
	 * Configure an InputStream on the given URL's contents under the file name
	 * derived from the given clientFilename. If the clientFilename is null,
	 * then the inputstream's file name is derived from where the URL points.
	 * The Description is set to the given path if it hasn't already been set.
	 * <p>
	 * Contents are gzipped unless the file name ends in .zip, .jar or .gz.
	 * </p>
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the file
	 *            that is native to the caller; may be null
	 * @param url
	 *            contents of file to post
	 * @param clientFilename
	 *            name of file as given to the client
	 * @throws IOException
	 */
	public void sendURL(Map<String, String> attributes, URL url,
			String clientFilename) throws IOException {
		// work on a sanitized copy of the attributes; empty when none given
		attributes = cleanupAttributes(attributes);
		// The full URL string serves as FilePath and as the default Description.
		String path = url.toString();
		attributes.put(FILE_PATH_ATTR, path);
		if (attributes.get(DESCRIPTION_ATTR) == null)
			attributes.put(DESCRIPTION_ATTR, path);
		int lastSlash = path.lastIndexOf('/');
		// For example, ".../logs/app.log" gives "app.log". A URL ending in '/' gives an empty
		// name.
		String clientName = (clientFilename != null) ? clientFilename
				: (lastSlash >= 0) ? path.substring(lastSlash + 1) : path;
		// do not append ".gz" to the file name UNLESS we will gzip it
		final boolean doCompression = shouldCompress(clientName);
		if (doCompression) {
			clientName += ".gz";
		}
		attributes.put(FILE_NAME_ATTR, clientName);
		// get the stream to transport, then get the stream to compress the
		// contents, then get the stream
		// to which stuff is sent
		try (
				// streams to be closed in order: output to dest, input from
				// original
				InputStream in = MBeanUtilities.getInputStream(url);
				OutputStream out = getOutputStream(attributes);
				// "wrap" output to apply compression, except when it's already
				// compressed
				OutputStream gzipOut = doCompression ? new GZIPOutputStream(
						out, 8192) : out;) {
			// The resources close in reverse order. gzipOut finishes the trailer first, then the
			// destination closes, then the input.
			int byteCount = -1;
			byte[] buffer = new byte[8192];
			while ((byteCount = in.read(buffer)) != -1) {
				gzipOut.write(buffer, 0, byteCount);
			}
		}
	}

	/**
	 * Send the given directory using the directory name as the ZIP filename.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the
	 *            directory that is native to the caller; may be null
	 * @param dir
	 *            contents of directory to post
	 * @throws IOException
	 */
	public void sendDir(Map<String, String> attributes, File dir)
			throws IOException {
		// Sends the whole tree, named after the directory with ".zip" appended.
		sendDir(attributes, dir, dir.getName(), true, null);
	}

	/**
	 * Send files that match the given filter under the given directory using
	 * the given client fileName as the file name for the client's use.
	 * 
	 * @param attributes
	 *            a map of name/value string attributes that describe the
	 *            directory that is native to the caller; may be null
	 * @param dir
	 *            contents of directory to post
	 * @param clientFilename
	 *            base name of the ZIP file as given to the client; ".zip" is
	 *            appended
	 * @param recursive
	 *            if true, then recursively traverse files below the initial
	 *            directory
	 * @param filter
	 *            file filter used; pass null to accept matching everything
	 * @throws IOException
	 */
	public void sendDir(Map<String, String> attributes, File dir,
			String clientFilename, boolean recursive, FileFilter filter)
			throws IOException {
		// Only existence is checked. A plain file passed here is not rejected at this point.
		if (!dir.exists()) {
			throw new FileNotFoundException();
		}
		// work on a sanitized copy of the attributes; empty when none given
		attributes = cleanupAttributes(attributes);
		if (clientFilename == null)
			clientFilename = dir.getName();
		// Directories are always zipped, so the ".zip" suffix is unconditional.
		setFileAttributes(attributes, dir, clientFilename + ".zip");
		String path = dir.getPath();
		int pathLen = path.length();
		// The prefix covers the directory path plus one separator. For "/a/b" (4 chars) it is 5,
		// so "/a/b/c/d.txt" becomes the entry "c/d.txt".
		int namePrefixLen = path.endsWith(File.separator) ? pathLen : pathLen + 1;
		// Collected before the output stream is opened, so listing happens before anything is
		// sent.
		Collection<File> filesToTransport = getMatchingFiles(dir, recursive,
				filter);

		try (
				// get stream to write file data
				OutputStream out = getOutputStream(attributes);
				ZipOutputStream zipOut = new ZipOutputStream(out);) {
			// set zip comment to the description, else use the file path
			String comment = attributes.get(DESCRIPTION_ATTR);
			if (comment != null) {
				zipOut.setComment(comment);
			}
			// One buffer is shared across all entries to avoid a new allocation per file.
			byte[] buffer = new byte[8192];
			for (File file : filesToTransport) {
				String path2 = file.getPath();
				// Entry names use '/' whatever the platform separator in File.getPath().
				String zipEntryName = path2.substring(namePrefixLen).replace(
						File.separatorChar, '/');
				addZipEntry(zipOut, file, zipEntryName, buffer);
			}
		}
	}

	/**
	 * Set <em>Filename</em> and <em>FilePath</em> attributes in the given
	 * attributes map, then insert the <em>Description</em> attribute if it
	 * hadn't already been set. The values of the <em>FilePath</em> and
	 * <em>Description</em> attributes are both file.getAbsolutePath().
	 * 
	 * @param attributes
	 *            attribute name/value pairs to augment with the defaulted
	 *            attributes
	 * @param file
	 *            file from which the path information is acquired
	 * @param fileName
	 *            name of the file that will be set into the FILE_NAME_ATTR
	 *            attribute
	 */
	private static void setFileAttributes(Map<String, String> attributes,
			File file, String fileName) {
		// Filename is set unconditionally and overrides any caller-supplied value.
		attributes.put(FILE_NAME_ATTR, fileName);
		String path = file.getAbsolutePath();
		attributes.put(FILE_PATH_ATTR, path);
		// Only a missing or nulled Description is replaced, so a caller's description is
		// preserved.
		if (attributes.get(DESCRIPTION_ATTR) == null)
			attributes.put(DESCRIPTION_ATTR, path);
	}

	/**
	 * Get the file name to be given to the client, applying any uniquification
	 * desired.
	 * 
	 * @see #getUniquifiedFileName(String)
	 * @param attributes
	 *            attribute map from which to acquire <em>FILE_NAME_ATTR</em>
	 *            attribute value
	 * @return uniquified file name
	 */
	private static String getUniquifiedFileName(Map<String, String> attributes) {
		// The flag is consumed only when present. Removal happens even when its value is not
		// "true", so the subclass never sees it.
		final String fileName = attributes.get(FILE_NAME_ATTR);
		// explicitly ask that the file name *not* be uniquified?
		if (attributes.containsKey(ASSERT_UNIQUE_FILE_NAME_ATTR)
				&& "true".equals(attributes.remove(ASSERT_UNIQUE_FILE_NAME_ATTR))) {
			return fileName;
		}
		return getUniquifiedFileName(fileName);
	}

	/**
	 * Get a uniquified file name, that is, a file name based on given file name
	 * but which has &quot;-<em>ident</em>&quot; inserted before the first '.'.
	 * If no '.' is found then it is appended to the end of the file name.
	 * <em>ident</em> is the value of
	 * <a href="#getUniquifyingString()"><code>getUniquifyingString()</code></a>.
	 * 
	 * @param fileName
	 *            file name to uniquify; may be null
	 * @return null if the given file name is null, or the given file name with
	 *         the uniquification inserted
	 */
	public static String getUniquifiedFileName(final String fileName) {
		if (fileName == null) {
			return null;
		}
		// For example, "report.tar.gz" becomes "report-<ident>.tar.gz" and "log" becomes
		// "log-<ident>". The insertion point is the first '.', not the last.
		final int dot = fileName.indexOf('.');
		int insertAt = dot;
		if (insertAt < 0) {
			insertAt = fileName.length();
		}
		String newFileName = fileName.substring(0, insertAt) + '-'
				+ getUniquifyingString();
		if (dot >= 0) {
			newFileName += fileName.substring(insertAt);
		}
		return newFileName;
	}

	/* sync object for managing the uniquification of strings */
	private final static Object uniquifiedStringLock = new Object();

	/* last time formatted (down to MINUTES) to synchronize runtime variables */
	private static String lastFormattedTime = null;

	/* ordinal, starting at 1, of strings generated within the same minute */
	private static int lastCounter = 0;

	/**
	 * Get a uniquifying string that is formatted as follows (separated by '-'):
	 * <blockquote> <em>hostname-jvmid-date</em> </blockquote>
	 * <ul>
	 * <li><em>hostname</em> is the value of
	 * {@link JvmIdUtils#getJvmHost()};</li>
	 * <li><em>jvmid</em> is the value of
	 * {@link JvmIdUtils#getJvmId()};</li>
	 * <li><em>date</em> is <code>yyMMddHHmm</code> where:
	 * <ul>
	 * <li><em>yy</em> is a two-digit year</li>
	 * <li><em>MM</em> is a two-digit month</li>
	 * <li><em>dd</em> is a two-digit day-of-month</li>
	 * <li><em>HH</em> is a two-digit hour-of-day</li>
	 * <li><em>mm</em> is a two-digit minute</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * If this method is called more than once per minute within this JVM, a
	 * counter-based ordinal suffix &quot;-2&quot;, &quot;-3&quot;, etc. is
	 * appended.
	 * 
	 * @return the uniquifying string
	 */
	private static String getUniquifyingString() {
		final Date now = new Date();
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		// Formatting happens outside the lock.
		String formattedTime = new SimpleDateFormat("yyMMddHHmm").format(now);
		int ordinal;
		// The counter is keyed on the minute string. The first call in a new minute resets it to
		// 1, and the lock keeps concurrent calls from sharing an ordinal.
		synchronized (uniquifiedStringLock) {
			if (formattedTime.equals(lastFormattedTime)) {
				ordinal = ++lastCounter;
			} else {
				ordinal = lastCounter = 1;
				lastFormattedTime = formattedTime;
			}
		}
		String v = JvmIdUtils.getJvmHost() + '-' + JvmIdUtils.getJvmId() + '-'
				+ formattedTime;
		// The first name in a minute gets no suffix. The second gets "-2", the third "-3".
		if (ordinal > 1) {
			v += "-" + ordinal;
		}
		return v;
	}

	/**
	 * Get a list of all the files that match the given FileFilter, going into
	 * subdirectories if this is specified.
	 * 
	 * @param dir
	 *            the directory to start searching matching files
	 * @param recursive
	 *            whether to search through subdirectories
	 * @param filter
	 *            the filter to check all files; pass null to accept everything
	 * @return the list of matching files
	 */
	private static Collection<File> getMatchingFiles(File dir,
			boolean recursive, FileFilter filter) {
		// The filter also applies to subdirectories, so a directory it rejects is never descended
		// into.
		File[] files = dir.listFiles(filter);
		if (files == null) {
			return new ArrayList<>();
		}
		Collection<File> matchingFiles = new ArrayList<>(files.length);
		for (File file : files) {
			if (!file.isDirectory()) {
				matchingFiles.add(file);
			} else if (recursive) {
				// Depth-first. A subdirectory's files are added at its position in the listing.
				matchingFiles.addAll(getMatchingFiles(file, recursive, filter));
			}
		}
		return matchingFiles;
	}

	/**
	 * Put the given file into the given ZIP stream at the preferred path, set
	 * the ZipEntry's comment attribute to the file's absolute path.
	 * 
	 * @param zipOut
	 *            destination of zipped file contents
	 * @param file
	 *            file to be added
	 * @param zipEntryPath
	 *            preferred path of ZIP entry
	 * @param buffer
	 *            scratch buffer to use to speed up transfer of file contents
	 *            into ZIP stream; pass null to allocate internally for this
	 *            operation
	 * @throws IOException
	 */
	private static void addZipEntry(ZipOutputStream zipOut, File file,
			String zipEntryPath, byte[] buffer) throws IOException {
		ZipEntry entry = new ZipEntry(zipEntryPath);
		// Each entry's comment records the file's absolute path on the sending host.
		entry.setComment(file.getAbsolutePath());
		// The entry keeps the file's modification time rather than the time of zipping.
		entry.setTime(file.lastModified());
		zipOut.putNextEntry(entry);
		outputFile(file, zipOut, buffer);
		zipOut.closeEntry();
	}

	/**
	 * Write given source file contents out to the given destination output.
	 * 
	 * @param src
	 *            source file to be sent
	 * @param dest
	 *            destination of file data
	 * @param buffer
	 *            scratch buffer for writing; pass null to allocate internally
	 * @throws IOException
	 */
	private static void outputFile(File src, OutputStream dest, byte[] buffer)
			throws IOException {
		// The destination is never closed here. The caller owns it, which lets ZIP entries be
		// closed separately.
		if (buffer == null) {
			buffer = new byte[8192];
		}
		try (InputStream in = new FileInputStream(src)) {
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1)
				dest.write(buffer, 0, bytesRead);
		}
	}
}
