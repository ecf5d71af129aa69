/*
 * JSON token settings parsed from text and passed as is to the config store.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class TokenConfig extends JSONObject
{
  public TokenConfig(String json)
  {
    super(json);
  }
}
