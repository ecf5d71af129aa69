/*
 * Parsed security config that ServerFederationManager edits in place and sends back through its
 * toString.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServerSecurityConfigJson extends JSONObject
{
  public ServerSecurityConfigJson(String json)
  {
    super(json);
  }
}
