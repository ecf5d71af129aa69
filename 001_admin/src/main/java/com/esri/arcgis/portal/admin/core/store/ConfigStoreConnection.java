/*
 * Holds the settings a config store connects with, built from JSON text.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;

public class ConfigStoreConnection extends JSONObject
{
  public ConfigStoreConnection(String json)
  {
    super(json);
  }
}
