package wt.jmx.core.mbeans;

import java.io.IOException;

import javax.management.MBeanOperationInfo;

import wt.jmx.annotations.MBeanOperationImpact;

/**
 * Provides an MBean representation of a file.
 *
 */
public interface FileViewerMBean extends AbstractFileViewMBean {
   /**
    * Returns size of file that this MBean is proxying (in bytes).
    * @return Size of file that this MBean is proxying (in bytes).
    */
   long getSize();

   /**
    * View last portion of this file with default maximum character limit.
    * This is analogous to calling <code>viewFile(0, defaultMaxChars)</code>.
    * @return Last portion of this file.
    * @throws IOException If file could not be retrieved/read.
    */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
   String[] viewFile() throws IOException;

   /**
    * View last portion of this file.
    * @param maxLines Maximum number of lines to include; non-positive numbers imply no limit.
    * @param maxChars Maximum number of characters to include; non-positive numbers imply no limit.
    * @return Last portion of this file.
    * @throws IOException If file could not be retrieved/read.
    */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
   String[] viewFile(long maxLines, long maxChars) throws IOException;

   /**
    * View all lines of this file that match a specified regular expression.
    * @param searchRegexp Regular expression (as recognized by <code>java.util.regex.Pattern</code>) to search with.
    * @param numberLines Whether resulting lines should include original line numbers.
    * @return Corresponding line in file for each line that matched the specified regular expression.
    */
   @MBeanOperationImpact(MBeanOperationInfo.INFO)
   String[] searchFile(String searchRegexp, boolean numberLines) throws IOException;

   /**
    * View all "entries" from this file that match a specified regular expression.
    * This method is functionally equivalent to {@link #searchFile(String,String,boolean,int)} where
    * <code>maxLines</code> is set to negative one.
    */
   @MBeanOperationImpact(MBeanOperationInfo.INFO)
   String[] searchFile(String searchRegexp, String newEntryRegexp, boolean numberLines) throws IOException;

   /**
    * View all "entries" from this file that match a specified regular expression.
    * @param searchRegexp Regular expression (as recognized by <code>java.util.regex.Pattern</code>) to search with.
    * @param newEntryRegexp Regular expression which indicate the first line of an "entry"; if null or empty, the value
    *                       of the Dumper MBean's DefaultNewEntryRegexp is used.
    * @param numberLines Whether resulting lines should include original line numbers.
    * @param maxLines Maximum lines to return from any given file (not including elision line); negative values imply no
    *                 limit.
    * @return Each line from any entry which has a line that matched the specified regular expression.
    */
   @MBeanOperationImpact(MBeanOperationInfo.INFO)
   String[] searchFile(String searchRegexp, String newEntryRegexp, boolean numberLines, int maxLines) throws IOException;

   /**
    * E-mail entire file as attachment, optionally compressing it.
    * @param addressesOrEmailList Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to.
    * @param subject Subject to give e-mail.
    * @param compress Whether to compress file attachment.
    * @throws IOException If file could not be retrieved/read or if there was a problem e-mailing the data.
    */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
   void emailFile(String addressesOrEmailList, String subject, boolean compress) throws IOException;

   /**
    * E-mail last portion of text file.
    * @param addressesOrEmailList Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to.
    * @param subject Subject to give e-mail.
    * @param maxLines Maximum number of lines to include; non-positive numbers imply no limit.
    * @param maxChars Maximum number of characters to include; non-positive numbers imply no limit.
    * @throws IOException If file could not be retrieved/read or if there was a problem e-mailing the data.
    */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
   void emailTextFile(String addressesOrEmailList, String subject, long maxLines, long maxChars) throws IOException;

   /**
    * Send file to technical support.
    * This is a simple wrapper for calling:
    * <code>TransportFactory.getSupportTransport().sendFile(Transport.createAttributes(callNumber, description), file)</code>
    * @param callNumber Existing technical support call number to associate this data with.
    * @param description Description to give data.
    * @throws Exception If there was an exception doing transfer of data.
    */
    @MBeanOperationImpact(MBeanOperationInfo.INFO)
   void sendFileToSupport(long callNumber, final String description) throws Exception;
}
