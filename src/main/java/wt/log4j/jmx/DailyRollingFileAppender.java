package wt.log4j.jmx;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.MBeanUtilities;

/**
<p>
File appender that rolls the log file at midnight and also whenever the file
exceeds a maximum size. Rolled files are named after the log file, suffixed with
the date and a two-digit segment number.
**/

public final class DailyRollingFileAppender extends FileAppender 
{
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	/**
	 * Only getDatePattern reports this pattern. Rolled names are built with DATE_PATTERN.
	 */
	private static final String LOG4J_STYLE_DATE_PATTERN = "'.'" + DATE_PATTERN;

	private static final long BYTES_PER_MB = 1 << 20;
	private static final long ONE_HALF_DAY_IN_MILLIS = 12 * 60 * 60 * 1000;
	private static final long ONE_DAY_IN_MILLIS = 2 * ONE_HALF_DAY_IN_MILLIS;

	public DailyRollingFileAppender() {
		// The default limit is 9 MB, which is 9 * 1048576 = 9437184 bytes.
		setMaximumFileSizeInMB(9);
	}

  public long getMaximumFileSizeInBytes() { return maxFileSizeInBytes; }
	
	public void setMaximumFileSizeInBytes(final long nbytes) { maxFileSizeInBytes = nbytes; }

  public double getMaximumFileSizeInMB() { return (double)maxFileSizeInBytes / BYTES_PER_MB; }
	
	public void setMaximumFileSizeInMB(final double mbytes) 
	{
		// The value is rounded to whole bytes, so 0.5 gives 524288. A result of zero or less turns
		// off size-based rolling.
		maxFileSizeInBytes = Math.round(mbytes * BYTES_PER_MB); 
	}

	/**
	The date pattern is fixed; {@link #setDatePattern(String)} is ignored.
	**/

	public String getDatePattern() { return LOG4J_STYLE_DATE_PATTERN; }

  public void setDatePattern(String unused) {}

	/**
	Sets the next roll time to midnight and rolls an existing file right away if it
	was last modified before today or already exceeds the maximum size.
	**/

	public synchronized void activateOptions() 
	{
		//
		// Until the first event is appended, only record that activation was requested.
		//
	
		if (activationMode != IMMEDIATE) {  					
			// Configuration alone neither rolls nor opens the file. checkEntryConditions runs the
			// real activation on the first event.
			activationMode = DELAYED;
			return;
		}
		
		//
		// Start file rolling checks at midnight.
		//
		
		nextSegmentNumber = 1;
		
		if (this.fileName != null) {
		
			timeToRoll = getMidnightTomorrowMorning();
			
			//
			// roll over a file last modified before today
			//
			
			if (this.fileAppend) {
				File f = new File(fileName);
				// timeToRoll minus one day is midnight this morning. A file older than that holds
				// earlier days and is rolled with the roll time reset.
				if (f.exists() && (f.lastModified() < (timeToRoll - ONE_DAY_IN_MILLIS)))	
					renameExistingFile(true);
			}
			
			//
			// if file size is already greater than the max, roll it over. 
			//
			
			final long maxFileSize = this.maxFileSizeInBytes;
			
			if ((maxFileSize > 0) && fileAppend) {
				File f = new File(fileName);
				if (f.exists()) {
					// The counter is seeded with the existing size because appending continues in
					// this file. A rename below resets it to 0.
					bytesWritten = f.length();
					if (bytesWritten > maxFileSize) renameExistingFile(false);
				}
			}
    }
    
		// This opens the file through createWriter, so byte counting continues from the value set
		// above.
		super.activateOptions();
	}
	
	/** 
	Runs a deferred activation before the first event is written.
	**/

	protected boolean checkEntryConditions()
	{
		//
		// Call of this method may leave activation mode set to IMMEDIATE
		//
	
		if (activationMode != IMMEDIATE) {
			// The mode is set to IMMEDIATE before the call so activateOptions does real work. A
			// SHOULD_DELAY appender becomes IMMEDIATE without activating.
			final boolean activationMode_wasDELAYED = (activationMode == DELAYED);
			activationMode = IMMEDIATE;
			if (activationMode_wasDELAYED) activateOptions();
		}
		
		return super.checkEntryConditions();
	}

	/**
	Rolls the file when the roll time has passed and again after the event if the
	file has grown beyond the maximum size.
	**/

	protected void subAppend(LoggingEvent event) 
	{
		long timeNow = System.currentTimeMillis();
		
		// The date roll happens before writing so the event lands in the new day's file.
		if (timeNow > timeToRoll) 
			rollFile(true);
		
		super.subAppend(event);

		final long maxFileSize = this.maxFileSizeInBytes;
		
		// Size is checked after writing, so a file can exceed the limit by one event's bytes.
		if ((maxFileSize > 0) && (bytesWritten > maxFileSize))
			rollFile(false);
	}

  //
  // Wrapper for the output stream that counts bytes written into the file
  //
  
  private final class CountingOutputStream extends FilterOutputStream 
	{
  	CountingOutputStream(OutputStream output) { super(output); }
  	
		public void write(int b) throws IOException  
		{
			out.write(b);
			bytesWritten++;
		}
		
		/**
		 * This is overridden so a block is forwarded whole and counted once, instead of
		 * FilterOutputStream's byte-by-byte default through write(int).
		 */
		public void write(byte[] buff, int off, int len) throws IOException
		{
			out.write(buff,off,len);
			bytesWritten += len;
		}
  }

  protected OutputStreamWriter createWriter(OutputStream os) 
	{
  	return super.createWriter(new CountingOutputStream(os));
  }

  private void rollFile(boolean resetTimeToRoll) 
	{
		renameExistingFile(resetTimeToRoll);

		try { 
			// This reopens the same name. With append off, the file is truncated even if the
			// rename failed.
			setFile(fileName, fileAppend, bufferedIO, bufferSize);
		}
		catch (IOException e) {
			errorHandler.error("setFile("
				+ fileName + "," + fileAppend + ") call failed.", e, ErrorCode.FILE_OPEN_FAILURE);
		}
	}
	
	/**
	Renames the current file to its name suffixed by the date half a day before the
	roll time plus an underscore and the first unused two-digit segment number.
	**/

	private void renameExistingFile(final boolean resetTimeToRoll) 
  {
    String f = fileName;
    
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
    sdf.setTimeZone(timezone);
    // Half a day before the next midnight is noon of the day being closed, so names take the form
    // fileName.yyyy-MM-dd_NN with that day's date.
    String datedFileName = fileName + '.' + sdf.format( new Date (timeToRoll - ONE_HALF_DAY_IN_MILLIS)) + '_' ;
    
    // Segment numbers only increase and skip names already on disk. They return to 1 only after a
    // successful date roll.
    File target = null;
    
    while ((target = new File (datedFileName + toPaddedString(nextSegmentNumber))).exists())  nextSegmentNumber++;
    
		//
		// Close the current file before renaming it
		//
		
		this.closeFile();
		// If the rename fails while appending, the byte count and roll time stay as they are, so
		// the next event tries again.
		File old = new File (f);
		
    //
    // if the rename fails but the file is not appended to, it is
    // truncated when reopened, so the byte count restarts either way
    //
    if (old.renameTo(target) || (!fileAppend)) {
    	bytesWritten = 0;
      if (resetTimeToRoll) {
      	timeToRoll = getMidnightTomorrowMorning();
      	nextSegmentNumber = 1;
      }
    }
  }

  private static String toPaddedString(int i) {
  	String toStr = Integer.toString(i);
  	// Pads to at least two digits: 7 gives "07", and 123 stays "123".
  	return ((toStr.length() < 2) ? ("0" + toStr) : toStr);
  }
	
	private long getMidnightTomorrowMorning() 
	{ return MBeanUtilities.getMidnightTomorrowMorning(timezone); }
	
	/**
	 * SHOULD_DELAY means activation was never requested. DELAYED means it was requested before the
	 * first event. IMMEDIATE means activation runs at once.
	 */
	private static final int SHOULD_DELAY = 0, DELAYED = 1, IMMEDIATE = 2;
	
	private int activationMode = SHOULD_DELAY;
	private final TimeZone timezone = MBeanUtilities.getDefaultTimeZone();

  private long maxFileSizeInBytes;
	private long timeToRoll;
	private int nextSegmentNumber;
	/**
	 * This is package-private so the inner counting stream can update it.
	 */
	long bytesWritten;
}
