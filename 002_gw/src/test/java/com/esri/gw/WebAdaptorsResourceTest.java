/*
 * Covers registering, listing, reading, editing and unregistering web adaptors, and updating their
 * shared config, through the admin API. How a registration is answered depends on how it is sent.
 * Over HTTPS the answer carries the shared key, and through post over HTTP it carries success
 * without one. A plain form without f=json is answered with a 303 redirect back to the list.
 */
package com.esri.gw;

import static com.esri.gw.PortalTestServer.ADMIN;
import static com.esri.gw.PortalTestServer.HTTPS;
import static com.esri.gw.PortalTestServer.get;
import static com.esri.gw.PortalTestServer.post;
import static com.esri.gw.PortalTestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class WebAdaptorsResourceTest
{
  /**
   * Name and value pairs in the order post expects.
   */
  private static final String[] ADAPTOR = {"webAdaptorURL", "https://wa.example.com/portal", "machineName", "wa.example.com",
    "machineIP", "10.0.0.5", "description", "first", "httpPort", "80", "httpsPort", "443"};

  @Test
  public void registerListGetEditUnregister() throws Exception
  {
    // Sent by hand to the HTTPS admin URL, because the registration over HTTPS is the one whose
    // answer carries the shared key, and that key must equal the one in the adaptors config.
    JSONObject registered = new JSONObject(request("POST", HTTPS + PortalServer.ADMIN_CONTEXT + "/system/webadaptors/register",
      "f=json&webAdaptorURL=https://wa.example.com/portal&machineName=wa&machineIP=10.0.0.5&httpPort=80&httpsPort=443").body);
    String id = registered.getString("id");
    assertEquals(get("/system/webadaptors/config").getString("sharedKey"), registered.getString("sharedKey"));
    assertEquals("https://wa.example.com/portal", registered.getJSONObject("webAdaptor").getString("webAdaptorURL"));
    assertTrue(get("/system/webadaptors").getJSONArray("webAdaptors").toString().contains(id));

    // The edit takes the new address as URL, and it is read back as webAdaptorURL; ports come back
    // as numbers.
    assertEquals("success", post("/system/webadaptors/" + id + "/edit", "machineName", "wa2", "machineIP", "10.0.0.6", "description", "edited",
      "URL", "https://wa2.example.com/portal", "httpPort", "8080", "httpsPort", "8443").getString("status"));
    JSONObject edited = get("/system/webadaptors/" + id);
    assertEquals("https://wa2.example.com/portal", edited.getString("webAdaptorURL"));
    assertEquals(8443, edited.getInt("httpsPort"));

    assertEquals("success", post("/system/webadaptors/" + id + "/unregister").getString("status"));
    assertEquals(404, get("/system/webadaptors/" + id).getInt("code"));
  }

  @Test
  public void registerOverHttpAnswersSuccessAndHtmlRedirects() throws Exception
  {
    JSONObject answer = post("/system/webadaptors/register", ADAPTOR);
    assertEquals("success", answer.getString("status"));
    assertTrue(!answer.has("sharedKey"));
    // Without f=json the registration answers 303. request does not follow redirects, so the
    // status and Location header stay visible.
    PortalTestServer.Reply reply = request("POST", ADMIN + "/system/webadaptors/register", "webAdaptorURL=https://wb.example.com/portal");
    assertEquals(303, reply.status);
    assertTrue(reply.header("Location").endsWith("/system/webadaptors"));
  }

  @Test
  public void configUpdateIsReadBack() throws Exception
  {
    post("/system/webadaptors/register", ADAPTOR);
    assertEquals("success", post("/system/webadaptors/config/update", "webAdaptorsConfig", "{\"sharedKey\":\"k1\"}").getString("status"));
    assertEquals("k1", get("/system/webadaptors/config").getString("sharedKey"));
  }

  @Test
  public void errorPaths() throws Exception
  {
    assertEquals(405, get("/system/webadaptors/register").getInt("code"));
    // An unknown id gives status error with code 404, and unregistering one gives status error
    // too.
    JSONObject unknown = get("/system/webadaptors/nosuchid");
    assertEquals("error", unknown.getString("status"));
    assertEquals(404, unknown.getInt("code"));
    assertEquals("error", post("/system/webadaptors/nosuchid/unregister").getString("status"));
  }
}
