package wt.log4j.jmx;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Mix-in interface defining attributes and operations common to
 * all log4j {@link org.apache.log4j.spi.AppenderAttachable} objects.
 */
public interface AppenderAttachableMonitorMBean {
	/**
	 * Names of appenders attached to this object.
	 * @return Names of appenders that have been added to this
	 * logger or <code>null</code> if there currently are none.
	 * @see org.apache.log4j.spi.AppenderAttachable#getAllAppenders
	 */
	public String[] getAppenderNames();

	/**
	 * Add an existing appender to this object.
	 * If there is no such appender, there is no effect.
	 * @param appenderName the name of the appender to be added.
	 * @see org.apache.log4j.spi.AppenderAttachable#addAppender
	 */
	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	public void addAppender(String appenderName);

	/**
	 * Add an appender to this object.
	 * If there is no such appender as yet, try to create it.
	 * If that fails, throw an exception.
	 * @param appenderClassname the fully qualified name of the
	 * {@link org.apache.log4j.Appender} to be added.
	 * @param appenderName the name of the appender to be added.
	 * @see org.apache.log4j.spi.AppenderAttachable#addAppender
	 */
	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	public void addAppender(String appenderClassname, String appenderName);

	/**
	 * Remove an appender from this object.
	 * @param appenderName the name of the appender to be removed.
	 * @see org.apache.log4j.spi.AppenderAttachable#removeAppender
	 */
	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	public void removeAppender(String appenderName);
	/**
	 * Remove all appenders from this object.
	 * @see org.apache.log4j.spi.AppenderAttachable#removeAllAppenders
	 */
	@MBeanOperationImpact(MBeanOperationInfo.ACTION)
	public void removeAllAppenders();
}
