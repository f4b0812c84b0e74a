package wt.log4j.jmx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.Layout;
import org.apache.log4j.PreFormattingLayout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.CustomRendererSupport;
import wt.jmx.core.MBeanUtilities;
import wt.util.ThrowableUtils;

/**
 * Tab Separated Value Layout<br/>
 *
 * Formats the LoggingEvent fields (and attributes if the message is a DynamicMBean) tab separated (TSV)<br/>
 * Can output a TSV header file holding the column (key) names.<br/>
 *
 * Notes: If the logged message is not a DynamicMBean, the message is simply placed in the "LE.Message" column.<br/>
 * The header file is only rewritten when a new column (key) is encountered; otherwise it is periodically touched.<br/>
 */
public class TSVLayout extends Layout implements PreFormattingLayout {

	/**
	 * With the 32-entry capacity used for the column map, this resizes after 12 entries (32 *
	 * 0.375). It trades memory for shorter hash chains.
	 */
	private static final float FAST_MAP_LOAD_FACTOR = 0.375f;	// i.e. a medium fast load factor

	/**
	 * The getHeaderFile and setHeaderFile methods provide access to where the header file is output to.<br/>
	 * @param headerFile The name of the header file where column (key) names will be output.<br/>
	 * If a header file is configured, the column (key) names will be written to the file (filename) specified here.<br/>
	 */
	public final synchronized String getHeaderFile() { File headerFile = this.headerFile; return (headerFile != null) ? headerFile.toString() : null; }
	public final synchronized void setHeaderFile(String headerFile) {
		// A null result from cleanupString leaves no header file, so nothing is read, written or
		// touched.
		headerFile = MBeanUtilities.cleanupString(headerFile, null); this.headerFile = (headerFile != null) ? new File(headerFile) : null;
	}

	/**
	 * {@link #getHeaderFileEncoding()} and {@link #setHeaderFileEncoding(String)} accessor/mutator methods.
	 * @param headerFileEncoding The character encoding used to write the header file in.<br/>
	 * Defaults to the underlying platform encoding if not set.<br/>
	 * Example: headerFileEncoding=UTF-8
	 */
	public final synchronized String getHeaderFileEncoding() { return headerFileEncodingCharset.name(); }
	public final synchronized void setHeaderFileEncoding(String headerFileEncoding) {
		// This only takes effect from the next activateOptions on, which copies it together with
		// the header file.
		headerFileEncodingCharset = Charset.forName(MBeanUtilities.cleanupString(headerFileEncoding, null));
	}

	/**
	 * {@link #getDateFormat()} and {@link #setDateFormat(String)} accessor/mutator methods.
	 * @param dateFormatStr The SimpleDateFormat pattern used to print Date items; if null, dates are printed as numeric long values.<br/>
	 * Example: dateFormat=yyyy/MM/dd HH:mm:ss.SSS
	 */
	public final String getDateFormat() { final SimpleDateFormat dateFormat = getSimpleDateFormat(); return (dateFormat != null) ? dateFormat.toPattern() : null; }
	/**
	 * The volatile field is read once, so a concurrent setDateFormat(null) cannot slip in between
	 * the check and get().
	 */
	private SimpleDateFormat getSimpleDateFormat() { final ThreadLocal<SimpleDateFormat> dateFormat = this.dateFormat; return (dateFormat != null) ? dateFormat.get() : null; }
	public final void setDateFormat(final String dateFormatStr) {
		if (dateFormatStr != null) {
			// SimpleDateFormat is not thread safe, so this instance is only a template and each
			// thread formats with its own clone.
			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatStr);
			TimeZone timeZone = WTContextAccessor.instance.getDefaultTimeZone();
			// The zone is set before any clone is taken, so every per-thread copy inherits it.
			if (timeZone != null) simpleDateFormat.setTimeZone(timeZone);	// optional (safe if reflection fails)
			dateFormat = new ThreadLocal<SimpleDateFormat>() {
				@Override protected final SimpleDateFormat initialValue() { return (SimpleDateFormat)simpleDateFormat.clone(); }
			};
		} else {
			dateFormat = null;
		}
	}
	/**
	 * Looks up the static wt.util.WTContext.getDefaultTimeZone once by reflection. When that class
	 * or method cannot be found, every call returns null and formats keep their default zone.
	 */
	private static final class WTContextAccessor {
		static final WTContextAccessor instance = new WTContextAccessor();
		private final Method getDefaultTimeZoneMethod;
		private WTContextAccessor() {
			Method getDefaultTimeZoneMethod;
			try {
				getDefaultTimeZoneMethod = Class.forName("wt.util.WTContext").getMethod("getDefaultTimeZone");
			} catch (VirtualMachineError vme) {
				throw vme;
			} catch (Throwable t) {
				getDefaultTimeZoneMethod = null;
			}
			this.getDefaultTimeZoneMethod = getDefaultTimeZoneMethod;
		}
		TimeZone getDefaultTimeZone() {
			if (getDefaultTimeZoneMethod != null) {
				try {
					// The method is static, so no receiver is passed.
					return (TimeZone)getDefaultTimeZoneMethod.invoke(null);
				} catch (Throwable t) {
					// Apart from what this helper rethrows, a failed call yields null and
					// setDateFormat still goes ahead without a zone.
					ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * {@link #isAllowOnlyExistingColumns()} and {@link #setAllowOnlyExistingColumns(boolean)} accessor/mutator methods.
	 * @param allowOnlyExistingColumns If the file has been pre-filled with column (key) names and this property is set true,
	 * any extra columns (keys) that weren't in the original file will be ignored and not added to the file.<br/>
	 * This may cause information to be missing in the log statements but helps avoid the file getting unduly large.<br/>
	 */
	public final synchronized boolean isAllowOnlyExistingColumns() { return allowOnlyExistingColumns; }
	public final synchronized void setAllowOnlyExistingColumns(boolean allowOnlyExistingColumns) { this.allowOnlyExistingColumns = allowOnlyExistingColumns; }

	/**
	 * {@link #isIncludeNDC()} and {@link #setIncludeNDC(boolean)} accessor/mutator methods.
	 * @param includeNDC If ''true'', the NDC value will be included as a column, otherwise not included.
	 */
	public final synchronized boolean isIncludeNDC() { return includeNDC; }
	public final synchronized void setIncludeNDC(boolean includeNDC) { this.includeNDC = includeNDC; }

	/**
	 * {@link #isIncludeMDC()} and {@link #setIncludeMDC(boolean)} accessor/mutator methods. <br/>
	 * @param includeMDC If ''false'', no time will be spent dealing with the MDC.<br/>
	 */
	public final synchronized boolean isIncludeMDC() { return includeMDC; }
	public final synchronized void setIncludeMDC(boolean includeMDC) { this.includeMDC = includeMDC; }

	/**
	 * {@link #getMDCItemsToInclude()} and {@link #setMDCItemsToInclude(String)} accessor/mutator methods.
	 * @param mdcItemsToInclude A comma separated list of MDC keys to be included.<br/>
	 * If left unspecified, all MDC entries of each logging event are included.<br/>
	 */
	public final synchronized String getMDCItemsToInclude() { final String[] mdcItemsToInclude = this.mdcItemsToInclude; return (mdcItemsToInclude != null) ? MBeanUtilities.getStringArrayAsString(mdcItemsToInclude) : null; }
	public final synchronized void setMDCItemsToInclude(String mdcItemsToInclude) { this.mdcItemsToInclude = MBeanUtilities.getStringArrayFromString(mdcItemsToInclude, null); }

	/**
	 * {@link #getDynamicMBeanAttrsToInclude()} and {@link #setDynamicMBeanAttrsToInclude(String)} accessor/mutator methods.
	 * @param dynamicMBeanAttrsToInclude A comma separated list of dynamic MBean attrs to include.<br/>
	 */
	public final String getDynamicMBeanAttrsToInclude() { final String[] dynamicMBeanAttrsToInclude = this.dynamicMBeanAttrsToInclude; return (dynamicMBeanAttrsToInclude != null) ? MBeanUtilities.getStringArrayAsString(dynamicMBeanAttrsToInclude) : null; }
	public final void setDynamicMBeanAttrsToInclude(String dynamicMBeanAttrsToInclude) { this.dynamicMBeanAttrsToInclude = MBeanUtilities.getStringArrayFromString(dynamicMBeanAttrsToInclude, null); }

	/**
	 * {@link #getItemsToExclude()} and {@link #setItemsToExclude(String)} accessor/mutator methods.
	 * @param itemsToExclude A comma separated list of TSV items that should be excluded from the log file.<br/>
	 */
	public final synchronized String getItemsToExclude() { return itemsToExclude; }
	public final synchronized void setItemsToExclude(final String itemsToExclude) {
		this.itemsToExcludeSet = MBeanUtilities.getStringSetFromString(itemsToExclude, FAST_MAP_LOAD_FACTOR); this.itemsToExclude = itemsToExclude;
	}

	/**
	 * {@link #getItemsToCollectionExpand()} and {@link #setItemsToCollectionExpand(String)} accessor/mutator methods.<br/>
	 * @param itemsToCollectionExpand The comma separated list of items that should be expanded if they are composite or collection data.<br/>
	 */
	public final String getItemsToCollectionExpand() { return itemsToCollectionExpand; }
	public final synchronized void setItemsToCollectionExpand(String itemsToCollectionExpand) {
		this.itemsToCollectionExpandSet = MBeanUtilities.getStringSetFromString(itemsToCollectionExpand, FAST_MAP_LOAD_FACTOR); this.itemsToCollectionExpand = itemsToCollectionExpand;
	}

	/**
	 * {@link #getRendererMap()} and {@link #setRendererMap(String)} accessor/mutator methods.
	 * @param rendererMap The rendererMap is a mapping of items to specific renderer implementations which can be used to customise the output formatting of an item.<br/>
	 */
	public final String getRendererMap() { return customRendererSupport.getRendererMap(); }
	public final void setRendererMap(String rendererMap) { customRendererSupport.setRendererMap(rendererMap); }

	/**
	 * {@link #getInitialHeaders()} and {@link #setInitialHeaders(String)} accessor/mutator methods.
	 *
	 * @return The initial tab separated headers which are used (and written to the header file) at activation
	 * when no header file could be read.
	 */
	public final synchronized String getInitialHeaders() { return initialHeaders; }
	public final synchronized void setInitialHeaders(String headers) { initialHeaders = MBeanUtilities.cleanupString(headers, null); }

	/**
	 * Initialise the Layout options
	 */
	public synchronized void activateOptions() {
		// Header file and encoding are snapshotted here. Later setters have no effect on reading,
		// writing or touching until the next activation.
		activatedHeaderFileInfo = new FileInfo(headerFile, headerFileEncodingCharset);
		try {
			// A readable header file takes precedence and replaces the current columns, and
			// initialHeaders are then ignored.
			if (readHeaderFile()) return;
		} catch (IOException ioex) {
			LogLog.error("Failed to read header file", ioex);
		}
		// Initial headers are applied only when no columns are known, so a failed read after an
		// earlier activation keeps the existing columns.
		if (itemNameToColumnMap.isEmpty()) {
			String initialHeaders = this.initialHeaders;
			if (initialHeaders != null) {
				resetItemNameToColumnMap(initialHeaders);
				if (!itemNameToColumnMap.isEmpty()) outputHeaderFileNoThrows();		// write the initial headers to the header file
			}
		}
	}

	/**
	 * The column index is the position in the line: "A\tB\tC" gives A=0, B=1, C=2 and
	 * nextColumn=3. A repeated name keeps only its last index, which leaves the earlier column
	 * without a name and always empty.
	 */
	private void resetItemNameToColumnMap(String headersLine) {
		String[] headerNames = splitHeaderLine(headersLine);
		itemNameToColumnMap.clear(); nextColumn = 0;
		for (; nextColumn < headerNames.length; nextColumn++) {
			itemNameToColumnMap.put(headerNames[nextColumn], nextColumn);
		}
	}

	/**
	 * Get the ContentType for this layout
	 * @return The ContentType<br/>
	 */
	public String getContentType() { return "text/tab-separated-values"; }

	/**
	 * @return false
	 */
	@Override
	public final boolean ignoresThrowable() { return false; }

	/**
	 * Return a TSV based string of the given logging event
	 * @param event The event to be formatted
	 * @return A TSV string
	 */
	@Override
	public final String format(LoggingEvent event) {
		// If preFormat ran on this thread, its string is reused, so the event is not formatted
		// again and its columns are not re-added.
		String lastEventString = preFormatData.get();
		if (lastEventString != null) return lastEventString;
		return internalFormat(event);
	}
	/**
	 * Must be paired with clearPreFormat on the same thread, otherwise every later format call on
	 * that thread returns this stale string.
	 */
	public final void preFormat(LoggingEvent event) { preFormatData.set(internalFormat(event)); }
	public final void clearPreFormat(LoggingEvent ev) { preFormatData.remove(); }
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String internalFormat(LoggingEvent event) {
		Object eventMessage = event.getMessage();
		// This runs before the lock is taken and reads only volatile settings.
		AttributeList alist = getAttributeList(eventMessage);
		List<Object> items;
		synchronized (this) {
			// Pre-filled with nulls so known columns can be set by index. Columns this event lacks
			// print as empty fields.
			items = new ArrayList<Object>(Math.max(nextColumn, 10));
			for (int i = 0; i < nextColumn; i++) items.add(null);
			boolean extraHeadeditemsPresent = false;
			long timeStamp = event.getTimeStamp();
			// The order of these calls fixes the column order of a fresh header.
			extraHeadeditemsPresent |= addItem(items, "LE.Timestamp", timeStamp);
			extraHeadeditemsPresent |= addItem(items, "LE.LoggerName", event.getLoggerName());
			extraHeadeditemsPresent |= addItem(items, "LE.Level", event.getLevel());
			extraHeadeditemsPresent |= addItem(items, "LE.ThreadName", event.getThreadName());
			if (includeNDC) extraHeadeditemsPresent |= addItem(items, "LE.NDC", event.getNDC());
			if (includeMDC) {
				String[] mdcItemsToInclude = this.mdcItemsToInclude;
				if (mdcItemsToInclude != null) {
					for (String key : mdcItemsToInclude) {
						// An MDC key such as user becomes the column LE.MDC(user), and a missing
						// value still claims the column.
						extraHeadeditemsPresent |= addItem(items, "LE.MDC(" + key + ')', event.getMDC(key));
					}
				} else {
					Map<?,?> mdcMap = event.getProperties();
					if (mdcMap != null && !mdcMap.isEmpty()) {
						for (Map.Entry<?,?> entry : mdcMap.entrySet()) {
							extraHeadeditemsPresent |= addItem(items, "LE.MDC(" + entry.getKey() + ')', entry.getValue());
						}
					}
				}
			}
			if (alist != null) {
				for (Attribute attr : (Iterable<Attribute>)(Iterable)alist) {
					extraHeadeditemsPresent |= addItem(items, attr.getName(), attr.getValue());
				}
			} else {
				extraHeadeditemsPresent |= addItem(items, "LE.Message", eventMessage);
			}
			// A new column rewrites the whole header file. Otherwise the file is touched at most
			// once per interval of event time, and because lastHeaderFileTouchTime starts at 0,
			// the first event without new columns touches it.
			if (extraHeadeditemsPresent) {
				outputHeaderFileNoThrows();
			} else if (timeStamp - lastHeaderFileTouchTime > HEADER_FILE_TOUCH_INTERVAL_MILLIS) {
				touchHeaderFile();
			}
		}
		// Formatting runs outside the lock, on this call's own list and this thread's date format.
		return getTSVString(items, getSimpleDateFormat());
	}

	/**
	 * Get the attributes as an AttributeList<br/>
	 * Overridable method to provide the attributes (keys/items/properties) for a logging event.<br/>
	 *
	 * @param msg The message to create attributes from.<br/>
	 * @return An AttributeList object, or null if no attributes could be obtained from the message
	 */
	protected AttributeList getAttributeList(Object msg) {
		AttributeList attrs = MBeanUtilities.getAttributeList(msg, dynamicMBeanAttrsToInclude);
		if (attrs == null) return null;
		return MBeanUtilities.expandCompositeAndCollectionData(attrs, itemsToCollectionExpandSet);
	}

	/**
	 * Place the rendered value in its column, adding a new column if needed and allowed.
	 * @return true if a new column was added
	 */
	private synchronized boolean addItem(List<Object> items, String name, Object value) {
		Set<String> itemsToExcludeSet = this.itemsToExcludeSet;
		// Excluded names never get a column. An excluded name already in the header keeps its
		// column but stays empty.
		if (itemsToExcludeSet != null && itemsToExcludeSet.contains(name)) return false;
		Integer column = itemNameToColumnMap.get(name);
		// Rendering happens even when the value is then dropped by allowOnlyExistingColumns.
		Object valueObj = customRendererSupport.renderItem(name, value);

		if (column != null) {
			items.set(column, valueObj); return false;
		} else if (allowOnlyExistingColumns) {
			return false;
		} else {
			// items holds exactly nextColumn entries here, so the append lands at index
			// nextColumn, matching the map entry.
			items.add(valueObj);
			itemNameToColumnMap.put(name, nextColumn);
			nextColumn++;
			return true;
		}
	}

	/**
	 * Helper method to touch the header file
	 */
	private synchronized void touchHeaderFile() {
		// This uses the wall clock, while the interval check in internalFormat uses event
		// timestamps.
		final long currentTimeMillis = System.currentTimeMillis();
		FileInfo activatedHeaderFileInfo = this.activatedHeaderFileInfo;
		if (activatedHeaderFileInfo != null) {
			File headerFile = activatedHeaderFileInfo.headerFile;
			if (headerFile != null) {
				try {
					// A false return or an exception is ignored. The touch time is still advanced,
					// so there is no retry until the next interval.
					headerFile.setLastModified(currentTimeMillis);
				} catch (Exception ex) {
					// ignore permission exceptions and the like
				}
			}
		}
		lastHeaderFileTouchTime = currentTimeMillis;
	}

	/**
	 * Read the header file
	 * @return True if the header file was read, false if not readable
	 * @throws IOException if there was a read failure
	 */
	private synchronized boolean readHeaderFile() throws IOException {
		final FileInfo activatedHeaderFileInfo = this.activatedHeaderFileInfo;
		if (activatedHeaderFileInfo == null) return false;
		File headerFile = activatedHeaderFileInfo.headerFile;
		if (headerFile == null) return false;
		// A missing or unreadable file returns false, so activateOptions falls back to
		// initialHeaders.
		if (!headerFile.exists() || !headerFile.canRead()) return false;
		String headersLine;
		try (FileInputStream fis = new FileInputStream(headerFile);
		     InputStreamReader isr = new InputStreamReader(fis, activatedHeaderFileInfo.headerFileEncodingCharset);
		     BufferedReader br = new BufferedReader(isr)) {
			// Only the first line holds headers, and an empty file yields null and counts as
			// unread.
			headersLine = br.readLine();
		}
		if (headersLine == null) return false;
		resetItemNameToColumnMap(headersLine);
		return true;
	}
	private void outputHeaderFileNoThrows() {
		try {
			outputHeaderFile();
		} catch (IOException ioex) {
			LogLog.error("Exception outputting TSV header file", ioex);
		}
	}
	private synchronized void outputHeaderFile() throws IOException {
		FileInfo activatedHeaderFileInfo = this.activatedHeaderFileInfo;
		if (activatedHeaderFileInfo == null) return;
		File headerFile = activatedHeaderFileInfo.headerFile;
		if (headerFile == null) return;
		// The header is rebuilt from the map by index. A slot with no name stays null and becomes
		// an empty field.
		List<Object> headers = new ArrayList<>(nextColumn);
		for (int i = 0; i < nextColumn; i++) headers.add(null);
		itemNameToColumnMap.forEach((itemName, columnIndex) -> {
			headers.set(columnIndex, itemName);
		});
		final String headersTSV = getTSVString(headers, null);
		// FileOutputStream truncates, so the file always holds just the current header line.
		try (FileOutputStream fos = new FileOutputStream(headerFile);
		     Writer writer = new OutputStreamWriter(fos, activatedHeaderFileInfo.headerFileEncodingCharset)) {
			writer.write(headersTSV);
		}
	}

	private String getTSVString(final Collection<?> items, final SimpleDateFormat dateFormat) {
		final char columnSeparator = getColumnSeparator();
		// Reserves about five chars per item: 40 items reserve 200, and anything under 26 items
		// gets 128.
		StringBuilder sb = new StringBuilder(Math.max(128, items.size()*5));
		boolean firstItem = true;
		for (Object item : items) {
			// The separator goes before every item but the first, and null items add nothing, so
			// [a, null, c] gives "a\t\tc" and columns stay aligned.
			if (firstItem) firstItem = false; else sb.append(columnSeparator);
			// Escaping keeps a value from ending the row or shifting columns.
			if (item != null) sb.append(escape(formatItem(item, dateFormat)));
		}
		return sb.append(LINE_SEP).toString();
	}
	/**
	 * Override escape and splitHeaderLine together with this, since both assume a tab.
	 */
	protected char getColumnSeparator() { return '\t'; }
	protected String escape(String value) { return value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' '); }
	protected String[] splitHeaderLine(String headerLineStr) {
		// String.split drops trailing empty fields, so "A\tB\t\t" gives [A, B]. trim then removes
		// padding around names.
		String[] items = headerLineStr.split("\t");
		for (int i = 0; i < items.length; i++) items[i] = items[i].trim();
		return items;
	}

	/**
	 * Format a single item as a string<br/>
	 * @param value The item to format.<br/>
	 * @param dateFormat The dateFormat to use for Date objects, or null if Date objects should be formatted
	 * as numeric long values.<br/>
	 * @return The formatted string.<br/>
	 */
	private static String formatItem(Object value, SimpleDateFormat dateFormat) {
		if (value instanceof Date) {
			final Date date = (Date)value;
			// Without a pattern a Date prints as epoch milliseconds, e.g. 1000 for one second past
			// the epoch.
			return (dateFormat != null) ? dateFormat.format(date) : Long.toString(date.getTime());
		} else {
			return AttributeListWrapper.defaultRenderObjectAsString(value, false, dateFormat);
		}
	}

	/**
	 * 60 * 60000 ms = 3,600,000 ms, which is one hour.
	 */
	private static final long HEADER_FILE_TOUCH_INTERVAL_MILLIS = 60L*60000L;

	private static final class FileInfo {
		final File headerFile;
		final Charset headerFileEncodingCharset;
		FileInfo(File headerFile, Charset headerFileEncodingCharset) { this.headerFile = headerFile; this.headerFileEncodingCharset = headerFileEncodingCharset; }
	}

	private final ThreadLocal<String> preFormatData = new ThreadLocal<String>();
	private final CustomRendererSupport customRendererSupport = new CustomRendererSupport(FAST_MAP_LOAD_FACTOR);
	private final Map<String, Integer> itemNameToColumnMap = new HashMap<String, Integer>(32, FAST_MAP_LOAD_FACTOR);
	/**
	 * Number of columns so far. Every index in itemNameToColumnMap is below it.
	 */
	private int nextColumn;
	private String initialHeaders;
	private File headerFile;
	private Charset headerFileEncodingCharset = Charset.defaultCharset();
	private FileInfo activatedHeaderFileInfo;

	private boolean allowOnlyExistingColumns;
	private boolean includeNDC;
	private boolean includeMDC;
	private String[] mdcItemsToInclude;
	private String itemsToExclude;

	private Set<String> itemsToExcludeSet;
	private long lastHeaderFileTouchTime;

	/**
	 * These volatile fields are read without the lock by format-time code and by unsynchronized
	 * accessors.
	 */
	private volatile ThreadLocal<SimpleDateFormat> dateFormat;
	private volatile String[] dynamicMBeanAttrsToInclude;
	private volatile String itemsToCollectionExpand;
	private volatile Set<String> itemsToCollectionExpandSet;
}
