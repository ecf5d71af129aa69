/*
 * Carries the entitlement JSON objects of one organization, as SystemManager.getEntitlements
 * returns them; the list is kept as given, not copied.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

public class EntitlementsInfo
{
  private final List<JSONObject> entitlements;

  public EntitlementsInfo(List<JSONObject> entitlements)
  {
    this.entitlements = entitlements;
  }

  public List<JSONObject> getEntitlements()
  {
    return entitlements;
  }
}
