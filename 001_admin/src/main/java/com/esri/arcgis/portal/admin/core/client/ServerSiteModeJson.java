/*
 * Typed JSON object built by parsing the given string; adds no members.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServerSiteModeJson extends JSONObject
{
  public ServerSiteModeJson(String json)
  {
    super(json);
  }
}
