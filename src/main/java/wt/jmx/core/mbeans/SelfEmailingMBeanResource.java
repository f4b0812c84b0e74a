/*
 * Base bundle describing SelfEmailingMBean and its one operation. Parameter keys use positions 0,
 * 1 and 2 for addressesOrEmailList, subject and includeChildren, each with a __name and a __descr
 * entry. The includeChildren text defines children as MBeans in the same ObjectName domain whose
 * property pairs include all of this one's. Locale subclasses are empty and inherit these entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class SelfEmailingMBeanResource extends ListResourceBundle {

    @Override
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
/* 0 */ {"SelfEmailingMBean__descr", "An MBean capable of e-mailing data about itself."},
/* 1 */ {"emailThisMBean__java_lang_String__java_lang_String__boolean__descr", "E-mail styled data on this MBean "
            + "and (optionally) its \"children\""},
/* 2 */ {"emailThisMBean__java_lang_String__java_lang_String__boolean__param_0__descr", "Comma-delimited list of e-mail "
            + "addresses or name of e-mail list to send e-mail to"},
/* 3 */ {"emailThisMBean__java_lang_String__java_lang_String__boolean__param_0__name", "addressesOrEmailList"},
/* 4 */ {"emailThisMBean__java_lang_String__java_lang_String__boolean__param_1__descr", "Subject to give e-mail"},
/* 5 */ {"emailThisMBean__java_lang_String__java_lang_String__boolean__param_1__name", "subject"},
/* 6 */ {"emailThisMBean__java_lang_String__java_lang_String__boolean__param_2__descr", "Whether to include other MBeans "
            + "which have the same ObjectName domain and include all the same ObjectName property pairs as this one"},
/* 7 */ {"emailThisMBean__java_lang_String__java_lang_String__boolean__param_2__name", "includeChildren"},
    };
}
