/*
 * Turns the javadoc of MBean and MXBean interfaces into resource files during compilation. In each
 * round, process picks the top-level interfaces whose simple name ends in MBean or MXBean. It
 * reads the interface comment, each declared method's main comment and each parameter's name and
 * @param text, and stores them as properties under keys built by MBeanRBUtility. For each
 * interface with at least one entry, it writes a header block and then that body into
 * <Simple>Resource.rbInfo in the interface's package under the source output location. init must
 * run first, because process and its helpers use the utilities and filer it stores.
 */
package wt.annotations.processors;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.NestingKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.lang.model.util.SimpleTypeVisitor6;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

import wt.jmx.resources.MBeanRBUtility;

/**
 * Annotation processor for JMX MBean and MXBean interfaces, which
 * extracts javadoc comments into ".rbInfo" resource files for use
 * with wt.jmx.resources.MBeanRBUtility.
 */
@SupportedAnnotationTypes(value = { "*" })
public final class MBeanInterfaceProcessor extends AbstractProcessor
{
	// Appended after "Resource" to form the generated file name, e.g. FooMBean gives
	// FooMBeanResource.rbInfo.
	public static final String RBINFO_SUFFIX = ".rbInfo";

	// Used in the header comments of generated files and in error messages.
	private static final String CLASSNAME = MBeanInterfaceProcessor.class.getName();

	// Set by init and null before it; getDocComment depends on it, as does the package lookup in
	// process.
	private Elements elementUtils;
	// Used by getClassname to erase generic arguments from parameter type names.
	private Types typeUtils;
	private Filer filer;

    @Override
	public synchronized void init(ProcessingEnvironment environement)
	{
		super.init(environement);
		elementUtils = environement.getElementUtils();
		typeUtils = environement.getTypeUtils();
		filer = environement.getFiler();
	}

	@Override
	public SourceVersion getSupportedSourceVersion()
	{
		// Declares support for whatever source version the running compiler knows as latest.
		return SourceVersion.latest();
    }

    public boolean process(final Set<? extends TypeElement> annotations,
                        final RoundEnvironment roundEnv)
    {
        // iterate through all top-level MBean/MXBean interfaces defined in
        // sources compiled in this round

        for (final Element element : roundEnv.getRootElements())
        {
            // Only ElementKind.INTERFACE passes, so classes, enums and annotation types are
            // skipped.
            if (element.getKind() != ElementKind.INTERFACE)
                continue;

            TypeElement typeElement = (TypeElement) element;
            // Nested interfaces are skipped even when their names end in MBean or MXBean.
            if (typeElement.getNestingKind() != NestingKind.TOP_LEVEL)
                continue;

            final String interfaceSimpleName = typeElement.getSimpleName().toString();
            // Both tests are needed because "MXBean" does not end with "MBean": CacheMXBean fails
            // the first test and passes the second.
            if (interfaceSimpleName.endsWith("MBean") ||
                    interfaceSimpleName.endsWith("MXBean"))
            {
                // A fresh set per interface; a key set twice keeps the last value, so overloaded
                // methods need the parameter classes in their keys.
                Properties properties = new Properties();

                addInterfaceDescr(properties, typeElement, interfaceSimpleName);

                // methodsIn filters the directly enclosed elements, so methods inherited from
                // superinterfaces get no entries.
                for(final ExecutableElement method :
                        ElementFilter.methodsIn(typeElement.getEnclosedElements()))
                {
                    final String methodName = method.getSimpleName().toString();
                    final List<? extends VariableElement> params = method.getParameters();
                    // Computed once per method so that the method key and every parameter key use
                    // the same type names.
                    final String[] paramClasses = getParamTypeNames(params);
                    // Null when the comment is missing or blank; each helper below returns without
                    // adding anything in that case.
                    final String docComment = getDocComment(method);

                    // Add invocation & attribute interface descriptions if found.
                    addMethodDescr(properties, methodName, paramClasses, docComment);

                    // for each method param add both the name & description if found
                    int paramPos = 0;
                    for (final VariableElement param : params)
                    {
                        // Positions start at 0, in declaration order, matching the index into
                        // paramClasses.
                        addMethodParamNameAndDescr(properties, methodName, paramClasses, docComment,
                                param, paramPos++);
                    }

                }

                // not an internationalized MBean if no descriptions found
                if (properties.isEmpty())
                    continue;

                final String interfaceQualifiedName = typeElement.getQualifiedName().toString();

                try
                {
                    // Passing the interface as the originating element ties the generated file to
                    // its source. A second creation of the same path in one run throws
                    // FilerException, an IOException, which lands in the catch below.
                    final FileObject resource = filer.createResource(StandardLocation.SOURCE_OUTPUT,
                            elementUtils.getPackageOf(typeElement).getQualifiedName(),
                            interfaceSimpleName + "Resource" + RBINFO_SUFFIX, element);

                    OutputStream output = resource.openOutputStream();
                    try
                    {
                        // Wraps the stream in a buffer unless the filer already returned a
                        // buffered one, so the two store calls don't write directly to the
                        // unbuffered stream.
                        if (!(output instanceof BufferedOutputStream))
                        {
                            output = new BufferedOutputStream(output);
                        }
                        // Add the ResourceInfo header properties
                        Properties headerProperties = new Properties();

                        headerProperties.setProperty("ResourceInfo.class",
                                "wt.tools.resource.StringResourceInfo");
                        // true indicates that the resources defined herein can be translated
                        headerProperties.setProperty("ResourceInfo.customizable", "true");
                        headerProperties.setProperty("ResourceInfo.deprecated", "false");
                        // records how the bundle was generated
                        final String bundleInfo = "Created by " + CLASSNAME + " from " + interfaceQualifiedName;

                        // Two store calls on one stream write two blocks into the same file,
                        // header first. Each block starts with its own comment line and a
                        // timestamp comment.
                        headerProperties.store(output, "HEADER: " + bundleInfo);
                        properties.store(output, "BODY: " + bundleInfo);

                    }
                    finally
                    {
                        // Runs even when store fails; closing the wrapper flushes the buffer and
                        // closes the underlying stream.
                        output.close();
                    }
                }
                catch (IOException e)
                {
                    // An ERROR diagnostic fails the compilation, but the loop still goes on to the
                    // next interface.
                    processingEnv
                            .getMessager()
                            .printMessage(Diagnostic.Kind.ERROR,
                                    CLASSNAME + ": Could not write "
                                            + interfaceQualifiedName + "Resource");
                }
            }
        }
        // Returning false leaves the annotations unclaimed, so other processors still see them.
        return false;
    }

    private void addInterfaceDescr(final Properties properties,
                                   final TypeElement typeElement,
                                   final String interfaceSimpleName)
    {
        // The interface key is built from the simple name only, not the qualified name.
        final String mainDescr = getMainComment(getDocComment(typeElement));

        if (mainDescr != null)
        {
            properties.setProperty(
                    MBeanRBUtility.getRbInfoPropertyFromBundleKey(
                            MBeanRBUtility.getResourceBundleKey(interfaceSimpleName)),
                    mainDescr);
        }
    }

    private String[] getParamTypeNames(final List<? extends VariableElement> params)
    {
        // Sized to the parameter count, so a no-argument method yields an empty array rather than
        // null.
        final String[] paramClasses = new String[params.size()];
        int paramPos = 0;
        for (final VariableElement param : params)
        {
            paramClasses[paramPos++] = getClassname(param.asType());
        }
        return paramClasses;
    }

    private static void addMethodDescr(final Properties properties,
                                       final String methodName,
                                       final String[] paramClasses,
                                       final String docComment)
    {
        // Only the text before the first tag or inline markup becomes the description.
        final String mainDescr = getMainComment(docComment);

        if (mainDescr != null)
        {
            properties.setProperty(
                    MBeanRBUtility.getRbInfoPropertyFromBundleKey(
                            MBeanRBUtility.getResourceBundleKey(methodName, paramClasses)),
                    mainDescr);
        }
    }

    private static void addMethodParamNameAndDescr(final Properties properties,
                                                   final String methodName,
                                                   final String[] paramClasses,
                                                   final String docComment,
                                                   final VariableElement param,
                                                   final int paramPos)
    {
        // Every parameter with a non-empty name gets a name entry, even when the method has no
        // javadoc.
        final String paramName = param.getSimpleName().toString();

        // record the parameter name, marked as not to be translated
        if (paramName != null && paramName.length() > 0)
        {
            final String resourceBundleNameKey =
                    MBeanRBUtility.getResourceBundleNameKey(methodName, paramClasses, paramPos);

            properties.setProperty(MBeanRBUtility.getRbInfoPropertyFromBundleKey(
                    resourceBundleNameKey), paramName);
            // Add flag so that param names are not translatable.
            properties.setProperty(MBeanRBUtility.getRbInfoPropertyCommentFromBundleKey(
                    resourceBundleNameKey),
                    "DO NOT TRANSLATE!  This is the name of a parameter to a JMX MBean " +
                            "operation and should be left as-is for consistency with our Javadoc " +
                            "which is currently untranslated.");
        }

        // Runs on the method's whole comment, so a parameter without an @param tag gets no
        // description entry.
        final String paramDescr = getParamComment(docComment, paramName);

        if (paramDescr != null)
        {
            properties.setProperty(
                    MBeanRBUtility.getRbInfoPropertyFromBundleKey(
                            MBeanRBUtility.getResourceBundleDescrKey(
                                    methodName, paramClasses, paramPos)),
                    paramDescr);
        }
    }

	// JNI descriptor letters for the primitive component type of an array; note J for long and Z
	// for boolean.
	private static final EnumMap<TypeKind, Character> primitiveTypeToJNILetter =
            new EnumMap<TypeKind, Character>(TypeKind.class);
    static
    {
		primitiveTypeToJNILetter.put(TypeKind.BOOLEAN, Character.valueOf('Z'));
		primitiveTypeToJNILetter.put(TypeKind.BYTE, Character.valueOf('B'));
		primitiveTypeToJNILetter.put(TypeKind.CHAR, Character.valueOf('C'));
		primitiveTypeToJNILetter.put(TypeKind.DOUBLE, Character.valueOf('D'));
		primitiveTypeToJNILetter.put(TypeKind.FLOAT, Character.valueOf('F'));
		primitiveTypeToJNILetter.put(TypeKind.INT, Character.valueOf('I'));
		primitiveTypeToJNILetter.put(TypeKind.LONG, Character.valueOf('J'));
		primitiveTypeToJNILetter.put(TypeKind.SHORT, Character.valueOf('S'));
	}

	// Produces Class.getName-style names. The visitor's default value, type.toString(), covers
	// primitives and any other kind not handled below. Examples: List<String> gives
	// java.util.List, String[] gives [Ljava.lang.String;, and int[][] recurses once, so "[" + "[I"
	// gives [[I.
	private String getClassname(final TypeMirror type)
	{
		return type.accept(
                new SimpleTypeVisitor6<String, Object>(type.toString())
		{
			@Override
			public final String visitArray(final ArrayType type,
                                           final Object obj)
			{
				final TypeMirror componentType = type.getComponentType();
				final TypeKind kind = componentType.getKind();
				if (kind == TypeKind.DECLARED)
                {
					return "[L" +
                            typeUtils.erasure(componentType).toString() +
                            ';';
                }
                else if (kind.isPrimitive())
                {
					return "[" + primitiveTypeToJNILetter.get(kind);
                }
                else
                {
					// Nested arrays recurse, adding one '[' per dimension, e.g. String[][] gives
					// [[Ljava.lang.String;.
					return "[" + getClassname(componentType);
                }
			}

			@Override
			public final String visitDeclared(final DeclaredType type,
                                              final Object obj)
			{
                return typeUtils.erasure(type).toString();
			}
		}, null);
	}

    private String getDocComment(final Element element)
    {
        final String comment = elementUtils.getDocComment(element);
        if (comment == null)
        {
            return null;
        }
        // Trimming means a comment made only of whitespace is treated as missing.
        final String trimmed = comment.trim();
        if (trimmed.length() == 0)
        {
            return null;
        }
        return trimmed;
    }

	// Order doesn't matter: each character cuts the text in turn, so the result ends before
	// whichever occurs first.
	private static final char[] MAIN_COMMENT_TERMINATING_CHARS =
            new char[] { '<', '{', '@' };

    private static String getMainComment(final String comment)
	{
		if (comment == null)
        {
			return comment;
        }

		// take the comment till the first of '<' or '{' or '@'
		String res = comment;
		// Example: "Returns size. See {@link X} <p>more" is cut at '<' to "Returns size. See
		// {@link X} ", then at '{' to "Returns size. See ".
		for (final char c : MAIN_COMMENT_TERMINATING_CHARS)
		{
			final int indx = res.indexOf(c);
			if (indx >= 0)
			{
				res = res.substring(0, indx);
            }
        }

		// next trim, collapse whitespace and unescape entities
		final String trimmed = res.trim();
		// Null when the comment starts with a tag or markup, so no entry is written.
		if (trimmed.length() == 0) {
            res = null;
        } else {
			res = cleanString(trimmed);
		}
		return res;
	}

	private static String getParamComment(final String comment,
                                          final String paramName)
	{
		if (comment == null)
        {
			return null;
        }

		// The \s+ after the name requires whitespace, so parameter a does not match "@param ab".
		// Because . stops at a line end, only the first line of a description is captured, e.g.
		// "@param n the count\n of items" gives "the count". find() uses the first matching tag.
		final Pattern paramPattern = Pattern.compile("\\s*@param\\s*"
				+ paramName + "\\s+(.*)\\s*");
		final Matcher matcher = paramPattern.matcher(comment);
		if (!matcher.find())
        {
			return null;
        }
		final String paramDescr = matcher.group(1);
		if (paramDescr == null)
        {
			return null;
        }
		// An empty capture means the tag had no text, so no entry is written.
		if (paramDescr.length() == 0)
        {
			return null;
        }

		return cleanString(paramDescr);
	}

	// Collapses each whitespace run, including newlines, to one space, then unescapes three
	// entities. "&amp;" is replaced last, so "&amp;lt;" becomes the literal text "&lt;" rather
	// than "<".
	private static String cleanString(final String str)
	{
		// The three entity patterns below contain no regex metacharacters, so replaceAll matches
		// them literally.
		final String oneSpaceOnly = str.replaceAll("\\s+", " ");

		String res = oneSpaceOnly.replaceAll("&lt;", "<");
		res = res.replaceAll("&gt;", ">");
		res = res.replaceAll("&amp;", "&");

		return res;
	}
}
