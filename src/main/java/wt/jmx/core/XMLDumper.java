package wt.jmx.core;

import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import wt.log4j.LogR;
import wt.util.ThrowableUtils;

/**
 * Writes MBeans, their attributes and values as SAX events. The events go either to a reflectively
 * created XML serializer or to a TransformerHandler that applies an XSLT stylesheet. All members
 * are static.
 */
public final class XMLDumper {
 public static final String DEFAULT_XSLT = "wt/jmx/core/defaultMBeanDumpStyle.xsl";
 public static final String DEFAULT_XSLT_URL_STRING;
 static {
  // Null when the default stylesheet cannot be resolved.
  URL url = MBeanUtilities.getAppropriateURL(DEFAULT_XSLT);
  DEFAULT_XSLT_URL_STRING = url != null ? url.toString() : null;
 }
 private static final Logger logger = LogR.getLogger(XMLDumper.class.getName());
 /*
  * XML serialization functionality. The serializer classes and methods are
  * accessed via reflection: the JDK-internal com.sun.org.apache classes are
  * tried first, then the corresponding Apache classes.
  */
 private static final Constructor outputFormatConstructor;
 private static final Method outputFormatSetLineSeparatorMethod;
 private static final Method outputFormatSetIndentMethod;
 private static final Constructor xmlSerializerWriterConstructor;
 private static final Constructor xmlSerializerOutputStreamConstructor;
 private static final Method isValidXmlCharMethod;
 static {
  Class outputFormatClass;
  Class xmlSerializerClass;
  Class xmlCharClass;
  // The JDK-internal classes are tried first, then the Apache ones, and any Throwable from the
  // first lookup triggers the fallback. If neither set loads, or a constructor or method is
  // absent, class initialization fails with ExceptionInInitializerError. Every later use of
  // XMLDumper then throws NoClassDefFoundError.
  try {
   // Attempt to find com.sun.org.apache classes
   outputFormatClass = Class.forName("com.sun.org.apache.xml.internal.serialize.OutputFormat");
   xmlSerializerClass = Class.forName("com.sun.org.apache.xml.internal.serialize.XMLSerializer");
   xmlCharClass = Class.forName("com.sun.org.apache.xerces.internal.util.XMLChar");
  } catch (Throwable t0) {
   // If necessary classes not found, try org.apache classes
   logger.debug("Attempt to find com.sun.org.apache classes failed",
     ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t0));
   try {
    outputFormatClass = Class.forName("org.apache.xml.serialize.OutputFormat");
    xmlSerializerClass = Class.forName("org.apache.xml.serialize.XMLSerializer");
    xmlCharClass = Class.forName("org.apache.xerces.util.XMLChar");
   } catch (Throwable t1) {
    Throwable unwrapped = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t1);
    logger.error("Could not find necessary XML library classes", unwrapped);
    throw new ExceptionInInitializerError(unwrapped);
   }
  }
  try {
   // All three classes must come from the same package family, because the serializer constructors
   // take the OutputFormat class found alongside them.
   outputFormatConstructor = outputFormatClass.getConstructor(String.class, String.class, boolean.class);
   outputFormatSetLineSeparatorMethod = outputFormatClass.getMethod("setLineSeparator", String.class);
   outputFormatSetIndentMethod = outputFormatClass.getMethod("setIndent", int.class);
   xmlSerializerWriterConstructor = xmlSerializerClass.getConstructor(Writer.class, outputFormatClass);
   xmlSerializerOutputStreamConstructor = xmlSerializerClass.getConstructor(OutputStream.class, outputFormatClass);
   isValidXmlCharMethod = xmlCharClass.getMethod("isValid", int.class);
  } catch (Throwable t) {
   Throwable unwrapped = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
   logger.error("Could not find necessary XML library methods", unwrapped);
   throw new ExceptionInInitializerError(unwrapped);
  }
 }
 // Top level XML element name of dumps
 private static final String MBEAN_DUMP_TOP_ELEMENT_NAME = "mbeanserver";
 // Replacement character for filtered XML characters, Unicode WHITE SQUARE
 // (U+25A1).
 private static final char SAFE_CHAR = '\u25A1';
 private static final String EMPTY_NAMESPACE_URI = "";

 /**
  * Dump all MBeans to the given Writer, in the format indicated in the
  * parameters.
  * 
  * @param writer
  *         the recipient of the dump
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, forward XML data to a TransformerHandler for XSLT
  *         processing if available, otherwise use a plain
  *         ContentHandler
  * @return the apparent encoding of the output data, e.g.
  *         "text/html; charset=UTF-8"
  * @throws SAXException
  *          on an error during processing of the XML
  */
 public static String dumpAllMBeansToXml(Writer writer, boolean indent, String xsltLoc, boolean doProcessing)
   throws SAXException {
  return dumpAllMBeansToXmlInternal(writer, indent, xsltLoc, doProcessing);
 }

 /**
  * Dump all MBeans to the given OutputStream, in the format indicated in the
  * parameters.
  * 
  * @param stream
  *         the recipient of the dump
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, forward XML data to a TransformerHandler for XSLT
  *         processing if available, otherwise use a plain
  *         ContentHandler
  * @return the apparent encoding of the output data, e.g.
  *         "text/html; charset=UTF-8"
  * @throws SAXException
  *          on an error during processing of the XML
  */
 public static String dumpAllMBeansToXml(OutputStream stream, boolean indent, String xsltLoc,
   boolean doProcessing) throws SAXException {
  return dumpAllMBeansToXmlInternal(stream, indent, xsltLoc, doProcessing);
 }

 /**
  * Internal implementation for pair of public dumpAllMBeansToXml methods,
  * allowing for the idea that the precise type of the {@code recipient}
  * parameter isn't clearly defined by the superclass type
  */
 private static String dumpAllMBeansToXmlInternal(Object recipient, boolean indent, String xsltLoc,
   boolean doProcessing) throws SAXException {
  ContentHandler handler = getSerializerInternal(recipient, indent, xsltLoc, doProcessing);
  dumpAllMBeansToXml(handler);
  // Reports UTF-8 XML unless an XSLT TransformerHandler was chosen, in which case the stylesheet's
  // output properties decide.
  return getOutputMimeTypeWithEncoding(handler);
 }

 /**
  * Dump all MBeans to the given ContentHandler, default format (document
  * markers, descriptions and values, no class names). Intended for
  * internal use, when an open handler is already available.
  * 
  * @param handler
  *         the recipient of the dump
  * @throws SAXException
  *          on errors in the {@code handler}
  */
 public static void dumpAllMBeansToXml(ContentHandler handler) throws SAXException {
  // Default format: document events, descriptions and values on, class names off.
  dumpAllMBeansToXml(handler, true, true, false, true);
 }

 /**
  * Dump the MBeans with the given ObjectNames to the given Writer, in the
  * format indicated in the parameters.
  * 
  * @param writer
  *         the recipient of the dump
  * @param mbeanSet
  *         the objectNames of the MBeans to be dumped
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, forward XML data to a TransformerHandler for XSLT
  *         processing if available, otherwise use a plain
  *         ContentHandler
  * @return the apparent encoding of the output data, e.g.
  *         "text/html; charset=UTF-8"
  * @throws SAXException
  *          on an error during processing of the XML
  */
 public static String dumpMBeansToXml(Writer writer, Collection<ObjectName> mbeanSet, boolean indent,
   String xsltLoc, boolean doProcessing) throws SAXException {
  return dumpMBeansToXmlInternal(writer, mbeanSet, indent, xsltLoc, doProcessing);
 }

 /**
  * Dump the MBeans with the given ObjectNames to the given OutputStream, in
  * the format indicated in the parameters.
  * 
  * @param stream
  *         the recipient of the dump
  * @param mbeanSet
  *         the objectNames of the MBeans to be dumped
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, forward XML data to a TransformerHandler for XSLT
  *         processing if available, otherwise use a plain
  *         ContentHandler
  * @return the apparent encoding of the output data, e.g.
  *         "text/html; charset=UTF-8"
  * @throws SAXException
  *          on an error during processing of the XML
  */
 public static String dumpMBeansToXml(OutputStream stream, Collection<ObjectName> mbeanSet, boolean indent,
   String xsltLoc, boolean doProcessing) throws SAXException {
  return dumpMBeansToXmlInternal(stream, mbeanSet, indent, xsltLoc, doProcessing);
 }

 /**
  * Internal implementation for pair of public dumpMBeansToXml methods,
  * allowing for the idea that the precise type of the {@code recipient}
  * parameter isn't clearly defined by the superclass type
  */
 private static String dumpMBeansToXmlInternal(Object recipient, Collection<ObjectName> mbeanSet, boolean indent,
   String xsltLoc, boolean doProcessing) throws SAXException {
  ContentHandler handler = getSerializerInternal(recipient, indent, xsltLoc, doProcessing);
  dumpMBeansToXml(handler, mbeanSet);
  return getOutputMimeTypeWithEncoding(handler);
 }

 /**
  * Dump the MBeans corresponding to the given set of ObjectNames to the given
  * ContentHandler, default format (document markers, descriptions and
  * values, no class names). Intended for internal use, when an open handler is
  * already available.
  * 
  * @param handler
  *         the recipient of the dump
  * @param mbeanSet
  *         the objectNames of the MBeans to be dumped
  * @throws SAXException
  *          on errors in the {@code handler}
  */
 public static void dumpMBeansToXml(ContentHandler handler, Collection<ObjectName> mbeanSet) throws SAXException {
  dumpMBeansToXml(handler, mbeanSet, true, true, false, true);
 }

 /**
  * Dump MBeans retrieved via the given query to the given Writer, in the
  * format indicated in the parameters.
  * 
  * @param writer
  *         the recipient of the dump
  * @param mbeansPattern
  *         an ObjectName query to select MBeans to be dumped (a pattern
  *         with no wildcard is handled as a single MBean)
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, forward XML data to a TransformerHandler for XSLT
  *         processing if available, otherwise use a plain
  *         ContentHandler
  * @return the apparent encoding of the output data, e.g.
  *         "text/html; charset=UTF-8"
  * @throws SAXException
  *          on an error during processing of the XML
  */
 public static String dumpMBeansToXml(Writer writer, ObjectName mbeansPattern, boolean indent,
   String xsltLoc, boolean doProcessing) throws SAXException {
  return dumpMBeansToXmlInternal(writer, mbeansPattern, indent, xsltLoc, doProcessing);
 }

 /**
  * Dump MBeans retrieved via the given query to the given OutputStream, in the
  * format indicated in the parameters.
  * 
  * @param stream
  *         the recipient of the dump
  * @param mbeansPattern
  *         an ObjectName query to select MBeans to be dumped (a pattern
  *         with no wildcard is handled as a single MBean)
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, forward XML data to a TransformerHandler for XSLT
  *         processing if available, otherwise use a plain
  *         ContentHandler
  * @return the apparent encoding of the output data, e.g.
  *         "text/html; charset=UTF-8"
  * @throws SAXException
  *          on an error during processing of the XML
  */
 public static String dumpMBeansToXml(OutputStream stream, ObjectName mbeansPattern, boolean indent,
   String xsltLoc, boolean doProcessing) throws SAXException {
  return dumpMBeansToXmlInternal(stream, mbeansPattern, indent, xsltLoc, doProcessing);
 }

 /**
  * Internal implementation for pair of public dumpMBeansToXml methods,
  * allowing for the idea that the precise type of the {@code recipient}
  * parameter isn't clearly defined by the superclass type
  */
 public static String dumpMBeansToXmlInternal(Object recipient, ObjectName mbeansPattern, boolean indent,
   String xsltLoc, boolean doProcessing) throws SAXException {
  Collection<ObjectName> mbeanSet = getMatchingObjectNames(mbeansPattern);
  return dumpMBeansToXmlInternal(recipient, mbeanSet, indent, xsltLoc, doProcessing);
 }

 /**
  * Dump MBeans retrieved via the given query to the given ContentHandler,
  * default format (document markers, descriptions and values, no class
  * names). Intended for internal use, when an open handler is already
  * available.
  * 
  * @param handler
  *         the recipient of the dump
  * @param mbeansPattern
  *         an ObjectName query to select MBeans to be dumped (a pattern
  *         with no wildcard is handled as a single MBean)
  * @throws SAXException
  *          on an error during processing of the XML
  */
 public static void dumpMBeansToXml(ContentHandler handler, ObjectName mbeansPattern) throws SAXException {
  Collection<ObjectName> mbeanSet = getMatchingObjectNames(mbeansPattern);
  dumpMBeansToXml(handler, mbeanSet, true, true, false, true);
 }

 /**
  * Gets all ObjectNames that match the pattern.
  */
 public static Set<ObjectName> getMatchingObjectNames(ObjectName mbeansPattern) {
  MBeanServer mbeanServer = MBeanRegistry.getMBeanServer();
  // A pattern without wildcards returns at most that one name; a null pattern matches all MBeans.
  return mbeanServer.queryNames(mbeansPattern, null);
 }

 /**
  * Get a serializer for the given format (w/o XSL processing).
  * 
  * @param writer
  *         the recipient of the dump
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param lineBeginForIndent
  *         the line separator to use in the output
  * @return a ContentHandler that serializes the document according to the
  *         given specifications
  */
 public static ContentHandler getSerializer(Writer writer, boolean indent, String lineBeginForIndent) {
  return getSerializerInternal(writer, indent, lineBeginForIndent);
 }

 /**
  * Get a serializer for the given format (w/o XSL processing).
  * 
  * @param stream
  *         the recipient of the dump
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param lineBeginForIndent
  *         the line separator to use in the output
  * @return a ContentHandler that serializes the document according to the
  *         given specifications
  */
 public static ContentHandler getSerializer(OutputStream stream, boolean indent, String lineBeginForIndent) {
  return getSerializerInternal(stream, indent, lineBeginForIndent);
 }

 /**
  * Internal implementation for pair of public getSerializer methods, allowing
  * for the idea that the precise type of the {@code recipient} parameter
  * isn't clearly defined by the superclass type. Gets a serializer for the
  * given format (w/o XSL processing).
  * 
  * @param recipient
  *         the recipient of the dump
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param lineBeginForIndent
  *         the line separator to use in the output
  * @return a ContentHandler that serializes the document according to the
  *         given specifications
  */
 static private ContentHandler getSerializerInternal(Object recipient, boolean indent, String lineBeginForIndent) {
  // On Java 9+ the JDK-internal serializer loads but is not exported to this code; the public
  // identity TransformerHandler then serializes instead.
  if (!outputFormatConstructor.canAccess(null)) {
   return getIdentitySerializer(recipient, indent, lineBeginForIndent);
  }
  try {
   // The serializer always writes UTF-8. That is why getOutputMimeTypeWithEncoding reports
   // "text/xml; charset=UTF-8" for any handler that is not a TransformerHandler. When indenting is
   // on, each level adds one space.
   Object outputFormat = outputFormatConstructor.newInstance("xml", "UTF-8", indent);
   outputFormatSetLineSeparatorMethod.invoke(outputFormat, lineBeginForIndent);
   if (indent) {
    outputFormatSetIndentMethod.invoke(outputFormat, 1);
   }
   // Anything that is not a Writer goes to the OutputStream constructor. Any other type makes
   // newInstance throw IllegalArgumentException, which is not caught here.
   Constructor xmlSerializerConstructor = recipient instanceof Writer ? xmlSerializerWriterConstructor
     : xmlSerializerOutputStreamConstructor;
   Object xmlSerializer = xmlSerializerConstructor.newInstance(recipient, outputFormat);
   return (ContentHandler)xmlSerializer;
  } catch (InvocationTargetException e) {
   Throwable t = e.getCause();
   if (t instanceof RuntimeException) {
    throw (RuntimeException)t;
   } else if (t instanceof Error) {
    throw (Error)t;
   }
   throw new RuntimeException(e);
  } catch (InstantiationException | IllegalAccessException e) {
   throw new RuntimeException(e);
  }
 }

 /**
  * Serializer on public APIs: an identity TransformerHandler writing UTF-8 XML.
  */
 private static ContentHandler getIdentitySerializer(Object recipient, boolean indent, String lineBeginForIndent) {
  try {
   TransformerHandler handler = ((SAXTransformerFactory)getTransformerFactory()).newTransformerHandler();
   Transformer transformer = handler.getTransformer();
   transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
   transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
   transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
   transformer.setOutputProperty("{http://xml.apache.org/xalan}line-separator", lineBeginForIndent);
   handler.setResult(recipient instanceof Writer ? new StreamResult((Writer)recipient)
     : new StreamResult((OutputStream)recipient));
   return handler;
  } catch (TransformerConfigurationException e) {
   throw new RuntimeException(e);
  }
 }

 /**
  * Get a suitable ContentHandler for the given parameters, possibly including
  * XSL processing. Choose between the default serializing ContentHandler
  * without actual XSLT, and a more interesting TransformerHandler. If a
  * TransformerHandler is used, it's written to the output location. The
  * assumption is that indenting is handled within the XSLT processing.
  * 
  * @param recipient
  *         the recipient of the dump
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, request a TransformerHandler for XSLT processing if
  *         available, otherwise use a plain ContentHandler
  * @return a ContentHandler that serializes the document according to the
  *         given specifications
  * @throws SAXException
  *          on an error while setting up the XSL processor
  */
 public static ContentHandler getSerializer(Writer recipient, boolean indent, String xsltLoc,
   boolean doProcessing) throws SAXException {
  return getSerializerInternal(recipient, indent, xsltLoc, doProcessing);
 }

 /**
  * Get a suitable ContentHandler for the given parameters, possibly including
  * XSL processing. Choose between the default serializing ContentHandler
  * without actual XSLT, and a more interesting TransformerHandler. If a
  * TransformerHandler is used, it's written to the output location. The
  * assumption is that indenting is handled within the XSLT processing.
  * 
  * @param recipient
  *         the recipient of the dump
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, request a TransformerHandler for XSLT processing if
  *         available, otherwise use a plain ContentHandler
  * @return a ContentHandler that serializes the document according to the
  *         given specifications
  * @throws SAXException
  *          on an error while setting up the XSL processor
  */
 public static ContentHandler getSerializer(OutputStream recipient, boolean indent, String xsltLoc,
   boolean doProcessing) throws SAXException {
  return getSerializerInternal(recipient, indent, xsltLoc, doProcessing);
 }

 /**
  * Internal implementation for pair of public getSerializer methods, allowing
  * for the idea that the precise type of the {@code recipient} parameter
  * isn't clearly defined by the superclass type. Gets a ContentHandler for
  * the given parameters, possibly including XSL processing.
  * 
  * @param recipient
  *         the recipient of the dump
  * @param indent
  *         if true, pretty-print indenting in the dump data
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @param doProcessing
  *         if true, request a TransformerHandler for XSLT processing if
  *         available, otherwise use a plain ContentHandler
  * @return a ContentHandler that serializes the document according to the
  *         given specifications
  * @throws SAXException
  *          on an error while setting up the XSL processor
  */
 static private ContentHandler getSerializerInternal(Object recipient, boolean indent, String xsltLoc,
   boolean doProcessing) throws SAXException {
  // If XSLT processing is requested and a stylesheet is found, a
  // TransformerHandler applies the stylesheet directly. Otherwise a plain
  // serializer is used and the stylesheet, if any, is referenced in an
  // "xml-stylesheet" processing instruction (PI), so that clients such as
  // web browsers can apply the style themselves.
  String xsltAbsLoc = xsltLoc;
  if (xsltLoc != null) {
   URL xsltURL = MBeanUtilities.getAppropriateURL(xsltLoc);
   // If the location does not resolve to a URL, the string is used unchanged, either as the
   // stylesheet system ID or as the href.
   if (xsltURL != null) {
    xsltAbsLoc = xsltURL.toString();
    // Without processing, the stylesheet is only named in a processing instruction that the client
    // reads. A file: or jar:file: URL would point at a path on the client's own machine, so the
    // reference is dropped.
    if (!doProcessing) {
     // If processing is turned off overall, ignore any local or jar:file
     // style sheet.
     String protocol = xsltURL.getProtocol();
     if ("file".equals(protocol) || ("jar".equals(protocol) && xsltAbsLoc.startsWith("jar:file:"))) {
      xsltAbsLoc = null;
     }
    }
   }
  }
  // In this branch the indent flag is not used; output formatting comes from the stylesheet.
  if (doProcessing && xsltAbsLoc != null) {
   try {
    SAXTransformerFactory tFactory = (SAXTransformerFactory)getTransformerFactory();
    TransformerHandler handler = tFactory.newTransformerHandler(new StreamSource(xsltAbsLoc));
    // The result type follows the recipient: a Writer gets a character stream, and anything else
    // is cast to OutputStream.
    handler.setResult(recipient instanceof Writer ? new StreamResult((Writer)recipient)
      : new StreamResult((OutputStream)recipient));
    return handler;
   } catch (TransformerConfigurationException e) {
    throw new SAXException(e);
   }
  }
  ContentHandler retval = getSerializerInternal(recipient, indent, System.lineSeparator());
  if (xsltAbsLoc != null) {
   // The processing instruction is sent immediately, ahead of any event the caller sends to the
   // returned handler.
   retval.processingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" + xsltAbsLoc + "\"");
  }
  return retval;
 }

 /**
  * Get a TransformerHandler for the given stylesheet specification
  * 
  * @param xsltLoc
  *         a String containing the XSLT transformation style or its
  *         location, see MBeanUtilities.getAppropriateURL(String)
  * @return a TransformerHandler for the given stylesheet, or null if
  *         {@code xsltLoc} is null
  * @throws SAXException
  *          on an error while setting up the XSLT processor
  */
 public static TransformerHandler getTransformerHandler(String xsltLoc) throws SAXException {
  if (xsltLoc != null) {
   URL xsltURL = MBeanUtilities.getAppropriateURL(xsltLoc);
   if (xsltURL != null) {
    xsltLoc = xsltURL.toString();
   }
  }
  // Returns null only for a null location. An unresolvable non-null string is passed on unchanged
  // as the stylesheet system ID.
  if (xsltLoc == null) {
   return null;
  }
  try {
   SAXTransformerFactory tFactory = (SAXTransformerFactory)getTransformerFactory();
   return tFactory.newTransformerHandler(new StreamSource(xsltLoc));
  } catch (TransformerConfigurationException e) {
   throw new SAXException(e);
  }
 }

 /**
  * Find out the apparent type of output from templates. Basically, this
  * consists of the "media-type" property of the output properties, or if not
  * given, the mime type corresponding to the "method" property. For type
  * "text/*", the "encoding" property is added parenthetically as
  * "charset=xyz". So for example: text/html; charset=UTF-8
  * 
  * @param templates
  *         the Templates or null (for the default "xml" method and "UTF-8"
  *         encoding).
  * @return the apparent type of output
  */
 public static String getOutputMimeTypeWithEncoding(Templates templates) {
  if (templates == null) {
   return "text/xml; charset=UTF-8";
  } else {
   return getOutputMimeTypeWithEncoding(templates.getOutputProperties());
  }
 }

 /**
  * Find out the apparent type of output from a transformer. Basically, this
  * consists of the "media-type" property of the output properties, or if not
  * given, the mime type corresponding to the "method" property. For type
  * "text/*", the "encoding" property is added parenthetically as
  * "charset=xyz". So for example: text/html; charset=UTF-8
  * 
  * @param xf
  *         a Transformer or null (for the default "xml" method and "UTF-8"
  *         encoding).
  * @return the apparent type of output
  */
 public static String getOutputMimeTypeWithEncoding(Transformer xf) {
  if (xf == null) {
   return "text/xml; charset=UTF-8";
  } else {
   return getOutputMimeTypeWithEncoding(xf.getOutputProperties());
  }
 }

 /**
  * Find out the apparent type of output from the output properties of a
  * javax.xml.transform.Transformer. Basically, this consists of the
  * "media-type" property of the output properties, or if not given, the mime
  * type corresponding to the "method" property. For type "text/*", the
  * "encoding" property is added parenthetically as "charset=xyz". So for
  * example: text/html; charset=UTF-8
  * 
  * @param xsfProps
  *         the Properties of a Transformer, TransformerHandler or null (for
  *         the default "xml" method and "UTF-8" encoding).
  * @return the apparent type of output
  */
 public static String getOutputMimeTypeWithEncoding(Properties xsfProps) {
  if (xsfProps == null) {
   return "text/xml; charset=UTF-8";
  }
  String outputType = xsfProps.getProperty("media-type");
  if (outputType == null) {
   switch (xsfProps.getProperty("method")) {
   case "html":
   case "xhtml":
    outputType = "text/html";
    break;
   case "text":
    outputType = "text/plain";
    break;
   // "xml" and any unlisted method name map to "text/xml".
   default:
    outputType = "text/xml";
   }
  }
  // With method "html", encoding "ISO-8859-1" and no media-type, the result is "text/html;
  // charset=ISO-8859-1". A media-type such as "application/xml" is returned without a charset. A
  // value that already contains "charset=" is left alone.
  if (outputType.startsWith("text/") && !outputType.contains("charset=")) {
   String outputEnc = xsfProps.getProperty("encoding");
   if (outputEnc != null) {
    outputType = outputType + "; charset=" + outputEnc;
   }
  }
  return outputType;
 }

 /**
  * Find out the apparent type of output from a ContentHandler. Basically,
  * this consists of the "media-type" property of the output properties, or if
  * not given, the mime type corresponding to the "method" property.
  * 
  * @param handler
  *         a TransformerHandler or null (for the default "xml" method and
  *         "UTF-8" encoding).
  * @return the apparent type of output
  */
 public static String getOutputMimeTypeWithEncoding(ContentHandler handler) {
  // A TransformerHandler reports its stylesheet's output properties. Any other handler is taken to
  // be the reflective serializer, which always writes UTF-8 XML.
  if (handler instanceof TransformerHandler) {
   TransformerHandler tHandler = (TransformerHandler)handler;
   return getOutputMimeTypeWithEncoding(tHandler.getTransformer());
  } else {
   return getOutputMimeTypeWithEncoding((Transformer)null);
  }
 }

 /**
  * Gets the preferred transformer factory
  */
 public static TransformerFactory getTransformerFactory() {
  TransformerFactory retval;
  // The preferred factory class is loaded reflectively, and a new instance is created on every
  // call. Any Exception falls back to the JAXP default factory. Only the fallback sets the
  // version-warning feature, and a factory that does not know it throws IllegalArgumentException,
  // which is ignored.
  try {
   Class jaxpFactoriesClass = Class.forName("wt.util.xml.jaxp.JAXPFactories");
   Method getTransformerFactoryMethod = jaxpFactoriesClass.getMethod("getTransformerFactory");
   Object jaxpFactories = jaxpFactoriesClass.newInstance();
   retval = (TransformerFactory)getTransformerFactoryMethod.invoke(jaxpFactories);
  } catch (Exception e) {
   ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
   retval = TransformerFactory.newInstance();
   try {
    // suppress Saxon version warnings in the output
    retval.setAttribute("http://saxon.sf.net/feature/version-warning", Boolean.FALSE);
   } catch (IllegalArgumentException iae) {
   }
  }
  return retval;
 }

 /**
  * Dump each registered MBean managed by the MBeanServer of the
  * MBeanRegistry to the given XML ContentHandler.
  * 
  * @param handler
  *         the consumer that will process the dump (@see getSerializer)
  * @param withStartDocument
  *         if true, a {@code startDocument} doc event will be sent
  *         before any other calls go out, and likewise, an
  *         {@code endDocument} doc event after all other calls
  * @param withDescriptions
  *         controls whether MBean and attribute descriptions are included
  * @param withClassName
  *         controls whether MBean class names are included
  * @param withValues
  *         controls whether attribute values are included
  */
 public static void dumpAllMBeansToXml(ContentHandler handler, boolean withStartDocument,
   boolean withDescriptions, boolean withClassName, boolean withValues) throws SAXException {
  // The document events enclose the root "mbeanserver" element, which carries the current time.
  if (withStartDocument) handler.startDocument();
  AttributesImpl attrs = new AttributesImpl();
  addAttribute(attrs, "time", MBeanUtilities.renderAsTimestampPlusTimeZone(new java.sql.Timestamp(System
    .currentTimeMillis())));
  startXMLElement(handler, MBEAN_DUMP_TOP_ELEMENT_NAME, attrs);
  final MBeanServer mbeanServer = MBeanRegistry.getMBeanServer();
  // A null pattern and a null query together select every registered MBean.
  Set<ObjectName> onSet = mbeanServer.queryNames(null, null);
  // false here, since this method has already sent startDocument if asked. The nested call only
  // adds an "mbeans" element inside the root.
  dumpMBeansToXml(handler, onSet, false, withDescriptions, withClassName, withValues);
  endXMLElement(handler, MBEAN_DUMP_TOP_ELEMENT_NAME);
  if (withStartDocument) handler.endDocument();
 }

 /**
  * Node in the hierarchy of ObjectNames: a domain (the part before the ":"),
  * a common prefix of key properties, or an MBean itself.
  */
 static final class ObjectNameWrapper implements Comparable<ObjectNameWrapper> {
  /**
   * Null for synthesized levels that are not registered MBeans.
   */
  final ObjectName objectName;
  final String nameString;
  final boolean inOurDomain;
  String propKey; // null for "domain" nodes
  String propValue; // null for "domain" nodes
  ArrayList<ObjectNameWrapper> children;
  ObjectNameWrapper(ObjectName objectName) {
   this.objectName = objectName;
   this.nameString = objectName.toString();
   this.inOurDomain = "com.lorlevik".equals(objectName.getDomain());
  }
  ObjectNameWrapper(String inferredNameString) {
   this.objectName = null;
   this.nameString = inferredNameString;
   // With no ObjectName to ask, domain grouping for synthesized levels is decided by a prefix test
   // on the name.
   this.inOurDomain = inferredNameString.startsWith("com.lorlevik");
  }
  @Override
  public int compareTo(ObjectNameWrapper o) {
   // Only nodes passed through addChild have propKey and propValue set. Every sibling list is
   // either all roots or all children of one parent, so o.propValue is non-null whenever
   // this.propValue is. Siblings sort by property value, then key, then the domain grouping, then
   // the full name string.
   if (propValue != null) {
    int h = propValue.compareTo(o.propValue);
    if (h != 0) {
     return h;
    }
    h = propKey.compareTo(o.propKey);
    if (h != 0) {
     return h;
    }
   }
   if (inOurDomain != o.inOurDomain) {
    // Put com.lorlevik domain names first
    return inOurDomain ? -1 : +1;
   }
   return nameString.compareTo(o.nameString);
  }
  @Override
  public boolean equals(Object obj) {
   if (obj == this) return true;
   if (!(obj instanceof ObjectNameWrapper)) return false;
   ObjectNameWrapper o = (ObjectNameWrapper)obj;
   // Equality and hash use only the name string, matching the key of the map in getHierarchyRoots.
   // A synthesized node and a registered MBean with the same string are equal.
   return nameString.equals(o.nameString);
  }
  @Override
  public int hashCode() {
   return nameString.hashCode();
  }
  boolean isDomain() {
   return propKey == null;
  }
  void addChild(ObjectNameWrapper child) {
   // The child name is the parent name, one separator character, then "key=value". Parent
   // "d:type=A" and child "d:type=A,name=B" give propKey "name" and propValue "B". Parent "d" and
   // child "d:type=A" give "type" and "A". The split is at the first '=', so the value may itself
   // contain '='.
   String childNameProp = child.nameString.substring(nameString.length() + 1);
   int offset = childNameProp.indexOf('=');
   child.propKey = childNameProp.substring(0, offset);
   child.propValue = childNameProp.substring(offset + 1);
   if (children == null) {
    children = new ArrayList<>(1);
   }
   children.add(child);
  }
 }

 /**
  * Builds the name tree. The map holds every node by its name string, so duplicate ObjectNames
  * collapse into one node.
  */
 private static Collection<ObjectNameWrapper> getHierarchyRoots(Collection<ObjectName> mbeans) {
  Map<String, ObjectNameWrapper> hierarchyMap = MBeanUtilities.newHashMap(mbeans.size(), 0.75f);
  mbeans.forEach(on -> {
   ObjectNameWrapper onw = new ObjectNameWrapper(on);
   hierarchyMap.put(onw.nameString, onw);
  });
  ArrayList<ObjectNameWrapper> retval = new ArrayList<>();
  (new ArrayList<>(hierarchyMap.values())).forEach(
    onw -> addToHierarchy(retval, onw, hierarchyMap));
  trimAndSort(retval);
  return retval;
 }

 /**
  * Recursively trims spare capacity and sorts each sibling list with ObjectNameWrapper.compareTo,
  * so output order does not depend on query order.
  */
 private static void trimAndSort(ArrayList<ObjectNameWrapper> root) {
  root.trimToSize();
  Collections.sort(root);
  root.forEach(child -> {
   if (child.children != null) trimAndSort(child.children);
  });
 }

 private static void addToHierarchy(Collection<ObjectNameWrapper> retval, ObjectNameWrapper onw,
   Map<String, ObjectNameWrapper> hierarchyMap) {
  String nameString = onw.nameString;
  // The parent name is everything before the last ','. When no ',' comes after the ':', it is
  // everything before the ':'. For example, "d:type=A,name=B" has parent "d:type=A", whose parent
  // is the domain "d". "d" has neither separator, so it becomes a root.
  int split = Math.max(nameString.indexOf(':'), nameString.lastIndexOf(','));
  if (split >= 0) {
   String parentNameString = nameString.substring(0, split);
   ObjectNameWrapper parent = hierarchyMap.get(parentNameString);
   // A missing intermediate level is created with no ObjectName and attached to its own parent
   // first. Only then is it put in the map, so later siblings reuse the same node. A registered
   // MBean whose name is a prefix of another name serves as the parent itself, which is why MBean
   // nodes can have children.
   if (parent == null) {
    parent = new ObjectNameWrapper(parentNameString);
    addToHierarchy(retval, parent, hierarchyMap);
    hierarchyMap.put(parentNameString, parent);
   }
   parent.addChild(onw);
  } else {
   retval.add(onw);
  }
 }

 /**
  * Dump each of the supplied MBeans of the MBeanServer of the MBeanRegistry
  * to the given XML ContentHandler.
  * 
  * @param handler
  *         the consumer that will process the dump (@see getSerializer)
  * @param mbeans
  *         a Collection of ObjectNames of the MBeans that should be dumped
  * @param withStartDocument
  *         if true, a {@code startDocument} doc event will be sent
  *         before any other calls go out, and likewise, an
  *         {@code endDocument} doc event after all other calls
  * @param withDescriptions
  *         controls whether MBean and attribute descriptions are included
  * @param withClassName
  *         controls whether MBean class names are included
  * @param withValues
  *         controls whether attribute values are included
  */
 public static void dumpMBeansToXml(ContentHandler handler, Collection<ObjectName> mbeans,
   boolean withStartDocument, boolean withDescriptions, boolean withClassName, boolean withValues)
   throws SAXException {
  if (withStartDocument) handler.startDocument();
  AttributesImpl attrs = new AttributesImpl();
  addAttribute(attrs, "time", MBeanUtilities.renderAsTimestampPlusTimeZone(new java.sql.Timestamp(System
    .currentTimeMillis())));
  startXMLElement(handler, "mbeans", attrs);
  // MBeans are written as a tree built from their names, not in the order given. Duplicate names
  // are written once.
  dumpMBeansToXml(handler, getHierarchyRoots(mbeans), withDescriptions, withClassName, withValues);
  endXMLElement(handler, "mbeans");
  if (withStartDocument) handler.endDocument();
 }

 private static void dumpMBeansToXml(final ContentHandler handler,
   final Collection<ObjectNameWrapper> hierarchyNodes, final boolean withDescriptions,
   final boolean withClassName, final boolean withValues) throws SAXException {
  for (ObjectNameWrapper node : hierarchyNodes) {
   ObjectName objectName = node.objectName;
   String nameString = node.nameString;
   // A null objectName marks a synthesized level. It is written as "domain" when it has no
   // property, otherwise as "objectNamePropComp" with propKey and propValue.
   if (objectName == null) {
    // Recursively handle more hierarchy
    final String domainOrPropcomp = node.isDomain() ? "domain" : "objectNamePropComp";
    AttributesImpl attrs = new AttributesImpl();
    addAttribute(attrs, "name", nameString);
    addObjectNamePropAttrs(attrs, node);
    startXMLElement(handler, domainOrPropcomp, attrs);
    dumpMBeansToXml(handler, node.children, withDescriptions, withClassName, withValues);
    endXMLElement(handler, domainOrPropcomp);
   } else {
    // We reached an MBean!
    AttributesImpl attrs = new AttributesImpl();
    addAttribute(attrs, "objectName", nameString);
    addObjectNamePropAttrs(attrs, node);
    startXMLElement(handler, "mbean", attrs);
    MBeanServer mBeanServer = MBeanRegistry.getMBeanServer();
    MBeanInfo mbeanInfo;
    try {
     // Any failure here is logged at debug level, for example an MBean unregistered after the
     // query. The mbean element is still written without info, and its children are still dumped.
     mbeanInfo = mBeanServer.getMBeanInfo(objectName);
    } catch (Throwable t) {
     mbeanInfo = null;
     logger.debug("Error getting MBeanInfo for " + objectName,
       ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t));
    }
    if (mbeanInfo != null) {
     if (withDescriptions) {
      String description = mbeanInfo.getDescription();
      if (description != null) {
       sendSimpleElemToXML(handler, "description", description);
      }
     }
     if (withClassName) {
      String className = mbeanInfo.getClassName();
      if (className != null) {
       sendSimpleElemToXML(handler, "classname", className);
      }
     }
     MBeanAttributeInfo[] mbeanAttributesInfo = mbeanInfo.getAttributes();
     // The TreeMap writes attributes in name order. If two infos share a name, the later one
     // replaces the earlier.
     TreeMap<String, MBeanAttributeInfo> attrInfos = new TreeMap<>();
     for (MBeanAttributeInfo attrInfo : mbeanAttributesInfo)
      attrInfos.put(attrInfo.getName(), attrInfo);
     AttributeList attrValues = null;
     try {
      // All attributes are read in one call. Per the JMX API, getAttributes leaves out any
      // attribute it could not read, so the list may hold fewer entries than requested. If the
      // call itself fails, attrValues stays null and no attrs element is written.
      attrValues = mBeanServer.getAttributes(objectName,
        attrInfos.keySet().toArray(new String[attrInfos.size()]));
     } catch (Throwable t) {
      logger.debug("Error getting attributes for " + objectName,
        ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t));
     }
     dumpMBeanAttrValueToXml(handler, attrValues, attrInfos, withValues, withDescriptions);
    }
    final ArrayList<ObjectNameWrapper> children = node.children;
    if (children != null) {
     // Dump child ObjectNames of this MBean
     startXMLElement(handler, "children");
     dumpMBeansToXml(handler, children, withDescriptions, withClassName, withValues);
     endXMLElement(handler, "children");
    }
    endXMLElement(handler, "mbean");
   }
  }
 }

 private static void addObjectNamePropAttrs(AttributesImpl attrs, ObjectNameWrapper node) {
  final String propKey = node.propKey;
  // Root nodes carry no propKey, so they get only their name attribute.
  if (propKey != null) {
   addAttribute(attrs, "propKey", propKey);
   addAttribute(attrs, "propValue", node.propValue);
  }
 }

 /**
  * Dump an attribute value, including its values, to the given
  * ContentHandler.
  */
 public static void dumpMBeanAttrValueToXml(ContentHandler handler, Object attrValue) throws SAXException {
  // Nested values are always dumped with values and never with descriptions. attrInfos is read
  // only when withDescriptions is true, so the null map is never looked up on this path.
  dumpMBeanAttrValueToXml(handler, attrValue, null, true, false);
 }

 /**
  * Dump the contents of a Java object to an XML handler. This is the core of
  * our reflective dumping. Compound structures, and arrays and collections,
  * in particular, descend recursively.
  * 
  * @param handler
  *         the consumer that will process the dump (@see getSerializer)
  * @param attrValue
  *         the object that should be dumped
  * @param attrInfos
  *         a map of attribute names to their MBeanAttributeInfo objects
  *         (used only for attributes within an AttributeList)
  * @param withValues
  *         whether attribute values should be dumped
  * @param withDescriptions
  *         whether attribute descriptions should be dumped, in which case
  *         proper annotations are added
  */
 private static void dumpMBeanAttrValueToXml(ContentHandler handler, Object attrValue,
   Map<String, MBeanAttributeInfo> attrInfos, boolean withValues, boolean withDescriptions)
   throws SAXException {
  if (attrValue == null) return;
  // Use the dynamic type rather than declared type as appropriate, allowing
  // superclass instances to pick up subclass specific handling
  if (attrValue.getClass().isArray()) {
   startXMLElement(handler, "array");
   int length = Array.getLength(attrValue);
   for (int idx = 0; idx < length; idx++) {
    startXMLElement(handler, "elem");
    // Elements recurse through the one-argument form. Below the first level, values are therefore
    // always included and descriptions never are.
    dumpMBeanAttrValueToXml(handler, Array.get(attrValue, idx));
    endXMLElement(handler, "elem");
   }
   endXMLElement(handler, "array");
  } else if (attrValue instanceof AttributeList) {
   startXMLElement(handler, "attrs");
   dumpMBeanAttrsToXml(handler, (AttributeList)attrValue, attrInfos, withValues, withDescriptions);
   endXMLElement(handler, "attrs");
  } else if (attrValue instanceof Collection) {
   Collection coll = (Collection)attrValue;
   startXMLElement(handler, "coll");
   for (Object elem : coll) {
    startXMLElement(handler, "elem");
    dumpMBeanAttrValueToXml(handler, elem);
    endXMLElement(handler, "elem");
   }
   endXMLElement(handler, "coll");
  } else if (attrValue instanceof CompositeData) {
   CompositeData cd = (CompositeData)attrValue;
   startXMLElement(handler, "struct");
   Iterator itemNameIter = cd.getCompositeType().keySet().iterator();
   // CompositeData.values() is ordered by ascending item name, the same order as the CompositeType
   // key set. This keeps the two iterators paired item by item.
   Iterator itemValueIter = cd.values().iterator();
   while (itemNameIter.hasNext()) {
    String itemName = (String)itemNameIter.next();
    Object itemValue = itemValueIter.next();
    AttributesImpl itemAttrs = new AttributesImpl();
    addAttribute(itemAttrs, "name", itemName);
    startXMLElement(handler, "item", itemAttrs);
    dumpMBeanAttrValueToXml(handler, itemValue);
    endXMLElement(handler, "item");
   }
   endXMLElement(handler, "struct");
  } else if (attrValue instanceof TabularData) {
   TabularData td = (TabularData)attrValue;
   startXMLElement(handler, "structArray");
   // Each row is written as its own struct element, in the order getSortedData returns.
   CompositeData[] cds = MBeanUtilities.getSortedData(td);
   for (CompositeData cd : cds) {
    dumpMBeanAttrValueToXml(handler, cd);
   }
   endXMLElement(handler, "structArray");
  } else if (attrValue instanceof java.util.Date) {
   // This branch must stay ahead of the toString fallback. java.sql.Timestamp values take it too,
   // since Timestamp extends Date.
   sendTextNodeToXML(handler, MBeanUtilities.renderAsTimestampPlusTimeZone((java.util.Date)attrValue));
  } else {
   sendTextNodeToXML(handler, attrValue.toString());
  }
 }

 @SuppressWarnings("unchecked")
 private static void dumpMBeanAttrsToXml(ContentHandler handler, AttributeList attributes,
   Map<String, MBeanAttributeInfo> attrInfos, boolean withValues, boolean withDescriptions)
   throws SAXException {
  // AttributeList is a raw list. Every element must be an Attribute, or the loop throws
  // ClassCastException.
  for (Attribute attr : (Iterable<Attribute>)(Iterable)attributes) {
   String name = attr.getName();
   AttributesImpl attrs = new AttributesImpl();
   addAttribute(attrs, "name", name);
   if (withDescriptions) {
    // Every attribute name in the list must be a key in attrInfos. At the call site this holds
    // because the requested names were taken from that map.
    String desc = attrInfos.get(name).getDescription();
    if (desc != null) {
     addAttribute(attrs, "description", desc);
    }
   }
   startXMLElement(handler, "attr", attrs);
   if (withValues) {
    dumpMBeanAttrValueToXml(handler, attr.getValue());
   }
   endXMLElement(handler, "attr");
  }
 }

 /**
  * Fix up possibly bad string content for XML output. Characters that are not
  * valid XML characters are replaced with {@link #SAFE_CHAR}; valid surrogate
  * pairs are kept.
  * 
  * @param origText
  * @return the fixed String
  */
 public static String fixStringForXml(String origText) {
  int origSize = origText.length();
  // trueEnd is the last index, and a high surrogate there has no room for a partner. For an empty
  // string it is -1 and the loop never runs.
  int trueEnd = origSize - 1;
  StringBuilder sb = new StringBuilder(origSize);
  for (int i = 0; i < origSize; i++) {
   char ch = origText.charAt(i);
   // Valid BMP characters are copied. A high surrogate is kept only together with a following low
   // surrogate whose combined code point is valid. Anything else becomes SAFE_CHAR, including a
   // lone low surrogate or a high surrogate at the last index. The result always has the input's
   // length. For example, 'a', U+0000, 'b' becomes 'a', U+25A1, 'b'. An empty string returns
   // empty; a null string throws NullPointerException.
   if (isValidXmlChar(ch)) {
    sb.append(ch);
   } else if (i < trueEnd && Character.isHighSurrogate(ch)) {
    ch = origText.charAt(i + 1);
    if (Character.isLowSurrogate(ch) && isValidXmlChar(Character.toCodePoint(origText.charAt(i), ch))) {
     sb.append(origText.charAt(i++));
     sb.append(origText.charAt(i));
    } else {
     sb.append(SAFE_CHAR);
    }
   } else {
    sb.append(SAFE_CHAR);
   }
  }
  return sb.toString();
 }

 /**
  * Fix up possibly bad characters in a char[] for XML output. Characters that
  * are not valid XML characters are replaced with {@link #SAFE_CHAR}; valid
  * surrogate pairs are kept.
  * 
  * @param orig
  *         the original array that will be filtered
  */
 public static void fixCharArrayForXml(char[] orig) {
  // Filters in place, changing the caller's array, and the length never changes. For an unpaired
  // high surrogate, only that char is replaced here; the char after it is checked on the next
  // pass.
  int origSize = orig.length;
  int trueEnd = origSize - 1;
  for (int i = 0; i < origSize; i++) {
   char ch = orig[i];
   if (isValidXmlChar(ch)) {
    // Keep all valid XML 1.0 characters as is
    continue;
   } else if (i < trueEnd && Character.isHighSurrogate(ch)) {
    // Find an attached low surrogate
    ch = orig[i + 1];
    if (Character.isLowSurrogate(ch) && isValidXmlChar(Character.toCodePoint(orig[i], ch))) {
     // Keep the valid surrogate pair and skip its low surrogate
     i++;
    } else {
     // But if none found, replace the high surrogate character
     orig[i] = SAFE_CHAR;
    }
   } else {
    orig[i] = SAFE_CHAR;
   }
  }
 }
 
 private static boolean isValidXmlChar(int ch) {
  // XML 1.0 character ranges, when the JDK-internal XMLChar is not accessible (Java 9+)
  if (!isValidXmlCharMethod.canAccess(null)) {
   return ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xD7FF) || (ch >= 0xE000 && ch <= 0xFFFD)
     || (ch >= 0x10000 && ch <= 0x10FFFF);
  }
  try {
   // The int parameter accepts single chars as well as supplementary code points built from
   // surrogate pairs. If the reflective call fails, the character is treated as valid and kept.
   return (Boolean)isValidXmlCharMethod.invoke(null, ch);
  } catch (Throwable t) {
   logger.debug("Error in isValidXmlChar",
     ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t));
   return true;
  }
 }

 public static void startXMLElement(ContentHandler handler, String elemName) throws SAXException {
  // The namespace is empty, and the element name serves as both local and qualified name.
  // EMPTY_XML_ATTRS is declared below, but this method only runs after class initialization has
  // set it.
  handler.startElement(EMPTY_NAMESPACE_URI, elemName, elemName, EMPTY_XML_ATTRS);
 }

 // Empty AttributesImpl suitable for reuse (should not be altered)
 private static final Attributes EMPTY_XML_ATTRS = new AttributesImpl();

 public static void startXMLElement(ContentHandler handler, String elemName, AttributesImpl attributes)
   throws SAXException {
  handler.startElement(EMPTY_NAMESPACE_URI, elemName, elemName, attributes);
 }

 public static void endXMLElement(ContentHandler handler, String elemName) throws SAXException {
  handler.endElement(EMPTY_NAMESPACE_URI, elemName, elemName);
 }

 public static void addAttribute(AttributesImpl attrs, String name, String value) {
  // The value is filtered for XML characters first, so it must not be null.
  attrs.addAttribute(EMPTY_NAMESPACE_URI, name, name, "CDATA", fixStringForXml(value));
 }

 public static void addUnfilteredAttribute(AttributesImpl attrs, String name, String value) {
  // Written exactly as given, so the caller must ensure it holds only valid XML characters.
  attrs.addAttribute(EMPTY_NAMESPACE_URI, name, name, "CDATA", value);
 }

 public static void sendSimpleElemToXML(ContentHandler handler, String elemName, String elemValue)
   throws SAXException {
  startXMLElement(handler, elemName);
  sendTextNodeToXML(handler, elemValue);
  endXMLElement(handler, elemName);
 }

 public static void sendTextNodeToXML(ContentHandler handler, String value) throws SAXException {
  // A null value writes nothing, leaving the enclosing element empty.
  if (value != null) {
   char[] charArray = value.toCharArray();
   // toCharArray returns a new array, so filtering in place never alters the String itself.
   fixCharArrayForXml(charArray);
   handler.characters(charArray, 0, charArray.length);
  }
 }

 public static void sendUnfilteredTextNodeToXML(ContentHandler handler, String value) throws SAXException {
  if (value != null) {
   char[] charArray = value.toCharArray();
   // No filtering is applied here, so the caller must ensure the text holds only valid XML
   // characters.
   handler.characters(charArray, 0, charArray.length);
  }
 }

}
