package wt.jmx.resources;

/**
 * Builds the resource bundle class names and keys that pair MBean interfaces, operations,
 * attributes and parameters with their descriptions.
 */
public final class MBeanRBUtility {
	//suffix added to mbean interface name to define
	//companion resource bundle for that mbean interface
	public static final String RBINFO_CLASS_SUFFIX = "Resource";

	/**
	 * For example, AppenderMonitorMBean gives AppenderMonitorMBeanResource.
	 */
	public static String getRbInfoClassnameFromMBeanInterfaceName(final String mbeanInterfaceName) {
		return mbeanInterfaceName + RBINFO_CLASS_SUFFIX;
	}

	/**
	 * Bundle key "x" gives the property "x.value"; getRbInfoPropertyCommentFromBundleKey gives
	 * "x.comment".
	 */
	public static String getRbInfoPropertyFromBundleKey(final String bundleKey) {
		return bundleKey + RBINFO_PROP_KEY_SUFFIX;
	}

	public static String getRbInfoPropertyCommentFromBundleKey(final String bundleKey) {
		return bundleKey + RBINFO_PROP_COMMENT_SUFFIX;
	}

	//suffixes added to resource bundle key to define paired
	//resource bundle key for descriptor and parameter descriptor/name
	private static final String PARAMETER_RB_SUFFIX = "__param_";
	private static final String DESCRIPTION_RB_SUFFIX = "__descr";
	private static final String NAME_RB_SUFFIX = "__name";
	//suffixes added to resource bundle key to define property key and
	//(optionally) property comment for resource bundle defined properties
	private static final String RBINFO_PROP_KEY_SUFFIX = ".value";
	private static final String RBINFO_PROP_COMMENT_SUFFIX = ".comment";

	/**
	 * Key for a name with no signature, e.g. removeAllAppenders gives removeAllAppenders__descr.
	 */
	public static String getResourceBundleKey(final String operationName) {
		return operationName + DESCRIPTION_RB_SUFFIX;
	}

	/**
	 * A null or an empty paramClassNames gives the same key as the one-argument overload.
	 */
	public static String getResourceBundleKey(final String operationName,
												final String[] paramClassNames) {
		return getResourceBundleKeyPrefix(operationName, paramClassNames)
				+ DESCRIPTION_RB_SUFFIX;
	}

	/**
	 * Parameters are numbered from 0, e.g. addAppender, {"java.lang.String"}, 0 gives
	 * addAppender__java_lang_String__param_0__descr.
	 */
	public static String getResourceBundleDescrKey(final String operationName,
													final String[] paramClassNames,
													final int parameterIndex) {
		return getResourceBundleKeyPrefix(operationName, paramClassNames)
				+ PARAMETER_RB_SUFFIX + parameterIndex + DESCRIPTION_RB_SUFFIX;
	}

	public static String getResourceBundleNameKey(final String operationName,
													final String[] paramClassNames,
													final int parameterIndex) {
		return getResourceBundleKeyPrefix(operationName, paramClassNames)
				+ PARAMETER_RB_SUFFIX + parameterIndex + NAME_RB_SUFFIX;
	}

	private static String getResourceBundleKeyPrefix(final String operationName,
													final String[] paramClassNames) {
		if (paramClassNames == null)
			return operationName;
		// Presizes the builder: each parameter adds two underscores plus its name, and replace
		// leaves the length unchanged.
		int len = operationName.length();
		for (final String paramClassName : paramClassNames)
			len += 2 + paramClassName.length();
		final StringBuilder key = new StringBuilder(len);
		key.append(operationName);
		// Each parameter class name is appended after "__" with every
		// "." replaced by "_", e.g. valueOf(int,java.lang.String) gives
		// valueOf__int__java_lang_String
		for (final String paramClassName : paramClassNames) {
			key.append("__");
			key.append(paramClassName.replace('.', '_'));
		}
		return key.toString();
	}
}
