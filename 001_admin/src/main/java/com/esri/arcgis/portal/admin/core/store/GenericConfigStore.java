/*
 * Stores portal configuration objects as named items inside containers of a ConfigPersistence
 * backend, with each object kept as JSON or plain text. connect must run first: it builds the
 * backend from the connection settings, trying each server of a multi-server JDBC URL in turn.
 * Most methods then call ensureConnected and throw PortalException when the store is not
 * connected. Writes serialize an object, wrap it with buildItem and return the ETag from the
 * backend's put response. Single reads go through readItemContent and return null when the item is
 * absent, while bulk reads skip stored items whose content fails to parse. Every container name,
 * item name and JSON key comes from the strings table, which the static initializer fills when the
 * class loads.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigFilter;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceFactory;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;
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
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericConfigStore implements ConfigStore {
  public static final String WEB_ADAPTORS_CONFIG_CONTAINER = "";
  public static final String WEB_ADAPTORS_CONTAINER = "";
  public static final String SITE_CONFIG_CONTAINER = "";
  public static final String TOKEN_CONFIG_CONTAINER = "";
  public static final String SECURITY_CONFIG_CONTAINER = "";
  public static final String LANGUAGES_CONFIG_CONTAINER = "";
  public static final String INDEXER_CONTAINER = "";
  public static final String SYSTEM_CONTAINER = "";
  public static final String LOG_CONFIG_CONTAINER = "";
  public static final String LICENSE_MANAGER_CONTAINER = "";
  public static final String ENTITLEMENTS_CONTAINER = "";
  public static final String SSL_CONFIG_CONTAINER = "";
  public static final String PORTAL_MACHINES_CONTAINER = "";
  public static final String SRV_DIRS_CONTAINER = "";
  public static final String WEB_ADAPTOR_CONFIG_ITEM_NAME = "";
  public static final String TOKEN_CONFIG_ITEM_NAME = "";
  public static final String SECURITY_CONFIG_ITEM_NAME = "";
  public static final String LANGUAGES_CONFIG_ITEM_NAME = "";
  public static final String INDEXER_INFO_ITEM_NAME = "";
  public static final String SYSTEM_PROPERTIES_NAME = "";
  public static final String LOG_CONFIG_ITEM_NAME = "";
  public static final String LICENSE_MANAGER_ITEM_NAME = "";
  public static final String SSL_CONFIG_ITEM_NAME = "";
  public static final String KEYSTORE_ITEM_NAME = "";
  public static final String SITE_CONFIG_ITEM_NAME = "";
  /**
   * Filled by connect with three container names; cleanup removes exactly the containers listed
   * here, so a container not added in connect survives cleanup.
   */
  private List<String> containerNames = new ArrayList<String>();
  /**
   * Null until connect succeeds and again after disconnect; ensureConnected and every read or
   * write go through this reference.
   */
  private ConfigPersistence persistence = null;
  /**
   * Assigned only after the backend has been created, so together with persistence it marks a
   * completed connect.
   */
  private ConfigStoreConnection storeConnection = null;
  
  private Log log = LogFactory.getLog(GenericConfigStore.class);
  
  private static final Cryptographer cryptographer;
  /**
   * Table of 86 names and keys decoded at class load; methods index into it by position, so
   * reordering the encoded table in the static block changes which container or key every method
   * uses.
   */
  private static final String[] strings;

  
  /**
   * Builds the backend from the connection settings, then records the connection and the container
   * list. Call it before any other method. A failure of any kind, including no reachable server,
   * comes back as a PortalException.
   */
  @Override
  public void connect(ConfigStoreConnection storeConn)
  {
    try
    {
      //init the persistence
      ConfigPersistenceConnection pconn = new ConfigPersistenceConnection(storeConn.getString(strings[69]));
      List<String> connStrings = new ArrayList<String>();
      String connStr = storeConn.getString(strings[72]);
    
      log.debug(strings[73] + connStr);
      // The lower-cased connection string is tested against a prefix from strings. On a match it
      // is split into one URL per server so that each server can be tried on its own. Otherwise
      // the whole string is the only candidate.
      if (connStr.toLowerCase().startsWith(strings[76]))
      {
        connStrings.addAll(Util.splitJDBCUrlsIntoServers(connStr));
      } else
      {
        connStrings.add(connStr);
      }
      log.debug(connStrings.toString());
      
      // Credentials and the database driver are optional; each is copied only when its key is
      // present in the store settings.
      if (storeConn.has(strings[63]))
      {
        pconn.setUserName(storeConn.getString(strings[71]));
      }
      if (storeConn.has(strings[65]))
      {
        pconn.setPassword(storeConn.getString(strings[70]));
      }
      if (storeConn.has(strings[66]))
      {
        pconn.setDatabaseDriver(storeConn.getString(strings[62]));
      }
      
      // The retry budget is used only when there is a single candidate. That candidate is then
      // tried while maxRetry is still at least 0, which gives six attempts (5, 4, 3, 2, 1, 0).
      // Each failed attempt is followed by a 5 second pause. With several candidates, each is
      // tried once with no pause.
      int maxRetry = 5;
      Exception ex = null;
      
      // The loop ends at the first candidate for which the factory returns without throwing; the
      // break leaves persistence set to that backend.
      for (int i = 0; (i < connStrings.size()) && (maxRetry >= 0); i++)
      {
        try
        {
          log.debug(strings[77] + connStrings.get(i) + strings[64]);
          pconn.setConnectionString(connStrings.get(i));
          this.persistence = ConfigPersistenceFactory.getConfigPersistence(pconn);
          break;
        }
        catch (Exception ex1)
        {
          // Only the most recent failure is kept; its message goes into the error thrown when no
          // candidate connects.
          ex = ex1;
          log.debug(strings[74], ex1);
          // A failed attempt resets persistence, so the null check after the loop means that no
          // candidate connected.
          this.persistence = null;
          if (connStrings.size() == 1)
          {
            maxRetry--;
            // retry the single connection string; the loop increment brings the index back to 0
            i = -1;
            // An interruption during this pause ends connect through the outer catch, which wraps
            // it in PortalException.
            Thread.sleep(5000L);
          }
        }
      }
      
      // Reached with a null backend once every candidate has failed or the single candidate has
      // used up its retries.
      if (persistence == null)
      {
        throw new PortalException(AdminLogCode.FAILED_TO_INITIALIZE_PERSISTENCE.params(new Object[] { storeConn.get(strings[67]), ex.getLocalizedMessage() }).message());
      }
      // Set only after the backend exists, so ensureConnected cannot pass on a half-finished
      // connect.
      this.storeConnection = storeConn;
      
      //initialize containers
      this.containerNames.add(strings[68]);
      this.containerNames.add(strings[61]);
      this.containerNames.add(strings[75]);
    }
    catch (Exception ex)
    {
      // Any failure, including the PortalException above, is wrapped once more in a new
      // PortalException.
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public void disconnect()
  {
    try
    {
      // The backend is closed and dropped before the connection settings. If closing throws, both
      // fields keep their values and the error is wrapped.
      if (this.persistence != null)
      {
        this.persistence.disconnect();
        this.persistence = null;
      }
      // Clearing this makes ensureConnected fail for later calls until connect runs again.
      this.storeConnection = null;
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public void cleanup()
  {
    try
    {
      ensureConnected();
      
      // Removal stops at the first container that fails, and any containers after it in the list
      // stay in place.
      for (String cntName : this.containerNames)
      {
        RemoveRequest req = new RemoveRequest();
        req.setType(RequestType.CONTAINER);
        req.setContainerName(cntName);
        
        this.persistence.remove(req);
      }
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putWebAdaptorConfig(WebAdaptorConfig config)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[57], strings[56], config.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public WebAdaptorConfig getWebAdaptorConfig()
  {
    ensureConnected();
    try
    {
      String sConf = readItemContent(strings[80], strings[79]);
      if (sConf == null)
      {
        return null;
      }
      return WebAdaptorConfig.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public void removeWebAdaptorConfig()
  {
    ensureConnected();
    try
    {
      RemoveRequest req = new RemoveRequest();
      req.setConfigItemName(strings[38]).setContainerName(strings[39]);	
      req.setType(RequestType.ITEM);
      this.persistence.remove(req);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putWebAdaptor(WebAdaptor wa)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[25], wa.getId(), wa.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public WebAdaptor getWebAdaptor(String id)
  {
    ensureConnected();
    try
    {
      String sConf = readItemContent(strings[49], id);
      if (sConf == null)
      {
        return null;
      }
      return WebAdaptor.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public WebAdaptor[] getAllWebAdaptors()
  {
    ensureConnected();
    List<WebAdaptor> was = new ArrayList<WebAdaptor>();
    try
    {
      GetAllRequest getAllReq = new GetAllRequest()
        .setContainerName(strings[7])
        .setFilter(new ConfigFilter()
      {
        // Decoded once when the filter object is created and then compared against every file name
        // the backend offers.
        private final String excluded = decodeExcluded("\017Lv\033\025\013");
        
        // XOR-decodes the obfuscated name of the excluded item
        private String decodeExcluded(String encoded)
        {
          char[] chars = encoded.toCharArray();
          for (int i = 0; i < chars.length; i++)
          {
            int mask;
            switch (i % 5)
            {
            case 0:
              mask = 108;
              break;
            case 1:
              mask = 35;
              break;
            case 2:
              mask = 24;
              break;
            case 3:
              mask = 125;
              break;
            default:
              mask = 124;
              break;
            }
            chars[i] = (char) (chars[i] ^ mask);
          }
          return new String(chars).intern();
        }
        
        // Rejects only the excluded name, ignoring case; the content stream is never read here.
        public boolean accept(String fileName, InputStream fileContent)
        {
          if (fileName.equalsIgnoreCase(this.excluded))
          {
            return false;
          }
          return true;
        }
      });
      List<AbstractItem> items = this.persistence.getAll(getAllReq).getItemsList();
      for (AbstractItem item : items)
      {
        // Items with a null content stream are skipped without error.
        InputStream is = ((ConfigItem)item).getContent();
        if (is != null)
        {
          String sConf = StreamUtil.readStringFromStream(is);
          is.close();
          try
          {
            // A parse failure affects only this item; the loop continues with the next one.
            was.add(WebAdaptor.fromJSONString(sConf));
          }
          catch (Exception ex) {}
        }
      }
      return was.toArray(new WebAdaptor[0]);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public void removeWebAdaptor(String id)
  {
    ensureConnected();
    try
    {
      RemoveRequest req = new RemoveRequest();
      req.setConfigItemName(id).setContainerName(strings[4]);	
      req.setType(RequestType.ITEM);
      this.persistence.remove(req);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putServerDirectory(ServerDirectory dir)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[46], dir.getName(), dir.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public ServerDirectory getServerDirectory(String name)
  {
    ensureConnected();
    try
    {
      String sConf = readItemContent(strings[60], name);
      if (sConf == null)
      {
        return null;
      }
      return ServerDirectory.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public ServerDirectory[] getAllServerDirectories()
  {
    ensureConnected();
    List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
    try
    {
      GetAllRequest getAllReq = new GetAllRequest().setContainerName(strings[81]);
      List<AbstractItem> items = this.persistence.getAll(getAllReq).getItemsList();
      for (AbstractItem item : items)
      {
        InputStream is = ((ConfigItem)item).getContent();
        if (is != null)
        {
          String sConf = StreamUtil.readStringFromStream(is);
          is.close();
          try
          {
            dirs.add(ServerDirectory.fromJSONString(sConf));
          }
          catch (Exception ex) {}
        }
      }
      return dirs.toArray(new ServerDirectory[0]);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType type)
  {
    ensureConnected();
    List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
    try
    {
      GetAllRequest getAllReq = new GetAllRequest().setContainerName(strings[78]);
      List<AbstractItem> items = this.persistence.getAll(getAllReq).getItemsList();
      for (AbstractItem item : items)
      {
        InputStream is = ((ConfigItem)item).getContent();
        if (is != null)
        {
          String sConf = StreamUtil.readStringFromStream(is);
          is.close();
          try
          {
            ServerDirectory sd = ServerDirectory.fromJSONString(sConf);
            // This is a reference comparison of the type values, so a directory with a null type
            // matches only when type is null too.
            if (sd.getDirectoryType() == type)
            {
              dirs.add(sd);
            }
          }
          catch (Exception ex) {}
        }
      }
      return dirs.toArray(new ServerDirectory[0]);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public void removeServerDirectory(String name)
  {
    ensureConnected();
    try
    {
      RemoveRequest req = new RemoveRequest();
      req.setConfigItemName(name).setContainerName(strings[31]);	
      req.setType(RequestType.ITEM);
      this.persistence.remove(req);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putTokenConfig(TokenConfig conf)
  {
    ensureConnected();
    try
    {
      
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[53], strings[54], conf));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public TokenConfig getTokenConfig()
  {
    try
    {
      String sConf = readItemContent(strings[45], strings[44]);
      if (sConf == null)
      {
        return null;
      }
      return new TokenConfig(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putSecurityConfig(SecurityConfig sc)
  {
    ensureConnected();
    try
    {
      
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[21], strings[20], sc.toJSON().toString()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public SecurityConfig getSecurityConfig()
  {
    try
    {
      String sConf = readItemContent(strings[11], strings[10]);
      if (sConf == null)
      {
        return null;
      }
      return SecurityConfig.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putLanguagesConfig(List<String> languages)
  {
    ensureConnected();
    try
    {
      
      PutRequest req = new PutRequest();
      JSONObject obj = new JSONObject();
      JSONArray jsonLangs = new JSONArray();
      for (String l : languages)
      {
        jsonLangs.put(l);
      }
      obj.put(strings[28], jsonLangs);
      req.setType(RequestType.ITEM).setItem(buildItem(strings[29], strings[30], obj));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public List<String> getLanguagesConfig()
  {
    List<String> lst = new ArrayList<String>();
    try
    {
      GetAllRequest getAllReq = new GetAllRequest().setContainerName(strings[40]);
      List<AbstractItem> items = this.persistence.getAll(getAllReq).getItemsList();			
      InputStream is = ((ConfigItem)items.get(0)).getContent();			
      String sConf = StreamUtil.readStringFromStream(is);
      is.close();
      JSONObject json = new JSONObject(sConf);
      JSONArray arr = json.getJSONArray(strings[41]);
      for (int i = 0; i < arr.length(); i++)
      {
        lst.add(arr.getString(i));
      }
      return lst;
    }
    catch (IndexOutOfBoundsException ex)
    {
      ArrayList<String> languages = new ArrayList<>(SiteManager.getInstance().getSystemManager().getAllLanguages().values());
      putLanguagesConfig(languages);
      return languages;
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putIndexerInfo(IndexerInfo indexerInfo)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[13], strings[12], indexerInfo.toString()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public IndexerInfo getIndexerInfo()
  {
    try
    {
      String sConf = readItemContent(strings[19], strings[18]);
      if (sConf == null)
      {
        return null;
      }
      return new IndexerInfo(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putSystemProperties(SystemProperties sysProps)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[43], strings[42], sysProps.toString()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public SystemProperties getSystemProperties()
  {
    try
    {
      String sConf = readItemContent(strings[33], strings[32]);
      if (sConf == null)
      {
        return null;
      }
      return new SystemProperties(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putLogConfig(LogConfig logConfig)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[8], strings[9], logConfig.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public LogConfig getLogConfig()
  {
    try
    {
      String sConf = readItemContent(strings[51], strings[50]);
      if (sConf == null)
      {
        return null;
      }
      return LogConfig.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  

  @Override
  public SSLConfig getSSLConfig()
  {
    ensureConnected();
    try
    {
      String content = readItemContent(strings[16], strings[15]);
      if (content == null)
      {
        return null;
      }
      return SSLConfig.fromJSONString(content);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putSSLConfig(SSLConfig config)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[27], strings[26], config.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public byte[] getKeyStore()
  {
    ensureConnected();
    try
    {
      String sConf = readItemContent(strings[35], strings[34]);
      if (sConf == null)
      {
        return null;
      }
      return sConf.getBytes(StandardCharsets.ISO_8859_1);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putKeyStore(byte[] keyStore)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      // The cast selects String.valueOf(Object), which returns the text "null"; without it, the
      // char[] overload would be chosen and throw. A null key store is therefore stored as that
      // four-letter text, and getKeyStore returns those four bytes instead of null.
      req.setType(RequestType.ITEM).setItem(buildItem(strings[22], strings[23], keyStore == null ? String.valueOf((Object) null) : new String(keyStore, StandardCharsets.ISO_8859_1)));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[6], strings[5], licenseManagerInfo.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public LicenseManagerInfo getLicenseManagerInfo()
  {
    try
    {
      String sConf = readItemContent(strings[47], strings[48]);
      if (sConf == null)
      {
        return null;
      }
      return LicenseManagerInfo.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putOrgEntitlements(String org, List<JSONObject> orgEntitlements)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      JSONObject obj = new JSONObject();
      JSONArray jsonEs = new JSONArray();
      for (JSONObject jObj : orgEntitlements)
      {
        jsonEs.put(jObj);
      }
      obj.put(strings[59], jsonEs);
      req.setType(RequestType.ITEM).setItem(buildItem(strings[58], org, obj));	
      
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public void removeOrgEntilements(String org)
  {
    ensureConnected();
    try
    {
      RemoveRequest req = new RemoveRequest();
      req.setContainerName(strings[24]).setType(RequestType.ITEM);
      req.setConfigItemName(org);
      this.persistence.remove(req);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public Map<String, List<JSONObject>> getAllOrgEntitlements()
  {
    ensureConnected();
    Map<String, List<JSONObject>> allOrgEntitlements = new HashMap<String, List<JSONObject>>();
    try
    {
      GetAllRequest getAllReq = new GetAllRequest().setContainerName(strings[3]);
      List<AbstractItem> items = this.persistence.getAll(getAllReq).getItemsList();
      for (AbstractItem item : items)
      {
        String orgId = ((ConfigItem)item).getConfigItemName();
        InputStream is = ((ConfigItem)item).getContent();
        if (is != null)
        {
          String sConf = StreamUtil.readStringFromStream(is);
          is.close();
          try
          {
            JSONObject json = new JSONObject(sConf);
            List<JSONObject> jsonEntitlements = new ArrayList<JSONObject>();
            // The same key that putOrgEntitlements writes under is read here, but through a
            // different strings index.
            JSONArray jsonEs = json.getJSONArray(strings[2]);
            for (int i = 0; i < jsonEs.length(); i++)
            {
              jsonEntitlements.add(jsonEs.getJSONObject(i));
            }
            allOrgEntitlements.put(orgId, jsonEntitlements);
          }
          catch (Exception ex) {}
        }
      }
      return allOrgEntitlements;
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  /**
   * Passes only when both the backend and the connection settings are set, that is, after a
   * successful connect and before disconnect.
   */
  private void ensureConnected()
    throws PortalException
  {
    if ((this.persistence == null) || (this.storeConnection == null))
    {
      throw new PortalException(AdminLogCode.ERROR_STORE_NOT_CONNECTED.message());
    }
  }
  
  /**
   * Serializes the JSON object to its text and delegates to the String overload.
   */
  private AbstractItem buildItem(String container, String itemName, JSONObject jsonObj)
    throws Exception
  {
    return buildItem(container, itemName, jsonObj.toString());
  }
  
  /**
   * Builds an item with the given container and name whose content is the string as a stream.
   */
  private AbstractItem buildItem(String container, String itemName, String sContent)
    throws Exception
  {
    ConfigItem configItem = new ConfigItem();
    // The ETag is the current time in milliseconds plus 1000, as decimal text; for example, a
    // clock reading of 5000 gives "6000".
    configItem.setConfigItemName(itemName)
      .setContainerName(container)
      .setETag(String.valueOf(System.currentTimeMillis() + 1000L));	
    
    configItem.setContent(StreamUtil.convertToStream(sContent));
    return configItem;
  }
  
  /**
   * Fetches one item by container and name and reads its whole content as a string. Returns null
   * when the backend has no such item or its content stream is null. Other errors propagate to the
   * caller.
   */
  private String readItemContent(String container, String itemName)
    throws Exception
  {
    InputStream is = null;
    try
    {
      GetRequest getReq = new GetRequest();
      getReq.setType(RequestType.ITEM).setConfigItemName(itemName).setContainerName(container);
      ConfigItem item = (ConfigItem)this.persistence.get(getReq).getItem();
      if (item == null)
      {
        return null;
      }
      is = item.getContent();
      if (is != null)
      {
        return StreamUtil.readStringFromStream(is);
      }
    }
    finally
    {
      // The stream is closed on both the normal and the error path; a failure while closing is
      // ignored so that it cannot replace the result or the original error.
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException ex) {}
      }
    }
    return null;
  }
  
  
  @Override
  public String putPortalMachine(PortalMachine pm)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[55], pm.getMachineName(), pm.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public PortalMachine getPortalMachine(String name)
  {
    ensureConnected();
    try
    {
      String sConf = readItemContent(strings[52], name);
      if (sConf == null)
      {
        return null;
      }
      return PortalMachine.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public void removePortalMachine(String name)
  {
    ensureConnected();
    try
    {
      RemoveRequest req = new RemoveRequest();
      req.setConfigItemName(name).setContainerName(strings[14]);	
      req.setType(RequestType.ITEM);
      this.persistence.remove(req);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public ArrayList<PortalMachine> getAllPortalMachines()
  {
    ensureConnected();
    ArrayList<PortalMachine> cfgs = new ArrayList<PortalMachine>();
    try
    {
      GetAllRequest getAllReq = new GetAllRequest().setContainerName(strings[17]);
      List<AbstractItem> items = this.persistence.getAll(getAllReq).getItemsList();
      for (AbstractItem item : items)
      {
        InputStream is = ((ConfigItem)item).getContent();
        if (is != null)
        {
          String sConf = StreamUtil.readStringFromStream(is);
          is.close();
          try
          {
            cfgs.add(PortalMachine.fromJSONString(sConf));
          }
          catch (Exception ex) {}
        }
      }
      return cfgs;
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public String putSiteConfig(SiteConfig config)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[37], strings[36], config.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public SiteConfig getSiteConfig()
  {
    try
    {
      String sConf = readItemContent(strings[0], strings[1]);
      if (sConf == null)
      {
        return null;
      }
      return SiteConfig.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }

  @Override
  public String putServer(Server server)
  {
    ensureConnected();
    try
    {
      PutRequest req = new PutRequest();
      req.setType(RequestType.ITEM).setItem(buildItem(strings[82], server.getId(), server.toJSON()));
      return this.persistence.put(req).getETag();
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public Server getServer(String id)
  {
    ensureConnected();
    try
    {
      String sConf = readItemContent(strings[83], id);
      if (sConf == null)
      {
        return null;
      }
      return Server.fromJSONString(sConf);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public void removeServer(String id)
  {
    ensureConnected();
    try
    {
      RemoveRequest req = new RemoveRequest();
      req.setConfigItemName(id).setContainerName(strings[84]);
      req.setType(RequestType.ITEM);
      this.persistence.remove(req);
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }
  
  
  @Override
  public ArrayList<Server> getAllServers()
  {
    ensureConnected();
    ArrayList<Server> servers = new ArrayList<Server>();
    try
    {
      GetAllRequest getAllReq = new GetAllRequest().setContainerName(strings[85]);
      List<AbstractItem> items = this.persistence.getAll(getAllReq).getItemsList();
      for (AbstractItem item : items)
      {
        InputStream is = ((ConfigItem)item).getContent();
        if (is != null)
        {
          String sConf = StreamUtil.readStringFromStream(is);
          is.close();
          try
          {
            servers.add(Server.fromJSONString(sConf));
          }
          catch (Exception ex) {}
        }
      }
      return servers;
    }
    catch (Exception ex)
    {
      throw new PortalException(ex);
    }
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String encoded)
  {
    // Each char is XORed with a mask taken from a cycle of five values by index modulo 5. For
    // example, index 6 uses 6 % 5 = 1, so its mask is 100. XOR with the same mask also reverses
    // itself.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
      case 0:
        mask = 8;
        break;
      case 1:
        mask = 100;
        break;
      case 2:
        mask = 97;
        break;
      case 3:
        mask = 30;
        break;
      default:
        mask = 67;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  static
  {
    // Holds 86 entries, matching the array size below; a shorter table would make the decode loop
    // throw during class initialization.
    String[] encoded = {
      "{\015\025{", "{\015\025{ g\012\007w$", "m\012\025w7d\001\014{-|\027", "m\012\025w7d\001\014{-|\027", "\177\001\003\177'i\024\025q1{",
      "d\015\002{-{\001\014\177-i\003\004l*f\002\016", "d\015\002{-{\001\014\177-i\003\004l", "\177\001\003\177'i\024\025q1{", "d\013\006m", "d\013\006m&|\020\010p${",
      "{\001\002k1a\020\030},f\002\010y", "{\001\002k1a\020\030", "a\012\005{;m\026\010p%g", "a\012\005{;m\026", "e\005\002v*f\001\022",
      "{\027\015},f\002\010y", "{\027\015", "e\005\002v*f\001\022", "a\012\005{;m\026\010p%g", "a\012\005{;m\026",
      "{\001\002k1a\020\030},f\002\010y", "{\001\002k1a\020\030", "{\027\015", "c\001\030m7g\026\004", "m\012\025w7d\001\014{-|\027",
      "\177\001\003\177'i\024\025q1{", "{\027\015},f\002\010y", "{\027\015", "d\005\017y6i\003\004m", "d\005\017y6i\003\004m",
      "d\005\017y6i\003\004m", "l\015\023{ |\013\023w&{", "x\026\016n&z\020\010{0", "{\035\022j&e", "c\001\030m7g\026\004",
      "{\027\015", "{\015\025{ g\012\007w$", "{\015\025{", "k\013\017x*o", "\177\001\003\177'i\024\025q1{",
      "d\005\017y6i\003\004m", "d\005\017y6i\003\004m", "x\026\016n&z\020\010{0", "{\035\022j&e", "|\013\012{-k\013\017x*o",
      "|\013\012{-", "l\015\023{ |\013\023w&{", "d\015\002{-{\001\014\177-i\003\004l", "d\015\002{-{\001\014\177-i\003\004l*f\002\016", "\177\001\003\177'i\024\025q1{",
      "d\013\006m&|\020\010p${", "d\013\006m", "e\005\002v*f\001\022", "|\013\012{-", "|\013\012{-k\013\017x*o",
      "e\005\002v*f\001\022", "k\013\017x*o", "\177\001\003\177'i\024\025q1{", "m\012\025w7d\001\014{-|\027", "m\012\025w7d\001\014{-|\027",
      "l\015\023{ |\013\023w&{", "{\015\025{", "l\005\025\177!i\027\004Z1a\022\004l", "}\027\004l-i\011\004", "",
      "x\005\022m4g\026\005", "l\005\025\177!i\027\004Z1a\022\004l", "k\013\017p&k\020\010q-[\020\023w-o", "e\005\002v*f\001\022", "|\035\021{",
      "x\005\022m4g\026\005", "}\027\004l-i\011\004", "k\013\017p&k\020\010q-[\020\023w-o", "", "",
      "l\015\023{ |\013\023w&{", "b\000\003}y", "", "l\015\023{ |\013\023w&{", "k\013\017x*o",
      "\177\001\003\177'i\024\025q1{", "l\015\023{ |\013\023w&{", "{\001\023h&z\027", "{\001\023h&z\027", "{\001\023h&z\027",
      "{\001\023h&z\027"
    };
    String[] decoded = new String[86];
    // Decodes every entry before the table is published, so any method that runs afterwards sees
    // fully decoded names.
    for (int i = 0; i < decoded.length; i++)
    {
      decoded[i] = decodeString(encoded[i]);
    }
    strings = decoded;
    // Created once per class load, after the name table is in place.
    cryptographer = new Cryptographer();
  }
}
