/*
 * Keeps security, identity store and token settings in the config store, and asks the gateway to
 * drop its cache after security or identity store writes. Each non-Local method just forwards to
 * its Local form. testIdentityStore opens and closes an LDAP connection for each LDAP config to
 * check its URL and credentials.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.oauth.OAuthAppsManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

public class SiteSecurityManager
{
  private final OAuthAppsManager oAuthAppsManager = new OAuthAppsManager();

  public SecurityConfig getSecurityConfig()
  {
    return ConfigStoreFactory.getConfigStore().getSecurityConfig();
  }

  public void updateSecurityConfig(SecurityConfig config)
  {
    updateSecurityConfigLocal(config);
  }

  public void updateSecurityConfigLocal(SecurityConfig config)
  {
    ConfigStoreFactory.getConfigStore().putSecurityConfig(config);
    // The config is written before the cache is cleared so the gateway reloads the new settings; a
    // failed clear is only logged.
    SiteManager.getInstance().clearGatewayCache(SiteManager.GATEWAY_SECURITY);
  }

  public void updateIdentityStore(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig)
  {
    updateIdentityStoreLocal(userStoreConfig, groupStoreConfig);
  }

  public void updateIdentityStoreLocal(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig)
  {
    // With nothing stored, this starts from built-in stores and empty properties. Only the two
    // store configs are replaced, so stored properties survive.
    SecurityConfig config = getSecurityConfig();
    if (config == null)
    {
      config = new SecurityConfig(null, null);
    }
    config.setStoreConfigs(userStoreConfig, groupStoreConfig);
    ConfigStoreFactory.getConfigStore().putSecurityConfig(config);
    SiteManager.getInstance().clearGatewayCache(SiteManager.GATEWAY_IDENTITY_STORE);
  }

  /**
   * The parameters run group then user, unlike updateIdentityStore. The user store is tested
   * first, and a failure there stops the group test.
   */
  public void testIdentityStore(IdentityStoreConfig groupStoreConfig, IdentityStoreConfig userStoreConfig) throws NamingException
  {
    testStore(userStoreConfig, "ldapURLForUsers");
    testStore(groupStoreConfig, "ldapURLForGroups");
  }

  public void updateTokenConfigurationLocal(TokenConfig config)
  {
    ConfigStoreFactory.getConfigStore().putTokenConfig(config);
  }

  public OAuthAppsManager getOAuthAppsManager()
  {
    return oAuthAppsManager;
  }

  private void testStore(IdentityStoreConfig config, String urlProperty) throws NamingException
  {
    // Null or non-LDAP configs pass without a connection.
    if (config == null || config.getType() != IdentityStoreType.LDAP)
    {
      return;
    }
    JSONObject props = config.getProperties();
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, props.getString(urlProperty));
    env.put(Context.SECURITY_PRINCIPAL, props.getString("user"));
    env.put(Context.SECURITY_CREDENTIALS, props.getString("userPassword"));
    // A 5000 ms connect timeout bounds the wait on an unreachable directory.
    env.put("com.sun.jndi.ldap.connect.timeout", "5000");
    new InitialDirContext(env).close();
  }
}
