package wt.jmx.core;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import wt.util.ThrowableUtils;

/**
 * Abstract class for general consumption providing access to and allowing
 * the rendering of a MBean attribute list as a string.
 */
public abstract class AttributeListWrapper implements AttributeListProvider {

	/**
	 * Used when no separator, or an empty one, is set; the value is a comma followed by a space.
	 */
	public static String getDefaultSeparator() { return DEFAULT_SEPARATOR_STRING; }

	/**
	 * Platform line separator, appended after each separator when multi-line format is on.
	 */
	private static final String lineSeparator = System.lineSeparator();

	/**
	 * Wraps a fixed list. With caching on, every call returns this same list instance.
	 */
	public static AttributeListWrapper newInstance(final AttributeList attributeList) {
		return new AttributeListWrapper() {
			@Override
			public final AttributeList computeAttributeList() { return attributeList; }
		};
	}

	/**
	 * With attributeNames, there is one attribute per name in array order. Names absent from the
	 * map get a null value, which the default rendering drops unless short format is on. Without
	 * names, all entries are taken in the map's iteration order.
	 */
	public static AttributeListWrapper newInstance(final Map<String,?> attrMap, final String[] attributeNames) {
		return new AttributeListWrapper() {
			@Override
			public final AttributeList computeAttributeList() {
				AttributeList attrList;
				if (attributeNames != null) {
					attrList = new AttributeList(attributeNames.length);
					for (String attrName : attributeNames) {
						attrList.add(new Attribute(attrName,attrMap.get(attrName)));
					}
				} else {
					attrList = new AttributeList(attrMap.size());
					attrMap.forEach((k,v) -> { attrList.add(new Attribute(k,v)); });
				}
				return attrList;
			}
		};
	}

	/**
	 * The bean is read once, here. Later calls return that snapshot whether or not caching is on.
	 */
	public static AttributeListWrapper newInstance(final DynamicMBean bean, final String[] attributeNames) {
		return newInstance(bean.getAttributes(attributeNames));
	}

	/**
	 * Reads every readable attribute on each compute. Any failure, such as a connection error or
	 * an unknown name, yields an empty list. With caching on, that empty list is kept until the
	 * caches are cleared.
	 */
	public static AttributeListWrapper newInstance(final MBeanServerConnection mbeanServer, final ObjectName objectName) {
		return new AttributeListWrapper() {
			@Override
			public final AttributeList computeAttributeList() {
				try {
					return mbeanServer.getAttributes(objectName
							,AttributeListWrapper.getNamesOfReadableAttributes(mbeanServer.getMBeanInfo(objectName)));
				} catch (Exception e) {
					return new AttributeList();
				}
			}
		};
	}


	/**
	 * Both toString() and callers go through here. A computed null is never kept, so it is
	 * recomputed on each call.
	 */
	@Override
	public final AttributeList getAttributeList() {
		if (caching) {
			AttributeList attributeList = cachedAttributeList;
			if (attributeList != null) {
				return attributeList;
			}
			attributeList = computeAttributeList();
			cachedAttributeList = attributeList;
			return attributeList;
		}
		return computeAttributeList();
	}

	/**
	 * Returns the attribute list.
	 *
	 * @return  the attribute list
	 */
	protected abstract AttributeList computeAttributeList();

	public final String getFormatString() { return formatString; }

	/**
	 * Sets a formatString. If the formatString is `null` (default) the string representation of
	 * the attribute list is a comma separated representation of the attributes of the attribute list.
	 * If the formatString is not `null` (after being trimmed), the string representation
	 * is generated using the formatString (as an argument to String.format()). The arguments to
	 * String.format are the values of the attributes in the attribute list in the order the attributes
	 * appear in the attribute list.
	 *
	 * @param formatString  the format string
	 */
	public final void setFormatString(String formatString) {
		// An empty result turns formatting off and falls back to the separator-based rendering.
		formatString = MBeanUtilities.cleanupString(formatString,null);
		this.formatString = formatString;
		// Only the string cache is dropped. The cached attribute list stays, so the new format
		// applies to the same values.
		this.cachedStringRep = null;
	}

	public final boolean isShortFormat() { return shortFormat; }

	/**
	 * Sets shortFormatFlag. If true, attribute names are left out of the string representation
	 * and attributes with null values are rendered as `-`. If false, attributes are rendered
	 * as name=value and attributes with null values are left out.
	 *
	 * @param shortFormat  short format flag
	 */
	public final void setShortFormat(boolean shortFormat) {
		this.shortFormat = shortFormat;
		this.cachedStringRep = null;
	}

	public final boolean isMultiLineFormat() { return multiLineFormat; }

	/**
	 * Sets multiLineFormatFlag. If set attribute value types that support multi line
	 * format, such as lists and maps etc, are rendered in multi line format.
	 * The default value is false.
	 *
	 * @param multiLineFormat  multi line format flag
	 */
	public final void setMultiLineFormat(boolean multiLineFormat) {
		this.multiLineFormat = multiLineFormat;
		this.cachedStringRep = null;
	}

	public final String getSeparator() { return separator; }

	/**
	 * Sets the string separator used between attributes in the default string rendering.
	 * The default separator is a comma followed by a space.
	 *
	 * @param separator  the string used to separate attribute values in the default representation
	 *                   of the attribute list
	 */
	public final void setSeparator(String separator) {
		// Null or empty becomes the default separator. Whitespace-only separators are kept as
		// given.
		this.separator = getActualSeparator(separator);
		this.cachedStringRep = null;
	}

	public final boolean isCaching() { return caching; }

	/**
	 * Sets the caching flag.
	 *
	 * @param caching  caching flag
	 */
	public final void setCaching(boolean caching) {
		// Turning caching off drops both caches so nothing stale is served later. Turning it on
		// computes nothing until the next read.
		this.caching = caching;
		if (!caching) {
			clearCaches();
		}
	}

	/**
	 * Clears the attribute list and string representation caches,
	 * in this order (if applicable).
	 */
	public final void clearCaches() {
		this.cachedAttributeList = null;
		this.cachedStringRep = null;
	}

	/**
	 * Clears the string representation cache if applicable.
	 */
	public final void clearStringRepCache() {
		this.cachedStringRep = null;
	}


	/**
	 * Returns the separator to use: the given one if it is not empty, otherwise the default separator.
	 *
	 * @param separator  the string to be used to separate the values
	 *
	 * @return  the separator
	 */
	public static String getActualSeparator(String separator) {
		// Example: null or "" gives ", ", while " | " is returned unchanged.
		return (separator == null || separator.length() <= 0) ? DEFAULT_SEPARATOR_STRING : separator;
	}

	/**
	 * Formats the wrapped attribute list using the specified {@link #getFormatString formatString}.
	 * If the formatString is `null`, calls {@link #renderAttributeListToString} and returns the
	 * result. See documentation for formatString.
	 *
	 * @return  the string representation of the wrapped attribute list
	 */
	@Override
	public String toString() {
		// A null rendering (null attribute list) is not kept, so it is recomputed on each call.
		if (caching) {
			String cachedStringRep = this.cachedStringRep;
			if (cachedStringRep != null) {
				return cachedStringRep;
			}
			cachedStringRep = computeStringRep();
			this.cachedStringRep = cachedStringRep;
			return cachedStringRep;
		}
		return computeStringRep();
	}

	/**
	 * Computes and returns the string representation of the attribute list.
	 *
	 * @return  the attribute list string representation
	 */
	protected String computeStringRep() {
		// Uses the cached list when caching is on, so setting changes re-render the same values.
		AttributeList attributeList = getAttributeList();
		String formatString = this.formatString;
		return (formatString != null)
				? formatAttributeList(attributeList)
				: renderAttributeListToString(attributeList);
	}

	/**
	 * Formats the passed attribute list using the formatString. The arguments to
	 * String.format are the values of the attributes in the attribute list in the order the attributes
	 * appear in the attribute list.
	 *
	 * @param attributeList  the attribute list to format
	 *
	 * @return  formatted string
	 *
	 * @see #getFormatString
	 */
	protected final String formatAttributeList(AttributeList attributeList) {
		// With a null list the format gets no arguments. Any specifier then makes Formatter throw
		// MissingFormatArgumentException.
		try (Formatter formatter = new Formatter()) {
			if (attributeList == null) {
				return formatter.format(formatString).toString();
			} else {
				// Values only, in list order. Example: [a=1, b=null] with "%s/%s" gives "1/null".
				Object[] args = new Object[attributeList.size()];
				int i = 0;
				for (Object attrObj : attributeList) {
					args[i++] = ((Attribute)attrObj).getValue();
				}
				return formatter.format(formatString,args).toString();
			}
		}
	}

	/**
	 * Renders the passed attribute list to a string, with attributes separated by the separator.
	 *
	 * @param attributeList  the attribute list to render
	 *
	 * @return  string representation of the passed attribute list
	 *
	 * @see #getSeparator()
	 */
	protected final String renderAttributeListToString(AttributeList attributeList) {
		// toString() therefore returns null for a null list.
		if (attributeList == null) { return null; }
		StringBuilder buf = new StringBuilder(32);
		String separator = this.separator;
		boolean multiLineFormat = this.multiLineFormat;
		boolean shortFormat = this.shortFormat;
		boolean first = true;

		for (Object attrObj : attributeList) {
			Attribute attr = (Attribute)attrObj;
			Object value = attr.getValue();
			// Long format drops null attributes entirely. Short format keeps them as "-" so each
			// value's position still matches the list.
			if (value == null && !shortFormat) { continue; }
			// The separator goes before every rendered item but the first. Example: a=1 and b=2 in
			// multi-line give "a=1, " then a newline, then "b=2".
			if (!first) {
				buf.append(separator);
				if (multiLineFormat) {
					buf.append(lineSeparator);
				}
			} else {
				first = false;
			}
			if (!shortFormat) {
				buf.append(attr.getName()).append('=');
			}
			if (value != null) {
				appendObjectAsString(buf, value, multiLineFormat,null);
			} else {
				buf.append('-');
			}
		}
		return buf.toString();
	}

	/**
	 * Default rendering behavior of an object as a string.
	 * Arrays and collection elements are bracketed by `[` and `]`, with elements separated by
	 * comma plus optional newline depending on the multiline format flag.
	 *
	 * @param obj  the object to render
	 *
	 * @return  string representation of the object using default rendering method
	 */
	public static String defaultRenderObjectAsString(Object obj) {
		return defaultRenderObjectAsString(obj,false);
	}

	/**
	 * Default rendering behavior of an object as a string.
	 * Arrays and collection elements are bracketed by `[` and `]`, with elements separated by
	 * comma plus optional newline depending on the multiline format flag.
	 *
	 * @param obj              the object to render
	 * @param multiLineFormat  multiline format flag
	 *
	 * @return  string representation of the object using default rendering method
	 */
	public static String defaultRenderObjectAsString(Object obj, boolean multiLineFormat) {
		return defaultRenderObjectAsString(obj,multiLineFormat,null);
	}

	/**
	 * Default rendering behavior of an object as a string.
	 * Arrays and collection elements are bracketed by `[` and `]`, with elements separated by
	 * comma plus optional newline depending on the multiline format flag.
	 *
	 * @param obj              the object to render
	 * @param multiLineFormat  multiline format flag
	 * @param dateFormat       date format
	 *
	 * @return  string representation of the object using default rendering method
	 */
	public static String defaultRenderObjectAsString(Object obj, boolean multiLineFormat, DateFormat dateFormat) {
		StringBuilder buf = new StringBuilder();
		appendObjectAsString(buf,obj,multiLineFormat,dateFormat);
		return buf.toString();
	}

	/**
	 * Default rendering behavior of an object as a string.
	 * Arrays and collection elements are bracketed by `[` and `]`, with elements separated by
	 * comma plus optional newline depending on the multiline format flag.
	 *
	 * @param buf              buffer to which to send rendered output
	 * @param obj              the object to render
	 * @param multiLineFormat  multiline format flag
 	 * @param dateFormat       date format
	 */
	private static void appendObjectAsString(StringBuilder buf, Object obj, boolean multiLineFormat, DateFormat dateFormat) {
		// Null renders as nothing, so a null element leaves an empty slot, as in "[1,,3]".
		if (obj == null) { return; }
		// Branch order matters. TabularDataSupport also implements Map, so the TabularData branch
		// must stay ahead of the Map branch. An object that is both a Collection and a Map renders
		// as a collection.
		if (obj.getClass().isArray()) {
			int length = Array.getLength(obj);
			buf.append('[');
			for (int i = 0; i < length; ++i) {
				// Here first comes from the index, so the return value is not needed.
				boolean first = i == 0;
				handleSeparatorInLoop(buf,multiLineFormat,first);
				Object obj2 = Array.get(obj,i);
				if (obj2 != null) {
					appendObjectAsString(buf,obj2,multiLineFormat,dateFormat);
				}
			}
			buf.append(']');
		} else if (obj instanceof Collection<?>) {
			Collection<?> collection = (Collection<?>)obj;
			buf.append('[');
			boolean first = true;
			for (Object obj2 : collection) {
				first = handleSeparatorInLoop(buf,multiLineFormat,first);
				if (obj2 != null) {
					appendObjectAsString(buf,obj2,multiLineFormat,dateFormat);
				}
			}
			buf.append(']');
		} else if (obj instanceof Attribute) {
			Attribute a = (Attribute)obj;
			buf.append(a.getName()).append('=');
			Object value = a.getValue();
			if (value != null) {
				appendObjectAsString(buf,value,multiLineFormat,dateFormat);
			}

		} else if (obj instanceof CompositeData) {
			CompositeData cd = (CompositeData)obj;
			buf.append('[');
			boolean first = true;
			// CompositeData.values() is in ascending key order, matching the sorted key set of the
			// composite type, so both iterators stay in step.
			Iterator<String> nameIt = cd.getCompositeType().keySet().iterator();
			Iterator<?> valueIt = cd.values().iterator();
			while (nameIt.hasNext()) {
				String name = nameIt.next();
				Object value = valueIt.next();
				first = handleSeparatorInLoop(buf,multiLineFormat,first);
				buf.append(name).append('=');
				if (value != null) {
					appendObjectAsString(buf,value,multiLineFormat,dateFormat);
				}
			}
			buf.append(']');

		} else if (obj instanceof TabularData) {
			TabularData tabularData = (TabularData)obj;
			// Renders the rows, each a CompositeData, as a bracketed list.
			appendObjectAsString(buf,tabularData.values(),multiLineFormat,dateFormat);
		} else if (obj instanceof Date) {
            Date date = (Date)obj;
            // Without a date format, the MBeanUtilities timestamp-plus-zone rendering is used.
            buf.append((dateFormat != null) ? dateFormat.format(date) : MBeanUtilities.renderAsTimestampPlusTimeZone(date));

		} else if (obj instanceof Map) {
			Map<?,?> map = (Map<?,?>)obj;
			buf.append('[');
			boolean first = true;
			for (Map.Entry<?,?> entry : map.entrySet()) {
				first = handleSeparatorInLoop(buf,multiLineFormat,first);
				appendMapObjectAsString(buf,map,entry.getKey(),multiLineFormat,dateFormat);
				buf.append('=');
				appendMapObjectAsString(buf,map,entry.getValue(),multiLineFormat,dateFormat);
			}
			buf.append(']');

		} else {
			buf.append(obj.toString());
		}
	}

	/**
	 * Always returns false so loops can write first = handleSeparatorInLoop(...). The inner
	 * separator is a bare comma, unlike the default ", " between attributes.
	 */
	private static boolean handleSeparatorInLoop(StringBuilder buf, boolean multiLineFormat, boolean first) {
		if (!first) {
			buf.append(',');
			if (multiLineFormat) { buf.append(lineSeparator); }
		}
		return false;
	}

	/**
	 * A map that holds itself as a key or value prints "(this Map)" instead of recursing without
	 * end. Null keys and values render as nothing, as in "k=".
	 */
	private static void appendMapObjectAsString(StringBuilder buf, Map<?,?> map, Object value, boolean multiLineFormat, DateFormat dateFormat) {
        if (value != null) {
            if (value != map) {
	            appendObjectAsString(buf,value,multiLineFormat,dateFormat);
            } else {
                buf.append("(this Map)");
            }
        }
	}

	/**
	 * Returns a list of the names for the readable attributes of a MBean.
	 *
	 * @param mbeanInfo  the MBeanInfo instance for the DynamicMBean
	 *
	 * @return  the attribute names
	 *
	 */
    public static String[] getNamesOfReadableAttributes(MBeanInfo mbeanInfo) {
	    // Write-only attributes are skipped so that a later getAttributes call never asks for
	    // them.
	    MBeanAttributeInfo[] attributeInfoArray = mbeanInfo.getAttributes();
	    List<String> nameList = new ArrayList<>(attributeInfoArray.length);
	    for (MBeanAttributeInfo attrInfo : attributeInfoArray) {
		    if (attrInfo.isReadable()) {
			    nameList.add(attrInfo.getName());
		    }
	    }
	    return nameList.toArray(new String[nameList.size()]);
    }

	/**
	 * Returns an attribute name/value map for the bean.
	 *
	 * @param bean  the bean
	 *
	 * @return  attribute name/value map for the bean
	 */
	public static Map<String,Object> getReadableProperties(Object bean) {
		return getReadableProperties(bean,null);
	}

	/**
	 * Returns an attribute name/value map for the bean.
	 *
	 * @param bean      the bean
	 * @param stopClass the highest level superclass before stopping
	 *
	 * @return  attribute name/value map for the bean
	 */
	public static Map<String,Object> getReadableProperties(Object bean, Class stopClass) {
		BeanInfo beanInfo;
		try {
			// The stop class and its superclasses are excluded. Without one, Object.getClass()
			// shows up as a "class" property.
			beanInfo = (stopClass != null) ? Introspector.getBeanInfo(bean.getClass(),stopClass) : Introspector.getBeanInfo(bean.getClass());
		} catch (IntrospectionException e) {
			// Introspection failure gives an empty HashMap, not a sorted one.
			return new HashMap<>();
		}
		// TreeMap, so properties come out sorted by name.
		Map<String,Object> propMap = new TreeMap<>();
		for(PropertyDescriptor propDescr : beanInfo.getPropertyDescriptors()) {
			Method getter = propDescr.getReadMethod();
			if (getter != null) {
				Object value = null;
				try {
					// A getter failure leaves the property present with a null value.
					// ThrowableUtils decides which errors propagate.
					value = getter.invoke(bean);
				} catch (Throwable t) {
					ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
				}
				propMap.put(propDescr.getName(),value);
			}
		}
		return propMap;
	}


	private static final String DEFAULT_SEPARATOR_STRING = ", ";
	private String formatString;
	private String separator = DEFAULT_SEPARATOR_STRING;
	private boolean shortFormat;
	private boolean multiLineFormat;
	/**
	 * Caching is on by default, so a wrapper computes its list at most once until the caches are
	 * cleared.
	 */
	private boolean caching = true;

	private AttributeList cachedAttributeList;
	private String cachedStringRep;

}
