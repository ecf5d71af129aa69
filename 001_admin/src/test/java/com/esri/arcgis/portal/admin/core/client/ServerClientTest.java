/*
 * Starts an in-process ArcGISServer with known admin credentials and checks ServerClient's error
 * handling against it. A wrong password must raise BadRequestException, and a made-up token must
 * be rejected with an invalid-token message. A real token must read the site mode EDITABLE, and an
 * unknown path must raise RuntimeException. The server is stopped in finally, even when an
 * assertion fails.
 */
package com.esri.arcgis.portal.admin.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.server.ArcGISServer;

import org.junit.jupiter.api.Test;

public class ServerClientTest
{
  @Test
  public void errorAnswersRaiseAndSuccessDoesNot() throws Exception
  {
    ArcGISServer server = new ArcGISServer("admin", "secret", false);
    server.start(0);
    try
    {
      ServerClient client = new ServerClient();
      String admin = server.getAdminUrl();
      Exception denied = assertThrows(BadRequestException.class, () -> client.generateToken(admin, "admin", "wrong"));
      assertTrue(denied.getMessage().contains("password is not valid"));
      // Only the token is bad here, so the failure comes from token checking rather than from the
      // referer.
      AccessInfo bad = new AccessInfo().setReferer(DefaultReferer.value).setToken("nosuchtoken");
      Exception invalid = assertThrows(Exception.class, () -> client.getSiteMode(admin, bad));
      assertTrue(invalid.getMessage().contains("Invalid token."));
      AccessInfo ai = client.generateToken(admin, "admin", "secret");
      assertEquals("EDITABLE", client.getSiteMode(admin, ai).getString("siteMode"));
      // A wrong path under the admin URL must fail as well, not return an empty result.
      assertThrows(RuntimeException.class, () -> client.getServerRestInfo(admin + "/nosuchpath"));
    }
    finally
    {
      server.stop();
    }
  }
}
