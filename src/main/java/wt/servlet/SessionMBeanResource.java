/*
 * Supplies the default English text for a session MBean's descriptions as a ListResourceBundle
 * keyed by strings. Each key names a member and ends in "__descr" for a description or "__name"
 * for a parameter name. Parameter keys add the Java type with dots turned into underscores and a
 * zero-based index, so "getAttributeAsString__java_lang_String__param_0__name" holds the name of
 * the first String parameter of getAttributeAsString. The bare "SessionMBean__descr" key describes
 * the bean as a whole.
 */
package wt.servlet;

import java.util.ListResourceBundle;

/**
 * Acts as the base of its locale chain: the SessionMBeanResource_en, _en_GB and _en_US bundles
 * hold no entries, so lookups in those locales fall back to these entries. Keys are matched as
 * exact strings.
 */
public class SessionMBeanResource extends ListResourceBundle {
	/** The localized contents. */
	static final Object[][] contents = {
		{ "SessionMBean__descr", "Detailed information related to a single servlet engine session.", },
		{ "estimateAttributeSizes__descr", "Estimates the memory size (in bytes) of session attributes by performing"
			+ " Java serialization of those attributes; in instances where an attribute cannot be"
			+ " serialized -1 is returned.", },
		{ "estimateTotalSize__descr", "Estimates the total memory size (in bytes) of a session by serializing it.", },
		{ "getAttributeAsString__java_lang_String__descr", "Returns a string representation of the value of the"
			+ " specified session attribute.", },
		{ "getAttributeAsString__java_lang_String__param_0__descr", "Name of session attribute to target", },
		{ "getAttributeAsString__java_lang_String__param_0__name", "attributeName", },
		{ "getAttributeNames__descr", "Session attribute names", },
		{ "getCreationTime__descr", "Time at which session was created", },
		{ "getCreatorRequestId__descr", "Id of servlet request which resulted in the creation of this session", },
		{ "getId__descr", "Session id", },
		{ "getLastAccessedTime__descr", "Last time at which session was accessed", },
		{ "getMaxInactiveSeconds__descr", "Maximum time interval, in seconds, that the servlet container will keep"
			+ " this session open between client accesses", },
		{ "getOriginalId__descr", "Original session id", },
		{ "getRemoteAddr__descr", "Internet Protocol (IP) address session was last associated with", },
		{ "getRemoteUser__descr", "The name of the remote user, if known", },
		{ "getSessionDurationSeconds__descr", "Duration of session in seconds", },
		{ "getUserAgent__descr", "Client user-agent session was last associated with", },
		{ "invalidate__descr", "Invalidates this session then unbinds any objects bound to it", },
		{ "isNew__descr", "Whether or not the client either does not know about the session or has chosen"
			+ " not to join the session", },
		{ "setMaxInactiveSeconds__int__descr", "Maximum time interval, in seconds, that the servlet container"
			+ " will keep this session open between client accesses", },
		{ "setMaxInactiveSeconds__int__param_0__name", "maxInactiveSeconds", },
	};

	/** {@inheritDoc} */
	public Object[][] getContents() { return contents; }
}
