package wt.log4j.jmx;

import java.util.ArrayList;

import wt.jmx.core.MBeanUtilities;

/**
 * Renders a stack trace string array as a multi-line string, shortening
 * assorted servlet container frames and cutting the trace off at the
 * first uninteresting line.
 */

public final class SimplifiedStackTraceRenderer
{
	/**
	 * Non-array values, including null, are returned unchanged; a String[] becomes one multi-line
	 * string.
	 */
	public static Object doRender(Object wrapped)
	{
		if (wrapped instanceof String[])
		{
			wrapped=doRender((String[]) wrapped);
		}
		return(wrapped);
	}

	/*
	 * Process lines in order; stop after the first uninteresting line,
	 * which is replaced by an ellipsis line.
	 */
	private static String doRender(String[] elements)
	{
		// Each input line adds at most one output line, so the input length is always enough
		// capacity.
		ArrayList<String> newElements=new ArrayList<String>(elements.length);
		for (String il : elements)
		{
			// Example: "  at a.B.c(B.java:5)", a full ApplicationFilterChain.doFilter( line, a
			// StandardWrapperValve.invoke( line and "  at x.Y.z()" give "  at a.B.c(B.java:5)", "
			// at ...doFilter()", "  at ....".
			if (!processLine(newElements, il))
			{
				break;
			}
		}
		return(MBeanUtilities.getStringArrayAsMultilineString(newElements.toArray(new String[newElements.size()])));
	}

	private static boolean processLine(ArrayList<String> newElements,String s)
	{
		if (isUninterestingLine(s))
		{
			// The cut-off line itself is replaced by this marker and is not kept.
			newElements.add("  at ....");
			return(false);
		}
		s=getElidedLine(s);
		newElements.add(s);
		return(true);
	}

	private static boolean isUninterestingLine(String s)
	{
		return(startsWith(s,uninterestingLinePrefix));
	}

	private static final String uninterestingLinePrefix="  at org.apache.catalina.core.StandardWrapperValve.invoke(";

	/**
	 * These are index-aligned with elidedLines. The two leading spaces are part of each prefix, so
	 * lines indented differently are kept as they are.
	 */
	private static final String[] linePrefixesToElide=
	{
		"  at org.apache.catalina.core.ApplicationFilterChain.internalDoFilter(",
	    "  at org.apache.catalina.core.ApplicationFilterChain.doFilter("
	};

	private static final String[] elidedLines=
	{
		"  at ...internalDoFilter()",
		"  at ...doFilter()"
	};

	private static String getElidedLine(String s)
	{
		for (int i=0; i < linePrefixesToElide.length; i++)
		{
			if (startsWith(s,linePrefixesToElide[i]))
			{
				return(elidedLines[i]);
			}
		}
		return(s);
	}

	/**
	 * Gives the same result as String.startsWith for non-null arguments; a null line throws
	 * NullPointerException.
	 */
	private static boolean startsWith(String s,String prefix)
	{
		final int plength=prefix.length();
		if (s.length() < plength)
		{
			return(false);
		}
		for (int i=plength - 1; i >= 0; i--)
		{
			if (s.charAt(i) != prefix.charAt(i))
			{
				return(false);
			}
		}
		return(true);
	}
}
