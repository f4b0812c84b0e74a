/*
 * Empty British English bundle; lookups fall back through the English bundle to the base one.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class PeriodicStackLoggingDelegateMBeanResource_en_GB extends ListResourceBundle
{
 static final Object[][] contents=
  {
  };
 @Override
 public Object[][] getContents() {return contents;}
}
