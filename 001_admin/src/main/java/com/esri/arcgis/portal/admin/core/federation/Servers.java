/*
 * JSON object holding the given server list under a key the caller chooses.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

public class Servers extends JSONObject
{
  public Servers(List<Server> servers, String name)
  {
    put(name, servers);
  }
}
