/*
 * Holds one public static boolean flag that any code in the process can read or set.
 */
package com.esri.arcgis.portal.admin.core.util;

public class ObjectList
{
  public static boolean loopFlag;
}
