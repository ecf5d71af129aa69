/*
 * Lowercases text with the English locale, so the result doesn't depend on the default locale;
 * null passes through.
 */
package com.esri.arcgis.portal.util;

import java.util.Locale;

public class StringUtil
{
  public enum NormalizationType
  {
    LOWER
  }

  public static String normalize(String value, NormalizationType type)
  {
    return value == null ? null : value.toLowerCase(Locale.ENGLISH);
  }
}
