/*
 * Portal system properties as a JSON object; SystemManager substitutes an empty one when no record
 * exists.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class SystemProperties extends JSONObject
{
  public SystemProperties(String json)
  {
    super(json);
  }
}
