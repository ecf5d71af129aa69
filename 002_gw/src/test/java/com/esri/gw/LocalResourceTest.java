/*
 * Drives the admin /local endpoints over HTTP and verifies the results either through the admin
 * REST reads or directly in the ConfigStore. Covered are the web adaptor lifecycle, directory
 * edits, how the database admin account is stored, the stored config sections, the SSL settings
 * update, and the error answers. The get and post helpers come from PortalTestServer.
 */
package com.esri.gw;

import static com.esri.gw.PortalTestServer.HTTPS;
import static com.esri.gw.PortalTestServer.get;
import static com.esri.gw.PortalTestServer.post;
import static com.esri.gw.PortalTestServer.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class LocalResourceTest
{
  /**
   * Fetched from the factory on each call, so each check reads the store as it is now.
   */
  private static ConfigStore store()
  {
    return ConfigStoreFactory.getConfigStore();
  }

  @Test
  public void webAdaptorRegisterEditUnregister() throws Exception
  {
    // Registration is sent as a raw form POST over HTTPS. The returned id is what the later edit,
    // read and unregister calls use.
    String id = new JSONObject(request("POST", HTTPS + PortalServer.ADMIN_CONTEXT + "/local/registerWebAdaptor",
      "f=json&webAdaptorURL=https://wa.example.com/portal&machineName=wa&machineIP=10.0.0.5&httpPort=80&httpsPort=443").body).getString("id");
    assertEquals("https://wa.example.com/portal", get("/system/webadaptors/" + id).getString("webAdaptorURL"));

    JSONObject edited = post("/local/editWebAdaptor", "id", id, "machineName", "wa2", "machineIP", "10.0.0.6", "description", "edited",
      "URL", "https://wa2.example.com/portal", "httpPort", "8080", "httpsPort", "8443", "clearCache", "true");
    // The edit answers with a 15-second recheck hint.
    assertEquals(15, edited.getInt("recheckAfterSeconds"));
    JSONObject adaptor = get("/system/webadaptors/" + id);
    assertEquals("https://wa2.example.com/portal", adaptor.getString("webAdaptorURL"));
    assertEquals(8443, adaptor.getInt("httpsPort"));
    // Because clearCache was true, the running server's environment already reports the new
    // adaptor's host.
    assertEquals("wa2.example.com", PortalTestServer.SERVER.getEnvironment().getHostname());

    assertEquals("success", post("/local/unregisterWebAdaptor", "id", id).getString("status"));
    // After unregistering, the read answers with a JSON body whose code is 404.
    assertEquals(404, get("/system/webadaptors/" + id).getInt("code"));
  }

  @Test
  public void editDirectoryIsReadBack() throws Exception
  {
    JSONObject directory = get("/system/directories/index");
    // Appending 2 yields a path that does not exist yet. The endpoint stores it and creates the
    // directory, as the last assertion checks.
    String path = directory.getString("physicalPath") + "2";
    directory.put("physicalPath", path);
    assertEquals("success", post("/local/editDirectory", "serverDirectory", directory.toString()).getString("status"));
    assertEquals(path, get("/system/directories/index").getString("physicalPath"));
    assertTrue(new File(path).isDirectory());
  }

  @Test
  public void dataBaseAdminAccountIsStoredEncrypted() throws Exception
  {
    assertEquals("success", post("/local/updateDataBaseAdminAccount", "username", "dbadmin", "password", "Secret123").getString("status"));
    // Read straight from the store's first DB directory. The password is non-empty, and the clear
    // text appears nowhere in the stored JSON.
    JSONObject account = store().getServerDirectoriesByType(ServerDirectoryType.DB)[0].getJSONObject("adminAccount");
    assertEquals("dbadmin", account.getString("username"));
    assertFalse(account.getString("password").isEmpty());
    assertFalse(account.toString().contains("Secret123"));
  }

  @Test
  public void configUpdatesAreStored() throws Exception
  {
    // Each section is posted as a JSON string and then read back from the store under its own
    // getter.
    post("/local/updateIndexConfig", "indexerConfig", "{\"numShards\":3}");
    assertEquals(3, store().getIndexerInfo().getInt("numShards"));
    post("/local/updateLicenseManager", "licenseManagerInfo", "{\"hostname\":\"lm.example.com\"}");
    assertEquals("lm.example.com", store().getLicenseManagerInfo().getString("hostname"));
    post("/local/updateSystemProperties", "properties", "{\"portalLocalHostname\":\"localhost\"}");
    assertEquals("localhost", store().getSystemProperties().getString("portalLocalHostname"));
    post("/local/updateTokenConfig", "tokenConfig", "{\"sharedKey\":\"k1\"}");
    assertEquals("k1", store().getTokenConfig().getString("sharedKey"));

    // The SSL update answers with a 10-second recheck hint. Protocols and ciphers are stored
    // exactly as the comma-separated strings sent.
    JSONObject answer = post("/local/updateWebServerCertificateConfig", "keyAlias", "portal", "sslProtocols", "TLSv1.2,TLSv1.3",
      "cipherSuites", "TLS_AES_128_GCM_SHA256");
    assertEquals(10, answer.getInt("recheckAfterSeconds"));
    JSONObject ssl = store().getSSLConfig();
    assertEquals("portal", ssl.getString("keyAlias"));
    assertEquals("TLSv1.2,TLSv1.3", ssl.getString("sslProtocols"));
    assertEquals("TLS_AES_128_GCM_SHA256", ssl.getString("cipherSuites"));
  }

  @Test
  public void errorPaths() throws Exception
  {
    // The name db_admin is rejected with 400, whereas dbadmin succeeds in the earlier test.
    assertEquals(400, post("/local/updateDataBaseAdminAccount", "username", "db_admin", "password", "Secret123").getInt("code"));
    // An unknown key alias is refused, and the live SSL manager still reports the alias portal.
    assertEquals("error", post("/local/updateWebServerCertificateConfig", "keyAlias", "nosuch").getString("status"));
    assertEquals("portal", SiteManager.getInstance().getSSLManager().getSSLConfig().getKeyAlias());
    // Posting with no serverDirectory parameter answers with code 404.
    assertEquals(404, post("/local/editDirectory").getInt("code"));
    assertEquals("error", post("/local/editWebAdaptor", "id", "nosuch", "URL", "https://x.example.com/portal").getString("status"));
    assertEquals("error", post("/local/unregisterWebAdaptor", "id", "nosuch").getString("status"));
  }
}
