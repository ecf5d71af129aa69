/*
 * Security settings as JSON holding userStoreConfig, groupStoreConfig and properties.
 * setStoreConfigs swaps any null store config for a built-in one, so both keys are filled. The
 * public constructor also starts properties empty, while fromJSONString keeps whatever the text
 * holds.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;

public class SecurityConfig extends JSONObject
{
  public SecurityConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig)
  {
    setStoreConfigs(userStoreConfig, groupStoreConfig);
    put("properties", new JSONObject());
  }

  private SecurityConfig(String json)
  {
    super(json);
  }

  public static SecurityConfig fromJSONString(String json)
  {
    return new SecurityConfig(json);
  }

  public void setStoreConfigs(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig)
  {
    put("userStoreConfig", orBuiltin(userStoreConfig).toJSON());
    put("groupStoreConfig", orBuiltin(groupStoreConfig).toJSON());
  }

  public JSONObject getProperties()
  {
    return getJSONObject("properties");
  }

  public void setProperties(JSONObject properties)
  {
    put("properties", properties);
  }

  public JSONObject toJSON()
  {
    return this;
  }

  /**
   * Null becomes a BUILTIN config whose other two arguments are null.
   */
  private static IdentityStoreConfig orBuiltin(IdentityStoreConfig config)
  {
    return config != null ? config : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
  }
}
