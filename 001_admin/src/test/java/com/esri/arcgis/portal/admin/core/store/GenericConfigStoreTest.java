/*
 * Checks GenericConfigStore against a file-system store in a temporary folder. One test writes a
 * record of every kind, connects a new store to the same folder and compares each value read back.
 * It then removes several records and connects once more to see them gone while untouched ones
 * remain. The other tests check that an empty store answers null and the default languages, and
 * that a disconnected, never-connected or unreachable store throws PortalException with the
 * expected messages.
 */
package com.esri.arcgis.portal.admin.core.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.federation.Server;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GenericConfigStoreTest
{
  /**
   * JUnit gives each test its own empty folder, so no test sees another's records.
   */
  @TempDir
  File folder;

  private static GenericConfigStore connect(String type, String connectionString)
  {
    GenericConfigStore store = new GenericConfigStore();
    // The connection JSON carries the store type and its connection string; it is built with
    // org.json and handed over as text.
    store.connect(new ConfigStoreConnection(new org.json.JSONObject().put("type", type).put("connectionString", connectionString).toString()));
    return store;
  }

  private GenericConfigStore connect()
  {
    // Every call within one test points at the same folder, which is how new stores see earlier
    // writes.
    return connect("fileSystem", folder.getPath());
  }

  @Test
  public void everyKindIsReadBackByAFreshStoreWithoutOverwritingAnother()
  {
    WebAdaptorConfig waConfig = WebAdaptorConfig.fromJSONString("{\"sharedKey\":\"k1\"}");
    // The short constructor generates the id, so later lookups use wa.getId() rather than a fixed
    // value.
    WebAdaptor wa = new WebAdaptor("https://wa.example.com/portal", "wa", "10.0.0.5");
    ServerDirectory content = new ServerDirectory("content", "/c", ServerDirectoryType.CONTENT);
    ServerDirectory index = new ServerDirectory("index", "/i", ServerDirectoryType.INDEX);
    TokenConfig token = new TokenConfig("{\"sharedKey\":\"t1\"}");
    SecurityConfig security = new SecurityConfig(null, null);
    security.setProperties(new JSONObject("{\"disableServicesDirectory\":true}"));
    IndexerInfo indexer = new IndexerInfo("{\"host\":\"idx\"}");
    SystemProperties props = new SystemProperties("{\"WebContextURL\":\"https://p.example.com/arcgis\"}");
    LogConfig logConfig = new LogConfig();
    logConfig.setLogLevel(Level.FINE);
    logConfig.setMaxLogFileAge(7);
    SSLConfig ssl = new SSLConfig(Map.of("keyAlias", "mine"));
    // Arbitrary bytes that must come back unchanged after the round trip.
    byte[] keyStore = {0x31, (byte) 0xBA, 0x42, (byte) 0x85, 0x7A, 0x3E, 0x4C, (byte) 0xb2};
    LicenseManagerInfo licence = LicenseManagerInfo.fromJSONString("{\"hostname\":\"lm\"}");
    JSONObject entitlement = new JSONObject("{\"id\":\"e1\"}");
    PortalMachine machine = new PortalMachine("m1");
    SiteConfig site = new SiteConfig("key", "pw");
    Server server = new Server("s1", "srv", "https://s.example.com/server", "https://s.example.com/server/admin", "tok");

    GenericConfigStore store = connect();
    store.putWebAdaptorConfig(waConfig);
    store.putWebAdaptor(wa);
    store.putServerDirectory(content);
    store.putServerDirectory(index);
    store.putTokenConfig(token);
    store.putSecurityConfig(security);
    store.putLanguagesConfig(List.of("de", "fr"));
    store.putIndexerInfo(indexer);
    store.putSystemProperties(props);
    store.putLogConfig(logConfig);
    store.putSSLConfig(ssl);
    store.putKeyStore(keyStore);
    store.putLicenseManagerInfo(licence);
    store.putOrgEntitlements("org1", List.of(entitlement));
    store.putPortalMachine(machine);
    store.putSiteConfig(site);
    store.putServer(server);

    // A second store on the same folder proves the data was written out, not just held in the
    // first instance.
    GenericConfigStore fresh = connect();
    // similar compares JSON content rather than identity, because the objects read back are new
    // instances.
    assertTrue(waConfig.similar(fresh.getWebAdaptorConfig()));
    assertTrue(wa.similar(fresh.getWebAdaptor(wa.getId())));
    // Two directories with different names and types both come back, so one put did not overwrite
    // the other.
    assertEquals(2, fresh.getAllServerDirectories().length);
    assertTrue(content.similar(fresh.getServerDirectory("content")));
    // The type lookup must return only the INDEX directory, not the CONTENT one.
    ServerDirectory[] indexes = fresh.getServerDirectoriesByType(ServerDirectoryType.INDEX);
    assertEquals(1, indexes.length);
    assertTrue(index.similar(indexes[0]));
    assertTrue(token.similar(fresh.getTokenConfig()));
    assertTrue(security.similar(fresh.getSecurityConfig()));
    // Languages round-trip as a list, in the order they were written.
    assertEquals(List.of("de", "fr"), fresh.getLanguagesConfig());
    assertTrue(indexer.similar(fresh.getIndexerInfo()));
    assertTrue(props.similar(fresh.getSystemProperties()));
    // LogConfig is compared through its JSON form.
    assertTrue(logConfig.toJSON().similar(fresh.getLogConfig().toJSON()));
    assertTrue(ssl.similar(fresh.getSSLConfig()));
    assertArrayEquals(keyStore, fresh.getKeyStore());
    assertTrue(licence.similar(fresh.getLicenseManagerInfo()));
    Map<String, List<JSONObject>> entitlements = fresh.getAllOrgEntitlements();
    assertEquals(1, entitlements.size());
    assertTrue(entitlement.similar(entitlements.get("org1").get(0)));
    assertEquals(1, fresh.getAllPortalMachines().size());
    assertTrue(machine.similar(fresh.getPortalMachine("m1")));
    assertTrue(site.similar(fresh.getSiteConfig()));
    assertEquals(1, fresh.getAllServers().size());
    assertTrue(server.similar(fresh.getServer("s1")));

    WebAdaptor[] was = fresh.getAllWebAdaptors();
    assertEquals(1, was.length);
    assertTrue(wa.similar(was[0]));
    // Removing the adaptor config must leave the registered adaptors in place, which the count of
    // 1 checks.
    fresh.removeWebAdaptorConfig();
    assertEquals(1, fresh.getAllWebAdaptors().length);
    fresh.removeWebAdaptor(wa.getId());
    fresh.removeServerDirectory("content");
    fresh.removeOrgEntilements("org1");
    fresh.removePortalMachine("m1");
    fresh.removeServer("s1");

    // A third store checks that the removals were written out and that the index directory, which
    // was never removed, is still there.
    GenericConfigStore after = connect();
    assertNull(after.getWebAdaptorConfig());
    assertEquals(0, after.getAllWebAdaptors().length);
    assertNull(after.getServerDirectory("content"));
    // Removing content by name must not touch the other directory.
    assertTrue(index.similar(after.getServerDirectory("index")));
    assertTrue(after.getAllOrgEntitlements().isEmpty());
    assertTrue(after.getAllPortalMachines().isEmpty());
    assertTrue(after.getAllServers().isEmpty());
  }

  @Test
  public void anEmptyStoreAnswersNullAndTheDefaultLanguages()
  {
    GenericConfigStore store = connect();
    assertNull(store.getWebAdaptor("nope"));
    assertNull(store.getServerDirectory("nope"));
    assertNull(store.getTokenConfig());
    assertNull(store.getSecurityConfig());
    assertNull(store.getSSLConfig());
    assertNull(store.getPortalMachine("nope"));
    assertNull(store.getServer("nope"));
    // With no saved languages, the store answers all values from SystemManager's languages.json in
    // their order, and so does a newly connected store.
    List<String> defaults = new ArrayList<>(SiteManager.getInstance().getSystemManager().getAllLanguages().values());
    assertEquals(defaults, store.getLanguagesConfig());
    assertEquals(defaults, connect().getLanguagesConfig());
  }

  @Test
  public void anUnconnectedOrUnreachableStoreThrows()
  {
    GenericConfigStore store = connect();
    store.disconnect();
    // After disconnect, any access throws with the not-connected message.
    assertEquals(AdminLogCode.ERROR_STORE_NOT_CONNECTED.message(),
      assertThrows(PortalException.class, () -> store.getWebAdaptor("x")).getMessage());
    // A store that was never connected throws on writes too.
    assertThrows(PortalException.class, () -> new GenericConfigStore().putTokenConfig(new TokenConfig("{}")));

    // The URL names two hosts. Connecting must fail, and the message must start with the
    // persistence-failure text built from this URL and an empty second parameter.
    String hosts = "jdbc:postgresql://h1,h2/db";
    String expected = AdminLogCode.FAILED_TO_INITIALIZE_PERSISTENCE.params(new Object[] {hosts, ""}).message();
    String message = assertThrows(PortalException.class, () -> connect("postgres", hosts)).getMessage();
    // startsWith allows extra detail after the expected text, and the full message is shown if the
    // check fails.
    assertTrue(message.startsWith(expected), message);
  }
}
