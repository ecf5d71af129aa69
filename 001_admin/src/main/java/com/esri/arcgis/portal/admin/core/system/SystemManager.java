/*
 * Runs portal system administration on the shared config store: system properties, web adaptors
 * and their config, server directories, the DB admin account, indexer and license manager info,
 * and per-organization entitlements. Each operation fetches the store from ConfigStoreFactory and
 * reads or writes one kind of record. The public register, edit and unregister methods forward to
 * their Local variants. Those check first whether the record exists, then write it, and for web
 * adaptors they may clear the site gateway cache. License counts and languages come from files,
 * not from the store.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.license.License;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SystemManager
{
  /**
   * Key used for entitlements whenever the caller passes a null organization.
   */
  public static final String DEFAULT_ORG_ID = "0123456789ABCDEF";
  public static final String LICENSE_FILE = "/license/license.ecp";

  /**
   * The store is fetched on each call rather than held here, so every operation uses the factory's
   * shared instance and the first call triggers its connection.
   */
  private ConfigStore store()
  {
    return ConfigStoreFactory.getConfigStore();
  }

  public SystemProperties getSystemProperties()
  {
    SystemProperties properties = store().getSystemProperties();
    // A missing record yields an empty properties object, so callers never get null here.
    return properties != null ? properties : new SystemProperties("{}");
  }

  public void updateSystemPropertiesLocal(SystemProperties properties)
  {
    store().putSystemProperties(properties);
  }

  public WebAdaptor[] getAllWebAdaptors()
  {
    return store().getAllWebAdaptors();
  }

  public WebAdaptor getWebAdaptor(String id)
  {
    return store().getWebAdaptor(id);
  }

  public WebAdaptorConfig getWebAdaptorConfig()
  {
    return store().getWebAdaptorConfig();
  }

  public void updateWebAdaptorConfig(WebAdaptorConfig config)
  {
    store().putWebAdaptorConfig(config);
  }

  public void registerWebAdaptor(WebAdaptor webAdaptor, boolean clearCache)
  {
    registerWebAdaptorLocal(webAdaptor, clearCache);
  }

  public void registerWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache)
  {
    // The first registration also creates the adaptor config with a new shared key: a random UUID
    // with its four hyphens removed, which leaves 32 hex characters.
    if (store().getWebAdaptorConfig() == null)
    {
      JSONObject config = new JSONObject();
      config.put("sharedKey", UUID.randomUUID().toString().replace("-", ""));
      store().putWebAdaptorConfig(WebAdaptorConfig.fromJSONString(config.toString()));
    }
    store().putWebAdaptor(webAdaptor);
    if (clearCache)
    {
      SiteManager.getInstance().clearGatewayCache(SiteManager.GATEWAY_ENVIRONMENT);
    }
  }

  public void editWebAdaptor(WebAdaptor webAdaptor, boolean clearCache)
  {
    editWebAdaptorLocal(webAdaptor, clearCache);
  }

  public void editWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache)
  {
    // Edit never creates a record: an unknown id throws PortalException before anything is
    // written.
    assertWebAdaptorExists(webAdaptor.getId());
    store().putWebAdaptor(webAdaptor);
    if (clearCache)
    {
      SiteManager.getInstance().clearGatewayCache(SiteManager.GATEWAY_ENVIRONMENT);
    }
  }

  public void unregisterWebAdaptor(String id)
  {
    unregisterWebAdaptorLocal(id);
  }

  public void unregisterWebAdaptorLocal(String id)
  {
    // Removal takes no clearCache flag and leaves the gateway cache untouched.
    assertWebAdaptorExists(id);
    store().removeWebAdaptor(id);
  }

  public ServerDirectory[] getAllServerDirectories()
  {
    return store().getAllServerDirectories();
  }

  public ServerDirectory getServerDirectory(String name)
  {
    return store().getServerDirectory(name);
  }

  public ServerDirectory[] getServerDirectories(ServerDirectoryType type)
  {
    return store().getServerDirectoriesByType(type);
  }

  public void registerServerDirectory(ServerDirectory directory)
  {
    // Names are unique: a second registration under the same name throws before any folder is
    // made.
    if (store().getServerDirectory(directory.getName()) != null)
    {
      throw new PortalException("The directory '" + directory.getName() + "' is already registered.");
    }
    // Creates the folder and any missing parents before the record is stored; an existing folder
    // is left as it is.
    new File(directory.getDirectoryPath()).mkdirs();
    store().putServerDirectory(directory);
  }

  public void editDirectory(ServerDirectory directory)
  {
    editDirectoryLocal(directory);
  }

  public void editDirectoryLocal(ServerDirectory directory)
  {
    // The record is replaced whole by name, and any new path is created before it is written.
    if (store().getServerDirectory(directory.getName()) == null)
    {
      throw new PortalException("The directory '" + directory.getName() + "' is not registered.");
    }
    new File(directory.getDirectoryPath()).mkdirs();
    store().putServerDirectory(directory);
  }

  public void updateDBAdminAccountLocal(String username, String password) throws GeneralSecurityException
  {
    // Takes the first DB directory the store returns. If none is registered, the index access
    // throws ArrayIndexOutOfBoundsException.
    ServerDirectory db = getServerDirectories(ServerDirectoryType.DB)[0];
    JSONObject account = new JSONObject();
    account.put("username", username);
    // The password is stored only in encrypted form, inside an adminAccount object that replaces
    // any earlier one on that directory record.
    account.put("password", new Cryptographer().encrypt(password));
    db.put("adminAccount", account);
    store().putServerDirectory(db);
  }

  public void updateIndexerInfoLocal(IndexerInfo indexerInfo)
  {
    store().putIndexerInfo(indexerInfo);
  }

  public LicenseManagerInfo getLicenseManagerInfo()
  {
    return store().getLicenseManagerInfo();
  }

  public void updateLicenseManagerLocal(LicenseManagerInfo info)
  {
    store().putLicenseManagerInfo(info);
  }

  public LicenseInfo getLicenseInfo()
  {
    // Reads the license file under the portal home; the application and feature codes select which
    // user limit is reported.
    License license = new License(PathFinder.getPortalHome() + LICENSE_FILE, License.EsriApplication.esriArcGISPortal, 104);
    // list() returns null when the users folder is missing or can't be read, and that counts as
    // zero users. Each entry, file or folder, counts as one user.
    String[] users = new File(PathFinder.getUsersDir()).list();
    return new LicenseInfo(users == null ? 0 : users.length, license.getMaxRegisteredUsers(License.EsriFeatureCode.esriPortalStandard));
  }

  public EntitlementsInfo getEntitlements(String org)
  {
    // A null org maps to DEFAULT_ORG_ID, and an org with no entry yields an empty list rather than
    // null.
    List<JSONObject> entitlements = store().getAllOrgEntitlements().get(org == null ? DEFAULT_ORG_ID : org);
    return new EntitlementsInfo(entitlements != null ? entitlements : new ArrayList<JSONObject>());
  }

  public void putEntitlements(String org, List<JSONObject> entitlements)
  {
    // Uses the same null-to-default mapping as getEntitlements, so both read and write the same
    // key.
    store().putOrgEntitlements(org == null ? DEFAULT_ORG_ID : org, entitlements);
  }

  public Map<String, String> getAllLanguages()
  {
    // languages.json is resolved relative to this class's package, and try-with-resources closes
    // the stream. A missing resource gives a null stream, which fails with NullPointerException
    // when it is read.
    try (InputStream is = FileUtil.getFileResourceAsStream(SystemManager.class, "languages.json"))
    {
      JSONObject json = new JSONObject(StreamUtil.readStringFromStream(is));
      // LinkedHashMap keeps the codes in the order json.keySet() yields them, and callers such as
      // the store's default languages rely on that order.
      Map<String, String> languages = new LinkedHashMap<String, String>();
      for (String code : json.keySet())
      {
        languages.put(code, json.getString(code));
      }
      return languages;
    }
    catch (IOException ex)
    {
      // I/O errors are rethrown unchecked, so the method needs no throws clause.
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Shared precondition of edit and unregister: the id must already be registered.
   */
  private void assertWebAdaptorExists(String id)
  {
    if (store().getWebAdaptor(id) == null)
    {
      throw new PortalException("The web adaptor '" + id + "' is not registered.");
    }
  }
}
