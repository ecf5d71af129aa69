/*
 * JSON for one app entry, copied from the bundled apps list.
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONObject;

public class AppsInfo extends JSONObject
{
  public AppsInfo(String json)
  {
    super(json);
  }
}
