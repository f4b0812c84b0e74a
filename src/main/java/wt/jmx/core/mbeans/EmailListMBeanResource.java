/*
 * Holds the default descriptions and parameter names for the EmailListMBean interface and its
 * members, keyed by method name and parameter types, for example
 * "addAddresses__java_lang_String__param_0__name".
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class EmailListMBeanResource extends ListResourceBundle {

  /**
   * Attribute getters carry only a "__descr" key, while operations and setters also carry
   * "__param_N__" entries; "EmailListMBean__descr" describes the interface itself.
   */
  static final Object[][] contents = {
    { "EmailListMBean__descr",                                     "A named list of e-mail addresses" },
    { "addAddresses__java_lang_String__descr",                     "Add one or more e-mail addresses to list" },
    { "addAddresses__java_lang_String__param_0__descr",            "Comma-delimited list of e-mail addresses to add" },
    { "addAddresses__java_lang_String__param_0__name",             "addressesToAdd" },
    { "getAddressList__descr",                                     "List of e-mail addresses (as single comma-delimited string)" },
    { "getAddresses__descr",                                       "List of e-mail addresses (as array)" },
    { "getName__descr",                                            "Name of e-mail list" },
    { "removeAddresses__java_lang_String__descr",                  "Remove one or more e-mail addresses from list" },
    { "removeAddresses__java_lang_String__param_0__descr",         "Comma-delimited list of e-mail addresses to remove" },
    { "removeAddresses__java_lang_String__param_0__name",          "addressesToRemove" },
    { "remove__descr",                                             "Remove this e-mail list" },
    { "setAddressList__java_lang_String__descr",                   "List of e-mail addresses (as single comma-delimited string)" },
    { "setAddressList__java_lang_String__param_0__name",           "addressList" },
  };
  @Override
  public Object[][] getContents() {return contents;}

} // EmailListMBeanResource
