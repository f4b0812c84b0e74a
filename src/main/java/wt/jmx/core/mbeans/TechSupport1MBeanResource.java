/*
 * Supplies the default English description strings for the TechSupport1MBean management interface
 * as a ListResourceBundle, where each row pairs a lookup key with its text. The locale variants in
 * this package return empty tables, so ResourceBundle.getBundle resolves every key for en, en_GB
 * and en_US back to this base table. The keys cover the interface itself, two emailFilesToSupport
 * signatures and the MaxAgeInDaysOfLogsToEmail accessors.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class TechSupport1MBeanResource extends ListResourceBundle {
  /**
   * Each key is the member name, then each parameter type with dots turned into underscores, all
   * joined by double underscores, then a suffix. For example, the five-argument signature (long,
   * String, boolean, boolean, boolean) yields
   * emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean. Its second parameter's
   * label uses param_1__name, because parameter indices count from zero. A key therefore stays
   * matched to a signature only while the names, types and order agree.
   */
  static final Object[][] contents = {
    { "TechSupport1MBean__descr"
      , "Provides operation(s) to send data and files to PTC technical support."
    },
    { "emailFilesToSupport__long__descr"
      , "E-mail JMX management bean (MBean) data and registered log directories to PTC technical support for all nodes in the cluster -- and with no additional e-mail recipients."
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__descr"
      , "E-mail JMX management bean (MBean) data and/or registered log directories to PTC technical support."
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_0__descr"
      , "Number of PTC technical support call this data is related to (without the leading \"C\")"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_0__name"
      , "callNumber"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_1__descr"
      , "E-mail addresses (or e-mail list) to send to in addition to PTC technical support"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_1__name"
      , "additionalRecipients"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_2__descr"
      , "Whether JMX management bean (MBean) data dumps should be generated and e-mailed"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_2__name"
      , "mailMBeans"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_3__descr"
      , "Whether registered logs directories should be e-mailed"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_3__name"
      , "mailLogDirs"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_4__descr"
      , "Whether e-mail operation should be performed for each node in the cluster"
    },
    { "emailFilesToSupport__long__java_lang_String__boolean__boolean__boolean__param_4__name"
      , "forFullCluster"
    },
    { "emailFilesToSupport__long__param_0__descr"
      , "Number of PTC technical support call this data is related to (without the leading \"C\")"
    },
    { "emailFilesToSupport__long__param_0__name"
      , "callNumber"
    },
    {
      "getEmailAddress__descr"
	, "E-mail address of PTC technical support"
    },
    {
      "getMaxAgeInDaysOfLogsToEmail__descr"
	, "Synonym for MaxAgeInDaysOfLogsToSend"
    },
    {
      "setMaxAgeInDaysOfLogsToEmail__int__descr"
	, "Synonym for MaxAgeInDaysOfLogsToSend"
    },
    {
      "setMaxAgeInDaysOfLogsToEmail__int__param_0__name"
	, "maxAgeInDaysOfLogsToEmail"
    }
  };

  /**
   * Returns the shared static table itself rather than a copy. ListResourceBundle reads these
   * pairs into its lookup map on first access and rejects a null key or value.
   */
  @Override
  public Object[][] getContents() {
    return contents;
  }
}
