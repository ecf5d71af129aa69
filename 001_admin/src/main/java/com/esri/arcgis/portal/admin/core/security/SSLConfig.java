/*
 * SSL settings stored as JSON, built from a map or parsed from stored text. The key alias defaults
 * to SSLManager.DEFAULT_ALIAS. Protocols and cipher suites come back null when unset, so callers
 * must treat null as meaning no value.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Map;

public class SSLConfig extends JSONObject
{
  public SSLConfig(Map<?, ?> config)
  {
    super(new org.json.JSONObject(config).toString());
  }

  private SSLConfig(String json)
  {
    super(json);
  }

  public static SSLConfig fromJSONString(String json)
  {
    return new SSLConfig(json);
  }

  public String getKeyAlias()
  {
    return optString("keyAlias", SSLManager.DEFAULT_ALIAS);
  }

  public String getSslProtocols()
  {
    return optString("sslProtocols", null);
  }

  public String getCipherSuites()
  {
    return optString("cipherSuites", null);
  }

  public JSONObject toJSON()
  {
    return this;
  }
}
