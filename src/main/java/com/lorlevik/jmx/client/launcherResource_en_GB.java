/*
 * Defines no entries, so every lookup falls through to parent bundles.
 */
package com.lorlevik.jmx.client;

import java.util.ListResourceBundle;

public class launcherResource_en_GB extends ListResourceBundle
{
  static final Object[][] contents =
  {
  };

  public Object[][] getContents() { return contents; }
}
