package wt.jmx.core.mbeans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;

/**
 * Provides a simple MBean representation of a file.
 *
 * @see FileViewerMBean
 */
public class FileViewer extends AbstractFileView implements FileViewerMBean {
   /**
    * Factory for creating a FileViewer instance.
    * @param file File to proxy.
    * @return New FileViewer instance.
    */
   public static FileViewer newFileViewer(final File file) {
      // Turns the checked NotCompliantMBeanException into an unchecked one, so callers need not
      // declare or catch it.
      try {
         return new FileViewer(file);
      }
      catch (final NotCompliantMBeanException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /**
    * Constructor.
    * @param file File to proxy.
    */
   public FileViewer(final File file) throws NotCompliantMBeanException {
      // Subclasses with an extended MBean interface use the two-argument constructor instead.
      this(FileViewerMBean.class, file);
   }

   /**
    * Constructor (for use by subclasses).
    * @param mbeanInterface Class representing MBean's interface.
    * @param file File to proxy.
    */
   public FileViewer(final Class mbeanInterface, final File file) throws NotCompliantMBeanException {
      super(mbeanInterface, file);
   }

   /**
    * {@inheritDoc}
    * This implementation functions by calling <code>getFile().length()</code>.
    */
   @Override
   public long getSize() {
      // File.length() gives 0 for a missing file, so absence and emptiness look the same here.
      return getFile().length();
   }

   /**
    * {@inheritDoc}
    * This implementation functions by calling <code>viewFile(0, DEFAULT_MAX_VIEW_CHARS)</code>.
    * @throws IOException If file could not be retrieved/read.
    */
   @Override
   public String[] viewFile() throws IOException {
      // A maxLines of 0 means no line limit, so only the character cap applies.
      return viewFile(0, DEFAULT_MAX_VIEW_CHARS);
   }

   private BufferedReader getReader() throws IOException {
      final File file = getFile();
      // A fresh stream is opened on every call, so each view or search reads the file as it is at
      // that moment.
      return MBeanUtilities.getReader(new FileInputStream(file), file.getName(), null);
   }

   /**
    * {@inheritDoc}
    *
    * @throws IOException            If file could not be retrieved/read.
    */
   @Override
   public String[] viewFile(final long maxLines, final long maxChars) throws IOException {
      return MBeanUtilities.tail(getReader(), maxLines, maxChars, true);
   }

   /**
    * {@inheritDoc}
    * This implementation functions by calling {@link MBeanUtilities#searchText}.
    * @throws NullPointerException       if the specified regular expression pattern is null.
    * @throws PatternSyntaxException     if the expression's syntax is invalid.
    * @throws IOException                if an I/O error occurs.
    */
   @Override
   public String[] searchFile(final String searchRegexp, final boolean numberLines) throws IOException {
      return MBeanUtilities.searchText(getReader(), searchRegexp, numberLines);
   }

   /**
    * {@inheritDoc}
    * This implementation functions by calling {@link #searchFile(String,String,boolean,int)} with
    * <code>maxLines</code> set to -1.
    * @throws NullPointerException       if the specified start regular expression pattern is null.
    * @throws PatternSyntaxException     if the expression's syntax is invalid.
    * @throws IOException                if an I/O error occurs.
    */
   @Override
   public String[] searchFile(final String searchRegexp, final String newEntryRegexp, final boolean numberLines) throws IOException {
      // A maxLines of -1 means no limit on the number of returned lines.
      return searchFile(searchRegexp, newEntryRegexp, numberLines, -1);
   }

   /**
    * {@inheritDoc}
    * This implementation functions by calling {@link MBeanUtilities#searchText}.
    * @throws NullPointerException       if the specified regular expression pattern is null.
    * @throws PatternSyntaxException     if the expression's syntax is invalid.
    * @throws IOException                if an I/O error occurs.
    */
   @Override
   public String[] searchFile(final String searchRegexp, final String newEntryRegexp, final boolean numberLines, final int maxLines) throws IOException {
      // Per the interface contract, a null or empty entry pattern is replaced with the Dumper
      // MBean's default.
      final String entryRegexp = Dumper.cleanDefaultNewEntryRegexp(this, newEntryRegexp);
      return MBeanUtilities.searchText(getReader(), searchRegexp, entryRegexp, numberLines, maxLines);
   }

   /**
    * {@inheritDoc}
    * <p>
    * This implementation functions by calling {@link Emailer#emailFile}.
    * </p>
    *
    * @throws IOException  If file could not be retrieved/read or if there was a problem e-mailing the data.
    */
   @Override
   public void emailFile(final String addressesOrEmailList, final String subject, final boolean compress) throws IOException {
      // The file is passed as a URL string here, whereas emailTextFile passes the File itself.
      Emailer.getInstance(this, true).emailFile(getFile().toURI().toURL().toString(), addressesOrEmailList, subject, compress);
   }

   /**
    * {@inheritDoc}
    * This implementation functions by calling {@link Emailer#emailTextFile}.
    * @throws IOException  If file could not be retrieved/read or if there was a problem e-mailing the data.
    */
   @Override
   public void emailTextFile(final String addressesOrEmailList, final String subject, final long maxLines, final long maxChars) throws IOException {
      Emailer.getInstance(this, true).emailTextFile(getFile(), addressesOrEmailList, subject, maxLines, maxChars);
   }

   /**
    * {@inheritDoc}
    * This implementation functions by calling:
    * {@link TransportFactory#getSupportTransport}.<code>sendFile(Transport.createAttributes(callNumber, description), getFile())</code>
    */
   @Override
   public void sendFileToSupport(final long callNumber, final String description) throws Exception {
      TransportFactory.getSupportTransport().sendFile(Transport.createAttributes(callNumber, description), getFile());
   }

   /**
    * This counts characters, not bytes: 3 * 1024 * 1024 = 3,145,728 characters.
    */
   private static final long DEFAULT_MAX_VIEW_CHARS = 3L * 1024L * 1024L;  //=3MB
}
