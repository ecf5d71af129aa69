/*
 * Typed JSON object built by parsing the given string; adds no members.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServerAdminInfoJson extends JSONObject
{
  public ServerAdminInfoJson(String json)
  {
    super(json);
  }
}
