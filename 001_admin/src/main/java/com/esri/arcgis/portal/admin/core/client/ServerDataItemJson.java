/*
 * Parsed JSON for a data item; getType reads its type field through optString, and ItemType has
 * the single constant egdb.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServerDataItemJson extends JSONObject
{
  public enum ItemType
  {
    egdb
  }

  public ServerDataItemJson(String json)
  {
    super(json);
  }

  public String getType()
  {
    return optString("type");
  }
}
