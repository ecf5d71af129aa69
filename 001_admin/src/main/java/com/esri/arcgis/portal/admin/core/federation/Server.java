/*
 * Record of a federated server, kept as a JSON object. The public constructor fills the id, name,
 * URLs and token and starts as FEDERATED_SERVER, while fromJSONString rebuilds a record from
 * stored text. setServerRole writes serverRole and isHosted together, so isHosted is true only for
 * HOSTING_SERVER.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONObject;

public class Server extends JSONObject
{
  public Server(String id, String name, String url, String adminUrl, String token)
  {
    put("id", id);
    put("name", name);
    put("url", url);
    put("adminUrl", adminUrl);
    put("serverType", "ArcGIS");
    put("token", token);
    setServerRole(ServerRole.FEDERATED_SERVER);
  }

  private Server(String json)
  {
    super(json);
  }

  public static Server fromJSONString(String json)
  {
    return new Server(json);
  }

  public String getId()
  {
    return getString("id");
  }

  public String getUrl()
  {
    return getString("url");
  }

  public String getAdminUrl()
  {
    return getString("adminUrl");
  }

  public String getToken()
  {
    return getString("token");
  }

  public void setServerRole(ServerRole role)
  {
    put("serverRole", role.name());
    put("isHosted", role == ServerRole.HOSTING_SERVER);
  }

  public JSONObject toJSON()
  {
    return this;
  }
}
