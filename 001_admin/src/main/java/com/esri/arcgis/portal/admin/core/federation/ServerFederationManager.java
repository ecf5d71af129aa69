/*
 * Federates remote servers with this portal, checks them, changes their roles and unfederates
 * them, keeping one record per server in the config store. Federation points the server's security
 * config at this portal under a new serverId, and the record is stored only after the remote
 * changes succeed. Validation later compares that serverId with the stored id. Later calls reuse
 * the token saved in the record through accessInfo.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.client.DefaultReferer;
import com.esri.arcgis.portal.admin.core.client.ServerClient;
import com.esri.arcgis.portal.admin.core.client.ServerDataItemJson;
import com.esri.arcgis.portal.admin.core.client.ServerSecurityConfigJson;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.TomcatController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerFederationManager
{
  /**
   * One year in minutes: 60 * 24 * 365 = 525600.
   */
  public static final long TOKEN_EXPIRATION_MINUTES = 60L * 24 * 365;

  private final ServerClient client = new ServerClient();

  public Server[] getRegisteredServers()
  {
    return ConfigStoreFactory.getConfigStore().getAllServers().toArray(new Server[0]);
  }

  public Server getServer(String id)
  {
    return ConfigStoreFactory.getConfigStore().getServer(id);
  }

  public Server federateServer(String url, String adminUrl, String username, String password) throws Exception
  {
    // The token comes first because the admin and security calls below need it; the rest info call
    // uses only the public url.
    AccessInfo ai = client.generateToken(adminUrl, username, password, TOKEN_EXPIRATION_MINUTES);
    client.getServerRestInfo(url);
    client.getServerAdminInfo(adminUrl, ai);
    URL serverUrl = new URL(url);
    // The id is a random UUID without its dashes. The name is host:port and falls back to the
    // scheme's default port when the URL gives none, so an https URL without a port yields
    // host:443.
    Server server = new Server(UUID.randomUUID().toString().replace("-", ""), serverUrl.getHost() + ":" + (serverUrl.getPort() == -1 ? serverUrl.getDefaultPort() : serverUrl.getPort()), url, adminUrl, ai.getToken());
    ServerSecurityConfigJson securityConfig = client.getSecurityConfig(adminUrl, ai);
    JSONObject portalProperties = new JSONObject();
    portalProperties.put("portalUrl", getPortalUrl());
    portalProperties.put("portalMode", "ARCGIS_PORTAL_FEDERATION");
    portalProperties.put("serverId", server.getId());
    securityConfig.put("authenticationTier", "ARCGIS_PORTAL");
    securityConfig.put("portalProperties", portalProperties);
    client.updateSecurityConfig(adminUrl, ai, securityConfig.toString());
    client.changeServerRole(ServerRole.FEDERATED_SERVER, null, adminUrl, ai);
    // Stored last, so a failure in any remote step above leaves nothing in the config store.
    ConfigStoreFactory.getConfigStore().putServer(server);
    return server;
  }

  /**
   * Status is success only when rest info loads and portalProperties.serverId equals this record's
   * id. Any exception, including the mismatch thrown here, becomes status error with its message.
   */
  public JSONObject validateServer(Server server)
  {
    JSONObject result = new JSONObject();
    result.put("serverId", server.getId());
    try
    {
      client.getServerRestInfo(server.getUrl());
      org.json.JSONObject portalProperties = client.getSecurityConfig(server.getAdminUrl(), accessInfo(server)).optJSONObject("portalProperties");
      if (portalProperties == null || !server.getId().equals(portalProperties.optString("serverId")))
      {
        throw new BadRequestException("The server is no longer federated with this portal.", null, new String[0]);
      }
      result.put("status", "success");
    }
    catch (Exception ex)
    {
      result.put("status", "error");
      result.put("messages", List.of(String.valueOf(ex.getMessage())));
    }
    return result;
  }

  /**
   * Overall success needs every server to pass; with no registered servers it is success with an
   * empty list.
   */
  public JSONObject validateAllServers()
  {
    List<JSONObject> results = new ArrayList<JSONObject>();
    boolean valid = true;
    for (Server server : getRegisteredServers())
    {
      JSONObject result = validateServer(server);
      valid &= result.getString("status").equals("success");
      results.add(result);
    }
    JSONObject json = new JSONObject();
    json.put("status", valid ? "success" : "error");
    json.put("servers", results);
    return json;
  }

  public void updateFederatedServer(Server server, String isHosted, String serverRole) throws Exception
  {
    // A non-empty serverRole must name a ServerRole constant, or valueOf throws. Otherwise
    // isHosted "true", in any letter case, picks HOSTING_SERVER, and anything else, null included,
    // picks FEDERATED_SERVER.
    ServerRole role = serverRole != null && !serverRole.isEmpty() ? ServerRole.valueOf(serverRole)
      : Boolean.parseBoolean(isHosted) ? ServerRole.HOSTING_SERVER : ServerRole.FEDERATED_SERVER;
    AccessInfo ai = accessInfo(server);
    // Only a hosting server needs a managed data item that the server reports as valid; otherwise
    // the call stops before any change is made.
    if (role == ServerRole.HOSTING_SERVER)
    {
      ServerDataItemJson dataItem = client.getEgdbManagedDataItem(server.getAdminUrl(), ai);
      if (dataItem == null || !client.validateDataItem(server.getAdminUrl(), ai, dataItem))
      {
        throw new BadRequestException("The server has no valid managed enterprise geodatabase to be the hosting server.", null, new String[0]);
      }
    }
    // The remote role changes first and the local record after it, so a failed remote call leaves
    // the stored role unchanged.
    client.changeServerRole(role, null, server.getAdminUrl(), ai);
    server.setServerRole(role);
    ConfigStoreFactory.getConfigStore().putServer(server);
  }

  public void unfederateServer(Server server) throws Exception
  {
    AccessInfo ai = accessInfo(server);
    ServerSecurityConfigJson securityConfig = client.getSecurityConfig(server.getAdminUrl(), ai);
    // Undoes federation on the server, then makes it STANDALONE; the record is removed only after
    // both remote calls succeed.
    securityConfig.remove("portalProperties");
    securityConfig.put("authenticationTier", "GIS_SERVER");
    client.updateSecurityConfig(server.getAdminUrl(), ai, securityConfig.toString());
    client.changeServerRole(ServerRole.STANDALONE, null, server.getAdminUrl(), ai);
    ConfigStoreFactory.getConfigStore().removeServer(server.getId());
  }

  private AccessInfo accessInfo(Server server)
  {
    return new AccessInfo().setReferer(DefaultReferer.value).setToken(server.getToken());
  }

  private String getPortalUrl() throws Exception
  {
    String webContextUrl = SiteManager.getInstance().getSystemManager().getSystemProperties().optString("WebContextURL");
    // Uses WebContextURL unless it is empty; otherwise it builds an https URL from the local fully
    // qualified host name, the HTTPS port and a fixed context path.
    return !webContextUrl.isEmpty() ? webContextUrl : "https://" + IPUtil.getFQLocalHost() + ":" + TomcatController.getHttpsPort() + "/arcgis";
  }
}
