package wt.servlet;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;

/**
 * This filter causes the {@link HttpServletResponse} for a request to be
 * buffered to temporary files instead of buffered in-heap.  The request is
 * passed to the pending {@link FilterChain} with a response that defers all
 * output to underlying {@linkplain File temporary files}.
 *
 * <p>The data in the temporary files is then sent to the original
 * {@code HttpServletResponse} when the {@code FilterChain} is done processing
 * the request.  If the {@code FilterChain} fails, the buffered data is
 * discarded.</p>
 *
 * <p>Buffering can be disabled for an individual request via
 * {@link #setEnabledFor}.</p>
 */
public final class BufferToFileFilter implements Filter {

  /**
   * Used both as the logger name and as the prefix of the request attribute.
   */
  private static final String FILTER_CLASSNAME = BufferToFileFilter.class.getName();

  /**
   * The name of the {@link ServletRequest} attribute used to disable
   * {@code BufferToFileFilter}.  The value for this attribute must be set to
   * {@link Boolean#TRUE}.
   */
  private static final String FILTER_DISABLED_REQ_ATTR =
      FILTER_CLASSNAME + ".disable";

  /**
   * Common {@link InputStream}, {@link OutputStream}, {@link Reader}, and
   * {@link Writer} buffer size used by this class.
   */
  static final int BUFFER_SIZE = 8192;//8KB


  private Logger logger;
  private File tempDir;


  /**
   * {@inheritDoc}
   */
  @Override
  public void init(final FilterConfig config) throws ServletException {
    this.logger = LogR.getLogger(FILTER_CLASSNAME);

    final String wtTemp =
        MBeanUtilities.getProperties().getProperty("wt.temp");

    //Use the default temp directory whenever wt.temp isn't set
    if (wtTemp == null || wtTemp.length() <= 0) {
      tempDir = null;
    } else {
      tempDir = new File(wtTemp);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy() {
    logger = null;
    tempDir = null;
  }

  /**
   * Passes a buffering wrapper of the {@link ServletResponse} to the
   * {@code FilterChain} and afterwards sends the buffered data to the original
   * response.  Responses that are not {@link HttpServletResponse}s are passed
   * on unbuffered.
   */
  @Override
  public void doFilter(final ServletRequest request,
      final ServletResponse response, final FilterChain chain)
          throws IOException, ServletException {
    // Non-HTTP responses pass through unbuffered and no temp file is created.
    if (!(response instanceof HttpServletResponse)) {
      logger.debug("Servlet response is not an HttpServletResponse; " +
          "delegating to FilterChain without buffering");
      chain.doFilter(request, response);
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("Starting to process request");
    }
    try {
      final Response bufferToFileResponse =
          new Response(request, (HttpServletResponse) response);

      boolean success = false;
      if (logger.isTraceEnabled()) {
        logger.trace("Starting to delegate to FilterChain");
      }
      try {
        //Delegate to the next filter in the chain using the buffered response
        chain.doFilter(request, bufferToFileResponse);
        // Set only if the chain returns normally; any exception makes finish discard the buffered
        // data instead of sending it.
        success = true;
      } finally {
        if (logger.isTraceEnabled()) {
          logger.trace("Done delegating to FilterChain");
        }

        //Send the buffered data to the original response if the FilterChain
        //succeeded; in any case release the temporary files
        bufferToFileResponse.finish(!success);
      }
    } finally {
      if (logger.isTraceEnabled()) {
        logger.trace("Finished processing request");
      }
    }
  }


  /**
   * Sets whether or not this filter has been enabled for the specified
   * {@link ServletRequest}.
   *
   * @param  enable  A flag which, when {@code true}, enables response buffering
   *     for the specified {@code ServletRequest} and when {@code false},
   *     disables response buffering for it
   *
   * @param  request  The servlet request about which to toggle this filter
   */
  public static void setEnabledFor(final ServletRequest request,
      final boolean enable) {
    if (enable) {
      request.removeAttribute(FILTER_DISABLED_REQ_ATTR);
    } else {
      // Must be Boolean.TRUE, the only value isEnabledFor treats as disabled.
      request.setAttribute(FILTER_DISABLED_REQ_ATTR, Boolean.TRUE);
    }
  }

  /**
   * Queries whether or not this filter will attempt to buffer the response for
   * the specified {@link ServletRequest} to a temporary file.
   *
   * @param  request  The servlet request to query
   * @return  {@code true} if and only if this filter will perform response
   *     buffering for the specified {@code ServletRequest}
   */
  public static boolean isEnabledFor(final ServletRequest request) {
    // Only Boolean.TRUE disables buffering; Boolean.FALSE, the string "true" or no attribute all
    // leave it enabled.
    return !Boolean.TRUE.equals(request.getAttribute(FILTER_DISABLED_REQ_ATTR));
  }


  /**
   * A null tempDir makes File.createTempFile use the system default temp directory.
   */
  File createTempFile() throws IOException {
    return File.createTempFile("respBuff", ".tmp", tempDir);
  }

  void closeCloseableForFile(final Closeable closeable, final File file) {
    try {
      closeable.close();
    } catch (final IOException e) {
      // Checked first so the message is built only when ERROR logging is on.
      if (logger.isEnabledFor(Level.ERROR)) {
        final String closeDataType;
        if (closeable instanceof InputStream) {
          closeDataType = "input stream";
        } else if (closeable instanceof Reader) {
          closeDataType = "reader";
        } else if (closeable instanceof OutputStream) {
          closeDataType = "output stream";
        } else if (closeable instanceof Writer) {
          closeDataType = "writer";
        } else {
          closeDataType = "closeable";
        }

        logger.error("Could not close " + closeDataType + " for " + file, e);
      }
    }
  }

  void deleteTempFileWithLogging(final File file) {
    // A failed delete is only logged, so cleanup in a finally block never hides the exception that
    // triggered it.
    if (!file.delete()) {
      logger.error("Failed to delete temp file " + file);
    }
  }


  /**
   * Servlet response that wraps the original response and sends the buffered
   * output to the original response only when it is finished.
   */
  private final class Response extends HttpServletResponseWrapper {

    final ServletRequest servletRequest;
    private BufferToFileOutputStream outputStream;
    private BufferToFileWriter writer;

    Response(final ServletRequest servletRequest, final HttpServletResponse resp) {
      super(resp);
      // Kept so each stream or writer can check isEnabledFor at its first write, not when the
      // response is wrapped.
      this.servletRequest = servletRequest;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
      if (outputStream == null) {
        // The original stream is fetched up front, but nothing is written to it until finish when
        // buffering is enabled.
        outputStream = new BufferToFileOutputStream(super.getOutputStream());
      }
      return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
      if (writer == null) {
        writer = new BufferToFileWriter(
            new BufferToFileFilterWriter(super.getWriter()));
      }
      return writer;
    }

    @Override
    public void reset() {
      super.reset();
      // Buffered data has not reached the wrapped response yet, so resetting the wrapped response
      // alone would leave it in the temp file; resetOutput discards it as well.
      resetOutput();
    }

    @Override
    public void resetBuffer() {
      super.resetBuffer();
      // Same as reset(): the wrapped buffer is cleared first, then the temp file data is
      // discarded.
      resetOutput();
    }

    /**
     * Only one of the two is acted on, and the stream takes precedence over the writer.
     */
    void finish(final boolean handleCallerException) throws IOException {
      if (outputStream != null) {
        outputStream.finish(handleCallerException);
      } else if (writer != null) {
        writer.finish(handleCallerException);
      }
    }

    private void resetOutput() {
      if (outputStream != null) {
        outputStream.reset();
      } else if (writer != null) {
        writer.reset();
      }
    }

    /**
     * Wrapper class for {@code ServletOutputStream}s which will cause all data
     * sent using the stream to be buffered to and read from a temporary file.
     * This class is used internally by {@link Response}.
     */
    private final class BufferToFileOutputStream extends ServletOutputStream {

      private final ServletOutputStream origOutputStream;
      private OutputStream outputStream;
      private File tempFile;
      private OutputStream fileOutputStream;
      private WriteListener writeListener;
      /**
       * The file-or-original decision is made at the first write, flush or close and stays fixed
       * until reset; calling setEnabledFor after that has no effect on this response.
       */
      private boolean inited;

      BufferToFileOutputStream(final ServletOutputStream origOutputStream) {
        this.origOutputStream = origOutputStream;
      }

      @Override
      public void write(final int b) throws IOException {
        init();
        outputStream.write(b);
      }

      @Override
      public void write(final byte[] buffer, final int off, final int len)
          throws IOException {
        init();
        outputStream.write(buffer, off, len);
      }

      @Override
      public void flush() throws IOException {
        init();
        // While buffering, a flush only reaches the temp file, so it sends nothing to the client
        // and does not commit the response.
        outputStream.flush();
      }

      @Override
      public void close() throws IOException {
        init();
        // This closes only the temp file (or the original stream when buffering is disabled); the
        // original stream still receives the buffered bytes later in finish.
        outputStream.close();
      }

      @Override
      public boolean isReady() {
        if (!inited) {
          //Not yet decided where output goes, so ask the original stream
          return origOutputStream.isReady();
        //Now, if outputStream is the original output stream, return its value
        } else if (outputStream == origOutputStream) {
          return origOutputStream.isReady();
        }

        //Buffering output to a file, it should always be ready
        return true;
      }

      @Override
      public void setWriteListener(final WriteListener writeListener) {
        // Also registered on the original stream, which handles the listener while nothing is
        // written or buffering is disabled.
        origOutputStream.setWriteListener(writeListener);

        //Keep track of the WriteListener so we can call it when buffering to
        //the file stream
        this.writeListener = writeListener;
      }

      void reset() {
        //Clear the buffered data and reset this class as if not yet inited
        outputStream = null;
        // Closed before deletion, because some platforms refuse to delete a file that is still
        // open.
        closeTempFile();
        deleteTempFile();
        inited = false;

        logger.debug("Response stream reset");
      }

      void finish(final boolean handleCallerException) throws IOException {
        //Only act if data has been buffered to a temporary file
        if (inited && outputStream != origOutputStream) {
          //Close the temporary file so its buffered data is written out
          //before it is read
          closeTempFile();

          try {
            if (!handleCallerException) {
              // On failure nothing is sent, but the finally block still deletes the file.
              sendFile();
            }
          } finally {
            //We are now done reading from the temp file, so delete it
            deleteTempFile();
          }
        }
      }

      /**
       * Runs before every write, flush and close, but does its work only once until reset.
       */
      private void init() throws IOException {
        if (!inited) {
          //Start buffering to a temporary file if this filter has been enabled
          //and just use the original output stream if it is disabled
          if (isEnabledFor(servletRequest)) {
            //Create temp file and its buffered stream
            tempFile = createTempFile();
            fileOutputStream = new FileOutputStream(tempFile);
            // The field holds the BufferedOutputStream, so closeTempFile flushes its buffer before
            // closing the file.
            fileOutputStream =
                new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);
            outputStream = fileOutputStream;

            if (logger.isDebugEnabled()) {
              logger.debug("Initialized to buffer stream to " + tempFile);
            }

            //Since we have defined a WriteListener on this class and because
            //the underlying ServletOutputStream won't call the listener's
            //onWritePossible() method, we have take care of it here
            inited = true;
            if (writeListener != null) {
              // Called from inside the first write, flush or close, because the original stream is
              // never written to while buffering and so never signals the listener itself.
              writeListener.onWritePossible();
            }
          } else {
            // Disabled: all output goes straight to the original stream, and finish has nothing to
            // send.
            outputStream = origOutputStream;

            logger.debug("Initialized to write to original stream");
          }
          //Mark this stream as having been initialized
          inited = true;
        }
      }

      private void closeTempFile() {
        if (fileOutputStream != null) {
          closeCloseableForFile(fileOutputStream, tempFile);
          // Cleared so a later reset or finish does not close the file again.
          fileOutputStream = null;
        }
      }

      private void deleteTempFile() {
        if (tempFile != null) {
          deleteTempFileWithLogging(tempFile);
          // Cleared so a later reset or finish does not try to delete the file again.
          tempFile = null;
        }
      }

      private void sendFile() throws IOException {
        if (logger.isTraceEnabled()) {
          logger.trace("Starting to send file " + tempFile);
        }

        //Read bytes from the temporary file and send them to the original
        //servlet response stream in small chunks to eliminate the memory
        //overhead of buffering them all in-heap
        final InputStream fileInputStream = new FileInputStream(tempFile);
        try {
          final byte[] buffer = new byte[BUFFER_SIZE];
          int bytesRead;
          // read returns -1 at end of file and otherwise up to BUFFER_SIZE bytes; only bytesRead
          // bytes are copied, so a 20000-byte file goes out as 8192 + 8192 + 3616.
          while ((bytesRead = fileInputStream.read(buffer)) != -1) {
            origOutputStream.write(buffer, 0, bytesRead);
          }
        } finally {
          closeCloseableForFile(fileInputStream, tempFile);
        }

        if (logger.isTraceEnabled()) {
          logger.trace("Finished sending file " + tempFile);
        }
      }

    }// - End of BufferToFileOutputStream

    /**
     * Wrapper class for {@code PrintWriter}s obtained from a
     * {@link HttpServletResponse} which will cause all characters sent using the
     * container's {@link BufferToFileFilterWriter} to be buffered to and read
     * from a temporary file.
     */
    private final class BufferToFileWriter extends PrintWriter {

      private final BufferToFileFilterWriter bufferToFileFilterWriter;
      private final PrintWriter nextPrintWriterInChain;

      BufferToFileWriter(
          final BufferToFileFilterWriter bufferToFileFilterWriter) {
        super(bufferToFileFilterWriter);
        final PrintWriter filteredWriter =
            bufferToFileFilterWriter.getOrigWriter();

        /* We intentionally set the lock object to the writer that is next in
         * the original response chain so that synchronization of this filtered
         * writer preserves the semantics of the original response chain. */
        this.lock = filteredWriter;
        // Kept to delegate reset and finish; the PrintWriter methods write through it because it
        // was passed to super.
        this.bufferToFileFilterWriter = bufferToFileFilterWriter;
        this.nextPrintWriterInChain = filteredWriter;
      }

      @Override
      public boolean checkError() {
        //Report an error of this writer or of the original response writer
        if (super.checkError()) {
          return true;
        }
        // PrintWriter.checkError also flushes the original writer when it is still open.
        return nextPrintWriterInChain.checkError();
      }

      /**
       * Clears the character buffer that is delegated to.
       */
      void reset() {
        bufferToFileFilterWriter.reset();
      }

      /**
       * Finishes the character-filtering for the current request.
       *
       * @param  handleCallerException  a flag which, when {@code true},
       *     discards the buffered characters instead of sending them
       */
      void finish(final boolean handleCallerException) throws IOException {
        bufferToFileFilterWriter.finish(handleCallerException);
      }

    }// - End of BufferToFileWriter

    /**
     * Wrapper class for {@link Writer}s obtained from a {@link PrintWriter}
     * (which is obtained from a {@link HttpServletResponse}) which will cause
     * all characters sent using the writer to be buffered to a temporary file.
     * This class is used internally by {@link BufferToFileWriter} and its
     * writes are synchronized on the writer lock.
     */
    private final class BufferToFileFilterWriter extends FilterWriter {

      private final PrintWriter origWriter;
      private Writer writer;
      private File tempFile;
      private Writer fileWriter;
      private boolean inited;

      /**
       * @param  origWriter  the writer that is returned by
       *     {@link HttpServletResponse#getWriter()}
       */
      BufferToFileFilterWriter(final PrintWriter origWriter) {
        //Set this writer as the "out" instance in the superclass
        super(origWriter);
        // FilterWriter uses the writer it wraps as its lock, so the synchronized blocks below lock
        // origWriter, the same object BufferToFileWriter uses as its lock.
        this.origWriter = origWriter;
      }


      @Override
      public void write(final int c) throws IOException {
        synchronized (lock) {
          init();
          writer.write(c);
        }
      }

      @Override
      public void write(final char[] cbuf, final int off, final int len)
          throws IOException {
        synchronized (lock) {
          init();
          writer.write(cbuf, off, len);
        }
      }

      @Override
      public void write(final String str, final int off, final int len)
          throws IOException {
        synchronized (lock) {
          init();
          writer.write(str, off, len);
        }
      }

      @Override
      public void flush() throws IOException {
        synchronized (lock) {
          init();
          writer.flush();
        }
      }

      @Override
      public void close() throws IOException {
        synchronized (lock) {
          init();
          writer.close();
        }
      }

      /**
       * Clears the character buffer that is delegated to.
       */
      void reset() {
        // Locked like the writes, so a concurrent write cannot reach the writer while it is being
        // cleared.
        synchronized (lock) {
          //Clear the buffered characters and reset this class as if not yet
          //inited
          writer = null;
          closeTempFile();
          deleteTempFile();
          inited = false;
        }

        logger.debug("Response writer reset");
      }

      /**
       * Finishes the character-filtering for the current request.
       *
       * @param  handleCallerException  A flag which, when {@code true},
       *     discards the buffered characters instead of sending them
       */
      void finish(final boolean handleCallerException) throws IOException {
        //Only act if characters have been buffered to a temporary file
        if (inited && writer != origWriter) {
          //Close the temporary file so it is ready for reading
          closeTempFile();

          try {
            if (!handleCallerException) {
              sendFile();
            }
          } finally {
            //We are now done reading from the temp file, so delete it
            deleteTempFile();
          }
        }
      }

      /**
       * @return  the original response writer
       */
      PrintWriter getOrigWriter() {
        return origWriter;
      }

      private void init() throws IOException {
        if (!inited) {
          //Start buffering to a temporary file if this filter has been enabled
          //and just use the original writer if it is disabled
          if (isEnabledFor(servletRequest)) {
            //Create temp file and its buffered writer
            tempFile = createTempFile();
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            boolean closedFileOutputStream = false;
            try {
              // The temp file is always UTF-8 and sendFile reads it back as UTF-8, so characters
              // survive the round trip whatever the response charset is.
              fileWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
              // Set once the writer owns the file stream; if the constructor throws, the finally
              // block closes the stream itself.
              closedFileOutputStream = true;
            } finally {
              if (!closedFileOutputStream) {
                //If we fail to create the writer for our temp file, the writer
                //never will close the file stream, so close it manually
                //to avoid resource leaks.
                closeCloseableForFile(fileOutputStream, tempFile);
              }
            }

            // Kept in fileWriter so closeTempFile closes the whole chain, which flushes buffered
            // characters to the file before it is read.
            fileWriter = new BufferedWriter(fileWriter, BUFFER_SIZE);
            writer = fileWriter;

            if (logger.isDebugEnabled()) {
              logger.debug("Initialized to buffer writer to " + tempFile);
            }
          } else {
            // Disabled: all characters go straight to the original writer, and finish has nothing
            // to send.
            writer = origWriter;

            logger.debug("Initialized to write to original writer");
          }

          //Mark this writer as having been initialized
          inited = true;
        }
      }

      private void closeTempFile() {
        if (fileWriter != null) {
          closeCloseableForFile(fileWriter, tempFile);
          fileWriter = null;
        }
      }

      private void deleteTempFile() {
        if (tempFile != null) {
          deleteTempFileWithLogging(tempFile);
          tempFile = null;
        }
      }

      private void sendFile() throws IOException {
        if (logger.isTraceEnabled()) {
          logger.trace("Starting to send file " + tempFile);
        }

        //Read characters from the temporary file and send them to the original
        //response writer in small chunks to eliminate the memory overhead
        //of buffering them all in-heap
        final FileInputStream fileIn = new FileInputStream(tempFile);
        final Reader filteredFileReader;
        boolean closedFileIn = false;
        try {
          //Open up a reader for the UTF-8 bytes in the temp file
          final Reader fileReader = new InputStreamReader(fileIn, "UTF-8");

          //The responsibility for closing the file input has transferred to
          //the new reader we have created.
          closedFileIn = true;
          filteredFileReader = fileReader;
        } finally {
          // Only reached if creating the reader failed; otherwise closing the reader closes
          // fileIn.
          if (!closedFileIn) {
            closeCloseableForFile(fileIn, tempFile);
          }
        }

        try {
          final char[] buffer = new char[BUFFER_SIZE];
          // Same chunking as the byte stream, counted in chars: 10000 chars are sent as 8192 +
          // 1808.
          for (int charsRead; (charsRead = filteredFileReader.read(buffer)) != -1;) {
            origWriter.write(buffer, 0, charsRead);
          }
        } finally {
          closeCloseableForFile(filteredFileReader, tempFile);
        }

        if (logger.isTraceEnabled()) {
          logger.trace("Finished sending file " + tempFile);
        }
      }

    }// - End of BufferToFileFilterWriter
  }

}
