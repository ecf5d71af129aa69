/*
 * Shared web adaptor settings as a JSON object, made only from JSON text. SystemManager creates
 * one holding a generated sharedKey when the first adaptor is registered.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class WebAdaptorConfig extends JSONObject
{
  private WebAdaptorConfig(String json)
  {
    super(json);
  }

  public static WebAdaptorConfig fromJSONString(String json)
  {
    return new WebAdaptorConfig(json);
  }

  public String getSharedKey()
  {
    return getString("sharedKey");
  }

  public JSONObject toJSON()
  {
    return this;
  }
}
