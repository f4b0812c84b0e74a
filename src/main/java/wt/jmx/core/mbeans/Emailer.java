/*
 * Sends email from a JMX-managed bean, building JavaMail messages from pluggable content providers
 * and delivering them either on the calling thread or through a scheduled thread pool. Callers
 * name recipients as a registered email list or as a raw address string. sendEmail resolves the
 * recipients, builds a Session from attribute values that fall back to configuration properties,
 * and hands a SendEmailTask to an executor. The task fills in the message once, sends it, narrows
 * the recipients after partial failures and reschedules itself until its retries run out, then
 * updates the request, success and failure counters. Nested providers turn text, URLs or zips of
 * URLs into Multipart bodies, and the pool exists only between onStart and onStop.
 */
package wt.jmx.core.mbeans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.URLDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.StandardMBean;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.logs.LogsDirViewer;

/**
 * Mail-sending MBean. Configuration attributes sit in volatile fields where null means "compute
 * the default from properties", and the public methods that touch the map of named email lists
 * synchronize on this object.
 */
public final class Emailer extends SelfAwareMBean implements EmailerMBean {
    
    /** ************************************************************************
     *
     * Interface for classes that provide email content
     *
     */
    public interface EmailContentProvider {

        /**
         * Called once per message, on the thread running the send task's first attempt, and the
         * returned Multipart becomes the whole message body. Any exception thrown here makes the
         * task give up without sending and count the email as a failure.
         */
        Multipart getMultipart() throws Exception;

    }
    
    /** ************************************************************************
     *
     * An extension of <code>EmailContentProvider</code> that also has a
     * destructor method. Registered <code>EmailContentProvider</code>s
     * that implement this interface will have their destructor methods
     * invoked immediately after they are used
     *
     */
    public interface DestroyableProvider extends EmailContentProvider {

        /**
         * Invoked by the send task only after no further attempt is scheduled, whether the email
         * succeeded, failed, or could not even build its content.
         */
        void destroy() ;
        
    }


    /** ************************************************************************
     *
     * A trivial implementation of <code>EmailContentProvider</code> that
     * forwards to a supplied <code>Multipart</code>
     *
     */
    public static final class SimpleMultipartProvider implements EmailContentProvider {

        /**
         * Keeps the given Multipart by reference, so every call to getMultipart returns that same
         * instance.
         */
        public SimpleMultipartProvider(Multipart multipart) {
            this.multipart = multipart ;
        }

        public Multipart getMultipart() throws Exception {
            return multipart ;
        }
        
        
        private final Multipart multipart ;
        
    } // end of nested SimpleMultipartProvider class


    /** ************************************************************************
     *
     * Abstract implementation of <code>EmailContentProvider</code> that
     * dynamically creates an email message body. Use when all the content
     * you want is in a single body part and you do not need further
     * customization of the multi-part
     *
     */
    public abstract static class EmailBodyProvider implements EmailContentProvider {
        
        /**
         * Implemented to customize the message's single content body; get the
         * MIME Type of the data for the message
         *
         * @return the MIME type to apply to the MimeBodyPart
         *
         * @throws Exception if anything goes wrong
         */
        public abstract String getMimeType() throws Exception ;

        /**
         * Implemented to customize the message's single content body; get the
         * content (data) for the message. Typically either a <code>String</code>
         * or a <code>DataHandler</code> instance
         *
         * @return the body content for the MimeBodyPart
         *
         * @throws Exception if anything goes wrong
         */
        public abstract Object getContent() throws Exception ;

        
        /**
         * Builds a fresh MimeMultipart with exactly one body part on each call. getContent is
         * evaluated before getMimeType because Java evaluates arguments left to right.
         */
        public Multipart getMultipart() throws Exception {
            Multipart retval = new MimeMultipart() ;
            MimeBodyPart bodyPart = new MimeBodyPart() ;
            bodyPart.setContent(getContent(), getMimeType());
            retval.addBodyPart(bodyPart);
            return retval ;
        }

    } // end of EmailBodyProvider nested class
    
    
    /** ************************************************************************
     *
     * An extension of <code>EmailBodyProvider</code> with a trivial
     * implementation that sends a single text chunk
     *
     */
    public static final class SimpleTextProvider extends EmailBodyProvider {

        /**
         * Defaults to UTF-8 plain text with no file name on the body part.
         */
        public SimpleTextProvider(String contentStr) {
            this(
                contentStr,
                "text/plain; charset=UTF-8");
        }

        public SimpleTextProvider(String contentStr, String mimeType) {
            this(contentStr, mimeType, null);
        }
        
        /**
         * A null filename leaves the body part without a file name. A non-null one is applied to
         * the single part in getMultipart.
         */
        public SimpleTextProvider(String contentStr, String mimeType, String filename) {
            this.contentString = contentStr ;
            this.filename      = filename ;
            this.mimeType      = mimeType;
        }

        /**
         * Relies on the superclass producing exactly one body part, so index 0 is the text part.
         */
        public Multipart getMultipart() throws Exception {
            Multipart multipart = super.getMultipart() ;
            if ( this.filename != null )
            {
                multipart.getBodyPart(0).setFileName(this.filename);
            }
            return multipart;
        }

        public String getMimeType() throws Exception {
            return mimeType;
        }

        public String getContent() throws Exception
        {
            return contentString ;
        }
        
        
        private final String contentString ;
        private final String filename ;
        private final String mimeType ;
        
        
    }
    
    
    /** ************************************************************************
     *
     * A simple formatting helper that takes a <code>URL</code> and formats
     * an email that has an attachment based on the supplied URL, using the
     * URL itself as the attachment's description
     *
     */
    public static class SingleUrlProvider implements EmailContentProvider {

        /**
         * The URL is not opened here. URLDataSource reads it only when the message content is
         * written out during sending.
         */
        public SingleUrlProvider(URL url) {
            this.url = url ;
        }


        /**
         * Wraps the URL in a single body part whose file name is the last segment of the URL path
         * and whose description is the full URL text. For example, the path /logs/app.log gives
         * app.log. A path without any '/' is used whole, and a path ending in '/' gives an empty
         * file name.
         */
        public Multipart getMultipart() throws Exception {
            
            Multipart      retval = new MimeMultipart();
            MimeBodyPart   part   = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new URLDataSource(this.url))) ;
            
            String filename ;
            String path = this.url.getPath() ;
            int    i    = path.lastIndexOf('/');
            if (i < 0)
            {
                filename = path ;
            }
            else
            {
                filename = path.substring(i + 1) ;
            }
            
            part.setFileName(filename) ;
            part.setDescription( this.url.toString(), "UTF-8" ) ;
            retval.addBodyPart(part);

            return retval ;
        }

        
        private final URL url ;

    } // end of SingleUrlProvider nested class


    /** ************************************************************************
     *
     * A simple formatting helper that takes <code>URL</code>s and formats
     * an email that has a single attachment (a '/'-separated-path-preserving
     * single .zip file) generated from the supplied <code>URL</code>s
     *
     */
    public static class ZipProvider implements EmailContentProvider {
        
        /**
         * Derives the attachment name from the last element of the base URL after dropping one
         * trailing slash. For example, file:/logs/server/ becomes file:/logs/server, and the text
         * after its last '/' gives server.zip. A null base becomes an empty string with no '/',
         * which gives archive.zip.
         */
        public ZipProvider(URL baseURL, URL[] urls) {
            this.baseURL = baseURL ;
            this.urls    = urls ;

            String myBaseURL = ( this.baseURL != null ? this.baseURL.toString() : "") ;
            if (myBaseURL.endsWith("/"))
            {
                myBaseURL = myBaseURL.substring(0, myBaseURL.length() - 1) ;
            }
            int i = myBaseURL.lastIndexOf('/');
            if (i < 0)
            {
                this.zipName = "archive.zip" ;
            }
            else
            {
                this.zipName = (myBaseURL.substring(i + 1)) + ".zip" ; 
            }
        }

        
        /**
         * Each call creates a new ZipDataSource, so the zip bytes are produced afresh whenever the
         * data handler asks for its input stream. The part is given base64 transfer encoding
         * because the zip content is binary.
         */
        public Multipart getMultipart() throws Exception {
            Multipart    retval = new MimeMultipart();
            MimeBodyPart part   = new MimeBodyPart();
            DataSource   src    = new ZipDataSource() ;
            part.setDataHandler(new DataHandler(src)) ;
            part.setFileName(src.getName());
            part.setHeader("Content-Transfer-Encoding", "base64");
            retval.addBodyPart(part);

            return retval ;
        }
        
        String getZipName()
        {
            return this.zipName ;
        }
        
        /**
         * Cuts the first startIdx characters off a URL path. getInputStream computes startIdx so
         * that entries are relative to the base URL path, and subclasses override this to rename
         * entries.
         */
        protected String getZipEntryName(String path, int startIdx) {
            return path.substring(startIdx);
        }
        
        
        /**
         * Replaces '$' with '.' so the nested class logs under a dotted name rather than its
         * binary class name.
         */
        final Logger   logger = LogR.getLogger(ZipProvider.class.getName().replace('$','.')) ;
        
        final URL      baseURL ;
        final URL[]    urls ;
        
        private final String zipName ;
        
        
        /**
         * DataSource whose stream is generated on demand. Each getInputStream call starts a
         * producer thread that writes a zip of every URL into a pipe while the caller reads the
         * other end.
         */
        private final class ZipDataSource implements DataSource {
            
            ZipDataSource() { }
            
            
            public String getContentType() {
                return "application/zip";
            }
            
            /**
             * The pipe holds only PipedInputStream's fixed buffer, so the producer blocks until
             * the reader drains it. The reader must keep consuming or close the stream, and an
             * early close makes the producer fail with a closed-pipe error that is logged only at
             * debug level.
             */
            public InputStream getInputStream() throws IOException {
                final PipedInputStream zipInputstream = new PipedInputStream();

                // The zip is produced on a separate thread, streaming through a pipe to the reader
                Thread zipCreator = new Thread(new Runnable() {

                    private final PipedOutputStream pipedOutputStream ;
                    
                    {
                        // Connecting the output end in the instance initializer, before the thread
                        // starts and before the input stream is returned, means the reader never
                        // faces an unconnected pipe.
                        this.pipedOutputStream = new PipedOutputStream(zipInputstream);
                    }
                    
                    
                    public final void run() {
                        URL urlBeingZipped = null ;
                        try {
                            
                            // Closing the pipe output when this block exits, normally or by
                            // exception, is what ends the reader's stream. On failure the reader
                            // therefore sees a truncated zip rather than blocking forever.
                            try ( PipedOutputStream pipedOut = this.pipedOutputStream ) { 
                                final boolean doTrace = logger.isTraceEnabled() ;
                                if ( doTrace )
                                {
                                    logger.trace(
                                        "Starting to produce "+
                                        ZipDataSource.this.getName()
                                    );
                                }

                                // startIdx is how many leading path characters to strip from each
                                // URL path; with no base URL it is 1, dropping only the leading
                                // '/'. For example, base path /logs/server/ (13 characters, ending
                                // in '/') gives 13, and base path /logs/server gives 12 + 1 = 13.
                                // Either way /logs/server/a/b.log becomes the entry a/b.log.
                                int startIdx = 1 ;
                                if ( ZipProvider.this.baseURL != null )
                                {
                                    String parentURL = ZipProvider.this.baseURL.getPath() ;
                                    if ( parentURL.endsWith("/") )
                                    {
                                        startIdx = parentURL.length() ;
                                    }
                                    else
                                    {
                                        startIdx = parentURL.length() + 1 ;
                                    }
                                }
                            
                                try ( ZipOutputStream zipOutputStream = 
                                    new ZipOutputStream(pipedOut) ) {
                                
                                    // One 8 KB buffer is reused for every URL in the loop.
                                    byte[] buffer = new byte[8192];

                                    for (int i = 0; i < ZipProvider.this.urls.length; ++i)
                                    {
                                        urlBeingZipped = ZipProvider.this.urls[i];

                                        if ( doTrace )
                                        {
                                            logger.trace( "Starting to zip "+
                                                urlBeingZipped );
                                        }

                                        String path = urlBeingZipped.getPath() ;

                                        // Each entry carries its source URL as the entry comment.
                                        // It uses the last-modified time from MBeanUtilities only
                                        // when that time is positive, so zero or a negative value
                                        // leaves the entry time unset.
                                        ZipEntry ze = new ZipEntry( 
                                            getZipEntryName(path, startIdx));
                                        ze.setComment( urlBeingZipped.toString() ) ;
                                        long lm = MBeanUtilities.getLastModified( urlBeingZipped );
                                        if ( lm > 0L )
                                        {
                                            ze.setTime( lm );
                                        }
                                        zipOutputStream.putNextEntry(ze);

                                        // Each URL stream is closed right after its entry is
                                        // copied. tot counts uncompressed bytes and serves only
                                        // the trace message.
                                        try ( InputStream urlStream = urlBeingZipped.openStream() ) {
                                            int  amtRead;
                                            int  tot = 0;

                                            while ((amtRead = urlStream.read(buffer)) != -1)
                                            {
                                                zipOutputStream.write(buffer, 0, amtRead);
                                                tot += amtRead ;
                                            }

                                            if ( doTrace )
                                            {
                                                logger.trace(
                                                    "Wrote "+tot+
                                                    " bytes (prior to compression) for "+
                                                    urlBeingZipped
                                                );
                                            }
                                        }
                                        zipOutputStream.closeEntry();
                                    }

                                    // finish writes the zip's central directory, and flush pushes
                                    // the remaining bytes into the pipe before the streams close.
                                    zipOutputStream.finish() ;
                                    zipOutputStream.flush() ;
                                }
                                
                                if ( doTrace )
                                {
                                    logger.trace(
                                        "Successfully produced "+
                                        ZipDataSource.this.getName()
                                    );
                                }
                            }
                        } catch (Throwable t) {
                            // Builds one error message that names the zip and, once the loop has
                            // begun, the URL that was being zipped.
                            String msg =
                                "Could not produce "+
                                ZipDataSource.this.getName() ;
                            
                            if ( urlBeingZipped != null )
                            {
                                msg += " - failed while zipping "+
                                    urlBeingZipped ;
                            }
                            
                            // A "Pipe closed" message is taken as the reader abandoning the
                            // stream, so it is logged at debug and swallowed. Any other failure is
                            // logged as an error and rethrown on the producer thread, with checked
                            // exceptions wrapped in RuntimeException, so it reaches that thread's
                            // uncaught-exception handling rather than the reader.
                            if ("Pipe closed".equals(t.getMessage()))
                            {
                                msg += "; Piped i/o stream closed mid-stream" ;
                                logger.debug(msg, t) ;
                            }
                            else
                            {
                                logger.error(msg, t) ;
                                
                                if (t instanceof Error)
                                    throw (Error)t ;
                                else if (t instanceof RuntimeException)
                                    throw (RuntimeException)t ;
                                else
                                    throw new RuntimeException(t) ;
                            }
                        }
                    }

                }, Emailer.class.getName()+".zipper");

                // Gives the producer thread the caller's context class loader, when there is one,
                // so class-loader lookups on that thread match the calling thread.
                ClassLoader mbcl = Thread.currentThread().getContextClassLoader() ;
                if ( mbcl != null )
                {
                    zipCreator.setContextClassLoader(mbcl) ;
                }

                zipCreator.start();

                return zipInputstream;
            }

            
            public String getName() {
                return ZipProvider.this.getZipName();
            }
            
 
            /**
             * The source is read-only, so a write request is logged as an error and rejected.
             */
            public OutputStream getOutputStream() throws IOException {
                logger.error(
                    "ZipDataSource.getOutputStream() called; this operation is unsupported"
                ) ;
                throw new UnsupportedOperationException() ;
            }

        } // end of nested ZipDataSource class

    } // end ZipProvider nested class
    
    
    /**
     * Zips a single URL into one entry, naming both the entry and the attachment after a logical
     * file name rather than after the URL's directory.
     */
    public static class SingleZippedUrlProvider extends ZipProvider {

        public SingleZippedUrlProvider(URL url) {
            this(url, null);
        }


        /**
         * When no logical name is given, the last path segment of the URL is used. For example,
         * /logs/app.log gives app.log, so the attachment is app.log.zip and its single entry is
         * app.log. The parent URL passed up only shapes the superclass's default zip name, which
         * getMultipart then replaces.
         */
        public SingleZippedUrlProvider(URL url, String logicalFilenameWithoutZipExtension) {
            super(getParentURL(url), new URL[] { url } ) ;
            
            if ( logicalFilenameWithoutZipExtension != null )
            {
                this.logicalFilenameWithoutZipExtension =
                    logicalFilenameWithoutZipExtension ;
            }
            else
            {
                String path  = url.getPath() ;
                String fname = path.substring(path.lastIndexOf('/')+1) ;
                this.logicalFilenameWithoutZipExtension = fname ;
            }
        }

        
        /**
         * Strips any query string, then everything from the last '/' onward. Returns null if there
         * is no '/' or the remainder is not a valid URL. For example, file:/logs/app.log?x=1
         * becomes file:/logs/app.log and then file:/logs.
         */
        private static URL getParentURL(URL url) {
            if (url == null)
                return null ;
            
            String     sURL = url.toString() ;
            String     sURI ;
            final int  iQM  = sURL.indexOf('?');
            if (iQM >= 0)
            {
                sURI = sURL.substring(0, iQM);
            }
            else
            {
                sURI = sURL ;
            }
            
            int i = sURI.lastIndexOf('/');
            if (i >= 0)
            {
                try
                {
                    return new URL(sURI.substring(0, i));
                }
                catch (MalformedURLException x)
                {
                    return null ;
                }
            }
            else
            {
                return null ;
            }
        }

        /**
         * Overrides the file name the superclass set from its parent-derived zip name with the
         * logical name plus .zip.
         */
        public Multipart getMultipart() throws Exception {
            Multipart retval = super.getMultipart();
            retval.getBodyPart(0).setFileName(
                this.logicalFilenameWithoutZipExtension + ".zip");
            return retval ;
        }

        
        /**
         * Returns the filename to use for the zip entry; typically the
         * logical filename without the extension
         */
        protected String getZipEntryName(String path, int startIdx) {
            // Ignores both path and startIdx, so the one zipped URL always gets the logical name.
            return this.logicalFilenameWithoutZipExtension ;
        }
        
        private final String logicalFilenameWithoutZipExtension ;

    } // end of SingleZippedUrlProvider nested class
    
    
    /** ************************************************************************
     *
     * Creates a new <code>Emailer</code> instance, wrapping a
     * <code>NotCompliantMBeanException</code> in an
     * <code>IllegalArgumentException</code>
     *
     */
    public static Emailer newEmailer() {
        try
        {
            return new Emailer() ;
        }
        catch (NotCompliantMBeanException x)
        {
            throw new IllegalArgumentException(x) ;
        }
    }

    /** ************************************************************************
     *
     * Creates a new <code>Emailer</code> instance
     *
     * @exception NotCompliantMBeanException if all the JMX infrastructure is
     *            not in place
     */
    public Emailer() throws NotCompliantMBeanException {
        // Passes EmailerMBean to the superclass as the management interface this bean exposes.
        super(EmailerMBean.class);
    }

    
    /**
     * Supplies the suffix to append to our object name
     */
    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX ;
    }

    
    public String getLogger() {
        return logger.getName();
    }

    public String getLogLevel() {
        return Log4jUtilities.getLevelAsString(logger);
    }
    
    public void setLogLevel(String logLevel) {
        Log4jUtilities.setLoggerLevel(logger, logLevel) ;
    }

    public long getEmailRequests() {
        return emailRequests.get() ;
    }

    public long getSuccesses() {
        return successes.get() ;
    }

    public long getFailures() {
        return failures.get() ;
    }

    
    /**
     * Each configuration getter returns an explicitly set value if there is one. Otherwise it
     * recomputes the default from the configuration properties on every call, so property changes
     * take effect until a value is set.
     */
    public String getMailProtocol() {
        String retval = mailProtocol ;
        if ( retval == null )
        {
            return getDefaultMailProtocol() ;
        }
        return retval ;
    }

    public void setMailProtocol(String protocol) {
        // String setters pass values through MBeanUtilities.cleanupString with null as the
        // fallback. A value that cleanupString turns into null therefore brings back the
        // configured default on the next read.
        this.mailProtocol = MBeanUtilities.cleanupString(protocol,null);
    }

    public boolean getEnableTLS() {
        Boolean retval = this.enableTLS ;
        if ( retval == null )
        {
            return getDefaultEnableTLS() ;
        }
        return retval.booleanValue() ;
    }
    
    public void setEnableTLS(boolean enableTLS) {
        // Once this is set, the TLS flag cannot go back to the property-based default, because a
        // boolean argument never stores null.
        this.enableTLS = Boolean.valueOf(enableTLS) ;
    }

    public String getMailServer() {
        String retval = mailServer ;
        if ( retval == null )
        {
            return getDefaultMailServer() ;
        }
        return retval ;
    }

    public void setMailServer(String server) {
        this.mailServer = 
            MBeanUtilities.cleanupString(server,null);
    }

    public int getMailServerPort() {
        Integer retval = mailServerPort ;
        if ( retval == null )
        {
            return getDefaultMailServerPort() ;
        }
        return retval.intValue();
    }

    public void setMailServerPort(int port) {
        // As with TLS, once a port is set it always overrides the property-based default port.
        this.mailServerPort = Integer.valueOf(port) ;
    }

    public String getFromAddress() {
        String retval = fromAddress ;
        if ( retval == null )
        {
            retval = getDefaultFromAddress() ;
        }

        return retval ;
    }

    public void setFromAddress(String address) {
        this.fromAddress = 
            MBeanUtilities.cleanupString(address,null) ;
    }

    public String getMailServerUsername() {
        String retval = mailServerUsername ;
        if ( retval == null )
        {
            return getDefaultMailServerUsername() ;
        }
        return retval ;
    }

    public void setMailServerUsername(String username) {
        this.mailServerUsername = 
            MBeanUtilities.cleanupString(username,null);
    }

    public String getMailServerPassword() {
        String retval = mailServerPassword ;
        if ( retval == null )
        {
            return getDefaultMailServerPassword() ;
        }
        return retval ;
    }

    public void setMailServerPassword(String mailServerPassword) {
        // Unlike the other string setters, the password is stored without cleanupString. Any
        // non-null value, including an empty string, overrides the configured default.
        this.mailServerPassword = mailServerPassword ;
    }
    
    
    
    public int getEmailSendRetries()
    {
        return this.emailSendRetries ;
    }
    
    /**
     * Sets the maximum number of retries for a given email in the event
     * of failures
     *
     * @param numRetries is the number of retries, which must be non-negative;
     *        If negative or zero, no retries are attempted
     */
    public void setEmailSendRetries(int numRetries) {
        // Negative counts are clamped to zero. Each task copies this value when it is built, so a
        // change only affects emails submitted afterwards.
        this.emailSendRetries = ( numRetries >= 0 ? numRetries : 0 ) ;
    }

    
    public int getEmailSendRetrySeconds()
    {
        return this.emailSendRetrySeconds ;
    }
    
    /**
     * Sets the maximum number of seconds to wait for a retry for a given
     * email in the event of failures
     *
     * @param numSecs is the number of seconds that must exceed zero
     */
    public void setEmailSendRetrySeconds(int numSecs) {
        // Clamps to at least one second. The field is read each time a retry is scheduled, so a
        // change also affects retries of emails already in progress.
        this.emailSendRetrySeconds = ( numSecs > 0 ? numSecs : 1 ) ;
    }

    
    /**
     * Copies the keys under the lock and sorts outside it, so callers get a sorted snapshot that
     * later list changes do not alter.
     */
    public String[] getEmailListNames() {
        String[] retval ;
        synchronized(this)
        {
            retval = emailLists.keySet().toArray(new String[emailLists.size()]) ;
        }
        Arrays.sort(retval);
        return retval ;
    }
    
    /**
     * Creates and registers a list only if none exists under the cleaned name, and either way
     * returns that list's object name as a string, or null when it has none. A name that
     * cleanupString reduces to null raises NullPointerException with a localized message.
     */
    public String addEmailList(String name) {
        String cleanedName = MBeanUtilities.cleanupString(name, null);
        if ( cleanedName == null )
        {
            throw new NullPointerException(RESOURCE.getString("5")) ;
        }
        String retval = null ;
        synchronized(this)
        {
            EmailList emailList = emailLists.get(cleanedName) ;
            if ( emailList == null )
            {
                emailList = EmailList.newEmailList(this, cleanedName);
                addEmailList(emailList);
            }
            final ObjectName objectName = emailList.getObjectName();
            retval =
                ( (objectName != null) ? objectName.toString() : null ) ;
        }
        return retval ;
    }
    
    /**
     * Callers hold this object's lock. Names already present are ignored, so an existing list is
     * never replaced or registered a second time.
     */
    private void addEmailList(EmailList emailList) {
        final String name = emailList.getName() ;
        if ( ! emailLists.containsKey(name) )
        {
            emailLists.put(name, emailList) ;
            emailList.register(this);
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    public synchronized Collection<EmailList> getEmailLists() {
        return new ArrayList<EmailList>( this.emailLists.values() ) ;
    }
    
    /**
     * Deregisters and drops every current list before adding the new ones. A list whose name was
     * already added earlier in the same call is skipped.
     */
    public synchronized void setEmailLists(Collection<EmailList> listsToCopy) {
        this.emailLists.values().forEach(SelfAwareMBean::deregister);
        this.emailLists.clear() ;
        
        listsToCopy.forEach(this::addEmailList);
    }
    
    /**
     * The map entry is removed under the lock, but deregistration happens outside it and only if a
     * list was actually found. An unknown name does nothing.
     */
    public void removeEmailList(String name) {
        final String cleanedName = MBeanUtilities.cleanupString(name, null) ;
        final EmailList emailList ;
        synchronized(this)
        {
            emailList = this.emailLists.remove(cleanedName) ;
        }
        if ( emailList != null )
        {
            emailList.deregister();
        }
    }
    
    /**
     * Removes whatever entry has this list's name, and always deregisters the given instance, even
     * if the map held a different instance or none.
     */
    void remove(EmailList emailList) {
        synchronized(this)
        {
            this.emailLists.remove(emailList.getName()) ;
        }
        emailList.deregister();
    }

    
    
    final Logger                    logger       = 
        LogR.getLogger(Emailer.class.getName());
    
    /**
     * Maps list name to list. HashMap gives no concurrency guarantees of its own, so the public
     * accessors synchronize on this object.
     */
    private final Map<String, EmailList> emailLists   = 
        new HashMap<String, EmailList>() ;
    
    /**
     * emailRequests rises when a send task is built. Each task later adds one to successes or
     * failures once it stops retrying, and a rejected submission also counts as a failure.
     */
    final AtomicLong                emailRequests = new AtomicLong() ;
    final AtomicLong                successes     = new AtomicLong() ;
    final AtomicLong                failures      = new AtomicLong() ;

    // "Internal" methods
    private static String getDefaultMailProtocol() {
        Properties properties = MBeanUtilities.getProperties();
        String     retval     = properties.getProperty("wt.mail.transport.protocol") ;
        
        if (retval == null)
            retval = properties.getProperty("mail.transport.protocol") ;
        
        if (retval == null)
            retval = "smtp";
        
        return retval ;
    }


    /**
     * Checks the protocol-specific wt.mail key, then mail.<protocol>.starttls.enable, then
     * mail.starttls.enable. Only the exact lower-case string true enables TLS, so a missing or
     * differently cased value means false.
     */
    private boolean getDefaultEnableTLS() {
        Properties properties = MBeanUtilities.getProperties();
        String     retval     = properties.getProperty( "wt.mail."+
            getMailProtocol()+".starttls.enable" ) ;
            
        if ( retval == null )
        {
            retval = properties.getProperty("mail."+getMailProtocol()+".starttls.enable") ;
            if (retval == null)
            {
                retval = properties.getProperty("mail.starttls.enable") ;
            }
        }
        
        return "true".equals(retval);
    }


    /**
     * Prefers wt.mail.mailhost. Otherwise it reads a host:port server setting from System
     * properties and then from the configured properties, keeping the text before the first ':'
     * (mailhost:2525 gives mailhost). Only when that setting is absent does it fall back to
     * mail.<protocol>.host and then mail.host.
     */
    private String getDefaultMailServer() {
        Properties properties = MBeanUtilities.getProperties();
        String retval = properties.getProperty("wt.mail.mailhost") ;
        if ( retval == null )
        {
            retval = System.getProperty("com.infoengine.mail.smtp.server");
            
            // Skips the second lookup when the configured properties object is the System
            // properties itself, since it would only repeat the first.
            if ( retval == null && System.getProperties() != properties )
            {
                retval = properties.getProperty("com.infoengine.mail.smtp.server");
            }
            
            if ( retval != null )
            {
                final int index = retval.indexOf(':') ;
                if ( index >= 0 )
                {
                    retval = retval.substring(0, index);
                }
            }
            else
            {
                retval = properties.getProperty( "mail."+
                    getMailProtocol()+".host") ;
                if ( retval == null )
                {
                    retval = properties.getProperty("mail.host") ;
                }
            }
        }
        
        return MBeanUtilities.cleanupString( retval, null ) ;
    }


    /**
     * Uses the same host:port setting as the server default. A value without ':' means port 25;
     * otherwise the text after the first ':' is parsed, so mailhost:2525 gives 2525. Without that
     * setting it tries mail.<protocol>.port and then mail.port, and a missing or unparsable value
     * gives 25.
     */
    private int getDefaultMailServerPort() {
        Properties properties = MBeanUtilities.getProperties();
        String     retval     = 
            System.getProperty("com.infoengine.mail.smtp.server");
        
        if ( retval == null && System.getProperties() != properties )
        {
            retval = properties.getProperty("com.infoengine.mail.smtp.server");
        }
        
        if ( retval != null )
        {
            final int index = retval.indexOf(':') ;
            if ( index < 0 )
            {
                return 25 ;
            }
            retval = retval.substring(index + 1) ;
        }
        else
        {
            retval = properties.getProperty("mail."+getMailProtocol()+".port");
        }
        
        if ( retval == null )
        {
            retval = properties.getProperty("mail.port") ; 
        }
        
        int iRetVal = 25 ;
        if (retval != null)
        {
            try
            {
                iRetVal = Integer.parseInt(retval);
            }
            catch (NumberFormatException x)
            {
                // Could not parse; ignore & go with default
            }
        }

        return iRetVal ; 
    }


    /**
     * Lookup order is wt.mail.from, then the originator setting from System and then configured
     * properties, then mail.<protocol>.from, then mail.from. The result is cleaned with
     * cleanupString.
     */
    private String getDefaultFromAddress() {
        Properties properties = MBeanUtilities.getProperties();
        String     retval     = properties.getProperty("wt.mail.from");
        if (retval == null)
        {
            retval = System.getProperty("com.infoengine.mail.originator") ;
            
            if ( retval == null && System.getProperties() != properties )
            {
                retval = properties.getProperty("com.infoengine.mail.originator") ;
            }
            
            if (retval == null)
            {
                retval = properties.getProperty("mail."+getMailProtocol()+".from");
                if (retval == null)
                    retval = properties.getProperty("mail.from");
            }
        }
        
        return MBeanUtilities.cleanupString( retval, null ) ;
    }


    /**
     * Same layered lookup as the from address, ending with mail.<protocol>.user and mail.user, and
     * cleaned the same way.
     */
    private String getDefaultMailServerUsername() {
        Properties properties = MBeanUtilities.getProperties();
        String retval = properties.getProperty("wt.mail.smtp.username") ;
        if (retval == null)
        {
            retval = System.getProperty("com.infoengine.mail.smtp.username");
            
            if ( retval == null && System.getProperties() != properties )
            {
                retval = properties.getProperty("com.infoengine.mail.smtp.username");
            }
            
            if ( retval == null )
            {
                retval = properties.getProperty("mail."+getMailProtocol()+".user");
                if (retval == null)
                    retval = properties.getProperty("mail.user");
            }
        }
        
        return MBeanUtilities.cleanupString( retval, null ) ;
    }


    /**
     * Same lookup order as the username, but the result is returned without cleanupString, so
     * surrounding spaces or an empty value are kept.
     */
    private String getDefaultMailServerPassword() {
        Properties properties = MBeanUtilities.getProperties();
        String retval = properties.getProperty("wt.mail.smtp.password") ;
        if (retval == null)
        {
            retval = System.getProperty("com.infoengine.mail.smtp.password");
            
            if ( retval == null && System.getProperties() != properties )
            {
                retval = properties.getProperty("com.infoengine.mail.smtp.password");
            }
            
            if ( retval == null )
            {
                retval = properties.getProperty("mail."+getMailProtocol()+".password");
                if (retval == null)
                    retval = properties.getProperty("mail.password");
            }
        }
        
        return retval ;
    }


    /**
     * Static, so the mail threads of every Emailer instance come from this one NamedThreadFactory
     * and share its name prefix.
     */
    private static final ThreadFactory THREAD_FACTORY = new NamedThreadFactory(
        Emailer.class.getName()+".mailer", true
    ); 
    
    /**
     * Creates the pool sized from threadPoolSize, re-registers every known list with this bean,
     * then announces readiness to lookupSupport. Until this runs, scheduledExecutor is null and
     * asynchronous sends are rejected.
     */
    protected void onStart() {
        super.onStart() ;
     
        this.scheduledExecutor = 
            new ScheduledThreadPoolExecutor(this.threadPoolSize, THREAD_FACTORY);
     
        this.emailLists.values().forEach(m -> m.register(this)) ;
        
        lookupSupport.mbeanReady(this) ;
    }
     
    
    /**
     * Reverses onStart: the bean leaves lookups first, its lists are deregistered, and then the
     * pool is shut down. By default shutdown still lets queued and delayed tasks run, and a retry
     * that runs afterwards sees isShutdown and stops rescheduling. Clearing the field makes later
     * asynchronous sends fail with RejectedExecutionException.
     */
    protected void onStop() {
        lookupSupport.mbeanUnready(this) ;
        
        this.emailLists.values().forEach(SelfAwareMBean::deregister) ;

        this.scheduledExecutor.shutdown() ;
        this.scheduledExecutor = null ;
        
        super.onStop() ;
    }
    
    
    /**
     * Convenience method that thunks to <code>MBeanLookupSupport.getMBean()</code>, but with
     * an additional step of throwing a <code>NullPointerException</code> if
     * an instance is not found
     *
     * @param caller     the <code>StandardMBean</code> who wishes to find the local Emailer instance
     * @param required   if <code>true</code> and no Emailer instance is found, then this
     *                   method will throw a <code>NullPointerException</code>
     *
     * @throws NullPointerException if <code>required</code> is <code>true</code> and
     *                              an Emailer instance is not found 
     */
    public static Emailer getInstance(StandardMBean caller, boolean required) {
        Emailer retval = lookupSupport.getMBean(caller) ;
        if ( (retval == null) && required )
            throw new NullPointerException(RESOURCE.getString("35")) ;
        return retval ;
    }
    
    
    /**
     * Returns null rather than an empty array when no list has exactly this name, because the name
     * is not cleaned here.
     */
    public String[] getEmailAddressesForList(String listName) {
        InternetAddress[] addresses = getEmailListAddresses(listName);
        if (addresses == null)
            return null ;
        
        String[] retval = new String[ addresses.length ] ;
        for (int i = 0; i < addresses.length; ++i )
        {
            retval[i] = addresses[i].toString();
        }
        
        return retval ;
    }

    
    /**
     * Only the map lookup is locked; the list's own getEmailAddresses runs outside this object's
     * monitor.
     */
    public InternetAddress[] getEmailListAddresses(String listName) {
        
        final EmailList emailList ;
        
        synchronized(this) {
            emailList = this.emailLists.get(listName) ;
        }
        
        return (emailList == null) ? null : emailList.getEmailAddresses() ;
    }
    
    /**
     * Tries the cleaned string as a list name first. If no list matches or the list is empty, it
     * parses the same string as addresses through a temporary unnamed EmailList. Any exception
     * from that parsing yields null, which the send path rejects with IllegalArgumentException.
     */
    public InternetAddress[] getEmailAddresses(String pageOrListName) {
        final String listName = MBeanUtilities.cleanupString(pageOrListName,null);

        InternetAddress[] retval = getEmailListAddresses(listName) ;
        
        if ( (retval == null) || (retval.length == 0) )
        {
            try {
                EmailList emailList = EmailList.newEmailList( this, null );
                emailList.setAddressList(listName); 
                retval = emailList.getEmailAddresses() ;
            }
            catch ( Exception x )
            {
                retval = null ;
            }
        }

        return retval ;
    }

    /**
     * A subject that cleanupString turns into null leaves the message without a Subject header,
     * because the task only sets non-null subjects.
     */
    public void sendEmailToAddressesOrList(
        String                 pageOrListName, 
        String                 subjectOrFileName,
        EmailContentProvider   contentProvider
    ) throws IllegalArgumentException
    {
        final InternetAddress[] toAddresses =
            getEmailAddresses(pageOrListName) ;
        final String subjectMessage =
            MBeanUtilities.cleanupString(
                subjectOrFileName, null
            );

        sendEmail(
            toAddresses, 
            subjectMessage,
            contentProvider
        );
    }

        
    public void sendEmail(
        String                 emailAddresses, 
        String                 subjectMessage, 
        EmailContentProvider   contentProvider
    ) throws IllegalArgumentException {
        
        // The string is always read as addresses, never as a list name, through a temporary
        // unnamed EmailList.
        EmailList emailList = EmailList.newEmailList(this, null);
        emailList.setAddressList(emailAddresses);
        
        sendEmail( emailList.getEmailAddresses(), subjectMessage, contentProvider );
    }

    public void sendEmailToList(
        String                 listName,
        String                 subjectMessage,
        EmailContentProvider   contentProvider
    ) throws IllegalArgumentException {
        // An unknown list name yields null addresses, which the final sendEmail rejects with
        // IllegalArgumentException.
        sendEmail( getEmailListAddresses(listName), subjectMessage, contentProvider );
    }

    public void sendEmail(
        InternetAddress[]      toAddresses,
        String                 subjectMessage,
        EmailContentProvider   contentProvider
    ) throws IllegalArgumentException {
        // A null from address is later replaced by getFromAddress.
        sendEmail (toAddresses, subjectMessage, contentProvider, null) ;
    }
    
    
    public boolean getSynchronous() {
        return this.synchronous ;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous ;
    }
    
    public void sendEmail(
        InternetAddress[]      toAddresses,
        String                 subjectMessage,
        EmailContentProvider   contentProvider,
        String                 fromAddress
    ) throws IllegalArgumentException {
        // Synchronous mode runs the task on this thread with no retries. Otherwise the task goes
        // to the scheduled pool, which exists only between onStart and onStop.
        if ( this.synchronous )
        {
            sendEmailSynchronously(toAddresses, subjectMessage, contentProvider, fromAddress);
        }
        else
        {
            sendEmail(toAddresses, subjectMessage, contentProvider, fromAddress, this.scheduledExecutor);
        }
    }
    
    /**
     * Runs the task inline through Runnable::run, which is not a ScheduledExecutorService, so the
     * retry count is zero and nothing is rescheduled. The result is true only if every distinct
     * recipient was reported as reached by the time run returns.
     */
    public boolean sendEmailSynchronously(
        InternetAddress[]      toAddresses,
        String                 subjectMessage,
        EmailContentProvider   contentProvider,
        String                 fromAddress
    ) {
        return sendEmail(
            toAddresses, 
            subjectMessage, 
            contentProvider, 
            fromAddress,
            Runnable::run
        ).isFullySuccessful();
    }
    
    
    /**
     * Checks and session building happen on the caller's thread. A missing recipient list, a
     * missing mail server (NullPointerException from getEmailSession) or unusable recipients
     * therefore surface to the caller before any counter changes. The submitted task is returned
     * so the synchronous path can inspect its outcome.
     */
    private SendEmailTask sendEmail(
        InternetAddress[]      toAddresses,
        String                 subjectMessage,
        EmailContentProvider   contentProvider,
        String                 fromAddress,
        Executor               executor
    ) throws IllegalArgumentException{

        if (toAddresses == null || toAddresses.length == 0)
        {
            throw new IllegalArgumentException( RESOURCE.getString("30") );
        }

        if ( fromAddress == null )
        {
            fromAddress = getFromAddress() ;
        }
        
        final Session        mailSession;
        final MimeMessage    mimeMessage ;

        {
            // A new Session is built for each message from the current attribute values, so
            // configuration changes apply to the next email sent.
            mailSession = getEmailSession(fromAddress);
        
            mimeMessage = new MimeMessage(mailSession);
            try
            {
                mimeMessage.setRecipients(Message.RecipientType.TO, toAddresses);
            }
            catch (MessagingException x)
            {
                this.logger.error(
                    "Could not set e-mail recipients to: "+
                    Arrays.toString(toAddresses),
                    x
                );
                throw new IllegalArgumentException(x) ;
            }
        }

        // A null executor here means asynchronous mode before onStart or after onStop.
        if ( executor != null )
        {
            
            // Retries are only possible when the executor can schedule them
            final ScheduledExecutorService scheduler =
                executor instanceof ScheduledExecutorService ? 
                (ScheduledExecutorService)executor :
                null ;
                
            // With the default emailSendRetries of 5 and a scheduler, an email that keeps failing
            // is tried 6 times in all: the first run, then 5 scheduled retries. The retries are
            // emailSendRetrySeconds apart, 120 seconds by default.
            final int initialNumRetries =
                ( scheduler != null ? 
                this.emailSendRetries :
                0 ) ;

            
            final SendEmailTask sendEmailTask =
                new SendEmailTask( 
                    toAddresses, 
                    subjectMessage, 
                    contentProvider,
                    fromAddress,
                    mimeMessage,
                    mailSession,
                    scheduler,
                    initialNumRetries
                ) ;

            
            // The task constructor has already counted the request, so a rejected submission is
            // counted as a failure before the exception goes back to the caller.
            try {
                executor.execute(sendEmailTask);
            }
            catch ( RejectedExecutionException x )
            {
                this.failures.incrementAndGet() ;
                throw x ;
            }
            
            return sendEmailTask ;
        }
        else
        {
            throw new RejectedExecutionException(RESOURCE.getString("90")) ;
        }
    }
    
    
    /**
     * One email delivery. It owns its MimeMessage, tracks which distinct recipients have been
     * reached, and may resubmit itself to the scheduler. Fields that change across attempts are
     * volatile because a retry can run on a different pool thread.
     */
    private final class SendEmailTask implements Runnable {
        
        SendEmailTask(
            Address[]                                   allRecipients, 
            String                                      subjectMessage,
            EmailContentProvider                        contentProvider,
            String                                      fromAddress,
            MimeMessage                                 mimeMessage,
            Session                                     mailSession,
            ScheduledExecutorService                    executor,
            int                                         numRetries
        )
        {
            // Duplicates are removed through Address equality, so the success check counts
            // distinct recipients. For example, [a, b, a] gives two recipients, in an unspecified
            // order.
            final HashSet<Address> distinctRecipients 
                = new HashSet<Address>( Arrays.asList(allRecipients) );

            this.allRecipients   = distinctRecipients.toArray(new Address[distinctRecipients.size()]) ;
            this.remainingRecipients
                                 = this.allRecipients ;
            this.subject         = subjectMessage ;
            this.contentProvider = contentProvider ;
            this.fromAddress     = fromAddress ;
            this.mimeMessage     = mimeMessage ;
            this.mailSession     = mailSession ;
            this.executor        = executor ;
            this.nRetries        = numRetries ;

            // The id comes from a static sequence shared by all Emailer instances and appears in
            // every log line through toString.
            this.id              = emailIdSequence.incrementAndGet() ;
            
            Emailer.this.emailRequests.incrementAndGet() ;
            
            if ( Emailer.this.logger.isInfoEnabled() )
            {
                Emailer.this.logger.info(
                    "Created e-mail sending task with intended recipients: "+
                    Arrays.toString(this.allRecipients)+
                    " "+this
                );
            }
        }
            
        
        /**
         * The first run builds the message once. Each run then loops on sending: a
         * SendFailedException naming invalid addresses narrows the recipients and resends at once,
         * while other failures either leave doReSchedule true so the finally block schedules
         * another attempt, or end the task. The outer finally counts the outcome and destroys the
         * provider only when no further attempt is queued.
         */
        public void run() {
            // Starts true on a rescheduled run. On the first run it stays false until setup
            // succeeds, so a failed setup returns without scheduling anything and is counted as a
            // failure.
            boolean doReSchedule = !this.firstTime ;
            try {

                if ( this.firstTime )
                {
                    if ( ! doFirstTimeSetup() )
                    {
                        return ;
                    }

                    this.firstTime = false ;
                    doReSchedule = true ;
                }

                final Thread currentThread = Thread.currentThread();
                final ClassLoader saveCL   = currentThread.getContextClassLoader();
                try {
                    // Swaps the thread's context class loader to this class's loader for the send,
                    // so lookups that consult it see this loader. The pool thread's own loader is
                    // restored in the finally block.
                    currentThread.setContextClassLoader(
                        this.getClass().getClassLoader()
                    );

                    while ( true )
                    {
                        boolean retry = false ;
                        try {
                            sendMessage();

                            // On success, whoever was still pending counts as reached; on a first
                            // attempt without earlier failures that is all distinct recipients.
                            addSuccessfulRecipients(this.remainingRecipients);
                            doReSchedule = false ;
                            break ;
                        }
                        catch (final VirtualMachineError x)
                        {
                            // VirtualMachineError is rethrown unchanged; every other Throwable is
                            // handled as a send failure.
                            throw x ;
                        }
                        catch (final Throwable t)
                        {
                            if (t instanceof SendFailedException)
                            {
                                final SendFailedException sfx = (SendFailedException)t ;
                                final Address[] invalids = sfx.getInvalidAddresses();

                                // An immediate resend is only tried when the server rejected
                                // specific addresses, since dropping those may let the rest go
                                // through.
                                retry = ( invalids != null && invalids.length > 0 ) ;

                                Emailer.this.logger.error(
                                    "Attempt to send mail to "+
                                    Arrays.toString(invalids)+
                                    " failed "+this,
                                    t 
                                );

                                if (Emailer.this.logger.isDebugEnabled())
                                {
                                    Emailer.this.logger.debug(
                                        "Mail successfully sent to "+
                                        Arrays.toString(sfx.getValidSentAddresses())+
                                        ", however"
                                    );
                                }

                                // Addresses the server accepted are recorded even though the send
                                // as a whole failed, so they are not sent to again.
                                this.addSuccessfulRecipients(sfx.getValidSentAddresses());

                                // Keeps only the valid but unsent addresses. If there are none,
                                // nothing is left to try and the task ends; it counts as a failure
                                // unless every distinct recipient has already been reached.
                                this.remainingRecipients = sfx.getValidUnsentAddresses() ;
                                if ( this.remainingRecipients == null || this.remainingRecipients.length == 0 )
                                {
                                    doReSchedule = false ;
                                    break ;
                                }

                                if (Emailer.this.logger.isInfoEnabled())
                                {
                                    Emailer.this.logger.info(
                                        "Attempt to send mail partially failed with "+
                                        this.remainingRecipients.length+
                                        " remaining recipients; retrying these... "+
                                        this
                                    );
                                    if ( Emailer.this.logger.isDebugEnabled() )
                                    {
                                        Emailer.this.logger.debug(
                                            "Remaining recipients: "+
                                            Arrays.toString(this.remainingRecipients)
                                        );
                                    }
                                }

                                // Narrows the TO header to the remaining addresses, so the next
                                // attempt, immediate or scheduled, goes only to them. If that
                                // fails, the task ends.
                                try {
                                    this.mimeMessage.setRecipients(
                                        Message.RecipientType.TO,
                                        this.remainingRecipients
                                    );
                                }
                                catch (MessagingException mx)
                                {
                                    Emailer.this.logger.error(
                                        "Could not reset message recipients to "+
                                        Arrays.toString(this.remainingRecipients)+
                                        " "+this,
                                        mx
                                    );
                                    doReSchedule = false ;
                                    break ;
                                }
                            }
                            else
                            {
                                Emailer.this.logger.error(
                                    "Attempt to send mail failed "+this,
                                    t 
                                );
                            }

                            // Invalid addresses were dropped; resend to the rest right away
                            if ( retry && doReSchedule )
                            {
                                continue ;
                            }
                            
                            // Reaching here means the failure named no invalid addresses. With a
                            // scheduler and retries left, the loop exits with doReSchedule still
                            // true, so the finally block schedules the next attempt.
                            if ( this.executor != null && this.nRetries > 0 )
                            {
                                if (Emailer.this.logger.isDebugEnabled())
                                {
                                    Emailer.this.logger.debug(
                                        "Could not send e-mail; number of e-mail retries remaining: "+
                                        this.nRetries+
                                        " "+this
                                    );
                                }
                                
                                break ;
                            }

                            // With no scheduler or no retries left, the task gives up on the
                            // remaining recipients.
                            Emailer.this.logger.error(
                                "Could not send e-mail to "+
                                Arrays.toString(this.remainingRecipients)+
                                "; all retry attempts exhausted "+this
                            );
                            doReSchedule = false ;
                            break ;
                        }
                    }
                }
                finally
                {
                    currentThread.setContextClassLoader(saveCL);

                    // Each reschedule uses up one retry and reads emailSendRetrySeconds at that
                    // moment. If the pool is already shut down, doReSchedule is cleared so the
                    // outer finally still records the outcome.
                    if ( doReSchedule )
                    {
                        if ( this.executor.isShutdown() )
                        {
                            Emailer.this.logger.warn(
                                "Email send executor was shutdown; will not be trying to resend e-mail "+
                                this
                            );
                            
                            doReSchedule = false ;
                        }
                        else
                        {
                            this.nRetries-- ;
                            this.executor.schedule(
                                this,
                                emailSendRetrySeconds, 
                                TimeUnit.SECONDS 
                            );
                        }
                    }
                }
                
            }
            finally
            {
                // Only account for the e-mail once no further attempt is scheduled
                if ( ! doReSchedule )
                {
                    ( isFullySuccessful() ? 
                        Emailer.this.successes : 
                        Emailer.this.failures )
                            .incrementAndGet();
                    
                    // Runs only after the final attempt, so a provider stays alive across retries
                    // even though its content was built once on the first run.
                    if ( this.contentProvider instanceof DestroyableProvider )
                    {
                        ((DestroyableProvider)this.contentProvider).destroy() ;
                    }
                }
            }
        }
        
        
        /**
         * Fills in From, Subject, sent date and body once. A failure on any of these headers is
         * logged and skipped, so the message can still go out without it, but failing to obtain
         * the body returns false and abandons the email.
         */
        private boolean doFirstTimeSetup() {

            if ( Emailer.this.logger.isDebugEnabled() )
            {
                Emailer.this.logger.debug(
                    "Starting overall attempt to create and send e-mail message "+
                    this
                );
            }

            // An unparsable from address is logged and leaves the From header unset. The session's
            // mail.from property was set separately from the normalized form of this same address.
            if ( this.fromAddress != null )
            {
                InternetAddress recipient ;
                try
                {
                    recipient = new InternetAddress(this.fromAddress);
                }
                catch (AddressException x)
                {
                    Emailer.this.logger.error(
                        "Invalid from address: "+
                        this.fromAddress+
                        " "+this,
                        x
                    );
                    recipient = null ;
                }

                if ( recipient != null )
                {
                    try
                    {
                        this.mimeMessage.setFrom(recipient);
                    }
                    catch (MessagingException x)
                    {
                        Emailer.this.logger.error(
                            "Could not set From header on e-mail message: "+
                            recipient+
                            " "+this,
                            x
                        );
                    }
                }
            }

            if ( this.subject != null )
            {
                try {
                    this.mimeMessage.setSubject(this.subject, "UTF-8");
                }
                catch (MessagingException x)
                {
                    Emailer.this.logger.error(
                        "Could not set Subject header on e-mail message: "+
                        this.subject+
                        " "+this,
                        x
                    );
                }
            }

            try
            {
                // The sent date is stamped on the first attempt and kept across retries.
                this.mimeMessage.setSentDate( new Date() );
            }
            catch (MessagingException x)
            {
                Emailer.this.logger.error(
                    "Could not set SentDate header on e-mail message "+
                    this,
                    x
                );
            }
            
            try {
                
                final Multipart content ;
                
                if (this.contentProvider != null)
                {
                    final boolean doDebug = Emailer.this.logger.isDebugEnabled();
                    
                    if ( doDebug) {
                        Emailer.this.logger.debug(
                            "Getting content for e-mail message "+
                            this
                        );
                    }
                    
                    content = this.contentProvider.getMultipart() ;
                    
                    if ( doDebug) {
                        Emailer.this.logger.debug(
                            "Successfully got content for e-mail message "+
                            this
                        );
                    }
                }
                else
                {
                    // A null provider yields an empty UTF-8 plain-text body rather than a message
                    // with no content.
                    content = new SimpleTextProvider("").getMultipart() ;
                }
                
                this.mimeMessage.setContent(content);
                
            }
            catch ( Exception x )
            {
                Emailer.this.logger.error(
                    "Exception getting contents for e-mail message "+
                    this,
                    x
                );
                
                return false ;
            }
            
            return true ;
        }
        
        
        /**
         * Opens a fresh transport connection per attempt using the host, port and credentials
         * stored in the session by getEmailSession. It sends to the message's current recipients
         * and always closes the transport, even when connecting or sending throws.
         */
        private void sendMessage() throws Exception {
            
            if ( Emailer.this.logger.isDebugEnabled() )
            {
                Emailer.this.logger.debug(
                    "Attempting to send e-mail message "+
                    this
                );
            }
            
            Transport tranny = mailSession.getTransport();
            try
            {
                final String  host = mailSession.getProperty("mail.host");
                // getEmailSession always sets mail.port from an int, so this parse succeeds for
                // sessions built there.
                final int     prt  = Integer.parseInt(mailSession.getProperty("mail.port")) ;
                // Credentials are passed only when mail.auth is true, which getEmailSession sets
                // only if both user and password are non-empty.
                final boolean auth = "true".equals(mailSession.getProperty("mail.auth")) ;

                tranny.connect(
                    host,
                    prt, 
                    ( auth ? mailSession.getProperty("mail.user") : null ),
                    ( auth ? mailSession.getProperty("mail.password") : null )
                );

                tranny.sendMessage(this.mimeMessage, this.mimeMessage.getAllRecipients());
            }
            finally
            {
                tranny.close();
            }
            
            if ( Emailer.this.logger.isInfoEnabled() )
            {
                Emailer.this.logger.info(
                    "E-mail message sent successfully "+
                    this
                );
            }
        }
        
        /**
         * Appends to the running list of reached addresses by copying into a new array, and null
         * or empty input changes nothing. The first non-empty array is stored by reference rather
         * than copied.
         */
        private void addSuccessfulRecipients(Address[] others) {
            if ( others == null )
            {
                return ;
            }
            
            final int numOthers = others.length ;
            if ( numOthers == 0 )
            {
                return ;
            }
            
            Address[] newRecipEx = this.successfulRecipients ;
            if ( newRecipEx != null )
            {
                final int oldLen = newRecipEx.length;
                newRecipEx =
                    new Address[oldLen + numOthers] ;
                if ( oldLen > 0 )
                {
                    System.arraycopy(this.successfulRecipients, 0, newRecipEx, 0, oldLen);
                }
                System.arraycopy(others, 0, newRecipEx, oldLen, numOthers);
                this.successfulRecipients = newRecipEx ;
            }
            else
            {
                this.successfulRecipients = others ;
            }
        }
        
        
        /**
         * Compares counts, not contents: it returns true when the number of recorded successes
         * equals the number of distinct recipients. For example, two recipients, one accepted on
         * the first try and the other on a retry, gives 2 == 2.
         */
        boolean isFullySuccessful() {
            Address[] sr =
                this.successfulRecipients ;
            return (sr != null) && (sr.length == this.allRecipients.length) ;
        }
        
        
        /**
         * Identifies the task in log lines by id and subject only, without the recipients.
         */
        public String toString() {
            return 
                "[Id="+
                this.id+
                ( this.subject != null ?
                "; Subject='"+this.subject+"']" :
                "; Subject=null]" ) ;
        }
        
        
        private final Address[]                               allRecipients ;
        private final String                                  subject ;
        private final EmailContentProvider                    contentProvider ;
        private final String                                  fromAddress ;
        private final MimeMessage                             mimeMessage ;
        private final Session                                 mailSession ;
        private final long                                    id ;

        private final ScheduledExecutorService                executor ;

        private volatile boolean                              firstTime = true ;
        
        private volatile int                                  nRetries ;
        private volatile Address[]                            successfulRecipients ;
        private volatile Address[]                            remainingRecipients ;
            
    }
     
     

    /**
     * Builds a new Session whose Properties fall back to MBeanUtilities.getProperties() for any
     * key not set here. Host, port, TLS, credentials and from are set under both the generic
     * mail.* keys and the mail.<protocol>.* keys. A null server raises NullPointerException with a
     * localized message.
     */
    private Session getEmailSession(String emailFromAddress) {
        
        // Get the protocol
        final String  prot        = getMailProtocol() ;
        final boolean enableTLS   = getEnableTLS();
        final String  host        = getMailServer();
        
        if ( host == null )
        {
            throw new NullPointerException(RESOURCE.getString("148")) ;
        }
        
        final int     portNumber  = getMailServerPort();
        final String  user        = getMailServerUsername();
        final String  password    = getMailServerPassword();
        final String  from        = normalizeFrom(
            emailFromAddress != null ? 
            emailFromAddress :
            getFromAddress() 
        );


        // Start from the configured properties
        Properties props = new Properties(MBeanUtilities.getProperties());

        // Setup mail server properties
        props.setProperty("mail.transport.protocol", prot);
        props.setProperty("mail.starttls.enable", Boolean.toString(enableTLS) ) ;
        props.setProperty("mail."+getMailProtocol()+".starttls.enable", Boolean.toString(enableTLS) ) ;
        props.setProperty("mail.host", host);
        props.setProperty("mail."+prot+".host", host);
        final String portNumberStr = Integer.toString(portNumber) ;
        props.setProperty("mail.port", portNumberStr) ;
        props.setProperty("mail."+prot+".port", portNumberStr) ;
        
        if ( user != null )
        {
            props.setProperty("mail.user", user) ;
            props.setProperty("mail."+prot+".user", user) ;
        }
        
        if ( password != null )
        {
            props.setProperty("mail.password", password) ;
            props.setProperty("mail."+prot+".password", password) ;
        }
        
        if ( from != null )
        {
            props.setProperty("mail.from", from);
            props.setProperty("mail."+prot+".from", from);
        }
        
        // If either the user or the password is missing or empty, mail.auth is left unset, and
        // sendMessage then connects without credentials even if one of them is present.
        if ( 
            user != null && user.length() > 0 &&
            password != null && password.length() > 0
        )
        {
            props.setProperty("mail.auth", "true");
            props.setProperty("mail."+prot+".auth", "true");
        }
        

        // Get session
        return Session.getInstance(props, null);
    }
    
    
    /**
     * Reduces a display-name form to its angle-bracket part for the mail.from property, so Name
     * <addr> becomes <addr>. A value that starts with '<', has no '<', or ends with a double quote
     * is returned unchanged.
     */
    private static String normalizeFrom(String from) {
        if ( from == null )
            return from ;
        final int i = from.indexOf('<') ;
        if ( i > 0 && ! from.endsWith("\"") )
        {
            return from.substring(i) ;
        }
        return from ;
    }
    
    
    public int getMaximumPoolSize() {
        return this.threadPoolSize ;
    }

    /**
     * Clamps to at least one thread. The value sizes the pool created by the next onStart, and a
     * running pool that is not shut down gets the new core size at once.
     */
    public synchronized void setMaximumPoolSize(int poolSize) {
        int newThreadPoolSize = poolSize >= 1 ? poolSize : 1 ;
        this.threadPoolSize = newThreadPoolSize ;

        ScheduledThreadPoolExecutor sched = this.scheduledExecutor ;
        if  ( sched != null && ! sched.isShutdown() )
            sched.setCorePoolSize(newThreadPoolSize) ;
    }

    
    /**
     * Sends an e-mail to a named list or single e-mail address with a 
     * single zip file attached. The zip file can contain MULTIPLE 
     * component files, if desired, with separate subdirectory entries as
     * required to preserve server-side hierarchy. The subdirectory in the
     * zip file resulting from this operation will be relative to the common
     * prefix path of all of the supplied URLs. If a <code>null</code> 
     * subjectOrFileName or one equal to "String" is submitted, then the
     * zip file name, derived from the last path element of
     * <code>baseUrl</code>, is used as the subject.
     *
     * @param baseUrl is the base URL (prefix) that all of the files being
     *        emailed must have; can be <code>null</code>, in which case
     *        path elements are preserved from the "roots" of the supplied
     *        URLs
     * @param files is a collection of the files being zipped
     * @param addressOrListName is the name of a list of destinations for the 
     *        email or a single address
     * @param subjectOrFileName is the subject of the email to be sent; 
     *        can be <code>null</code>
     *
     * @throws IOException if the zip file cannot be generated, or the
     *         file cannot be emailed
     */
    public void emailZipOfFiles(
        URL baseUrl,
        URL[] files,
        String addressOrListName, 
        String subjectOrFileName
    ) throws IOException {
        
        String subjectMessage =
            MBeanUtilities.cleanupString(subjectOrFileName, null);
        
        ZipProvider zipProvider = 
            new ZipProvider(baseUrl, files) ;
        
        // The literal String is handled like a missing subject and replaced by the zip name, for
        // example server.zip for a base of file:/logs/server/.
        if ( subjectMessage == null || "String".equals(subjectMessage) )
        {
            subjectMessage = zipProvider.getZipName() ;
        }
        
        sendEmailToAddressesOrList(addressOrListName, subjectMessage, zipProvider);
    }


    public void emailFile(
        String urlString, 
        String addressOrListName, 
        String subjectOrFileName, 
        boolean compressed
    ) throws IOException {
        // The URL string is cleaned and resolved through MBeanUtilities.getAppropriateURL, and the
        // default subject is the full URL text.
        final URL url =
            MBeanUtilities.getAppropriateURL(
                MBeanUtilities.cleanupString(
                    urlString, null
                )
            );
        
        String subjectMessage =
            MBeanUtilities.cleanupString(subjectOrFileName, null);
        
        if ( subjectMessage == null || "String".equals(subjectMessage) )
        {
            subjectMessage = url.toString() ;
        }
        
        // compressed chooses a one-entry zip attachment; otherwise the URL's content is attached
        // directly under its last path segment.
        EmailContentProvider contentProvider = 
            compressed ?  new SingleZippedUrlProvider(url) : new SingleUrlProvider(url) ;
        sendEmailToAddressesOrList(
            addressOrListName, 
            subjectMessage, 
            contentProvider
        );
    }
    
    public void emailTextFile(
        File file, 
        String addressOrListName,
        String subjectOrFileName, 
        long maxLines,
        long maxChars 
    ) throws IOException {
        // File names matching the MBeanUtilities XML pattern are sent as text/xml and all others
        // as text/plain, both in UTF-8.
        final String  fileName = file.toString() ;
        final String  mimeType = 
            MBeanUtilities.matchesXmlFilePattern(fileName) ?
            "text/xml; charset=UTF-8" :
            "text/plain; charset=UTF-8" ;
        String subjectMessage =
            MBeanUtilities.cleanupString(
                subjectOrFileName, null);
        
        if ( subjectMessage == null || "String".equals(subjectMessage) )
            subjectMessage = fileName ;
        
        // The text is read here on the caller's thread by MBeanUtilities.tailToSingleString,
        // within the maxLines and maxChars limits as that helper applies them. It is sent as the
        // message body rather than as an attachment.
        String contentString = MBeanUtilities.tailToSingleString(
            MBeanUtilities.getReader( new FileInputStream(file), fileName, null ), maxLines, maxChars, true);
        EmailContentProvider contentProvider = new SimpleTextProvider(contentString, mimeType);
        sendEmailToAddressesOrList(
            addressOrListName, 
            subjectMessage, 
            contentProvider
        );
    }
    
    
    public void emailTextFile(
        String urlString, 
        String addressOrListName, 
        String subjectOrFileName, 
        long maxLines,
        long maxChars 
    ) throws IOException {
        // Works like the File variant, except that the XML check uses the cleaned URL string and
        // the default subject is the resolved URL.
        final String  cleanedUrlString = MBeanUtilities.cleanupString(urlString, null);
        final String  mimeType = 
            MBeanUtilities.matchesXmlFilePattern(cleanedUrlString) ?
            "text/xml; charset=UTF-8" :
            "text/plain; charset=UTF-8" ;
        final URL url =
            MBeanUtilities.getAppropriateURL(cleanedUrlString);
        
        String subjectMessage =
            MBeanUtilities.cleanupString(subjectOrFileName, null);
        
        if ( subjectMessage == null || "String".equals(subjectMessage) )
            subjectMessage = url.toString() ;
            
        
        String contentString = MBeanUtilities.tailToSingleString(
            MBeanUtilities.getReader(url), maxLines, maxChars, true);
        EmailContentProvider contentProvider = new SimpleTextProvider(contentString, mimeType);
        sendEmailToAddressesOrList(
            addressOrListName, 
            subjectMessage, 
            contentProvider
        );
    }
    
    
    public void emailThreadInfo(
        long threadId,
        String addressOrListName, 
        String subjectOrFileName 
    ) throws IOException, SAXException {
        // Passes null for the Thread, leaving MBeanUtilities to work from the id alone.
        emailThreadInfo(threadId, null, addressOrListName, subjectOrFileName);
    }
        
        
    public void emailThreadInfo(
        long threadId,
        Thread associatedThread,
        String addressOrListName, 
        String subjectOrFileName 
    ) throws IOException, SAXException {
        // Builds the thread info text on the caller's thread, and a null result raises
        // NullPointerException with a localized message. The String check here uses the raw
        // subject, and sendEmailToAddressesOrList cleans it later. The default subject is "Stack
        // Trace for Thread" followed by the id.
        final String threadInfo =
            MBeanUtilities.getThreadInfoAsString(threadId, associatedThread);
            
        if ( threadInfo != null )
        {
            String subjectMessage = subjectOrFileName ;
            if ( subjectMessage == null || "String".equals(subjectMessage) )
            {
                subjectMessage = "Stack Trace for Thread "+threadId ;
            }
            
            EmailContentProvider contentProvider =
                new SimpleTextProvider(threadInfo, "text/plain; charset=UTF-8") ;

            sendEmailToAddressesOrList(
                addressOrListName, 
                subjectMessage,
                contentProvider
            );
        }
        else
        {
            throw new NullPointerException(RESOURCE.getString("36")) ;
        }
    }

        
    public void emailLogsDirs(
            final String addressOrListName,
            final String subjectPrefix,
            final boolean oneMessagePerFile,
            final int maxAgeInDays,
            final int minAgeInDays,
            final String matchingExpression
    ) throws IOException 
    {
        // Delegates with no viewers to skip.
        emailLogsDirs(addressOrListName, subjectPrefix, oneMessagePerFile, maxAgeInDays, minAgeInDays, matchingExpression, null) ;
    }
	    
    /**
     * Emails the contents of each <code>LogsDirViewer</code> to the
     * supplied email addresses, skipping those whose property name is listed
     * in <code>logsDirViewersToSkip</code>
     *
     * @param addressOrListName
     * @param subjectPrefix
     * @param oneMessagePerFile
     * @param maxAgeInDays
     * @param minAgeInDays
     * @param matchingExpression
     * @param logsDirViewersToSkip property names of the viewers to skip; may be
     *        <code>null</code>
     *
     * @throws IOException if a low-level I/O error occurs
     */
    public void emailLogsDirs(
            final String addressOrListName,
            final String subjectPrefix,
            final boolean oneMessagePerFile,
            final int maxAgeInDays,
            final int minAgeInDays,
            final String matchingExpression,
            final String[] logsDirViewersToSkip
    ) throws IOException
    {
        // A prefix of String is ignored like a missing one. Each viewer's subject is the optional
        // prefix and a space, the bracketed RuntimeMXBean name and a space, then the viewer's
        // property name. For prefix Nightly, runtime name R and property P, that gives Nightly [R]
        // P.
        String subjectPrefix2 = MBeanUtilities.cleanupString(subjectPrefix, null);
        if ( "String".equals(subjectPrefix2) )
        {
            subjectPrefix2 = null ;
        }
        
        final String processPrefix =
            "["+ManagementFactory.getRuntimeMXBean().getName()+"] " ;
        
        final String fullPrefix ;
        if ( subjectPrefix2 != null )
        {
            fullPrefix = subjectPrefix2+' '+processPrefix ;
        }
        else
        {
            fullPrefix = processPrefix ;
        }
        
        IOException ex = null ;
        // Every viewer is attempted even after a failure. Each failure is logged, and only the
        // first IOException is rethrown after the loop.
        for ( LogsDirViewer ldv : LogsDirViewer.getInstances() )
        {
            String propName = ldv.getPropertyName();
            if ( contains(logsDirViewersToSkip, propName) )
            {
                continue ;
            }
            
            try
            {
                ldv.emailFiles(
                    this,
                    addressOrListName, 
                    fullPrefix+propName, 
                    oneMessagePerFile, 
                    true,
                    maxAgeInDays,
                    minAgeInDays, 
                    matchingExpression);
            }
            catch (IOException x)
            {
                this.logger.error("Failed to e-mail LogsDirViewer, "+propName, x);
                if ( ex == null )
                {
                    ex = x ;
                }
            }
        }
        
        if ( ex != null )
        {
            throw ex ;
        }
    }
    
    
    
    /**
     * Returns <code>true</code> if the array contains an element equal to
     * <code>str</code>; <code>false</code> otherwise or if the array is
     * <code>null</code>
     */
    private static boolean contains(String[] strs, String str) {
        if ( strs == null )
        {
            return false ;
        }
        for ( String s : strs ) {
            if ( str.equals(s) )  {
                return true ;
            }
        }
        return false ;
    }
    
    
    
    /**
     * Static, so task ids are unique across all Emailer instances loaded by the same class loader.
     */
    static final AtomicLong                               emailIdSequence = new AtomicLong() ;
    
    /**
     * False by default, so sends go through the scheduled pool unless switched.
     */
    private volatile boolean                              synchronous ;
    
    /**
     * Null in any of these attribute fields means its getter computes the default from properties.
     */
    private volatile String                               mailProtocol ;
    private volatile String                               mailServer ;
    private volatile Integer                              mailServerPort ;
    private volatile String                               fromAddress ;
    private volatile String                               mailServerUsername ;
    private volatile String                               mailServerPassword ;
    private volatile Boolean                              enableTLS ;
    
    /**
     * Null before onStart and after onStop. It is volatile because send paths and
     * setMaximumPoolSize read it without holding the lock.
     */
    volatile ScheduledThreadPoolExecutor                  scheduledExecutor ;
    
    /**
     * Default of 5 retries per email.
     */
    private volatile int                                  emailSendRetries = 5 ;
    /**
     * Default delay of 120 seconds between scheduled retries.
     */
    volatile int                                          emailSendRetrySeconds = 120 ;
    
    /**
     * Defaults to one mail thread, so asynchronous emails go out one at a time unless the pool
     * size is raised.
     */
    private volatile int                                  threadPoolSize = 1 ;


    /** Simple MBean Lookup Support */
    private static final MBeanLookupSupport<Emailer>      lookupSupport =
        new MBeanLookupSupport<Emailer>(Emailer.class) ;
    
    
    /**
     * Key/value pair appended to this bean's object name. getObjectNameSuffix returns this public
     * array itself, not a copy.
     */
    public static final String[][] OBJECT_NAME_POSTFIX = { { 
        "wt.subsystem",
        "Emailer" 
    } } ;

    /**
     * Localized messages for the exceptions thrown here, looked up by key.
     */
    private static final ResourceBundle                   RESOURCE = 
        ResourceBundle.getBundle( mbeansResource.class.getName() ) ;

}
