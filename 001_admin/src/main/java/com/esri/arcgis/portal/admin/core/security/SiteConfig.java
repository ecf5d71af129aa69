/*
 * Site key and password pair stored as JSON; createSite fills both with random UUIDs, and the
 * getters read the fields back, including from parsed text.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class SiteConfig extends JSONObject
{
  public SiteConfig(String siteKey, String sitePassword)
  {
    put("siteKey", siteKey);
    put("sitePassword", sitePassword);
  }

  private SiteConfig(String json)
  {
    super(json);
  }

  public static SiteConfig fromJSONString(String json)
  {
    return new SiteConfig(json);
  }

  public String getSiteKey()
  {
    return getString("siteKey");
  }

  public String getSitePassword()
  {
    return getString("sitePassword");
  }

  public JSONObject toJSON()
  {
    return this;
  }
}
