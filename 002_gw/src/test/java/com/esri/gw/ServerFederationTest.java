/*
 * Tests federation of servers with the portal against two ArcGISServer instances started before
 * the first test and stopped after the last. Each change made through the portal's
 * /federation/servers endpoints is checked on both sides: in the portal's own answers, and in the
 * server's security config and role as the ArcGISServer object reports them. The two servers share
 * credentials and differ only in the third constructor argument. The tests expect MANAGED, built
 * with true, to be accepted as a hosting server, and PLAIN, built with false, to be refused. PLAIN
 * is left federated, with an altered id, once its test ends.
 */
package com.esri.gw;

import static com.esri.gw.PortalTestServer.get;
import static com.esri.gw.PortalTestServer.post;
import static com.esri.gw.PortalTestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.server.ArcGISServer;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ServerFederationTest
{
  private static final String SERVERS = "/federation/servers/";
  private static final ArcGISServer MANAGED = new ArcGISServer("admin", "secret", true);
  private static final ArcGISServer PLAIN = new ArcGISServer("admin", "secret", false);

  @BeforeAll
  public static void startServers() throws Exception
  {
    // start is given 0 for the port, and the tests then take each server's addresses from getUrl
    // and getAdminUrl rather than from a fixed port.
    MANAGED.start(0);
    PLAIN.start(0);
  }

  @AfterAll
  public static void stopServers()
  {
    MANAGED.stop();
    PLAIN.stop();
  }

  /**
   * Always federates as user admin; the password varies so that federateErrors can send a wrong
   * one.
   */
  private static JSONObject federate(String url, String adminUrl, String password) throws Exception
  {
    return post(SERVERS + "federate", "url", url, "adminUrl", adminUrl, "username", "admin", "password", password);
  }

  @Test
  public void federateListGetValidateHostUnfederate() throws Exception
  {
    String id = federate(MANAGED.getUrl(), MANAGED.getAdminUrl(), "secret").getString("serverId");
    // Federation rewrites the server's own security config. Authentication moves to ARCGIS_PORTAL,
    // and portalProperties carry the serverId the portal returned and a portal URL on the HTTPS
    // port ending in /arcgis.
    JSONObject config = MANAGED.getSecurityConfig();
    assertEquals("ARCGIS_PORTAL", config.getString("authenticationTier"));
    assertEquals(id, config.getJSONObject("portalProperties").getString("serverId"));
    assertTrue(config.getJSONObject("portalProperties").getString("portalUrl").endsWith(":" + System.getProperty("portal.httpsPort") + "/arcgis"));
    assertEquals("FEDERATED_SERVER", MANAGED.getServerRole());
    assertTrue(get(SERVERS).getJSONArray("servers").toString().contains(id));
    assertEquals(MANAGED.getAdminUrl(), get(SERVERS + id).getString("adminUrl"));
    assertEquals("success", get(SERVERS + id + "/validate").getString("status"));

    // Making the server hosting changes the role on the server and in the portal's record alike.
    assertEquals("success", post(SERVERS + id + "/update", "isHosted", "true").getString("status"));
    assertEquals("HOSTING_SERVER", MANAGED.getServerRole());
    assertEquals("HOSTING_SERVER", get(SERVERS + id).getString("serverRole"));

    assertEquals("success", post(SERVERS + id + "/unfederate").getString("status"));
    // Unfederating undoes the config change: portalProperties are removed, the tier goes back to
    // GIS_SERVER, the role goes to STANDALONE, and the portal forgets the id.
    config = MANAGED.getSecurityConfig();
    assertFalse(config.has("portalProperties"));
    assertEquals("GIS_SERVER", config.getString("authenticationTier"));
    assertEquals("STANDALONE", MANAGED.getServerRole());
    assertEquals(404, get(SERVERS + id).getInt("code"));
  }

  @Test
  public void hostingNeedsGeodatabaseAndValidationNoticesLostFederation() throws Exception
  {
    String id = federate(PLAIN.getUrl(), PLAIN.getAdminUrl(), "secret").getString("serverId");
    assertEquals("success", get(SERVERS + "validate").getString("status"));
    // The request to host is refused with status error, and it leaves both roles at
    // FEDERATED_SERVER.
    JSONObject refused = post(SERVERS + id + "/update", "isHosted", "true");
    assertEquals("error", refused.getString("status"));
    assertEquals("FEDERATED_SERVER", PLAIN.getServerRole());
    assertEquals("FEDERATED_SERVER", get(SERVERS + id).getString("serverRole"));

    // Breaks the federation from the server side. A token from the server's own generateToken is
    // used to save its security config with serverId set to another in place of the id the portal
    // holds.
    String token = new JSONObject(request("POST", PLAIN.getAdminUrl() + "/generateToken", "f=json&username=admin&password=secret").body).getString("token");
    JSONObject config = PLAIN.getSecurityConfig();
    config.getJSONObject("portalProperties").put("serverId", "another");
    request("POST", PLAIN.getAdminUrl() + "/security/config/update", "f=json&token=" + token + "&securityConfig="
      + URLEncoder.encode(config.toString(), StandardCharsets.UTF_8));
    // Both the single and the overall validation then report error, and the overall answer lists
    // the affected id.
    assertEquals("error", get(SERVERS + id + "/validate").getString("status"));
    JSONObject all = get(SERVERS + "validate");
    assertEquals("error", all.getString("status"));
    assertTrue(all.getJSONArray("servers").toString().contains(id));
  }

  @Test
  public void federateErrors() throws Exception
  {
    JSONObject wrong = federate(PLAIN.getUrl(), PLAIN.getAdminUrl(), "wrong");
    // A wrong password comes back as code 400 with a message containing password is not valid.
    assertEquals(400, wrong.getInt("code"));
    assertTrue(wrong.getJSONArray("messages").toString().contains("password is not valid"));
    int port;
    // Binding to port 0 lets the system pick a free port, and closing the socket right away leaves
    // that port with nothing listening, so federating to it fails.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    assertEquals("error", federate("http://127.0.0.1:" + port + "/arcgis", "http://127.0.0.1:" + port + "/arcgis/admin", "secret").getString("status"));
    // Validating an id the portal does not know gives 404.
    assertEquals(404, get(SERVERS + "nosuchid/validate").getInt("code"));
  }
}
