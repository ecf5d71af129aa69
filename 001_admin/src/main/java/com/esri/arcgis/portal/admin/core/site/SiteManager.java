/*
 * Process-wide singleton that owns the portal's managers and brings a site up. initialize writes a
 * default config store connection file when none exists, creates the site on first run, and then
 * applies the stored or default log config. It also resets or trims machine registrations and asks
 * the local gateway to drop cached settings.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.portal.admin.core.federation.ServerFederationManager;
import com.esri.arcgis.portal.admin.core.log.LogManager;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.arcgis.portal.util.TomcatController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class SiteManager
{
  public static final String GATEWAY_ENVIRONMENT = "environment";
  public static final String GATEWAY_SECURITY = "security";
  public static final String GATEWAY_IDENTITY_STORE = "identityStore";
  public static final String CLEAR_CACHE_URL = "/arcgis/sharing/rest/clearCache";

  public static int flowCounter;

  private static SiteManager instance;
  private static final Logger logger = Logger.getLogger(SiteManager.class.getName());

  private final SystemManager systemManager = new SystemManager();
  private final SiteSecurityManager siteSecurityManager = new SiteSecurityManager();
  private final SSLManager sslManager = new SSLManager();
  private final LogManager logManager = new LogManager();
  private final ServerFederationManager serverFederationManager = new ServerFederationManager();
  private boolean initialized;
  private boolean haPluginPaused;

  /**
   * Created lazily; synchronized so that concurrent first calls share one instance.
   */
  public static synchronized SiteManager getInstance()
  {
    if (instance == null)
    {
      instance = new SiteManager();
    }
    return instance;
  }

  public synchronized void initialize() throws IOException, InterruptedException
  {
    File connectionFile = new File(PathFinder.getConfigStoreConnectionFile());
    // On first run only: copies the bundled connection template, resolves its connectionString
    // under the portal home, and writes the result as JSON pretty-printed with an indent of 2.
    if (!connectionFile.isFile())
    {
      try (InputStream is = FileUtil.getFileResourceAsStream(SiteManager.class, "config-store-connection.json"))
      {
        ConfigStoreConnection connection = new ConfigStoreConnection(StreamUtil.readStringFromStream(is));
        connection.put("connectionString", new File(PathFinder.getPortalHome(), connection.getString("connectionString")).getPath());
        connectionFile.getParentFile().mkdirs();
        Files.write(connectionFile.toPath(), connection.toString(2).getBytes(StandardCharsets.UTF_8));
      }
    }
    ConfigStore store = ConfigStoreFactory.getConfigStore();
    // Set before createSite, so isSiteInitialized is true even if site creation throws afterwards.
    initialized = true;
    // A missing site config means a new site; createSite writes the site config last.
    if (store.getSiteConfig() == null)
    {
      createSite(store);
    }
    LogConfig logConfig = store.getLogConfig();
    // Logging starts from the stored config, or from defaults when none is stored.
    logManager.apply(logConfig != null ? logConfig : new LogConfig());
  }

  public boolean isSiteInitialized()
  {
    return initialized;
  }

  public boolean isSiteConfigured()
  {
    // Configured means that initialize has run and that a site config exists in the store.
    return initialized && ConfigStoreFactory.getConfigStore().getSiteConfig() != null;
  }

  public void assertSiteConfigured()
  {
    if (!isSiteConfigured())
    {
      throw new SiteCreationException("The portal site is not configured.");
    }
  }

  public SystemManager getSystemManager()
  {
    return systemManager;
  }

  public SiteSecurityManager getSiteSecurityManager()
  {
    return siteSecurityManager;
  }

  public SSLManager getSSLManager()
  {
    return sslManager;
  }

  public LogManager getLogManager()
  {
    return logManager;
  }

  public ServerFederationManager getServerFederationManager()
  {
    return serverFederationManager;
  }

  public boolean isHAPluginPaused()
  {
    return haPluginPaused;
  }

  /**
   * An in-memory flag only; it is not written to the store.
   */
  public void pauseHAPluginLocal()
  {
    haPluginPaused = true;
  }

  public void resumeHAPluginLocal()
  {
    haPluginPaused = false;
  }

  public void resetMachine(ConfigStoreConnection connection, String dbDir) throws IOException
  {
    // Store cleanup runs first, and then the directory tree is removed.
    ConfigStoreFactory.getConfigStore().cleanup();
    if (new File(dbDir).exists())
    {
      try (Stream<Path> paths = Files.walk(Paths.get(dbDir)))
      {
        // Reverse path order deletes children before their parent directory, since Files.delete
        // fails on a non-empty directory.
        for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
        {
          Files.delete(path);
        }
      }
    }
  }

  public void restoreToStandAlonePortal() throws IOException
  {
    ConfigStore store = ConfigStoreFactory.getConfigStore();
    String localMachine = IPUtil.getFQLocalHost();
    // Keeps only the machine whose name matches the local fully qualified host name, ignoring
    // letter case.
    for (PortalMachine machine : store.getAllPortalMachines())
    {
      if (!machine.getMachineName().equalsIgnoreCase(localMachine))
      {
        store.removePortalMachine(machine.getMachineName());
      }
    }
  }

  public void rollbackHA() throws IOException
  {
    restoreToStandAlonePortal();
  }

  public void clearGatewayCache(String command)
  {
    // Posts over plain HTTP to the gateway on this machine; the request puts command under
    // cache.command, e.g. {"cache":{"command":"security"}}.
    String url = "http://localhost:" + TomcatController.getHttpPort() + CLEAR_CACHE_URL;
    Map<String, String> params = new HashMap<String, String>();
    params.put("f", "json");
    params.put("request", "{\"cache\":{\"command\":\"" + command + "\"}}");
    try
    {
      HttpClient.post(url, params, null).close();
    }
    catch (Exception ex)
    {
      logger.log(Level.WARNING, "The gateway at " + url + " could not reload: " + ex.getMessage());
    }
  }

  /**
   * Registers this machine and four server directories, creates the key store, and stores a
   * default security config. The site config is written last, so an earlier failure leaves no site
   * config and the next initialize tries again.
   */
  private void createSite(ConfigStore store) throws IOException, InterruptedException
  {
    store.putPortalMachine(new PortalMachine(IPUtil.getFQLocalHost()));
    systemManager.registerServerDirectory(new ServerDirectory("content", PathFinder.getContentDir(), ServerDirectoryType.CONTENT));
    systemManager.registerServerDirectory(new ServerDirectory("index", PathFinder.getIndexDir(), ServerDirectoryType.INDEX));
    systemManager.registerServerDirectory(new ServerDirectory("db", PathFinder.getDBDir(), ServerDirectoryType.DB));
    systemManager.registerServerDirectory(new ServerDirectory("temp", PathFinder.getTempDir(), ServerDirectoryType.TEMP));
    sslManager.createKeyStore();
    store.putSecurityConfig(new SecurityConfig(null, null));
    // The key and the password are independent random UUIDs.
    store.putSiteConfig(new SiteConfig(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
  }
}
