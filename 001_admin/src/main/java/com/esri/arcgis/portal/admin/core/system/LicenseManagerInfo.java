/*
 * A JSON object that can only be made through fromJSONString, because its constructor is private.
 * toJSON returns the instance itself, so edits to the result change it.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class LicenseManagerInfo extends JSONObject
{
  private LicenseManagerInfo(String json)
  {
    super(json);
  }

  public static LicenseManagerInfo fromJSONString(String json)
  {
    return new LicenseManagerInfo(json);
  }

  public JSONObject toJSON()
  {
    return this;
  }
}
