/*
 * Declares the JMX operations for file-backed appenders: viewing and searching the log in several
 * overloads, emailing it and sending it to support. Every operation is marked with INFO impact,
 * including the emailing and support operations, which send data out but leave the appender's
 * state unchanged. Each may throw any Exception raised by file access, reflection or transport.
 */
package wt.log4j.jmx;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

/**
Monitoring and indirect management interface for appenders that subclass or expose a {@code getFile()}
method that yields the current log filename.
**/

public interface FileAppenderMonitorMBean extends AppenderMonitorMBean
{
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	String[] viewLog() throws Exception;
	
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	String[] viewLog(long maxLines,long maxChars) throws Exception;

	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	String[] searchLog(String searchTerm,boolean numberLines) throws Exception;
	
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	String[] searchLog(String searchTerm,boolean numberLines,int maxHits) throws Exception;
	
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	String[] searchLog(String searchTerm,String newEntryRegexp,boolean numberLines) throws Exception;	
	
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	String[] searchLog(String searchTerm,String newEntryRegexp,boolean numberLines,int maxHits) throws Exception;
	
	/**
	 * The implementation uses the second argument as the attachment name, not as an email subject.
	 */
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	void emailLog(String email,String subject,boolean compress) throws Exception;
	
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	void emailLog(String email,String subject,long maxLines,long maxChars) throws Exception;
	
	@MBeanOperationImpact(MBeanOperationInfo.INFO)
	void sendLogToSupport(long callNumber,String callDescription) throws Exception;
}
