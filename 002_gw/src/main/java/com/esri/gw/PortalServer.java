/*
 * Boots an embedded Tomcat that serves two web apps: a Jersey admin API under ADMIN_CONTEXT and
 * the gateway servlet under SHARING_CONTEXT. start must run first. It initializes the site manager
 * and wires the plugin objects into the shared environment, cache manager and license manager. It
 * then configures the HTTP and HTTPS connectors and both contexts, and starts Tomcat. await blocks
 * until the shutdown port receives the shutdown command, and stop then tears down Tomcat followed
 * by the Hazelcast instance. The getters expose the same three shared objects that the gateway
 * servlet and the tests work on.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.federation.ServerFederationResource;
import com.esri.arcgis.portal.admin.rest.filters.AdminFilter;
import com.esri.arcgis.portal.admin.rest.local.LocalResource;
import com.esri.arcgis.portal.admin.rest.security.SecurityConfigResource;
import com.esri.arcgis.portal.admin.rest.system.ServerDirectoriesResource;
import com.esri.arcgis.portal.admin.rest.system.WebAdaptorsResource;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.HazelCastUtil;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.content.GWContent;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;

import java.io.File;

import javax.servlet.Filter;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class PortalServer
{
  public static final String ADMIN_CONTEXT = "/arcgis/portaladmin";
  public static final String SHARING_CONTEXT = "/arcgis/sharing";

  private final Tomcat tomcat = new Tomcat();
  /**
   * Each of these is created once per server. startPlugins hands this same environment to the
   * cache manager, so the getters and the gateway servlet observe one shared state.
   */
  private final PortalEnvironment environment = new PortalEnvironment();
  private final PortalCacheManager cacheManager = new PortalCacheManager();
  private final PortalLicenseManager licenseManager = new PortalLicenseManager();

  /**
   * await returns only after a shutdown command reaches the shutdown port. System.exit then ends
   * the JVM even if other non-daemon threads are still running.
   */
  public static void main(String[] args) throws Exception
  {
    PortalServer server = new PortalServer();
    server.start();
    server.await();
    server.stop();
    System.exit(0);
  }

  public void start() throws Exception
  {
    // Runs before anything else. httpsConnector later reads the SSL manager and its config from
    // this same SiteManager singleton.
    SiteManager.getInstance().initialize();
    startPlugins();
    // Tomcat's working base directory is placed under the portal temp directory.
    tomcat.setBaseDir(PathFinder.getTempDir() + File.separator + "tomcat");
    // Tomcat listens on this port for the shutdown command string. await returns as soon as that
    // command is received.
    tomcat.getServer().setPort(TomcatController.getShutdownPort());
    tomcat.getServer().setShutdown(TomcatController.SHUTDOWN_COMMAND);
    Connector http = new Connector();
    http.setPort(TomcatController.getHttpPort());
    // setConnector makes the HTTP connector the default one. The HTTPS connector is then added to
    // the same service as a second listener.
    tomcat.setConnector(http);
    tomcat.getService().addConnector(httpsConnector());

    // No document base is given, so the context serves only the servlet and filters registered on
    // it below.
    Context admin = tomcat.addContext(ADMIN_CONTEXT, null);
    // A single Jersey container hosts the five admin REST resource classes, and the mapping below
    // routes every path in the context to it.
    Tomcat.addServlet(admin, "jersey", new ServletContainer(new ResourceConfig(ServerFederationResource.class, WebAdaptorsResource.class,
      ServerDirectoriesResource.class, LocalResource.class, SecurityConfigResource.class)));
    admin.addServletMappingDecoded("/*", "jersey");
    // Tomcat runs filters in the order their mappings were added, so AdminFilter sees each request
    // before the form filter does.
    addFilter(admin, "admin", new AdminFilter());
    // Calling getParameterMap makes the container parse the query and any form body into
    // parameters before the request continues down the chain.
    addFilter(admin, "form", (request, response, chain) -> {
      request.getParameterMap();
      chain.doFilter(request, response);
    });

    Context sharing = tomcat.addContext(SHARING_CONTEXT, null);
    // The gateway servlet receives the cache manager that startPlugins has already populated.
    Tomcat.addServlet(sharing, "gateway", new GatewayServlet(cacheManager));
    sharing.addServletMappingDecoded("/*", "gateway");
    // Starting Tomcat binds the shutdown, HTTP and HTTPS ports configured above.
    tomcat.start();
  }

  public void await()
  {
    tomcat.getServer().await();
  }

  public void stop() throws Exception
  {
    // Tomcat is stopped and destroyed first. The Hazelcast instance held by HazelCastUtil is shut
    // down only after that.
    tomcat.stop();
    tomcat.destroy();
    HazelCastUtil.getInstance().shutdownHazelcastInstance();
  }

  public PortalEnvironment getEnvironment()
  {
    return environment;
  }

  public PortalCacheManager getCacheManager()
  {
    return cacheManager;
  }

  public PortalLicenseManager getLicenseManager()
  {
    return licenseManager;
  }

  /**
   * Works in two phases. First every object is created and connected through setters: the trust
   * manager is shared by the environment and the cache manager, and the content object is shared
   * by the cache and license managers. Then the init calls run, with the environment first,
   * because its hostname and proxy base URLs are read once it has resolved them.
   */
  private void startPlugins()
  {
    GWTrustManager trustManager = new GWTrustManager();
    GWContent content = new GWContent();
    environment.setTrustManager(trustManager);
    cacheManager.setEnvironment(environment);
    cacheManager.setTrustManager(trustManager);
    cacheManager.setContent(content);
    cacheManager.setGwInfo(new GWInfo());
    cacheManager.setAccounts(new GWAccounts());
    cacheManager.setSecurityRequestHandler(new GWSecurityRequestHandlerPortalImpl());
    cacheManager.setIdentityStoreProvider(new GWIdentityStoreProviderImpl());
    cacheManager.setCache(new PortalDistributedHashImpl("portal"));
    licenseManager.setDatabase(new GWDatabase(new File(PathFinder.getUsersDir())));
    licenseManager.setContent(content);

    environment.init();
    cacheManager.getGwInfo().init();
    trustManager.init();
    cacheManager.getSecurityRequestHandler().init();
    cacheManager.getIdentityStoreProvider().init();
    // These values are set from the environment only once, at this point. The running accounts and
    // content objects therefore keep them until a later environment refresh sets them again.
    cacheManager.getAccounts().setPortalHostname(environment.getHostname());
    content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
    content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
    licenseManager.init();
    licenseManager.isLicenseValid();
  }

  /**
   * Registers a filter under the given name and maps it to every URL in the context. The shared
   * name is what links the FilterDef to its FilterMap.
   */
  private static void addFilter(Context context, String name, Filter filter)
  {
    FilterDef filterDef = new FilterDef();
    filterDef.setFilterName(name);
    filterDef.setFilter(filter);
    context.addFilterDef(filterDef);
    FilterMap filterMap = new FilterMap();
    filterMap.setFilterName(name);
    filterMap.addURLPattern("/*");
    context.addFilterMap(filterMap);
  }

  /**
   * Builds the HTTPS connector from the site SSL settings: an RSA certificate entry taken from the
   * site keystore and the configured key alias. Protocols and cipher suites are set only when the
   * SSL config supplies them; otherwise Tomcat's defaults apply.
   */
  private Connector httpsConnector()
  {
    SSLManager sslManager = SiteManager.getInstance().getSSLManager();
    SSLConfig sslConfig = sslManager.getSSLConfig();
    SSLHostConfig sslHostConfig = new SSLHostConfig();
    SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.RSA);
    certificate.setCertificateKeystoreFile(sslManager.getKeyStoreFile());
    certificate.setCertificateKeystorePassword(SSLManager.DEFAULT_KS_PASSWORD);
    certificate.setCertificateKeyAlias(sslConfig.getKeyAlias());
    sslHostConfig.addCertificate(certificate);
    if (sslConfig.getSslProtocols() != null)
    {
      sslHostConfig.setProtocols(sslConfig.getSslProtocols());
    }
    if (sslConfig.getCipherSuites() != null)
    {
      sslHostConfig.setCiphers(sslConfig.getCipherSuites());
    }
    Connector https = new Connector();
    https.setPort(TomcatController.getHttpsPort());
    https.setSecure(true);
    https.setScheme("https");
    // Without SSLEnabled set to true, Tomcat would serve plain HTTP on the HTTPS port despite the
    // secure flag and scheme.
    https.setProperty("SSLEnabled", "true");
    https.addSslHostConfig(sslHostConfig);
    return https;
  }
}
