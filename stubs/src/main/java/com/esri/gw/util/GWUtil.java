// Stand-in for the sharing gateway's utilities.
package com.esri.gw.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class GWUtil
{
  public static String getParamIgnoreCase(String name, HttpServletRequest request)
  {
    for (String param : Collections.list(request.getParameterNames()))
    {
      if (param.equalsIgnoreCase(name))
      {
        return request.getParameter(param);
      }
    }
    return null;
  }

  public static boolean isEmpty(String value)
  {
    return value == null || value.trim().isEmpty();
  }

  public static JSONObject successJson(boolean success, String message)
  {
    JSONObject json = new JSONObject();
    json.put("success", success);
    json.putOpt("message", message);
    return json;
  }
}
