/*
 * Gives JMX clients access to the file behind a Log4J appender: viewing its tail, searching it,
 * emailing it and sending it to support. Each operation first resolves the current file name
 * through getFile. It then either opens a fresh reader in the appender's encoding or passes the
 * path on to Emailer or the support transport. The shorter overloads call the fuller ones, passing
 * -1 for line or hit limits and a character cap of about 3 MB for viewing.
 */
package wt.log4j.jmx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggerRepository;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.util.ThrowableUtils;

/**
Monitors any File-based appender (a FileAppender or any appender that provides a
public getFile() method). Provides:
<ul>
  <li>Views of logfile on tail and/or search</li>
  <li>Sending of logfile by email or to support</li>
</ul>
**/

class FileAppenderMonitor extends AppenderMonitor implements FileAppenderMonitorMBean
{	
	/**
	 * 3 shifted left by 20 bits is 3,145,728, the character cap used by the no-argument viewLog.
	 */
	private static final long DEFAULT_MAX_VIEW_CHARS = 3 << 20;
	
	FileAppenderMonitor(final LoggerRepositoryMonitor repositoryMonitor, 
		final LoggerRepository repository,final Appender appender) throws NotCompliantMBeanException
	{ this(repositoryMonitor,repository,appender,FileAppenderMonitorMBean.class); }

	/**
	 * Lets a subclass supply its own MBean interface class. The package constructor passes
	 * FileAppenderMonitorMBean.
	 */
	protected FileAppenderMonitor(final LoggerRepositoryMonitor repositoryMonitor, 
		final LoggerRepository repository,final Appender appender,final Class mbeanClass) 
		throws NotCompliantMBeanException
	{ super(repositoryMonitor,repository,appender,mbeanClass); }

	public String[] viewLog() throws Exception 
	{ return viewLog(-1,DEFAULT_MAX_VIEW_CHARS); }
	
	public String[] viewLog(final long maxLines,final long maxChars) throws Exception
	{ return MBeanUtilities.tail(getLogReader(),maxLines,maxChars,true); }
	
	public String[] searchLog(final String searchTerm,final boolean numberLines) 
		throws Exception { return searchLog(searchTerm,numberLines,-1); }

	public String[] searchLog(final String searchTerm,final boolean numberLines,final int maxhits)
		throws Exception
	{ return MBeanUtilities.searchText(getLogReader(),searchTerm,numberLines,maxhits); }

	public String[] searchLog(final String searchTerm,final String newEntryRegexp,
		final boolean numberLines)	throws Exception 
	{ return searchLog(searchTerm,newEntryRegexp,numberLines,-1); }

	public String[] searchLog(final String searchTerm,final String newEntryRegexp,
		final boolean numberLines,final int maxhits) throws Exception
	{
		// The entry-start pattern is first resolved by Dumper.cleanDefaultNewEntryRegexp, with
		// this monitor as context, before the text search runs.
		return MBeanUtilities.searchText(getLogReader(),searchTerm,
			Dumper.cleanDefaultNewEntryRegexp(this,newEntryRegexp),numberLines,maxhits);
	}

	/**
	Opens a reader on the log file; the caller is responsible for closing it.
	**/

	private BufferedReader getLogReader() throws Exception
	{
		final File f = new File(getFile());
		final FileInputStream i = new FileInputStream(f);
		final String encoding = getEncoding();
		final InputStreamReader r;
		try
		{
			// If building the reader fails, for example on an unsupported encoding name, the
			// stream is closed before the exception is rethrown, so the file handle is not left
			// open.
			r = (encoding != null ? new InputStreamReader(i,encoding) : new InputStreamReader(i));
		}
		catch (Exception e)
		{
			i.close();
			throw e;
		}
		
		// Wraps the reader with an 8192-character buffer.
		return new BufferedReader(r,8192);
	}

	/**
	Returns the appender's file name, calling getFile() by reflection on appenders
	that are not FileAppenders.
	***/

	private String getFile() throws Exception
	{
		final Appender appender = this.getAppender();
		
		if (appender instanceof FileAppender) 
			return ((FileAppender)appender).getFile();
	
		// Appenders that are not FileAppenders must have a public no-argument getFile. Without one
		// this throws NoSuchMethodException, and a non-String result fails the cast.
		try { return (String)appender.getClass().getMethod("getFile").invoke(appender); }
		catch (InvocationTargetException e) {
		  // Unwraps the exception raised inside getFile, so callers see the original Error or
		  // Exception rather than the reflection wrapper. Any other Throwable is wrapped in a
		  // RuntimeException.
		  final Throwable t = e.getTargetException();
			if (t instanceof Error) throw (Error)t;
			if (t instanceof Exception) throw (Exception)t;
			throw new RuntimeException(t);
		}
	}
	
	/**
	Returns the appender's encoding, or null if it cannot be obtained.
	**/
	
	private String getEncoding() 
	{
		final Appender appender = this.getAppender();
		
		if (appender instanceof FileAppender)
			return ((FileAppender)appender).getEncoding();
		
		try { return (String)appender.getClass().getMethod("getEncoding").invoke(appender); }
		catch (Throwable t) {
			// Other failures, including a missing getEncoding method, return null. getLogReader
			// then falls back to the platform default charset.
			ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
			return null;
		}
	}
	
	public void emailLog(String addresses,String attachmentName,boolean compress) throws Exception
	{
		// Sends the whole log file as an attachment under attachmentName, compressed when
		// requested.
		Emailer.getInstance(this,true).emailFile(this.getFile(),addresses,attachmentName,compress);
	}

	public void emailLog(final String addresses,final String subject,
		final long maxLines,final long maxChars) throws Exception
	{
		String name = MBeanUtilities.cleanupString(subject,null);
		// A blank subject, or the literal text "String", is replaced by the log file path.
		if (name == null || "String".equals(name)) name = this.getFile();
		
		// Only the tail, limited by maxLines and maxChars, is sent, as plain text in the mail
		// body.
		final String text = MBeanUtilities.tailToSingleString(getLogReader(),maxLines,maxChars,true);
		Emailer.getInstance(this,true).sendEmailToAddressesOrList(addresses,name,
			new Emailer.SimpleTextProvider(text));
	}

	public void sendLogToSupport(final long callToken,final String callDescription) throws Exception
	{
		// Sends the whole log file, with transport attributes built from callToken and
		// callDescription.
		TransportFactory.getSupportTransport().sendFile(
			Transport.createAttributes(callToken,callDescription),new File(this.getFile()));
	}
}
