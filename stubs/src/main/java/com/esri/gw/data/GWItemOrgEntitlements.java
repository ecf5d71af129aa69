// Stand-in for the sharing gateway's organization entitlements.
package com.esri.gw.data;

import com.esri.arcgis.discovery.json.JSONObject;

public class GWItemOrgEntitlements
{
  private final JSONObject json;

  private GWItemOrgEntitlements(JSONObject json)
  {
    this.json = json;
  }

  public static GWItemOrgEntitlements fromJson(JSONObject json)
  {
    return new GWItemOrgEntitlements(json);
  }
}
