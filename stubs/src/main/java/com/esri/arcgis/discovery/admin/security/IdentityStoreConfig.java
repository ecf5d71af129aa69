// Stand-in for the identity store configuration of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class IdentityStoreConfig
{
  private final IdentityStoreType type;
  private final JSONObject properties;
  private final String className;

  public IdentityStoreConfig(IdentityStoreType type, JSONObject properties, String className)
  {
    this.type = type;
    this.properties = properties == null ? new JSONObject() : properties;
    this.className = className;
  }

  public static IdentityStoreConfig fromJSONString(String json)
  {
    JSONObject obj = new JSONObject(json);
    JSONObject props = obj.has("properties") ? obj.getJSONObject("properties") : null;
    return new IdentityStoreConfig(IdentityStoreType.valueOf(obj.getString("type").toUpperCase()), props, obj.optString("class", null));
  }

  public IdentityStoreType getType()
  {
    return type;
  }

  public JSONObject getProperties()
  {
    return properties;
  }

  public JSONObject toJSON()
  {
    JSONObject obj = new JSONObject();
    obj.put("type", type.name());
    obj.put("properties", properties);
    obj.putOpt("class", className);
    return obj;
  }

  @Override
  public String toString()
  {
    return toJSON().toString();
  }
}
