/*
 * Supplies the default English description strings for the TechSupport2MBean operations and its
 * MaxAgeInDaysOfLogsToSend attribute, as key/text pairs. The keys follow the signatures declared
 * in TechSupport2MBean, so each sendFilesToSupport overload gets its own description plus a name
 * and a description for each parameter. The empty _en, _en_GB and _en_US subclasses leave every
 * lookup to fall back to this table.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class TechSupport2MBeanResource extends ListResourceBundle {
  /**
   * Worked key: sendFilesToSupport(long, String, boolean, boolean, int, int, boolean) becomes
   * sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean. Its fifth
   * argument, maxAgeInDays, is param_4 because indices start at zero. The one-argument overload
   * gets the shorter sendFilesToSupport__long prefix, so the two overloads never share a key.
   * Getter keys carry no type segment, while the setter adds __int for its argument. Reordering or
   * retyping a parameter in the interface leaves these keys pointing at the old signature.
   */
  static final Object[][] contents = {
    { "TechSupport2MBean__descr"
      , "Provides operation(s) to send data and files to PTC technical support."
    },
    { "getMaxAgeInDaysOfLogsToSend__descr"
      , "Maximum age (in days) of log files to send"
    },
    { "sendFilesToSupport__long__descr"
      , "Send JMX management bean (MBean) data and registered log directories to PTC technical support for all nodes in the cluster. Logs older than MaxAgeInDaysOfLogsToSend are not sent."
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__descr"
      , "Send JMX management bean (MBean) data and/or registered log directories to PTC technical support."
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_0__descr"
      , "Number of PTC technical support call this data is related to (without the leading \"C\")"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_0__name"
      , "callNumber"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_1__descr"
      , "Description or comment to associate with this data"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_1__name"
      , "description"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_2__descr"
      , "JMX management bean (MBean) data dumps should be generated and sent"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_2__name"
      , "sendMBeans"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_3__descr"
      , "Whether registered logs directories should be sent"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_3__name"
      , "sendLogDirs"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_4__descr"
      , "Maximum age in days of logs to send (by modification date), non-positive values are interpreted as MaxAgeInDaysOfLogsToSend"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_4__name"
      , "maxAgeInDays"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_5__descr"
      , "Minimum age in days of logs to send (by modification date)"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_5__name"
      , "minAgeInDays"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_6__descr"
      , "Whether send operation should be performed for each node in the cluster"
    },
    { "sendFilesToSupport__long__java_lang_String__boolean__boolean__int__int__boolean__param_6__name"
      , "forFullCluster"
    },
    { "sendFilesToSupport__long__param_0__descr"
      , "Number of PTC technical support call this data is related to (without the leading \"C\")"
    },
    { "sendFilesToSupport__long__param_0__name"
      , "callNumber"
    },
    {
      "setMaxAgeInDaysOfLogsToSend__int__descr"
      , "Maximum age (in days) of log files to send"
    },
    {
      "setMaxAgeInDaysOfLogsToSend__int__param_0__name"
      , "maxAgeInDaysOfLogsToSend"
    }
  };

  /**
   * Hands back the static table directly; ListResourceBundle copies its pairs into an internal map
   * when first queried.
   */
  @Override
  public Object[][] getContents() {
    return contents;
  }
}
