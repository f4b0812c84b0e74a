/*
 * Base bundle holding the NotificationScriptActionMBean description text, which the empty locale
 * variants fall back to.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class NotificationScriptActionMBeanResource extends ListResourceBundle {
   /**
    * Only the interface-level description key is defined; no operation keys.
    */
   static final Object[][] contents = {
//LOCALIZE THIS
      {"NotificationScriptActionMBean__descr", "NotificationHandlerDelegateFactory that calls a specified script before and after any logging and/or e-mailing that the parent NotificationHandler MBean would normally perform. The script can be specified by a text string(via the Script attribute) and/or by one or more files. The files are evaluated first (and in order) followed by the string, if one is specified."},
   };
   public Object[][] getContents() {
      return contents;
   }
}
