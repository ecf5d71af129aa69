/*
 * Storage contract, reached through ConfigStoreFactory, for the persisted portal settings: web
 * adaptors, server directories, token, security, SSL, log and site configs, languages, key store
 * bytes, license and indexer info, org entitlements, portal machines and federated servers. Single
 * settings have put and get pairs, and keyed items add lookup by key, listing and removal. Every
 * put returns a String.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.portal.admin.core.federation.Server;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ConfigStore
{
  void connect(ConfigStoreConnection storeConn);

  void disconnect();

  /**
   * SiteManager.resetMachine calls this before deleting the database directory.
   */
  void cleanup();

  String putWebAdaptorConfig(WebAdaptorConfig config);

  WebAdaptorConfig getWebAdaptorConfig();

  void removeWebAdaptorConfig();

  String putWebAdaptor(WebAdaptor wa);

  WebAdaptor getWebAdaptor(String id);

  WebAdaptor[] getAllWebAdaptors();

  void removeWebAdaptor(String id);

  String putServerDirectory(ServerDirectory dir);

  ServerDirectory getServerDirectory(String name);

  ServerDirectory[] getAllServerDirectories();

  ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType type);

  void removeServerDirectory(String name);

  String putTokenConfig(TokenConfig conf);

  TokenConfig getTokenConfig();

  String putSecurityConfig(SecurityConfig sc);

  /**
   * SiteSecurityManager.updateIdentityStoreLocal handles a null result by starting a new config.
   */
  SecurityConfig getSecurityConfig();

  String putLanguagesConfig(List<String> languages);

  List<String> getLanguagesConfig();

  String putIndexerInfo(IndexerInfo indexerInfo);

  IndexerInfo getIndexerInfo();

  String putSystemProperties(SystemProperties sysProps);

  SystemProperties getSystemProperties();

  String putLogConfig(LogConfig logConfig);

  /**
   * A null result makes SiteManager apply a default LogConfig.
   */
  LogConfig getLogConfig();

  /**
   * SSLManager treats a null result as meaning that no SSL config is stored.
   */
  SSLConfig getSSLConfig();

  String putSSLConfig(SSLConfig config);

  byte[] getKeyStore();

  String putKeyStore(byte[] keyStore);

  String putLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo);

  LicenseManagerInfo getLicenseManagerInfo();

  String putOrgEntitlements(String org, List<JSONObject> orgEntitlements);

  void removeOrgEntilements(String org);

  Map<String, List<JSONObject>> getAllOrgEntitlements();

  String putPortalMachine(PortalMachine pm);

  PortalMachine getPortalMachine(String name);

  void removePortalMachine(String name);

  ArrayList<PortalMachine> getAllPortalMachines();

  String putSiteConfig(SiteConfig config);

  /**
   * SiteManager treats null as a site that still has to be created, and as not configured.
   */
  SiteConfig getSiteConfig();

  /**
   * ServerFederationManager calls this both when federating and after a role change on the same
   * server object.
   */
  String putServer(Server server);

  Server getServer(String id);

  void removeServer(String id);

  ArrayList<Server> getAllServers();
}
