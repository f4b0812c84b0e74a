/*
 * Empty English bundle; every lookup falls back to the base bundle's entries.
 */
package wt.jmx.core.mbeans;

import java.util.ListResourceBundle;

public class PeriodicStackLoggingDelegateMBeanResource_en extends ListResourceBundle
{
 static final Object[][] contents=
  {
  };
 @Override
 public Object[][] getContents() {return contents;}
}
