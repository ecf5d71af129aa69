/*
 * Builds the standard admin JSON replies: success objects, and error objects with a message list,
 * a code and optional details. It also parses optional integer parameters, falling back to a
 * default.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Arrays;

public class AdminMacros
{
  public static JSONObject postOnlyRequest()
  {
    return createJSONErrorObject("This operation is only supported through POST.", 405, null);
  }

  public static JSONObject createOperationSuccessObject()
  {
    JSONObject json = new JSONObject();
    json.put("status", "success");
    return json;
  }

  public static JSONObject createJSONErrorObject(String message, int code, String[] details)
  {
    JSONObject json = new JSONObject();
    json.put("status", "error");
    // messages is always a one-element list, and a null message becomes an empty string.
    json.put("messages", Arrays.asList(message == null ? "" : message));
    json.put("code", code);
    // details is added only when an array is given; an empty array still gives an empty list,
    // which AdminBaseResource avoids by passing null.
    if (details != null)
    {
      json.put("details", Arrays.asList(details));
    }
    return json;
  }

  public static Integer getValidInteger(String value, String name, int defaultValue) throws Exception
  {
    // Null or empty returns the default, e.g. ("", "count", 10) gives 10; "abc" throws an
    // exception naming the value and the parameter.
    if (value == null || value.isEmpty())
    {
      return defaultValue;
    }
    try
    {
      return Integer.valueOf(value);
    }
    catch (NumberFormatException ex)
    {
      throw new Exception("The value '" + value + "' of the parameter '" + name + "' is not an integer.");
    }
  }
}
