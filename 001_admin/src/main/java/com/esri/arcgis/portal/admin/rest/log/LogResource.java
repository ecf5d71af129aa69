/*
 * Parses an optional time parameter in milliseconds. Null or empty gives null, "12345" gives
 * 12345, and text that isn't a whole number throws an exception naming the value and the
 * parameter. Long.valueOf accepts a sign, so "-5" passes.
 */
package com.esri.arcgis.portal.admin.rest.log;

public class LogResource
{
  public static Long getValidatedTime(String value, String name) throws Exception
  {
    if (value == null || value.isEmpty())
    {
      return null;
    }
    try
    {
      return Long.valueOf(value);
    }
    catch (NumberFormatException ex)
    {
      throw new Exception("The value '" + value + "' of the parameter '" + name + "' is not a time in milliseconds since the epoch.");
    }
  }
}
