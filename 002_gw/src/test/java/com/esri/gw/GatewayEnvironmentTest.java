/*
 * Checks where PortalEnvironment gets its hostname and proxy base URLs: the local host by default,
 * a registered web adaptor, or a stored WebContextURL. It also checks the sharing clearCache
 * endpoint. Registering a web adaptor changes the server's accounts and content objects
 * immediately. A WebContextURL change reaches them only after the environment cache command.
 * environment() builds a fresh, freshly initialized instance so it reflects the stored config at
 * that moment.
 */
package com.esri.gw;

import static com.esri.gw.PortalTestServer.HTTP;
import static com.esri.gw.PortalTestServer.SERVER;
import static com.esri.gw.PortalTestServer.post;
import static com.esri.gw.PortalTestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.arcgis.portal.util.IPUtil;
import com.esri.gw.cache.PortalDistributedHashImpl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class GatewayEnvironmentTest
{
  private static final String CLEAR = HTTP + PortalServer.SHARING_CONTEXT + "/rest/clearCache";
  private static final String OK = "{\"success\":true}";

  @Test
  public void environmentComesFromWebContextUrlWebAdaptorOrLocalHost() throws Exception
  {
    String host = IPUtil.getFQLocalHost();
    PortalEnvironment env = environment();
    // With nothing configured, the values derive from the fully qualified local host, ports 7080
    // and 7443, and the /arcgis context.
    assertEquals(host + ":7443/arcgis", env.getPortalHttpsHostname());
    assertEquals("http://" + host + ":7080/arcgis/sharing", env.getProxyServerBaseUrl());
    assertEquals("https://" + host + ":7443/arcgis/sharing", env.getProxyServerBaseHttpsUrl());

    post("/system/webadaptors/register", "webAdaptorURL", "https://wa.example.com:8443/portal/home", "httpPort", "8080", "httpsPort", "8443");
    PortalCacheManager cacheManager = SERVER.getCacheManager();
    assertEquals("wa.example.com", cacheManager.getAccounts().getPortalHostname());
    assertEquals("http://wa.example.com:8080/portal/sharing", cacheManager.getContent().getProxyServerBaseUrl());
    assertEquals("https://wa.example.com:8443/portal/sharing", cacheManager.getContent().getProxyServerBaseUrlHttps());

    post("/local/updateSystemProperties", "properties", "{\"WebContextURL\":\"https://portal.example.com:8443/gis\"}");
    env = environment();
    assertEquals("http://portal.example.com/gis/sharing", env.getProxyServerBaseUrl());
    assertEquals("https://portal.example.com:8443/gis/sharing", env.getProxyServerBaseHttpsUrl());
    // The running server still reports the web adaptor host until the environment command is sent.
    assertEquals("wa.example.com", cacheManager.getAccounts().getPortalHostname());
    assertEquals(OK, clearCache("environment"));
    assertEquals("portal.example.com", cacheManager.getAccounts().getPortalHostname());
    assertEquals("https://portal.example.com:8443/gis/sharing", cacheManager.getContent().getProxyServerBaseUrlHttps());
  }

  @Test
  public void memoryAndAllEmptyTheDistributedCache() throws Exception
  {
    // The field is read directly and cast so that entries can be set and read around each command.
    PortalDistributedHashImpl cache = (PortalDistributedHashImpl) SERVER.getCacheManager().cache;
    // Both the memory and the all commands must empty the cache. The entry is written anew on each
    // pass so the second command is tested against a filled cache.
    for (String command : new String[] {"memory", "all"})
    {
      cache.set("key", "value");
      assertEquals("value", cache.get("key"));
      assertEquals(OK, clearCache(command));
      assertNull(cache.get("key"));
    }
  }

  @Test
  public void refusals() throws Exception
  {
    // Each of these is refused with success false: no request parameter, an empty JSON object, and
    // an html format even with a valid command.
    for (String query : new String[] {"f=json", "f=json&request=%7B%7D", "f=html&request=" + command("memory")})
    {
      assertFalse(new JSONObject(request("GET", CLEAR + "?" + query, null).body).getBoolean("success"));
    }
    // An unknown command name is refused as well.
    assertFalse(new JSONObject(clearCache("nothing")).getBoolean("success"));
  }

  private static PortalEnvironment environment()
  {
    PortalEnvironment environment = new PortalEnvironment();
    environment.init();
    return environment;
  }

  /**
   * Returns the raw body so callers can compare it against the exact success JSON.
   */
  private static String clearCache(String command) throws Exception
  {
    return request("GET", CLEAR + "?f=json&request=" + command(command), null).body;
  }

  private static String command(String command)
  {
    // For example, memory becomes {"cache":{"command":"memory"}}, URL-encoded for the query
    // string.
    return URLEncoder.encode("{\"cache\":{\"command\":\"" + command + "\"}}", StandardCharsets.UTF_8);
  }
}
