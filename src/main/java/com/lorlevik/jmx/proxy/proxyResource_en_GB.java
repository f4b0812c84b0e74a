/*
 * Defines no entries, so every lookup falls through to parent bundles.
 */
package com.lorlevik.jmx.proxy;

import java.util.ListResourceBundle;

public class proxyResource_en_GB extends ListResourceBundle
{
  static final Object[][] contents =
  {
  };

  public Object[][] getContents() { return contents; }
}
