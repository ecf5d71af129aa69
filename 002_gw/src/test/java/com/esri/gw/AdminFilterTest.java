/*
 * Tests the admin filter's redirect and link rewriting through the running test server. Plain HTTP
 * requests are redirected to HTTPS according to X-Forwarded-Port. X-Forwarded-Url-Base rewrites
 * page links and post-edit redirects. X-Forwarded-Host is combined with the path taken from the
 * stored WebContextURL.
 */
package com.esri.gw;

import static com.esri.gw.PortalServer.ADMIN_CONTEXT;
import static com.esri.gw.PortalTestServer.ADMIN;
import static com.esri.gw.PortalTestServer.HTTPS;
import static com.esri.gw.PortalTestServer.post;
import static com.esri.gw.PortalTestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.util.PathFinder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class AdminFilterTest
{
  private static final String DIRECTORIES = ADMIN + "/system/directories";

  @Test
  public void plainHttpOnPublicPort7080Or80IsRedirectedToHttps() throws Exception
  {
    // With a forwarded port of 7080 the redirect goes to port 7443 and keeps the whole query
    // string. With port 80 the expected Location carries no port at all.
    PortalTestServer.Reply reply = request("GET", DIRECTORIES + "?f=json&x=1", null, "X-Forwarded-Port", "7080");
    assertEquals(302, reply.status);
    assertEquals("https://localhost:7443" + ADMIN_CONTEXT + "/system/directories?f=json&x=1", reply.header("Location"));
    assertEquals("https://localhost" + ADMIN_CONTEXT + "/system/directories?f=json",
      request("GET", DIRECTORIES + "?f=json", null, "X-Forwarded-Port", "80").header("Location"));
    // A request that already arrives over HTTPS is answered directly, even when it carries the
    // same forwarded-port header.
    assertEquals(200, request("GET", HTTPS + ADMIN_CONTEXT + "/system/directories?f=json", null, "X-Forwarded-Port", "7080").status);
  }

  @Test
  public void forwardedUrlBaseMakesTheLinksAndRedirectsPublic() throws Exception
  {
    String base = "https://public.example.com/gis";
    // With a base of /gis, links that would begin with /arcgis/portaladmin are rendered under
    // /gis/portaladmin instead.
    String html = request("GET", DIRECTORIES, null, "X-Forwarded-Url-Base", base).body;
    assertTrue(html.contains("<a href=\"/gis/portaladmin/\">"), html);
    assertTrue(html.contains("<a href=\"/gis/portaladmin/system/directories\">"), html);
    PortalTestServer.Reply edited = request("POST", DIRECTORIES + "/db/edit",
      "physicalPath=" + URLEncoder.encode(PathFinder.getDBDir(), StandardCharsets.UTF_8), "X-Forwarded-Url-Base", base);
    // The edit answers 303, and its Location is the directories page under the full forwarded
    // base.
    assertEquals(303, edited.status);
    assertEquals(base + "/portaladmin/system/directories", edited.header("Location"));
  }

  @Test
  public void forwardedHostTakesThePathOfWebContextURL() throws Exception
  {
    assertEquals("https://fwd.example.com" + ADMIN_CONTEXT + "/system/directories?f=json",
      request("GET", DIRECTORIES + "?f=json", null, "X-Forwarded-Host", "fwd.example.com").header("Location"));
    // Sets the stored WebContextURL with no reset afterwards. From then on, the redirect takes its
    // host from the first entry of a comma-separated X-Forwarded-Host and its path /gis from
    // WebContextURL.
    assertEquals("success", post("/local/updateSystemProperties", "properties", "{\"WebContextURL\":\"https://portal.example.com/gis\"}")
      .getString("status"));
    PortalTestServer.Reply reply = request("GET", DIRECTORIES + "?f=json&x=1", null, "X-Forwarded-Host", "fwd.example.com, proxy.example.com");
    assertEquals(302, reply.status);
    assertEquals("https://fwd.example.com/gis/portaladmin/system/directories?f=json&x=1", reply.header("Location"));
  }
}
