/*
 * Supplies the locale-neutral MBean descriptions and parameter names for each operation and
 * attribute that FileViewerMBean itself declares, as a ListResourceBundle. The text largely
 * mirrors the interface's Javadoc. The descriptions of the entry-search overloads state that a
 * null or empty newEntryRegexp falls back to the Dumper MBean's DefaultNewEntryRegexp, which
 * FileViewer does through Dumper.cleanDefaultNewEntryRegexp. Keys are derived from each member's
 * signature, so overloads such as the three searchFile forms and the two viewFile forms each carry
 * separate descriptions.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

/**
 * Base bundle of the FileViewerMBean resource family. The _en, _en_GB and _en_US subclasses are
 * empty, so lookups for those locales reach these rows through ResourceBundle's parent chain.
 */
public class FileViewerMBeanResource extends ListResourceBundle {
   @Override
   public Object[][] getContents() {
      // Returns the shared static table rather than a copy. ListResourceBundle reads it when the
      // bundle is first queried and serves later lookups from its own index.
      return contents;
   }

   /**
    * Keys take the form name__paramTypes__suffix: the dots of a fully qualified type become
    * underscores, and parameters are counted from zero. For example, searchFile(String, String,
    * boolean, int) becomes searchFile__java_lang_String__java_lang_String__boolean__int, and its
    * fourth parameter, maxLines, is param_3. A member with no parameters takes just name__descr,
    * as with getSize__descr and the no-argument viewFile__descr. The three-argument searchFile has
    * no param_3 rows because it has only three parameters. The trailing comma after the last row
    * is legal in a Java array initializer.
    */
   static final Object[][] contents = {
         {"FileViewerMBean__descr", "Provides a simple MBean representation of a file"},
         {"emailFile__java_lang_String__java_lang_String__boolean__descr", "E-mail entire file as attachment, optionally compressing it"},
         {"emailFile__java_lang_String__java_lang_String__boolean__param_0__descr", "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to"},
         {"emailFile__java_lang_String__java_lang_String__boolean__param_0__name", "addressesOrEmailList"},
         {"emailFile__java_lang_String__java_lang_String__boolean__param_1__descr", "Subject to give e-mail"},
         {"emailFile__java_lang_String__java_lang_String__boolean__param_1__name", "subject"},
         {"emailFile__java_lang_String__java_lang_String__boolean__param_2__descr", "Whether to compress file attachment"},
         {"emailFile__java_lang_String__java_lang_String__boolean__param_2__name", "compress"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__descr", "E-mail last portion of text file"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__param_0__descr", "Comma-delimited list of e-mail addresses or name of e-mail list to send e-mail to"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__param_0__name", "addressesOrEmailList"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__param_1__descr", "Subject to give e-mail"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__param_1__name", "subject"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__param_2__descr", "Maximum number of lines to include; non-positive numbers imply no limit"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__param_2__name", "maxLines"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__param_3__descr", "Maximum number of characters to include; non-positive numbers imply no limit"},
         {"emailTextFile__java_lang_String__java_lang_String__long__long__param_3__name", "maxChars"},
         {"getSize__descr", "Size of file (in bytes)"},
         {"searchFile__java_lang_String__boolean__descr", "View all lines of this file that match a specified regular expression."},
         {"searchFile__java_lang_String__boolean__param_0__descr", "Regular expression to search with"},
         {"searchFile__java_lang_String__boolean__param_0__name", "searchRegexp"},
         {"searchFile__java_lang_String__boolean__param_1__descr", "Whether resulting lines should include original line numbers"},
         {"searchFile__java_lang_String__boolean__param_1__name", "numberLines"},
         {"searchFile__java_lang_String__java_lang_String__boolean__descr", "View all \"entries\" from this file that match a specified regular expression."},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__descr", "View all \"entries\" from this file that match a specified regular expression."},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__param_0__descr", "Regular expression to search with"},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__param_0__name", "searchRegexp"},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__param_1__descr", "Regular expression which indicate the first line of an \"entry\"; if null or empty, the value of the Dumper MBean's DefaultNewEntryRegexp is used"},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__param_1__name", "newEntryRegexp"},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__param_2__descr", "Whether resulting lines should include original line numbers"},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__param_2__name", "numberLines"},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__param_3__descr", "Maximum lines to return from any given file (not including elision line); negative values imply no limit"},
         {"searchFile__java_lang_String__java_lang_String__boolean__int__param_3__name", "maxLines"},
         {"searchFile__java_lang_String__java_lang_String__boolean__param_0__descr", "Regular expression to search with"},
         {"searchFile__java_lang_String__java_lang_String__boolean__param_0__name", "searchRegexp"},
         {"searchFile__java_lang_String__java_lang_String__boolean__param_1__descr", "Regular expression which indicate the first line of an \"entry\"; if null or empty, the value of the Dumper MBean's DefaultNewEntryRegexp is used"},
         {"searchFile__java_lang_String__java_lang_String__boolean__param_1__name", "newEntryRegexp"},
         {"searchFile__java_lang_String__java_lang_String__boolean__param_2__descr", "Whether resulting lines should include original line numbers"},
         {"searchFile__java_lang_String__java_lang_String__boolean__param_2__name", "numberLines"},
         {"sendFileToSupport__long__java_lang_String__descr", "Send file to technical support"},
         {"sendFileToSupport__long__java_lang_String__param_0__descr", "Existing technical support call number to associate this data with"},
         {"sendFileToSupport__long__java_lang_String__param_0__name", "callNumber"},
         {"sendFileToSupport__long__java_lang_String__param_1__descr", "Description to give data"},
         {"sendFileToSupport__long__java_lang_String__param_1__name", "description"},
         {"viewFile__descr", "View last reasonable portion of this file"},
         {"viewFile__long__long__descr", "View last portion of this file"},
         {"viewFile__long__long__param_0__descr", "Maximum number of lines to include; non-positive numbers imply no limit"},
         {"viewFile__long__long__param_0__name", "maxLines"},
         {"viewFile__long__long__param_1__descr", "Maximum number of characters to include; non-positive numbers imply no limit"},
         {"viewFile__long__long__param_1__name", "maxChars"},
   };
}
