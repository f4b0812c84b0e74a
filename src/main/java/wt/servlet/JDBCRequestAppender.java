package wt.servlet;

import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.servlet.http.Cookie;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.jmx.AsyncJDBCAppender;

/**
 * Appender that logs records to a database via JDBC.
 */
public final class JDBCRequestAppender extends AsyncJDBCAppender {

	/**
	 * Get names of request parameters this appender logs values
	 * for.
	 *
	 * @return names of request parameters this appender logs
	 * values for; values are encoded as a comma delimited list
	 * @see #setParametersToInclude
	 */
	public String getParametersToInclude() {
		// Reads the field once into a local so a concurrent setter cannot swap the array between
		// the null check and its use.
		String[] _parametersToInclude = this.parametersToInclude;
		return (_parametersToInclude == null) ?
				null : MBeanUtilities.getStringArrayAsString(_parametersToInclude);
	}

	/**
	 * Set names of request parameters this appender logs values for.
	 *
	 * @param parametersList names of request parameters this
	 * appender logs values for; values should be a comma separated list
	 * @see #getParametersToInclude
	 */
	public void setParametersToInclude(String parametersList) {
		// Replaces the whole array rather than changing it in place, so a reader holding the old
		// array still sees a complete list. A null result turns off parameter logging in
		// getAttributeList.
		parametersToInclude = MBeanUtilities.
				getStringArrayFromString(parametersList, null);
	}

	/**
	 * Get names of request headers this appender logs values
	 * for.
	 *
	 * @return names of request headers this appender logs
	 * values for; values are encoded as a comma delimited list
	 * @see #setHeadersToInclude
	 */
	public String getHeadersToInclude() {
		String[] _headersToInclude = this.headersToInclude;
		return (_headersToInclude == null) ?
				null : MBeanUtilities.getStringArrayAsString(_headersToInclude);
	}

	/**
	 * Set names of request headers this appender logs values for.
	 *
	 * @param headersList names of request headers this
	 * appender logs values for; values should be a comma separated list
	 * @see #getHeadersToInclude
	 */
	public void setHeadersToInclude(String headersList) {
		headersToInclude = MBeanUtilities.
				getStringArrayFromString(headersList, null);
	}

	/**
	 * Get names of request cookies this appender logs values
	 * for.
	 *
	 * @return names of request cookies this appender logs
	 * values for; values are encoded as a comma delimited list
	 */
	public String getCookiesToInclude() {
		// Returns the string exactly as last passed to the setter; it is not rebuilt from the
		// derived map.
		return cookiesToInclude;
	}

	/**
	 * Set names of request cookies this appender logs values
	 * for.
	 *
	 * @param cookiesToInclude names of request cookie this
	 * appender logs values for; values should be a comma separated list
	 */
	synchronized public void setCookiesToInclude(String cookiesToInclude) {
		// guarded by this explicit synchronization to ensure that
		// cookiesToIncludeMap and cookiesToInclude are consistent
		cookiesToIncludeMap = getLowerToOrigCaseMapFromString(cookiesToInclude);
		this.cookiesToInclude = cookiesToInclude;
	}

	/**
	 * Constructs string valued map from lower case version of a string
	 * valued array to the string itself.
	 */
	private static Map<String, String> getLowerToOrigCaseMapFromString(String strs) {
		// A null array gives a null map, which turns off cookie logging.
		String[] array = MBeanUtilities.getStringArrayFromString(strs, null);
		if (array == null) {
			return null;
		}
		Map<String, String> retval = MBeanUtilities.newHashMap(
				array.length, FAST_MAP_LOAD_FACTOR);
		for (int i = 0; i < array.length; i++) {
			// Keys are lower-cased so matching ignores case. Names that differ only by case
			// collide and the last one wins, e.g. "Sid,SID" maps "sid" to "SID".
			retval.put(array[i].toLowerCase(), array[i]);
		}
		return retval;
	}

	/**
	 * Extends the attribute list produced by the superclass with the
	 * configured request parameters, headers and cookies.
	 *
	 * Additional attributes are only added for <code>Request</code>
	 * instances; for other objects the superclass list is returned as is.
	 *
	 * @param object attribute values to be logged. This arg should be a
	 * <code>Request</code> instance
	 *
	 * @return an <code>AttributeList</code> instance containing attribute
	 * name/value pairs corresponding to the request being logged
	 *
	 * @see #parametersToInclude
	 */
	@Override
	protected AttributeList getAttributeList(Object object) {
		AttributeList retval = super.getAttributeList(object);
		AttributeList list = retval;

		// Copies all three settings into locals so one call works from a single view of them even
		// while setters run.
		String[] _parametersToInclude = this.parametersToInclude;
		String[] _headersToInclude = this.headersToInclude;
		Map<String, String> _cookiesToIncludeMap = this.cookiesToIncludeMap;
		boolean includeParameters = (_parametersToInclude != null);
		boolean includeHeaders = (_headersToInclude != null);
		boolean includeCookies = (_cookiesToIncludeMap != null);
		// With nothing configured, the superclass list is returned unchanged, even for a Request.
		if (!(includeParameters || includeHeaders || includeCookies)) {
			return retval;
		}
		if (!(object instanceof Request)) {
			return retval;
		}

		Request request = (Request) object;
		boolean origListExists = (list != null);
		// Capacity is the superclass entries plus one per parameter, header and configured cookie
		// name, e.g. 5 + 2 + 1 + 3 = 11. Repeated cookies can go past this; trimToSize below drops
		// any unused space.
		AttributeList finalList = new AttributeList
				((origListExists ? list.size() : 0) +
						(includeParameters ? _parametersToInclude.length : 0) +
						(includeHeaders ? _headersToInclude.length : 0) +
						(includeCookies ? _cookiesToIncludeMap.size() : 0));
		if (origListExists) {
			finalList.addAll(list);
		}

		if (includeParameters) {
			for (String parameterName : _parametersToInclude) {
				String[] values = request.getRequestParameterValues(parameterName);
				Object value = null;
				if (values != null) {
					// One value is logged as a plain string and several as the array. A missing
					// parameter still adds an attribute with a null value, so every configured
					// name appears.
					value = (values.length == 1) ? values[0] : values;
				}
				finalList.add(new Attribute("Parameters." + parameterName, value));
			}
		}

		if (includeHeaders) {
			for (String headerName : _headersToInclude) {
				String[] values = request.getRequestHeaderValues(headerName);
				Object value = null;
				if (values != null) {
					value = (values.length == 1) ? values[0] : values;
				}
				finalList.add(new Attribute("Headers." + headerName, value));
			}
		}

		if (includeCookies) {
			Cookie[] cookies = request.getCookieObjects();
			if (cookies != null) {
				// Cookies are added in reverse array order, and a name sent twice adds two
				// attributes. The attribute uses the configured spelling, e.g. configured "SID"
				// and request cookie "sid" give "Cookies.SID".
				for (int i = cookies.length - 1; i >= 0; i--) {
					Cookie cookie = cookies[i];
					String cookieName = cookie.getName().toLowerCase();
					String origCookieName = _cookiesToIncludeMap.get(cookieName);
					if (origCookieName != null) {
						finalList.add(new Attribute("Cookies." + origCookieName,
								cookie.getValue()));
					}
				}
			}
		}

		finalList.trimToSize();
		return finalList;
	}

  /**
   * Flag indicating load factor for fast, space-efficient hash maps.
   */
  private final static float FAST_MAP_LOAD_FACTOR = 0.375f;

  /**
   * Names of request parameter to associate with this appender. Parameter
   * values are logged to attributes prefixed by <code>"Parameters."</code>
   */
	private volatile String[] parametersToInclude;

  /**
   * Names of request headers to associate with this appender. Header
   * values are logged to attributes prefixed by <code>"Headers."</code>
   */
	private volatile String[] headersToInclude;

  /**
   * Names of request cookies to associate with this appender. Cookie
   * values are logged to attributes prefixed by <code>"Cookies."</code>
   */
	private volatile String cookiesToInclude;

  /**
   * Derived from {@link #cookiesToInclude}, this map associates
   * <code>cookiesToInclude</code> lower-case cookie names to their original
   * cookie name values.
   */
	private volatile Map<String, String> cookiesToIncludeMap;
	
}
