/*
 * Checks the admin security configuration endpoints. Each test posts through the config or local
 * forms, then reads the result back with GET /security/config, and two tests also check that the
 * running gateway's environment followed the change. All tests share one portal whose stored
 * config persists between them, so each read-back checks a value written earlier in the same test.
 */
package com.esri.gw;

import static com.esri.gw.PortalTestServer.get;
import static com.esri.gw.PortalTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class SecurityConfigResourceTest
{
  private static final String BUILTIN = "{\"type\":\"BUILTIN\",\"properties\":{}}";
  /**
   * The LDAP store points at port 1 on the local host, where testIdentityStore expects the test to
   * fail. It also puts angle brackets in both the user and the password to show how each one is
   * stored.
   */
  private static final String LDAP = "{\"type\":\"LDAP\",\"properties\":{\"ldapURLForUsers\":\"ldap://127.0.0.1:1/ou=users\","
    + "\"user\":\"cn=<admin>\",\"userPassword\":\"p<a>ss\"}}";

  @Test
  public void updateIsReadBackAndReloadsGateway() throws Exception
  {
    JSONObject answer = post("/security/config/update", "securityConfig", "{\"disableServicesDirectory\":true}");
    // An update answers with the number of seconds after which to check again, 10 here.
    assertEquals(10, answer.getInt("recheckAfterSeconds"));
    assertTrue(get("/security/config").getJSONObject("properties").getBoolean("disableServicesDirectory"));
    assertTrue(PortalTestServer.SERVER.getEnvironment().isServiceDirectoryDisabled());
  }

  @Test
  public void updateIdentityStoreKeepsLdapPassword() throws Exception
  {
    // An empty groupStoreConfig object is read back as a BUILTIN group store.
    assertEquals("success", post("/security/config/updateIdentityStore", "userStoreConfig", BUILTIN, "groupStoreConfig", "{}").getString("status"));
    JSONObject config = get("/security/config");
    assertEquals("BUILTIN", config.getJSONObject("userStoreConfig").getString("type"));
    assertEquals("BUILTIN", config.getJSONObject("groupStoreConfig").getString("type"));

    // This second update sends no groupStoreConfig at all.
    assertEquals("success", post("/security/config/updateIdentityStore", "userStoreConfig", LDAP).getString("status"));
    JSONObject user = get("/security/config").getJSONObject("userStoreConfig");
    assertEquals("LDAP", user.getString("type"));
    // After saving, the password keeps its angle brackets while the user name loses them, so
    // cn=<admin> is read back as cn=admin.
    assertEquals("p<a>ss", user.getJSONObject("properties").getString("userPassword"));
    assertEquals("cn=admin", user.getJSONObject("properties").getString("user"));
  }

  @Test
  public void testIdentityStore() throws Exception
  {
    assertEquals("success", post("/security/config/testIdentityStore", "userStoreConfig", BUILTIN).getString("status"));
    JSONObject failed = post("/security/config/testIdentityStore", "userStoreConfig", LDAP);
    // Testing an LDAP store that cannot be reached is reported in the JSON body as status error
    // with code 500.
    assertEquals("error", failed.getString("status"));
    assertEquals(500, failed.getInt("code"));
  }

  @Test
  public void localFormsUpdateTheSameConfig() throws Exception
  {
    // The local form writes the same settings. Setting disableServicesDirectory to false here
    // reaches the gateway environment, just as the true value does in
    // updateIsReadBackAndReloadsGateway.
    assertEquals("success", post("/local/updateSecurityConfig", "securityConfig", "{\"disableServicesDirectory\":false,"
      + "\"defaultRoleForUser\":\"account_publisher\"}").getString("status"));
    JSONObject properties = get("/security/config").getJSONObject("properties");
    assertEquals("account_publisher", properties.getString("defaultRoleForUser"));
    assertFalse(PortalTestServer.SERVER.getEnvironment().isServiceDirectoryDisabled());

    assertEquals("success", post("/local/updateIdentityStore", "userStoreConfig", LDAP, "groupStoreConfig", BUILTIN).getString("status"));
    JSONObject user = get("/security/config").getJSONObject("userStoreConfig");
    assertEquals("LDAP", user.getString("type"));
    assertEquals("ldap://127.0.0.1:1/ou=users", user.getJSONObject("properties").getString("ldapURLForUsers"));
  }

  @Test
  public void getOnPostOperationsAnswers405() throws Exception
  {
    // A GET on an operation that takes only POST still answers JSON, with code 405.
    assertEquals(405, get("/security/config/update").getInt("code"));
    assertEquals(405, get("/security/config/updateIdentityStore").getInt("code"));
    assertEquals(405, get("/security/config/testIdentityStore").getInt("code"));
  }
}
